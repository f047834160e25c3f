/*
 * Draws a row of label and value pairs inside an instrument-style panel frame, one equal-width
 * column per layer. Snapshot keeps only layers with a non-blank label, a non-blank value and a
 * color, so draw does nothing when none remain. The first layer's color becomes the frame accent,
 * and each column after the first gets a faint divider in its own color.
 */
import dev.branolio.ui.UiTheme;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.util.List;

/** Draws labelled value layers side by side inside an instrument panel frame. */
final class CombatHudHierarchyRenderer {
    record Layer(String label, String value, Color color, String tooltipKey) {
        Layer(String label, String value, Color color) {
            this(label, value, color, "");
        }

        /**
         * A null tooltip key becomes an empty string, so the key is never null.
         */
        Layer {
            tooltipKey = tooltipKey == null ? "" : tooltipKey;
        }

        boolean active() {
            return label != null && !label.isBlank()
                    && value != null && !value.isBlank()
                    && color != null;
        }
    }

    record Snapshot(List<Layer> layers) {
        Snapshot {
            // A null list becomes empty, inactive layers are filtered out, and toList makes the
            // result unmodifiable.
            layers = layers == null ? List.of() : layers.stream()
                    .filter(Layer::active)
                    .toList();
        }

        boolean active() {
            return !layers.isEmpty();
        }
    }

    private static final Font LABEL_FONT = new Font("Arial", Font.BOLD, 9);
    private static final Font VALUE_FONT = new Font("Arial", Font.BOLD, 11);

    void draw(Graphics2D graphics, Rectangle rectangle, Snapshot snapshot, ShapeChoice choice) {
        if (graphics == null || rectangle == null || snapshot == null
                || !snapshot.active() || rectangle.width < 80) {
            return;
        }
        // Draws on a copy so the antialiasing hint, fonts and colors set here do not carry over to
        // the caller's graphics; the copy is disposed at the end.
        Graphics2D canvas = (Graphics2D) graphics.create();
        canvas.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        Color accent = snapshot.layers().get(0).color();
        HudPanelFrameRenderer.draw(
                canvas,
                rectangle,
                HudPanelFrameRenderer.Family.INSTRUMENT,
                accent);
        int steps = snapshot.layers().size();
        int width = rectangle.width / steps;
        for (int index = 0; index < steps; index++) {
            Layer layer = snapshot.layers().get(index);
            int x = rectangle.x + index * width;
            // The last column takes the width left over from integer division; for example, 100
            // pixels over 3 layers gives 33, 33 and 34.
            int segmentWidth = index == steps - 1
                    ? rectangle.x + rectangle.width - x
                    : width;
            Rectangle segment = new Rectangle(x, rectangle.y, segmentWidth, rectangle.height);
            if (index > 0) {
                canvas.setColor(new Color(layer.color().getRed(), layer.color().getGreen(), layer.color().getBlue(), 90));
                canvas.drawLine(x, rectangle.y + 5, x, rectangle.y + rectangle.height - 5);
            }
            drawTextPair(canvas, segment, layer.label(), layer.value(), layer.color());
        }
        canvas.dispose();
    }

    private void drawTextPair(Graphics2D graphics, Rectangle area, String label, String value, Color color) {
        // Both texts are centered horizontally. The label's baseline is at least 10 below the top,
        // and the value's baseline is 5 above the bottom.
        int x = area.x + area.width / 2;
        graphics.setFont(UiTheme.scaledFont(LABEL_FONT));
        FontMetrics labelMetrics = graphics.getFontMetrics();
        graphics.setColor(new Color(178, 188, 198));
        graphics.drawString(label, x - labelMetrics.stringWidth(label) / 2,
                area.y + Math.max(10, labelMetrics.getAscent() + 2));
        graphics.setFont(UiTheme.scaledFont(VALUE_FONT));
        FontMetrics valueMetrics = graphics.getFontMetrics();
        graphics.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 235));
        graphics.drawString(value, x - valueMetrics.stringWidth(value) / 2,
                area.y + area.height - 5);
    }
}
