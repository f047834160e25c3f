package dev.branolio.ui;

import java.util.Locale;

/**
 * Persisted player preference for input prompts.
 * AUTOMATIC never stores hardware state; whether a controller is connected chooses a controller or keyboard/mouse label.
 */
public enum InputPromptMode {
	AUTOMATIC("options.inputPrompts.automatic"), KEYBOARD_MOUSE("options.inputPrompts.keyboardMouse"), CONTROLLER("options.inputPrompts.controller");
	public final String labelKey;
	InputPromptMode(String labelKey) { this.labelKey = labelKey; }
	/**
	 * floorMod wraps both ways, so next(-1) from AUTOMATIC gives CONTROLLER.
	 */
	public InputPromptMode next(int delta) { InputPromptMode[] values = values(); return values[Math.floorMod(ordinal() + delta, values.length)]; }
	/**
	 * && binds tighter than ||: CONTROLLER always uses the controller, and AUTOMATIC does so only
	 * while one is connected.
	 */
	public boolean usesController(boolean controllerConnected) { return this == CONTROLLER || this == AUTOMATIC && controllerConnected; }
	/**
	 * Matching ignores case and surrounding whitespace, and anything unknown falls back to
	 * AUTOMATIC.
	 */
	public static InputPromptMode parse(String value) { if (value == null || value.isBlank()) return AUTOMATIC; try { return InputPromptMode.valueOf(value.trim().toUpperCase(Locale.ROOT)); } catch (IllegalArgumentException ignored) { return AUTOMATIC; } }
}
