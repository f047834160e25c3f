/*
 * Lays out and draws the portal draft header: three text lines, four stat chips and a readiness
 * line, plus optional pathway rows and two-column modifier rows. The bounds methods are pure
 * geometry computed from the panel or area rectangle. Most drawing methods work on a copy of the
 * graphics that is disposed in finally, so the caller's clip, font and colour are left as they
 * were. The draft overload is the exception: it paints the translucent background on the caller's
 * graphics before handing off to the copying overload.
 */
import dev.branolio.ui.UiTheme;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;

/** Draws the portal draft header and its modifier rows. */
final class PartyPortalDraftHeaderRenderer {
    /**
     * Offset from the panel top where modifier rows begin when no pathways are shown.
     */
    static final int CONTENT_TOP = 160;
    /**
     * Offset from the panel top where modifier rows begin when the pathway list takes the space
     * above them.
     */
    static final int MODIFIERS_WITH_ROUTES_TOP = 356;

    /** Lays modifiers out in two columns, starting below the routes when they are shown. */
    static Rectangle modifierBounds(Rectangle panel, int index, int count, boolean routesShown) {
        int top = routesShown ? MODIFIERS_WITH_ROUTES_TOP : CONTENT_TOP;
        // Rows are ceil(count / 2) with at least one; for example, panel height 600, no routes and
        // 6 modifiers gives 3 rows of min(37, 376 / 3) = 37px.
        int rows = Math.max(1, (count + 1) / 2);
        int rowHeight = Math.min(37, (panel.height - 64 - top) / rows);
        int rowWidth = (panel.width - 64) / 2;
        // Even indexes go in the left column and odd ones in the right, 10px apart; index 3 lands
        // in row 1, right column. Each row rectangle is 7px shorter than its row pitch, leaving a
        // gap below it.
        return new Rectangle(panel.x + 22 + (index % 2) * (rowWidth + 10),
            panel.y + top + (index / 2) * rowHeight, rowWidth, rowHeight - 7);
    }

    /** Shows the player's owned supply and the amount committed by the current draft. */
    static void drawModifier(Graphics2D graphics, Rectangle bounds, MapModifierCatalog.Entry entry,
        int owned, int applied, boolean selected) {
        // Drawing on a copy keeps the clip and colours from leaking to the caller; finally
        // disposes it even if text lookup throws.
        Graphics2D g = (Graphics2D) graphics.create();
        try {
            g.clip(bounds);
            // The selected highlight appears only when the player owns at least one.
            g.setColor(selected && owned > 0 ? UiTheme.SURFACE_SELECTED : UiTheme.SURFACE_LOW);
            g.fillRoundRect(bounds.x, bounds.y, bounds.width, bounds.height, 6, 6);
            // The border takes the entry's colour only once the draft has applied at least one.
            g.setColor(applied > 0 ? entry.color : UiTheme.BORDER_NEUTRAL);
            g.drawRoundRect(bounds.x, bounds.y, bounds.width - 1, bounds.height - 1, 6, 6);
            g.setFont(UiTheme.LABEL);
            String appliedText = Text.f("party.portal.appliedCount", applied);
            String ownedText = Text.f("party.portal.ownedCount", owned);
            // Each badge is its text width plus 14px, which gives 7px of padding on each side.
            int appliedWidth = g.getFontMetrics().stringWidth(appliedText) + 14;
            int ownedWidth = g.getFontMetrics().stringWidth(ownedText) + 14;
            // Centres the text block vertically: half of the row's spare height above the font
            // height, plus the ascent to reach the baseline.
            int textY = bounds.y + (bounds.height - g.getFontMetrics().getHeight()) / 2
                + g.getFontMetrics().getAscent();
            // The applied badge is right-aligned 5px from the edge, the owned count sits just to
            // its left, and the label gets what remains minus 22px.
            int appliedX = bounds.x + bounds.width - appliedWidth - 5;
            g.setColor(applied > 0 ? UiTheme.tintedRaisedSurface(entry.color, 0.20, 255) : UiTheme.SURFACE);
            g.fillRoundRect(appliedX, bounds.y + 3, appliedWidth, bounds.height - 6, 4, 4);
            g.setColor(applied > 0 ? entry.color : UiTheme.TEXT_MUTED);
            g.drawString(appliedText, appliedX + 7, textY);
            g.setColor(owned > 0 ? UiTheme.TEXT_SECONDARY : UiTheme.TEXT_MUTED);
            g.drawString(ownedText, appliedX - ownedWidth + 7, textY);
            // The label is dimmed to the disabled colour only when nothing is owned or applied.
            g.setColor(owned > 0 || applied > 0 ? UiTheme.TEXT_PRIMARY : UiTheme.TEXT_DISABLED);
            g.drawString(PresentationSupport.fitText(g, entry.label(),
                bounds.width - appliedWidth - ownedWidth - 22), bounds.x + 9, textY);
        } finally {
            g.dispose();
        }
    }

    static Rectangle chipBounds(Rectangle panel, int index) {
        int gap = 8;
        // Four equal chips across the panel, with 22px margins on each side and three 8px gaps,
        // under the attempt's Details button (PortalAttemptPreviewRenderer.detailsButton, y 102-130).
        int width = (panel.width - 44 - gap * 3) / 4;
        // For a 600px panel each chip is (600 − 44 − 24) / 4 = 133px wide; chip 3 starts at x +
        // 445 and ends at x + 578, which is the 22px right margin.
        return new Rectangle(panel.x + 22 + index * (width + gap), panel.y + 136, width, 26);
    }

    /**
     * The portal screen's party header for a draft (the host's own or a guest's copy from the host's
     * world): its pathway, destination, risk and reward, and the party's readiness line.
     */
    static void draw(Graphics2D g, Rectangle panel, PartyPortalDraftService.View draft, String readiness) {
        // The background is painted on the caller's graphics itself, with alpha 220.
        g.setColor(UiTheme.withAlpha(UiTheme.SURFACE, 220));
        g.fillRoundRect(panel.x, panel.y, panel.width, panel.height, 12, 12);
        MapItemStack portal = draft.portal();
        // Risk and reward use one less than the base depth, but never below 1; base depth 5 gives
        // 4, and 0 or 1 gives 1.
        int depth = Math.max(1, portal.baseDepth - 1);
        // The pathway title is used only when the draft offers more than one route. The readiness
        // string becomes the third text line.
        draw(g, panel, draft.color(), Text.t(draft.routes().size() > 1 ? "party.portal.pathwayTitle" : "party.portal.title"),
            Text.f("party.portal.destination", portal.destinationName, portal.baseDepth), readiness,
            PortalService.risk(portal, depth), PortalService.reward(portal, depth),
            draft.builtInModifierTotal(), draft.contributedModifierTotal());
    }

    /** One row a pathway of a draft that offers several, in the area under the header. */
    static Rectangle routeBounds(Rectangle area, int index, int count) {
        // Row pitch is the area height split by the row count, capped at 32px; count 0 is guarded
        // to avoid division by zero. For example, a 100px area with 4 rows gives 25px pitch and
        // 23px rows.
        int rowHeight = Math.min(32, area.height / Math.max(1, count));
        return new Rectangle(area.x + 8, area.y + index * rowHeight, area.width - 16, rowHeight - 2);
    }

    /** The draft's pathways, the selected one outlined in the draft's colour. */
    static void drawRoutes(Graphics2D graphics, Rectangle area, PartyPortalDraftService.View draft) {
        Graphics2D g = (Graphics2D) graphics.create();
        try {
            g.setFont(UiTheme.CAPTION);
            for (int index = 0; index < draft.routes().size(); index++) {
                var route = draft.routes().get(index);
                Rectangle row = routeBounds(area, index, draft.routes().size());
                // A row is drawn as selected when its option id equals the draft's selected route
                // id.
                boolean selected = route.optionId().equals(draft.selectedRouteId());
                g.setColor(selected ? UiTheme.SURFACE_SELECTED : UiTheme.SURFACE_LOW);
                g.fillRoundRect(row.x, row.y, row.width, row.height, 6, 6);
                g.setColor(selected ? draft.color() : UiTheme.BORDER_NEUTRAL);
                g.drawRoundRect(row.x, row.y, row.width - 1, row.height - 1, 6, 6);
                g.setColor(selected ? UiTheme.TEXT_PRIMARY : UiTheme.TEXT_SECONDARY);
                // Same vertical centring as the modifier rows, using this row's height.
                int textY = row.y + (row.height - g.getFontMetrics().getHeight()) / 2 + g.getFontMetrics().getAscent();
                g.drawString(PresentationSupport.fitText(g, Text.f("party.portal.route", route.label(), route.progress(),
                    route.milestoneTarget(), route.dangerRating(), route.rewardRating()), row.width - 16), row.x + 8, textY);
            }
        } finally {
            g.dispose();
        }
    }

    static void draw(Graphics2D graphics, Rectangle panel, Color color, String axis,
        String route, String outcome, int risk, int reward, int supplied, int committed) {
        Graphics2D g = (Graphics2D) graphics.create();
        try {
            // The clip keeps header text inside the header's 190px.
            g.clipRect(panel.x + 16, panel.y + 6, panel.width - 32, 180);
            g.setFont(UiTheme.HEADING);
            g.setColor(UiTheme.TEXT_PRIMARY);
            // Each of the three lines is fitted to the width minus 44px, matching the 22px side
            // margins, on baselines 33, 58 and 81.
            g.drawString(PresentationSupport.fitText(g, axis, panel.width - 44), panel.x + 22, panel.y + 33);
            g.setFont(UiTheme.BODY_STRONG);
            g.setColor(color);
            g.drawString(PresentationSupport.fitText(g, route, panel.width - 44), panel.x + 22, panel.y + 58);
            g.setFont(UiTheme.CAPTION);
            g.setColor(UiTheme.TEXT_SECONDARY);
            g.drawString(PresentationSupport.fitText(g, outcome, panel.width - 44), panel.x + 22, panel.y + 81);
            // Chip order is fixed: risk, reward, built-in total, then added total, filling indexes
            // 0 to 3 left to right.
            chip(g, chipBounds(panel, 0), Text.f("party.portal.chipRisk", risk), UiTheme.WARNING);
            chip(g, chipBounds(panel, 1), Text.f("party.portal.chipReward", reward), color);
            chip(g, chipBounds(panel, 2), Text.f("party.portal.chipBuiltIn", supplied), UiTheme.TEXT_SECONDARY);
            chip(g, chipBounds(panel, 3), Text.f("party.portal.chipAdded", committed), color);
            g.setFont(UiTheme.CAPTION);
            g.setColor(UiTheme.TEXT_SECONDARY);
            // This line is always the fixed localised readiness-reset text; it does not use any
            // parameter.
            g.drawString(PresentationSupport.fitText(g, Text.t("party.portal.readinessReset"), panel.width - 44),
                panel.x + 22, panel.y + 180);
        } finally {
            g.dispose();
        }
    }

    private static void chip(Graphics2D g, Rectangle bounds, String text, Color color) {
        // Sets colour and font on the graphics it is given; the caller here passes its disposable
        // copy.
        g.setColor(UiTheme.SURFACE_LOW);
        g.fillRoundRect(bounds.x, bounds.y, bounds.width, bounds.height, 6, 6);
        g.setColor(color);
        g.drawRoundRect(bounds.x, bounds.y, bounds.width, bounds.height, 6, 6);
        // A 3x8 accent bar is vertically centred in the chip.
        g.fillRect(bounds.x + 7, bounds.y + bounds.height / 2 - 4, 3, 8);
        g.setFont(UiTheme.CONTROL);
        int y = bounds.y + (bounds.height - g.getFontMetrics().getHeight()) / 2
            + g.getFontMetrics().getAscent();
        // Text starts at 17px, after the bar that ends at 10px, and is fitted to the chip width
        // minus 26px.
        g.drawString(PresentationSupport.fitText(g, text, bounds.width - 26), bounds.x + 17, y);
    }
}
