/*
 * Collects clickable rectangles with their actions in insertion order, and maps a point to the
 * action of the first target containing it, or to null when no target does.
 */
import dev.branolio.ui.PanelClickTarget;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

final class PanelClickModel<T> {
    private final List<PanelClickTarget<T>> targets = new ArrayList<>();

    PanelClickModel<T> add(T action, Rectangle bounds, boolean enabled) {
        targets.add(new PanelClickTarget<>(action, bounds, enabled));
        return this;
    }

    T hit(int x, int y) {
        for (PanelClickTarget<T> target : targets) {
            if (target.contains(x, y)) {
                return target.action;
            }
        }
        return null;
    }
}
