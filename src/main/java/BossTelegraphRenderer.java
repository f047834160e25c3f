/*
 * Draws boss attack warnings by baking each telegraph's shape into a translucent sprite once,
 * caching it by type, width, length, radius and color, and blitting it each frame with its own
 * alpha, translation, rotation and scale. draw culls each telegraph through the Context, derives a
 * charge from the remaining windup, then sends LINE and RAY to an oriented strip sprite and the
 * other types to a centred shape sprite. A ray is shortened to the Context's blocked length before
 * its sprite is looked up, so each distinct blocked length gets its own cache entry. drawPreview
 * skips culling and ray blocking, and prewarm builds the same sprites ahead of time.
 */
import dev.branolio.cache.ImageRenderCache;
import dev.branolio.render.ShapeRenderGeometry;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.util.List;

final class BossTelegraphRenderer {
    /**
     * Limits passed to the sprite cache: an entry count and a total pixel budget.
     */
    private static final int CACHE_ENTRIES = 128;
    private static final long CACHE_PIXELS = 4_000_000L;

    /**
     * Host callbacks: a visibility test used for culling, the clipped length of a ray, the tick
     * that drives star and spin rotation, and a hook called once for each telegraph that passes
     * culling.
     */
    interface Context {
        boolean isWorldVisible(double x, double y, double radius, double screenX, double screenY);

        double blockedRayLength(double x, double y, double angle, double maxLength);

        long animationTick();

        void recordTelegraphDraw();
    }
    private final ShapeRenderGeometry geometry;
    /**
     * One cache holds both strip and shape sprites; the key carries the type, so a line and a
     * shape with the same sizes never share an image.
     */
    private final ImageRenderCache<TelegraphSpriteKey> sprites = new ImageRenderCache<>(
        "boss-telegraph-sprites", CACHE_ENTRIES, CACHE_PIXELS);

    BossTelegraphRenderer() {
        this(new ShapeRenderGeometry());
    }

    BossTelegraphRenderer(ShapeRenderGeometry geometry) {
        this.geometry = geometry;
    }

    /**
     * screenX and screenY are the camera origin in world space and are subtracted from each
     * telegraph's position, e.g. a telegraph at (500, 300) with the screen at (400, 200) is drawn
     * at (100, 100).
     */
    void draw(Graphics2D graphics, List<BossTelegraph> telegraphs,
              double screenX, double screenY, Context context) {
        for (BossTelegraph telegraph : telegraphs) {
            double cullRadius = cullRadius(telegraph);
            if (!context.isWorldVisible(telegraph.x, telegraph.y, cullRadius, screenX, screenY)) {
                continue;
            }
            // Called only after culling passes, so it counts telegraphs actually drawn, not every
            // one in the list.
            context.recordTelegraphDraw();
            double charge = charge(telegraph);
            drawAt(
                graphics,
                telegraph,
                telegraph.x - screenX,
                telegraph.y - screenY,
                charge,
                alphaFor(telegraph),
                context.animationTick(),
                context);
        }
    }

    /**
     * Alpha 150 maps to the full sprite opacity in drawLine and drawShape, and the null context
     * means a ray is drawn at its full warning length instead of its blocked length.
     */
    void drawPreview(Graphics2D graphics, BossTelegraph telegraph, double centerX, double centerY,
                     double charge, long tick) {
        drawAt(graphics, telegraph, centerX, centerY, charge, 150, tick, null);
    }

    /**
     * Builds the cache entry that draw would use at full length; a ray later clipped to a shorter
     * length still needs a separate entry.
     */
    void prewarm(BossTelegraph telegraph) {
        if (telegraph.type == BossTelegraphType.LINE || telegraph.type == BossTelegraphType.RAY) {
            lineImage(telegraph, telegraph.warningLength());
        } else {
            shapeImage(telegraph);
        }
    }

    private void drawAt(Graphics2D graphics, BossTelegraph telegraph,
                        double screenXValue, double screenYValue, double charge,
                        int alpha, long animationTick, Context context) {
        // Rounding to whole pixels keeps the sprite aligned to the pixel grid before any rotation
        // is applied.
        int centerX = (int) Math.round(screenXValue);
        int centerY = (int) Math.round(screenYValue);
        if (telegraph.type == BossTelegraphType.LINE ||
            telegraph.type == BossTelegraphType.RAY) {
            int visibleLength = telegraph.warningLength();
            // Only rays are clipped, and only when a context exists to ask; a LINE always shows
            // its full warning length.
            if (telegraph.type == BossTelegraphType.RAY && context != null) {
                visibleLength = (int) Math.round(context.blockedRayLength(telegraph.x, telegraph.y,
                    telegraph.angle, telegraph.warningLength()));
            }
            drawLine(graphics, telegraph, centerX, centerY, visibleLength, alpha);
            return;
        }
        drawShape(graphics, telegraph, centerX, centerY, charge, alpha, animationTick);
    }

    /**
     * Adds a 96-pixel margin to the sprite's reach from its anchor. A strip extends from the
     * origin along its angle, so length plus width bounds it, e.g. length 400 and width 40 give
     * 536; shapes use the larger of radius and length, e.g. radius 60 and length 0 give 156.
     */
    private double cullRadius(BossTelegraph telegraph) {
        if (telegraph.type == BossTelegraphType.LINE ||
            telegraph.type == BossTelegraphType.RAY) {
            return telegraph.warningLength() + telegraph.warningWidth() + 96.0;
        }
        return Math.max(telegraph.radius, telegraph.warningLength()) + 96.0;
    }

    /**
     * Charge rises from 0 when windup equals maxWindup to 1 when windup reaches 0, e.g. windup 30
     * of 60 gives 0.5; the max with 1 keeps a zero maxWindup from dividing by zero.
     */
    private double charge(BossTelegraph telegraph) {
        return 1.0 - telegraph.windup / (double) Math.max(1, telegraph.maxWindup);
    }

    /**
     * Alpha climbs from 24 at charge 0 to 80 at charge 0.5 and 136 at charge 1; the cap of 150
     * only bites if charge exceeds about 1.13, which needs a negative windup.
     */
    private int alphaFor(BossTelegraph telegraph) {
        return Math.min(150, 24 + (int) (charge(telegraph) * 112.0));
    }

    private void drawLine(Graphics2D graphics, BossTelegraph telegraph, int centerX, int centerY,
                          int length, int alpha) {
        CachedSprite sprite = lineImage(telegraph, length);
        // Works on a copy so the composite, translation and rotation do not leak into the caller's
        // graphics; the copy is disposed at the end.
        Graphics2D local = (Graphics2D) graphics.create();
        // Maps alpha linearly onto a sprite opacity between 0.08 and 0.58, e.g. alpha 150 gives
        // 0.58, 80 gives about 0.31 and 24 gives about 0.093.
        float spriteAlpha = Math.max(0.08F, Math.min(0.58F, alpha / 150.0F * 0.58F));
        local.setComposite(AlphaComposite.SrcOver.derive(spriteAlpha));
        local.translate(centerX, centerY);
        // Rotating after translating turns the strip about the telegraph's own position, so the
        // strip points along telegraph.angle from there.
        local.rotate(telegraph.angle);
        local.drawImage(sprite.image(), -sprite.offsetX(), -sprite.offsetY(), null);
        local.dispose();
    }

    private CachedSprite lineImage(BossTelegraph telegraph, int length) {
        // Clamps to at least 1 so a ray blocked right at its origin still yields an image with a
        // positive width.
        int visibleLength = Math.max(1, length);
        TelegraphSpriteKey key = new TelegraphSpriteKey(telegraph.type, telegraph.warningWidth(),
            visibleLength, telegraph.radius, telegraph.color.getRGB());
        // The supplier builds from the clamped length, so the key and the image it maps to always
        // agree on length.
        BufferedImage image = sprites.getOrCreate(key, () -> createLineImage(telegraph, visibleLength));
        // The offsets point at the strip's start on its centerline: 16 is the padding and 16 plus
        // half the width is the middle row, e.g. width 40 gives offsetY 36, so drawing at minus
        // the offset puts that point on the telegraph's position.
        return new CachedSprite(image, 16, 16 + telegraph.warningWidth() / 2);
    }

    /**
     * The image is the strip plus 16 pixels of padding on every side, leaving room for the 4-pixel
     * outline and rounded corners without clipping.
     */
    private BufferedImage createLineImage(BossTelegraph telegraph, int length) {
        int padding = 16;
        BufferedImage image = RenderImageFactory.translucent(
            length + padding * 2,
            Math.max(1, telegraph.warningWidth() + padding * 2));
        Graphics2D graphics = image.createGraphics();
        graphics.setRenderingHint(
            RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        Color base = telegraph.color;
        int x = padding;
        int y = padding;
        int pathY = y + telegraph.warningWidth() / 2;
        // Rays get tighter corners than lines.
        int arc = telegraph.type == BossTelegraphType.RAY ? 4 : 10;
        // A faint fill at alpha 34 under a stronger outline at alpha 150, both in the telegraph's
        // color.
        graphics.setColor(new Color(base.getRed(), base.getGreen(), base.getBlue(), 34));
        graphics.fillRoundRect(x, y, length, telegraph.warningWidth(), arc, arc);
        graphics.setColor(new Color(base.getRed(), base.getGreen(), base.getBlue(), 150));
        graphics.setStroke(new BasicStroke(4.0F, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        graphics.drawRoundRect(x, y, length, telegraph.warningWidth(), arc, arc);
        graphics.setColor(new Color(226, 214, 255, 118));
        // Rays get two guide lines at one and two thirds of the width and diagonal hatches every
        // 96 pixels starting at 70, e.g. a length of 300 gets hatches at 70, 166 and 262; lines
        // get a single centerline instead.
        if (telegraph.type == BossTelegraphType.RAY) {
            graphics.drawLine(x, y + telegraph.warningWidth() / 3, x + length,
                y + telegraph.warningWidth() / 3);
            graphics.drawLine(x, y + telegraph.warningWidth() * 2 / 3, x + length,
                y + telegraph.warningWidth() * 2 / 3);
            for (int i = 70; i < length; i += 96) {
                graphics.drawLine(x + i - 18, y + 4, x + i + 10, y + telegraph.warningWidth() - 4);
            }
        } else {
            graphics.drawLine(x, pathY, x + length, pathY);
        }
        graphics.dispose();
        return image;
    }

    private void drawShape(Graphics2D graphics, BossTelegraph telegraph,
                           int centerX, int centerY, double charge, int alpha, long animationTick) {
        // The sprite is centred on the telegraph, and the transforms run translate, rotate, then
        // scale, so scaling happens about the centre in the rotated frame.
        CachedSprite sprite = shapeImage(telegraph);
        BufferedImage image = sprite.image();
        Graphics2D local = (Graphics2D) graphics.create();
        local.setRenderingHint(
            RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        // Same mapping as for strips but capped at 0.52, e.g. alpha 80 gives about 0.28.
        float spriteAlpha = Math.max(0.08F, Math.min(0.52F, alpha / 150.0F * 0.52F));
        local.setComposite(AlphaComposite.SrcOver.derive(spriteAlpha));
        local.translate(centerX, centerY);
        double scale = scale(telegraph, charge);
        double rotation = rotation(telegraph, animationTick);
        // Identity rotations and scales are skipped so unrotated, unscaled shapes avoid a
        // resampling transform.
        if (rotation != 0.0) {
            local.rotate(rotation);
        }
        if (scale != 1.0) {
            local.scale(scale, scale);
        }
        local.drawImage(image, -sprite.offsetX(), -sprite.offsetY(), null);
        local.dispose();
    }

    /**
     * Charging shapes grow toward their baked size: a ring from 0.55 to 1.0, a spin from 0.70 to
     * 1.0, and a star from 0.72 to 1.06, slightly past its baked size at full charge.
     */
    private double scale(BossTelegraph telegraph, double charge) {
        if (telegraph.type == BossTelegraphType.RING) {
            return 0.55 + charge * 0.45;
        }
        if (telegraph.type == BossTelegraphType.SPIN) {
            return 0.70 + charge * 0.30;
        }
        if (telegraph.type == BossTelegraphType.STAR) {
            return 0.72 + charge * 0.34;
        }
        return 1.0;
    }

    /**
     * Star and spin turn with the animation tick at 0.018 and 0.110 radians per tick from their
     * own angle, a triangle holds its angle, and circles and rings stay unrotated since they are
     * symmetric.
     */
    private double rotation(BossTelegraph telegraph, long animationTick) {
        if (telegraph.type == BossTelegraphType.STAR) {
            return telegraph.angle + animationTick * 0.018;
        }
        if (telegraph.type == BossTelegraphType.SPIN) {
            return telegraph.angle + animationTick * 0.110;
        }
        if (telegraph.type == BossTelegraphType.TRIANGLE) {
            return telegraph.angle;
        }
        return 0.0;
    }

    /**
     * The square side is twice the largest of radius, width and length plus 16, and at least 32,
     * e.g. radius 60, width 20 and length 0 give 152 with the centre at 76, which is the offset
     * used so the centre lands on the telegraph.
     */
    private CachedSprite shapeImage(BossTelegraph telegraph) {
        int size = Math.max(32, (Math.max(telegraph.radius,
            Math.max(telegraph.warningWidth(), telegraph.warningLength())) + 16) * 2);
        TelegraphSpriteKey key = new TelegraphSpriteKey(telegraph.type,
            telegraph.warningWidth(), telegraph.warningLength(), telegraph.radius,
            telegraph.color.getRGB());
        BufferedImage image = sprites.getOrCreate(key, () -> createShapeImage(telegraph, size));
        return new CachedSprite(image, size / 2, size / 2);
    }

    /**
     * Every shape is drawn about the image centre with a faint fill at alpha 42 and then a
     * stronger outline, so it stays centred under drawShape's offset.
     */
    private BufferedImage createShapeImage(BossTelegraph telegraph, int size) {
        int center = size / 2;
        BufferedImage image = RenderImageFactory.translucent(size, size);
        Graphics2D graphics = image.createGraphics();
        graphics.setRenderingHint(
            RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        Color base = telegraph.color;
        graphics.setColor(new Color(base.getRed(), base.getGreen(), base.getBlue(), 42));
        if (telegraph.type == BossTelegraphType.TRIANGLE) {
            Path2D.Double path = new Path2D.Double();
            // A triangle is baked pointing along +x and its angle is applied as a rotation when
            // drawn, so two triangles that differ only in angle share one image.
            double directionX = 1.0;
            double directionY = 0.0;
            // The side vector is the direction turned a quarter turn and scaled by half the width,
            // giving an apex at the centre and a base across the far end, e.g. length 200 and
            // width 80 put the base corners at (center+200, center-40) and (center+200,
            // center+40).
            double sideX = -directionY * telegraph.warningWidth() * 0.5;
            double sideY = directionX * telegraph.warningWidth() * 0.5;
            path.moveTo(center, center);
            path.lineTo(center + directionX * telegraph.warningLength() + sideX,
                center + directionY * telegraph.warningLength() + sideY);
            path.lineTo(center + directionX * telegraph.warningLength() - sideX,
                center + directionY * telegraph.warningLength() - sideY);
            path.closePath();
            graphics.fill(path);
            graphics.setStroke(new BasicStroke(5.0F, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            graphics.setColor(new Color(base.getRed(), base.getGreen(), base.getBlue(), 180));
            graphics.draw(path);
            graphics.setStroke(new BasicStroke(2.0F, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            graphics.setColor(new Color(255, 238, 176, 130));
            // A pale axis line runs from the apex to 48 percent of the length to show the cone's
            // direction.
            graphics.drawLine(center, center,
                (int) Math.round(center + directionX * telegraph.warningLength() * 0.48),
                (int) Math.round(center + directionY * telegraph.warningLength() * 0.48));
        } else if (telegraph.type == BossTelegraphType.STAR) {
            // A filled disc and ring outline with a five-point star inside, then a smaller pale
            // star turned by half a turn so its points sit between the outer star's points.
            graphics.fillOval(center - telegraph.radius, center - telegraph.radius,
                telegraph.radius * 2, telegraph.radius * 2);
            Shape star = starShape(center, center, telegraph.radius,
                telegraph.radius * 0.34, 5, 0.0);
            graphics.setStroke(new BasicStroke(5.0F, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            graphics.setColor(new Color(base.getRed(), base.getGreen(), base.getBlue(), 185));
            graphics.drawOval(center - telegraph.radius, center - telegraph.radius,
                telegraph.radius * 2, telegraph.radius * 2);
            graphics.draw(star);
            graphics.setColor(new Color(255, 238, 176, 128));
            graphics.draw(starShape(center, center, telegraph.radius * 0.48,
                telegraph.radius * 0.16, 5, Math.PI));
        } else if (telegraph.type == BossTelegraphType.SPIN) {
            int radius = telegraph.radius;
            graphics.fillOval(center - radius, center - radius, radius * 2, radius * 2);
            graphics.setStroke(new BasicStroke(5.0F, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            graphics.setColor(new Color(base.getRed(), base.getGreen(), base.getBlue(), 185));
            graphics.drawOval(center - radius, center - radius, radius * 2, radius * 2);
            graphics.setColor(new Color(255, 238, 176, 142));
            // Five pale spokes at 72-degree steps run from 28 to 86 percent of the radius, and the
            // drawShape rotation makes them visibly spin.
            for (int i = 0; i < 5; i++) {
                double baseAngle = Math.PI * 2.0 * i / 5.0;
                graphics.drawLine(
                    (int) Math.round(center + Math.cos(baseAngle) * radius * 0.28),
                    (int) Math.round(center + Math.sin(baseAngle) * radius * 0.28),
                    (int) Math.round(center + Math.cos(baseAngle) * radius * 0.86),
                    (int) Math.round(center + Math.sin(baseAngle) * radius * 0.86));
            }
        } else if (telegraph.type == BossTelegraphType.CIRCLE) {
            int radius = telegraph.radius;
            graphics.fillOval(center - radius, center - radius, radius * 2, radius * 2);
            graphics.setStroke(new BasicStroke(5.0F, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            graphics.setColor(new Color(base.getRed(), base.getGreen(), base.getBlue(), 185));
            graphics.drawOval(center - radius, center - radius, radius * 2, radius * 2);
            graphics.setColor(new Color(255, 238, 176, 126));
            graphics.drawOval(center - radius / 2, center - radius / 2, radius, radius);
        } else if (telegraph.type == BossTelegraphType.RING) {
            int radius = telegraph.radius;
            // The inner circle sits at 58 percent of the radius but never under 8 pixels, e.g.
            // radius 100 gives 58, and the pale oval traces the midline between the two, here with
            // a diameter of 158.
            int inner = Math.max(8, (int) Math.round(radius * 0.58));
            graphics.fillOval(center - radius, center - radius, radius * 2, radius * 2);
            graphics.setStroke(new BasicStroke(5.0F, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            graphics.setColor(new Color(base.getRed(), base.getGreen(), base.getBlue(), 185));
            graphics.drawOval(center - radius, center - radius, radius * 2, radius * 2);
            graphics.drawOval(center - inner, center - inner, inner * 2, inner * 2);
            graphics.setColor(new Color(255, 238, 176, 126));
            graphics.drawOval(center - (radius + inner) / 2, center - (radius + inner) / 2,
                radius + inner, radius + inner);
        } else {
            int radius = telegraph.radius;
            Shape shape = geometry.regularPolygon(
                5, center, center, radius * 2, radius * 2, -Math.PI / 2.0, 0);
            graphics.fill(shape);
            graphics.setStroke(new BasicStroke(5.0F, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            graphics.setColor(new Color(base.getRed(), base.getGreen(), base.getBlue(), 185));
            graphics.draw(shape);
            graphics.setColor(new Color(255, 238, 176, 126));
            graphics.draw(geometry.regularPolygon(
                5, center, center, radius, radius, Math.PI / 2.0, 0));
        }
        graphics.dispose();
        return image;
    }

    /**
     * Builds a closed path of twice as many vertices as points, alternating outer and inner radius
     * at steps of pi over the point count, with at least 3 points; 5 points gives 10 vertices
     * every 36 degrees, the first on the outer radius at the given rotation.
     */
    private Shape starShape(double x, double y, double outerRadius, double innerRadius,
                            int points, double rotation) {
        int pointCount = Math.max(3, points);
        Path2D.Double star = new Path2D.Double();
        for (int index = 0; index < pointCount * 2; index++) {
            double radius = index % 2 == 0 ? outerRadius : innerRadius;
            double angle = rotation + index * Math.PI / pointCount;
            double px = x + Math.cos(angle) * radius;
            double py = y + Math.sin(angle) * radius;
            if (index == 0) {
                star.moveTo(px, py);
            } else {
                star.lineTo(px, py);
            }
        }
        star.closePath();
        return star;
    }

    /**
     * Record equality compares every component, so telegraphs with the same type, sizes and color
     * share one sprite whatever their position or angle.
     */
    private record TelegraphSpriteKey(BossTelegraphType type, int width, int length,
                                      int radius, int color) {
    }

    /**
     * The offset is the pixel inside the image that gets placed on the telegraph's screen
     * position.
     */
    private record CachedSprite(BufferedImage image, int offsetX, int offsetY) {
    }
}
