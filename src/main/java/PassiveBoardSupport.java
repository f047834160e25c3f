/*
 * Static helpers for the passive skill board: they draw role-specific trace frames on detail
 * cards, labels and availability badges. They also derive aura tuning values from a balance
 * definition and a pair count, pick region colors, and compute hit-test rectangles and viewport
 * culling. One pair of helpers packs a node index and port into a single int for click handling.
 * The aura bonuses apply only to the TRIANGLE path or primitive, so other shapes keep their
 * configured values. Apart from drawDetailFrame, which works on a copy, the drawing helpers leave
 * their font, color and stroke set on the caller's Graphics2D.
 */
import dev.branolio.ui.UiTheme;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.Locale;

final class PassiveBoardSupport {
    /**
     * BasicStroke is immutable, so this single 1-pixel instance serves every frame drawn.
     */
    private static final BasicStroke DETAIL_TRACE_STROKE = new BasicStroke(1f);

    private PassiveBoardSupport() {
    }

    static void drawDetailFrame(Graphics2D g, Rectangle rect, PassiveNodeRole role, Color glow) {
        // Cards smaller than 120x64 get no frame, because the fixed 64-pixel trace runs and the
        // 48-pixel left ornaments would not fit.
        if (rect.width < 120 || rect.height < 64) {
            return;
        }
        // Drawing goes to a copy so the clip, stroke and color do not leak into the caller's
        // Graphics2D; the finally block disposes it even if drawing throws.
        Graphics2D frame = (Graphics2D) g.create();
        try {
                frame.clip(rect);
                frame.setStroke(DETAIL_TRACE_STROKE);
                frame.setColor(UiTheme.withAlpha(glow, 170));
                // Insets are 5 pixels from the left and top and 6 from the right and bottom edges,
                // because x + width - 1 is the last pixel; e.g. x 10 and width 200 give left 15
                // and right 204.
                int left = rect.x + 5;
                int right = rect.x + rect.width - 6;
                int top = rect.y + 5;
                int bottom = rect.y + rect.height - 6;
                // The top and bottom traces mirror each other, each 52 pixels long with a 4-pixel
                // pad at the end nearest its corner.
                frame.drawLine(left + 12, top, left + 64, top);
                frame.drawRect(left + 8, top - 2, 4, 4);
                frame.drawLine(right - 64, bottom, right - 12, bottom);
                frame.drawRect(right - 12, bottom - 2, 4, 4);
                // Roles other than the three named here fall through to the final branch's bent
                // trace.
                if (role == PassiveNodeRole.REGION_ROOT) {
                    frame.drawLine(left, top + 16, left, top + 48);
                    frame.drawLine(left, top + 24, left + 4, top + 20);
                    frame.drawLine(left, top + 36, left + 4, top + 32);
                    frame.fillOval(left + 2, top + 17, 4, 4);
                    frame.fillOval(left + 2, top + 29, 4, 4);
                } else if (role == PassiveNodeRole.MODULE_MAJOR) {
                    // Two L-brackets; the second is shifted 4 pixels right and 4 up, giving a
                    // doubled corner.
                    for (int index = 0; index < 2; index++) {
                        int x = left + index * 4;
                        int y = bottom - index * 4;
                        frame.drawLine(x, y - 22, x, y);
                        frame.drawLine(x, y, x + 22, y);
                    }
                } else if (role == PassiveNodeRole.MODULE_SOCKET) {
                    // y takes only 18 and 38, so exactly two socket pins are drawn.
                    for (int y = 18; y <= 38; y += 20) {
                        frame.drawRect(left - 1, top + y, 4, 8);
                        frame.drawLine(left + 3, top + y + 4, left + 5, top + y + 4);
                    }
                } else {
                    // Vertical run, then a 6-pixel diagonal step, then a horizontal run to left +
                    // 30.
                    frame.drawLine(left, bottom - 24, left, bottom - 6);
                    frame.drawLine(left, bottom - 6, left + 6, bottom);
                    frame.drawLine(left + 6, bottom, left + 30, bottom);
                }
        } finally {
            frame.dispose();
        }
    }

    /**
     * Only the TRIANGLE path grows, by 5 pixels per pair; e.g. 3 pairs give +15.
     */
    static int activePassiveAuraRadiusBonus(PassiveEffectBalanceConfig.Definition definition, int pairCount) {
        return definition.path == PassiveEffectBalanceConfig.AuraPath.TRIANGLE ? pairCount * 5 : 0;
    }

    /**
     * TRIANGLE frames gain 12 alpha per pair; e.g. 3 pairs give +36.
     */
    static int activePassiveAuraFrameAlphaBonus(PassiveEffectBalanceConfig.Definition definition, int pairCount) {
        return definition.path == PassiveEffectBalanceConfig.AuraPath.TRIANGLE ? pairCount * 12 : 0;
    }

    static float passiveAuraStrokeWidth(PassiveEffectBalanceConfig.AuraPath path) {
        // The switch covers all three paths with no default; a null path throws
        // NullPointerException.
        return switch (path) {
            case SQUARE -> 1.8f;
            case CIRCLE -> 1.7f;
            case TRIANGLE -> 1.5f;
        };
    }

    /**
     * SQUARE and TRIANGLE show one mote per pair, with negative pair counts clamped to 0 and the
     * total capped at moteCount; e.g. moteCount 6 and 2 pairs give 2. CIRCLE always shows the full
     * moteCount.
     */
    static int passiveAuraMoteCount(PassiveEffectBalanceConfig.Definition definition, int pairCount) {
        return switch (definition.path) {
            case SQUARE -> Math.min(definition.moteCount, Math.max(0, pairCount));
            case CIRCLE -> definition.moteCount;
            case TRIANGLE -> Math.min(definition.moteCount, Math.max(0, pairCount));
        };
    }

    /**
     * Modulo on index alternates two sizes, or cycles three for CIRCLE; TRIANGLE also grows with
     * pairCount, e.g. moteSize 3, 2 pairs, index 5 gives 6.
     */
    static int passiveAuraMoteSize(PassiveEffectBalanceConfig.Definition definition, int index, int pairCount) {
        return switch (definition.path) {
            case SQUARE -> definition.moteSize + index % 2;
            case CIRCLE -> definition.moteSize + index % 3;
            case TRIANGLE -> definition.moteSize + pairCount + index % 2;
        };
    }

    /**
     * These checks use motePrimitive rather than path, so TRIANGLE motes brighten even on a square
     * or circle path.
     */
    static int passiveAuraMoteFillAlphaBonus(PassiveEffectBalanceConfig.Definition definition, int pairCount) {
        return definition.motePrimitive == PassiveEffectBalanceConfig.AuraPrimitive.TRIANGLE ? pairCount * 22 : 0;
    }

    static int passiveAuraMoteStrokeAlphaBonus(PassiveEffectBalanceConfig.Definition definition, int pairCount) {
        return definition.motePrimitive == PassiveEffectBalanceConfig.AuraPrimitive.TRIANGLE ? pairCount * 18 : 0;
    }

    static void drawPassiveDetailLabel(Graphics2D g, String label, int x, int y, Color color) {
        g.setFont(UiTheme.LABEL);
        g.setColor(UiTheme.withAlpha(color, 224));
        // Locale.ROOT makes the upper-casing independent of the default locale.
        g.drawString(label.toUpperCase(Locale.ROOT), x, y);
    }

    /**
     * Any region other than "triangle" or "circle" gets the green fallback; region must be
     * non-null because equals is called on it.
     */
    static Color passiveRegionBaseColor(String region) {
        if (region.equals("triangle")) {
            return new Color(245, 188, 104);
        }
        if (region.equals("circle")) {
            return new Color(112, 190, 240);
        }
        return new Color(118, 198, 170);
    }

    static Rectangle passiveAttunementChoiceBounds(Rectangle card, int index) {
        // Passing the number of color stats keeps these bounds aligned with the selector
        // renderer's layout.
        return PassiveAttunementSelectorRenderer.choiceBounds(card, index, PrimaryStat.colorValues().length);
    }

    static Rectangle passiveNodeInfoToggleBounds(Rectangle card) {
        // A 28x28 box whose right edge sits 18 pixels inside the card's right edge, 12 pixels
        // below the top.
        return new Rectangle(card.x + card.width - 46, card.y + 12, 28, 28);
    }

    static boolean isPassiveNodeVisible(Rectangle content, int nodeX, int nodeY, int nodeSize) {
        // Nodes count as visible while their box, grown by nodeSize + 26 on each side, touches the
        // content; e.g. nodeSize 20 gives halo 46, so a node at content.x - 40 still draws.
        int halo = nodeSize + 26;
        return nodeX + halo >= content.x && nodeX - halo <= content.x + content.width
                && nodeY + halo >= content.y && nodeY - halo <= content.y + content.height;
    }

    static int passivePortClickCode(int nodeIndex, int port) {
        // Base-16 packing round-trips only for ports 0..15; e.g. node 3, port 2 gives 50, which
        // decodes to 50 / 16 = 3 and 50 mod 16 = 2.
        return nodeIndex * 16 + port;
    }

    static int passivePortClickNodeIndex(int code) {
        return code / 16;
    }

    static int passivePortClickPort(int code) {
        // floorMod keeps the decoded port in 0..15.
        return Math.floorMod(code, 16);
    }

    static void drawPassiveNodeAvailabilityBadge(Graphics2D g, int centerX, int centerY, int nodeSize, boolean available) {
        if (!available) {
            return;
        }
        // The badge radius is nodeSize / 3 clamped to 6..11; e.g. nodeSize 24 gives 8.
        int size = Math.max(6, Math.min(11, nodeSize / 3));
        // The badge sits up and right of the node center by nodeSize - size / 2, at least 5; e.g.
        // 24 and 8 give 20.
        int x = centerX + Math.max(5, nodeSize - size / 2);
        int y = centerY - Math.max(5, nodeSize - size / 2);
        Color marker = UiTheme.WARNING;
        g.setColor(new Color(0, 0, 0, 150));
        // The shadow disc is 2 pixels wider on each side and its center sits 3 pixels below the
        // badge.
        g.fillOval(x - size - 2, y - size + 1, size * 2 + 4, size * 2 + 4);
        g.setColor(marker);
        g.fillOval(x - size, y - size, size * 2, size * 2);
        g.setColor(new Color(54, 40, 8));
        // The plus sign's stroke is size / 4, at least 2 pixels, and stays set on g afterwards.
        g.setStroke(new BasicStroke(Math.max(2f, size / 4f), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.drawLine(x - size / 2, y, x + size / 2, y);
        g.drawLine(x, y - size / 2, x, y + size / 2);
    }
}
