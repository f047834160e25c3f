/*
 * Assigns consecutive control codes, starting at the external floor, to twenty standard gamepad
 * controls. Each code gets a long label and a short label, and some also get a menu navigation
 * key. `GameInputService` seeds its label map from `labels()`, and `InterfaceBindings` uses these
 * codes as default controller buttons.
 */
package dev.branolio.input;

import java.awt.event.KeyEvent;
import java.util.LinkedHashMap;
import java.util.Map;

/** Stable control codes for standard gamepad controls. */
public final class StandardGamepad {
    /**
     * Codes run from 10000 to 10019 in declaration order, so every one passes `ControlEvent`'s
     * lower-bound check.
     */
    public static final int LEFT_STICK_UP = GameInputProvider.FIRST_EXTERNAL_CONTROL_CODE;
    public static final int LEFT_STICK_DOWN = LEFT_STICK_UP + 1;
    public static final int LEFT_STICK_LEFT = LEFT_STICK_UP + 2;
    public static final int LEFT_STICK_RIGHT = LEFT_STICK_UP + 3;
    public static final int SOUTH = LEFT_STICK_UP + 4;
    public static final int EAST = LEFT_STICK_UP + 5;
    public static final int WEST = LEFT_STICK_UP + 6;
    public static final int NORTH = LEFT_STICK_UP + 7;
    public static final int LEFT_BUMPER = LEFT_STICK_UP + 8;
    public static final int RIGHT_BUMPER = LEFT_STICK_UP + 9;
    public static final int LEFT_TRIGGER = LEFT_STICK_UP + 10;
    public static final int RIGHT_TRIGGER = LEFT_STICK_UP + 11;
    public static final int LEFT_STICK_PRESS = LEFT_STICK_UP + 12;
    public static final int RIGHT_STICK_PRESS = LEFT_STICK_UP + 13;
    public static final int DPAD_UP = LEFT_STICK_UP + 14;
    public static final int DPAD_DOWN = LEFT_STICK_UP + 15;
    public static final int DPAD_LEFT = LEFT_STICK_UP + 16;
    public static final int DPAD_RIGHT = LEFT_STICK_UP + 17;
    public static final int VIEW = LEFT_STICK_UP + 18;
    public static final int MENU = LEFT_STICK_UP + 19;

    /**
     * Built once at class initialization for `label` lookups. The int constants above are
     * compile-time constants, so they are set before this runs.
     */
    private static final Map<Integer, String> LABELS = labels();

    private StandardGamepad() {
    }

    /**
     * Each call returns a new unmodifiable map. `Map.copyOf` does not keep the `LinkedHashMap`
     * insertion order, so iteration order is unspecified.
     */
    public static Map<Integer, String> labels() {
        Map<Integer, String> labels = new LinkedHashMap<>();
        labels.put(LEFT_STICK_UP, "Left Stick Up");
        labels.put(LEFT_STICK_DOWN, "Left Stick Down");
        labels.put(LEFT_STICK_LEFT, "Left Stick Left");
        labels.put(LEFT_STICK_RIGHT, "Left Stick Right");
        labels.put(SOUTH, "A / Cross");
        labels.put(EAST, "B / Circle");
        labels.put(WEST, "X / Square");
        labels.put(NORTH, "Y / Triangle");
        labels.put(LEFT_BUMPER, "Left Bumper");
        labels.put(RIGHT_BUMPER, "Right Bumper");
        labels.put(LEFT_TRIGGER, "Left Trigger");
        labels.put(RIGHT_TRIGGER, "Right Trigger");
        labels.put(LEFT_STICK_PRESS, "Left Stick Press");
        labels.put(RIGHT_STICK_PRESS, "Right Stick Press");
        labels.put(DPAD_UP, "D-Pad Up");
        labels.put(DPAD_DOWN, "D-Pad Down");
        labels.put(DPAD_LEFT, "D-Pad Left");
        labels.put(DPAD_RIGHT, "D-Pad Right");
        labels.put(VIEW, "View / Share");
        labels.put(MENU, "Menu / Options");
        return Map.copyOf(labels);
    }

    public static String label(int code) {
        // Null for any code outside the twenty standard controls.
        return LABELS.get(code);
    }

    public static String shortLabel(int code) {
        // Terse forms for tight spaces; null for unknown codes, mirroring `label`.
        if (code == LEFT_STICK_UP) return "LS Up";
        if (code == LEFT_STICK_DOWN) return "LS Down";
        if (code == LEFT_STICK_LEFT) return "LS Left";
        if (code == LEFT_STICK_RIGHT) return "LS Right";
        if (code == SOUTH) return "A";
        if (code == EAST) return "B";
        if (code == WEST) return "X";
        if (code == NORTH) return "Y";
        if (code == LEFT_BUMPER) return "LB";
        if (code == RIGHT_BUMPER) return "RB";
        if (code == LEFT_TRIGGER) return "LT";
        if (code == RIGHT_TRIGGER) return "RT";
        if (code == LEFT_STICK_PRESS) return "L3";
        if (code == RIGHT_STICK_PRESS) return "R3";
        if (code == DPAD_UP) return "D-Up";
        if (code == DPAD_DOWN) return "D-Down";
        if (code == DPAD_LEFT) return "D-Left";
        if (code == DPAD_RIGHT) return "D-Right";
        if (code == VIEW) return "View";
        if (code == MENU) return "Menu";
        return null;
    }

    /** Maps a control to its menu navigation key code, or zero. */
    public static int menuNavigationKey(int controlCode) {
        // Stick directions and D-pad directions give the same arrow keys, so either drives menu
        // movement; for example, 10000 maps to Up.
        if (controlCode == LEFT_STICK_UP || controlCode == DPAD_UP) return KeyEvent.VK_UP;
        if (controlCode == LEFT_STICK_DOWN || controlCode == DPAD_DOWN) return KeyEvent.VK_DOWN;
        if (controlCode == LEFT_STICK_LEFT || controlCode == DPAD_LEFT) return KeyEvent.VK_LEFT;
        if (controlCode == LEFT_STICK_RIGHT || controlCode == DPAD_RIGHT) return KeyEvent.VK_RIGHT;
        // Confirm maps to Enter, the same key as the default "Menu: confirm" action.
        if (controlCode == SOUTH) return KeyEvent.VK_ENTER;
        // Both the east face button and Menu act as Escape, the default pause/back key.
        if (controlCode == EAST || controlCode == MENU) return KeyEvent.VK_ESCAPE;
        // RB / View cycle tabs.
        if (controlCode == RIGHT_BUMPER || controlCode == VIEW) return KeyEvent.VK_TAB;
        // West, North, Left Bumper, both triggers and both stick presses fall through to zero,
        // meaning no navigation key.
        return 0;
    }
}
