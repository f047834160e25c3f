/*
 * Draws a world portal as an animated sprite centered on its camera-relative position. When the
 * player is near, it also draws a multi-line hint above the portal and the destination name below
 * it, each with a one-pixel drop shadow. The sprite frame comes from the game tick offset by the
 * portal's seed. The caller's restoreComposite callback runs at the end of every draw, whether or
 * not any text was drawn.
 */
import dev.branolio.ui.UiTheme;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

final class WorldPortalRenderer {
    private static final Font PROMPT_FONT = new Font("Arial", Font.BOLD, 12);

    private final WorldObjectSpriteRenderer spriteRenderer;

    WorldPortalRenderer(WorldObjectSpriteRenderer spriteRenderer) {
        this.spriteRenderer = spriteRenderer;
    }

    void draw(Graphics2D g2, WorldPortal portal, double camX, double camY, long gameTick,
              boolean playerNear, String bossHint, Runnable restoreComposite) {
        int sx = (int) Math.round(portal.x - camX);
        int sy = (int) Math.round(portal.y - camY);
        Color color = portal.color;
        // The frame advances every 3 ticks and cycles through 20 frames, and floorMod keeps it in
        // 0..19. For example, tick 62 with seed 1 gives 63 / 3 = 21, which is frame 1.
        int frameIndex = Math.floorMod((gameTick + portal.seed) / 3L, 20);
        BufferedImage portalSprite = spriteRenderer.worldPortalSprite(color, frameIndex);
        // Subtracting half the sprite's size puts the sprite's middle on the portal point.
        g2.drawImage(portalSprite, sx - portalSprite.getWidth() / 2,
                sy - portalSprite.getHeight() / 2, null);

        if (playerNear) {
            int promptOffset = 54;
            Font promptFont = UiTheme.scaledFont(PROMPT_FONT);
            // The line height is the font size plus 3, but never less than 15 px.
            int lineHeight = Math.max(15, promptFont.getSize() + 3);
            // The hint block's first baseline sits 88 px (54 + 34) above the portal center.
            // Passing sx - 150 with width 300 centers each line on sx.
            drawCenteredLines(g2, bossHint, sy - promptOffset - 34, promptFont,
                    new Color(230, 238, 245), sx - 150, 300, lineHeight);
            // The destination name is skipped for nexusReturn portals. Otherwise it is drawn 78 px
            // below the center in the portal color at alpha 230.
            if (!portal.nexusReturn && portal.destinationName != null) {
                drawCenteredText(g2, portal.destinationName, sy + promptOffset + 24,
                        promptFont, new Color(color.getRed(), color.getGreen(), color.getBlue(), 230),
                        sx - 150, 300);
            }
        }

        restoreComposite.run();
    }

    private void drawCenteredLines(Graphics2D g2, String text, int baselineY, Font font,
                                   Color firstLineColor, int centerX, int width, int lineHeight) {
        if (text == null || text.isEmpty()) {
            return;
        }
        // Each line is lowered by lineHeight. Only the first line uses the given color; later
        // lines share one fixed muted color.
        String[] lines = text.split("\\n");
        for (int i = 0; i < lines.length; i++) {
            drawCenteredText(g2, lines[i], baselineY + i * lineHeight, font,
                    i == 0 ? firstLineColor : new Color(190, 202, 216), centerX, width);
        }
    }

    private void drawCenteredText(Graphics2D g2, String text, int baselineY, Font font,
                                  Color color, int centerX, int width) {
        if (text == null || text.isEmpty()) {
            return;
        }
        g2.setFont(font);
        // centerX is the left edge of the box here, and the text is centered inside width. Text
        // wider than the box starts left of that edge.
        int textX = centerX + (width - g2.getFontMetrics().stringWidth(text)) / 2;
        // Drop shadow first, then the text itself.
        g2.setColor(new Color(0, 0, 0, 170));
        g2.drawString(text, textX + 1, baselineY + 1);
        g2.setColor(color);
        g2.drawString(text, textX, baselineY);
    }
}
