/*
 * Paints shared interface surfaces in a look chosen by a role. Each entry point first resolves a
 * tint through accent, derives a Style, builds an outline with panelShape, and then fills and
 * strokes that outline on the caller's Graphics2D. drawPanel adds a drop shadow, a vertical
 * gradient and a role cue. drawCard takes its surface blend and border from the control-state
 * treatment, and drawSectionHeader places a small card badge holding fitted, centred text. Only
 * drawRoleTexture works on a copy of the graphics context; the other drawers leave their color,
 * paint, stroke and font set on g.
 */
import dev.branolio.ui.UiControlState;
import dev.branolio.ui.UiTheme;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;

/** Cohesive role-based renderer for shared UI surfaces. */
final class UiVisualLanguage {
    enum Role { NAVIGATION, INFORMATION, STORAGE, TRANSFORMATION, DECISION, PROGRESSION, LOADOUT, WARNING }

    /**
     * borderAlpha is the alpha applied to the tint when a panel outline is stroked, and radius is
     * the corner arc used for rounded outlines.
     */
    record Style(Color surface, Color raised, Color text, Color secondaryText, int borderAlpha, int radius) {}

    private UiVisualLanguage() {
    }

    /**
     * Surfaces and text colors come from the theme for every role. Only the border alpha (104 for
     * navigation, 142 otherwise) and the radius (4 for storage and loadout, 8 otherwise) vary by
     * role.
     */
    static Style style(Role role, Color accent) {
        Color source = accent(role, accent);
        double warmth = switch (role) {
            case NAVIGATION -> 0.035;
            case INFORMATION -> 0.05;
            case STORAGE -> 0.055;
            case DECISION -> 0.075;
            case LOADOUT -> 0.07;
            case TRANSFORMATION -> 0.11;
            case PROGRESSION -> 0.09;
            case WARNING -> 0.13;
        };
        Color surface = UiTheme.SURFACE;
        Color raised = UiTheme.SURFACE_RAISED;
        int border = role == Role.NAVIGATION ? 104 : 142;
        int radius = role == Role.STORAGE || role == Role.LOADOUT ? 4 : 8;
        return new Style(surface, raised,
                UiTheme.TEXT_PRIMARY, UiTheme.TEXT_SECONDARY, border, radius);
    }

    /**
     * A supplied color goes through the accessibility adjustment. With null, navigation,
     * information, storage, decision and loadout fall back to secondary text, transformation to
     * warning, progression to positive, and warning to danger.
     */
    static Color accent(Role role, Color color) {
        return color != null ? AccessibilitySettings.accessibleColor(color) : switch (role) {
            case NAVIGATION, INFORMATION, STORAGE, DECISION, LOADOUT -> UiTheme.TEXT_SECONDARY;
            case TRANSFORMATION -> UiTheme.WARNING;
            case PROGRESSION -> UiTheme.POSITIVE;
            case WARNING -> UiTheme.DANGER;
        };
    }

    static void drawPanel(Graphics2D g, Rectangle r, Role role, Color accent) {
        // A null graphics or rectangle, or a zero or negative width or height, draws nothing.
        if (g == null || r == null || r.width <= 0 || r.height <= 0) return;
        Color tint = accent(role, accent);
        Style style = style(role, tint);
        Shape shape = panelShape(r, role, style.radius);
        g.setColor(UiTheme.SHADOW);
        // The shadow is the same shape offset 4 right and 6 down. The translation is undone before
        // the body fill so that the body lands exactly on r.
        g.translate(4, 6);
        g.fill(shape);
        g.translate(-4, -6);
        // The gradient runs from the surface color at the top edge to the raised color at the
        // bottom edge.
        g.setPaint(new GradientPaint(r.x, r.y, style.surface, r.x, r.y + r.height, style.raised));
        g.fill(shape);
        g.setColor(UiTheme.withAlpha(tint, style.borderAlpha));
        // Transformation and warning outlines use a 2.2 stroke; every other role uses 1.7.
        g.setStroke(new BasicStroke(role == Role.TRANSFORMATION || role == Role.WARNING ? 2.2f : 1.7f));
        g.draw(shape);
        drawRoleCue(g, r, role, tint);
    }

    /**
     * Unlike drawPanel, there is no null or size guard. The state treatment supplies the border
     * color, alpha and width, and interaction ink is drawn after the fill but before the outline,
     * so it sits beneath the border.
     */
    static void drawCard(Graphics2D g, Rectangle r, Role role, Color accent, UiControlState state) {
        Color tint = accent(role, accent);
        Style style = style(role, tint);
        InterfaceStateGrammar.Treatment treatment = InterfaceStateGrammar.resolve(state, tint);
        // The role surface is blended with the state's chassisTop color at weight 0.62, so each
        // state shifts the card body while it stays close to the theme.
        Color surface = UiTheme.mix(style.surface, treatment.chassisTop(), 0.62);
        // The radius is capped at 6, so roles whose style radius is 8 get 6. Cut-corner roles
        // ignore the radius entirely.
        Shape shape = panelShape(r, role, Math.min(style.radius, 6));
        g.setColor(surface);
        g.fill(shape);
        if (InterfaceStateGrammar.showsInteractionInk(state)) {
            InteractionInkRenderer.shared().draw(g, r, state, shape);
        }
        g.setColor(UiTheme.withAlpha(treatment.border(), treatment.borderAlpha()));
        g.setStroke(new BasicStroke(treatment.borderWidth()));
        g.draw(shape);
        InterfaceStateGrammar.drawStateCue(g, r, state, tint);
    }

    static void drawSectionHeader(Graphics2D g, Rectangle r, String text, Role role, Color accent) {
        // Convenience form that draws the badge with the STATIC state.
        drawSectionHeader(g, r, text, role, accent, UiControlState.STATIC);
    }

    static void drawSectionHeader(Graphics2D g, Rectangle r, String text, Role role, Color accent, UiControlState state) {
        Color tint = accent(role, accent);
        g.setFont(UiTheme.SUBHEADING);
        // The badge is the text width plus 34, at least 118, and at most r.width minus 24. For
        // example, text 60 wide in a 300-wide r gives max(118, 94) = 118; text 200 wide gives 234.
        int w = Math.min(r.width - 24, Math.max(118, g.getFontMetrics().stringWidth(text) + 34));
        // The 28-tall badge starts 16 in from the left and 10 above r's top, so it straddles the
        // section's top edge.
        Rectangle badge = new Rectangle(r.x + 16, r.y - 10, w, 28);
        drawCard(g, badge, role, tint, state == null ? UiControlState.STATIC : state);
        // The font is set again so that the width used for fitting and centring is measured in the
        // heading font, whatever the card drawing left on g.
        g.setFont(UiTheme.SUBHEADING);
        g.setColor(UiTheme.TEXT_PRIMARY);
        String fitted = fit(g, text, w - 16);
        // The text is fitted to the badge width minus 16 and centred horizontally, with its
        // baseline 19 below the badge top.
        g.drawString(fitted, badge.x + (badge.width - g.getFontMetrics().stringWidth(fitted)) / 2, badge.y + 19);
    }

    static void drawViewportFrame(Graphics2D g, Rectangle r, Role role, Color accent) {
        if (g == null || r == null || r.width <= 0 || r.height <= 0) return;
        Color tint = accent(role, accent);
        // A translucent 4-wide shadow ring is drawn one pixel outside r, then the tinted rim is
        // drawn on r itself.
        g.setColor(UiTheme.withAlpha(UiTheme.SHADOW, 150));
        g.setStroke(new BasicStroke(4f));
        g.drawRoundRect(r.x - 1, r.y - 1, r.width + 2, r.height + 2, 6, 6);
        g.setColor(UiTheme.withAlpha(tint, 118));
        g.setStroke(new BasicStroke(1.4f));
        g.drawRoundRect(r.x, r.y, r.width, r.height, 6, 6);
        // A faint white highlight is inset 2 pixels, with width and height kept at least 1 for
        // very small frames.
        Rectangle inner = new Rectangle(r.x + 2, r.y + 2, Math.max(1, r.width - 4), Math.max(1, r.height - 4));
        g.setColor(UiTheme.withAlpha(Color.WHITE, 28));
        g.setStroke(new BasicStroke(1f));
        g.drawRoundRect(inner.x, inner.y, inner.width, inner.height, Math.max(2, 4), Math.max(2, 4));
    }

    private static Shape panelShape(Rectangle r, Role role, int radius) {
        // Navigation, information, decision, progression and warning get rounded rectangles.
        // Storage, loadout and transformation get an octagon with 45-degree chamfers.
        if (role != Role.STORAGE && role != Role.LOADOUT && role != Role.TRANSFORMATION) {
            return new RoundRectangle2D.Double(r.x, r.y, r.width, r.height, radius, radius);
        }
        // Transformation chamfers 10 pixels and storage or loadout 7. If a side is shorter than
        // twice the cut, the chamfers cross each other.
        int cut = role == Role.TRANSFORMATION ? 10 : 7;
        Path2D path = new Path2D.Double();
        path.moveTo(r.x + cut, r.y);
        path.lineTo(r.x + r.width - cut, r.y);
        path.lineTo(r.x + r.width, r.y + cut);
        path.lineTo(r.x + r.width, r.y + r.height - cut);
        path.lineTo(r.x + r.width - cut, r.y + r.height);
        path.lineTo(r.x + cut, r.y + r.height);
        path.lineTo(r.x, r.y + r.height - cut);
        path.lineTo(r.x, r.y + cut);
        path.closePath();
        return path;
    }

    private static void drawRoleTexture(Graphics2D g, Rectangle r, Role role, Color accent) {
        // The work happens on a copy so that the clip, stroke and color never change the caller's
        // context; the copy is disposed at the end.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.clip(r);
        g2.setStroke(new BasicStroke(1f));
        // All texture lines share one faint tint, alpha 18 for navigation and 24 for every other
        // role.
        g2.setColor(UiTheme.withAlpha(accent, role == Role.NAVIGATION ? 18 : 24));
        switch (role) {
            case NAVIGATION -> drawNavigationTexture(g2, r);
            case INFORMATION -> drawInformationTexture(g2, r);
            case STORAGE -> drawStorageTexture(g2, r);
            case TRANSFORMATION -> drawTransformationTexture(g2, r);
            case DECISION -> drawDecisionTexture(g2, r);
            case PROGRESSION -> drawProgressionTexture(g2, r);
            case LOADOUT -> drawLoadoutTexture(g2, r);
            case WARNING -> drawWarningTexture(g2, r);
        }
        g2.dispose();
    }

    private static void drawStorageTexture(Graphics2D g, Rectangle r) {
        int pitch = 28;
        // The grid starts one pitch in, so no line falls on the left or top edge. A 100-wide area
        // gets lines at offsets 28, 56 and 84.
        for (int x = r.x + pitch; x < r.x + r.width; x += pitch) g.drawLine(x, r.y, x, r.y + r.height);
        for (int y = r.y + pitch; y < r.y + r.height; y += pitch) g.drawLine(r.x, y, r.x + r.width, y);
        drawRegistrationCorners(g, r, 13);
    }

    private static void drawLoadoutTexture(Graphics2D g, Rectangle r) {
        int cx = r.x + r.width / 2;
        int cy = r.y + r.height / 2;
        // The base radius is a third of the shorter side, at least 30. For 120 by 90 the radius is
        // 30, the rings are 15, 35 and 55 (step max(20, 15)), and 75 stops because it exceeds 60.
        int radius = Math.max(30, Math.min(r.width, r.height) / 3);
        for (int ring = radius / 2; ring <= radius * 2; ring += Math.max(20, radius / 2)) {
            g.drawOval(cx - ring, cy - ring, ring * 2, ring * 2);
        }
        for (int spoke = 0; spoke < 8; spoke++) {
            // Eight spokes at 45-degree steps, each 2.2 times the radius long; the clip trims them
            // to the area.
            double angle = Math.PI * spoke / 4.0;
            g.drawLine(cx, cy, cx + (int) Math.round(Math.cos(angle) * radius * 2.2),
                    cy + (int) Math.round(Math.sin(angle) * radius * 2.2));
        }
    }

    private static void drawTransformationTexture(Graphics2D g, Rectangle r) {
        int cx = r.x + r.width / 2;
        int cy = r.y + r.height / 2;
        // Rays run from points along the top and bottom edges, one pitch apart (at least 32), to
        // the centre. Three nested diamonds are then drawn at one, two and three ring pitches.
        int pitch = Math.max(32, r.width / 10);
        for (int x = r.x; x <= r.x + r.width; x += pitch) {
            g.drawLine(x, r.y, cx, cy);
            g.drawLine(x, r.y + r.height, cx, cy);
        }
        int ringPitch = Math.max(18, Math.min(r.width, r.height) / 7);
        for (int radius = ringPitch; radius <= ringPitch * 3; radius += ringPitch) {
            Path2D diamond = new Path2D.Double();
            diamond.moveTo(cx, cy - radius);
            diamond.lineTo(cx + radius, cy);
            diamond.lineTo(cx, cy + radius);
            diamond.lineTo(cx - radius, cy);
            diamond.closePath();
            g.draw(diamond);
        }
    }

    private static void drawDecisionTexture(Graphics2D g, Rectangle r) {
        int cx = r.x + r.width / 2;
        g.drawLine(cx, r.y + 8, cx, r.y + r.height - 8);
        // A chevron repeats every depth (at least 22) down the central spine. Its arms reach half
        // a width to each side, then run flat to 8 pixels from the edges.
        int depth = Math.max(22, r.height / 5);
        for (int y = r.y + depth; y < r.y + r.height; y += depth) {
            int half = Math.max(24, r.width / 7);
            g.drawLine(cx, y, cx - half, y - depth / 2);
            g.drawLine(cx, y, cx + half, y - depth / 2);
            g.drawLine(cx - half, y - depth / 2, r.x + 8, y - depth / 2);
            g.drawLine(cx + half, y - depth / 2, r.x + r.width - 8, y - depth / 2);
        }
    }

    private static void drawInformationTexture(Graphics2D g, Rectangle r) {
        // Six-pixel ticks are drawn every 44 pixels, inset 7 to 13 from each edge, with 17-long
        // corner marks.
        int pitch = 44;
        for (int x = r.x + pitch; x < r.x + r.width; x += pitch) {
            g.drawLine(x, r.y + 7, x, r.y + 13);
            g.drawLine(x, r.y + r.height - 13, x, r.y + r.height - 7);
        }
        for (int y = r.y + pitch; y < r.y + r.height; y += pitch) {
            g.drawLine(r.x + 7, y, r.x + 13, y);
            g.drawLine(r.x + r.width - 13, y, r.x + r.width - 7, y);
        }
        drawRegistrationCorners(g, r, 17);
    }

    private static void drawProgressionTexture(Graphics2D g, Rectangle r) {
        int y = r.y + r.height / 2;
        // Alternating lower (200° to 340°) and upper (20° to 160°) arcs, each shifted by half an
        // amplitude, form a wave along the middle line. The wave starts one amplitude left of r so
        // that the left edge is covered.
        int amplitude = Math.max(36, r.width / 8);
        for (int x = r.x - amplitude; x < r.x + r.width + amplitude; x += amplitude) {
            g.drawArc(x, y - amplitude / 2, amplitude, amplitude, 200, 140);
            g.drawArc(x + amplitude / 2, y - amplitude / 2, amplitude, amplitude, 20, 140);
        }
        g.drawLine(r.x + 8, y, r.x + r.width - 8, y);
    }

    private static void drawNavigationTexture(Graphics2D g, Rectangle r) {
        int y = r.y + r.height / 2;
        g.drawLine(r.x + 8, y - 6, r.x + r.width - 8, y - 6);
        g.drawLine(r.x + 8, y + 6, r.x + r.width - 8, y + 6);
        // Two rails run 6 above and below the middle line. Left-pointing chevrons sit every 42
        // pixels between them, starting 24 in.
        for (int x = r.x + 24; x < r.x + r.width; x += 42) {
            g.drawLine(x - 7, y, x, y - 6);
            g.drawLine(x - 7, y, x, y + 6);
        }
    }

    private static void drawWarningTexture(Graphics2D g, Rectangle r) {
        // 45-degree hatch lines are 22 apart. They start r.height to the left so that the
        // bottom-left corner is also striped.
        for (int x = r.x - r.height; x < r.x + r.width; x += 22) {
            g.drawLine(x, r.y + r.height, x + r.height, r.y);
        }
    }

    /**
     * Draws L-shaped marks inset 6 from each corner, each arm the given length, with both arms
     * pointing inward.
     */
    private static void drawRegistrationCorners(Graphics2D g, Rectangle r, int length) {
        g.drawLine(r.x + 6, r.y + 6, r.x + 6 + length, r.y + 6);
        g.drawLine(r.x + 6, r.y + 6, r.x + 6, r.y + 6 + length);
        g.drawLine(r.x + r.width - 6, r.y + 6, r.x + r.width - 6 - length, r.y + 6);
        g.drawLine(r.x + r.width - 6, r.y + 6, r.x + r.width - 6, r.y + 6 + length);
        g.drawLine(r.x + 6, r.y + r.height - 6, r.x + 6 + length, r.y + r.height - 6);
        g.drawLine(r.x + 6, r.y + r.height - 6, r.x + 6, r.y + r.height - 6 - length);
        g.drawLine(r.x + r.width - 6, r.y + r.height - 6, r.x + r.width - 6 - length, r.y + r.height - 6);
        g.drawLine(r.x + r.width - 6, r.y + r.height - 6, r.x + r.width - 6, r.y + r.height - 6 - length);
    }

    private static void drawRoleCue(Graphics2D g, Rectangle r, Role role, Color accent) {
        // Role markers are drawn at alpha 190. Roles not matched below get no cue.
        g.setColor(UiTheme.withAlpha(accent, 190));
        if (role == Role.TRANSFORMATION) {
            // Transformation bars are 3 tall and max(12, width/7) wide, top-left and mirrored at
            // bottom-right.
            g.fillRect(r.x + 10, r.y + 5, Math.max(12, r.width / 7), 3);
            g.fillRect(r.x + r.width - 10 - Math.max(12, r.width / 7), r.y + r.height - 8, Math.max(12, r.width / 7), 3);
        } else if (role == Role.STORAGE) {
            int size = 4;
            g.fillRect(r.x + 7, r.y + 7, size, size);
            // The right square starts 11 in, so its 4-pixel body ends 7 from the edge, mirroring
            // the left one.
            g.fillRect(r.x + r.width - 11, r.y + 7, size, size);
        } else if (role == Role.LOADOUT) {
            int cx = r.x + r.width / 2;
            g.drawLine(cx - 16, r.y + 4, cx + 16, r.y + 4);
        } else if (role == Role.WARNING) {
            g.fillRect(r.x, r.y, 4, r.height);
        }
    }

    /**
     * Null becomes empty. Text that fits is returned as is. Otherwise characters are dropped from
     * the end until the text plus "..." fits; if nothing fits, only "..." is returned, even when
     * that alone is wider than width.
     */
    private static String fit(Graphics2D g, String value, int width) {
        String fitted = value == null ? "" : value;
        if (g.getFontMetrics().stringWidth(fitted) <= width) return fitted;
        String ellipsis = "...";
        while (!fitted.isEmpty() && g.getFontMetrics().stringWidth(fitted + ellipsis) > width) {
            fitted = fitted.substring(0, fitted.length() - 1);
        }
        return fitted + ellipsis;
    }
}
