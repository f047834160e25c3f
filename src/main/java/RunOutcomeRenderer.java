/*
 * Draws a run outcome summary panel: a translucent dark rounded box with a rarity-tinted outline,
 * split into five equal columns. Each column shows a small label above a larger value. Labels come
 * from Text translations and values from a RunOutcomeSnapshot, and the last column, pressure, is
 * drawn in the rarity color.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;

final class RunOutcomeRenderer {
    void draw(Graphics2D graphics, Rectangle panel, RunOutcomeSnapshot snapshot, Color rarityColor) {
        // A null in any argument skips drawing entirely.
        if (graphics == null || panel == null || snapshot == null || rarityColor == null) {
            return;
        }
        graphics.setColor(new Color(5, 9, 15, 210));
        graphics.fillRoundRect(panel.x, panel.y, panel.width, panel.height, 7, 7);
        graphics.setColor(new Color(rarityColor.getRed(), rarityColor.getGreen(), rarityColor.getBlue(), 112));
        graphics.drawRoundRect(panel.x, panel.y, panel.width, panel.height, 7, 7);
        String[] labels = {Text.t("outcome.depth"), Text.t("outcome.time"), Text.t("outcome.enemies"),
                Text.t("outcome.damage"), Text.t("outcome.pressure")};
        String[] values = {String.valueOf(snapshot.depth()), snapshot.elapsed(),
                String.valueOf(snapshot.enemiesDefeated()),
                snapshot.damageDealt() + " / " + snapshot.damageTaken(),
                snapshot.pressureLabel()};
        // This is integer division, so the leftover width stays empty on the right; a width of 503
        // gives columns of 100 with 3 pixels to spare.
        int columnWidth = panel.width / labels.length;
        for (int index = 0; index < labels.length; index++) {
            int x = panel.x + index * columnWidth + 12;
            graphics.setFont(new Font("Arial", Font.BOLD, 9));
            graphics.setColor(new Color(132, 148, 164));
            graphics.drawString(labels[index].toUpperCase(), x, panel.y + 16);
            graphics.setFont(new Font("Arial", Font.BOLD, 13));
            graphics.setColor(index == labels.length - 1 ? rarityColor : new Color(230, 237, 244));
            graphics.drawString(values[index], x, panel.y + 36);
        }
    }
}
