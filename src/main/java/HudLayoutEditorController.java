/*
 * Tracks pointer state for the HUD layout editor: the selected widget, the widget being dragged,
 * and where the press landed inside that widget's bounds. beginDrag hit-tests the entries, then
 * selects and starts dragging the widget it hits. dragPosition turns each later pointer position
 * into the widget's new top-left, so the widget keeps its grip point. endDrag stops dragging but
 * keeps the selection. The shorter Entry constructors default to visible, not toggleable, 100%
 * opacity and scale, and no cue.
 */
import dev.branolio.ui.HudLayoutService;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.List;

/**
 * Owns transient manual-layout editor interaction.
 */
final class HudLayoutEditorController {
    /**
     * This is null while no drag is in progress, and dragPosition then returns null.
     */
    private HudLayoutService.Widget dragging;
    private HudLayoutService.Widget selected;
    private int dragOffsetX;
    private int dragOffsetY;

    record Entry(HudLayoutService.Widget widget, String label, String description, Rectangle bounds, boolean visible, boolean toggleable,
                 boolean opacityAdjustable, int opacityPercent, boolean scaleAdjustable, int scalePercent,
                 boolean cueToggleable, boolean cueEnabled, String cueKeyText) {
        Entry(HudLayoutService.Widget widget, String label, Rectangle bounds) { this(widget, label, "", bounds, true, false, false, 100, false, 100, false, false, ""); }
        Entry(HudLayoutService.Widget widget, String label, String description, Rectangle bounds) { this(widget, label, description, bounds, true, false, false, 100, false, 100, false, false, ""); }
        Entry(HudLayoutService.Widget widget, String label, String description, Rectangle bounds, boolean visible, boolean toggleable,
              boolean opacityAdjustable, int opacityPercent, boolean scaleAdjustable, int scalePercent) {
            this(widget, label, description, bounds, visible, toggleable,
                opacityAdjustable, opacityPercent, scaleAdjustable, scalePercent, false, false, "");
        }
    }

    boolean beginDrag(List<Entry> entries, int x, int y) {
        Entry entry = entryAt(entries, x, y);
        // A miss leaves both the selection and any drag state unchanged.
        if (entry == null) return false;
        selected = entry.widget();
        dragging = entry.widget();
        // A press at (130, 45) on bounds at (100, 40) stores an offset of (30, 5), so moving the
        // pointer to (200, 80) later yields the position (170, 75).
        dragOffsetX = x - entry.bounds().x;
        dragOffsetY = y - entry.bounds().y;
        return true;
    }

    // The selected widget wins the hit test; otherwise the topmost (last) entry does.
    Entry entryAt(List<Entry> entries, int x, int y) {
        if (selected != null) {
            for (Entry entry : entries) {
                if (entry.widget() == selected && entry.bounds().contains(x, y)) return entry;
            }
        }
        for (int i = entries.size() - 1; i >= 0; i--) {
            Entry entry = entries.get(i);
            if (entry.bounds().contains(x, y)) return entry;
        }
        return null;
    }

    Point dragPosition(int x, int y) {
        return dragging == null ? null : new Point(x - dragOffsetX, y - dragOffsetY);
    }

    HudLayoutService.Widget dragging() { return dragging; }

    HudLayoutService.Widget selected() { return selected; }

    /**
     * This changes the selection without starting a drag; passing null clears it.
     */
    void select(HudLayoutService.Widget widget) { selected = widget; }

    void endDrag() { dragging = null; }
}
