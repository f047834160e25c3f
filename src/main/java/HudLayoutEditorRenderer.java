/*
 * Draws a HUD layout editor: a gradient backdrop with a grid, one card per widget entry, and the
 * editor controls (profile row, collapsible widget palette, preview toggles, bottom button row,
 * hover tooltip and naming prompt). Editor state lives in fields: palette expanded, sample preview
 * on, controls hidden, and preview scene. The key and click handlers change that state and the
 * next draw call reads it. Every bounds method goes through controlBounds, so the same rectangles
 * serve both painting and hit testing, and all of them become empty while the controls are hidden.
 * draw stores the viewport size that drawProductionSample later uses to place the pause-scene
 * notice.
 */
import dev.branolio.cache.RenderCache;
import dev.branolio.ui.HudLayoutSampleRenderer;
import dev.branolio.ui.HudLayoutService;
import dev.branolio.ui.NotificationHudLayoutService;
import dev.branolio.ui.UiTheme;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.util.List;

/** Draws the original-proportion preview, docking guidance, and explicit control surface. */
final class HudLayoutEditorRenderer {
	/**
	 * Starts expanded. It sets the palette height in paletteBounds and decides whether palette
	 * rows are drawn or hit-tested.
	 */
	private boolean widgetPaletteExpanded = true;
	/**
	 * Flipped by a click on previewBounds. When on, visible cards drop their backdrop and paint
	 * sample contents, the title bar is skipped and the scene button appears.
	 */
	private boolean samplePreview;
	/**
	 * While true, draw paints only a hint line and every control rectangle is empty.
	 */
	private boolean controlsHidden;
	/**
	 * Scene index from 0 to PREVIEW_SCENES - 1, cycled by clicks. It picks the sample notice,
	 * caption, boss bar and portal content shown in preview.
	 */
	private int previewScene;
	/**
	 * Matches the eight cases 0 to 7 handled by previewSceneKey; togglePaletteAt wraps the index
	 * with it.
	 */
	static final int PREVIEW_SCENES = 8;

	/**
	 * Unlike toggleControlsKey, this only clears the flag, so calling it never hides the controls.
	 */
	void showControls() { controlsHidden = false; }

    /** H collapses the editor chrome completely so nothing remains in front of the preview stage;
     * press H again to return. */
    boolean toggleControlsKey(int keyCode) {
        // Returns false for every other key so the caller can pass the key on; true means H was
        // consumed.
        if (keyCode != KeyEvent.VK_H) return false;
        controlsHidden = !controlsHidden;
        return true;
    }

    /**
     * An empty Rectangle contains no point, so while hidden no click or hover can land on any
     * control built through here.
     */
    private Rectangle controlBounds(int x, int y, int width, int height) {
        return controlsHidden ? new Rectangle() : new Rectangle(x, y, width, height);
    }
    /**
     * Status renderers handed to previewBoss when it draws the sample boss bar.
     */
    private final BossStatusHudRenderer previewBossStatuses = new BossStatusHudRenderer();
    private final StatusHudRenderer previewStatusIcons = new StatusHudRenderer();
    /** Bounded, rarely-changing guidance panel shared by the sample preview. */
    private final RenderCache<String, BufferedImage> guidanceCache = new RenderCache<>("hudPreviewGuidance", 4, 2_000_000L);

    /**
     * Two fixed status entries attached to the sample boss bar in the combat and phase-one scenes.
     */
    private static final List<BossStatusHudService.Entry> PREVIEW_STATUSES = List.of(
            new BossStatusHudService.Entry("viral", "V", "3", new Color(126, 232, 118), 150, 300),
            new BossStatusHudService.Entry("slow", "S", "", new Color(111, 224, 255), 90, 180));

    /**
     * Returns the same unmodifiable list that drawProductionSample uses.
     */
    List<BossStatusHudService.Entry> previewBossStatuses() { return PREVIEW_STATUSES; }
	/**
	 * Defaults stand until the first draw call overwrites them with the real viewport size.
	 */
	private int viewportWidth = 960;
	private int viewportHeight = 720;
	private final ContextualNotificationRenderer previewNotices = new ContextualNotificationRenderer();
	private final BossHudPresenter previewBoss = new BossHudPresenter();
	private final PortalObjectiveHudRenderer previewPortal = new PortalObjectiveHudRenderer();
	/** Production widgets drawn directly into the editor preview, when supplied. */
	private HudWidgetContainer liveWidgets;

	/** Supply pre-measured production widgets so the large editor preview shares the in-game stage. */
	void useGameplayWidgets(HudWidgetContainer widgets) { liveWidgets = widgets; }

	/**
	 * Returns true when the widget counts as drawn, either painted or deliberately left empty.
	 * False sends the caller to its own sample drawing. With no live widgets supplied, everything
	 * falls back.
	 */
	private boolean drawGameplayWidget(Graphics2D g, HudLayoutService.Widget widget) {
		if (liveWidgets == null) return false;
		return switch (widget) {
			// Treated as handled without drawing anything in the preview.
			case XP_PROGRESS, BUFFS, DEBUFFS, BUILD_EFFECTS, PROTECTION -> true;
			// Drawn from the editor's own sample scenes instead.
			case ENEMY_HEALTH, NOTIFICATIONS, AUDIO_CAPTIONS, PORTAL_OBJECTIVE -> false;
			// Every other widget is painted by the live container, and its boolean result is
			// passed through unchanged.
			default -> liveWidgets.draw(widget, g);
		};
	}

	/**
	 * Sits directly below previewBounds (y 82, height 28, ending at 110) with a 6-pixel gap, at
	 * the same width.
	 */
	Rectangle previewSceneBounds() { return controlBounds(18, 116, 214, 28); }
	private String previewSceneKey() {
		// Any value outside 1 to 7, including 0, maps to the combat scene label.
		return switch (previewScene) {
			case 1 -> "hud.preview.scene.loot";
			case 2 -> "hud.preview.scene.pause";
			case 3 -> "hud.preview.scene.portal";
			case 4 -> "hud.preview.scene.phaseOne";
			case 5 -> "hud.preview.scene.encounter";
			case 6 -> "hud.preview.scene.guidance";
			case 7 -> "hud.preview.scene.quiet";
			default -> "hud.preview.scene.combat";
		};
	}

	/** Fixed sample notice for the current preview scene. */
	ContextualNotificationService.Notice previewNotice() {
		// Scene 2 (pause) shows the lost-host notice, scene 3 (portal) a portal alert, scenes 1
		// and 6 a reward, and all others a party-defeated alert with count 2.
		if (previewScene == 2) return ContextualNotificationService.hostConnectionLost(false);
		if (previewScene == 3) return ContextualNotificationService.Notice.panelAlert(Text.t("hud.preview.portalTitle"), Text.t("party.portal.usePanel"), ContextualNotificationService.Category.PROGRESSION);
		return previewScene == 1 || previewScene == 6
				? new ContextualNotificationService.Notice(Text.t("hud.preview.reward"), Text.t("hud.preview.rewardBody"), "", "", null, ContextualNotificationService.Category.REWARD)
				: ContextualNotificationService.Notice.panelAlert(Text.t("caption.party.defeated"), Text.f("party.defeated", 2), ContextualNotificationService.Category.INFORMATION);
	}

	/** Sample notice stack for the current preview scene, laid out like live notifications. */
	List<ContextualNotificationService.VisibleNotice> previewNoticeStack() {
		// Built before the quiet-scene check. Scene 7 still returns an empty stack, so nothing is
		// drawn for it.
		ContextualNotificationService.VisibleNotice current = new ContextualNotificationService.VisibleNotice(previewNotice(), 90);
		if (previewScene == 7) return List.of();
		// The loot and guidance scenes stack a second reward card under the first; other scenes
		// show one card.
		return previewScene == 1 || previewScene == 6
				? List.of(current, new ContextualNotificationService.VisibleNotice(new ContextualNotificationService.Notice(
						Text.t("hud.preview.glyphReward"), Text.t("hud.preview.rewardBody"), "", "", null, ContextualNotificationService.Category.REWARD), 90))
				: List.of(current);
	}

	/** Paints a production implementation inside the editor's recoverable transforms. */
	boolean drawProductionSample(Graphics2D g, HudLayoutEditorController.Entry entry, ShapeChoice choice, Color color) {
		// A visible widget is tried against the live container first. Hidden entries skip live
		// drawing so they reach the hidden-state rule below.
		if (entry.visible() && drawGameplayWidget(g, entry.widget())) return true;
		// Only these four widgets have editor-side samples. Returning false for the rest makes
		// drawEntry fall back to sampleRenderer.
		if (entry.widget() != HudLayoutService.Widget.ENEMY_HEALTH && entry.widget() != HudLayoutService.Widget.NOTIFICATIONS
				&& entry.widget() != HudLayoutService.Widget.AUDIO_CAPTIONS && entry.widget() != HudLayoutService.Widget.PORTAL_OBJECTIVE) return false;
		// Returns true here so drawEntry does not fall back to the generic sample either.
		if (!entry.visible()) return true; // a deliberate production-hidden state has no preview pixels
        // The quiet scene paints neither the encounter nor notification cards.
        if (previewScene == 7) return true;
		// Transforms and the alpha composite are applied to a copy so they never leak into g; the
		// finally block disposes it.
		Graphics2D copy = (Graphics2D) g.create();
		try {
			// Copied because the rectangle is resized and moved below, and entry.bounds() must
			// stay untouched.
			Rectangle bounds = new Rectangle(entry.bounds());
			// Scale is clamped to at least 0.1 so the divisions below cannot blow up; for example,
			// 150% gives 1.5. Widgets without scale control use 1.0.
			double scale = entry.scaleAdjustable() ? Math.max(0.1, entry.scalePercent() / 100.0) : 1.0;
			// The entry bounds are the on-screen, already-scaled size, so dividing gives the
			// unscaled size that the transform scales back up. For example, width 300 at 1.5
			// becomes 200, which covers 300 once scaled.
			int scaledWidth = (int) Math.round(bounds.width / scale);
			int scaledHeight = (int) Math.round(bounds.height / scale);
			// Notifications scale about their centre, so the shrunken box is re-centred. For
			// example, width 300 becoming 200 moves x right by 50.
			if (entry.widget() == HudLayoutService.Widget.NOTIFICATIONS) {
				bounds.x += (bounds.width - scaledWidth) / 2;
				bounds.y += (bounds.height - scaledHeight) / 2;
			}
			bounds.width = scaledWidth;
			bounds.height = scaledHeight;
			// In the pause scene the notice ignores the entry's layout and is pinned top-centre,
			// 430 wide, at unit scale. It uses the viewport width stored by the last draw.
			if (entry.widget() == HudLayoutService.Widget.NOTIFICATIONS && previewScene == 2) {
				bounds = new Rectangle(viewportWidth / 2 - 215, 18, 430, 1);
				scale = 1.0;
			}
			// The pivot is the centre for notifications and the top-left corner otherwise.
			// Translating, scaling and translating back keeps the pivot fixed on screen.
			double oX = entry.widget() == HudLayoutService.Widget.NOTIFICATIONS ? bounds.getCenterX() : bounds.x;
			double oY = entry.widget() == HudLayoutService.Widget.NOTIFICATIONS ? bounds.getCenterY() : bounds.y;
			copy.translate(oX, oY);
			copy.scale(scale, scale);
			copy.translate(-oX, -oY);
			// Opacity is clamped to 0 to 1, so 150% paints fully opaque and negative values paint
			// invisible.
			float alpha = Math.max(0.0F, Math.min(1.0F, entry.opacityPercent() / 100.0F));
			copy.setComposite(AlphaComposite.SrcOver.derive(alpha));
			// The boss bar is always laid out as 720 by 34 from the entry's corner. Scenes 0 and 4
			// show the full bar (phase 2 at 350/1000, or phase 1 at 900/1000), scene 5 shows the
			// encounter bar, and the remaining scenes draw nothing.
			if (entry.widget() == HudLayoutService.Widget.ENEMY_HEALTH) {
				if (previewScene == 0 || previewScene == 4)
					previewBoss.draw(copy, new Rectangle(bounds.x, bounds.y, 720, 34),
						new BossHudPresenter.View(Text.t("hud.preview.boss"), previewScene == 4 ? 1 : 2, previewScene == 4 ? 900 : 350, 1000, color), PREVIEW_STATUSES, 30L, previewBossStatuses, previewStatusIcons, choice);
				else if (previewScene == 5) previewBoss.drawEncounter(copy, new Rectangle(bounds.x, bounds.y, 720, 34), 0.55, color, Text.t("hud.preview.encounter"));
			} else if (entry.widget() == HudLayoutService.Widget.PORTAL_OBJECTIVE) {
				// The portal and pause scenes show no portal objective.
				if (previewScene != 3 && previewScene != 2)
					previewPortal.draw(copy, bounds, new PortalObjectiveHudModel("2:14", "4:00", 38, 7, 5, false, "", "P"), color);
			} else if (entry.widget() == HudLayoutService.Widget.AUDIO_CAPTIONS) {
				// The caption text follows the scene; scenes other than 1 to 3 reuse the
				// party-defeated caption.
				AudioCaptionHudRenderer.draw(copy, bounds, Text.t(switch (previewScene) {
					case 1 -> "hud.preview.reward";
					case 2 -> "network.disconnected.title";
					case 3 -> "hud.preview.portalTitle";
					default -> "caption.party.defeated";
				}));
			} else {
                // Notification branch: lays out the sample stack like live notices. In the
                // guidance scene it also reserves room for a tutorial panel below the stack.
                List<ContextualNotificationService.VisibleNotice> notices = previewNoticeStack();
                String body = Text.t("hud.preview.guidanceBody");
                // The guidance body is measured at the panel's 460-pixel width, and the line count
                // then gives the panel height. Other scenes reserve nothing.
                int lines = previewScene == 6 ? PresentationSupport.tutorialNotificationBodyLineCount(copy, body, 460) : 0;
                int guidance = previewScene == 6 ? PresentationSupport.tutorialNotificationHeight(lines, false) : 0;
                // The reserved extra height is the panel height plus a 7-pixel gap, or zero when
                // no guidance is shown.
                List<Rectangle> cards = previewNotices.stackBounds(copy, bounds, viewportWidth, viewportHeight, guidance == 0 ? 0 : guidance + 7, scale, notices);
                // Each notice is drawn into the card rectangle at the same index.
                for (int index = 0; index < notices.size(); index++)
                    previewNotices.draw(copy, cards.get(index), notices.get(index).notice(), color, alpha);
                if (guidance > 0) {
                    // Measured from the top of the first card to the bottom of the last. Scene 6
                    // always has two notices, so both ends exist.
                    int stackHeight = cards.getLast().y + cards.getLast().height - cards.getFirst().y;
                    // Despite its name, this holds the panel rectangle placed after the stack;
                    // only its x and y are used.
                    Rectangle y = new NotificationHudLayoutService().afterStack(bounds, viewportWidth, viewportHeight, 460,
                            guidance, stackHeight, 7, scale);
                    String title = Text.t("hud.preview.guidanceTitle");
                    // The key includes everything the cached image depends on, including the
                    // accessibility version, so a change in any of them builds a new image instead
                    // of reusing a stale one.
                    String cacheKey = title + body + color.getRGB() + lines + AccessibilitySettings.version();
                    copy.drawImage(guidanceCache.getOrCreate(cacheKey, () -> NotificationChromeRenderer.tutorialImage(
                            title, body, color, 460, guidance, lines, "")), y.x, y.y, null);
                }
			}
		} finally { copy.dispose(); }
		// True for the four sample widgets even when the current scene painted nothing, which
		// keeps the generic fallback off.
		return true;
	}

	/**
	 * Generic sample painter used when no production or scene sample handles a widget.
	 */
	private final HudLayoutSampleRenderer sampleRenderer = new HudLayoutSampleRenderer(Text::t);

	Rectangle previewBounds() { return controlBounds(18, 82, 214, 28); }
	boolean samplePreview() { return samplePreview; }

	/**
	 * Draws the layout editor over the given viewport.
	 */
	void draw(Graphics2D g, int viewportWidth, int viewportHeight, List<HudLayoutEditorController.Entry> entries, HudLayoutService.Widget selectedWidget, int mouseX, int mouseY, ShapeChoice shape, Color primary, String profileName) {
		// Convenience overloads fill the defaults: no hovered widget, no saved profile, empty
		// selected profile name, not naming, empty draft.
		draw(g, viewportWidth, viewportHeight, entries, selectedWidget, null, mouseX, mouseY, shape, primary, profileName);
	}

	void draw(Graphics2D g, int viewportWidth, int viewportHeight, List<HudLayoutEditorController.Entry> entries, HudLayoutService.Widget selectedWidget, HudLayoutService.Widget hoveredWidget, int mouseX, int mouseY, ShapeChoice shape, Color primary, String profileName) {
		draw(g, viewportWidth, viewportHeight, entries, selectedWidget, hoveredWidget, mouseX, mouseY, shape, primary, profileName, false);
	}

	void draw(Graphics2D g, int viewportWidth, int viewportHeight, List<HudLayoutEditorController.Entry> entries, HudLayoutService.Widget selectedWidget, HudLayoutService.Widget hoveredWidget, int mouseX, int mouseY, ShapeChoice shape, Color primary, String profileName, boolean profileExists) {
		draw(g, viewportWidth, viewportHeight, entries, selectedWidget, hoveredWidget, mouseX, mouseY, shape, primary, profileName, profileExists, "", false, "");
	}

	void draw(Graphics2D g, int viewportWidth, int viewportHeight, List<HudLayoutEditorController.Entry> entries, HudLayoutService.Widget selectedWidget, HudLayoutService.Widget hoveredWidget, int mouseX, int mouseY, ShapeChoice shape, Color primary, String profileName, boolean profileExists, String selectedProfile, boolean namingProfile, String draftName) {
		// Stored for drawProductionSample, which needs the viewport outside this call.
		this.viewportWidth = viewportWidth;
		this.viewportHeight = viewportHeight;
		g.setPaint(new GradientPaint(0, 0, UiTheme.SURFACE_LOW, viewportWidth, viewportHeight, UiTheme.SURFACE));
		g.fillRect(0, 0, viewportWidth, viewportHeight);
		drawGrid(g, viewportWidth, viewportHeight, primary);
		// First pass draws every card except the hovered one, using the real selection.
		for (HudLayoutEditorController.Entry entry : entries) {
			if (entry.widget() == hoveredWidget) continue;
			drawEntry(g, entry, selectedWidget, mouseX, mouseY, shape, primary);
		}
		// Second pass draws the hovered card last so it sits on top. Passing hoveredWidget as the
		// selection gives it the selected highlight.
		for (HudLayoutEditorController.Entry entry : entries) {
			if (entry.widget() == hoveredWidget) drawEntry(g, entry, hoveredWidget, mouseX, mouseY, shape, primary);
		}

		// With the controls hidden, only a hint line is drawn and the method returns before the
		// buttons, palette, tooltip and prompt.
		if (controlsHidden) {
			g.setFont(UiTheme.scaledFont(new Font("Arial", Font.PLAIN, 11)));
			g.setColor(UiTheme.TEXT_SECONDARY);
			g.drawString(Text.t("hud.layout.showControls"), 18, viewportHeight - 14);
			return;
		}

		// The darkened title strip covers the top 76 pixels, which is where the grid lines begin.
		if (!samplePreview) {
			g.setColor(new Color(0, 0, 0, 92));
			g.fillRect(0, 0, viewportWidth, 76);
			drawCentered(g, Text.t("hud.layout.title"), viewportWidth / 2, 45,
				UiTheme.scaledFont(new Font("Arial", Font.BOLD, 28)), UiTheme.TEXT_PRIMARY);
		}
		// Profile row: the current profile name on the left, and a saved-profile picker with
		// previous and next arrows at the right edge.
		drawButton(g, profileBounds(viewportWidth, viewportHeight), Text.f("hud.layout.profile", profileName), primary, mouseX, mouseY);
		drawButton(g, previousProfileBounds(viewportWidth, viewportHeight), "<", UiTheme.ACCENT, mouseX, mouseY);
		// With no saved profile, the picker shows a placeholder in grey instead of the selected
		// name.
		drawButton(g, savedProfileBounds(viewportWidth, viewportHeight), profileExists ? selectedProfile : Text.t("hud.layout.noProfiles"), profileExists ? UiTheme.ACCENT : new Color(104, 112, 124), mouseX, mouseY);
		drawButton(g, nextProfileBounds(viewportWidth, viewportHeight), ">", UiTheme.ACCENT, mouseX, mouseY);
		drawWidgetPalette(g, entries, hoveredWidget, viewportWidth, mouseX, mouseY, primary);
		drawButton(g, previewBounds(), Text.t(samplePreview ? "hud.preview.on.short" : "hud.preview.off.short"), primary, mouseX, mouseY);
		// The scene button is drawn only in preview, matching togglePaletteAt, which ignores it
		// otherwise.
		if (samplePreview) drawButton(g, previewSceneBounds(), Text.t(previewSceneKey()), primary, mouseX, mouseY);
		drawButton(g, saveBounds(viewportWidth, viewportHeight), Text.t("hud.layout.saveAs"), UiTheme.ACCENT, mouseX, mouseY);
		drawButton(g, loadBounds(viewportWidth, viewportHeight), profileExists ? Text.t("hud.layout.load") : Text.t("hud.layout.load"), profileExists ? UiTheme.ACCENT : new Color(104, 112, 124), mouseX, mouseY);
		// Delete keeps its label but turns grey when no saved profile exists.
		drawButton(g, deleteBounds(viewportWidth, viewportHeight), Text.t("hud.layout.delete"), profileExists ? new Color(238, 104, 126) : new Color(104, 112, 124), mouseX, mouseY);
		drawButton(g, resetBounds(viewportWidth, viewportHeight), Text.t("hud.layout.reset.short"), UiTheme.DANGER, mouseX, mouseY);
		drawButton(g, doneBounds(viewportWidth, viewportHeight), Text.t("hud.layout.done"), UiTheme.POSITIVE, mouseX, mouseY);
		// The cue line below appears only when the looked-up entry exists and supports a cue
		// toggle.
		HudLayoutEditorController.Entry selectedEntry = selectedEntry(entries, hoveredWidget);
        // Shows the cue toggle state for the selected widget, when it has one.
        if (selectedEntry != null && selectedEntry.cueToggleable()) {
            drawCentered(g, Text.f("hud.layout.cueControl", selectedEntry.cueKeyText(), Text.t(selectedEntry.cueEnabled() ? "hud.layout.cueOn" : "hud.layout.cueOff")),
                    viewportWidth / 2, viewportHeight - 96, UiTheme.scaledFont(new Font("Arial", Font.BOLD, 12)),
                    selectedEntry.cueEnabled() ? UiTheme.POSITIVE : UiTheme.TEXT_MUTED);
        }
		drawCentered(g, Text.t("hud.layout.controls"), viewportWidth / 2, viewportHeight - 78,
			UiTheme.scaledFont(new Font("Arial", Font.PLAIN, 13)), UiTheme.TEXT_SECONDARY);
		// hoveredEntry decides which card's tooltip shows, with palette rows taking priority.
		drawWidgetTooltip(g, hoveredEntry(entries, hoveredWidget, viewportWidth, mouseX, mouseY), viewportWidth, viewportHeight, mouseX, mouseY, primary);
		// Drawn last so the prompt covers every other control.
		if (namingProfile) drawNamingPrompt(g, viewportWidth, viewportHeight, draftName, primary);
	}

	private void drawNamingPrompt(Graphics2D g, int viewportWidth, int viewportHeight, String draftName, Color primary) {
		// A 540 by 136 box centred on the viewport.
		Rectangle bounds = new Rectangle(viewportWidth / 2 - 270, viewportHeight / 2 - 68, 540, 136);
		g.setColor(UiTheme.SURFACE); g.fillRoundRect(bounds.x, bounds.y, bounds.width, bounds.height, 9, 9);
		g.setColor(primary); g.setStroke(new BasicStroke(2.0F)); g.drawRoundRect(bounds.x, bounds.y, bounds.width, bounds.height, 9, 9);
		drawCentered(g, Text.t("hud.layout.namePrompt"), viewportWidth / 2, bounds.y + 32, UiTheme.scaledFont(new Font("Arial", Font.BOLD, 16)), UiTheme.TEXT_PRIMARY);
		Rectangle field = new Rectangle(bounds.x + 28, bounds.y + 48, bounds.width - 56, 38);
		g.setColor(UiTheme.SURFACE_LOW); g.fillRoundRect(field.x, field.y, field.width, field.height, 6, 6);
		g.setColor(new Color(primary.getRed(), primary.getGreen(), primary.getBlue(), 210));
		g.drawRoundRect(field.x, field.y, field.width, field.height, 6, 6);
		g.setFont(UiTheme.scaledFont(new Font("Arial", Font.PLAIN, 15))); g.setColor(UiTheme.TEXT_PRIMARY);
		// A trailing bar acts as the text cursor, and a null draft counts as empty. fitText keeps
		// the string within the field minus 12 pixels of padding on each side.
		g.drawString(PresentationSupport.fitText(g, (draftName == null ? "" : draftName) + "|", field.width - 24), field.x + 12, field.y + 25);
		drawCentered(g, Text.t("hud.layout.nameControls"), viewportWidth / 2, bounds.y + 113,
			UiTheme.scaledFont(new Font("Arial", Font.PLAIN, 12)), UiTheme.TEXT_SECONDARY);
	}

	private void drawEntry(Graphics2D g, HudLayoutEditorController.Entry entry, HudLayoutService.Widget selectedWidget, int mouseX, int mouseY, ShapeChoice shape, Color primary) {
		Rectangle bounds = entry.bounds();
		boolean selected = entry.widget() == selectedWidget;
		boolean hovered = bounds.contains(mouseX, mouseY);
		// In preview, hidden widgets disappear unless selected or hovered.
		if (samplePreview && !entry.visible() && !selected && !hovered) return;
		// The accent is grey for hidden widgets, gold for the selected one, and the theme colour
		// otherwise. It colours the backdrop, texture, outline and label.
		Color accent = !entry.visible() ? new Color(112, 120, 132) : selected ? new Color(247, 205, 92) : primary;
		// In preview mode visible widgets draw without the card backdrop; hidden widgets keep their state card.
        if (!samplePreview || !entry.visible()) {
            // Drop shadow offset 5 right and 7 down, drawn before the gradient card.
            g.setColor(new Color(0, 0, 0, 120)); g.fillRoundRect(bounds.x + 5, bounds.y + 7, bounds.width, bounds.height, 7, 7);
            g.setPaint(new GradientPaint(bounds.x, bounds.y, new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), 74), bounds.x, bounds.y + bounds.height, UiTheme.SURFACE_LOW));
            g.fillRoundRect(bounds.x, bounds.y, bounds.width, bounds.height, 7, 7);
            drawWidgetTexture(g, bounds, shape, accent);
        }

		// Cards are painted by the production or scene sample first, then by the generic sample
		// renderer if that returns false.
		if (samplePreview && entry.visible() && !drawProductionSample(g, entry, shape, primary))
			sampleRenderer.draw(g, entry.widget(), bounds, entry.visible(), entry.opacityPercent(), entry.label(), primary);
		// In preview mode the outline only appears for the selected or hovered widget.
		g.setColor(new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), selected ? 245 : hovered ? 220 : 150));
		g.setStroke(new BasicStroke(selected ? 3.0F : hovered ? 2.5F : 1.5F));
		if (!samplePreview || selected || hovered) g.drawRoundRect(bounds.x, bounds.y, bounds.width, bounds.height, 7, 7);
		// Builds labels such as "Name  Hidden  80%  Scale 120%" from the entry's visibility and
		// adjustable settings.
		String label = entry.visible() ? entry.label() : entry.label() + "  " + Text.t("hud.layout.hidden");
		if (entry.opacityAdjustable()) label += "  " + entry.opacityPercent() + "%";
		if (entry.scaleAdjustable()) label += "  Scale " + entry.scalePercent() + "%";
		// The font size is a third of the card height clamped to 10 to 15. For example, height 24
		// gives 10 and height 60 gives 15.
		if (!samplePreview || !entry.visible() || selected || hovered) drawCentered(g, label, bounds.x + bounds.width / 2, bounds.y + bounds.height / 2 + 6,
			new Font("Arial", Font.BOLD, Math.min(15, Math.max(10, bounds.height / 3))), entry.visible() ? UiTheme.TEXT_PRIMARY : new Color(176, 184, 194));
	}

	Rectangle paletteBounds(int viewportWidth, int entryCount) {
		// Height is 34 plus 25 per entry when expanded; for example, 10 entries give 284. A
		// negative count is treated as zero.
		return controlBounds(viewportWidth - 202, 82, 184, 34 + (widgetPaletteExpanded ? Math.max(0, entryCount) * 25 : 0));
	}
	Rectangle paletteHeaderBounds(int viewportWidth) { return controlBounds(viewportWidth - 202, 82, 184, 28); }
	/**
	 * Rows start at y 110, are 22 high and 25 apart, leaving 3-pixel gaps, and are inset 8 pixels
	 * from the palette's left edge.
	 */
	Rectangle paletteEntryBounds(int viewportWidth, int index) { return controlBounds(viewportWidth - 194, 110 + index * 25, 168, 22); }
	HudLayoutService.Widget paletteWidgetAt(List<HudLayoutEditorController.Entry> entries, int viewportWidth, int mouseX, int mouseY) {
		// Returns null when nothing in the palette can be hovered; otherwise returns the first row
		// under the mouse.
		if (controlsHidden || !widgetPaletteExpanded) return null;
		for (int index = 0; index < entries.size(); index++) if (paletteEntryBounds(viewportWidth, index).contains(mouseX, mouseY)) return entries.get(index).widget();
		return null;
	}
	/** Handles clicks on the preview scene, preview toggle and palette header controls. */
	boolean togglePaletteAt(int viewportWidth, int mouseX, int mouseY) {
		// Checked in order: scene button (only during preview, wrapping 7 back to 0), then the
		// preview toggle, then the palette header. False means no editor control took the click.
		if (samplePreview && previewSceneBounds().contains(mouseX, mouseY)) { previewScene = (previewScene + 1) % PREVIEW_SCENES; return true; }
		if (previewBounds().contains(mouseX, mouseY)) { samplePreview = !samplePreview; return true; }
		if (!paletteHeaderBounds(viewportWidth).contains(mouseX, mouseY)) return false;
		widgetPaletteExpanded = !widgetPaletteExpanded; return true;
	}
	boolean widgetPaletteExpanded() { return widgetPaletteExpanded; }
	private void drawWidgetPalette(Graphics2D g, List<HudLayoutEditorController.Entry> entries, HudLayoutService.Widget selectedWidget, int viewportWidth, int mouseX, int mouseY, Color primary) {
		Rectangle bounds = paletteBounds(viewportWidth, entries.size());
		g.setColor(UiTheme.SURFACE_LOW); g.fillRoundRect(bounds.x, bounds.y, bounds.width, bounds.height, 7, 7);
		g.setColor(new Color(primary.getRed(), primary.getGreen(), primary.getBlue(), 150)); g.drawRoundRect(bounds.x, bounds.y, bounds.width, bounds.height, 7, 7);
		drawCentered(g, Text.t("hud.layout.widgets"), bounds.x + bounds.width / 2, bounds.y + 21,
			UiTheme.scaledFont(new Font("Arial", Font.BOLD, 12)), UiTheme.TEXT_PRIMARY);
		// The header and disclosure arrow are always drawn; the rows only when expanded.
		drawPaletteDisclosure(g, bounds, primary);
		if (!widgetPaletteExpanded) return;
		for (int index = 0; index < entries.size(); index++) {
			HudLayoutEditorController.Entry entry = entries.get(index); Rectangle row = paletteEntryBounds(viewportWidth, index);
			boolean selected = entry.widget() == selectedWidget, hovered = row.contains(mouseX, mouseY);
			if (selected || hovered) {
				g.setColor(new Color(primary.getRed(), primary.getGreen(), primary.getBlue(), selected ? 86 : 42));
				g.fillRoundRect(row.x, row.y, row.width, row.height, 5, 5);
			}
			// The highlighted row uses the larger label font, and hidden widgets are muted.
			g.setFont(selected ? UiTheme.LABEL : UiTheme.CAPTION);
			g.setColor(entry.visible() ? UiTheme.TEXT_PRIMARY : UiTheme.TEXT_MUTED);
			g.drawString(PresentationSupport.fitText(g, entry.label(), row.width - 14), row.x + 7, row.y + 16);
		}
	}
	private void drawPaletteDisclosure(Graphics2D g, Rectangle bounds, Color primary) {
		// The triangle points down when expanded and right when collapsed, centred 17 pixels in
		// from the header's top-right corner.
		int x = bounds.x + bounds.width - 17, y = bounds.y + 17;
		int[] px = widgetPaletteExpanded ? new int[]{x - 5, x + 5, x} : new int[]{x - 3, x - 3, x + 4};
		int[] py = widgetPaletteExpanded ? new int[]{y - 3, y - 3, y + 4} : new int[]{y - 5, y + 5, y};
		g.setColor(new Color(primary.getRed(), primary.getGreen(), primary.getBlue(), 225)); g.fillPolygon(px, py, 3);
	}

	/** Palette hover has priority over the selected card, which has priority over other cards. */
	private HudLayoutEditorController.Entry hoveredEntry(List<HudLayoutEditorController.Entry> entries, HudLayoutService.Widget selectedWidget, int viewportWidth, int mouseX, int mouseY) {
		// A palette row under the mouse wins outright.
		HudLayoutService.Widget hovered = paletteWidgetAt(entries, viewportWidth, mouseX, mouseY);
		if (hovered != null) for (HudLayoutEditorController.Entry entry : entries) if (entry.widget() == hovered) return entry;
		// Next, the selected card wins if the mouse is over it, even where other cards overlap it.
		if (selectedWidget != null) for (HudLayoutEditorController.Entry entry : entries) if (entry.widget() == selectedWidget && entry.bounds().contains(mouseX, mouseY)) return entry;
		// Exact hit testing is resolved in reverse so the visually topmost card receives its explanation.
		for (int index = entries.size() - 1; index >= 0; index--) if (entries.get(index).bounds().contains(mouseX, mouseY)) return entries.get(index);
		return null;
	}
	/**
	 * Returns null for a null widget or when no entry matches.
	 */
	private HudLayoutEditorController.Entry selectedEntry(List<HudLayoutEditorController.Entry> entries, HudLayoutService.Widget selectedWidget) {
		if (selectedWidget == null) return null;
		for (HudLayoutEditorController.Entry entry : entries) if (entry.widget() == selectedWidget) return entry;
		return null;
	}
	private void drawWidgetTooltip(Graphics2D g, HudLayoutEditorController.Entry entry, int viewportWidth, int viewportHeight, int mouseX, int mouseY, Color primary) {
		// Entries with blank descriptions get no tooltip.
		if (entry == null || entry.description().isBlank()) return;
		// 20 pixels taller when a cue line is added at the bottom.
		int width = 420, height = entry.cueToggleable() ? 88 : 68;
		// Offset from the cursor but clamped to stay 8 pixels inside the viewport. For example,
		// with viewport width 960 and mouse x 700, x becomes min(532, 716) = 532.
		int x = Math.max(8, Math.min(viewportWidth - width - 8, mouseX + 16));
		int y = Math.max(8, Math.min(viewportHeight - height - 8, mouseY + 18));
		g.setColor(new Color(3, 6, 11, 246)); g.fillRoundRect(x, y, width, height, 7, 7);
		g.setColor(new Color(primary.getRed(), primary.getGreen(), primary.getBlue(), 205)); g.setStroke(new BasicStroke(2.0F));
		g.drawRoundRect(x, y, width, height, 7, 7);
		g.setFont(UiTheme.scaledFont(new Font("Arial", Font.BOLD, 12)));
		g.setColor(UiTheme.TEXT_PRIMARY); g.drawString(entry.label(), x + 12, y + 20);
		g.setFont(UiTheme.scaledFont(new Font("Arial", Font.PLAIN, 11)));
		g.setColor(UiTheme.TEXT_SECONDARY);
		// At most two description lines, 15 pixels apart.
		drawWrapped(g, entry.description(), x + 12, y + 39, width - 24, 15, 2);
        if (entry.cueToggleable()) {
            g.setFont(UiTheme.scaledFont(new Font("Arial", Font.BOLD, 11)));
            g.setColor(entry.cueEnabled() ? UiTheme.POSITIVE : UiTheme.TEXT_MUTED);
            g.drawString(Text.f("hud.layout.cueTooltip", entry.cueKeyText(),
                    Text.t(entry.cueEnabled() ? "hud.layout.cueOn" : "hud.layout.cueOff")), x + 12, y + 75);
        }
	}
	/**
	 * Greedy word wrap: words are appended until the next one would exceed wrapWidth, and then the
	 * line is flushed.
	 */
	private void drawWrapped(Graphics2D g, String text, int x, int y, int wrapWidth, int gap, int maxLines) {
		StringBuilder line = new StringBuilder(); int lines = 0;
		for (String word : text.split("\\s+")) {
			String next = line.isEmpty() ? word : line + " " + word;
			// The line must be non-empty to wrap, so a single word wider than wrapWidth is still
			// placed alone on a line instead of producing an empty one.
			if (!line.isEmpty() && g.getFontMetrics().stringWidth(next) > wrapWidth) {
				g.drawString(line.toString(), x, y + lines * gap);
				// Stops once maxLines lines are drawn, and the remaining words are dropped.
				if (++lines >= maxLines) return;
				line.setLength(0); line.append(word);
			} else { line.setLength(0); line.append(next); }
		}
		// Flushes the last partial line if the limit was not reached.
		if (!line.isEmpty() && lines < maxLines) g.drawString(line.toString(), x, y + lines * gap);
	}
	/**
	 * The bottom row holds five 140-wide buttons, 64 pixels above the bottom edge, 152 apart from
	 * save at centre minus 383 through done at centre plus 225.
	 */
	Rectangle resetBounds(int viewportWidth, int viewportHeight) { return controlBounds(viewportWidth / 2 + 73, viewportHeight - 64, 140, 40); }
	Rectangle doneBounds(int viewportWidth, int viewportHeight) { return controlBounds(viewportWidth / 2 + 225, viewportHeight - 64, 140, 40); }
        Rectangle saveBounds(int viewportWidth, int viewportHeight) { return controlBounds(viewportWidth / 2 - 383, viewportHeight - 64, 140, 40); }
        Rectangle loadBounds(int viewportWidth, int viewportHeight) { return controlBounds(viewportWidth / 2 - 231, viewportHeight - 64, 140, 40); }
        Rectangle deleteBounds(int viewportWidth, int viewportHeight) { return controlBounds(viewportWidth / 2 - 79, viewportHeight - 64, 140, 40); }
        Rectangle profileBounds(int viewportWidth, int viewportHeight) { return controlBounds(18, 18, 280, 40); }
        /**
         * The previous arrow, picker and next arrow run from width minus 338 to width minus 2,
         * with 6-pixel gaps.
         */
        Rectangle previousProfileBounds(int viewportWidth, int viewportHeight) { return controlBounds(viewportWidth - 338, 18, 42, 40); }
        Rectangle savedProfileBounds(int viewportWidth, int viewportHeight) { return controlBounds(viewportWidth - 290, 18, 240, 40); }
        Rectangle nextProfileBounds(int viewportWidth, int viewportHeight) { return controlBounds(viewportWidth - 44, 18, 42, 40); }

	private void drawGrid(Graphics2D g, int viewportWidth, int viewportHeight, Color primary) {
		g.setStroke(new BasicStroke(1.0F));
                // Vertical lines every 32 pixels from x 16, between the title strip and the bottom
                // controls. Every fourth line (x 16, 144, 272, and so on) is drawn at double
                // alpha.
                for (int x = 16; x < viewportWidth; x += 32) { g.setColor(new Color(primary.getRed(), primary.getGreen(), primary.getBlue(), x % 128 == 16 ? 28 : 14)); g.drawLine(x, 76, x, viewportHeight - 82); }
                // Horizontal lines every 32 pixels from y 92. The brighter ones occur where y mod
                // 128 is 28, which is every fourth line starting at 156.
                for (int y = 92; y < viewportHeight - 82; y += 32) { g.setColor(new Color(primary.getRed(), primary.getGreen(), primary.getBlue(), y % 128 == 28 ? 28 : 14)); g.drawLine(0, y, viewportWidth, y); }
	}

	private void drawWidgetTexture(Graphics2D g, Rectangle bounds, ShapeChoice shape, Color accent) {
		// The previous clip is saved and restored so the texture stays inside the card without
		// clipping later drawing.
		Shape clip = g.getClip();
		g.setClip(bounds);
		g.setColor(new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), 38));
		for (int x = bounds.x + 12; x < bounds.x + bounds.width; x += 24) {
			for (int y = bounds.y + 12; y < bounds.y + bounds.height; y += 24) {
				// Square and circle choices draw matching marks on a 24-pixel grid; any other
				// choice draws a triangle.
				if (shape == ShapeChoice.SQUARE) {
					g.drawRect(x - 4, y - 4, 8, 8);
				} else if (shape == ShapeChoice.CIRCLE) {
					g.drawOval(x - 4, y - 4, 8, 8);
				} else {
					g.drawPolygon(new int[]{x, x - 5, x + 5}, new int[]{y - 5, y + 4, y + 4}, 3);
				}
			}
		}
		g.setClip(clip);
	}

	private void drawButton(Graphics2D g, Rectangle bounds, String label, Color accent, int mouseX, int mouseY) {
            // Hover brightens and thickens the outline.
            boolean hover = bounds.contains(mouseX, mouseY);
            g.setColor(UiTheme.SURFACE_RAISED); g.fillRoundRect(bounds.x, bounds.y, bounds.width, bounds.height, 7, 7);
            g.setColor(new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), hover ? 235 : 170));
            g.setStroke(new BasicStroke(hover ? 3.0F : 2.0F));
            g.drawRoundRect(bounds.x, bounds.y, bounds.width, bounds.height, 7, 7);
            // The label is drawn on a clipped copy so overlong text cannot spill outside the
            // button; the copy is disposed afterwards.
            Graphics2D text = (Graphics2D) g.create();
            try {
                text.clip(bounds);
                text.setFont(UiTheme.CONTROL);
                String fitted = PresentationSupport.fitText(text, label, Math.max(1, bounds.width - 16));
                // Centres the text vertically. For example, height 40, font height 16 and ascent
                // 12 give a baseline of y + 12 + 12 = y + 24.
                int baseline = bounds.y + (bounds.height - text.getFontMetrics().getHeight()) / 2 + text.getFontMetrics().getAscent();
                drawCentered(text, fitted, bounds.x + bounds.width / 2, baseline, UiTheme.CONTROL, UiTheme.TEXT_PRIMARY);
            } finally { text.dispose(); }
	}

	private void drawCentered(Graphics2D g, String text, int x, int y, Font font, Color color) {
		g.setFont(font);
		g.setColor(color);
		// x is treated as the horizontal centre and y as the baseline.
		g.drawString(text, x - g.getFontMetrics().stringWidth(text) / 2, y);
	}
}
