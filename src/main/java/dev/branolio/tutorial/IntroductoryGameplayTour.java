package dev.branolio.tutorial;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.EnumSet;

/**
 * Contextual guidance lessons for the introductory portal.
 *
 * <p>Each lesson is shown at most once. Only one blocking prompt may be queued or shown per
 * portal; further discoveries are recorded as seen without producing a prompt.
 */
public final class IntroductoryGameplayTour {
    /**
     * Lessons in encoding order. At most one may appear as a prompt in a portal; the rest are
     * only remembered as seen.
     */
    public enum Lesson {
        /**
         * Declaration order is the encoding order used by encodeSeen; reordering changes the order
         * of names written, and renaming a constant makes saved names unknown to restoreSeen.
         */
        FLOOR_TYPES("tutorial.intro.floorTypes.title", "tutorial.intro.floorTypes.body"),
        SIGNAL_FAULT("tutorial.intro.signalFault.title", "tutorial.intro.signalFault.body"),
        WORLD_GEOMETRY("tutorial.intro.worldGeometry.title", "tutorial.intro.worldGeometry.body"),
        CHROMATIC_NODE("tutorial.intro.chromaticNode.title", "tutorial.intro.chromaticNode.body"),
        HOSTILE_PROJECTILE("tutorial.intro.hostileProjectile.title", "tutorial.intro.hostileProjectile.body"),
        HOSTILE_FIELD("tutorial.intro.hostileField.title", "tutorial.intro.hostileField.body");

        private final String titleKey;
        private final String bodyKey;

        Lesson(String titleKey, String bodyKey) {
            this.titleKey = titleKey;
            this.bodyKey = bodyKey;
        }

        public String titleKey() {
            return titleKey;
        }

        public String bodyKey() {
            return bodyKey;
        }
    }

    /** Immutable presentation payload retained until the player responds. */
    public record Prompt(Lesson lesson,
                         String titleKey,
                         String bodyKey,
                         double focusWorldX,
                         double focusWorldY,
                         long shownTick) {
        public boolean hasWorldFocus() {
            return Double.isFinite(focusWorldX) && Double.isFinite(focusWorldY);
        }

        /** Reveal progress in [0, 1] since the prompt was shown; 1 when no duration is given. */
        public double entranceProgress(long tick, int durationTicks) {
            // A zero or negative duration shows the prompt fully at once instead of dividing by
            // zero.
            if (durationTicks <= 0) return 1.0;
            // Clamped so ticks before shownTick give 0 and late ticks give 1; for example 30 ticks
            // into a 60-tick reveal gives 0.5.
            return Math.max(0.0, Math.min(1.0, (tick - shownTick) / (double) durationTicks));
        }
    }

    private static final int LESSON_GAP_TICKS = 180;
    private static final int ACKNOWLEDGE_LOCK_TICKS = 36;
    private static final int MAX_BLOCKING_LESSONS_PER_PORTAL = 1;

    private record PendingPrompt(Lesson lesson, double focusWorldX, double focusWorldY) {}

    private final EnumSet<Lesson> seen = EnumSet.noneOf(Lesson.class);
    private final Deque<PendingPrompt> pendingPrompts = new ArrayDeque<>();
    private Prompt activePrompt;
    private long nextLessonTick;
    private int blockingLessonsShown;

    /**
     * Records a newly observed lesson and queues a prompt for it while the per-portal limit allows;
     * discoveries beyond that limit are still retained as seen.
     *
     * @param enabled when false, nothing is recorded
     * @return true if the lesson was not seen before and is now recorded
     */
    public boolean discover(Lesson lesson, boolean enabled, double focusWorldX, double focusWorldY) {
        if (!enabled || lesson == null || seen.contains(lesson)) return false;
        seen.add(lesson);
        // Counting queued prompts as well as shown ones keeps the queue from ever holding more
        // than the per-portal limit, so a second discovery is only marked seen.
        if (blockingLessonsShown + pendingPrompts.size() < MAX_BLOCKING_LESSONS_PER_PORTAL) {
            pendingPrompts.addLast(new PendingPrompt(lesson, focusWorldX, focusWorldY));
        }
        return true;
    }

    /** Returns a newly active prompt, or null when none may be shown yet. */
    public Prompt poll(boolean enabled, long tick) {
        // The per-portal limit is checked again here because completeAll can raise the shown count
        // while a prompt is still queued.
        if (!enabled || activePrompt != null || pendingPrompts.isEmpty() || tick < nextLessonTick
                || blockingLessonsShown >= MAX_BLOCKING_LESSONS_PER_PORTAL) return null;
        PendingPrompt pending = pendingPrompts.removeFirst();
        activePrompt = new Prompt(pending.lesson(), pending.lesson().titleKey(),
                pending.lesson().bodyKey(), pending.focusWorldX(), pending.focusWorldY(), tick);
        blockingLessonsShown++;
        return activePrompt;
    }

    public boolean active() {
        return activePrompt != null;
    }

    public Prompt activePrompt() {
        return activePrompt;
    }

    /** Ignores acknowledgement until a short lock after the prompt was shown has passed. */
    public boolean acknowledge(long tick) {
        // A prompt shown at tick 100 can be acknowledged no earlier than tick 136, so a held input
        // cannot dismiss it immediately.
        if (activePrompt == null || tick < activePrompt.shownTick() + ACKNOWLEDGE_LOCK_TICKS) return false;
        activePrompt = null;
        // Max keeps a later gap set by reset from being pulled earlier.
        nextLessonTick = Math.max(nextLessonTick, tick + LESSON_GAP_TICKS);
        return true;
    }

    /** Suppresses only a transient HUD prompt; seen state controls whether it may return. */
    public void cancelActive() {
        // Unlike acknowledge, this leaves nextLessonTick unchanged, and the lesson stays seen, so
        // it is not shown again.
        activePrompt = null;
    }

    public boolean completeAll() {
        // Reports a change only if something was unseen, shown or queued before the call.
        boolean changed = seen.size() != Lesson.values().length || activePrompt != null || !pendingPrompts.isEmpty();
        seen.addAll(EnumSet.allOf(Lesson.class));
        pendingPrompts.clear();
        activePrompt = null;
        // Saturating the shown count blocks any later prompt in this portal even though discover
        // still returns false for every lesson.
        blockingLessonsShown = MAX_BLOCKING_LESSONS_PER_PORTAL;
        return changed;
    }

    public boolean seen(Lesson lesson) {
        return lesson != null && seen.contains(lesson);
    }

    public String encodeSeen() {
        StringBuilder encoded = new StringBuilder();
        for (Lesson lesson : Lesson.values()) {
            if (!seen.contains(lesson)) continue;
            if (!encoded.isEmpty()) encoded.append(',');
            encoded.append(lesson.name());
        }
        return encoded.toString();
    }

    /**
     * Restoring starts a fresh portal: queue, active prompt, gap and shown count are all cleared,
     * and only the seen set is rebuilt.
     */
    public void restoreSeen(String encoded) {
        seen.clear();
        pendingPrompts.clear();
        activePrompt = null;
        nextLessonTick = 0;
        blockingLessonsShown = 0;
        if (encoded == null || encoded.isBlank()) return;
        // Names are matched after trimming and must match exactly in case; empty tokens from
        // doubled commas fall into the skipped case.
        for (String token : encoded.split(",")) {
            try {
                seen.add(Lesson.valueOf(token.trim()));
            } catch (IllegalArgumentException ignored) {
                // Unknown lesson names are skipped.
            }
        }
    }

    public void reset(long tick) {
        seen.clear();
        pendingPrompts.clear();
        activePrompt = null;
        // Negative ticks are clamped so the next lesson is never held behind a negative gap.
        nextLessonTick = Math.max(0, tick);
        blockingLessonsShown = 0;
    }
}
