/*
 * Keeps the notices on screen, one pending notice per destination and a bounded history. post adds
 * a notice with a frame countdown, or refreshes an equal one already showing. It records the new
 * notice in history, calls the post listener and, when the notice has a context, marks its
 * destination pending. tick or tickPanelAlerts then count down and drop expired notices. Screens
 * read shown, gameplayNotices or panelAlertNotices to draw, and consume clears a destination when
 * its screen opens. Refreshing matches notices by equal fields, while dismiss and activate match
 * the exact instance.
 */
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;

final class ContextualNotificationService {
    /**
     * Frames a notice lasts in duration mode 1, and for any mode index not matched in
     * defaultDurationFrames.
     */
    static final int DEFAULT_DURATION_FRAMES = 540;
    /**
     * When this many are showing, a new post evicts the oldest, whatever its visibility.
     */
    static final int MAX_VISIBLE_NOTICES = 5;
    static final int MAX_HISTORY_ENTRIES = 32;

    enum Category { INFORMATION, NETWORK, PROGRESSION, REWARD, TUTORIAL }

    /**
     * Stored oldest first; recentHistory hands them out newest first.
     */
    record HistoryEntry(Category category, String title, String message) { }
    /**
     * GAMEPLAY_ONLY notices show only in play and only the newest two. PANEL_ALERT notices show on
     * any screen and are the only ones tickPanelAlerts counts down.
     */
    enum Visibility { GAMEPLAY_ONLY, PANEL_ALERT }

    enum Destination { ACTIONS, GEAR, MAPS }

    record Context(Destination destination, String targetId, int targetIndex,
                   List<String> highlights) {
        Context(Destination destination, String targetId, int targetIndex,
                List<String> highlights) {
            // A null target becomes "". The highlights are copied into an unmodifiable list, so
            // later changes to the caller's list do not reach the context.
            String safeTarget = targetId == null ? "" : targetId;
            List<String> safeHighlights = highlights == null
                    ? List.of() : Collections.unmodifiableList(new ArrayList<>(highlights));
            this.destination = destination;
            this.targetId = safeTarget;
            this.targetIndex = targetIndex;
            this.highlights = safeHighlights;
        }

        static Context actions(int actionIndex, String actionId, List<String> actionIds) {
            return new Context(Destination.ACTIONS, actionId, actionIndex, actionIds);
        }

        static Context gear(int slotIndex, String slotId) {
            return new Context(Destination.GEAR, slotId, slotIndex, List.of());
        }

        static Context maps(String gateId) {
            // A map context carries no index, so targetIndex is -1.
            return new Context(Destination.MAPS, gateId, -1, List.of());
        }
    }

    enum Action {
        RECONNECT_HOST
    }

    record ActionLink(Action action, String label) {
        ActionLink {
            // Rejects a null action or a blank label when constructed.
            if (action == null || label == null || label.isBlank()) {
                throw new IllegalArgumentException("notice action and label required");
            }
        }
    }

    /**
     * The shorter constructors pass null for the missing parts, and the compact constructor
     * resolves them. actionLink and context may stay null.
     */
    record Notice(String title, String message, String keyText, String prompt, Context context,
                  Category category, Visibility visibility, ActionLink actionLink) {
        Notice(String title, String message, String keyText, String prompt, Context context,
               Category category, Visibility visibility) {
            this(title, message, keyText, prompt, context, category, visibility, null);
        }

        Notice(String title, String message, String keyText, String prompt, Context context,
               Category category) {
            this(title, message, keyText, prompt, context, category, Visibility.GAMEPLAY_ONLY);
        }

        Notice(String title, String message, String keyText, String prompt, Context context) {
            this(title, message, keyText, prompt, context, null);
        }

        Notice(String message, String keyText, String prompt, Context context) {
            this("", message, keyText, prompt, context, null);
        }

        Notice {
            String safeTitle = title == null ? "" : title;
            String safeMessage = message == null ? "" : message;
            String safeKey = keyText == null ? "" : keyText;
            String safePrompt = prompt == null ? "" : prompt;
            // With no category given: ACTIONS and MAPS contexts give PROGRESSION, GEAR gives
            // REWARD, and no context gives INFORMATION.
            Category resolvedCategory = category == null ? categoryFor(context) : category;
            Visibility resolvedVisibility = visibility == null
                    ? Visibility.GAMEPLAY_ONLY : visibility;
            title = safeTitle;
            message = safeMessage;
            keyText = safeKey;
            prompt = safePrompt;
            category = resolvedCategory;
            visibility = resolvedVisibility;
        }

        static Notice tutorial(String title, String message) {
            return new Notice(title, message, "", "", null, Category.TUTORIAL);
        }

        static Notice panelAlert(String title, String message, Category category) {
            // A null category here resolves through categoryFor(null) to INFORMATION.
            return new Notice(title, message, "", "", null, category,
                    Visibility.PANEL_ALERT);
        }

        static Notice information(String message, Visibility visibility) {
            // A null visibility becomes GAMEPLAY_ONLY in the compact constructor.
            return new Notice("", message, "", "", null, Category.INFORMATION, visibility);
        }

        private static Category categoryFor(Context context) {
            if (context == null) return Category.INFORMATION;
            return switch (context.destination()) {
                case ACTIONS, MAPS -> Category.PROGRESSION;
                case GEAR -> Category.REWARD;
            };
        }
    }

    record VisibleNotice(Notice notice, int remainingFrames) { }

    /**
     * Mutable countdown wrapper; a count of Integer.MAX_VALUE is never decremented, so that notice
     * stays until dismissed.
     */
    private static final class TimedNotice {
        final Notice notice;
        int remainingFrames;

        TimedNotice(Notice notice, int remainingFrames) {
            this.notice = notice;
            this.remainingFrames = remainingFrames;
        }
    }

    /**
     * Oldest first; index 0 is evicted first and is what activeNotice and remainingFrames report.
     */
    private final List<TimedNotice> visibleNotices = new ArrayList<>();
    /**
     * A later post to the same destination replaces the earlier pending notice.
     */
    private final Map<Destination, Notice> pendingNotices = new EnumMap<>(Destination.class);
    private final List<HistoryEntry> history = new ArrayList<>();
    /**
     * Mode 1 selects DEFAULT_DURATION_FRAMES.
     */
    private int durationModeIndex = 1;
    /**
     * Starts as a no-op, so post can call it without a null check.
     */
    private Consumer<Notice> postListener = notice -> { };

    // History is bounded; the oldest entry is dropped once it is full.
    void recordHistory(Category category, String title, String message) {
        if (category == null || message == null || message.isBlank()) return;
        // Drops the oldest entry before adding, keeping at most MAX_HISTORY_ENTRIES; a null title
        // is stored as "".
        if (history.size() == MAX_HISTORY_ENTRIES) history.removeFirst();
        history.add(new HistoryEntry(category, title == null ? "" : title, message));
    }

    // Records a pickup receipt in history without showing an overlay notice.
    void recordPickup(String itemName, int quantity) {
        if (itemName == null || itemName.isBlank() || quantity <= 0) return;
        recordHistory(Category.REWARD, Text.t("notice.pickup.title"), Text.f("notice.pickup.receipt", quantity, itemName));
    }

    List<HistoryEntry> recentHistory() {
        List<HistoryEntry> reversed = new ArrayList<>(history);
        Collections.reverse(reversed);
        return List.copyOf(reversed);
    }

    void configurePostListener(Consumer<Notice> listener) {
        postListener = listener == null ? notice -> { } : listener;
    }

    void configureDurationMode(int modeIndex) {
        // Clamped to 0..3, so 7 becomes mode 3, where notices never expire.
        durationModeIndex = Math.max(0, Math.min(3, modeIndex));
    }

    void post(Notice notice) {
        post(notice, defaultDurationFrames());
    }

    void post(Notice notice, int durationFrames) {
        if (notice == null || notice.message().isBlank()) return;
        // An equal notice already showing only has its timer reset and its destination re-marked
        // pending. It is not added to history or sent to the listener again.
        for (TimedNotice existing : visibleNotices) {
            if (existing.notice.equals(notice)) {
                existing.remainingFrames = Math.max(1, durationFrames);
                if (notice.context() != null) {
                    pendingNotices.put(notice.context().destination(), notice);
                }
                return;
            }
        }
        if (visibleNotices.size() >= MAX_VISIBLE_NOTICES) {
            visibleNotices.remove(0);
        }
        // Durations below 1 become 1, so a new notice survives at least until the next tick.
        visibleNotices.add(new TimedNotice(notice, Math.max(1, durationFrames)));
        recordHistory(notice.category(), notice.title(), notice.message());
        postListener.accept(notice);
        if (notice.context() != null) pendingNotices.put(notice.context().destination(), notice);
    }

    void postOrRefresh(Notice notice, int durationFrames) {
        if (notice == null || notice.message().isBlank()) return;
        // Falls through to post only when no equal notice is showing.
        for (TimedNotice existing : visibleNotices) {
            if (existing.notice.equals(notice)) {
                existing.remainingFrames = Math.max(1, durationFrames);
                if (notice.context() != null) {
                    pendingNotices.put(notice.context().destination(), notice);
                }
                return;
            }
        }
        post(notice, durationFrames);
    }

    /** Posts with the duration mode's length; an equal notice still on screen is refreshed instead of stacked. */
    void postOrRefresh(Notice notice) {
        postOrRefresh(notice, defaultDurationFrames());
    }

    /**
     * The level-up notices in Shape Actions: the action that unlocked at the level (null for none)
     * and the glyphs that opened with the level, several counted with the action or alone; a single
     * glyph is named in a notice of its own.
     */
    static List<Notice> unlocks(String action, int actionIndex, String actionId, int level, String keyText) {
        // A glyph counts as new when it is available at this level but not at level - 1. Action
        // plus two or more glyphs gives one combined notice. One glyph gives its own notice,
        // followed by the action notice if there is one. Several glyphs without an action give a
        // count notice. An action with no new glyphs gives only the action notice.
        ActionGlyphProgressionConfig glyphRules = ActionGlyphProgressionConfig.current();
        List<String> glyphs = new ArrayList<>();
        for (ActionGlyphProgressionConfig.Row row : glyphRules.rows()) {
            if (glyphRules.isAvailable(row.glyph(), level) && !glyphRules.isAvailable(row.glyph(), level - 1)) {
                glyphs.add(row.glyph());
            }
        }
        List<Notice> unlocks = new ArrayList<>();
        // Highlights the action id when one is given, otherwise the new glyphs.
        Context actions = Context.actions(actionIndex, actionId, actionId == null ? glyphs : List.of(actionId));
        if (action != null && glyphs.size() > 1) {
            unlocks.add(new Notice(Text.f("notice.actionAndGlyphs.unlocked", action, glyphs.size()), keyText,
                    Text.t("notice.view"), actions));
            return unlocks;
        }
        if (glyphs.size() == 1) {
            unlocks.add(new Notice(Text.f("notice.glyph.unlocked", glyphs.getFirst()), keyText, Text.t("notice.view"),
                    Context.actions(-1, null, glyphs)));
        } else if (action == null && !glyphs.isEmpty()) {
            unlocks.add(new Notice(Text.f("notice.glyphs.unlocked", glyphs.size()), keyText, Text.t("notice.view"), actions));
        }
        // The action comes last, so it is the notice Shape Actions opens on.
        if (action != null) {
            unlocks.add(new Notice(Text.f("notice.action.unlocked", action), keyText, Text.t("notice.view"), actions));
        }
        return unlocks;
    }

    /**
     * A guest's notice that its host connection dropped while its run is kept: it offers Reconnect,
     * and while the attempt runs it says so instead.
     */
    static Notice hostConnectionLost(boolean reconnecting) {
        // Reconnecting gives no action link, so no button is drawn. Otherwise it offers
        // RECONNECT_HOST. As a panel alert it shows on every screen.
        return new Notice(Text.t("network.disconnected.title"),
                Text.t(reconnecting ? "network.reconnecting" : "network.disconnected.body"), "", "", null,
                Category.NETWORK, Visibility.PANEL_ALERT,
                reconnecting ? null : new ActionLink(Action.RECONNECT_HOST, Text.t("network.reconnect.action")));
    }

    /** A pickup notice: what was collected, and the key of the screen that holds it. */
    static Notice loot(String message, String keyText, Context context) {
        // The category comes from the context through the compact constructor.
        return new Notice(message, keyText, Text.t("notice.loot.view"), context);
    }

    /** The notices drawn now: in play the panel alerts and the newest gameplay notices, over any other screen the panel alerts only. */
    List<VisibleNotice> shown(boolean inPlay) {
        // Filters visibleNotices in order, so cards keep post order. contains compares
        // VisibleNotice records by notice and remaining frames.
        List<VisibleNotice> alerts = panelAlertNotices();
        List<VisibleNotice> gameplay = inPlay ? gameplayNotices() : List.of();
        List<VisibleNotice> shown = new ArrayList<>();
        for (VisibleNotice notice : visibleNotices()) {
            if (alerts.contains(notice) || gameplay.contains(notice)) shown.add(notice);
        }
        return shown;
    }

    /** The destination whose screen this is: its pending notice is consumed while the screen is open. */
    static Destination shownOn(GameState state) {
        // Any other state gives null, for which noticeFor returns null.
        return switch (state) {
            case ACTIVE_SKILLS -> Destination.ACTIONS;
            case GEAR -> Destination.GEAR;
            case MAPS -> Destination.MAPS;
            default -> null;
        };
    }

    void tick() {
        // A notice posted for 300 frames is removed on the 300th tick; Integer.MAX_VALUE counts
        // are skipped.
        for (TimedNotice notice : visibleNotices) {
            if (notice.remainingFrames != Integer.MAX_VALUE) notice.remainingFrames--;
        }
        visibleNotices.removeIf(notice -> notice.remainingFrames <= 0);
    }

    void tickPanelAlerts() {
        // Only panel alerts count down here; gameplay-only notices keep their remaining frames.
        for (TimedNotice notice : visibleNotices) {
            if (notice.notice.visibility() == Visibility.PANEL_ALERT
                    && notice.remainingFrames != Integer.MAX_VALUE) {
                notice.remainingFrames--;
            }
        }
        visibleNotices.removeIf(notice -> notice.remainingFrames <= 0);
    }

    Notice activeNotice() {
        return visibleNotices.isEmpty() ? null : visibleNotices.get(0).notice;
    }

    List<VisibleNotice> visibleNotices() {
        // Returns an unmodifiable snapshot; later ticks do not change the values handed out.
        List<VisibleNotice> notices = new ArrayList<>(visibleNotices.size());
        for (TimedNotice notice : visibleNotices) {
            notices.add(new VisibleNotice(notice.notice, notice.remainingFrames));
        }
        return Collections.unmodifiableList(notices);
    }

    // Only the newest two gameplay notices are returned for the overlay.
    static final int MAX_GAMEPLAY_NOTICES = 2;

    List<VisibleNotice> gameplayNotices() {
        List<VisibleNotice> notices = new ArrayList<>();
        // Walks from the newest, stops after two matches, and inserts at the front so the result
        // stays oldest first.
        for (int index = visibleNotices.size() - 1;
             index >= 0 && notices.size() < MAX_GAMEPLAY_NOTICES; index--) {
            TimedNotice notice = visibleNotices.get(index);
            if (notice.notice.visibility() == Visibility.GAMEPLAY_ONLY) {
                notices.add(0, new VisibleNotice(notice.notice, notice.remainingFrames));
            }
        }
        return Collections.unmodifiableList(notices);
    }

    List<VisibleNotice> panelAlertNotices() {
        List<VisibleNotice> notices = new ArrayList<>();
        for (TimedNotice notice : visibleNotices) {
            if (notice.notice.visibility() == Visibility.PANEL_ALERT) {
                notices.add(new VisibleNotice(notice.notice, notice.remainingFrames));
            }
        }
        return Collections.unmodifiableList(notices);
    }

    Notice noticeFor(Destination destination) {
        return destination == null ? null : pendingNotices.get(destination);
    }

    Notice consume(Destination destination) {
        // Removes every visible notice leading to that destination, not only the pending one. When
        // nothing is pending, nothing is removed.
        Notice notice = noticeFor(destination);
        if (notice != null) {
            pendingNotices.remove(destination);
            visibleNotices.removeIf(timed -> timed.notice.context() != null
                    && timed.notice.context().destination() == destination);
        }
        return notice;
    }

    void dismiss(Notice notice) {
        if (notice == null) return;
        // Matches by identity, so an equal but separate Notice instance stays on screen.
        visibleNotices.removeIf(timed -> timed.notice == notice);
    }

    boolean activate(Notice notice, Predicate<Action> executor) {
        // Returns false with no link, or when this exact instance is no longer visible.
        if (notice == null || notice.actionLink() == null
                || visibleNotices.stream().noneMatch(timed -> timed.notice == notice)) {
            return false;
        }
        // The notice is dismissed only when the action succeeds.
        if (!executor.test(notice.actionLink().action())) return false;
        dismiss(notice);
        return true;
    }

    void dismissCategory(Category category) {
        if (category == null) return;
        visibleNotices.removeIf(timed -> timed.notice.category() == category);
        // Also drops pending notices of that category, so their screens no longer report them.
        pendingNotices.entrySet().removeIf(entry -> entry.getValue().category() == category);
    }

    boolean hasPending(Destination destination) {
        return noticeFor(destination) != null;
    }

    int remainingFrames() {
        // Frames left on the oldest visible notice, or 0 when none is showing.
        return visibleNotices.isEmpty() ? 0 : visibleNotices.get(0).remainingFrames;
    }

    void clear() {
        // History, the listener and the duration mode are kept.
        pendingNotices.clear();
        clearVisible();
    }

    private int defaultDurationFrames() {
        // Mode 0 gives 300 frames, 1 gives 540, 2 gives 900, and 3 never expires.
        return switch (durationModeIndex) {
            case 0 -> 300;
            case 2 -> 900;
            case 3 -> Integer.MAX_VALUE;
            default -> DEFAULT_DURATION_FRAMES;
        };
    }

    private void clearVisible() {
        visibleNotices.clear();
    }
}
