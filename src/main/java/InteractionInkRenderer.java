/*
 * Draws a translucent, animated brush-stroke highlight over a control's bounds when its state is
 * hovered, focused or pressed. Each of ten sweep frames is painted once into a sprite and cached
 * under a key built from the quantized colour, the frame number and the accessibility version.
 * draw scales the chosen sprite to the bounds, clips it to a shape and blends it at a
 * state-dependent opacity. Hover and focus animate from a per-target timeline that records the
 * tick when the state began. configure supplies the colour and the current tick, so it has to run
 * before draw for the frame to advance.
 */
import dev.branolio.cache.RenderCache;
import dev.branolio.ui.UiControlState;
import dev.branolio.ui.UiTheme;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

final class InteractionInkRenderer {
    /**
     * Sprite size in pixels; draw stretches the sprite to whatever bounds it is given, so these
     * set resolution only.
     */
    private static final int ATLAS_WIDTH = 384;
    private static final int ATLAS_HEIGHT = 96;
    /**
     * Frames run from 0 to 9; the last frame is the fully swept stroke, which static states and
     * reduced motion use.
     */
    private static final int FRAME_COUNT = 10;
    private static final InteractionInkRenderer SHARED = new InteractionInkRenderer();

    private final RenderCache<String, BufferedImage> atlas = new RenderCache<>("interactionInkAtlas", 96);
    /**
     * Keyed by targetKey, so a timeline belongs to one exact rectangle plus state; entries are
     * dropped when that rectangle is drawn in a non-animated state.
     */
    private final Map<Long, HoverTimeline> hoverTimelines = new HashMap<>();
    private Color interactionColor = new Color(0x84E7BC);
    private long animationTick;

    private static final class HoverTimeline {
        final long startedAt;
        long lastSeenAt;

        HoverTimeline(long startedAt) {
            this.startedAt = startedAt;
            this.lastSeenAt = startedAt;
        }
    }

    static InteractionInkRenderer shared() {
        return SHARED;
    }

    /**
     * Colours are quantized to steps of 32 so that nearby colours share cached sprites; for
     * example, a channel of 132 becomes ((132 + 16) / 32) * 32 = 128. A null colour falls back to
     * the default mint.
     */
    void configure(Color color, long tick) {
        this.interactionColor = quantize(AccessibilitySettings.accessibleColor(color == null
                ? new Color(0x84E7BC) : color));
        this.animationTick = AccessibilitySettings.animationTick(tick);
    }

    void draw(Graphics2D graphics, Rectangle bounds, UiControlState state) {
        if (graphics == null || bounds == null || bounds.width <= 2 || bounds.height <= 2) {
            return;
        }
        // Insets one pixel on each side with 6-pixel corner arcs; the early return above keeps
        // both sizes at least 1.
        Shape shape = new RoundRectangle2D.Double(bounds.x + 1, bounds.y + 1,
                Math.max(1, bounds.width - 2), Math.max(1, bounds.height - 2), 6, 6);
        draw(graphics, bounds, state, shape);
    }

    void draw(Graphics2D graphics, Rectangle bounds, UiControlState state, Shape clip) {
        if (graphics == null || bounds == null || bounds.width <= 2 || bounds.height <= 2) {
            return;
        }
        // Leaving hover or focus, including moving to pressed, forgets both timelines for these
        // bounds, so the next hover sweeps again from frame 0.
        if (!animatedState(state)) {
            hoverTimelines.remove(targetKey(bounds, UiControlState.HOVERED));
            hoverTimelines.remove(targetKey(bounds, UiControlState.FOCUSED));
        }
        if (!visibleFor(state)) {
            return;
        }

        int frame = frame(bounds, state);
        BufferedImage sprite = atlas.getOrCreate(cacheKey(frame), () -> renderFrame(frame));
        // Clip and composite changes go to a copy, so the caller's graphics settings stay as they
        // were.
        Graphics2D child = (Graphics2D) graphics.create();
        Shape originalClip = child.getClip();
        child.clip(clip);
        Composite original = child.getComposite();
        child.setComposite(AlphaComposite.SrcOver.derive(opacity(state)));
        child.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        child.drawImage(sprite, bounds.x, bounds.y, bounds.width, bounds.height, null);
        child.setComposite(original);
        child.setClip(originalClip);
        child.dispose();
    }

    private boolean visibleFor(UiControlState state) {
        return state == UiControlState.HOVERED
                || state == UiControlState.FOCUSED
                || state == UiControlState.PRESSED;
    }

    /**
     * A timeline restarts when it is absent, when it has gone unseen for more than 2 ticks, or
     * when the tick has gone backwards. Otherwise the frame advances every two ticks: with a start
     * of 100, tick 107 gives (107 - 100) / 2 = 3, and from tick 118 on the frame stays at 9.
     */
    private int frame(Rectangle bounds, UiControlState state) {
        if (!animatedState(state) || AccessibilitySettings.reducedMotion()) {
            return FRAME_COUNT - 1;
        }
        long key = targetKey(bounds, state);
        HoverTimeline timeline = hoverTimelines.get(key);
        if (timeline == null
                || animationTick - timeline.lastSeenAt > 2
                || animationTick < timeline.startedAt) {
            timeline = new HoverTimeline(animationTick);
            hoverTimelines.put(key, timeline);
        }
        timeline.lastSeenAt = animationTick;
        // The int cast applies to the clamped difference, and integer division by 2 follows it.
        return Math.min(FRAME_COUNT - 1, (int) Math.max(0L, animationTick - timeline.startedAt) / 2);
    }

    private boolean animatedState(UiControlState state) {
        return state == UiControlState.HOVERED
                || state == UiControlState.FOCUSED;
    }

    private float opacity(UiControlState state) {
        float value = switch (state) {
            case PRESSED -> 0.68F;
            case SELECTED -> 0.60F;
            case FOCUSED -> 0.54F;
            default -> 0.47F;
        };
        // Reduced flashes scales every opacity, for example pressed 0.68 * 0.82 ≈ 0.56.
        return AccessibilitySettings.reducedFlashes() ? value * 0.82F : value;
    }

    private String cacheKey(int frame) {
        // Alpha is masked off, so only RGB, the frame and the accessibility version tell entries
        // apart.
        return (interactionColor.getRGB() & 0x00FFFFFF) + ":" + frame + ":access="
                + AccessibilitySettings.version();
    }

    /**
     * Packs the low 16 bits of x, y, width and height into one long, from high to low, then XORs
     * the state ordinal in at bit 57. For example, x=10, y=20, w=100, h=30 gives
     * 0x000A00140064001E before the XOR. Negative or very large values wrap to their low 16 bits.
     */
    private long targetKey(Rectangle bounds, UiControlState state) {
        long x = bounds.x;
        long y = bounds.y;
        long width = bounds.width;
        long height = bounds.height;
        long value = ((((x & 0xffffL) << 16) | (y & 0xffffL)) << 16)
                | (width & 0xffffL);
        value = (value << 16) | (height & 0xffffL);
        return value ^ ((long) state.ordinal() << 57);
    }

    private BufferedImage renderFrame(int frame) {
        BufferedImage image = RenderImageFactory.translucent(ATLAS_WIDTH, ATLAS_HEIGHT);
        Graphics2D graphics = image.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        // progress runs from 0.1 to 1.0, so brushEdge runs from round(-42 + 46.2) = 4 at frame 0
        // to 420 at frame 9, which is past the 384-pixel width, so the last frame covers the
        // atlas.
        double progress = (frame + 1.0) / FRAME_COUNT;
        int brushEdge = (int) Math.round(-42 + progress * 462);
        Color deep = UiTheme.mix(interactionColor, new Color(9, 14, 22), 0.34);
        Color light = UiTheme.mix(interactionColor, Color.WHITE, 0.22);

        // The outer stroke is a dark body whose control points are capped with Math.min, so the
        // curve's bulge stops growing while the tip keeps moving right with brushEdge.
        Path2D outer = new Path2D.Double();
        outer.moveTo(-24, 67);
        outer.curveTo(54, 14, 117, 37, Math.min(brushEdge, 190), 20);
        outer.curveTo(Math.min(brushEdge + 34, 258), 6, brushEdge - 19, 40, brushEdge, 45);
        outer.curveTo(brushEdge - 26, 73, Math.min(brushEdge - 72, 238), 70, -18, 88);
        outer.closePath();
        graphics.setColor(new Color(deep.getRed(), deep.getGreen(), deep.getBlue(), 184));
        graphics.fill(outer);

        Path2D inner = new Path2D.Double();
        inner.moveTo(-18, 58);
        inner.curveTo(72, 28, 143, 50, brushEdge, 28);
        inner.curveTo(brushEdge - 22, 45, brushEdge - 70, 52, -12, 75);
        inner.closePath();
        graphics.setColor(new Color(interactionColor.getRed(), interactionColor.getGreen(),
                interactionColor.getBlue(), 174));
        graphics.fill(inner);

        graphics.setColor(new Color(light.getRed(), light.getGreen(), light.getBlue(), 158));
        graphics.setStroke(new BasicStroke(2.2F, BasicStroke.CAP_ROUND,
                BasicStroke.JOIN_ROUND));
        graphics.drawLine(8, 59, Math.max(12, brushEdge - 18), 34);

        // The speckle seed comes only from the colour, so every frame of one colour draws from the
        // same random sequence, and only the x range widens as the brush advances.
        long random = 0x1A5EED ^ (interactionColor.getRGB() & 0x00FFFFFFL);
        for (int i = 0; i < 18; i++) {
            random = mix(random + i * 31L);
            // Speckle x stays behind the brush edge; Math.max(1, ...) keeps the modulus positive
            // when brushEdge is 8 or less, as it is at frame 0.
            int x = 12 + Math.floorMod(random, Math.max(1, brushEdge - 8));
            int y = 12 + Math.floorMod(random >>> 13, 70);
            int supportSize = 2 + Math.floorMod(random >>> 25, 7);
            int alpha = 82 + Math.floorMod(random >>> 37, 112);
            graphics.setColor(new Color(interactionColor.getRed(), interactionColor.getGreen(),
                    interactionColor.getBlue(), alpha));
            graphics.fillOval(x - supportSize / 2, y - supportSize / 2, supportSize, supportSize);
        }
        graphics.dispose();
        return image;
    }

    private Color quantize(Color color) {
        return new Color(quantizeChannel(color.getRed()), quantizeChannel(color.getGreen()),
                quantizeChannel(color.getBlue()));
    }

    private int quantizeChannel(int value) {
        int step = 32;
        return Math.max(0, Math.min(255, ((value + step / 2) / step) * step));
    }

    /**
     * An xor-shift and multiply scramble that spreads each seed's bits, so the shifted slices used
     * for position, size and alpha vary independently.
     */
    private long mix(long value) {
        value ^= value >>> 33;
        value *= 0xFF51AFD7ED558CCDL;
        value ^= value >>> 33;
        return value;
    }
}
