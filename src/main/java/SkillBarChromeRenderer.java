/*
 * Draws the skill-bar HUD chrome: an XP track with per-slot connector leads, a level seal and
 * pending-point glyphs, plus resource orbs with a liquid fill, a patterned surface, leech and
 * shield overlays, a damage outline and a spend preview. Every game value arrives through the
 * nested Source interface, and every outline follows the player's selected ShapeChoice. Static
 * pieces are painted once into images and reused: the XP layer is rebuilt only when its XpKey
 * changes, orb shells and liquid patterns sit in keyed BoundedCache maps, and each orb kind keeps
 * one OrbSurface canvas that is cleared and repainted every frame. Shell rings and orb interiors
 * come from separate entry points, and both take their outline from resourceShape.
 */
import dev.branolio.cache.BoundedCache;
import dev.branolio.ui.UiTheme;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Map;

final class SkillBarChromeRenderer {
    /**
     * The cached XP layer and the key it was last painted for. Both start null, so the first
     * drawXpProgressSpine call always builds the layer.
     */
    private XpKey xpKey;
    private BufferedImage xpImage;
    /**
     * Every input that changes the XP layer's pixels. Record equality compares all components, so
     * any change (a new experience value, a slot unlocking, a zoom step, a different rendering
     * hint) forces a repaint. The hints are held as Objects and compared with equals.
     */
    private record XpKey(
        ShapeChoice shape, int x, int y, int width, int height, int accent,
        int experience, int next, boolean capped, int level, int slots,
        long unlocked, int access, int fontSize, double scaleX, double scaleY,
        Object aa, Object textAa
    ) {}
    /**
     * One reusable canvas per orb kind: index 1 holds the "Color" orb and index 0 holds every
     * other kind.
     */
    private final OrbSurface[] orbSurfaces = new OrbSurface[2];
    /**
     * Liquid ribbon textures for the "Color" orb, keyed by a "widthxheight|hexARGB" string.
     */
    private final Map<String, BufferedImage> colorResourcePatternCache =
        new BoundedCache<>("colorResourcePatternCache", 18);
    /**
     * Identifies one painted shape-pattern image by the orb rectangle it was painted for, the
     * selected shape, the liquid color and the antialiasing hint.
     */
    private record PatternKey(
        ShapeChoice shape, int x, int y, int w, int h, int color, Object aa
    ) {}
    /**
     * Full-orb shape-pattern images. The fill level is not part of the key, because only a slice
     * of each image is drawn.
     */
    private final Map<PatternKey, BufferedImage> shapeResourcePatterns =
        new BoundedCache<>("shapeResourcePatterns", 16, 1_048_576L);
    /**
     * Pre-rendered orb rings with their labels, keyed by shape, radius, label, accent color and
     * accessibility version.
     */
    private final Map<String, BufferedImage> resourceOrbShellCache =
        new BoundedCache<>("resourceOrbShellCache", 12);
    /**
     * The x, y and w parameters only place the pending-point glyphs. The track itself is
     * positioned by game.xpBarBounds().
     */
    void drawXpProgressSpine(Graphics2D g, Source game, int x, int y, int w) {
        Color accent = game.uiAccentColor();
        Rectangle progressBounds = game.xpBarBounds();
        boolean levelCapped = game.isLevelCapped();
        // A floor of 1 keeps the division defined when the threshold is zero or negative. For
        // example, 30 experience with 120 needed gives 0.25, and a capped level always reads as
        // 1.0.
        int needed = Math.max(1, game.experienceToNextLevel());
        double progress = levelCapped ? 1.0 : clamp(game.experience() / (double) needed, 0.0, 1.0);

        // Slot i sets bit i, so slots 0 and 2 unlocked give 0b101 = 5. Comparing this single long
        // in the key replaces comparing every slot.
        long unlockedMask = 0L;
        for (int i = 0; i < game.skillSlotCount(); i++) {
            if (game.isSkillUnlocked(i)) unlockedMask |= 1L << i;
        }
        // The length of each transformed unit axis gives the device scale, including any rotation.
        // A plain 2× zoom gives scaleX = scaleY = 2.0. The 0.25 floor stops a tiny or degenerate
        // transform from producing an empty layer.
        AffineTransform transform = g.getTransform();
        double scaleX = Math.max(0.25, Math.hypot(transform.getScaleX(), transform.getShearY()));
        double scaleY = Math.max(0.25, Math.hypot(transform.getScaleY(), transform.getShearX()));
        // The key is built on every call, but nothing is repainted unless it differs from the
        // stored key. The scaled font size is included so that a theme size change also rebuilds
        // the layer.
        XpKey currentKey = new XpKey(
            game.selectedShape(),
            progressBounds.x, progressBounds.y, progressBounds.width,
            progressBounds.height, accent.getRGB(),
            game.experience(), needed, levelCapped, game.level(),
            game.skillSlotCount(), unlockedMask,
            AccessibilitySettings.version(),
            UiTheme.scaledFont(new Font("Arial",
                Font.BOLD, 11)).getSize(), scaleX, scaleY,
            g.getRenderingHint(RenderingHints.KEY_ANTIALIASING),
            g.getRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING));
        // The XP plate, slot web, progression seams, and level seal lie in
        // stable screen-space bounds and change only on progress/zoom/theme
        // changes, so the renderer retains a view-bound HiDPI layer.
        int layerX = progressBounds.x - 48;
        int layerY = progressBounds.y - 24;
        // The old image is flushed before it is replaced, so its pixel resources can be released.
        if (!currentKey.equals(xpKey)) {
            if (xpImage != null) xpImage.flush();
            // Allocated in device pixels: the logical size times the scale, rounded up, with a
            // minimum of 1. A 200×10 bar at 2× becomes a 528×212 image.
            xpImage = RenderImageFactory.softwareTranslucent(
                Math.max(1, (int) Math.ceil((progressBounds.width + 64) *
                    scaleX)),
                Math.max(1, (int) Math.ceil((progressBounds.height + 96) *
                    scaleY)));
            Graphics2D layer = xpImage.createGraphics();
            try {
                // Copies the destination's hints so the off-screen paint antialiases the same way
                // a direct draw would.
                layer.setRenderingHints(g.getRenderingHints());
                // Scaling before translating makes the translation count in logical units. Logical
                // (layerX, layerY) therefore lands on pixel (0, 0). In the reverse order the
                // offset would be off by the scale factor.
                layer.scale(scaleX, scaleY);
                layer.translate(-layerX, -layerY);
                // Paint order matters. The connectors go first so the track's dark fill covers
                // their tops, and the level seal goes last so it sits over the track's left end.
                drawXpConnections(layer, game, progressBounds, accent);
                drawShapeXpTrack(layer, game, progressBounds, progress,
                    levelCapped, accent);
                drawLevelGlyph(layer, game, progressBounds.x - 19,
                    progressBounds.y + progressBounds.height / 2, accent);
            } finally {
                layer.dispose();
            }
            xpKey = currentKey;
        }
        // Drawn with its logical size as the destination, so the current transform maps the
        // high-resolution pixels back onto exactly the screen area they were painted for.
        g.drawImage(xpImage, layerX, layerY, progressBounds.width + 64,
            progressBounds.height + 96, null);

        // The point glyphs are drawn live every frame and kept out of the cached layer, because
        // their alpha pulses with animationTick. "P" sits 21 units and "A" sits 49 units right of
        // pointsX.
        int pointsX = x + w + 9;
        int pendingSkill = game.availableSkillPoints();
        int pendingActive = game.availableActiveModifierPoints();
        if (pendingSkill > 0 || pendingActive > 0) {
            if (pendingSkill > 0) {
                drawPointGlyph(g, game, pointsX + 21, y + 14, "P",
                    pendingSkill, new Color(247, 205, 92), false);
            }
            if (pendingActive > 0) {
                drawPointGlyph(g, game, pointsX + 49, y + 14, "A",
                    pendingActive, new Color(111, 224, 255), true);
            }
        }
    }

    /**
     * Builds the track in layers: a soft accent halo stroke around the outer shape, a dark fill,
     * an accent tint in the 2-unit inset shape, the progress gradient clipped to that inset, the
     * tick marks, and finally a light outline.
     */
    private void drawShapeXpTrack(
        Graphics2D g, Source game, Rectangle bounds,
        double progress, boolean capped, Color accent
    ) {
        Shape outer = xpTrackShape(game, bounds, 0);
        Shape inner = xpTrackShape(game, bounds, 2);
        g.setColor(new Color(
            accent.getRed(), accent.getGreen(), accent.getBlue(), 28));
        g.setStroke(new BasicStroke(7.0f, BasicStroke.CAP_ROUND,
            BasicStroke.JOIN_ROUND));
        g.draw(outer);
        g.setColor(new Color(10, 13, 19, 226));
        g.fill(outer);
        g.setColor(new Color(
            accent.getRed(), accent.getGreen(), accent.getBlue(), 42));
        g.fill(inner);

        // g.clip intersects with any existing clip. Restoring the saved clip afterwards keeps the
        // ticks and the outline from being cut by the inner shape.
        Shape previousClip = g.getClip();
        g.clip(inner);
        // Progress is measured across the full bounds width. A 200-unit bar at 0.25 fills 50
        // units, and a capped level fills all 200.
        int progressWidth = capped ? bounds.width
            : (int) Math.round(bounds.width * clamp(progress, 0, 1));
        Color hot = game.blend(accent, new Color(247, 205, 92), 0.34);
        // The gradient runs from the top-left corner to the bottom of the filled end, so its
        // colors compress as progress shrinks. The Math.max(1, …) keeps its end point to the right
        // of its start.
        g.setPaint(new GradientPaint(
            bounds.x, bounds.y,
            new Color(hot.getRed(), hot.getGreen(), hot.getBlue(), 210),
            bounds.x + Math.max(1, progressWidth), bounds.y + bounds.height,
            new Color(255, 142, 116, 164)));
        g.fillRect(bounds.x, bounds.y, Math.max(0, progressWidth), bounds.height);
        g.setClip(previousClip);
        drawXpProgressTexture(g, game, bounds, progress, capped, accent);
        g.setColor(new Color(245, 238, 210, 218));
        g.setStroke(new BasicStroke(1.25f));
        g.draw(outer);
    }

    private void drawXpConnections(
        Graphics2D g, Source game, Rectangle bounds, Color accent
    ) {
        // A floor of 1 draws at least one lead and keeps the per-slot division defined.
        int slots = Math.max(1, game.skillSlotCount());
        int y = bounds.y + bounds.height - 1;
        g.setStroke(new BasicStroke(
            1.2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        for (int i = 0; i < slots; i++) {
            // Each lead sits at the center of its equal share of the width. A 200-wide bar with 4
            // slots puts leads at x + 25, 75, 125 and 175.
            int cx = bounds.x
                + (int) Math.round(bounds.width * (i + 0.5) / slots);
            int leadY = y + 24 + connectionOffset(game.selectedShape(), i);
            // Unlocked slots get a brighter lead (alpha 72) than locked ones (alpha 28).
            int alpha = game.isSkillUnlocked(i) ? 72 : 28;
            g.setColor(new Color(
                accent.getRed(), accent.getGreen(), accent.getBlue(), alpha));
            if (game.selectedShape() == ShapeChoice.TRIANGLE) {
                Path2D.Double zigzag = new Path2D.Double();
                zigzag.moveTo(cx, y);
                // Even slots kink left and odd slots kink right, so neighbouring leads splay
                // apart.
                zigzag.lineTo(cx + ((i & 1) == 0 ? -8 : 8), y + 10);
                zigzag.lineTo(cx, leadY);
                g.draw(zigzag);
            } else if (game.selectedShape() == ShapeChoice.CIRCLE) {
                // The arc's bounding square starts 2 units above the bar's bottom edge and is at
                // least 18 units wide. Java2D angles run counterclockwise from 3 o'clock, so the
                // 205° to 335° sweep is the lower part of the circle, which hangs under the bar.
                int span = Math.max(18, leadY - y + 2);
                g.drawArc(cx - span / 2, y - 2, span, span, 205, 130);
            } else {
                Path2D.Double stepped = new Path2D.Double();
                stepped.moveTo(cx, y);
                stepped.lineTo(cx, y + 9);
                stepped.lineTo(cx + ((i & 1) == 0 ? -6 : 6), y + 9);
                stepped.lineTo(cx + ((i & 1) == 0 ? -6 : 6), leadY);
                g.draw(stepped);
            }
        }
    }

    /**
     * Sets how far each lead extends. Triangles alternate +6 and -4. The other shapes cycle
     * through a six-entry table, and floorMod keeps the index in 0..5, so circle slot 7 maps to
     * index 1 and gets 7.
     */
    private int connectionOffset(ShapeChoice shape, int slot) {
        if (shape == ShapeChoice.TRIANGLE) return (slot & 1) == 0 ? 6 : -4;
        if (shape == ShapeChoice.CIRCLE) return new int[] {0, 7, 2, 9, 1, 6}[Math.floorMod(slot, 6)];
        return new int[] {5, 1, -3, 1, 5, 9}[Math.floorMod(slot, 6)];
    }

    /**
     * An inset of 0 gives the outer outline and an inset of 2 gives the inner one. The minimum of
     * 10×6 keeps very small bounds drawable. Only the stepped shape is recentered on the bounds'
     * center, so it stays centered when a minimum overrides the inset size.
     */
    private Shape xpTrackShape(Source game, Rectangle bounds, int inset) {
        int x = bounds.x + inset;
        int y = bounds.y + inset;
        int width = Math.max(10, bounds.width - inset * 2);
        int height = Math.max(6, bounds.height - inset * 2);
        double cx = bounds.x + bounds.width / 2.0;
        double cy = bounds.y + bounds.height / 2.0;
        if (game.selectedShape() == ShapeChoice.TRIANGLE) {
            return facetedTrackShape(x, y, width, height);
        }
        if (game.selectedShape() == ShapeChoice.CIRCLE) {
            return new RoundRectangle2D.Double(x, y, width, height, height, height);
        }
        return steppedTrackShape(
            (int) Math.round(cx - width / 2.0),
            (int) Math.round(cy - height / 2.0), width, height);
    }

    /**
     * A hexagon with pointed ends at mid-height. The cut is at least 6; for example, height 12
     * gives a cut of 7.
     */
    private Shape facetedTrackShape(int x, int y, int width, int height) {
        int cut = Math.max(6, height / 2 + 1);
        Path2D.Double path = new Path2D.Double();
        path.moveTo(x + cut, y);
        path.lineTo(x + width - cut, y);
        path.lineTo(x + width, y + height / 2.0);
        path.lineTo(x + width - cut, y + height);
        path.lineTo(x + cut, y + height);
        path.lineTo(x, y + height / 2.0);
        path.closePath();
        return path;
    }

    /**
     * A twelve-vertex outline with square notches cut into each corner. Height 12 gives a step of
     * 4, and the minimum step is 3.
     */
    private Shape steppedTrackShape(int x, int y, int width, int height) {
        int step = Math.max(3, height / 3);
        Path2D.Double path = new Path2D.Double();
        path.moveTo(x + step, y);
        path.lineTo(x + width - step, y);
        path.lineTo(x + width - step, y + step);
        path.lineTo(x + width, y + step);
        path.lineTo(x + width, y + height - step);
        path.lineTo(x + width - step, y + height - step);
        path.lineTo(x + width - step, y + height);
        path.lineTo(x + step, y + height);
        path.lineTo(x + step, y + height - step);
        path.lineTo(x, y + height - step);
        path.lineTo(x, y + step);
        path.lineTo(x + step, y + step);
        path.closePath();
        return path;
    }

    private void drawPointGlyph(
        Graphics2D g, Source game, int cx, int cy, String label,
        int count, Color color, boolean active
    ) {
        // The motion phase for the READY cue is scaled to a 0–28 alpha boost. The active glyph
        // samples the phase 12 ticks later, so the two glyphs pulse out of step.
        int pulse = (int) Math.round(HudMotionPolicy.phase(
            HudMotionPolicy.Cue.READY,
            game.animationTick() + (active ? 12 : 0)) * 28);
        // Three nested outlines of sizes 28, 19 and 14 form the halo, the dark gem and the colored
        // core, drawn in that order.
        Shape halo = pointGlyphShape(game, cx, cy, 28, active);
        Shape gem = pointGlyphShape(game, cx, cy, 19, active);
        Shape core = pointGlyphShape(game, cx, cy, 14, active);
        g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(),
            42 + pulse));
        g.fill(halo);
        g.setColor(new Color(4, 7, 12, 205));
        g.fill(gem);
        g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(),
            Math.min(255, 195 + pulse)));
        g.fill(core);
        g.setColor(new Color(255, 248, 220, 100 + pulse));
        g.setStroke(new BasicStroke(1.2f));
        g.draw(gem);
        // The letter is centered in an 18-unit box around cx. The count is drawn at the lower
        // right only when more than one point is waiting.
        game.drawCenteredText(g, label, cy + 4, UiTheme
            .scaledFont(new Font("Arial", Font.BOLD, 10)), Color.WHITE,
            cx - 9, 18);
        if (count > 1) {
            game.drawOutlinedString(g, String.valueOf(count), cx + 7, cy + 15,
                UiTheme.scaledFont(new Font("Arial",
                    Font.BOLD, 10)), Color.WHITE,
                new Color(0, 0, 0, 180));
        }
    }

    private Shape pointGlyphShape(
        Source game, int cx, int cy, int size, boolean active
    ) {
        // Active and passive glyphs are told apart by orientation: the triangle rotation differs
        // by π between them, and the square is turned by π/4 when active.
        if (game.selectedShape() == ShapeChoice.TRIANGLE) {
            return game.triangleShape(cx, cy, size, size,
                active ? -Math.PI / 2 : Math.PI / 2, 0);
        }
        if (game.selectedShape() == ShapeChoice.CIRCLE) {
            return new Ellipse2D.Double(cx - size / 2.0, cy - size / 2.0, size, size);
        }
        return game.orientedRectangleShape(cx, cy, size, size,
            active ? Math.PI / 4 : 0, 0);
    }

    private void drawLevelGlyph(
        Graphics2D g, Source game, int cx, int cy, Color accent
    ) {
        // Uses the passive glyph outline at sizes 31, 24 and 18. The outline stroke goes around
        // the middle shape, and the level number is centered in a 24-unit box.
        Shape frame = pointGlyphShape(game, cx, cy, 31, false);
        Shape interior = pointGlyphShape(game, cx, cy, 24, false);
        Shape emblem = pointGlyphShape(game, cx, cy, 18, false);
        g.setColor(new Color(accent.getRed(), accent.getGreen(),
            accent.getBlue(), 52));
        g.fill(frame);
        g.setColor(new Color(6, 9, 15, 218));
        g.fill(interior);
        g.setColor(new Color(accent.getRed(), accent.getGreen(),
            accent.getBlue(), 118));
        g.fill(emblem);
        g.setColor(new Color(255, 248, 220, 180));
        g.setStroke(new BasicStroke(1.2f));
        g.draw(interior);
        game.drawCenteredText(g, String.valueOf(game.level()), cy + 4,
            UiTheme.scaledFont(new Font("Arial",
                Font.BOLD, 11)), Color.WHITE, cx - 12, 24);
    }

    private void drawXpProgressTexture(
        Graphics2D g, Source game, Rectangle bounds, double progress,
        boolean capped, Color accent
    ) {
        // At least 6 segments, otherwise two per slot. With 5 slots the bar gets 10 segments and
        // ticks at i = 1..9; both ends are skipped because the outline already marks them.
        int ticks = Math.max(6, game.skillSlotCount() * 2);
        double fill = capped ? 1.0 : clamp(progress, 0.0, 1.0);
        int centerY = bounds.y + bounds.height / 2;
        for (int i = 1; i < ticks; i++) {
            int x = bounds.x + (int) Math.round(bounds.width * (double) i / ticks);
            // A tick counts as reached when its position fraction is at or below the fill. At fill
            // 0.35 with 10 segments, ticks 1 to 3 are bright and the rest are dim.
            boolean reached = (double) i / ticks <= fill;
            Shape tick = xpProgressMarker(game, x, centerY,
                Math.max(4, bounds.height - 7), i);
            g.setColor(new Color(255, 248, 220, reached ? 162 : 46));
            g.setStroke(new BasicStroke(reached ? 1.15f : 0.75f));
            g.draw(tick);
        }
    }

    private Shape xpProgressMarker(
        Source game, int cx, int cy, int size, int index
    ) {
        double half = size / 2.0;
        if (game.selectedShape() == ShapeChoice.TRIANGLE) {
            // Triangle ticks flip orientation on alternate indices, giving a zig-zag row.
            return game.triangleShape(cx, cy, size, size,
                (index & 1) == 0 ? 0 : Math.PI, 0);
        }
        if (game.selectedShape() == ShapeChoice.CIRCLE) {
            return new Ellipse2D.Double(cx - half, cy - half, size, size);
        }
        return new Rectangle2D.Double(cx - half, cy - half, size, size);
    }

    void drawResourceOrbShell(
        Graphics2D g, Source game, int cx, int cy, int r, String label
    ) {
        // The 14-unit pad leaves room for the shadow offset and the wide halo stroke. The image is
        // placed so its internal center (pad + r, pad + r) lands on (cx, cy).
        int pad = 14;
        // The static ring is painted once and reused every frame until the
        // shape, size, accent color, label, or accessibility settings change.
        g.drawImage(resourceOrbShellImage(
            game, r, label, game.uiAccentColor(), pad),
            cx - r - pad, cy - r - pad, null);
    }

    private BufferedImage resourceOrbShellImage(
        Source game, int r, String label, Color uiAccent, int pad
    ) {
        // ShapeChoice is keyed through its string form. Including the accessibility version means
        // any accessibility settings change produces new keys instead of returning stale shells.
        String cacheKey = game.selectedShape() + "|" + r + "|" + label
            + "|" + colorKey(uiAccent) + "|access="
            + AccessibilitySettings.version();
        BufferedImage cached = resourceOrbShellCache.get(cacheKey);
        if (cached != null) return cached;
        // With r = 40 and pad = 14 the image is 118×132. The extra height below the ring holds the
        // label, whose baseline falls at originY + size + 14 = 108.
        int size = r * 2;
        int imageWidth = size + pad * 2 + 10;
        int imageHeight = size + pad * 2 + 24;
        int centerX = pad + r;
        int centerY = pad + r;
        int originX = centerX - r;
        int originY = centerY - r;
        BufferedImage image = RenderImageFactory
            .translucent(imageWidth, imageHeight);
        Graphics2D shellGraphics = image.createGraphics();
        shellGraphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
            RenderingHints.VALUE_ANTIALIAS_ON);
        // The ring is built from the same outline at several insets: a shadow offset by (5, 7),
        // the outer body (0), the glow (2), the dark interior (6) and the rim (7). Each inset unit
        // shrinks the side by 2 in resourceShape.
        Shape shadow = resourceShape(game, centerX + 5, centerY + 7, r, 0);
        Shape outer = resourceShape(game, centerX, centerY, r, 0);
        Shape inner = resourceShape(game, centerX, centerY, r, 6);
        Shape glow = resourceShape(game, centerX, centerY, r, 2);
        Shape rim = resourceShape(game, centerX, centerY, r, 7);
        // The "Shape" ring uses a fixed red accent and only the green texture; every other label
        // uses the UI accent and all colors.
        Color shellAccent = "Shape".equals(label) ? new Color(188, 48, 66)
            : uiAccent;
        shellGraphics.setColor(new Color(0, 0, 0, 105));
        shellGraphics.fill(shadow);
        shellGraphics.setColor(new Color(shellAccent.getRed(),
            shellAccent.getGreen(), shellAccent.getBlue(), 34));
        shellGraphics.setStroke(new BasicStroke(
            11.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        shellGraphics.draw(outer);
        shellGraphics.setColor(new Color(8, 11, 16, 220));
        shellGraphics.fill(outer);
        shellGraphics.setColor(new Color(22, 27, 35));
        shellGraphics.fill(inner);
        shellGraphics.setColor(new Color(shellAccent.getRed(),
            shellAccent.getGreen(), shellAccent.getBlue(), 96));
        shellGraphics.setStroke(new BasicStroke(4.0f));
        shellGraphics.draw(glow);
        shellGraphics.setColor(new Color(shellAccent.getRed(),
            shellAccent.getGreen(), shellAccent.getBlue(), 120));
        shellGraphics.setStroke(new BasicStroke(1.4f));
        shellGraphics.draw(rim);
        List<ShapeColorUiGrammar.ColorIdentity> shellColors =
            "Shape".equals(label)
            ? List.of(ShapeColorUiGrammar.ColorIdentity.GREEN)
            : ShapeColorUiGrammar.allColors();
        // The texture is clipped to the interior, and the clip is restored before the frame or
        // outline is drawn.
        Shape previousClip = shellGraphics.getClip();
        shellGraphics.clip(inner);
        ShapeColorUiGrammar.drawTexture(shellGraphics,
            new Rectangle(originX + 5, originY + 5, size - 10, size - 10),
            game.selectedShape(), shellColors, 68);
        shellGraphics.setClip(previousClip);
        // Triangles get a plain accent stroke at inset 4, while the other shapes get the
        // ShapeColorUiGrammar frame.
        if (game.selectedShape() == ShapeChoice.TRIANGLE) {
            shellGraphics.setColor(UiTheme.withAlpha(
                ShapeColorUiGrammar.resolvedColor(shellColors, shellAccent),
                148));
            shellGraphics.setStroke(new BasicStroke(1.6f,
                BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            shellGraphics.draw(resourceShape(game, centerX, centerY, r, 4));
        } else {
            ShapeColorUiGrammar.drawFrame(shellGraphics,
                new Rectangle(originX + 2, originY + 2, size - 4, size - 4),
                game.selectedShape(), shellColors, shellAccent, 148);
        }
        Font labelFont = UiTheme.scaledFont(
            new Font("Arial", Font.BOLD, 12));
        // The label is centered horizontally by measuring its advance width in the same font that
        // draws it.
        game.drawOutlinedString(shellGraphics, label,
            centerX - shellGraphics.getFontMetrics(labelFont)
                .stringWidth(label) / 2,
            originY + size + 14, labelFont, Color.WHITE,
            new Color(0, 0, 0, 150));
        // The graphics context is released before caching. Later hits return this same image
        // object, which is only ever drawn from.
        shellGraphics.dispose();
        resourceOrbShellCache.put(cacheKey, image);
        return image;
    }
    
    /**
     * A persistent device-resolution canvas for one orb kind. Its Graphics2D stays open for the
     * canvas's whole lifetime, already scaled and clipped to the orb mask, so each frame only
     * needs to clear and repaint it. dispose releases both the context and the image, and must be
     * called before the surface is dropped.
     */
    private static final class OrbSurface {
        final ShapeChoice shape;
        final int radius;
        final double scaleX;
        final double scaleY;
        final BufferedImage image;
        final Graphics2D graphics;
        final Shape mask;

        OrbSurface(ShapeChoice shape, int radius, Shape mask,
            double scaleX, double scaleY) {
            this.shape = shape;
            this.radius = radius;
            this.mask = mask;
            this.scaleX = scaleX;
            this.scaleY = scaleY;
            // Sized in device pixels: the 2r logical square times the scale, rounded up.
            int width = (int) Math.ceil(radius * 2 * scaleX);
            int height = (int) Math.ceil(radius * 2 * scaleY);
            this.image = RenderImageFactory
                .softwareTranslucent(width, height);
            this.graphics = image.createGraphics();
            graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
            // The scale is applied before the clip, so the mask is read in logical coordinates
            // spanning 0..2r, with the orb centered at (r, r).
            graphics.scale(scaleX, scaleY);
            graphics.setClip(mask);
        }

        void dispose() {
            graphics.dispose();
            image.flush();
        }
    }
    
    /**
     * Reusable orb canvases, one per resource kind. Under a pure scale
     * transform the image is drawn at integer device coordinates so the
     * interior pattern stays aligned with the shell.
     */
    void drawResourceOrb(
        Graphics2D g, Source ui, int cx, int cy, int r, String kind, double value,
        double max, Color color
    ) {
        // A non-positive radius returns before any surface is built, which avoids allocating an
        // empty canvas.
        if (r <= 0) return;
        int cacheIndex = "Color".equals(kind) ? 1 : 0;
        AffineTransform transform = g.getTransform();
        // "Crisp" means the transform is only a positive scale plus a translation. In that case
        // the surface is rendered at device resolution and blitted pixel for pixel; any shear,
        // rotation or flip falls back to a 1× surface drawn through the transform.
        boolean crisp = transform.getShearX() == 0
            && transform.getShearY() == 0
            && transform.getScaleX() > 0
            && transform.getScaleY() > 0;
        double scaleX = crisp ? transform.getScaleX() : 1.0;
        double scaleY = crisp ? transform.getScaleY() : 1.0;
        OrbSurface surface = orbSurfaces[cacheIndex];
        // Scale is compared exactly, so every zoom step rebuilds the surface. The old surface is
        // disposed first, so its open graphics context is not left behind.
        if (surface == null || surface.radius != r
            || surface.shape != ui.selectedShape()
            || surface.scaleX != scaleX || surface.scaleY != scaleY) {
            if (surface != null) surface.dispose();
            surface = new OrbSurface(ui.selectedShape(), r,
                resourceShape(ui, r, r, r, 6), scaleX, scaleY);
            orbSurfaces[cacheIndex] = surface;
        }
        Graphics2D orbGraphics = surface.graphics;
        // The Clear composite makes pixels transparent instead of painting over them. 2r logical
        // units cover the whole scaled image, and pixels outside the mask were never painted.
        // SrcOver must be restored, or the liquid paint would erase too.
        orbGraphics.setComposite(AlphaComposite.Clear);
        orbGraphics.fillRect(0, 0, r * 2, r * 2);
        orbGraphics.setComposite(AlphaComposite.SrcOver);
        paintResourceOrbContents(orbGraphics, ui, r, r, r, kind, value, max,
            color, surface.mask);
        if (crisp) {
            // A copy of g is switched to an identity transform. The user-space clip is mapped into
            // device space by the saved transform, so the orb is still clipped where the caller
            // intended.
            Graphics2D deviceGraphics = (Graphics2D) g.create();
            try {
                Shape clip = g.getClip();
                deviceGraphics.setTransform(new AffineTransform());
                deviceGraphics.setClip(clip == null ? null : transform
                    .createTransformedShape(clip));
                // Nearest-neighbour keeps pixel edges hard if any resampling occurs. The image is
                // drawn at its own size here.
                deviceGraphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                    RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
                // Maps the orb's top-left corner to device space and rounds it. At scale 1.5 with
                // translation 10, cx - r = 33 gives 59.5, so the image is drawn at pixel 60.
                int drawX = (int) Math.round((cx - r) * scaleX
                    + transform.getTranslateX());
                int drawY = (int) Math.round((cy - r) * scaleY
                    + transform.getTranslateY());
                deviceGraphics.drawImage(surface.image, drawX, drawY, null);
            } finally {
                deviceGraphics.dispose();
            }
        } else {
            g.drawImage(surface.image, cx - r, cy - r, null);
        }
        // The cast truncates, so 37.8 of 100 shows as "37/100".
        ui.drawCenteredText(g, ((int) value + "/" + (int) max), cy + 5,
            UiTheme.scaledFont(new Font("Arial", Font.BOLD, 12)),
            Color.WHITE, cx - r, r * 2);
        // The damage outline is drawn on g, not inside the clipped surface, so it can extend
        // beyond the orb.
        if ("Shape".equals(kind)) {
            drawShapeDamagePulse(g, ui, cx, cy, r);
        }
    }
    
    private void paintResourceOrbContents(Graphics2D g, Source ui, int cx, int cy,
        int r, String kind, double value, double max, Color color,
        Shape orbShape) {
        // The fill fraction is clamped to 0..1. Max is floored at 1, so a zero max cannot divide
        // by zero.
        double fill = clamp(value / Math.max(1, max), 0, 1);
        int x = cx - r;
        int y = cy - r;
        int size = r * 2;
        // The liquid is measured against the mask's bounds, not against x, y and size. With r = 40
        // the mask is 68 tall, so half fill gives liquidHeight 34 and waterY = bounds.y + 34.
        Rectangle bounds = orbShape.getBounds();
        int liquidHeight = (int) Math.round(bounds.height * fill);
        int waterY = bounds.y + bounds.height - liquidHeight;
        g.setPaint(new GradientPaint(
            bounds.x, waterY, ui.blend(color, Color.WHITE, 0.18),
            bounds.x, bounds.y + bounds.height, ui.blend(color, Color.BLACK, 0.35)));
        // The rectangle fill is shaped into the orb by the surface's mask clip.
        g.fillRect(bounds.x, waterY,
            bounds.width, liquidHeight);
        // A pattern is drawn only when there is visible liquid for its slice to cover.
        if ("Shape".equals(kind) && liquidHeight > 0) {
            drawShapeResourcePattern(g, ui, orbShape, bounds, waterY,
                liquidHeight, color);
        } else if ("Color".equals(kind) && liquidHeight > 0) {
            drawColorResourcePattern(g, ui, orbShape, bounds, waterY,
                liquidHeight, color);
        }
        if ("Shape".equals(kind) && ui.totalShapeLeechQueued() > 0) {
            double queued = ui.totalShapeLeechQueued();
            int activeCount = ui.activeShapeLeechCount();
            // The band shows queued leech as the fill it will restore. With max 100, value 40 and
            // 15 queued over a height of 68, fill 0.40 rises to 0.55, so the band is round(10.2) =
            // 10 tall above waterY. Its top is clamped to bounds.y.
            double displayed = clamp((value + queued) / Math.max(1, max), 0, 1);
            int restoreHeight = (int) Math.round(bounds.height * Math.max(0, displayed - fill));
            int restoreY = Math.max(bounds.y, waterY - restoreHeight);
            // More active leeches give a stronger band: 3 active gives alpha 96 + 78 = 174, capped
            // at 218. The color weights also grow with the count, up to 0.55 and 0.35.
            int alpha = Math.min(218, 96 + activeCount * 26);
            Color leech = ui.blend(new Color(132, 231, 188), new Color(247, 226, 142),
                Math.min(0.55, activeCount * 0.08));
            Color highlight = ui.blend(new Color(247, 226, 142), Color.WHITE,
                Math.min(0.35, activeCount * 0.05));
            g.setPaint(new GradientPaint(
                bounds.x, restoreY, new Color(
                    leech.getRed(), leech.getGreen(), leech.getBlue(), alpha),
                bounds.x, waterY, new Color(
                    highlight.getRed(), highlight.getGreen(),
                    highlight.getBlue(), Math.max(90, alpha - 42))));
            // At least 1 unit is filled even when rounding leaves no visible restore height, so
            // the restore line still has a band under it.
            g.fillRect(bounds.x, restoreY, bounds.width, Math.max(1, waterY - restoreY));
            g.setColor(new Color(220, 255, 230, Math.min(235, 110 + activeCount * 18)));
            // Four or more active leeches thicken the top line from 2 to 3 units.
            g.setStroke(new BasicStroke(activeCount >= 4 ? 3.0f : 2.0f));
            g.drawLine(bounds.x + 6, restoreY, bounds.x + bounds.width - 6, restoreY);
        }
        // The shield is shown only while both its amount and its timer are positive. Its height
        // uses the same scale as the liquid, relative to max.
        if ("Shape".equals(kind) && ui.temporaryShield() > 0 && ui.temporaryShieldTimer() > 0) {
            int shieldHeight = (int) Math.round(bounds.height
                * clamp(ui.temporaryShield() / Math.max(1, max), 0, 1));
            // A shield too small to round to a full unit is drawn instead as a small cap oval and
            // arc near the orb's top.
            if (shieldHeight > 0) {
                Rectangle shield = shieldOverlayBounds(
                    bounds, waterY, shieldHeight);
                Color base = ResourceBarColorService
                    .shield(color);
                Color top = ui.blend(base, Color.WHITE, 0.34);
                Color bottom = ui.blend(base, Color.BLACK, 0.16);
                g.setPaint(new GradientPaint(
                    shield.x, shield.y,
                    new Color(top.getRed(), top.getGreen(), top.getBlue(), 184),
                    shield.x, shield.y + shield.height,
                    new Color(bottom.getRed(), bottom.getGreen(), bottom.getBlue(), 136)));
                g.fillRect(shield.x, shield.y, shield.width, shield.height);
                g.setColor(new Color(top.getRed(), top.getGreen(), top.getBlue(), 228));
                g.setStroke(new BasicStroke(2.0f));
                g.drawLine(bounds.x + 6, shield.y,
                    bounds.x + bounds.width - 6, shield.y);
            } else {
                Color base = ResourceBarColorService
                    .shield(color);
                g.setColor(new Color(base.getRed(), base.getGreen(), base.getBlue(), 96));
                g.fillOval(x + 11, y + 9, size - 22, 13);
                g.setColor(new Color(base.getRed(), base.getGreen(), base.getBlue(), 178));
                g.setStroke(new BasicStroke(1.4f));
                g.drawArc(x + 13, y + 9, size - 26, 24, 8, 164);
            }
        }
        // A faint white gloss near the upper left is drawn last so it lies over the liquid and the
        // overlays.
        g.setColor(new Color(255, 255, 255, 24));
        g.fillOval(x + 16, y + 12, r, Math.max(10, r / 2));
    }
    
    /** Places the shield band above the liquid, kept inside the orb bounds. */
    static Rectangle shieldOverlayBounds(
        Rectangle liquidBounds, int liquidTop, int reserveHeight
    ) {
        // The band height is clamped to between 1 and the full bounds height.
        int height = Math.max(1, Math.min(liquidBounds.height, reserveHeight));
        int desiredY = liquidBounds.y + liquidBounds.height - height;
        // The band prefers to sit right on top of the liquid, but stays inside the bounds. With
        // bounds y = 0, height 68 and a 10-unit band: liquidTop 34 gives 24..34; liquidTop 5 gives
        // 0..10, overlapping the liquid; an empty orb (liquidTop 68) gives 58..68.
        int y = Math.max(liquidBounds.y, Math.min(desiredY, liquidTop - height));
        return new Rectangle(liquidBounds.x, y, liquidBounds.width, height);
    }

    void drawColorCostPreview(
        Graphics2D g, Source ui, int cx, int cy, int r, double current,
        double max, double cost, boolean affordable
    ) {
        // Nothing is drawn for a free action or a non-positive max.
        if (cost <= 0 || max <= 0) return;
        // Inset 6 matches the orb's liquid mask, so the band lines up with the liquid surface.
        Shape orbShape = resourceShape(ui, cx, cy, r, 6);
        Rectangle bounds = orbShape.getBounds();
        ColorCostBand band = colorCostBand(
            bounds, current, max, cost, affordable);
        // The band spans from the current level to the projected level, whichever is higher on
        // screen.
        int costTop = Math.min(band.currentY(), band.projectedY());
        int costHeight = Math.max(1, Math.abs(band.projectedY() - band.currentY()));
        // Gold marks an affordable spend and red-orange an unaffordable one.
        Color cue = band.affordable()
            ? new Color(247, 205, 92)
            : new Color(255, 112, 82);
        Shape previousClip = g.getClip();
        g.clip(orbShape);
        g.setColor(new Color(cue.getRed(), cue.getGreen(), cue.getBlue(), 88));
        g.fillRect(bounds.x, costTop, bounds.width, costHeight);
        g.setColor(new Color(4, 7, 12, 72));
        // Hatch lines start a full bounds height left of the orb so their diagonals also cover its
        // left edge. The orb clip trims everything outside.
        for (int offset = bounds.x - bounds.height;
             offset < bounds.x + bounds.width; offset += 8) {
            g.drawLine(offset, costTop + costHeight, offset + costHeight, costTop);
        }
        g.setClip(previousClip);
        g.setColor(new Color(cue.getRed(), cue.getGreen(), cue.getBlue(), 228));
        g.setStroke(new BasicStroke(2.0f, BasicStroke.CAP_ROUND,
            BasicStroke.JOIN_ROUND));
        // The projected-level line is drawn after the clip is restored, so its stroke is not cut
        // at the orb edge.
        g.drawLine(bounds.x + 5, band.projectedY(), bounds.x + bounds.width - 5,
            band.projectedY());
        ui.drawOutlinedString(g,
            "-" + (cost < 10
                ? String.format("%.1f", cost)
                : String.valueOf((int) Math.ceil(cost))),
            bounds.x + bounds.width - 2, bounds.y + 11,
            UiTheme.scaledFont(new Font("Arial", Font.BOLD, 10)), cue,
            new Color(0, 0, 0, 190));
    }
    
    record ColorCostBand(int currentY, int projectedY, boolean affordable) {}

    /** The whole hypothetical spend occupies one contiguous filled span. */
    static ColorCostBand colorCostBand(
        Rectangle bounds, double current, double max, double cost,
        boolean affordable
    ) {
        // With bounds y = 10, height 60, current 50, max 100 and cost 20: baseline 70, currentY 70
        // - 30 = 40, projectedY 70 - 18 = 52. A cost larger than current clamps the projected fill
        // to 0, so projectedY is the baseline.
        double denominator = Math.max(1, max);
        double currentFill = clamp(current / denominator, 0, 1);
        double afterFill = clamp((current - cost) / denominator, 0, 1);
        int baseline = bounds.y + bounds.height;
        int currentY = baseline - (int) Math.round(bounds.height * currentFill);
        int afterY = baseline - (int) Math.round(bounds.height * afterFill);
        return new ColorCostBand(currentY, afterY, affordable);
    }

    private void drawShapeDamagePulse(
        Graphics2D g, Source ui, int cx, int cy, int r
    ) {
        double pulse = clamp(ui.playerDamagePulse(), 0, 1);
        // There is no outline when no pulse is active.
        if (pulse <= 0) return;
        // The outline expands as the pulse decays: pulse 1 gives 3 units and pulse 0.5 gives 3 +
        // round(4.5) = 8. Reduced motion holds it at 3.
        int expansion = AccessibilitySettings.reducedMotion()
            ? 3 : 3 + (int) Math.round((1.0 - pulse) * 9);
        // Alpha runs from 58 to 200 with the pulse, or only from 32 to 80 under reduced flashes.
        int alpha = AccessibilitySettings.reducedFlashes()
            ? (int) Math.round(32 + pulse * 48)
            : (int) Math.round(58 + pulse * 142);
        Shape wound = resourceShape(ui, cx, cy, r + expansion, 0);
        // A second, fainter outline sits about halfway between the orb and the outer outline, at
        // least 1 unit out.
        Shape safeBounds = resourceShape(
            ui, cx, cy, r + Math.max(1, expansion / 2), 0);
        Color damage = new Color(255, 132, 116);
        // Drawing on a copy leaves the caller's hints, color and stroke untouched; the copy is
        // disposed at the end.
        Graphics2D shapeGraphics = (Graphics2D) g.create();
        shapeGraphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
            RenderingHints.VALUE_ANTIALIAS_ON);
        shapeGraphics.setColor(new Color(
            damage.getRed(), damage.getGreen(), damage.getBlue(), alpha));
        shapeGraphics.setStroke(new BasicStroke(
            AccessibilitySettings.reducedFlashes() ? 2.0f : 3.2f,
            BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        shapeGraphics.draw(wound);
        shapeGraphics.setColor(new Color(
            255, 238, 242, Math.max(24, alpha / 2)));
        shapeGraphics.setStroke(new BasicStroke(1.2f, BasicStroke.CAP_ROUND,
            BasicStroke.JOIN_ROUND));
        shapeGraphics.draw(safeBounds);
        shapeGraphics.dispose();
    }

    private void drawShapeResourcePattern(
        Graphics2D g, Source ui, Shape orbShape, Rectangle bounds,
        int liquidTop, int liquidHeight, Color color
    ) {
        // Keyed by the orb's rectangle so the full pattern is painted once;
        // the fill height only selects which slice of it is drawn.
        PatternKey key = new PatternKey(ui.selectedShape(), bounds.x,
            bounds.y, bounds.width, bounds.height, color.getRGB(),
            g.getRenderingHint(RenderingHints.KEY_ANTIALIASING));
        BufferedImage image = shapeResourcePatterns.get(key);
        // Painted once for the whole orb rectangle. The translation puts bounds.x and bounds.y at
        // image pixel (0, 0), and the orb clip trims the motif grid to the outline.
        if (image == null) {
            image = RenderImageFactory.translucent(
                bounds.width, bounds.height, "SkillBarChromeRenderer");
            Graphics2D patternGraphics = image.createGraphics();
            patternGraphics.setRenderingHints(g.getRenderingHints());
            patternGraphics.translate(-bounds.x, -bounds.y);
            patternGraphics.clip(orbShape);
            paintShapeResourcePattern(
                patternGraphics, ui, bounds, color);
            patternGraphics.dispose();
            shapeResourcePatterns.put(key, image);
        }
        if (liquidHeight > 0) {
            // Copies only the rows under the liquid. With bounds.y = 6, liquidTop 40 and height
            // 34, the source rows 34..68 land on screen rows 40..74.
            g.drawImage(image, bounds.x, liquidTop,
                bounds.x + bounds.width, liquidTop + liquidHeight,
                0, liquidTop - bounds.y,
                bounds.width, liquidTop - bounds.y + liquidHeight, null);
        }
    }

    private void paintShapeResourcePattern(
        Graphics2D g, Source ui, Rectangle bounds, Color base
    ) {
        Color motif = new Color(255, 255, 255, 52);
        // The shadow darkens each channel of the base by a fixed amount, floored at 0, and keeps a
        // light alpha.
        Color shadow = new Color(
            Math.max(0, base.getRed() - 58),
            Math.max(0, base.getGreen() - 42),
            Math.max(0, base.getBlue() - 38), 54);
        // Triangles use a slightly wider grid (18 spacing, size 10) than the other shapes (16
        // spacing, size 9).
        int spacing = ui.selectedShape() == ShapeChoice.TRIANGLE ? 18 : 16;
        int size = ui.selectedShape() == ShapeChoice.TRIANGLE ? 10 : 9;
        // The grid extends one spacing past each edge so motifs cut by the outline still appear at
        // the borders.
        for (int y = bounds.y - spacing;
             y < bounds.y + bounds.height + spacing; y += spacing) {
            // Alternate rows shift by half a spacing, giving a staggered lattice.
            int offset = ((y / spacing) & 1) == 0 ? 0 : spacing / 2;
            for (int x = bounds.x - spacing + offset;
                 x < bounds.x + bounds.width + spacing; x += spacing) {
                Shape pattern = resourcePatternMotif(ui, x, y, size);
                g.setColor(shadow);
                g.fill(pattern);
                g.setColor(motif);
                g.setStroke(new BasicStroke(1.1f));
                g.draw(pattern);
            }
        }
    }

    /**
     * Squares and triangles get matching motifs; every other shape uses a circle.
     */
    private Shape resourcePatternMotif(Source ui, int cx, int cy, int size) {
        double half = size / 2.0;
        if (ui.selectedShape() == ShapeChoice.SQUARE) {
            return ui.orientedRectangleShape(cx, cy, size, size, 0, 0);
        }
        if (ui.selectedShape() == ShapeChoice.TRIANGLE) {
            return ui.triangleShape(cx, cy, size, size, -Math.PI / 2, 0);
        }
        return new Ellipse2D.Double(cx - half, cy - half, size, size);
    }

    private void drawColorResourcePattern(
        Graphics2D g, Source ui, Shape orbShape, Rectangle bounds,
        int top, int height, Color base
    ) {
        BufferedImage ribbonTexture = colorResourcePatternImage(
            ui, bounds.height, base);
        int patternWidth = ribbonTexture.getWidth();
        // The texture scrolls 0.24 units per tick and wraps at its width. With a width of 120,
        // tick 600 gives an offset of 24.
        int offset = (int) Math.floor((ui.animationTick() * 0.24) % patternWidth);
        // Tiles begin one width to the left and run one width past the right edge, so the scrolled
        // tiles always cover the orb.
        for (int x = bounds.x - patternWidth + offset;
             x < bounds.x + bounds.width + patternWidth; x += patternWidth) {
            // Each tile copies only the rows under the liquid, using the same row offset as the
            // shape pattern.
            g.drawImage(ribbonTexture, x, top,
                x + patternWidth, top + height, 0, top - bounds.y,
                patternWidth, top - bounds.y + height, null);
        }
    }

    /**
     * A muted, periodic iridescent weave, cached by size and base color.
     */
    private BufferedImage colorResourcePatternImage(
        Source ui, int liquidHeight, Color base
    ) {
        // The texture is at least 24 tall and five 24-unit bands (120) wide. The key does not
        // depend on the liquid level, because the height passed in is the orb's full bounds
        // height.
        int height = Math.max(24, liquidHeight);
        int band = 24;
        int width = band * 5;
        String cacheKey = width + "x" + height + "|" + colorKey(base);
        BufferedImage cached = colorResourcePatternCache.get(cacheKey);
        if (cached != null) return cached;
        BufferedImage image = RenderImageFactory
            .translucent(width, height);
        Graphics2D patternGraphics = image.createGraphics();
        patternGraphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
            RenderingHints.VALUE_ANTIALIAS_ON);
        // Five hues, each blended lightly toward the base and given a low alpha of 25 to 30, keep
        // the weave muted.
        Color[] stripes = {
            translucentBlend(ui, new Color(255, 108, 118), base, 0.18, 28),
            translucentBlend(ui, new Color(247, 205, 92), base, 0.16, 25),
            translucentBlend(ui, new Color(132, 231, 188), base, 0.18, 27),
            translucentBlend(ui, new Color(111, 224, 255), base, 0.2, 30),
            translucentBlend(ui, new Color(184, 146, 255), base, 0.18, 27)
        };
        int lean = 11;
        // The width is a whole number of bands, so the copies at startX ± width have the same
        // stripe index as startX. A ribbon that leaves one side therefore re-enters on the other,
        // and the tile repeats without seams.
        for (int startX = -height - width;
             startX < width + height + width; startX += band) {
            patternGraphics.setColor(stripes[Math.floorMod(startX / band, stripes.length)]);
            drawColorResourceBand(patternGraphics, startX - width, height, lean);
            drawColorResourceBand(patternGraphics, startX, height, lean);
            drawColorResourceBand(patternGraphics, startX + width, height, lean);
        }
        patternGraphics.dispose();
        colorResourcePatternCache.put(cacheKey, image);
        return image;
    }

    /**
     * Fills one curved, leaning ribbon from (startX, height + 10) up to (startX + height, -10), 11
     * units thick. Both ends lie 10 units outside the texture so their caps are never visible.
     */
    private void drawColorResourceBand(
        Graphics2D g, int startX, int height, int lean
    ) {
        double top = height + 10.0;
        double bottom = -10.0;
        // The bend grows with height (16%, at least 7), so taller textures keep a similar curve.
        double curve = Math.max(7.0, height * 0.16);
        double controlX = startX + height * 0.52 + curve;
        double controlY = height * 0.5 + curve * 0.38;
        Path2D.Double path = new Path2D.Double();
        path.moveTo(startX, top);
        path.quadTo(controlX, controlY, startX + height, bottom);
        path.lineTo(startX + height + lean, bottom);
        path.quadTo(controlX + lean, controlY, startX + lean, top);
        path.closePath();
        g.fill(path);
    }

    private Color translucentBlend(
        Source ui, Color first, Color second, double secondWeight, int alpha
    ) {
        // Blends first, then applies a fixed alpha clamped to 0..255, discarding the blended
        // color's own alpha.
        Color opaque = ui.blend(first, second, secondWeight);
        return new Color(opaque.getRed(), opaque.getGreen(), opaque.getBlue(),
            (int) Math.round(clamp(alpha, 0, 255)));
    }
    
    /**
     * Resource shapes follow the selected player silhouette: square for
     * squares, triangle for triangles, and circle otherwise.
     */
    private Shape resourceShape(Source game, int cx, int cy, int radius, int inset) {
        // Inset shrinks the side from both edges, with a minimum of 12. With r = 40, inset 6 gives
        // side 68.
        int side = Math.max(12, radius * 2 - inset * 2);
        if (game.selectedShape() == ShapeChoice.SQUARE) {
            return game.orientedRectangleShape(cx, cy, side, side, 0, 0);
        }
        if (game.selectedShape() == ShapeChoice.TRIANGLE) {
            return game.triangleShape(cx, cy, side, side, -Math.PI / 2, 0);
        }
        // The circle's corner is rounded to whole units, so an odd side puts the circle half a
        // unit off cx and cy.
        int left = cx - side / 2;
        int top = cy - side / 2;
        return new Ellipse2D.Double(left, top, side, side);
    }
    
    // Hex ARGB value used in cache keys.
    private String colorKey(Color color) {
        // Uses the full ARGB value, so colors with the same RGB but different alpha get different
        // keys.
        return Integer.toHexString(color.getRGB());
    }
    
    private static double clamp(double value, double lower,
            double upper) {
        // Clamps to the closed range [lower, upper], assuming lower ≤ upper.
        return Math.max(lower, Math.min(upper, value));
    }

    /**
     * Everything the renderer reads from the game, plus the shape and text helpers it draws with.
     * Every method in this file takes an implementation as a parameter and keeps no reference to
     * it.
     */
    interface Source {
        ShapeChoice selectedShape();
        Color uiAccentColor();
        long animationTick();
        int level();
        int experience();
        int experienceToNextLevel();
        boolean isLevelCapped();
        int availableSkillPoints();
        int availableActiveModifierPoints();
        int skillSlotCount();
        boolean isSkillUnlocked(int slot);
        Rectangle xpBarBounds();
        double totalShapeLeechQueued();
        int activeShapeLeechCount();
        double temporaryShield();
        int temporaryShieldTimer();
        double playerDamagePulse();
        Shape triangleShape(
            double cx, double cy, int width, int height,
            double rotation, int inset);
        Shape orientedRectangleShape(
            double cx, double cy, int width, int height,
            double rotation, int inset);
        void drawPanelFrozenTexture(
            Graphics2D g, Rectangle panel, Color accent,
            boolean contextHighlight);
        void drawCenteredText(
            Graphics2D g, String text, int baseY, Font font,
            Color color, int x, int width);
        void drawOutlinedString(
            Graphics2D g, String text, int x, int y, Font font,
            Color fill, Color outline);
        Color blend(Color a, Color b, double bAmount);
    }
}
