/*
 * Paints the HUD skill bar as a fixed sequence of layers, each drawn by `Source` and timed under
 * its own `paint.hud.skillBar.*` phase. The layer order is buffs, theme motion, XP spine, resource
 * orbs, condition rail, interaction rail, dash slot, debuffs and skill slots. Later layers paint
 * over earlier ones.
 */
import dev.branolio.ui.UiTheme;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;

final class GameSkillBarRenderer {
	void draw(Graphics2D g, Source source) {
		int slot = source.slotSize();
		int totalW = source.totalWidth();
		int x = source.startX();
		int y = source.y();
		// Each layer is timed separately, so per-layer cost shows in the flow profile.
		long buffsStarted = System.nanoTime();
		Rectangle buffBounds = source.buffPanelBounds();
		source.drawBuffBar(g, buffBounds.x, buffBounds.y);
		source.recordFlowPhase("paint.hud.skillBar.buffs", System.nanoTime() - buffsStarted);
		long themeStarted = System.nanoTime();
		source.drawActionBarThemeMotion(g, x, y, totalW, slot);
		source.recordFlowPhase("paint.hud.skillBar.theme", System.nanoTime() - themeStarted);
		long progressStarted = System.nanoTime();
		Rectangle xpBounds = source.xpPanelBounds();
		// The XP spine is 20 pixels wider than the bar it sits under.
		source.drawXpProgressSpine(g, xpBounds.x, xpBounds.y, totalW + 20);
		long progressNanos = System.nanoTime() - progressStarted;
		// The same duration is recorded under both the XP label and the aggregate progress label.
		source.recordFlowPhase("paint.hud.skillBar.progress.xp", progressNanos);
		source.recordFlowPhase("paint.hud.skillBar.progress", progressNanos);
		long resourceOrbStarted = System.nanoTime();
		int orbR = source.resourceOrbRadius();
		// The orb offset scales with text scale: at 1.5 it is 108 pixels, putting the Shape orb
		// left of `startX` and the Color orb right of the bar's end.
		int orbOffset = (int) Math.round(72 * UiTheme.textScale());
		// Orb centers sit 30 scaled pixels below the bar's top `y`.
		int orbCenterY = y + (int) Math.round(30 * UiTheme.textScale());
		// Both shells are drawn before either fill, so each fill paints over its shell.
		source.drawResourceOrbShell(g, x - orbOffset, orbCenterY, orbR, "Shape");
		source.drawResourceOrbShell(g, x + totalW + orbOffset, orbCenterY, orbR, "Color");
		Color playerColor = source.playerModelColor();
		// Fill colors for both orbs are derived from the player model color.
		source.drawResourceOrb(g, x - orbOffset, orbCenterY, orbR, "Shape", source.shapeValue(), source.maxShape(),
				ResourceBarColorService.shape(playerColor));
		source.drawResourceOrb(g, x + totalW + orbOffset, orbCenterY, orbR, "Color", source.colorValue(),
				source.maxColor(), ResourceBarColorService.color(playerColor));
		// Drawn after the Color orb fill, so the cost preview appears on top of it.
		source.drawHoveredColorCostPreview(g, x + totalW + orbOffset, orbCenterY, orbR);
		source.recordFlowPhase("paint.hud.skillBar.resources", System.nanoTime() - resourceOrbStarted);
		long conditionStarted = System.nanoTime();
		source.drawCombatConditionRail(g);
		source.recordFlowPhase("paint.hud.skillBar.condition", System.nanoTime() - conditionStarted);
		long interactionsStarted = System.nanoTime();
		source.drawSemanticInteractionRail(g);
		source.recordFlowPhase("paint.hud.skillBar.interactions", System.nanoTime() - interactionsStarted);
		long dashStarted = System.nanoTime();
		source.drawDashSlot(g);
		source.recordFlowPhase("paint.hud.skillBar.dash", System.nanoTime() - dashStarted);
		long debuffsStarted = System.nanoTime();
		Rectangle debuffBounds = source.debuffPanelBounds();
		source.drawDebuffBar(g, debuffBounds.x, debuffBounds.y);
		source.recordFlowPhase("paint.hud.skillBar.debuffs", System.nanoTime() - debuffsStarted);
		long slotsStarted = System.nanoTime();
		// Skill slots are painted last, over every earlier layer.
		source.drawSkillSlots(g, slot);
		source.recordFlowPhase("paint.hud.skillBar.slots", System.nanoTime() - slotsStarted);
	}

	/**
	 * Provides the bar geometry and resource values and performs the actual drawing and timing for
	 * each layer.
	 */
	interface Source {
		int slotSize();

		int totalWidth();

		int startX();

		int y();

		Rectangle xpPanelBounds();

		int resourceOrbRadius();

		Rectangle buffPanelBounds();

		Rectangle debuffPanelBounds();

		double shapeValue();

		double maxShape();

		double colorValue();

		double maxColor();

		Color playerModelColor();

		void drawBuffBar(Graphics2D g, int x, int y);

		void drawActionBarThemeMotion(Graphics2D g, int x, int y, int width, int slot);

		void drawXpProgressSpine(Graphics2D g, int x, int y, int width);

		void drawResourceOrbShell(Graphics2D g, int centerX, int centerY, int r, String label);

		void drawResourceOrb(Graphics2D g, int centerX, int centerY, int r, String label, double value, double max,
				Color color);

		void drawHoveredColorCostPreview(Graphics2D g, int centerX, int centerY, int r);

		void drawCombatConditionRail(Graphics2D g);

		void drawSemanticInteractionRail(Graphics2D g);

		void drawDashSlot(Graphics2D g);

		void drawDebuffBar(Graphics2D g, int x, int y);

		void drawSkillSlots(Graphics2D g, int slot);

		void recordFlowPhase(String phase, long nanos);
	}
}
