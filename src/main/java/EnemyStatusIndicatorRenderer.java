/*
 * Draws small icon strips that show each enemy's active statuses in screen space. The strips come
 * from images built once per instance: one for each of the 63 non-empty status combinations, plus
 * count badges for 2 to 99. Each frame, draw walks the enemy list and statusMask turns each enemy
 * into a bit set. drawStrip looks up the matching strip, centres it below the enemy and asks the
 * shared layout to claim the rectangle before painting. In crowded scenes, ordinary enemies are
 * merged into world-grid groups whose masks are ORed and whose members are counted, so one strip
 * with a count badge stands for the whole cell.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.List;

final class EnemyStatusIndicatorRenderer {
    /**
     * One bit per status; bit i also selects colour i in buildStrips and glyph kind i in
     * drawGlyph, so bit order fixes the left-to-right icon order.
     */
    static final int VIRAL = 1;
    static final int SLOW = 1 << 1;
    static final int SUNDER = 1 << 2;
    static final int MARK = 1 << 3;
    static final int STUN = 1 << 4;
    static final int BLEED = 1 << 5;

    static final int ICON_SIZE = 13;
    static final int GAP = 2;

    /**
     * Indexed by status mask 0 to 63; index 0 stays null, so a mask of 0 must never reach
     * drawStrip.
     */
    private final BufferedImage[] strips = buildStrips();
    private final BufferedImage[] groupBadges = buildGroupBadges();
    /**
     * Scratch storage for crowded-mode groups, reused on every draw; only the first groups entries
     * are live, and at most 1024 cells can be grouped in one call.
     */
    private final int[] cellX = new int[1024];
    private final int[] cellY = new int[1024];
    private final int[] masks = new int[1024];
    private final int[] counts = new int[1024];
    private final double[] anchorX = new double[1024];
    private final double[] anchorY = new double[1024];
    private final CombatAnnotationLayout layout = new CombatAnnotationLayout();

    /**
     * Crowded mode starts at 32; draw passes the full list size, so off-screen enemies and enemies
     * without statuses also count.
     */
    static boolean crowded(int visibleEnemyCount) {
        return visibleEnemyCount >= 32;
    }

    void draw(Graphics2D g, List<Enemy> enemies, double cameraX, double cameraY, WorldActorLayerRenderer.Source source) {
        long started = System.nanoTime();
        boolean crowded = crowded(enemies.size());
        // The hovered enemy is only singled out in crowded mode; otherwise every enemy already
        // gets its own strip.
        Enemy hovered = crowded ? source.hoveredEnemy() : null;
        int groups = 0;
        layout.clear();
        // Drawn before anything else so that no later strip can block its layout claim; the 24 px
        // visibility margin matches the one used in the loop.
        if (hovered != null && statusMask(hovered) != 0 && source.isWorldVisible(hovered.x, hovered.y, hovered.size + 24, cameraX, cameraY)) {
            drawStrip(g, statusMask(hovered), 1, hovered.x, hovered.y + hovered.size / 2.0 + 5, cameraX, cameraY);
        }
        for (int i = 0; i < enemies.size(); i++) {
            Enemy enemy = enemies.get(i);
            int mask = statusMask(enemy);
            // Skipping the hovered enemy keeps it out of the groups and avoids drawing it twice.
            if (enemy == hovered || mask == 0 || !source.isWorldVisible(enemy.x, enemy.y, enemy.size + 24, cameraX, cameraY)) {
                continue;
            }
            // Minibosses keep an individual strip even in crowded scenes.
            if (!crowded || enemy.miniboss) {
                drawStrip(g, mask, 1, enemy.x, enemy.y + enemy.size / 2.0 + 5, cameraX, cameraY);
                continue;
            }
            // In crowded scenes, statuses are merged per 112x72 world cell.
            int cx = (int) Math.floor(enemy.x / 112.0);
            // Flooring rather than truncating keeps negative coordinates in their own cell: x =
            // -10 gives cx = -1, not 0.
            int cy = (int) Math.floor(enemy.y / 72.0);
            int group = 0;
            while (group < groups && (cellX[group] != cx || cellY[group] != cy)) {
                group++;
            }
            // Reached only when all 1024 slots are taken and none matches this cell; this enemy
            // then gets no indicator.
            if (group == masks.length) {
                continue;
            }
            // A new cell records this enemy's strip anchor, which is used if the cell ends with a
            // single member.
            if (group == groups) {
                cellX[group] = cx;
                cellY[group] = cy;
                masks[group] = 0;
                counts[group] = 0;
                anchorX[group] = enemy.x;
                anchorY[group] = enemy.y + enemy.size / 2.0 + 5;
                groups++;
            }
            masks[group] |= mask;
            counts[group]++;
        }
        for (int i = 0; i < groups; i++) {
            // Groups of two or more sit at a fixed point of the cell rather than on any one enemy:
            // cell (3, 1) gives x = 3 * 112 + 56 = 392 and y = 72 + 58 = 130.
            double x = counts[i] > 1 ? cellX[i] * 112 + 56 : anchorX[i];
            double y = counts[i] > 1 ? cellY[i] * 72 + 58 : anchorY[i];
            drawStrip(g, masks[i], counts[i], x, y, cameraX, cameraY);
        }
        source.recordFlowPhase("paint.readability.enemyStatuses", System.nanoTime() - started);
    }

    /**
     * Precondition: mask is 1 to 63 and count is at least 1. x is the strip's horizontal centre
     * and y its top edge, both in world coordinates.
     */
    private void drawStrip(Graphics2D g, int mask, int count, double x, double y, double cameraX, double cameraY) {
        BufferedImage strip = strips[mask];
        // Counts above 99 share the badge in slot 99.
        BufferedImage badge = count > 1 ? groupBadges[Math.min(99, count)] : null;
        int width = strip.getWidth() + (badge == null ? 0 : badge.getWidth() + GAP);
        // Example: two statuses and a count of 5 give width 28 + 2 + 24 = 54, so drawX starts 27
        // px left of the screen-space centre.
        int drawX = (int) Math.round(x - cameraX - width / 2.0);
        int drawY = (int) Math.round(y - cameraY);
        // The claimed rectangle is padded by 2 px on every side; when claim returns false, both
        // the strip and its badge are skipped.
        if (!layout.claim(drawX - 2, drawY - 2, width + 4, ICON_SIZE + 4)) {
            return;
        }
        g.drawImage(strip, drawX, drawY, null);
        if (badge != null) {
            g.drawImage(badge, drawX + strip.getWidth() + GAP, drawY, null);
        }
    }

    /**
     * Slots 0 and 1 stay null because drawStrip only asks for a badge when count exceeds 1.
     */
    private static BufferedImage[] buildGroupBadges() {
        BufferedImage[] images = new BufferedImage[100];
        for (int count = 2; count < images.length; count++) {
            int width = 24;
            BufferedImage image = new BufferedImage(width, ICON_SIZE, BufferedImage.TYPE_INT_ARGB_PRE);
            Graphics2D g = image.createGraphics();
            try {
                g.setColor(new Color(10, 14, 23));
                g.fillRoundRect(0, 0, width, ICON_SIZE, 4, 4);
                g.setColor(new Color(205, 215, 230));
                g.setFont(new Font("SansSerif", Font.BOLD, 9));
                // Slot 99 is labelled 99+ because larger counts are clamped onto it.
                String text = count == 99 ? "99+" : "×" + count;
                int x = (width - g.getFontMetrics().stringWidth(text)) / 2;
                g.drawString(text, x, 10);
            } finally {
                g.dispose();
            }
            images[count] = image;
        }
        return images;
    }

    /**
     * Dead enemies, enemies with no shape value left and enemies with an active silhouette state
     * show nothing. Bleed counts only while its timer, remaining pool and per-tick damage are all
     * positive.
     */
    static int statusMask(Enemy enemy) {
        if (enemy.dead || enemy.shapeValue <= 0 || enemy.silhouetteState != null && enemy.silhouetteState.active) {
            return 0;
        }
        return (enemy.viralStatus.stacks > 0 && enemy.viralStatus.duration > 0 ? VIRAL : 0)
                | (enemy.slowTimer > 0 ? SLOW : 0)
                | (enemy.sunderTimer > 0 ? SUNDER : 0)
                | (enemy.markTimer > 0 ? MARK : 0)
                | (enemy.stunTimer > 0 ? STUN : 0)
                | (enemy.bleedTimer > 0 && enemy.bleedRemaining > 0 && enemy.bleedDamage > 0 ? BLEED : 0);
    }

    private static BufferedImage[] buildStrips() {
        Color[] colors = {
                new Color(126, 232, 118),
                new Color(111, 224, 255),
                new Color(255, 132, 92),
                new Color(247, 205, 92),
                new Color(231, 211, 255),
                new Color(255, 142, 116)};
        BufferedImage[] images = new BufferedImage[64];
        for (int mask = 1; mask < images.length; mask++) {
            int bits = Integer.bitCount(mask);
            // Icons are 13 px wide with 2 px between them, so the width is bits * 15 - 2. For SLOW
            // | STUN that gives 28 px, with slow at x 0 and stun at x 15, since lower bits are
            // placed first.
            BufferedImage image = new BufferedImage(bits * (ICON_SIZE + GAP) - GAP, ICON_SIZE, BufferedImage.TYPE_INT_ARGB_PRE);
            Graphics2D g = image.createGraphics();
            try {
                int x = 0;
                for (int i = 0; i < colors.length; i++) {
                    if ((mask & (1 << i)) == 0) {
                        continue;
                    }
                    g.setColor(new Color(10, 14, 23));
                    g.fillRoundRect(x, 0, ICON_SIZE, ICON_SIZE, 4, 4);
                    g.setColor(colors[i]);
                    // The outline is 1 px smaller than the fill so the stroke stays inside the 13
                    // px cell; its colour remains set for drawGlyph.
                    g.drawRoundRect(x, 0, ICON_SIZE - 1, ICON_SIZE - 1, 4, 4);
                    drawGlyph(g, x, i);
                    x += ICON_SIZE + GAP;
                }
            } finally {
                g.dispose();
            }
            images[mask] = image;
        }
        return images;
    }

    /**
     * Draws glyph kind 0 to 5 in the current colour inside the icon cell starting at x; any other
     * kind throws.
     */
    private static void drawGlyph(Graphics2D g, int x, int kind) {
        switch (kind) {
            case 0 -> {
                g.drawLine(x + 4, 4, x + 8, 8);
                g.drawLine(x + 8, 4, x + 4, 8);
                g.fillRect(x + 3, 3, 3, 3);
                g.fillRect(x + 7, 3, 3, 3);
                g.fillRect(x + 5, 7, 3, 3);
            }
            case 1 -> {
                g.drawLine(x + 3, 3, x + 9, 3);
                g.drawLine(x + 3, 9, x + 9, 9);
                g.drawLine(x + 4, 4, x + 8, 8);
                g.drawLine(x + 8, 4, x + 4, 8);
            }
            case 2 -> {
                g.drawLine(x + 3, 3, x + 3, 7);
                g.drawLine(x + 3, 7, x + 6, 10);
                g.drawLine(x + 9, 3, x + 9, 7);
                g.drawLine(x + 9, 7, x + 7, 9);
                g.drawLine(x + 6, 2, x + 5, 5);
                g.drawLine(x + 5, 5, x + 7, 6);
                g.drawLine(x + 7, 6, x + 6, 8);
            }
            case 3 -> {
                g.drawOval(x + 3, 3, 6, 6);
                g.drawLine(x + 6, 2, x + 6, 10);
                g.drawLine(x + 2, 6, x + 10, 6);
            }
            case 4 -> {
                g.drawLine(x + 7, 2, x + 4, 6);
                g.drawLine(x + 4, 6, x + 8, 6);
                g.drawLine(x + 8, 6, x + 5, 10);
            }
            case 5 -> {
                g.drawLine(x + 6, 2, x + 3, 7);
                g.drawLine(x + 6, 2, x + 9, 7);
                g.fillOval(x + 3, 6, 7, 5);
            }
            default -> throw new IllegalArgumentException("Unknown status glyph " + kind);
        }
    }
}
