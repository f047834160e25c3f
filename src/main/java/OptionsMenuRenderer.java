/*
 * Draws the options overlay: a row of tabs, a framed category panel with a scrolling, clipped list
 * of the selected tab's option rows, a scrollbar, a help panel for the selected option, a back
 * button and a footer hint. All data and the shared drawing helpers come from a Source callback,
 * and the renderer keeps no fields, so every call recomputes the layout from overlayContentBounds
 * and panelFooterY. The geometry is a chain: categoryBounds feeds optionViewportBounds and
 * helpBounds, the viewport feeds each row rectangle, and each row feeds its volume bar. The
 * geometry methods are non-private, and draw builds every rectangle through them.
 */
import dev.branolio.ui.UiLayoutConstraints;
import dev.branolio.ui.UiTheme;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.text.AttributedString;

final class OptionsMenuRenderer {
    /**
     * Callback interface through which the renderer reads the current tab, selection, scroll row
     * and each setting's value. Each setting arrives as a display label, a volume number or a
     * boolean. Source also supplies the layout anchors and the drawing helpers.
     */
    interface Source {
        Rectangle overlayContentBounds();
        int panelFooterY();
        int optionsIndex();
        OptionsMenuModel.Tab optionsTab();
        int optionsScrollRow();
        Color uiAccentColor();

        String resolutionLabel();
        String displayModeLabel();
        String fullscreenMonitorLabel();
        String uiScaleLabel();
        String textScaleLabel();
        /**
         * The default reads the active scheme from UiTheme and translates its label key, so
         * implementers need not override it.
         */
        default String colorSchemeLabel() { return Text.t(UiTheme.colorScheme().labelKey()); }
        double musicVolume();
        double sfxVolume();
        double masterVolume();
        double playerFeedbackVolume();
        double enemyWarningVolume();
        double combatVolume();
        double ambientVolume();
        double uiVolume();
        String audioOutputLabel();
        boolean monoAudio();
        String stereoWidthLabel();
        String dynamicRangeLabel();
        boolean muteWhenUnfocused();
        String renderBackendLabel();
        String jvmMemoryLimitLabel();
        String renderCacheQualityLabel();
        String softwareFrameQualityLabel();
        boolean combatLogVisible();
        boolean musicInfoVisible();
        boolean mapInfoVisible();
        boolean hotkeyBarVisible();
        boolean enemyDamageVisible();
        boolean playerDamageVisible();
        boolean shapeRegenVisible();
        boolean colorRegenVisible();
        boolean dropLabelsVisible();
        boolean worldResourceBarsVisible();
        boolean tutorialsEnabled();
        String motionIntensityLabel();
        boolean highContrast();
        boolean redundantStateCues();
        String colorVisionModeLabel();
        boolean reducedFlashes();
        boolean screenShakeEnabled();
        boolean audioCueCaptions();
        String enemyTelegraphOpacityLabel();
        String friendlyEffectOpacityLabel();
        String damageWarningIntensityLabel();
        String statusAnimationIntensityLabel();
        String combatTextDetailLabel();
        String worldEffectDensityLabel();
        String cursorSizeLabel();
        String cursorColorLabel();
        String cursorTrailLabel();
        String combatContrastLabel();
        boolean pauseWhenUnfocused();
        boolean holdToRepeatActions();
        /**
         * The three controller defaults return constants, so an implementation that does not
         * override them shows 18% and both toggles off.
         */
        default int controllerDeadzonePercent() { return 18; }
        default boolean controllerSwapSticks() { return false; }
        default boolean controllerInvertAimY() { return false; }
        String notificationDurationLabel();
        String minimapZoomLabel();
        String minimapPipScaleLabel();
        String inputPromptModeLabel();

        void drawOverlay(Graphics2D g);
        void drawPanelTitle(Graphics2D g, String title);
        void drawStaticMenuItem(Graphics2D g, String text, Rectangle rect, boolean selected);
        void drawFooterHint(Graphics2D g, String text, int y);
        void drawOutlinedString(Graphics2D g, String text, int x, int y, Font font, Color textColor, Color outlineColor);
        void drawCenteredText(Graphics2D g, String text, int y, Font font, Color color, int x, int width);
        String fitText(Graphics2D g, String text, int width);
    }

    /**
     * Paint order matters: the overlay and title go first, then tabs and the category box. Option
     * rows are drawn only while the clip is narrowed to the viewport. The clip is then restored,
     * so the scrollbar, help panel, back button and footer are not cut off.
     */
    void draw(Graphics2D g, Source source) {
        source.drawOverlay(g);
        source.drawPanelTitle(g, Text.t("menu.options"));
        drawTabs(g, source);
        drawCategoryBox(g, source, categoryBounds(source, 0), Text.t(source.optionsTab().labelKey));
        // Saving the existing clip and restoring it after the rows keeps the narrowed clip from
        // leaking into the later draws or the caller.
        Shape oldClip = g.getClip();
        g.clip(optionViewportBounds(source));
        for (int key : OptionsMenuModel.indices(source.optionsTab())) drawOption(g, source, key);
        g.setClip(oldClip);
        drawScrollbar(g, source);
        drawSelectedHelp(g, source);
        // Option index 60 stands for the back button, so the button is highlighted when the
        // selection has moved past the option rows onto it.
        source.drawStaticMenuItem(g, Text.t("button.back"), backButtonBounds(source), source.optionsIndex() == 60);
        OptionsMenuModel.ControlKind control = OptionsMenuModel.controlKind(source.optionsIndex());
        // The switch expression has no default, so adding a constant to ControlKind stops this
        // from compiling until a footer key is chosen for it.
        source.drawFooterHint(g, Text.t(switch (control) {
            case CHOICE -> "options.footer.choice";
            case TOGGLE -> "options.footer.toggle";
            case ACTION -> "options.footer.action";
        }), source.panelFooterY());
    }

    /**
     * The category argument does not affect the result, so every tab gets the same panel. The last
     * argument is the smaller of 556 and the content height minus 180; for a 700-pixel-tall
     * content area that is 520.
     */
    Rectangle categoryBounds(Source source, int category) {
        Rectangle content = source.overlayContentBounds();
        return UiLayoutConstraints.centeredBand(content, 1280, 48, content.y + 86, Math.min(556, content.height - 180));
    }

    // Rows scrolled out of the viewport get an off-screen, empty rectangle.
    Rectangle rowBounds(Source source, int index) {
        // Rows that only partly overlap the viewport keep their real rectangle; the clip set in
        // draw trims the overflow.
        Rectangle row = rawRowBounds(source, index);
        return row.intersects(optionViewportBounds(source)) ? row : new Rectangle(-10000, -10000, 0, 0);
    }

    /**
     * The viewport takes the left two thirds of the category panel, inset 24 pixels from the left
     * and 58 from the top, below the header strip. With a 1000 by 520 panel it is 620 by 442. The
     * height is kept at least 1 so row counting and scrollbar maths never see zero.
     */
    Rectangle optionViewportBounds(Source source) {
        Rectangle category = categoryBounds(source, 0);
        return new Rectangle(category.x + 24, category.y + 58, (int)(category.width * 0.66) - 40, Math.max(1, category.height - 78));
    }

    /**
     * The help panel starts 8 pixels to the right of the 66% split and runs to 24 pixels short of
     * the category's right edge. With a 1000-wide panel it starts 668 pixels in and is 308 wide,
     * leaving a 24-pixel gap after the 620-wide viewport.
     */
    Rectangle helpBounds(Source source) {
        Rectangle category = categoryBounds(source, 0);
        int x = category.x + (int)(category.width * 0.66) + 8;
        return new Rectangle(x, category.y + 58, category.x + category.width - x - 24, category.height - 78);
    }

    private void drawSelectedHelp(Graphics2D graphics, Source source) {
        // With no tooltip for the selected index, the help panel is not drawn at all, not even its
        // background.
        String tooltip = OptionsTooltipService.tooltip(source.optionsIndex());
        if (tooltip == null) return;
        Rectangle panel = helpBounds(source);
        // A copy of the graphics is used so that the clip, font and colour set here do not leak
        // into later draws; the finally block disposes it even if text layout throws.
        Graphics2D g = (Graphics2D)graphics.create();
        try {
            g.clip(panel);
            g.setColor(UiTheme.SURFACE_LOW);
            g.fillRoundRect(panel.x, panel.y, panel.width, panel.height, 8, 8);
            Rectangle bounds = new Rectangle(panel.x + 16, panel.y + 12, panel.width - 32, panel.height - 24);
            g.setFont(UiTheme.LABEL);
            g.setColor(UiTheme.TEXT_PRIMARY);
            // The first line says whether the change applies right away or after a restart, using
            // the same test that adds the restart tag to choice rows.
            g.drawString(Text.t(requiresRestart(source.optionsIndex()) ? "options.apply.restart" : "options.apply.live"), bounds.x, bounds.y + 22);
            // Only the text after the first newline is wrapped here; a tooltip without a newline
            // is shown whole.
            String description = tooltip.indexOf('\n') >= 0 ? tooltip.substring(tooltip.indexOf('\n') + 1) : tooltip;
            AttributedString text = new AttributedString(description);
            text.addAttribute(TextAttribute.FONT, UiTheme.BODY);
            LineBreakMeasurer measurer = new LineBreakMeasurer(text.getIterator(), g.getFontRenderContext());
            // Wrapped lines start 30 pixels below the inner top, just under the apply-mode label
            // whose baseline is at 22.
            float y = bounds.y + 30;
            g.setColor(UiTheme.TEXT_SECONDARY);
            // Each pass asks LineBreakMeasurer for the next line that fits the inner width (at
            // least 1). The pass moves the pen down by the line's ascent and stops before drawing
            // any line whose descent would cross the bottom. Text that does not fit is silently
            // dropped.
            while (measurer.getPosition() < description.length()) {
                TextLayout line = measurer.nextLayout(Math.max(1, bounds.width));
                y += line.getAscent();
                if (y + line.getDescent() > bounds.y + bounds.height) break;
                line.draw(g, bounds.x, y);
                y += line.getDescent() + line.getLeading() + 2;
            }
        } finally { g.dispose(); }
    }

    /**
     * Only the render backend row (30) and the JVM memory row (53) are marked as needing a
     * restart. Moving those settings to other cases in drawOption means updating these numbers
     * too.
     */
    static boolean requiresRestart(int index) {
        return index == 30 || index == 53;
    }

    /**
     * Counts how many whole rows fit, treating the last row as needing no trailing gap. For
     * example, a 442-pixel viewport with 46-pixel rows and 8-pixel gaps gives (442 + 8) / 54 = 8.
     * The result is at least 1.
     */
    int visibleRowCount(Source source) {
        return Math.max(1, (optionViewportBounds(source).height + rowGap()) / (rowHeight() + rowGap()));
    }

    /**
     * The last scroll position that still fills the viewport: 12 options with 8 visible give 4.
     * The result is 0 when everything fits, which also turns the scrollbar off.
     */
    int maxScrollRow(Source source) {
        return Math.max(0, OptionsMenuModel.indices(source.optionsTab()).length - visibleRowCount(source));
    }

    private Rectangle rawRowBounds(Source source, int index) {
        // The model supplies the row's position within the current tab; a negative value means the
        // option is not on this tab and gets the off-screen placeholder.
        int localRow = OptionsMenuModel.localRow(source.optionsTab(), index);
        if (localRow < 0) return new Rectangle(-10000, -10000, 0, 0);
        Rectangle viewport = optionViewportBounds(source);
        // Each row sits one row-plus-gap step below the previous one, shifted up by the scroll
        // row. Rows above the scroll position get a y above the viewport and are then dropped by
        // rowBounds.
        int y = viewport.y + (localRow - source.optionsScrollRow()) * (rowHeight() + rowGap());
        // The width is 22 pixels narrower than the viewport, so the row's right edge stops 16
        // pixels before the viewport's right edge. The scrollbar track drawn 8 pixels in from that
        // edge is therefore never covered.
        return new Rectangle(viewport.x + 6, y, viewport.width - 22, rowHeight());
    }

    private int rowHeight() { return UiLayoutConstraints.controlHeight(UiTheme.SUBHEADING.getSize(), 13, 46); }

    private int rowGap() { return 8; }

    Rectangle tabBounds(Source source, int tab) {
        Rectangle content = source.overlayContentBounds();
        int totalWidth = Math.min(860, content.width - 120);
        int gap = 8;
        // Each tab gets an equal share of up to 860 pixels with 8-pixel gaps. Tabs are laid out
        // left to right starting from the centered track's left edge.
        int width = UiLayoutConstraints.equalTrackWidth(totalWidth, OptionsMenuModel.Tab.values().length, gap, 130);
        // The track is centred in the content area. With content 1200 wide the track is 860 wide
        // and starts 170 pixels in; each tab then starts one width plus 8 pixels right of the
        // previous.
        int startX = content.x + (content.width - totalWidth) / 2;
        return new Rectangle(startX + tab * (width + gap), content.y + 28, width, 42);
    }

    Rectangle volumeBarBounds(Source source, int index) {
        Rectangle r = rowBounds(source, index);
        // The label column takes half the row minus 14, but never less than 176 pixels. The bar
        // fills the rest except 88 pixels reserved for the percentage text. For a 580-pixel row
        // that gives a 276-pixel label and a 216-pixel bar.
        int labelWidth = Math.max(176, r.width / 2 - 14);
        return new Rectangle(r.x + labelWidth, r.y + 19, Math.max(130, r.width - labelWidth - 88), 16);
    }

    Rectangle backButtonBounds(Source source) {
        Rectangle content = source.overlayContentBounds();
        // The back button is a fixed 300 by 42, centred horizontally and placed 86 pixels above
        // the footer baseline, so it follows panelFooterY rather than the category panel.
        return new Rectangle(content.x + (content.width - 300) / 2, source.panelFooterY() - 86, 300, 42);
    }

    private void drawCategoryBox(Graphics2D g, Source source, Rectangle rect, String title) {
        Color accent = source.uiAccentColor();
        // A translucent dark copy offset by (6, 8) acts as a drop shadow, so it must be filled
        // before the surface that covers most of it.
        g.setColor(new Color(8, 11, 16, 92));
        g.fillRoundRect(rect.x + 6, rect.y + 8, rect.width, rect.height, 10, 10);
        g.setPaint(UiTheme.SURFACE);
        g.fillRoundRect(rect.x, rect.y, rect.width, rect.height, 9, 9);
        g.setColor(new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), 76));
        g.drawRoundRect(rect.x, rect.y, rect.width, rect.height, 9, 9);
        g.setColor(new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), 52));
        // The faint accent strip near the top is the title bar; the viewport and help panel both
        // start 58 pixels down so they sit just below it.
        g.fillRoundRect(rect.x + 14, rect.y + 14, rect.width - 28, 34, 8, 8);
        source.drawOutlinedString(g, title, rect.x + 28, rect.y + 38, UiTheme.HEADING, UiTheme.TEXT_PRIMARY, UiTheme.SURFACE);
    }

    private void drawTabs(Graphics2D g, Source source) {
        OptionsMenuModel.Tab[] tabs = OptionsMenuModel.Tab.values();
        for (int i = 0; i < tabs.length; i++) {
            // The loop index doubles as the tab position, so tabs appear in the enum's declaration
            // order.
            Rectangle rect = tabBounds(source, i);
            boolean selected = tabs[i] == source.optionsTab();
            drawRowShell(g, rect, source.uiAccentColor(), selected);
            source.drawCenteredText(g, Text.t(tabs[i].labelKey), rect.y + 27, UiTheme.CONTROL, selected ? UiTheme.TEXT_PRIMARY : UiTheme.TEXT_SECONDARY, rect.x, rect.width);
        }
    }

    private void drawScrollbar(Graphics2D g, Source source) {
        int maxRow = maxScrollRow(source);
        // Returning early when nothing scrolls also keeps the division by maxRow below from ever
        // seeing zero.
        if (maxRow <= 0) return;
        Rectangle viewport = optionViewportBounds(source);
        int rightX = viewport.x + viewport.width - 8;
        // The thumb's height is the visible share of the viewport height, but at least 44 pixels.
        // For 8 of 12 rows in a 442-pixel viewport it is 294 pixels.
        int thumbHeight = Math.max(44, viewport.height * visibleRowCount(source) / OptionsMenuModel.indices(source.optionsTab()).length);
        int maxY = Math.max(1, viewport.height - thumbHeight);
        // The thumb moves across the free height in proportion to the scroll row. With 148 free
        // pixels and scroll row 2 of 4, it sits round(148 × 2 / 4) = 74 pixels down.
        int thumbY = viewport.y + (int)Math.round((double)(maxY * source.optionsScrollRow()) / maxRow);
        Color accent = source.uiAccentColor();
        g.setColor(new Color(255, 255, 255, 28));
        g.fillRoundRect(rightX, viewport.y, 5, viewport.height, 5, 5);
        g.setColor(new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), 190));
        // The thumb is one pixel left of and two pixels wider than the 5-pixel track, so it
        // straddles the track evenly.
        g.fillRoundRect(rightX - 1, thumbY, 7, thumbHeight, 7, 7);
    }

    private void drawOption(Graphics2D g, Source source, int index) {
        // Maps each option index to its control type, label and current value; indices with no
        // case, such as the back button's 60, draw nothing here.
        switch (index) {
            case 0 -> drawChoice(g, source, Text.t("options.resolution"), source.resolutionLabel(), index);
            case 1 -> drawChoice(g, source, Text.t("options.displayMode"), source.displayModeLabel(), index);
            case 2 -> drawChoice(g, source, Text.t("options.fullscreenMonitor"), source.fullscreenMonitorLabel(), index);
            case 3 -> drawChoice(g, source, Text.t("options.uiScale"), source.uiScaleLabel(), index);
            case 4 -> drawVolume(g, source, Text.t("options.music"), source.musicVolume(), index);
            case 5 -> drawVolume(g, source, Text.t("options.sfx"), source.sfxVolume(), index);
            case 6 -> drawChoice(g, source, Text.t("options.audioOutput"), source.audioOutputLabel(), index);
            case 7 -> drawToggle(g, source, Text.t("options.combatLog"), source.combatLogVisible(), index);
            case 8 -> drawToggle(g, source, Text.t("options.musicInfo"), source.musicInfoVisible(), index);
            case 9 -> drawToggle(g, source, Text.t("options.mapInfo"), source.mapInfoVisible(), index);
            case 10 -> drawToggle(g, source, Text.t("options.hotkeyBar"), source.hotkeyBarVisible(), index);
            case 11 -> drawToggle(g, source, Text.t("options.enemyDamage"), source.enemyDamageVisible(), index);
            case 12 -> drawToggle(g, source, Text.t("options.playerDamage"), source.playerDamageVisible(), index);
            case 13 -> drawToggle(g, source, Text.t("options.shapeRegen"), source.shapeRegenVisible(), index);
            case 14 -> drawToggle(g, source, Text.t("options.colorRegen"), source.colorRegenVisible(), index);
            case 15 -> drawToggle(g, source, Text.t("options.itemLabels"), source.dropLabelsVisible(), index);
            case 16 -> drawToggle(g, source, Text.t("options.tutorials"), source.tutorialsEnabled(), index);
            case 17 -> drawChoice(g, source, Text.t("options.textScale"), source.textScaleLabel(), index);
            case 18 -> drawChoice(g, source, Text.t("options.motionIntensity"), source.motionIntensityLabel(), index);
            case 19 -> drawToggle(g, source, Text.t("options.highContrast"), source.highContrast(), index);
            case 20 -> drawToggle(g, source, Text.t("options.stateCues"), source.redundantStateCues(), index);
            case 21 -> drawChoice(g, source, Text.t("options.colorVision"), source.colorVisionModeLabel(), index);
            case 22 -> drawToggle(g, source, Text.t("options.reducedFlashes"), source.reducedFlashes(), index);
            case 23 -> drawToggle(g, source, Text.t("options.screenShake"), source.screenShakeEnabled(), index);
            case 24 -> drawToggle(g, source, Text.t("options.audioCaptions"), source.audioCueCaptions(), index);
            case 25 -> drawChoice(g, source, Text.t("options.enemyTelegraphOpacity"), source.enemyTelegraphOpacityLabel(), index);
            case 26 -> drawChoice(g, source, Text.t("options.friendlyEffectOpacity"), source.friendlyEffectOpacityLabel(), index);
            case 27 -> drawChoice(g, source, Text.t("options.damageWarningIntensity"), source.damageWarningIntensityLabel(), index);
            case 28 -> drawChoice(g, source, Text.t("options.statusAnimationIntensity"), source.statusAnimationIntensityLabel(), index);
            case 29 -> drawChoice(g, source, Text.t("options.combatTextDetail"), source.combatTextDetailLabel(), index);
            case 30 -> drawChoice(g, source, Text.t("options.renderBackend"), source.renderBackendLabel(), index);
            case 31 -> drawVolume(g, source, Text.t("options.masterVolume"), source.masterVolume(), index);
            case 32 -> drawVolume(g, source, Text.t("options.playerFeedbackVolume"), source.playerFeedbackVolume(), index);
            case 33 -> drawVolume(g, source, Text.t("options.enemyWarningVolume"), source.enemyWarningVolume(), index);
            case 34 -> drawVolume(g, source, Text.t("options.combatVolume"), source.combatVolume(), index);
            case 35 -> drawVolume(g, source, Text.t("options.ambientVolume"), source.ambientVolume(), index);
            case 36 -> drawVolume(g, source, Text.t("options.uiVolume"), source.uiVolume(), index);
            case 37 -> drawToggle(g, source, Text.t("options.monoAudio"), source.monoAudio(), index);
            case 38 -> drawChoice(g, source, Text.t("options.stereoWidth"), source.stereoWidthLabel(), index);
            case 39 -> drawChoice(g, source, Text.t("options.dynamicRange"), source.dynamicRangeLabel(), index);
            case 40 -> drawToggle(g, source, Text.t("options.muteUnfocused"), source.muteWhenUnfocused(), index);
            case 41 -> drawChoice(g, source, Text.t("options.worldEffectDensity"), source.worldEffectDensityLabel(), index);
            case 42 -> drawChoice(g, source, Text.t("options.cursorSize"), source.cursorSizeLabel(), index);
            case 43 -> drawChoice(g, source, Text.t("options.cursorColor"), source.cursorColorLabel(), index);
            case 44 -> drawChoice(g, source, Text.t("options.cursorTrail"), source.cursorTrailLabel(), index);
            case 45 -> drawChoice(g, source, Text.t("options.combatContrast"), source.combatContrastLabel(), index);
            case 46 -> drawToggle(g, source, Text.t("options.pauseUnfocused"), source.pauseWhenUnfocused(), index);
            case 47 -> drawToggle(g, source, Text.t("options.holdRepeat"), source.holdToRepeatActions(), index);
            case 48 -> drawChoice(g, source, Text.t("options.notificationDuration"), source.notificationDurationLabel(), index);
            case 49 -> drawChoice(g, source, Text.t("options.minimapZoom"), source.minimapZoomLabel(), index);
            case 50 -> drawChoice(g, source, Text.t("options.minimapPipScale"), source.minimapPipScaleLabel(), index);
            case 51 -> drawChoice(g, source, Text.t("options.inputPrompts"), source.inputPromptModeLabel(), index);
            case 52 -> drawToggle(g, source, Text.t("options.worldResourceBars"), source.worldResourceBarsVisible(), index);
            case 53 -> drawChoice(g, source, Text.t("options.jvmMemory"), source.jvmMemoryLimitLabel(), index);
            case 54 -> drawChoice(g, source, Text.t("options.renderCache"), source.renderCacheQualityLabel(), index);
            case 55 -> drawChoice(g, source, Text.t("options.softwareFrame"), source.softwareFrameQualityLabel(), index);
            case 56 -> drawChoice(g, source, "Controller deadzone", source.controllerDeadzonePercent() + "%", index);
            case 57 -> drawToggle(g, source, "Swap movement / aim sticks", source.controllerSwapSticks(), index);
            case 58 -> drawToggle(g, source, "Invert controller aim Y", source.controllerInvertAimY(), index);
            case 59 -> drawChoice(g, source, Text.t("options.colorScheme"), source.colorSchemeLabel(), index);
            default -> {}
        }
    }

    private void drawVolume(Graphics2D g, Source source, String name, double value, int index) {
        Rectangle row = rowBounds(source, index);
        Rectangle bar = volumeBarBounds(source, index);
        // The label baseline sits 10 pixels above the row's bottom, which keeps it level with the
        // percentage text drawn one pixel lower.
        int baseline = row.y + row.height - 10;
        Color accent = source.uiAccentColor();
        drawRowShell(g, row, accent, source.optionsIndex() == index);
        // Rows under 30 pixels tall switch to the smaller strong body font so labels still fit.
        g.setFont(row.height < 30 ? UiTheme.BODY_STRONG : UiTheme.SUBHEADING);
        g.setColor(UiTheme.TEXT_PRIMARY);
        // The label is fitted to 178 pixels, about the 176-pixel minimum of the label column in
        // volumeBarBounds, so it does not run under the bar.
        g.drawString(source.fitText(g, name, 178), row.x + 18, baseline);
        g.setColor(new Color(14, 18, 24));
        g.fillRoundRect(bar.x, bar.y, bar.width, bar.height, 8, 8);
        g.setColor(new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), 185));
        // The fill width scales the bar by the volume value, and the text below rounds value times
        // 100. A value of 0.35 on a 216-pixel bar fills 76 pixels and reads 35%.
        g.fillRoundRect(bar.x, bar.y, (int)Math.round(bar.width * value), bar.height, 8, 8);
        g.setColor(new Color(230, 238, 245));
        g.drawRoundRect(bar.x, bar.y, bar.width, bar.height, 8, 8);
        // The percentage is centred in a 58-pixel slot that starts 70 pixels from the row's right
        // edge, inside the 88 pixels volumeBarBounds leaves free.
        source.drawCenteredText(g, (int)Math.round(value * 100) + "%", baseline + 1, UiTheme.CONTROL,
            UiTheme.TEXT_PRIMARY, row.x + row.width - 70, 58);
    }

    private void drawChoice(Graphics2D g, Source source, String name, String value, int index) {
        Rectangle row = rowBounds(source, index);
        Color accent = source.uiAccentColor();
        int baseline = row.y + row.height - 10;
        drawRowShell(g, row, accent, source.optionsIndex() == index);
        // For the two restart-only settings a restart tag is appended to the label before fitting,
        // so it shares the label's width budget.
        if (requiresRestart(index)) name += " · " + Text.t("options.restartTag");
        g.setFont(row.height < 30 ? UiTheme.BODY_STRONG : UiTheme.SUBHEADING);
        g.setColor(UiTheme.TEXT_PRIMARY);
        // The value box is half the row wide but kept between 118 and 260 pixels. For a 580-pixel
        // row it is 260, which leaves the label 580 − 260 − 54 = 266 pixels.
        int valueWidth = Math.min(260, Math.max(118, row.width / 2));
        g.drawString(source.fitText(g, name, row.width - valueWidth - 54), row.x + 18, baseline);
        // The box is at most 26 pixels tall and vertically centred, but never starts less than 2
        // pixels below the row top. Its right edge is 32 pixels in from the row's right edge.
        int valueHeight = Math.min(26, row.height - 4);
        Rectangle value_rect = new Rectangle(row.x + row.width - valueWidth - 32, row.y + Math.max(2, (row.height - valueHeight) / 2), valueWidth, valueHeight);
        g.setColor(new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), 48));
        g.fillRoundRect(value_rect.x, value_rect.y, value_rect.width, value_rect.height, 8, 8);
        g.setColor(new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), 145));
        g.drawRoundRect(value_rect.x, value_rect.y, value_rect.width, value_rect.height, 8, 8);
        // The value text is fitted to the box width minus 18 and centred, with its baseline 6
        // pixels above the box bottom.
        source.drawCenteredText(g, source.fitText(g, value, value_rect.width - 18),
            value_rect.y + value_rect.height - 6, UiTheme.LABEL, UiTheme.TEXT_PRIMARY, value_rect.x, value_rect.width);
    }

    private void drawToggle(Graphics2D g, Source source, String name, boolean value, int index) {
        Rectangle row = rowBounds(source, index);
        Color accent = source.uiAccentColor();
        // Toggle rows use a baseline one pixel lower than choice and volume rows.
        int baseline = row.y + row.height - 9;
        drawRowShell(g, row, accent, source.optionsIndex() == index);
        g.setFont(row.height < 30 ? UiTheme.BODY_STRONG : UiTheme.SUBHEADING);
        g.setColor(UiTheme.TEXT_PRIMARY);
        g.drawString(source.fitText(g, name, row.width - 136), row.x + 18, baseline);
        // The 76 by 24 switch starts 112 pixels from the row's right edge and is vertically
        // centred. The label is fitted to the row width minus 136 so it stops before the switch.
        int toggleX = row.x + row.width - 112;
        // The "on" state fills the track with the accent colour; the "off" state uses a dark
        // neutral fill.
        g.setColor(value ? new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), 190)
            : new Color(20, 25, 32));
        int toggleY = row.y + (row.height - 24) / 2;
        g.fillRoundRect(toggleX, toggleY, 76, 24, 12, 12);
        g.setColor(new Color(230, 238, 245, 190));
        g.drawRoundRect(toggleX, toggleY, 76, 24, 12, 12);
        g.setColor(Color.WHITE);
        // The 16-pixel knob sits 4 pixels in from the left when off and 50 pixels in when on.
        g.fillOval(toggleX + (value ? 50 : 4), toggleY + 4, 16, 16);
        // The on or off word is centred across the full switch width, on top of the knob.
        source.drawCenteredText(g, value ? Text.t("options.on") : Text.t("options.off"), baseline + 1, UiTheme.LABEL,
            Color.WHITE, toggleX, 76);
    }

    private void drawRowShell(Graphics2D g, Rectangle rect, Color accent, boolean selected) {
        // High contrast is read from AccessibilitySettings on every call rather than from Source,
        // so a change shows on the next frame.
        boolean highContrast = AccessibilitySettings.highContrast();
        g.setColor(selected ? UiTheme.SURFACE_SELECTED : UiTheme.SURFACE_LOW);
        g.fillRoundRect(rect.x, rect.y, rect.width, rect.height, 8, 8);
        g.setColor(selected ? accent : highContrast ? UiTheme.TEXT_SECONDARY : UiTheme.BORDER_NEUTRAL);
        // Border weight encodes state: 3 pixels for the selected row, 2 in high contrast and 1
        // otherwise. The stroke is left set on g after return, so outlines the caller draws next
        // use this width.
        g.setStroke(new BasicStroke(selected ? 3f : highContrast ? 2f : 1f));
        g.drawRoundRect(rect.x, rect.y, rect.width, rect.height, 8, 8);
        // The selected row also gets a bracket mark at its left edge: a vertical bar with short
        // top and bottom ticks. This signals selection without relying on colour alone.
        if (selected) {
            g.setColor(UiTheme.TEXT_PRIMARY);
            g.setStroke(new BasicStroke(1.2f));
            g.drawLine(rect.x + 7, rect.y + 6, rect.x + 7, rect.y + rect.height - 6);
            g.drawLine(rect.x + 11, rect.y + 6, rect.x + 19, rect.y + 6);
            g.drawLine(rect.x + 11, rect.y + rect.height - 6, rect.x + 19, rect.y + rect.height - 6);
        }
    }
}
