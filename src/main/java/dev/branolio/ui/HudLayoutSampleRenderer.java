/*
 * Paints a placeholder for one HUD widget inside bounds, with the shape chosen by widget type:
 * icon rows, a bar, minimap boxes, notification text, a zigzag graph, party rows, numbered skill
 * slots, or a label and progress fallback. Drawing goes to a copy that is clipped to bounds and
 * translated to their top-left, so every coordinate is relative to bounds and nothing lands
 * outside. The copy is disposed in the finally block. Preview strings are looked up by key through
 * the injected function.
 */
package dev.branolio.ui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.function.Function;

/**
 * Draws sample content for HUD editor widget previews.
 */
public final class HudLayoutSampleRenderer {
    /**
     * Turns preview keys such as hud.preview.reward into display strings.
     */
    private final Function<String, String> text;

    public HudLayoutSampleRenderer(Function<String, String> text) {
        this.text = text;
    }

    public void draw(Graphics2D graphics, HudLayoutService.Widget widget,
                     Rectangle bounds, boolean visible, int alpha,
                     String label, Color accent) {
        if (!visible || bounds.width < 1 || bounds.height < 1) return;
        Graphics2D panel = (Graphics2D) graphics.create();
        try {
            panel.clip(bounds);
            panel.translate(bounds.x, bounds.y);
            // Alpha is a 0 to 100 percentage clamped to 0..1 (150 gives 1, -5 gives 0). The
            // derived composite fades everything drawn after it, the background included.
            float opacity = Math.max(0f, Math.min(1f, alpha / 100f));
            panel.setComposite(AlphaComposite.SrcOver.derive(opacity));
            panel.setColor(new Color(8, 14, 24));
            panel.fillRect(0, 0, bounds.width, bounds.height);
            panel.setFont(new Font("Arial", Font.BOLD, 12));
            panel.setColor(Color.WHITE);
            switch (widget) {
                case BUFFS, DEBUFFS, BUILD_EFFECTS, PROTECTION ->
                    icons(panel, bounds.width, bounds.height, 4, accent, false);
                case XP_PROGRESS, COLOR_VITALS, ENEMY_HEALTH -> {
                    // Centers the 10 px bar vertically, but never higher than 4 px from the top.
                    int y = Math.max(4, bounds.height / 2 - 5);
                    bar(panel, 5, y, bounds.width - 10, 10, 0.65,
                        accent);
                }
                case MINIMAP -> {
                    panel.setColor(new Color(52, 68, 83));
                    for (int i = 0; i < 5; i++) {
                        // Boxes step by width / 6, at least 12 px, and alternate between two rows.
                        // At width 120 they sit at x = 10, 30, 50, 70, 90.
                        int x = 10 + i * Math.max(12, bounds.width / 6);
                        int y = 10 + (i % 2) * bounds.height / 3;
                        panel.drawRect(x, y, 20, 20);
                    }
                    panel.setColor(accent);
                    panel.fillOval(bounds.width / 2 - 3, bounds.height / 2 - 3, 6, 6);
                }
                case NOTIFICATIONS -> {
                    panel.drawString(text.apply("hud.preview.reward"), 10, 20);
                    panel.setFont(new Font("Arial", Font.PLAIN, 12));
                    panel.drawString(text.apply("hud.preview.rewardBody"), 10, 40);
                    panel.setColor(accent);
                    // The outline stops 5 px short of the bottom, and is never taller than 54 px.
                    panel.drawRoundRect(5, 3, Math.max(1, bounds.width - 10),
                        Math.min(54, bounds.height - 5), 8, 8);
                }
                case PROFILER_GRAPH -> {
                    panel.setColor(accent);
                    for (int x = 1; x < bounds.width; x += 5) {
                        // Segments start every 5 px, with heights offset by x mod 19, giving a
                        // sawtooth. For example, x = 16 runs from offset 16 down to 2.
                        panel.drawLine(x - 1, bounds.height / 2 + x % 19, x + 4,
                            bounds.height / 2 + (x + 5) % 19);
                    }
                }
                case PARTY -> {
                    for (int display = 0; display < 4; display++) {
                        // Each row is at least 18 px, so four rows can exceed a short panel and
                        // are clipped. Bar fills drop from 0.9 to 0.45.
                        int rowHeight = Math.max(18, bounds.height / 4);
                        int y = display * rowHeight;
                        panel.setColor(Color.WHITE);
                        panel.drawString("P" + (display + 1), 6, y + 13);
                        bar(panel, 30, y + 3, bounds.width - 40, 9,
                            0.9 - display * 0.15, accent);
                    }
                }
                case SKILL_BAR -> icons(panel, bounds.width, bounds.height, 6, accent, true);
                default -> {
                    // Label first, then a progress line and bar when the height allows.
                    panel.drawString(label, 7, Math.min(16, bounds.height - 2));
                    if (bounds.height > 35) {
                        panel.setFont(new Font("Arial", Font.PLAIN, 12));
                        panel.drawString(text.apply("hud.preview.progress"), 7, 33);
                    }
                    if (bounds.height > 52) {
                        bar(panel, 7, 43, bounds.width - 14, 7, 0.6, accent);
                    }
                }
            }
        } finally {
            panel.dispose();
        }
    }

    private static void bar(Graphics2D graphics, int x, int y, int width,
                            int height, double fill, Color color) {
        graphics.setColor(new Color(41, 52, 66));
        // A negative width clamps to 0. The fill truncates, so width 100 at 0.65 fills 65 px.
        graphics.fillRect(x, y, Math.max(0, width), height);
        graphics.setColor(color);
        graphics.fillRect(x, y, Math.max(0, (int) (width * fill)), height);
    }

    private static void icons(Graphics2D graphics, int width, int height, int count,
                              Color accent, boolean number) {
        // Icons are laid along the longer axis. Each icon is its slot minus 3, limited by the
        // short side minus 4, and kept within 4..34. For 200 by 40 with 4 icons: slot 50, size 34.
        boolean vertical = height > width;
        int slot = Math.max(1, (vertical ? height : width) / count);
        int size = Math.max(4, Math.min(34, Math.min(slot - 3,
            (vertical ? width : height) - 4)));
        for (int i = 0; i < count; i++) {
            int x = vertical ? 2 : 2 + i * slot;
            int y = vertical ? 2 + i * slot : 2;
            graphics.setColor(accent);
            graphics.drawRoundRect(x, y, size, size, 4, 4);
            graphics.fillOval(x + size / 3, y + size / 3, Math.max(2, size / 3),
                Math.max(2, size / 3));
            if (number) {
                graphics.setColor(Color.WHITE);
                // Numbers the icons 1 to count near their lower-left corners.
                graphics.drawString(Integer.toString(i + 1), x + 3, y + size - 2);
            }
        }
    }
}
