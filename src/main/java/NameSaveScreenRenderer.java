/*
 * Paints the save-naming overlay: a centred panel with headings, five recap cards, the name input
 * box with a blinking cursor, the names already in use, and a footer that turns into an error
 * message. Every piece of state and the shared text helpers come through Source, so the renderer
 * holds no fields and only reads. The overlay is drawn first so that everything after it paints on
 * top. The input box takes its bounds from Source rather than from the panel computed here, so its
 * placement is independent of the panel size.
 */
import dev.branolio.ui.UiTheme;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.List;
import java.util.Locale;

final class NameSaveScreenRenderer {
	interface Source {
		void drawOverlay(Graphics2D g);
		Rectangle overlayContentBounds();
		void drawCenteredText(Graphics2D g, String text, int y, Font font, Color color, int x, int width);
		void drawWrappedText(Graphics2D g, String text, int x, int y, int width, int maxLines, int lineHeight);
		Rectangle inputBounds();
		boolean hasError();
		boolean hasNameConflict();
		String pendingName();
		List<String> existingNames();
		boolean cursorVisible();
		String fitText(Graphics2D g, String text, int width);
		FirstRecursionSummary summary();
		String versionLabel();
	}

	void draw(Graphics2D g, Source s) {
		s.drawOverlay(g);
		Rectangle content = s.overlayContentBounds();
		// The panel is capped at 900x640 and otherwise leaves 90 px on each side and 40 px above
		// and below. Content of 1280x720 gives 900x640, and content of 800x600 gives 620x520.
		int panelW = Math.min(900, content.width - 180), panelH = Math.min(640, content.height - 80);
		// Centres the panel in the content rectangle by offsetting half the content size minus
		// half the panel size.
		int panelX = content.x + content.width / 2 - panelW / 2, panelY = content.y + content.height / 2 - panelH / 2;
		g.setColor(UiTheme.SURFACE); g.fillRoundRect(panelX, panelY, panelW, panelH, 8, 8);
		g.setColor(UiTheme.ACCENT); g.setStroke(new BasicStroke(3f)); g.drawRoundRect(panelX, panelY, panelW, panelH, 8, 8);
		s.drawCenteredText(g, Text.t("save.name.title"), panelY + 48, UiTheme.scaledFont(new Font("Arial", Font.BOLD, 28)), UiTheme.TEXT_PRIMARY, panelX, panelW);
		s.drawCenteredText(g, Text.t("save.name.warden"), panelY + 88, UiTheme.scaledFont(new Font("Arial", Font.BOLD, 17)), UiTheme.TEXT_SECONDARY, panelX, panelW);
		s.drawCenteredText(g, Text.t("save.name.motion"), panelY + 116, UiTheme.scaledFont(new Font("Arial", Font.BOLD, 18)), UiTheme.POSITIVE, panelX, panelW);
		s.drawCenteredText(g, Text.t("save.name.continues"), panelY + 150, UiTheme.scaledFont(new Font("Arial", Font.BOLD, 16)), UiTheme.TEXT_PRIMARY, panelX, panelW);
		FirstRecursionSummary summary = s.summary();
		// Five cards share the width left after 44 px margins on both sides and four 10 px gaps. A
		// 900 px panel gives (900 - 88 - 40) / 5 = 154 px per card. Card i starts at panelX + 44 +
		// i * (cardW + gap).
		int cardsY = panelY + 188, gap = 10, cardW = (panelW - 88 - gap * 4) / 5;
		drawSummaryCard(g, panelX + 44, cardsY, cardW, Text.t("save.name.level"), Integer.toString(summary.level()), UiTheme.POSITIVE);
		drawSummaryCard(g, panelX + 44 + (cardW + gap), cardsY, cardW, Text.t("save.name.bestRank"), summary.bestRank(), new Color(247, 205, 92));
		drawSummaryCard(g, panelX + 44 + (cardW + gap) * 2, cardsY, cardW, Text.t("save.name.bestScore"), String.format("%,d", summary.bestScore()), new Color(111, 198, 255));
		drawSummaryCard(g, panelX + 44 + (cardW + gap) * 3, cardsY, cardW, Text.t("save.name.colorSaved"), summary.preservedColorPercent() + "%", new Color(223, 142, 255));
		drawSummaryCard(g, panelX + 44 + (cardW + gap) * 4, cardsY, cardW, Text.t("save.name.nodes"), Integer.toString(summary.stabilizedNodes()), UiTheme.POSITIVE);

		Rectangle input = s.inputBounds();
		g.setColor(UiTheme.SURFACE_LOW); g.fillRoundRect(input.x, input.y, input.width, input.height, 8, 8);
		g.setColor(s.hasError() ? UiTheme.DANGER : UiTheme.ACCENT); g.setStroke(new BasicStroke(2f)); g.drawRoundRect(input.x, input.y, input.width, input.height, 8, 8);
		// The pipe is appended only while cursorVisible is true, so the caret blinks as that flag
		// toggles between frames.
		String display = s.pendingName() + (s.cursorVisible() ? "|" : "");
		g.setFont(UiTheme.scaledFont(new Font("Arial", Font.BOLD, 22))); g.setColor(UiTheme.TEXT_PRIMARY);
		// fitText trims the text to the box width minus 14 px of padding on each side, so a long
		// name cannot spill past the border.
		g.drawString(s.fitText(g, display, input.width - 28), input.x + 14, input.y + 34);
		List<String> names = s.existingNames();
		// The line appears only when at least one name exists. The joined list is fitted to panelW
		// - 150 before it goes into the localised message.
		if (!names.isEmpty()) {
			s.drawCenteredText(g, Text.f("save.name.existing", s.fitText(g, String.join("  ·  ", names), panelW - 150)), input.y + input.height + 34,
				UiTheme.scaledFont(new Font("Arial", Font.BOLD, 13)), UiTheme.TEXT_MUTED, panelX + 40, panelW - 80);
		}
		// The duplicate-name text is chosen only when hasError is true. Without an error,
		// hasNameConflict is ignored and the normal footer is shown.
		String footer = s.hasError() ? Text.t(s.hasNameConflict() ? "save.name.duplicate" : "save.name.error") : Text.t("save.name.footer");
		s.drawCenteredText(g, footer, panelY + panelH - 36, UiTheme.scaledFont(new Font("Arial", Font.BOLD, 15)), s.hasError() ? UiTheme.DANGER : UiTheme.TEXT_SECONDARY, panelX + 30, panelW - 60);
		g.setFont(UiTheme.scaledFont(new Font("Arial", Font.BOLD, 11))); g.setColor(UiTheme.TEXT_MUTED);
		g.drawString(Text.t("save.name.thanks") + "  ·  " + s.versionLabel(), panelX + 20, panelY + panelH - 14);
	}

	/**
	 * Cards are a fixed 82 px tall. The border reuses the value colour at alpha 135 of 255, so it
	 * reads softer than the value text. Labels are upper-cased with Locale.ROOT, so their casing
	 * does not depend on the user's locale.
	 */
	private void drawSummaryCard(Graphics2D g, int x, int y, int width, String label, String value, Color color) {
		g.setColor(UiTheme.SURFACE_RAISED);
		g.fillRoundRect(x, y, width, 82, 8, 8);
		g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 135));
		g.setStroke(new BasicStroke(1.5f));
		g.drawRoundRect(x, y, width, 82, 8, 8);
		g.setFont(UiTheme.scaledFont(new Font("Arial", Font.BOLD, 11)));
		g.setColor(UiTheme.TEXT_SECONDARY);
		g.drawString(PresentationSupport.fitText(g, label.toUpperCase(Locale.ROOT), width - 24), x + 12, y + 23);
		g.setFont(UiTheme.scaledFont(new Font("Arial", Font.BOLD, 22)));
		g.setColor(color);
		g.drawString(PresentationSupport.fitText(g, value, width - 24), x + 12, y + 57);
	}
}
