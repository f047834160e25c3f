/*
 * Keeps one definition per HUD widget and, beside it, optional capabilities the layout editor can
 * use: a visibility toggle, opacity, flow rotation, scale and a cue switch. Definitions are
 * registered once each, and their registration order becomes the editor's listing order; any
 * capability registered before its definition throws. Queries on unknown widgets answer with an
 * empty rectangle or false. Scaling ties the methods together: draw() scales rendering about the
 * widget's top-left unless the renderer scales itself, presentationBounds() enlarges hit bounds to
 * match and keeps notifications centered, and move() undoes that centering when storing a dragged
 * position.
 */
import dev.branolio.ui.HudLayoutService;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

/** Declarative HUD widget registry: bounds, editor order, and optional capability controls. */
final class HudWidgetContainer {
    private final HudLayoutService layout;

    /**
     * Widget, both text keys and the bounds supplier are required, and a null visibility supplier
     * means always visible. A null renderer is allowed; such a widget is still listed in the
     * editor, but draw() returns false.
     */
    record Definition(HudLayoutService.Widget widget, String labelKey,
                      String descriptionKey, Supplier<Rectangle> bounds,
                      BooleanSupplier visible, Consumer<Graphics2D> renderer) {
        Definition {
            if (widget == null) throw new IllegalArgumentException("widget is required");
            if (labelKey == null || labelKey.isBlank())
                throw new IllegalArgumentException("label key is required");
            if (descriptionKey == null || descriptionKey.isBlank())
                throw new IllegalArgumentException("description key is required");
            if (bounds == null) throw new IllegalArgumentException("bounds provider is required");
            visible = visible == null ? () -> true : visible;
        }
    }

    /**
     * The definitions themselves; editorOrder below keeps insertion order, because an EnumMap
     * iterates by ordinal.
     */
    private final EnumMap<HudLayoutService.Widget, Definition> definitions =
            new EnumMap<>(HudLayoutService.Widget.class);
    private final List<HudLayoutService.Widget> editorOrder = new ArrayList<>();
    private final EnumMap<HudLayoutService.Widget, Runnable> toggles =
            new EnumMap<>(HudLayoutService.Widget.class);
    /**
     * These capability maps act as sets: only the presence of a key is ever checked.
     */
    private final EnumMap<HudLayoutService.Widget, Boolean> opacity =
            new EnumMap<>(HudLayoutService.Widget.class);
    private final EnumMap<HudLayoutService.Widget, Boolean> rotation =
            new EnumMap<>(HudLayoutService.Widget.class);
    private final EnumMap<HudLayoutService.Widget, Boolean> scale =
            new EnumMap<>(HudLayoutService.Widget.class);
    /** Renderers consume their own scale while preserving editor hit bounds. */
    private final Set<HudLayoutService.Widget> rendererScale =
            EnumSet.noneOf(HudLayoutService.Widget.class);
    /**
     * Marks the widget as scalable, so its editor hit bounds still grow, while draw() leaves the
     * graphics unscaled for the renderer to apply the scale itself.
     */
    void registerRendererScale(HudLayoutService.Widget widget) {
        registerScale(widget);
        rendererScale.add(widget);
    }
    /**
     * State supplier and toggle action are always registered together by registerCueToggle.
     */
    private final EnumMap<HudLayoutService.Widget, BooleanSupplier> cueEnabled =
            new EnumMap<>(HudLayoutService.Widget.class);
    private final EnumMap<HudLayoutService.Widget, Runnable> cueToggles =
            new EnumMap<>(HudLayoutService.Widget.class);

    HudWidgetContainer(HudLayoutService layout) { this.layout = layout; }

    void register(Definition definition) {
        // A duplicate throws and leaves the first definition and its order slot in place.
        if (definitions.putIfAbsent(definition.widget(), definition) != null) {
            throw new IllegalArgumentException(
                    "HUD widget already registered: " + definition.widget());
        }
        editorOrder.add(definition.widget());
    }

    boolean registered(HudLayoutService.Widget widget) {
        return definitions.containsKey(widget);
    }

    Rectangle bounds(HudLayoutService.Widget widget) {
        Definition definition = definitions.get(widget);
        // Unknown widgets get an empty rectangle at the origin.
        return definition == null ? new Rectangle()
                : presentationBounds(widget, definition.bounds().get());
    }

    boolean visible(HudLayoutService.Widget widget) {
        Definition definition = definitions.get(widget);
        return definition != null && definition.visible().getAsBoolean();
    }

    boolean draw(HudLayoutService.Widget widget, Graphics2D graphics) {
        Definition definition = definitions.get(widget);
        // Returns false, drawing nothing, when the widget is unknown, has no renderer or is
        // hidden.
        if (definition == null || definition.renderer() == null
                || !definition.visible().getAsBoolean()) return false;
        double factor = scaleAdjustable(widget) && !rendererScale.contains(widget)
                ? layout.scale(widget) : 1d;
        // A factor within .001 of 1 draws on the caller's graphics and skips making a copy.
        if (Math.abs(factor - 1d) < .001d) {
            definition.renderer().accept(graphics);
        } else {
            Rectangle bounds = definition.bounds().get();
            // The copy keeps the transform from leaking to the caller. Translate, scale and
            // translate back scale about the bounds' top-left: with x = 100 and factor 1.5, a
            // point at x = 110 lands at 100 + 10 × 1.5 = 115.
            Graphics2D scaled = (Graphics2D) graphics.create();
            scaled.translate(bounds.x, bounds.y);
            scaled.scale(factor, factor);
            scaled.translate(-bounds.x, -bounds.y);
            definition.renderer().accept(scaled);
            scaled.dispose();
        }
        return true;
    }

    List<HudLayoutEditorController.Entry> editorEntries() {
        List<HudLayoutEditorController.Entry> entries =
                new ArrayList<>(editorOrder.size());
        for (HudLayoutService.Widget widget : editorOrder) {
            Definition definition = definitions.get(widget);
            // Labels are resolved through Text.t, bounds are the scaled presentation bounds, and
            // the N shortcut text appears only for widgets with a cue toggle.
            entries.add(new HudLayoutEditorController.Entry(widget,
                    Text.t(definition.labelKey()), Text.t(definition.descriptionKey()),
                    presentationBounds(widget, definition.bounds().get()),
                    definition.visible().getAsBoolean(),
                    toggleable(widget), opacityAdjustable(widget),
                    layout.opacityPercent(widget),
                    scaleAdjustable(widget), layout.scalePercent(widget),
                    cueToggleable(widget), cueEnabled(widget),
                    cueToggleable(widget) ? KeyEvent.getKeyText(KeyEvent.VK_N) : ""));
        }
        // Callers receive an unmodifiable snapshot.
        return List.copyOf(entries);
    }

    void registerToggle(HudLayoutService.Widget widget, Runnable toggle) {
        requireRegistered(widget);
        toggles.put(widget, toggle);
    }
    void registerOpacity(HudLayoutService.Widget widget) {
        requireRegistered(widget);
        opacity.put(widget, true);
    }
    void registerRotation(HudLayoutService.Widget widget) {
        requireRegistered(widget);
        rotation.put(widget, true);
    }
    void registerScale(HudLayoutService.Widget widget) {
        requireRegistered(widget);
        scale.put(widget, true);
    }
    void registerCueToggle(HudLayoutService.Widget widget,
                           BooleanSupplier enabled, Runnable toggle) {
        requireRegistered(widget);
        // Both handlers are required, since cueEnabled and toggleCue each read one of them.
        if (enabled == null || toggle == null)
            throw new IllegalArgumentException(
                    "HUD cue controls require state and toggle handlers");
        cueEnabled.put(widget, enabled);
        cueToggles.put(widget, toggle);
    }

    boolean scaleAdjustable(HudLayoutService.Widget widget) {
        return scale.containsKey(widget);
    }
    boolean adjustScale(HudLayoutService.Widget widget, double scroll) {
        if (!scaleAdjustable(widget)) return false;
        // Only the sign of the scroll counts, and each notch moves 5 percentage points, with
        // negative scroll raising the scale: -3.0 gives amount -1 and +5. A zero scroll changes
        // nothing but still returns true.
        int amount = (int) Math.signum(scroll);
        layout.adjustScale(widget, -amount * 5);
        return true;
    }
    boolean toggleable(HudLayoutService.Widget widget) { return toggles.containsKey(widget); }
    boolean cueToggleable(HudLayoutService.Widget widget) { return cueToggles.containsKey(widget); }
    boolean cueEnabled(HudLayoutService.Widget widget) {
        BooleanSupplier enabled = cueEnabled.get(widget);
        return enabled != null && enabled.getAsBoolean();
    }
    boolean opacityAdjustable(HudLayoutService.Widget widget) {
        return opacity.containsKey(widget);
    }
    boolean toggle(HudLayoutService.Widget widget) {
        Runnable toggle = toggles.get(widget);
        if (toggle == null) return false;
        toggle.run(); return true;
    }
    boolean toggleCue(HudLayoutService.Widget widget) {
        Runnable toggle = cueToggles.get(widget);
        if (toggle == null) return false;
        toggle.run();
        return true;
    }
    boolean rotate(HudLayoutService.Widget widget) {
        if (!rotation.containsKey(widget)) return false;
        layout.toggleFlow(widget);
        return true;
    }
    boolean adjustOpacity(HudLayoutService.Widget widget, double scroll) {
        if (!opacityAdjustable(widget)) return false;
        int amount = (int) Math.signum(scroll);
        // Same sign rule as scale, but in steps of 10 percentage points.
        layout.adjustOpacity(widget, -amount * 10);
        return true;
    }
    void move(HudLayoutService.Widget widget,
              Point requestedLogical, Rectangle actualScreen,
              int screenWidth, int screenHeight) {
        // Null arguments are ignored without any change.
        if (widget == null || requestedLogical == null || actualScreen == null) return;
        // For notifications the requested point is the top-left of the scaled on-screen rectangle,
        // so half the growth is added back to store the logical slot's top-left. With logical
        // width 200 and on-screen width 300, x = 500 is stored as 550, which presentationBounds
        // turns back into 500.
        if (widget == HudLayoutService.Widget.NOTIFICATIONS) {
            Rectangle logical = definitions.get(widget).bounds().get();
            // Keep the logical slot centered within the scaled on-screen bounds.
            layout.move(widget,
                    requestedLogical.x + (actualScreen.width - logical.width) / 2,
                    requestedLogical.y + (actualScreen.height - logical.height) / 2,
                    logical.width, logical.height, screenWidth, screenHeight);
        } else {
            // Other widgets store their on-screen size as is.
            layout.move(widget, requestedLogical.x, requestedLogical.y,
                    actualScreen.width, actualScreen.height, screenWidth, screenHeight);
        }
    }
    private void requireRegistered(HudLayoutService.Widget widget) {
        if (!registered(widget)) throw new IllegalArgumentException(
                "HUD widget must be defined before capabilities are registered: " + widget);
    }

    private Rectangle presentationBounds(HudLayoutService.Widget widget,
                                         Rectangle base) {
        // Works on a copy so the supplier's rectangle is never mutated; a null base becomes an
        // empty rectangle.
        Rectangle bounds = base == null ? new Rectangle() : new Rectangle(base);
        if (!scaleAdjustable(widget)) return bounds;
        double factor = layout.scale(widget);
        int logicalWidth = bounds.width;
        int logicalHeight = bounds.height;
        // Scaled sizes are kept at least 1 pixel, so a zero width becomes 1.
        bounds.width = Math.max(1, (int) Math.round(bounds.width * factor));
        bounds.height = Math.max(1, (int) Math.round(bounds.height * factor));
        // Only notifications grow evenly around their centre; every other widget grows right and
        // down from its top-left, matching the transform in draw().
        if (widget == HudLayoutService.Widget.NOTIFICATIONS) {
            bounds.x -= (bounds.width - logicalWidth) / 2;
            bounds.y -= (bounds.height - logicalHeight) / 2;
        }
        return bounds;
    }
}
