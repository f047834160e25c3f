/*
 * Holds per-panel UI state for the actions workspace, along with two static helpers that reorder
 * the parallel slot and skill arrays. swapOwnedActions keeps both arrays aligned index for index,
 * and restoreActionOrder uses it to move slots back into a saved order. visibleGlyphs memoizes its
 * filtered list under a key built from the frame, the skill's identity, the search text and the
 * tag filter. clearDrag resets every drag-related field at once.
 */
import dev.branolio.simulation.PlayerBuildSnapshot;
import dev.branolio.ui.PanelCache;

import java.util.ArrayList;
import java.util.List;

/** Panel-owned drag, selection, cache, and viewport state. */
final class ActionsWorkspaceState {
    /**
     * Swaps the same two indexes in both arrays so each slot stays paired with its skill. It
     * returns false without changing anything if either index falls outside either array or the
     * two indexes are equal.
     */
    static boolean swapOwnedActions(SkillSlot[] slots, ActiveSkill[] skills, int first, int second) {
        if (first < 0 || second < 0
            || first >= slots.length || second >= slots.length
            || first >= skills.length || second >= skills.length
            || first == second) {
            return false;
        }
        SkillSlot oldSlot = slots[first];
        slots[first] = slots[second];
        slots[second] = oldSlot;
        ActiveSkill oldSkill = skills[first];
        skills[first] = skills[second];
        skills[second] = oldSkill;
        return true;
    }

    /**
     * Walks the saved order and, for each position, searches only from that position onward for
     * the slot with the matching action id, then swaps it in. Example: slots B, A, C with saved
     * order A, B, C swap A into position 0, after which B and C are already in place. An id that
     * is not found leaves that position as it is, and every slot from the current position onward
     * must be non-null.
     */
    static void restoreActionOrder(SkillSlot[] slots, ActiveSkill[] skills, List<PlayerBuildSnapshot.ActionState> actions) {
        for (int position = 0; position < actions.size() && position < slots.length; position++) {
            for (int candidate = position; candidate < slots.length; candidate++) {
                if (slots[candidate].actionId.name().equals(actions.get(position).actionId())) {
                    swapOwnedActions(slots, skills, candidate, position);
                    break;
                }
            }
        }
    }

    int selectedSkill;
    /** Shared multi-slot Glyphs legitimately have no inspector target selected. */
    int selectedModifier = -1;
    final List<String> glyphHighlights = new ArrayList<>();
    final ActiveGlyphDragState glyphDrag = new ActiveGlyphDragState();
    final SharedActionLoadoutState sharedActionLoadout = new SharedActionLoadoutState();
    int glyphFeedbackModifier = -1;
    long glyphFeedbackUntil = -1L;
    boolean glyphFeedbackRemoved;
    int selectedDashUpgrade = -1;
    int glyphScroll;
    String glyphSearchText = "";
    boolean glyphSearchFocused;
    String glyphTagFilter = "";
    boolean glyphTagDropdownOpen;
    int glyphTagDropdownIndex;
    boolean glyphListMode;
    double panX;
    double panY;
    double zoom = 0.7;
    boolean dragging;
    boolean wasDragged;
    /**
     * -1 means no action is being dragged; clearDrag restores this value.
     */
    int actionDragIndex = -1;
    int dragStartX;
    int dragStartY;
    int dragPointerX;
    int dragPointerY;
    SharedTechniqueCatalog.Id sharedTechniqueDrag;
    /** Owned but currently inactive drag source awaiting an empty loadout slot. */
    int inactiveActionDragSlot = -1;
    final PanelCache panelCache = new PanelCache();
    private final List<Integer> visibleGlyphs = new ArrayList<>();
    private String visibleGlyphsKey;

    /**
     * The action's glyphs that match the glyph search and the tag filter, in order; computed once
     * per frame for the action, query and tag (every glyph cell's bounds reads it).
     */
    List<Integer> visibleGlyphs(ActiveSkill skill, long frame) {
        // The key changes whenever the frame, the skill object, the search text or the tag filter
        // changes, which forces a rebuild; otherwise the previous list is returned untouched.
        String key = frame + "|" + System.identityHashCode(skill) + "|" + glyphSearchText + "|" + glyphTagFilter;
        if (!key.equals(visibleGlyphsKey)) {
            visibleGlyphsKey = key;
            visibleGlyphs.clear();
            // A null skill yields an empty list.
            for (int modifier = 0; skill != null && modifier < skill.modifiers.length; modifier++) {
                String name = skill.modifiers[modifier];
                if (ActionGlyphSearchService.matches(name, glyphSearchText)
                        && ActionGlyphTagFilterService.matches(name, glyphTagFilter)) {
                    visibleGlyphs.add(modifier);
                }
            }
        }
        // Returns the internal list itself, which is cleared and refilled on the next rebuild, so
        // callers should not keep it past the current frame.
        return visibleGlyphs;
    }
    final ScrollableViewportCache glyphViewportCache = new ScrollableViewportCache();
    final PassiveTreeViewportCache actionTreeViewportCache = new PassiveTreeViewportCache(320, 1100);

    /**
     * Resets the drag flags, drag indexes and glyph drag, and leaves selection, pan, zoom and
     * search state as they were.
     */
    void clearDrag() {
        dragging = false;
        wasDragged = false;
        actionDragIndex = -1;
        sharedTechniqueDrag = null;
        inactiveActionDragSlot = -1;
        glyphDrag.clear();
    }
}
