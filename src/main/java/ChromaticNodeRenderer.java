/*
 * Paints chromatic nodes in screen space, with an animated stream of motes toward each enemy that
 * is draining a siphoning node. Camera offsets turn world positions into screen pixels. Each
 * visible node gets a cached body sprite, then a pulsing arc ring, a cached reserve ring, and an
 * optional text prompt. Sprites, motes and rings are built off-screen once per cache key and then
 * reused. Keys hold the node's channel, state, size, a coarse reserve level and the accessibility
 * settings version, so nodes that look alike share one image.
 */
import dev.branolio.cache.RenderCache;
import dev.branolio.ui.UiTheme;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.util.List;

/** Draw-only treatment for chromatic root systems. */
final class ChromaticNodeRenderer {
    /**
     * Number of discrete reserve levels used in sprite keys; stored color 0..1 maps onto indexes
     * 0..7.
     */
    private static final int RESERVE_BUCKETS = 8;
    /**
     * Callback that decides whether a world point, padded by a margin, is in view for the given
     * camera offset.
     */
    interface WorldVisibility {
        boolean visible(double x, double y, double margin, double cameraX, double cameraY);
    }

    /**
     * Body sprites, keyed by channel, state, size flag, reserve bucket and accessibility version.
     */
    private final RenderCache<String, BufferedImage> spriteCache =
            new RenderCache<>("chromaticNodeSpriteCache", 256);
    /**
     * Mote images, keyed by channel, mote size, opacity tier, reserve bucket and accessibility
     * version.
     */
    private final RenderCache<String, BufferedImage> siphonMoteCache =
            new RenderCache<>("chromaticSiphonMoteCache", 128);

    /**
     * Passes no nearest node and an empty label, so prompts then appear only for stabilized nodes.
     */
    void draw(Graphics2D g, List<ChromaticNode> nodes, List<Enemy> enemies,
              double cameraX, double cameraY, long tick, WorldVisibility visibility) {
        draw(g, nodes, enemies, cameraX, cameraY, tick, null, "", visibility);
    }

    /**
     * Handles nodes in list order, so a later node paints over an earlier one where they overlap.
     * A null or empty node list draws nothing.
     */
    void draw(Graphics2D g, List<ChromaticNode> nodes, List<Enemy> enemies,
              double cameraX, double cameraY, long tick,
              ChromaticNode nearest, String promptLabel, WorldVisibility visibility) {
        if (nodes == null || nodes.isEmpty()) return;
        // Works on a copy of the graphics context so the antialiasing, stroke, color and font
        // changes below stay local; the copy is disposed at the end.
        Graphics2D worldGraphics = (Graphics2D) g.create();
        worldGraphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        for (ChromaticNode node : nodes) {
            // The 220-pixel margin keeps a node drawn while its sprite, rings or mote streams can
            // still reach into view.
            if (!visibility.visible(node.x, node.y, 220, cameraX, cameraY)) continue;
            // Motes are drawn before the body so the sprite covers where the streams start; they
            // stop while a reversal timer runs.
            if (node.state == ChromaticNode.State.SIPHONING && node.reversalTimer <= 0) {
                drawSiphonMotes(worldGraphics, node, enemies, cameraX, cameraY, tick);
            }
            // World to screen: subtract the camera offset and round to whole pixels; the sprite is
            // then centered on that point.
            int sx = (int) Math.round(node.x - cameraX);
            int sy = (int) Math.round(node.y - cameraY);
            BufferedImage sprite = sprite(node);
            worldGraphics.drawImage(sprite, sx - sprite.getWidth() / 2, sy - sprite.getHeight() / 2, null);
            drawPulse(worldGraphics, node, sx, sy, tick);
            drawReserveStatus(worldGraphics, node, sx, sy);
            // Prompt shows for the node passed as nearest, or for any stabilized node.
            if (node == nearest || node.state == ChromaticNode.State.STABILIZED) {
                drawInteractionPrompt(worldGraphics, node, sx, sy, promptLabel);
            }
        }
        worldGraphics.dispose();
    }

    /**
     * Draws one stream per live enemy linked to this node by id with a positive shape value. A
     * null list draws nothing.
     */
    private void drawSiphonMotes(Graphics2D g, ChromaticNode node, List<Enemy> enemies,
                                 double cameraX, double cameraY, long tick) {
        if (enemies == null) return;
        int drawnStreams = 0;
        for (Enemy enemy : enemies) {
            if (enemy == null || enemy.dead || enemy.shapeValue <= 0
                    || enemy.chromaticNodeId != node.id) {
                continue;
            }
            // The counter is checked before it increments, so at most 9 streams are drawn and the
            // 10th match ends the loop; the stream index passed on runs from 1 to 9.
            if (drawnStreams++ >= 9) break;
            drawSiphonMoteStream(g, node, enemy, drawnStreams, cameraX, cameraY, tick);
        }
    }

    /**
     * Places a fixed set of motes on a wavy path from the node's rim to just short of the enemy,
     * each advancing with the tick on its own phase.
     */
    private void drawSiphonMoteStream(Graphics2D g, ChromaticNode node, Enemy enemy,
                                      int streamIndex, double cameraX, double cameraY,
                                      long tick) {
        double dx = enemy.x - node.x;
        double dy = enemy.y - node.y;
        double distance = Math.hypot(dx, dy);
        // Skips enemies less than a pixel from the node, where the direction vector would be
        // undefined.
        if (distance < 1) return;
        double directionX = dx / distance;
        double directionY = dy / distance;
        // Unit normal, a 90-degree turn of the direction, used to push motes sideways off the
        // straight path.
        double normalX = -directionY;
        double normalY = directionX;
        double startDistance = node.major ? 22 : 18;
        // The stream stops short of the enemy by about a third of its size, but never less than 8
        // pixels.
        double endDistance = Math.max(8, enemy.size * 0.34);
        double startX = node.x + directionX * startDistance;
        double startY = node.y + directionY * startDistance;
        double endX = enemy.x - directionX * endDistance;
        double endY = enemy.y - directionY * endDistance;
        int moteCount = node.major ? 6 : 5;
        // Per-stream seed mixed from the node seed, the enemy's collision index and the stream
        // index, so streams to different enemies get different phases and wave sides.
        long stream = node.seed
                ^ (enemy.collisionIndex * 0x9E3779B97F4A7C15L)
                ^ (streamIndex * 131L);
        for (int i = 0; i < moteCount; i++) {
            // Each mote's phase is offset by (stream + i*37) mod 97; adding 2 per tick around a
            // 96-step cycle makes each mote loop every 48 ticks. Progress stays in [0, 95/96].
            double progress = Math.floorMod(tick * 2L + Math.floorMod(stream + i * 37L, 97L), 96L) / 96.0;
            // Smoothstep easing makes motes slow near both ends; for example progress 0.25 gives
            // 0.0625 * 2.5 = 0.15625, and 0.5 stays 0.5.
            double eased = progress * progress * (3.0 - 2.0 * progress);
            // The first sine is zero at eased 0 and 1, so motes leave and arrive on the straight
            // line. Amplitude is 4, 5.5 or 7 pixels for i mod 3 = 0, 1, 2, and bit (i & 31) of the
            // stream seed picks which side.
            double wave = Math.sin(Math.PI * eased) * Math.sin((eased * 2.0 + i * 0.31) * Math.PI)
                    * (4.0 + i % 3 * 1.5)
                    * (((stream >>> (i & 31)) & 1L) == 0L ? -1.0 : 1.0);
            double x = startX + (endX - startX) * eased + normalX * wave;
            double y = startY + (endY - startY) * eased + normalY * wave;
            // Every third mote is larger (7 against 5 pixels).
            int size = i % 3 == 0 ? 7 : 5;
            // Tier 1 (faint) in the first 12% and last 10% of the trip fades motes in and out; in
            // between, even motes use tier 3 and odd ones tier 2.
            int opacity = progress < 0.12 || progress > 0.90 ? 1 : (i % 2 == 0 ? 3 : 2);
            BufferedImage mote = siphonMoteSprite(node, size, opacity);
            g.drawImage(mote, (int) Math.round(x - cameraX) - mote.getWidth() / 2,
                    (int) Math.round(y - cameraY) - mote.getHeight() / 2, null);
        }
    }

    private BufferedImage siphonMoteSprite(ChromaticNode node, int size, int opacityTier) {
        // Uses the reserve bucket, not the raw stored color, so the key space stays small and
        // cached images are reused across small reserve changes.
        int reserveBucket = reserveBucket(node.storedColor);
        String key = node.channel.name() + ":" + size + ":" + opacityTier
                + ":reserve=" + reserveBucket
                + ":access=" + AccessibilitySettings.version();
        return siphonMoteCache.getOrCreate(key,
                () -> createSiphonMoteSprite(node, size, opacityTier));
    }

    /**
     * Builds a translucent dot: a soft halo, a solid body and a pale core.
     */
    private BufferedImage createSiphonMoteSprite(ChromaticNode node, int size, int opacityTier) {
        // Leaves 3 pixels of room each side; a size 7 mote gets a 13-pixel canvas centered at 6,
        // and the halo oval of 11 pixels starts at 1.
        int canvas = size + 6;
        int center = canvas / 2;
        // Tier 1 gives alpha 92, tier 2 gives 164, and any other tier 224.
        int alpha = switch (opacityTier) { case 1 -> 92; case 2 -> 164; default -> 224; };
        Color color = displayColor(node);
        BufferedImage image = RenderImageFactory.translucent(canvas, canvas);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // Halo alpha is a quarter of the body alpha, floored at 18; tier 1 gives 23.
        g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(),
                Math.max(18, alpha / 4)));
        g.fillOval(center - size / 2 - 2, center - size / 2 - 2, size + 4, size + 4);
        g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), alpha));
        g.fillOval(center - size / 2, center - size / 2, size, size);
        g.setColor(new Color(248, 252, 244, Math.min(220, alpha + 28)));
        // Core diameter is a third of the mote size but at least 2, so both 5 and 7 pixel motes
        // get a 2-pixel core.
        int core = Math.max(2, size / 3);
        g.fillOval(center - core / 2, center - core / 2, core, core);
        g.dispose();
        return image;
    }

    /**
     * Draws three short arcs that grow outward and fade over a 90-tick cycle. The node id shifts
     * the phase, so nodes do not pulse in step.
     */
    private void drawPulse(Graphics2D g, ChromaticNode node, int x, int y, long tick) {
        // For example, tick 100 and id 5 give (105 mod 90) / 90 = 0.1667. The radius for a major
        // node is then 31 + 2 = 33, and alpha for a non-stabilized node is round(0.833 * 66) = 55.
        double phase = Math.floorMod(tick + node.id, 90L) / 90.0;
        int radius = (node.major ? 31 : 26) + (int) Math.round(phase * 12);
        int alpha = node.state == ChromaticNode.State.STABILIZED
                ? (int) Math.round((1.0 - phase) * 46)
                : (int) Math.round((1.0 - phase) * 66);
        Color base = displayColor(node);
        g.setStroke(new BasicStroke(node.major ? 2f : 1.4f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.setColor(new Color(base.getRed(), base.getGreen(), base.getBlue(), Math.max(0, alpha)));
        // Starting angle in degrees, from 14 to 93 and fixed per node by its seed; the arcs span
        // 68, 48 and 38 degrees, placed at start, start+140 and start+240.
        int start = 14 + (int) Math.floorMod(node.seed, 80L);
        g.drawArc(x - radius, y - radius, radius * 2, radius * 2, start, 68);
        g.drawArc(x - radius, y - radius, radius * 2, radius * 2, start + 140, 48);
        g.drawArc(x - radius, y - radius, radius * 2, radius * 2, start + 240, 38);
    }

    /**
     * Paints the reserve and reversal rings into a 76x76 buffer centered at (38, 38), caches it
     * under a key of what the rings depend on, then blits it centered on the node.
     */
    private void drawReserveStatus(Graphics2D g, ChromaticNode node, int x, int y) {
        Color base = displayColor(node);
        // Reserve is clamped to 0..1 and stored as whole degrees in the key; the display color is
        // part of the key because it also depends on reserve.
        ReserveKey key = new ReserveKey(node.major, base.getRGB(), node.state,
                (int) Math.round(360.0 * Math.max(0.0, Math.min(1.0, node.storedColor))),
                node.reversalTimer > 0,
                (int) Math.round(360.0 * node.reversalTimer / 360.0));
        BufferedImage cache = reserveIndicators.get(key);
        if (cache == null) {
            cache = RenderImageFactory.translucent(76, 76, "ChromaticNodeRenderer");
            Graphics2D buffer = cache.createGraphics();
            buffer.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            paintReserveStatus(buffer, node, 38, 38);
            buffer.dispose();
            reserveIndicators.put(key, cache);
        }
        g.drawImage(cache, x - 38, y - 38, null);
    }

    /**
     * Cache key for reserve ring images; as a record it compares by value across every component.
     */
    private record ReserveKey(boolean major, int color, ChromaticNode.State state,
                              int reserveArc, boolean reversing, int reversalArc) {}
    /**
     * Ring images cache, created with limits of 128 and 1024*1024.
     */
    private final RenderCache<ReserveKey, BufferedImage> reserveIndicators =
            new RenderCache<>("chromaticReserveIndicators", 128, 1024 * 1024L);

    /**
     * Draws a dark full circle, then a colored arc of reserve that starts at 12 o'clock and runs
     * clockwise. A negative extent in Java2D turns clockwise, so reserve 0.25 gives -90 degrees, a
     * quarter turn.
     */
    private void paintReserveStatus(Graphics2D g, ChromaticNode node, int centerX, int centerY) {
        int radius = node.major ? 30 : 25;
        double reserve = Math.max(0, Math.min(1, node.storedColor));
        Color base = displayColor(node);
        g.setStroke(new BasicStroke(node.major ? 2.2f : 1.8f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.setColor(new Color(8, 13, 19, 188));
        g.drawOval(centerX - radius, centerY - radius, radius * 2, radius * 2);
        // Stabilized nodes get a fainter reserve arc (alpha 154 against 222).
        g.setColor(new Color(base.getRed(), base.getGreen(), base.getBlue(),
                node.state == ChromaticNode.State.STABILIZED ? 154 : 222));
        g.drawArc(centerX - radius, centerY - radius, radius * 2, radius * 2,
                90, -(int) Math.round(360 * reserve));

        // The outer reversal ring is drawn only while the reversal timer is positive.
        if (node.reversalTimer <= 0) return;
        int reverseRadius = radius + 4;
        // The timer is read against 360; for example a timer of 180 draws half of the outer ring,
        // clockwise from the top.
        double remaining = node.reversalTimer / 360.0;
        g.setStroke(new BasicStroke(node.major ? 2.7f : 2.3f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.setColor(new Color(235, 248, 244, 74));
        g.drawOval(centerX - reverseRadius, centerY - reverseRadius, reverseRadius * 2, reverseRadius * 2);
        g.setColor(new Color(base.getRed(), base.getGreen(), base.getBlue(), 238));
        g.drawArc(centerX - reverseRadius, centerY - reverseRadius, reverseRadius * 2, reverseRadius * 2,
                90, -(int) Math.round(360 * remaining));
    }

    /**
     * Draws the status text in a rounded dark box centered under the node and outlined in the
     * node's color.
     */
    private void drawInteractionPrompt(Graphics2D g, ChromaticNode node, int x, int y,
                                       String promptLabel) {
        String text = statusText(node, promptLabel);
        g.setFont(UiTheme.LABEL);
        // Adds 11 pixels of padding on each side of the text; the box is 25 pixels high with the
        // baseline 17 pixels below its top.
        int width = g.getFontMetrics().stringWidth(text) + 22;
        // Major nodes push the box a little further down, matching their larger sprite.
        int top = y + (node.major ? 47 : 42);
        int left = x - width / 2;
        Color base = displayColor(node);
        g.setColor(new Color(5, 9, 14, 220));
        g.fillRoundRect(left, top, width, 25, 9, 9);
        g.setColor(new Color(base.getRed(), base.getGreen(), base.getBlue(), 172));
        g.setStroke(new BasicStroke(1.3f));
        g.drawRoundRect(left, top, width, 25, 9, 9);
        g.setColor(UiTheme.TEXT_PRIMARY);
        g.drawString(text, left + 11, top + 17);
    }

    /**
     * Chooses one of three localized messages: preserved for stabilized nodes, a countdown while
     * reversing, and otherwise the reverse prompt with the given label, where null becomes empty.
     */
    static String statusText(ChromaticNode node, String promptLabel) {
        // Percent of stored color, clamped to 0..100; 0.456 becomes 46.
        int percent = (int) Math.round(Math.max(0, Math.min(1, node.storedColor)) * 100);
        if (node.state == ChromaticNode.State.STABILIZED) {
            return Text.f("chromatic.preserved", percent, node.channel.label);
        }
        // (timer + 59) / 60 rounds up to whole sixtieths, so 61 gives 2, 60 gives 1 and 1 gives 1.
        return node.reversalTimer > 0
                ? Text.f("chromatic.reversalActive", (node.reversalTimer + 59) / 60, percent)
                : Text.f("chromatic.reversePrompt", promptLabel == null ? "" : promptLabel,
                        new Object[]{percent});
    }

    /**
     * Blends a neutral gray with the accessibility-adjusted channel color, weighted from 0.22 at
     * an empty reserve to 1.0 at a full one. It is computed from the exact stored color, unlike
     * sprites, which use the bucket.
     */
    private Color displayColor(ChromaticNode node) {
        double reserve = Math.max(0, Math.min(1, node.storedColor));
        return UiTheme.mix(new Color(82, 88, 96),
                AccessibilitySettings.accessibleColor(node.color()),
                0.22 + reserve * 0.78);
    }

    /**
     * Maps stored color to 0..7: the clamped value times 7, rounded. For example 0.5 gives 3.5,
     * which rounds to 4; 1.3 clamps to 7; a negative value gives 0.
     */
    private int reserveBucket(double storedColor) {
        return Math.max(0, Math.min(RESERVE_BUCKETS - 1,
                (int) Math.round(Math.max(0, Math.min(1, storedColor)) * (RESERVE_BUCKETS - 1))));
    }

    /**
     * The key carries the accessibility settings version, so a settings change yields new keys and
     * old images are no longer picked.
     */
    private BufferedImage sprite(ChromaticNode node) {
        int reserveBucket = reserveBucket(node.storedColor);
        String key = node.channel.name() + ":" + node.state.name() + ":" + node.major
                + ":reserve=" + reserveBucket
                + ":access=" + AccessibilitySettings.version();
        return spriteCache.getOrCreate(key, () -> createSprite(node, reserveBucket));
    }

    /**
     * Builds a node sprite by painting layers back to front: root buds and strands, a drop shadow,
     * a star shell, a membrane, capillaries, a reservoir, clamps and veins. A square canvas lets
     * cx serve as both center coordinates.
     */
    private BufferedImage createSprite(ChromaticNode node, int reserveBucket) {
        int size = node.major ? 104 : 92;
        int cx = size / 2;
        int core = node.major ? 27 : 23;
        BufferedImage image = RenderImageFactory.translucent(size, size);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // Reserve comes from the bucket, so bucket 4 gives 4/7, about 0.571, and a mix weight of
        // 0.22 + 0.571 * 0.78, about 0.666.
        double reserve = reserveBucket / (double) (RESERVE_BUCKETS - 1);
        Color accessibleBase = AccessibilitySettings.accessibleColor(node.color());
        Color stored = UiTheme.mix(new Color(82, 88, 96), accessibleBase, 0.22 + reserve * 0.78);
        Color dim = UiTheme.mix(stored, new Color(8, 14, 20), 0.58);
        Color bright = UiTheme.mix(stored, Color.WHITE, 0.24);
        // Small integer from channel and state that shifts angles and sizes, so each channel and
        // state combination has its own arrangement.
        int variant = node.channel.ordinal() * 5 + node.state.ordinal() * 3;

        drawInfectionRhizome(g, cx, core, stored, dim, variant, node.major, reserve, node.state);

        g.setColor(new Color(0, 0, 0, 92));
        // The shadow oval is shifted down 8 pixels and made 4 pixels taller than wide, so it sits
        // below the shell.
        g.fillOval(cx - core - 3, cx - core + 8, core * 2 + 6, core * 2 + 10);

        // Star outline with 10 or 9 points, first point at the top, whose tips and notches are
        // 0.98 or 0.94 and 0.78 of the core radius.
        Polygon shell = radialPolygon(cx, core, node.major ? 10 : 9, -Math.PI / 2,
                node.major ? 0.98 : 0.94, 0.78);
        g.setPaint(new GradientPaint(cx - core, cx - core,
                new Color(dim.getRed(), dim.getGreen(), dim.getBlue(), 238),
                cx + core, cx + core,
                new Color(4, 8, 13, 246)));
        g.fillPolygon(shell);
        g.setColor(new Color(bright.getRed(), bright.getGreen(), bright.getBlue(), 128));
        g.setStroke(new BasicStroke(node.major ? 2.2f : 1.7f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.drawPolygon(shell);

        // Membrane at 72% of the core radius, drawn over the shell.
        Path2D inner = organicMembrane(cx, core * 0.72, node.channel.ordinal());
        int innerAlpha = switch (node.state) {
            case DORMANT -> 170;
            case SIPHONING -> 198;
            case STABILIZED -> 226;
        };
        g.setPaint(new GradientPaint(cx - core, cx - core,
                new Color(bright.getRed(), bright.getGreen(), bright.getBlue(), innerAlpha),
                cx + core, cx + core,
                new Color(stored.getRed(), stored.getGreen(), stored.getBlue(), innerAlpha)));
        g.fill(inner);
        g.setColor(new Color(stored.getRed(), stored.getGreen(), stored.getBlue(), 232));
        g.setStroke(new BasicStroke(1.4f));
        g.draw(inner);

        drawCapillaries(g, cx, core, stored, node.state, reserve);
        drawReservoir(g, cx, core, stored, bright, node.state, reserve);
        drawMechanicalClamps(g, cx, core, dim, bright, node.major);
        drawOvergrowthVeins(g, cx, core, stored, bright, variant, reserve);
        g.dispose();
        return image;
    }

    /**
     * Draws the outer growth: buds ringed around the core, then curved strands reaching past them
     * with a dot at each tip. Reserve raises the opacity and a stabilized state lowers it.
     */
    private void drawInfectionRhizome(Graphics2D g, int cx, int core, Color stored, Color dim,
                                      int variant, boolean major, double reserve,
                                      ChromaticNode.State state) {
        // Alpha runs from 58 at empty to 112 at full; stabilized subtracts 22 but keeps at least
        // 42.
        int alpha = (int) Math.round(58 + reserve * 54);
        if (state == ChromaticNode.State.STABILIZED) alpha = Math.max(42, alpha - 22);
        int budCount = major ? 10 : 8;
        for (int i = 0; i < budCount; i++) {
            double angle = -Math.PI / 2 + (Math.PI * 2 * i / budCount)
                    + variant * 0.071;
            // Bud distance is 0.83 to 1.13 times the core radius, and bud radius 7 to 11 (major)
            // or 7 to 10.
            double distance = core * (0.83 + Math.floorMod(i * 7 + variant, 5) * 0.075);
            int radius = 7 + Math.floorMod(i * 3 + variant, major ? 5 : 4);
            int bx = cx + (int) Math.round(Math.cos(angle) * distance);
            int by = cx + (int) Math.round(Math.sin(angle) * distance);
            g.setColor(new Color(dim.getRed(), dim.getGreen(), dim.getBlue(), Math.min(172, alpha + 38)));
            g.fillOval(bx - radius - 2, by - radius, radius * 2 + 4, radius * 2);
            g.setColor(new Color(stored.getRed(), stored.getGreen(), stored.getBlue(), alpha));
            g.fillOval(bx - radius, by - radius + 1, radius * 2, radius * 2 - 1);
        }

        int strandCount = major ? 9 : 7;
        for (int i = 0; i < strandCount; i++) {
            double angle = -0.7 + (Math.PI * 2 * i / strandCount) + variant * 0.113;
            // Strands end at 1.22 to 1.60 core radii; for a major core of 27 that is at most about
            // 43 pixels from a center of 52, so the tips stay on the canvas.
            double outerDistance = core * (1.22 + Math.floorMod(i * 11 + variant, 5) * 0.095);
            double innerX = cx + Math.cos(angle) * core * 0.48;
            double innerY = cx + Math.sin(angle) * core * 0.48;
            // Even and odd strands bend to opposite sides through a control point at 72% of the
            // outer distance.
            double curl = (i & 1) == 0 ? 0.28 : -0.25;
            double middleX = cx + Math.cos(angle + curl) * outerDistance * 0.72;
            double middleY = cx + Math.sin(angle + curl) * outerDistance * 0.72;
            double outerX = cx + Math.cos(angle) * outerDistance;
            double outerY = cx + Math.sin(angle) * outerDistance;
            Path2D strand = new Path2D.Double();
            strand.moveTo(innerX, innerY);
            strand.quadTo(middleX, middleY, outerX, outerY);
            // Each strand is stroked twice, wide and dark and then narrow and colored, to give it
            // an outline.
            g.setStroke(new BasicStroke(major ? 4.6f : 3.8f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.setColor(new Color(dim.getRed(), dim.getGreen(), dim.getBlue(), 142));
            g.draw(strand);
            g.setStroke(new BasicStroke(major ? 2.0f : 1.6f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.setColor(new Color(stored.getRed(), stored.getGreen(), stored.getBlue(), Math.min(188, alpha + 56)));
            g.draw(strand);
            int tip = 4 + Math.floorMod(i + variant, 4);
            g.fillOval((int) Math.round(outerX) - tip / 2, (int) Math.round(outerY) - tip / 2, tip, tip);
        }
    }

    /**
     * Draws six curved veins from near the center to past the membrane rim, alternating bright and
     * stored colors, each ending in a pore dot; reserve raises alpha from 112 to 204.
     */
    private void drawOvergrowthVeins(Graphics2D g, int cx, int core, Color stored, Color bright,
                                     int variant, double reserve) {
        int veins = 6;
        g.setStroke(new BasicStroke(1.35f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        for (int i = 0; i < veins; i++) {
            double angle = (Math.PI * 2 * i / veins) + variant * 0.097;
            double innerRadius = core * (0.12 + (i & 1) * 0.08);
            double outerRadius = core * (0.93 + Math.floorMod(i + variant, 3) * 0.12);
            double startX = cx + Math.cos(angle + 0.18) * innerRadius;
            double startY = cx + Math.sin(angle + 0.18) * innerRadius;
            double endX = cx + Math.cos(angle) * outerRadius;
            double endY = cx + Math.sin(angle) * outerRadius;
            Path2D vein = new Path2D.Double();
            vein.moveTo(startX, startY);
            double controlAngle = angle - 0.22;
            vein.quadTo(cx + Math.cos(controlAngle) * core * 0.62,
                    cx + Math.sin(controlAngle) * core * 0.62, endX, endY);
            Color veinColor = (i & 1) == 0 ? bright : stored;
            int alpha = (int) Math.round(112 + reserve * 92);
            g.setColor(new Color(veinColor.getRed(), veinColor.getGreen(), veinColor.getBlue(), alpha));
            g.draw(vein);
            int pore = 3 + Math.floorMod(i * 3 + variant, 4);
            g.fillOval((int) Math.round(endX) - pore / 2, (int) Math.round(endY) - pore / 2, pore, pore);
        }
    }

    /**
     * Returns a star of rays*2 vertices spaced pi/rays apart, alternating between outer and inner
     * scales of the radius; 10 rays give 20 vertices.
     */
    private Polygon radialPolygon(int cx, int radius, int rays, double startAngle,
                                  double outerScale, double innerScale) {
        Polygon polygon = new Polygon();
        for (int i = 0; i < rays * 2; i++) {
            double angle = startAngle + Math.PI * i / rays;
            double scale = (i & 1) == 0 ? outerScale : innerScale;
            polygon.addPoint(cx + (int) Math.round(Math.cos(angle) * radius * scale),
                    cx + (int) Math.round(Math.sin(angle) * radius * scale));
        }
        return polygon;
    }

    /**
     * Builds a smooth closed blob from 8 points with slightly varied radii (0.84 to 0.99 of the
     * radius). Each quadratic runs between neighbor midpoints with the point as its control.
     */
    private Path2D organicMembrane(int cx, double radius, int variant) {
        int count = 8;
        double[] px = new double[count];
        double[] py = new double[count];
        for (int i = 0; i < count; i++) {
            double angle = -Math.PI / 2 + (Math.PI * 2 * i / count);
            double scale = 0.84 + Math.floorMod(i * 5 + variant * 3, 7) * 0.025;
            px[i] = cx + Math.cos(angle) * radius * scale;
            py[i] = cx + Math.sin(angle) * radius * scale;
        }
        Path2D path = new Path2D.Double();
        // Starts at the midpoint between the last and first points, so the final curve ends where
        // the path began and the loop closes without a corner.
        path.moveTo((px[0] + px[count - 1]) / 2, (py[0] + py[count - 1]) / 2);
        for (int i = 0; i < count; i++) {
            int next = (i + 1) % count;
            path.quadTo(px[i], py[i], (px[i] + px[next]) / 2, (py[i] + py[next]) / 2);
        }
        path.closePath();
        return path;
    }

    /**
     * Draws five bent white lines from the center outward, each ending in a dot of the stored
     * color. Siphoning nodes use fainter lines.
     */
    private void drawCapillaries(Graphics2D g, int cx, int core, Color stored,
                                 ChromaticNode.State state, double reserve) {
        g.setStroke(new BasicStroke(1.15f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        int base = state == ChromaticNode.State.SIPHONING ? 92 : 144;
        int alpha = (int) Math.round(base + reserve * 42);
        g.setColor(new Color(245, 251, 246, alpha));
        for (int i = 0; i < 5; i++) {
            double angle = -0.45 + (Math.PI * 2 * i / 5.0);
            int x1 = cx + (int) Math.round(Math.cos(angle) * core * 0.18);
            int y1 = cx + (int) Math.round(Math.sin(angle) * core * 0.18);
            int x2 = cx + (int) Math.round(Math.cos(angle + 0.18) * core * 0.44);
            int y2 = cx + (int) Math.round(Math.sin(angle + 0.18) * core * 0.44);
            int x3 = cx + (int) Math.round(Math.cos(angle) * core * 0.62);
            int y3 = cx + (int) Math.round(Math.sin(angle) * core * 0.62);
            g.drawLine(x1, y1, x2, y2);
            g.drawLine(x2, y2, x3, y3);
            // Each dot's fill changes the current color, so the line color is restored before the
            // next iteration's lines.
            g.setColor(new Color(stored.getRed(), stored.getGreen(), stored.getBlue(), 220));
            g.fillOval(x3 - 2, y3 - 2, 4, 4);
            g.setColor(new Color(245, 251, 246, alpha));
        }
    }

    /**
     * Draws three overlapping cells and a bright, outlined nucleus at the center.
     */
    private void drawReservoir(Graphics2D g, int cx, int core, Color stored, Color bright,
                               ChromaticNode.State state, double reserve) {
        // Cell diameter is a third of the core but at least 5: 9 for a core of 27 and 7 for 23.
        // The nucleus is a quarter, at least 5: 6 and 5.
        int pulse = Math.max(5, core / 3);
        int[][] cells = {{-pulse / 2, 1}, {pulse / 2, 1}, {0, -pulse / 2}};
        // Cell alpha runs from 92 up to 218 when siphoning, or up to 244 otherwise.
        int alpha = (int) Math.round(92 + reserve * (state == ChromaticNode.State.SIPHONING ? 126 : 152));
        g.setColor(new Color(stored.getRed(), stored.getGreen(), stored.getBlue(), alpha));
        for (int[] cell : cells) {
            g.fillOval(cx + cell[0] - pulse / 2, cx + cell[1] - pulse / 2, pulse, pulse);
        }
        int nucleus = Math.max(5, core / 4);
        g.setColor(new Color(bright.getRed(), bright.getGreen(), bright.getBlue(),
                (int) Math.round(128 + reserve * 120)));
        g.fillOval(cx - nucleus / 2, cx - nucleus / 2, nucleus, nucleus);
        g.setColor(new Color(5, 12, 17, 170));
        g.drawOval(cx - nucleus / 2, cx - nucleus / 2, nucleus, nucleus);
    }

    /**
     * Draws three spokes 120 degrees apart, starting at the top, from 0.72 to 1.03 of the core
     * radius, each ending in a 6-pixel square with a bright outline.
     */
    private void drawMechanicalClamps(Graphics2D g, int cx, int core, Color dim, Color bright,
                                      boolean major) {
        g.setStroke(new BasicStroke(major ? 2.0f : 1.6f, BasicStroke.CAP_SQUARE,
                BasicStroke.JOIN_MITER));
        for (int i = 0; i < 3; i++) {
            double angle = -Math.PI / 2 + Math.PI * 2 * i / 3.0;
            int x1 = cx + (int) Math.round(Math.cos(angle) * core * 0.72);
            int y1 = cx + (int) Math.round(Math.sin(angle) * core * 0.72);
            int x2 = cx + (int) Math.round(Math.cos(angle) * core * 1.03);
            int y2 = cx + (int) Math.round(Math.sin(angle) * core * 1.03);
            g.setColor(new Color(bright.getRed(), bright.getGreen(), bright.getBlue(), 172));
            g.drawLine(x1, y1, x2, y2);
            g.setColor(new Color(dim.getRed(), dim.getGreen(), dim.getBlue(), 246));
            g.fillRect(x2 - 3, y2 - 3, 6, 6);
            g.setColor(new Color(bright.getRed(), bright.getGreen(), bright.getBlue(), 188));
            g.drawRect(x2 - 3, y2 - 3, 6, 6);
        }
    }
}
