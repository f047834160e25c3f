package dev.branolio.ui;

import java.util.ArrayDeque;
import java.util.function.Consumer;

/**
 * Serial presentation policy for recent build-decision messages.
 *
 * <p>The HUD is handed one message at a time, with a fixed number of frames between messages.
 * The queue is bounded; when full, the oldest pending message is dropped.</p>
 */
public final class BuildDecisionNotificationQueue {
    public static final int DISPLAY_INTERVAL_FRAMES = 72;
    public static final int MAX_PENDING = 24;

    public record Notice(String actor, String message) {
        public Notice {
            actor = actor == null || actor.isBlank() ? "PLAYER" : actor.strip();
            message = message == null ? "" : message.strip();
        }

        public String title() {
            return actor + " BUILD";
        }
    }

    private final ArrayDeque<Notice> pending = new ArrayDeque<>();
    private int waitFrames;

    public void enqueue(String actor, String message) {
        Notice notice = new Notice(actor, message);
        if (notice.message().isBlank()) return;
        // When full, the oldest pending notice is dropped so the newest is always kept.
        if (pending.size() >= MAX_PENDING) pending.removeFirst();
        pending.addLast(notice);
    }

    public void tick(Consumer<Notice> presenter) {
        if (waitFrames > 0) {
            waitFrames--;
            return;
        }
        Notice notice = pending.pollFirst();
        // A null presenter still consumes the notice but starts no wait.
        if (notice == null || presenter == null) return;
        presenter.accept(notice);
        // Set to one less because this frame counts as the first, so notices are 72 frames apart.
        waitFrames = DISPLAY_INTERVAL_FRAMES - 1;
    }

    public int pendingCount() {
        return pending.size();
    }

    public void clear() {
        pending.clear();
        waitFrames = 0;
    }
}
