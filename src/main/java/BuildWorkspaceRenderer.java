/*
 * Draws the four-tab build navigation strip above a content rectangle, and hit-tests and cycles
 * its tabs. STATES and LABEL_KEYS are parallel arrays whose index order sets tab order, labels and
 * color identities, and it also decides which tabs show point badges: index 2 for actions and 3
 * for passives. All geometry comes from navigationBounds, so draw, stateAt and
 * pointIndicatorBounds agree for the same bounds.
 */
import dev.branolio.ui.UiControlState;
import dev.branolio.ui.UiTheme;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.util.List;

final class BuildWorkspaceRenderer {
    /**
     * Reordering requires matching changes to LABEL_KEYS, tabIdentities and the index-2/index-3
     * badge checks in draw.
     */
    private static final GameState[] STATES = {
        GameState.CHARACTER,
        GameState.GEAR,
        GameState.ACTIVE_SKILLS,
        GameState.SKILLS
    };
    private static final String[] LABEL_KEYS = {
        "workspace.build.character",
        "workspace.build.gear",
        "workspace.build.actions",
        "workspace.build.passives"
    };

    private static final int NAV_HEIGHT = 34;
    private static final int NAV_GAP = 6;
    private static final int LABEL_WIDTH = 68;
    private static final int TITLE_CLEARANCE = 12;

    private static final List<ShapeColorUiGrammar.ColorIdentity> GEAR_IDENTITIES = List.of(
        ShapeColorUiGrammar.ColorIdentity.GREEN,
        ShapeColorUiGrammar.ColorIdentity.YELLOW
    );
    private static final List<ShapeColorUiGrammar.ColorIdentity> ACTION_IDENTITIES = List.of(
        ShapeColorUiGrammar.ColorIdentity.RED,
        ShapeColorUiGrammar.ColorIdentity.BLUE
    );

    private BuildWorkspaceRenderer() {
    }

    static boolean contains(GameState state) {
        return indexOf(state) >= 0;
    }

    /**
     * 8 + 34 + 12 = 54 px: the gap and strip height that navigationBounds places above bounds.y,
     * plus clearance for a title.
     */
    static int reservedHeight() {
        return 8 + NAV_HEIGHT + TITLE_CLEARANCE;
    }

    static void draw(
        Graphics2D g,
        Rectangle bounds,
        GameState state,
        int mouseX,
        int mouseY,
        Color accent,
        ButtonChromeRenderer chrome,
        ShapeChoice shape,
        long time,
        int actionPoints,
        int passivePoints
    ) {
        Rectangle nav = navigationBounds(bounds);
        Shape backing = InterfaceBackgroundChrome.structuralShape(nav, shape, InterfaceBackgroundChrome.Layer.TITLE);
        g.setColor(UiTheme.withAlpha(UiTheme.SURFACE_LOW, 242));
        g.fill(backing);
        g.setColor(UiTheme.BORDER_SUBTLE);
        g.draw(backing);
        g.setFont(UiTheme.LABEL);
        g.setColor(UiTheme.TEXT_MUTED);
        String title = Text.t("workspace.build.title").toUpperCase();
        // The title is centered in the 68 px label area at the strip's left edge, which no tab
        // covers.
        g.drawString(title, nav.x + (LABEL_WIDTH - g.getFontMetrics().stringWidth(title)) / 2, nav.y + 22);
        for (int i = 0; i < STATES.length; i++) {
            Rectangle tab = tabBounds(bounds, i);
            // Selection wins over hover, and hover counts only while the pointer is inside that
            // tab.
            UiControlState tabState = state == STATES[i]
                ? UiControlState.SELECTED
                : tab.contains(mouseX, mouseY) ? UiControlState.HOVERED : UiControlState.IDLE;
            chrome.drawFrame(g, tab.x, tab.y, tab.width, tab.height, tabState, accent, shape);
            List<ShapeColorUiGrammar.ColorIdentity> identities = tabIdentities(i);
            // The color-identity frame sits 2 px inside the tab and appears only when hovered
            // (alpha 72) or selected (alpha 92).
            if (tabState != UiControlState.IDLE) {
                ShapeColorUiGrammar.drawFrame(
                    g,
                    new Rectangle(tab.x + 2, tab.y + 2, tab.width - 4, tab.height - 4),
                    shape,
                    identities,
                    accent,
                    tabState == UiControlState.SELECTED ? 92 : 72
                );
            }
            GeometricStateRenderer.draw(g, tab, tabState, shape, accent, time);
            g.setFont(UiTheme.CONTROL);
            g.setColor(state == STATES[i] ? UiTheme.TEXT_PRIMARY : UiTheme.TEXT_SECONDARY);
            String label = Text.t(LABEL_KEYS[i]);
            g.drawString(label, tab.x + (tab.width - g.getFontMetrics().stringWidth(label)) / 2, tab.y + 22);
            // Badges exist only for the actions and passives tabs, and are hidden on the tab
            // currently open.
            int pending = i == 2 ? actionPoints : i == 3 ? passivePoints : 0;
            if (pending > 0 && state != STATES[i]) {
                drawPointIndicator(g, pointIndicatorBounds(bounds, i), pending, i == 2 ? new Color(111, 224, 255) : new Color(247, 205, 92));
            }
        }
    }

    static Rectangle pointIndicatorBounds(Rectangle bounds, int index) {
        Rectangle tab = tabBounds(bounds, index);
        // A 20×20 badge at the tab's top-right, raised 5 px so it overhangs the strip's upper
        // edge.
        return new Rectangle(tab.x + tab.width - 22, tab.y - 5, 20, 20);
    }

    private static void drawPointIndicator(Graphics2D g, Rectangle bounds, int count, Color color) {
        g.setColor(new Color(3, 7, 12, 230));
        g.fillOval(bounds.x - 2, bounds.y - 2, bounds.width + 4, bounds.height + 4);
        g.setColor(color);
        g.fillOval(bounds.x, bounds.y, bounds.width, bounds.height);
        g.setColor(new Color(255, 255, 255, 190));
        g.drawOval(bounds.x, bounds.y, bounds.width, bounds.height);
        // Counts above 99 show as "99+" in an 8 pt font. Shorter text uses 10 pt.
        String text = count > 99 ? "99+" : Integer.toString(count);
        Font old = g.getFont();
        g.setFont(UiTheme.scaledFont(new Font("Arial", Font.BOLD, text.length() > 2 ? 8 : 10)));
        g.setColor(new Color(5, 9, 14));
        g.drawString(text, bounds.x + (bounds.width - g.getFontMetrics().stringWidth(text)) / 2, bounds.y + 14);
        g.setFont(old);
    }

    static GameState stateAt(Rectangle bounds, int x, int y) {
        for (int i = 0; i < STATES.length; i++) {
            if (tabBounds(bounds, i).contains(x, y)) {
                return STATES[i];
            }
        }
        // Returns null outside every tab, including inside the title label area.
        return null;
    }

    static GameState adjacent(GameState current, int direction) {
        int index = indexOf(current);
        if (index < 0) {
            // A state not in the strip comes back unchanged, so cycling from elsewhere does
            // nothing.
            return current;
        }
        int step = Integer.signum(direction);
        // signum ignores the step size, so ±3 moves one tab and 0 stays put. floorMod wraps, so
        // index 0 with -1 gives 3.
        int next = Math.floorMod(index + step, STATES.length);
        return STATES[next];
    }

    private static Rectangle navigationBounds(Rectangle bounds) {
        // The width is capped at 720 and leaves at least a 16 px margin on each side. The strip is
        // centered and sits NAV_HEIGHT + 8 above bounds.y.
        int width = Math.min(720, bounds.width - 32);
        return new Rectangle(bounds.x + (bounds.width - width) / 2, bounds.y - NAV_HEIGHT - 8, width, NAV_HEIGHT);
    }

    private static Rectangle tabBounds(Rectangle bounds, int index) {
        Rectangle nav = navigationBounds(bounds);
        // For a 720 px strip: (720 − 68 − 8 − 18) / 4 = 156 after integer division. Tab i starts
        // at nav.x + 76 + i × 162, and the last tab starts at nav.x + 562 and stretches to 158 px
        // to absorb the remainder.
        int tabWidth = (nav.width - LABEL_WIDTH - 8 - NAV_GAP * (STATES.length - 1)) / STATES.length;
        int x = nav.x + LABEL_WIDTH + 8 + index * (tabWidth + NAV_GAP);
        if (index == STATES.length - 1) {
            tabWidth = nav.x + nav.width - x;
        }
        return new Rectangle(x, nav.y, tabWidth, NAV_HEIGHT);
    }

    private static int indexOf(GameState state) {
        for (int i = 0; i < STATES.length; i++) {
            if (STATES[i] == state) {
                return i;
            }
        }
        return -1;
    }

    private static List<ShapeColorUiGrammar.ColorIdentity> tabIdentities(int index) {
        return switch (index) {
            case 0 -> ShapeColorUiGrammar.allColors();
            case 1 -> GEAR_IDENTITIES;
            case 2 -> ACTION_IDENTITIES;
            // Index 3, the passives tab, and any other index reuse the gear identities.
            default -> GEAR_IDENTITIES;
        };
    }
}
