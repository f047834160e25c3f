/*
 * Caches soft shadow sprites for world actors, keyed by side count, diameter rounded to a size
 * bucket, rotation bucket and elite flag. sprite counts a hit or a miss, then fetches the entry,
 * building it on a miss. prewarm builds the entries a caster can use, and invalidate empties the
 * cache. Regular actors snap their rotation to every fourth of the 16 buckets, so a shape and size
 * needs at most 4 rotations, while elites use all 16. Shapes with fewer than 3 sides get rotation
 * bucket 0.
 */
import dev.branolio.cache.RenderCache;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;

final class WorldActorShadowAtlas {
    private static final int ROTATION_BUCKETS = 16;
    private static final int REGULAR_ROTATION_STEP = 4;
    private final RenderCache<Key, BufferedImage> sprites = new RenderCache<>("worldActorShadowAtlas", 512);
    /**
     * Counted by containsKey before getOrCreate. invalidate does not reset the counts.
     */
    private int hits;
    private int misses;

    BufferedImage sprite(WorldShadowCaster caster) {
        if (caster == null) {
            return null;
        }
        Key key = key(caster);
        if (sprites.containsKey(key)) {
            hits++;
        } else {
            misses++;
        }
        return sprites.getOrCreate(key, () -> createSprite(key));
    }

    void prewarm(WorldShadowCaster caster) {
        if (caster == null) {
            return;
        }
        int sides = caster.sides();
        int size = sizeBucket(caster.radius() * 2.0);
        boolean elite = caster.kind() == WorldShadowCaster.Kind.ELITE;
        // Fewer than 3 sides warms a single entry, with sides 0 and bucket 0.
        if (sides < 3) {
            warm(new Key(0, size, 0, elite));
            return;
        }
        int step = elite ? 1 : REGULAR_ROTATION_STEP;
        for (int bucket = 0; bucket < ROTATION_BUCKETS; bucket += step) {
            warm(new Key(sides, size, bucket, elite));
        }
    }

    int size() {
        return sprites.size();
    }

    int hits() {
        return hits;
    }

    int misses() {
        return misses;
    }

    void invalidate() {
        sprites.clear();
    }

    private void warm(Key key) {
        sprites.getOrCreate(key, () -> createSprite(key));
    }

    private Key key(WorldShadowCaster caster) {
        int sides = caster.sides();
        int bucket = sides < 3 ? 0 : ActorCollisionGeometry.rotationBucket(caster.rotation());
        if (caster.kind() != WorldShadowCaster.Kind.ELITE) {
            // Snaps a regular actor's bucket to the nearest multiple of 4, wrapping at 16.
            // Example: 5 becomes (5 + 2) / 4 × 4 = 4, and 14 becomes 16, which wraps to 0.
            bucket = Math.floorMod(((bucket + REGULAR_ROTATION_STEP / 2) / REGULAR_ROTATION_STEP) * REGULAR_ROTATION_STEP,
                    ROTATION_BUCKETS);
        }
        return new Key(sides, sizeBucket(caster.radius() * 2.0), bucket, caster.kind() == WorldShadowCaster.Kind.ELITE);
    }

    /**
     * Clamps the diameter to 16 through 160, then rounds it to a multiple of 8. A remainder of 5
     * or more rounds up. Example: 44 becomes 40 and 45 becomes 48.
     */
    private int sizeBucket(double diameter) {
        int rounded = Math.max(16, Math.min(160, (int) Math.round(diameter)));
        return Math.max(16, ((rounded + 3) / 8) * 8);
    }

    private BufferedImage createSprite(Key key) {
        // The padding is at least 6 px, or a seventh of the size, on each side, leaving room for
        // the wide outline stroke. Example: size 48 gives padding 6 and a 60 px sprite.
        int shadowPadding = Math.max(6, key.size() / 7);
        int spriteSize = key.size() + shadowPadding * 2;
        Shape shape = silhouette(key.sides(), key.size(), key.rotationBucket(), spriteSize * 0.5);
        BufferedImage image = RenderImageFactory.translucent(spriteSize, spriteSize);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // A wide, faint stroked ring goes down first, with the solid fill over it. Elites get a 6
        // px stroke and darker alphas, and regular actors get 4 px.
        int outline = key.elite() ? 30 : 20;
        int fill = key.elite() ? 118 : 82;
        g.setColor(new Color(2, 5, 9, outline));
        g.fill(new BasicStroke(key.elite() ? 6f : 4f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
                .createStrokedShape(shape));
        g.setColor(new Color(2, 5, 9, fill));
        g.fill(shape);
        g.dispose();
        return image;
    }

    /**
     * Builds a circle of the given diameter, or a regular polygon, around the point (center,
     * center). The polygon's unit vertices are scaled by the radius and rotated by the bucket's
     * angle.
     */
    private Shape silhouette(int sides, int size, int rotationBucket, double center) {
        double radius = size * 0.5;
        if (sides < 3) {
            return new Ellipse2D.Double(center - radius, center - radius, size, size);
        }
        double theta = ActorCollisionGeometry.bucketAngle(rotationBucket);
        double cos = Math.cos(theta);
        double sin = Math.sin(theta);
        Path2D.Double path = new Path2D.Double();
        for (int i = 0; i < sides; i++) {
            double px = ActorCollisionGeometry.vertexX(sides, i) * radius;
            double py = ActorCollisionGeometry.vertexY(sides, i) * radius;
            double x = center + px * cos - py * sin;
            double y = center + px * sin + py * cos;
            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        path.closePath();
        return path;
    }

    private record Key(int sides, int size, int rotationBucket, boolean elite) {
    }
}
