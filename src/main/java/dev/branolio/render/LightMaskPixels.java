/*
 * Turns an alpha mask into an image of one colour, one row at a time. tint() reads each row's
 * alpha samples, using 255 when the source has no alpha raster. AlphaWriter maps each alpha value
 * to a precomputed pixel of the tint colour and writes the row. samples is scratch space that is
 * overwritten and must hold at least one row of the wider image.
 */
package dev.branolio.render;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.WritableRaster;
import java.util.Arrays;

public final class LightMaskPixels {
    private LightMaskPixels() {
    }
    public static final class AlphaWriter {
        private final BufferedImage target;
        private final int[] colors = new int[256];
        private final boolean packed;

        /**
         * Precomputes one pixel per alpha value, with alpha 0 always a fully zero pixel. When each
         * pixel is a single int, the colour model's own encoding is stored so rows go straight to
         * the raster. Otherwise ARGB values are stored for setRGB.
         */
        public AlphaWriter(BufferedImage target, int rgb) {
            this.target = target;
            packed = target.getRaster().getTransferType() == DataBuffer.TYPE_INT &&
                target.getRaster().getNumDataElements() == 1;
            Object elements = null;
            for (int alpha = 0; alpha < 256; alpha++) {
                int argb = alpha == 0 ? 0 : (alpha << 24) | (rgb & 0x00FFFFFF);
                if (packed) {
                    elements = target.getColorModel().getDataElements(argb, elements);
                    colors[alpha] = ((int[]) elements)[0];
                } else {
                    colors[alpha] = argb;
                }
            }
        }
    /**
     * Every alpha value must be in 0..255. The row is converted in place over the target's width,
     * so alpha needs at least that many entries.
     */
    public void write(int y, int[] alpha) {
            final int width = target.getWidth();
            for (int index = 0; index < width; index++) {
                alpha[index] = colors[alpha[index]];
            }
            if (packed) {
                target.getRaster().setDataElements(0, y, width, 1, alpha);
            } else {
                target.setRGB(0, y, width, 1, alpha, 0, width);
            }
        }
    }
    public static void tint(BufferedImage alpha, BufferedImage target, int rgb, int[] samples) {
        final int width = alpha.getWidth();
        final WritableRaster raster = alpha.getAlphaRaster();
        final AlphaWriter writer = new AlphaWriter(target, rgb);
        for (int y = 0; y < alpha.getHeight(); y++) {
            if (raster == null) {
                Arrays.fill(samples, 0, width, 255);
            } else {
                raster.getSamples(0, y, width, 1, 0, samples);
            }
            writer.write(y, samples);
        }
    }
}
