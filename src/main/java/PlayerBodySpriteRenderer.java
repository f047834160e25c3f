/*
 * Renders player body sprites once and reuses them from a BoundedCache keyed by shape name, canvas
 * size, ARGB color and arc-length bucket. On a miss the supplied painter draws the shape centered,
 * unscaled and unrotated on a translucent image padded by 12 pixels per side.
 */
import dev.branolio.cache.BoundedCache;
import dev.branolio.render.OrganicShapeGeometry;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.Map;

final class PlayerBodySpriteRenderer {

    interface ShapePainter {
        void paint(
                Graphics2D g,
                ShapeChoice choice,
                double centerX,
                double centerY,
                int size,
                double scaleX,
                double scaleY,
                Color color,
                double angleDegrees,
                boolean detailed,
                double detailBias,
                double apertureBias
        );
    }

    private final Map<String, BufferedImage> spriteCache =
            new BoundedCache<>("playerBodySpriteCache", 128);

    BufferedImage image(
            ShapeChoice shape,
            int canvasSize,
            Color color,
            double arcLength,
            ShapePainter painter
    ) {
        // Arc lengths in one bucket share a sprite; the painter is not in the key, so a hit
        // returns the stored image without painting.
        int bucket = OrganicShapeGeometry.bucket(arcLength);
        String key = shape.name() + "|" + canvasSize + "|" + colorKey(color)
                + "|r=" + bucket;
        BufferedImage cached = spriteCache.get(key);
        if (cached != null) {
            return cached;
        }

        int margin = 12;
        // A 64-pixel canvas gives an 88-pixel image centered at 44, so drawing up to 12 pixels
        // past the canvas stays on the image.
        int imageSize = canvasSize + margin * 2;
        BufferedImage image = RenderImageFactory.translucent(imageSize, imageSize);
        Graphics2D body = image.createGraphics();
        body.setRenderingHint(
                RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON
        );
        painter.paint(
                body,
                shape,
                imageSize / 2.0,
                imageSize / 2.0,
                canvasSize,
                1,
                1,
                color,
                0,
                true,
                0,
                bucket / 3.0
        );
        body.dispose();
        spriteCache.put(key, image);
        return image;
    }

    private String colorKey(Color color) {
        // getRGB includes alpha, so colors differing only in transparency get separate sprites.
        return Integer.toHexString(color.getRGB());
    }
}
