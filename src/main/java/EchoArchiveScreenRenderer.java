/*
 * Draws the echo archive screen by calling back into a Source for the shared panel chrome and
 * filling the inner area with one of two tab views. It also paints a separate overview card with a
 * progress ring and wrapped help text. draw fixes the paint order so later layers sit on top:
 * overlay, title, tinted card, tabs, tab content, then the footer hint.
 */
import dev.branolio.ui.UiTheme;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.text.AttributedString;

final class EchoArchiveScreenRenderer {
    interface Source {
        void drawOverlay(Graphics2D g);

        void drawPanelTitle(Graphics2D g, String title);

        Rectangle panelBounds();

        void drawSoftInfoCard(Graphics2D g, int x, int y, int width, int height, Color color);

        void drawTabs(Graphics2D g, Rectangle panel);

        Rectangle innerPanelBounds(Rectangle panel);

        int selectedTab();

        void drawChromaLedger(Graphics2D g, Rectangle inner);

        void drawPortalRecords(Graphics2D g, Rectangle inner);

        void drawFooterHint(Graphics2D g, String hint, int y);

        int panelFooterY();
    }

    void draw(Graphics2D g, Source source) {
        source.drawOverlay(g);
        source.drawPanelTitle(g, Text.t("panel.echoArchive"));
        Rectangle panel = source.panelBounds();
        source.drawSoftInfoCard(g, panel.x, panel.y, panel.width, panel.height, new Color(132, 231, 188));
        source.drawTabs(g, panel);
        Rectangle inner = source.innerPanelBounds(panel);
        // Tab index 1 shows the chroma ledger; every other index, including 0, shows portal
        // records.
        if (source.selectedTab() == 1) {
            source.drawChromaLedger(g, inner);
        } else {
            source.drawPortalRecords(g, inner);
        }
        source.drawFooterHint(g, Text.t("archive.footer"), source.panelFooterY());
    }

    /**
     * Works on a copy of the graphics context, so the clip, stroke, color and font set here are
     * dropped by dispose and do not reach the caller.
     */
    static void drawOverview(Graphics2D g, Rectangle panel, int unlocked, int maxDepth) {
        Graphics2D card = (Graphics2D) g.create();
        try {
            // The left column is 220 wide, starts 18 in and 82 down, and ends 18 above the panel
            // bottom; the clip keeps all drawing inside it.
            Rectangle left = new Rectangle(panel.x + 18, panel.y + 82, 220, panel.height - 100);
            card.clip(left);

            Color accent = UiTheme.WARNING;
            UiVisualLanguage.drawPanel(card, left, UiVisualLanguage.Role.INFORMATION, accent);

            int ringSize = 116;
            int ringX = left.x + (left.width - ringSize) / 2;
            int ringY = left.y + 42;
            card.setStroke(new BasicStroke(10f));
            card.setColor(UiTheme.BORDER_SUBTLE);
            card.drawOval(ringX, ringY, ringSize, ringSize);
            card.setColor(accent);
            // Converts the unlocked fraction to degrees; for example 3 of 12 gives 90. Math.max
            // turns a maxDepth of 0 into 1 to avoid dividing by zero.
            int arc = (int) Math.round(360.0 * unlocked / Math.max(1, maxDepth));
            // Starts at 12 o'clock (90 degrees) and uses a negative extent, so progress sweeps
            // clockwise.
            card.drawArc(ringX, ringY, ringSize, ringSize, 90, -arc);
            PresentationSupport.drawCenteredText(card, unlocked + " / " + maxDepth, ringY + 66, UiTheme.HEADING, UiTheme.TEXT_PRIMARY, left.x, left.width);
            PresentationSupport.drawCenteredText(card, Text.t("archive.overview.depths"), ringY + 152, UiTheme.LABEL, UiTheme.TEXT_SECONDARY, left.x, left.width);
            card.setFont(UiTheme.BODY);
            String help = Text.t("archive.overview.help");
            AttributedString text = new AttributedString(help);
            text.addAttribute(TextAttribute.FONT, card.getFont());
            LineBreakMeasurer measurer = new LineBreakMeasurer(text.getIterator(), card.getFontRenderContext());
            float y = ringY + ringSize + 68;
            // Breaks the help text into lines up to left.width - 32 (188 pixels) wide. y advances
            // by each line's ascent, then by its descent, leading and 4 more pixels.
            while (measurer.getPosition() < help.length()) {
                TextLayout layout = measurer.nextLayout(left.width - 32);
                y += layout.getAscent();
                // Stops before any line whose descent would pass 16 pixels above the card bottom,
                // so text that does not fit is dropped whole rather than cut mid-line.
                if (y + layout.getDescent() > left.y + left.height - 16) {
                    break;
                }
                layout.draw(card, left.x + 16, y);
                y += layout.getDescent() + layout.getLeading() + 4f;
            }
        } finally {
            card.dispose();
        }
    }
}
