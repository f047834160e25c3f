import dev.branolio.cache.BoundedCache;
import dev.branolio.render.RenderQualityHints;
import dev.branolio.ui.UiTheme;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Collection;
import java.util.List;

/**
 * Shared UI grammar: the player's shape sets the motif and outline, the colour identities set the
 * colours. A null shape draws no texture and the default square outline; empty identities draw no
 * texture and an outline in the accent alone.
 */
final class ShapeColorUiGrammar {
    /** The four primary colour identities, in PrimaryStat order. */
    enum ColorIdentity {
        RED(PrimaryStat.RED),
        GREEN(PrimaryStat.GREEN),
        BLUE(PrimaryStat.BLUE),
        YELLOW(PrimaryStat.YELLOW);

        final PrimaryStat stat;
        final Color color;

        ColorIdentity(PrimaryStat stat) {
            this.stat = stat;
            this.color = stat.color;
        }
    }

    private static final List<ColorIdentity> ALL_COLORS = List.of(ColorIdentity.values());
    /**
     * identityForColor indexes this list by ordinal, so the entries must follow the enum's
     * declaration order.
     */
    private static final List<List<ColorIdentity>> SINGLE_COLORS = List.of(
            List.of(ColorIdentity.RED),
            List.of(ColorIdentity.GREEN),
            List.of(ColorIdentity.BLUE),
            List.of(ColorIdentity.YELLOW));
    /** Same reach as AccessibilitySettings.accessibleColor: an RGB distance of 150, squared. */
    private static final long NEAREST_DISTANCE_LIMIT = 22_500L;
    /** Below this spread between the strongest and weakest channel a colour counts as neutral. */
    private static final int MIN_CHROMA = 48;
    /**
     * Distance in pixels between motif centres, both along a row and between rows.
     */
    private static final int MOTIF_SPACING = 12;
    /**
     * Textures are keyed by size, shape, alpha and colour list, not by position, so equal-size
     * areas share one image.
     */
    private static final BoundedCache<String, BufferedImage> TEXTURES =
            new BoundedCache<>("shapeColorUiTextures", 256, 4_000_000L);

    private ShapeColorUiGrammar() {
    }

    static List<ColorIdentity> allColors() {
        return ALL_COLORS;
    }

    /**
     * The identity whose colour, standard or colour-vision remapped, lies nearest to the given
     * colour, as a one-element list; empty for null, for neutral colours (greys, whites and the
     * prismatic or common tints) and for colours far from every primary.
     */
    static List<ColorIdentity> identityForColor(Color color) {
        // The neutral check comes first. (128, 128, 128) has chroma 0 and (200, 160, 160) has 40,
        // both below 48, so both return empty.
        if (color == null || chroma(color) < MIN_CHROMA) {
            return List.of();
        }
        ColorIdentity nearest = null;
        long nearestDistance = Long.MAX_VALUE;
        // On a tie the first identity in declaration order wins.
        for (ColorIdentity identity : ColorIdentity.values()) {
            // Taking the smaller of the two distances lets both standard and remapped colours
            // resolve to the identity.
            long distance = Math.min(distance(color, identity.color), distance(color, displayColor(identity)));
            if (distance < nearestDistance) {
                nearest = identity;
                nearestDistance = distance;
            }
        }
        return nearest == null || nearestDistance > NEAREST_DISTANCE_LIMIT
                ? List.of() : SINGLE_COLORS.get(nearest.ordinal());
    }

    /**
     * Average of the identities' displayed colours, each occurrence weighted once; the fallback
     * for null or empty identities.
     */
    static Color resolvedColor(Collection<ColorIdentity> identities, Color fallback) {
        int red = 0;
        int green = 0;
        int blue = 0;
        int yellow = 0;
        if (identities != null) {
            for (ColorIdentity identity : identities) {
                if (identity == null) continue;
                switch (identity) {
                    case RED -> red++;
                    case GREEN -> green++;
                    case BLUE -> blue++;
                    case YELLOW -> yellow++;
                }
            }
        }
        // Counts are passed rather than a set, so a repeated identity raises its count.
        return GearColorIdentityService.resolvedColor(red, green, blue, yellow, fallback);
    }

    /**
     * Fills the bounds with a staggered lattice of the shape's motif, cycling through the
     * identities' colours at the given alpha strength. Draws nothing without a shape, identities
     * or a positive strength.
     */
    static void drawTexture(Graphics2D g, Rectangle bounds, ShapeChoice shape,
            Collection<ColorIdentity> identities, int strength) {
        if (g == null || bounds == null || bounds.width <= 0 || bounds.height <= 0
                || shape == null || identities == null || identities.isEmpty() || strength <= 0) {
            return;
        }
        // This is empty when every identity is null.
        Color[] colors = displayColors(identities);
        if (colors.length == 0) {
            return;
        }
        // Strengths above 255 give the same alpha, and so the same cache key.
        int alpha = Math.min(255, strength);
        // The key must hold every input createTexture reads. Colour order is part of it because it
        // sets the lattice's colour cycle.
        StringBuilder key = new StringBuilder()
                .append(bounds.width).append('x').append(bounds.height)
                .append('|').append(shape).append('|').append(alpha);
        for (Color color : colors) {
            key.append('|').append(color.getRGB());
        }
        String cacheKey = key.toString();
        BufferedImage texture = TEXTURES.get(cacheKey);
        if (texture == null) {
            texture = createTexture(bounds.width, bounds.height, shape, colors, alpha);
            TEXTURES.put(cacheKey, texture);
        }
        g.drawImage(texture, bounds.x, bounds.y, null);
    }

    /**
     * Outlines the bounds with the shape's structural silhouette in the accent (the identities'
     * mixed colour when the accent is null), then marks the top edge with one segment per
     * identity.
     */
    static void drawFrame(Graphics2D g, Rectangle bounds, ShapeChoice shape,
            Collection<ColorIdentity> identities, Color accent, int alpha) {
        if (g == null || bounds == null || bounds.width <= 2 || bounds.height <= 2 || alpha <= 0) {
            return;
        }
        Color base = accent != null ? accent : resolvedColor(identities, UiTheme.TEXT_SECONDARY);
        // Works on a copy so the antialiasing hint, stroke and colour do not leak to the caller;
        // the finally disposes it on every return path.
        Graphics2D frame = (Graphics2D) g.create();
        try {
            frame.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            frame.setColor(UiTheme.withAlpha(base, alpha));
            frame.setStroke(new BasicStroke(1.2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            frame.draw(InterfaceBackgroundChrome.structuralShape(bounds, shape, InterfaceBackgroundChrome.Layer.SHELL));
            Color[] colors = identities == null ? new Color[0] : displayColors(identities);
            if (colors.length == 0) {
                return;
            }
            // The marks sit on the straight part of the top edge, clear of the corner notch.
            double inset = Math.max(7, Math.min(24, Math.min(bounds.width, bounds.height) * 0.12)) + 2;
            // For a 100x40 frame, 40 × 0.12 = 4.8 is raised to 7, and adding 2 gives an inset of 9
            // and a span of 82.
            double span = bounds.width - inset * 2;
            // Each mark needs at least 3px; otherwise only the outline is drawn.
            if (span < colors.length * 3) {
                return;
            }
            double gap = 2.0;
            // A span of 82 with three colours gives (82 - 4) / 3 = 26px per segment.
            double segment = (span - gap * (colors.length - 1)) / colors.length;
            frame.setStroke(new BasicStroke(2.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND));
            for (int i = 0; i < colors.length; i++) {
                double startX = bounds.x + inset + i * (segment + gap);
                frame.setColor(UiTheme.withAlpha(colors[i], alpha));
                frame.draw(new Line2D.Double(startX, bounds.y + 1.0, startX + segment, bounds.y + 1.0));
            }
        } finally {
            frame.dispose();
        }
    }

    private static BufferedImage createTexture(int width, int height, ShapeChoice shape, Color[] colors, int alpha) {
        BufferedImage image = RenderImageFactory.translucent(width, height);
        Graphics2D g = image.createGraphics();
        try {
            RenderQualityHints.apply(g);
            g.setStroke(new BasicStroke(1.0f));
            // Motif half-size is height / 3, held to 1.5..3.5, so a 6px strip gives 2.
            double size = Math.max(1.5, Math.min(3.5, height / 3.0));
            int row = 0;
            // Rows alternate a half-spacing offset; the first row is centred in short strips.
            double firstY = Math.min(MOTIF_SPACING / 2.0, height / 2.0);
            // Both loops run past the edge by size, so motifs cut by the border are still partly
            // drawn.
            for (double y = firstY; y < height + size; y += MOTIF_SPACING, row++) {
                double offset = (row % 2 == 0) ? MOTIF_SPACING / 2.0 : 0.0;
                int column = 0;
                for (double x = offset; x < width + size; x += MOTIF_SPACING, column++) {
                    // row + column shifts the colour by one per row, giving diagonal bands;
                    // floorMod keeps the index in range.
                    g.setColor(UiTheme.withAlpha(colors[Math.floorMod(row + column, colors.length)], alpha));
                    g.draw(motif(shape, x, y, size));
                }
            }
        } finally {
            g.dispose();
        }
        return image;
    }

    private static Shape motif(ShapeChoice shape, double cx, double cy, double size) {
        // There is no default branch, so a null shape throws; drawTexture checks for it first.
        return switch (shape) {
            case CIRCLE -> new Ellipse2D.Double(cx - size, cy - size, size * 2, size * 2);
            case SQUARE -> new Rectangle2D.Double(cx - size, cy - size, size * 2, size * 2);
            case TRIANGLE -> {
                Path2D path = new Path2D.Double();
                path.moveTo(cx, cy - size);
                path.lineTo(cx + size * 0.88, cy + size * 0.64);
                path.lineTo(cx - size * 0.88, cy + size * 0.64);
                path.closePath();
                yield path;
            }
        };
    }

    /**
     * Keeps the order and duplicates and skips nulls.
     */
    private static Color[] displayColors(Collection<ColorIdentity> identities) {
        return identities.stream()
                .filter(identity -> identity != null)
                .map(ShapeColorUiGrammar::displayColor)
                .toArray(Color[]::new);
    }

    /** The identity's colour under the active colour-vision palette. */
    private static Color displayColor(ColorIdentity identity) {
        return AccessibilitySettings.primaryColor(identity.stat);
    }

    private static int chroma(Color color) {
        int max = Math.max(color.getRed(), Math.max(color.getGreen(), color.getBlue()));
        int min = Math.min(color.getRed(), Math.min(color.getGreen(), color.getBlue()));
        return max - min;
    }

    /**
     * Squared distance, compared against the squared limit. It is at most 3 × 255² = 195075.
     */
    private static long distance(Color a, Color b) {
        long dr = a.getRed() - b.getRed();
        long dg = a.getGreen() - b.getGreen();
        long db = a.getBlue() - b.getBlue();
        return dr * dr + dg * dg + db * db;
    }
}
