/*
 * Fills a rectangle with a dark base colour and tiles a generated fog texture over it, drifting
 * sideways over world time. The 256x256 texture is built once for the class. Each instance keeps a
 * copy scaled to the current tile step and rebuilds it only when the step changes.
 */
package dev.branolio.render;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

public final class RecursionAtmosphereRenderer {
    private static final int SIZE = 256;
    private static final BufferedImage FOG = createFog();
    private BufferedImage scaledFog;
    private int cachedStep;

    /**
     * Nothing is drawn for null or empty bounds, or for a scale that is not finite or not
     * positive. Drawing goes through a copy of the graphics, so the clip does not carry over to
     * the caller.
     */
    public void draw(Graphics2D graphics, Rectangle bounds, Point origin, double scale, long worldSeconds, boolean reducedMotion) {
        if (bounds == null || bounds.isEmpty() || !Double.isFinite(scale) || scale <= 0.0) {
            return;
        }
        Graphics2D atmosphere = (Graphics2D) graphics.create();
        try {
            atmosphere.clip(bounds);
            atmosphere.setColor(new Color(11, 17, 24));
            atmosphere.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);

            // Tile step is snapped to a multiple of 64 pixels and clamped to 192..1024.
            int step = Math.max(192, Math.min(1024, (int) Math.ceil((720.0 * scale) / 64.0) * 64));
            // At scale 1 the step is ceil(11.25)*64 = 768. At scale 0.1 it is 128, which is raised
            // to 192.
            BufferedImage fog = scaledFog(step);
            // The phase moves from 0 towards 1 over 43,200 world seconds, shifting the tiles by up
            // to one full step. Every wave term in createFog is periodic over the tile, so the
            // tile edges line up. Reduced motion holds the phase at 0.
            double phase = reducedMotion ? 0.0 : Math.floorMod(worldSeconds, 43_200L) / 43_200.0;
            int offsetX = origin.x + (int) Math.floor(phase * step);
            int offsetY = origin.y;
            // floorDiv rounds down for negative values too, so the grid range covers every tile
            // that overlaps the bounds even when the offset lies to the right of or below the
            // bounds.
            int minGridX = Math.floorDiv(bounds.x - offsetX, step);
            int maxGridX = Math.floorDiv(bounds.x + bounds.width - 1 - offsetX, step);
            int minGridY = Math.floorDiv(bounds.y - offsetY, step);
            int maxGridY = Math.floorDiv(bounds.y + bounds.height - 1 - offsetY, step);
            for (int gridY = minGridY; gridY <= maxGridY; gridY++) {
                for (int gridX = minGridX; gridX <= maxGridX; gridX++) {
                    atmosphere.drawImage(fog, offsetX + gridX * step, offsetY + gridY * step, null);
                }
            }
        } finally {
            atmosphere.dispose();
        }
    }

    private BufferedImage scaledFog(int step) {
        if (scaledFog != null && cachedStep == step) {
            return scaledFog;
        }
        if (scaledFog != null) {
            scaledFog.flush();
        }
        // The fog is opaque RGB, and each tile fully covers its cell.
        scaledFog = new BufferedImage(step, step, BufferedImage.TYPE_INT_RGB);
        Graphics2D buffer = scaledFog.createGraphics();
        try {
            buffer.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            buffer.drawImage(FOG, 0, 0, step, step, null);
        } finally {
            buffer.dispose();
        }
        cachedStep = step;
        return scaledFog;
    }

    private static BufferedImage createFog() {
        BufferedImage image = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                double nx = x * Math.PI * 2.0 / SIZE;
                double ny = y * Math.PI * 2.0 / SIZE;
                double wave = Math.sin(nx + Math.sin(ny)) * 0.42
                    + Math.cos(ny * 2.0 - Math.sin(nx * 2.0)) * 0.28
                    + Math.sin(nx * 3.0 + ny * 2.0 + Math.cos(ny)) * 0.18
                    + Math.cos(nx * 7.0 - ny * 4.0) * 0.07;
                double value = (wave + 1.0) / 2.0;
                // The wave amplitudes add up to 0.95, so value stays within 0.025..0.975 and
                // brightness within about 9..48. Each channel is the base colour plus a share of
                // brightness.
                int brightness = (int) (9.0 + Math.pow(Math.max(0.0, value), 2.0) * 42.0);
                image.setRGB(x, y, ((11 + brightness * 87 / 255) << 16)
                    | ((17 + brightness * 102 / 255) << 8)
                    | (24 + brightness * 118 / 255));
            }
        }
        // Draws fixed faint lines at alpha 24 over the fog, in texture pixels, so they scale along
        // with the tile.
        Graphics2D stars = image.createGraphics();
        try {
            stars.setColor(new Color(139, 156, 184, 24));
            stars.drawPolyline(new int[]{46, 52, 49, 61, 67}, new int[]{73, 84, 93, 105, 120}, 5);
            stars.drawLine(49, 93, 37, 99);
            stars.drawPolyline(new int[]{176, 169, 178, 174}, new int[]{181, 189, 197, 212}, 4);
        } finally {
            stars.dispose();
        }
        return image;
    }
}
