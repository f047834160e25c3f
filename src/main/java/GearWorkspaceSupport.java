/*
 * Static helpers for the gear workspace: drawing the inventory upgrade/downgrade badge and
 * peripheral icons, building the section colour palette, computing workbench card layout, and
 * looking up sections, slots and mod types. Each method is stateless apart from the cached
 * workbench type list, and the drawing methods leave the colour and stroke they set on the passed
 * Graphics2D.
 */
import dev.branolio.ui.UiViewportState;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

final class GearWorkspaceSupport {
    private GearWorkspaceSupport() {}

    /**
     * Scores in the range from -4.0 to 0.5 draw nothing, so a small loss is not flagged; for
     * example 0.3 and -2.0 both return before any drawing.
     */
    static void drawInventoryRecommendationBadge(Graphics2D g, Rectangle r, double score) {
        boolean upgrade = score > 0.5;
        boolean downgrade = score < -4.0;
        if (!upgrade && !downgrade) return;
        int size = 19;
        // Places the 19-pixel badge in the slot's top-right corner, inset 2 pixels.
        int x = r.x + r.width - size - 2;
        int y = r.y + 2;
        Color line = upgrade ? new Color(132, 231, 188) : new Color(255, 142, 116);
        g.setColor(new Color(4, 7, 11, 210));
        g.fillRoundRect(x, y, size, size, 7, 7);
        g.setColor(new Color(line.getRed(), line.getGreen(), line.getBlue(), 205));
        g.setStroke(new BasicStroke(2f));
        g.drawRoundRect(x, y, size, size, 7, 7);
        Polygon arrow = new Polygon();
        // The upgrade arrow points up, with its apex at the top centre; the downgrade arrow
        // mirrors it with its apex at the bottom.
        if (upgrade) {
            arrow.addPoint(x + size / 2, y + 5);
            arrow.addPoint(x + size - 5, y + size - 6);
            arrow.addPoint(x + 5, y + size - 6);
        } else {
            arrow.addPoint(x + 5, y + 6);
            arrow.addPoint(x + size - 5, y + 6);
            arrow.addPoint(x + size / 2, y + size - 5);
        }
        g.setColor(line);
        g.fillPolygon(arrow);
    }

    /**
     * Returns the first section, in profile order, whose slots include the slot, or null when none
     * does.
     */
    static GearLatticeSection sectionForSlot(GearFilterProfile profile, int slot) {
        for (GearLatticeSection section : profile.sections) {
            if (section.slots.contains(slot)) return section;
        }
        return null;
    }

    /**
     * Builds a cache key from the rounded viewport values, with pan kept to two decimals and zoom
     * to three; panX 1.234, panY 0.5 and zoom 0.7004 give "1.23,0.5,0.7". Tiny pan or zoom changes
     * therefore reuse the same key.
     */
    static String viewportKey(UiViewportState viewport) {
        return Math.round(viewport.panX * 100.0) / 100.0 + ","
            + Math.round(viewport.panY * 100.0) / 100.0 + ","
            + Math.round(viewport.zoom * 1000.0) / 1000.0;
    }

    /**
     * Card width is 52% of the pane, clamped to 360 to 720: a 1000-pixel pane gives 520, a
     * 600-pixel pane gives 312, raised to 360. The card sits 18 pixels in from the pane's top-left
     * corner.
     */
    static Rectangle gearWorkbenchItemCardBounds(Rectangle pane) {
        int width = Math.min(720, Math.max(360, (int) Math.round(pane.width * 0.52)));
        int height = pane.height - 36;
        return new Rectangle(pane.x + 18, pane.y + 18, width, height);
    }

    static int gearWorkbenchModListTop(Rectangle card) { return card.y + 36; }

    static GearModType[] nexusCraftingOutputGearTypes() {
        List<GearModType> out = new ArrayList<>();
        for (GearModType type : GearModType.values()) out.add(type);
        return out.toArray(new GearModType[0]);
    }

    static boolean isNexusCraftingOutputMapType(MapItemType type) {
        return type != MapItemType.PORTAL
            && type != MapItemType.MINIBOSS_COMPONENT
            && type != MapItemType.MINIBOSS_SIGIL;
    }

    /**
     * Uses object identity rather than equals, so two equal but distinct items get different
     * values; null maps to 0.
     */
    static int gearIdentity(GearItem item) { return item == null ? 0 : System.identityHashCode(item); }


    /**
     * Indexes 0 to 3 map to their own label, and any other slot, negative included, gets the
     * generic peripheral label.
     */
    static String peripheralSlotName(int slot) {
        String[] labels = {
            Text.t("gear.slot.vertex"),
            Text.t("gear.slot.vector"),
            Text.t("gear.slot.arc"),
            Text.t("gear.slot.chord")
        };
        return slot >= 0 && slot < labels.length ? labels[slot] : Text.t("gear.slot.peripheral");
    }

    static void drawTourChoiceOutline(Graphics2D g, Rectangle bounds) {
        if (bounds == null || bounds.width <= 0 || bounds.height <= 0) return;
        g.drawRoundRect(bounds.x - 4, bounds.y - 4, bounds.width + 8, bounds.height + 8, 10, 10);
    }

    /**
     * Empty or null rectangles are skipped; the first real target is copied, so later unions do
     * not change the caller's rectangle.
     */
    static Rectangle unionTourTarget(Rectangle current, Rectangle next) {
        if (next == null || next.width <= 0 || next.height <= 0) return current;
        return current == null ? new Rectangle(next) : current.union(next);
    }

    /**
     * Makes 24 colours, six base hues each scaled by four factors, grouped by hue with scales
     * ascending. Each channel is clamped at 255, so 255 times 1.10 stays 255 while 111 times 1.10
     * gives 122. Every colour has alpha 150.
     */
    static Color[] gearSectionPalette() {
        Color[] base = {
            new Color(111, 224, 255),
            new Color(132, 231, 188),
            new Color(247, 205, 92),
            new Color(174, 138, 255),
            new Color(255, 142, 116),
            new Color(156, 170, 188)
        };
        Color[] colors = new Color[base.length * 4];
        double[] scales = {0.48, 0.70, 0.90, 1.10};
        int out = 0;
        for (Color color : base) {
            for (double scale : scales) {
                int red = Math.min(255, (int) Math.round(color.getRed() * scale));
                int green = Math.min(255, (int) Math.round(color.getGreen() * scale));
                int blue = Math.min(255, (int) Math.round(color.getBlue() * scale));
                colors[out++] = new Color(red, green, blue, 150);
            }
        }
        return colors;
    }

    static PeripheralSlot peripheralSlotFromLabel(String label) {
        for (PeripheralSlot slot : PeripheralSlot.values()) if (slot.label.equals(label)) return slot;
        return null;
    }

    static List<GearModType> gearWorkbenchTypes() {
        return WORKBENCH_TYPES;
    }

    /**
     * Zone 0 types come first, then zone 1 types, in an unmodifiable list built once when the
     * class is initialised.
     */
    private static final List<GearModType> WORKBENCH_TYPES = Stream.concat(
        Arrays.stream(GearModType.workbenchTypes(0)),
        Arrays.stream(GearModType.workbenchTypes(1))).toList();

    static double gearWorkbenchModContentWidth(int zone) {
        return 442;
    }

    static double gearWorkbenchModContentHeight(int zone) {
        return 156;
    }

    static int gearWorkbenchModZone(GearModType type) {
        return 0;
    }

    static GearModType[] gearWorkbenchBaseModTypes() { return GearModType.workbenchTypes(0); }
    static GearModType[] gearWorkbenchSpecializedModTypes() { return GearModType.workbenchTypes(1); }

    /**
     * A null slot draws as VERTEX, and the default branch covers every slot not named above. ARC
     * is a crescent made by subtracting a smaller, offset ellipse from the full circle.
     */
    static Shape peripheralIconShape(PeripheralSlot slot, int cx, int cy, int size) {
        PeripheralSlot resolved = slot == null ? PeripheralSlot.VERTEX : slot;
        double r = size / 2.0;
        Path2D.Double path = new Path2D.Double();
        switch (resolved) {
            case VERTEX -> {
                path.moveTo(cx, cy - r);
                path.lineTo(cx + r * 0.86, cy + r * 0.72);
                path.lineTo(cx - r * 0.86, cy + r * 0.72);
                path.closePath();
                return path;
            }
            case VECTOR -> {
                path.moveTo(cx - r * 0.88, cy - r * 0.48);
                path.lineTo(cx + r, cy);
                path.lineTo(cx - r * 0.88, cy + r * 0.48);
                path.lineTo(cx - r * 0.42, cy);
                path.closePath();
                return path;
            }
            case ARC -> {
                Area area = new Area(new Ellipse2D.Double(cx - r, cy - r, size, size));
                area.subtract(new Area(new Ellipse2D.Double(cx - r * 0.32, cy - r * 0.82, size * 0.86, size * 0.86)));
                return area;
            }
            default -> {
                path.moveTo(cx - r * 0.92, cy - r * 0.34);
                path.lineTo(cx + r * 0.70, cy - r * 0.34);
                path.lineTo(cx + r * 0.92, cy + r * 0.34);
                path.lineTo(cx - r * 0.70, cy + r * 0.34);
                path.closePath();
                return path;
            }
        }
    }

    /**
     * A null item counts as 0 for every stat.
     */
    static double gearStatFromItem(GearItem item, GearRuntimeStatId id) {
        return item == null ? 0 : item.runtimeMetadata().value(id);
    }

    static int gearSkillPoints() { return 0; }


    static int gearActiveSkillPoints() { return 0; }
}
