/*
 * Checks the shipped passive icon catalog against the full skill tree. Every major node must be
 * authored, and the authored count must equal the number of MODULE_MAJOR and REGION_ROOT nodes.
 * Then every node is drawn on its own 48 by 48 image, with the keystone or plain symbol as its
 * role requires, and must leave at least one pixel with some alpha.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;

class PassiveIconCatalogDataTest {

    @Test
    void shippedCatalogAuthorsEveryMajorAndEveryNodeSymbolDraws() {
        SkillNode[] tree = PassiveTreeFactory.createSkillTree();
        PassiveIconCatalog catalog = PassiveIconCatalog.current();

        // An empty list from validateMajorCoverage means no major node lacks an icon.
        assertEquals(List.of(), catalog.validateMajorCoverage(tree));
        long majors = Arrays.stream(tree).filter(n -> n.passiveRole == PassiveNodeRole.MODULE_MAJOR
                || n.passiveRole == PassiveNodeRole.REGION_ROOT).count();
        // Nodes are counted as major by the same two roles the drawing loop uses below.
        assertEquals(majors, catalog.authoredMajorCount());
        SkillNode mycelialMap = Arrays.stream(tree)
                .filter(n -> n.id.equals("CIRCLE.region.area.major")).findFirst().orElseThrow();
        assertEquals("MYCELIUM", PassiveSymbolRenderer.primarySymbolName(mycelialMap));

        Rectangle bounds = new Rectangle(0, 0, 48, 48);
        for (SkillNode node : tree) {
            BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = image.createGraphics();
            try {
                boolean major = node.passiveRole == PassiveNodeRole.MODULE_MAJOR
                        || node.passiveRole == PassiveNodeRole.REGION_ROOT;
                // Only the sigil is drawn (no badge rays), so ink in the image comes from the icon.
                if (major) {
                    PassiveSymbolRenderer.drawKeystoneSymbol(g, node, bounds,
                            new Color(214, 176, 92), true, 1.0d);
                } else {
                    PassiveSymbolRenderer.drawNodeSymbol(g, node, bounds,
                            new Color(92, 176, 214), false, 1.0d);
                }
            } finally {
                // Disposing in finally releases the graphics even if drawing throws.
                g.dispose();
            }
            assertTrue(hasInk(image), node.id + " drew nothing");
        }
    }

    /**
     * A new TYPE_INT_ARGB image is fully transparent. Shifting right by 24 without sign keeps the
     * alpha as 0 to 255, so any non-zero value means the symbol drew there.
     */
    private static boolean hasInk(BufferedImage image) {
        for (int y = 0; y < image.getHeight(); y++)
            for (int x = 0; x < image.getWidth(); x++)
                if (image.getRGB(x, y) >>> 24 > 0) return true;
        return false;
    }
}
