/*
 * Paints the application icon at any square size: a dark hexagon with a teal rim, four coloured
 * spokes from inner points to the centre, and two nested squares with a centre dot. Drawing uses a
 * fixed 512-unit design space that is scaled to the requested size. applicationIcons renders a
 * fixed set of sizes as a list, and writePng renders one size to a PNG file, creating parent
 * directories first. Later shapes are painted over earlier ones, so the order of drawing steps
 * sets what is visible.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

/** Renders the icon used for the application window and desktop launcher. */
final class LauncherIconRenderer {
    /**
     * The sizes rendered by applicationIcons, in ascending order.
     */
    private static final int[] APPLICATION_SIZES = {16, 24, 32, 48, 64, 128, 256};

    private LauncherIconRenderer() {}

    static List<Image> applicationIcons() {
        return Arrays.stream(APPLICATION_SIZES).mapToObj(LauncherIconRenderer::render).map(Image.class::cast).toList();
    }

    static BufferedImage render(int requestedSize) {
        // Sizes below 16 are raised to 16.
        int size = Math.max(16, requestedSize);
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);

        // Design on a fixed 512px canvas and scale to the requested size.
        double scale = size / 512.0;
        // For example, a 32 px icon scales by 0.0625, so the 18-unit rim stroke becomes about 1.1
        // px.
        g.scale(scale, scale);
        double cx = 256.0;
        double cy = 256.0;

        // A 30° start puts hexagon vertices straight up and down, with vertical sides at x = 256 ±
        // 194. All four spoke anchors lie inside it.
        Path2D shield = polygon(cx, cy, 224.0, 6, Math.PI / 6.0);
        g.setColor(new Color(7, 13, 21, 255));
        g.fill(shield);
        g.setStroke(new BasicStroke(18.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.setColor(new Color(106, 224, 190, 235));
        g.draw(shield);

        Color[] colors = {
            new Color(241, 105, 116), new Color(100, 218, 149), new Color(92, 177, 244), new Color(245, 205, 92)
        };
        double[][] anchors = {{95, 162}, {417, 162}, {95, 350}, {417, 350}};
        for (int i = 0; i < anchors.length; i++) {
            double px = anchors[i][0];
            double py = anchors[i][1];
            // Each spoke is drawn twice: first a wide stroke at alpha 70 as a glow, then a narrow
            // opaque stroke on top, followed by a dot at the outer end.
            g.setColor(new Color(colors[i].getRed(), colors[i].getGreen(), colors[i].getBlue(), 70));
            g.setStroke(new BasicStroke(34.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.drawLine((int)px, (int)py, 256, 256);
            g.setColor(colors[i]);
            g.setStroke(new BasicStroke(11.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.drawLine((int)px, (int)py, 256, 256);
            g.fillOval((int)px - 14, (int)py - 14, 28, 28);
        }

        // Four vertices starting at 45° form an axis-aligned square with a half-side of about 89.
        // It is drawn after the spokes, so it covers their inner ends.
        Path2D diamond = polygon(cx, cy, 126.0, 4, Math.PI / 4.0);
        g.setColor(new Color(13, 25, 35, 250));
        g.fill(diamond);
        g.setColor(new Color(181, 146, 255, 245));
        g.setStroke(new BasicStroke(19.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.draw(diamond);
        Path2D optic = polygon(cx, cy, 65.0, 4, Math.PI / 4.0);
        g.setColor(new Color(111, 224, 255, 42));
        g.fill(optic);
        g.setColor(new Color(224, 238, 244, 245));
        g.setStroke(new BasicStroke(13.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.draw(optic);
        g.fillOval((int)cx - 17, (int)cy - 17, 34, 34);

        // Releases the graphics context once drawing is finished; the image stays usable.
        g.dispose();
        return image;
    }

    static void writePng(Path path, int size) throws IOException {
        Path parent = path.toAbsolutePath().getParent();
        if (parent != null) Files.createDirectories(parent);
        // ImageIO.write returns false when no writer handles the format, which is turned into an
        // exception.
        if (!ImageIO.write(render(size), "png", path.toFile())) {
            throw new IOException("No PNG writer is available");
        }
    }

    /**
     * Places the vertices evenly around a circle starting at the start angle. Because y points
     * down, increasing angles move clockwise on screen.
     */
    private static Path2D polygon(double cx, double cy, double radius, int sides, double start) {
        Path2D path = new Path2D.Double();
        for (int i = 0; i < sides; i++) {
            double angle = start + Math.PI * 2.0 * i / sides;
            double x = cx + Math.cos(angle) * radius;
            double y = cy + Math.sin(angle) * radius;
            if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
        }
        path.closePath();
        return path;
    }
}
