/*
 * Defines the interface actions that occupy binding indices from `FIRST` upward in the shared
 * primary and alternate arrays. Each action carries a default key chord, a context filter and a
 * default gamepad control. A chord packs a key code and its modifier mask into one int: plain keys
 * stay non-negative and modified keys become negative. `translate` maps a key event to a routed
 * event carrying the matched action's default chord, drops default chords that no longer match, or
 * returns the event unchanged. `conflicts` reports whether two binding indices can be live in one
 * context.
 */
package dev.branolio.input;

import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.List;

/**
 * Interface actions appended after the first 25 gameplay bindings in the shared
 * binding arrays. Each action may be rebound independently and is active only in
 * its declared contexts.
 */
public final class InterfaceBindings {
    /**
     * Index i at or above this maps to `ACTIONS.get(i - FIRST)`, so `INSPECT_ITEM` (56) must stay
     * equal to `FIRST` plus the position of "Inspect item" in `ACTIONS` (31).
     */
    public static final int FIRST = 25;
    /** Binding index of the inspect item action. */
    public static final int INSPECT_ITEM = FIRST + 31;
    /**
     * Only these four extended masks take part in chords; all other modifier bits are dropped
     * before encoding or matching.
     */
    private static final int MODS = InputEvent.CTRL_DOWN_MASK | InputEvent.ALT_DOWN_MASK
            | InputEvent.SHIFT_DOWN_MASK | InputEvent.META_DOWN_MASK;

    public record Action(String label, int key, int modifiers, String contexts, int controller) {
        /**
         * "*" is live everywhere and "menu" everywhere except PLAYING. Any other value is a comma
         * list matched token by token: "MAPS,ECHO_ARCHIVE" is live in MAPS but not in GEAR. The
         * `&&` binds tighter than the surrounding `||`.
         */
        public boolean active(String context) {
            return contexts.equals("*") || contexts.equals("menu") && !context.equals("PLAYING")
                    || Arrays.asList(contexts.split(",")).contains(context);
        }

        public int code() {
            return chord(key, modifiers);
        }
    }

    private static Action binding(String label, int key, int modifiers, String contexts, int controller) {
        return new Action(label, key, modifiers, contexts, controller);
    }

    /**
     * List position fixes each action's binding index, so reordering or inserting entries shifts
     * every later index.
     */
    public static final List<Action> ACTIONS = List.of(
            binding("Pause / back", KeyEvent.VK_ESCAPE, 0, "*", StandardGamepad.MENU),
            binding("Menu: confirm", KeyEvent.VK_ENTER, 0, "menu", StandardGamepad.SOUTH),
            binding("Menu: up / pan", KeyEvent.VK_UP, 0, "menu", StandardGamepad.DPAD_UP),
            binding("Menu: down / pan", KeyEvent.VK_DOWN, 0, "menu", StandardGamepad.DPAD_DOWN),
            binding("Menu: left / pan", KeyEvent.VK_LEFT, 0, "menu", StandardGamepad.DPAD_LEFT),
            binding("Menu: right / pan", KeyEvent.VK_RIGHT, 0, "menu", StandardGamepad.DPAD_RIGHT),
            binding("Minimap / next tab", KeyEvent.VK_TAB, 0, "*", 0),
            binding("Previous tab", KeyEvent.VK_TAB, InputEvent.SHIFT_DOWN_MASK, "menu", 0),
            binding("Page / scroll up", KeyEvent.VK_PAGE_UP, 0, "menu", StandardGamepad.LEFT_BUMPER),
            binding("Page / scroll down", KeyEvent.VK_PAGE_DOWN, 0, "menu", StandardGamepad.RIGHT_BUMPER),
            binding("Search current panel", KeyEvent.VK_F, InputEvent.CTRL_DOWN_MASK, "menu", 0),
            binding("Zoom in", KeyEvent.VK_UP, InputEvent.CTRL_DOWN_MASK, "menu", 0),
            binding("Zoom out", KeyEvent.VK_DOWN, InputEvent.CTRL_DOWN_MASK, "menu", 0),
            binding("Reset zoom", KeyEvent.VK_0, InputEvent.CTRL_DOWN_MASK, "menu", 0),
            binding("Portal details", KeyEvent.VK_F1, 0, "MAPS", 0),
            binding("Portal reward: loot", KeyEvent.VK_1, 0, "MAPS", 0),
            binding("Portal reward: encounters", KeyEvent.VK_2, 0, "MAPS", 0),
            binding("Portal reward: environment", KeyEvent.VK_3, 0, "MAPS", 0),
            binding("Portal completion summary", KeyEvent.VK_R, 0, "PLAYING", 0),
            binding("Profiler page", KeyEvent.VK_F9, 0, "*", 0),
            binding("Administration / dev panel", KeyEvent.VK_F10, 0, "*", 0),
            binding("Developer panel", KeyEvent.VK_F10, InputEvent.SHIFT_DOWN_MASK, "*", 0),
            binding("HUD editor: controls", KeyEvent.VK_H, 0, "EDIT_HUD_LAYOUT", 0),
            binding("HUD editor: widget cue", KeyEvent.VK_N, 0, "EDIT_HUD_LAYOUT", 0),
            binding("Workspace: view mode", KeyEvent.VK_V, InputEvent.ALT_DOWN_MASK, "menu", 0),
            binding("Workspace: tabs", KeyEvent.VK_T, InputEvent.ALT_DOWN_MASK, "menu", 0),
            binding("Main menu: load", KeyEvent.VK_L, 0, "SELECT_SHAPE", 0),
            binding("Panel: sort", KeyEvent.VK_S, 0, "MAPS,ECHO_ARCHIVE", 0),
            binding("Achievements: category", KeyEvent.VK_C, 0, "ACHIEVEMENTS", 0),
            binding("Toggle detailed tooltips", KeyEvent.VK_F8, 0, "*", 0),
            binding("Gear: alternate selection", KeyEvent.VK_ENTER, InputEvent.SHIFT_DOWN_MASK, "GEAR", 0),
            binding("Inspect item", KeyEvent.VK_F2, 0, "GEAR,STASH,CHARACTER,ACTIVE_SKILLS,SKILLS,ECHO_ARCHIVE", 0),
            binding("Recursion board: frontier", KeyEvent.VK_HOME, 0, "MAPS", 0),
            binding("Recursion board: selected node", KeyEvent.VK_END, 0, "MAPS", 0),
            binding("Recursion board: plant terrain", KeyEvent.VK_F2, 0, "MAPS", 0));

    private InterfaceBindings() {
    }

    public static int[] appendDefaults(int[] movementDefaults) {
        // `copyOf` truncates or pads to `FIRST` + 35 = 60 slots. Missing gameplay slots become
        // zero, meaning unbound.
        int[] defaults = java.util.Arrays.copyOf(movementDefaults, FIRST + ACTIONS.size());
        for (int i = 0; i < ACTIONS.size(); i++) {
            defaults[FIRST + i] = ACTIONS.get(i).code();
        }
        return defaults;
    }

    public static String[] appendLabels(String[] movementLabels) {
        // Missing gameplay labels are padded with null.
        String[] labels = java.util.Arrays.copyOf(movementLabels, FIRST + ACTIONS.size());
        for (int i = 0; i < ACTIONS.size(); i++) {
            labels[FIRST + i] = ACTIONS.get(i).label();
        }
        return labels;
    }

    public static int chord(int key, int modifiers) {
        int mask = modifiers & MODS;
        // Example: Ctrl+F gives mask 128, shifted to 8388608, OR 70 = 8388678, returned as
        // -8388678. Key codes above 0xFFFF would collide with the mask bits.
        return mask == 0 ? key : -(key | (mask << 16));
    }

    public static String chordLabel(int code) {
        // Reverses `chord`: `>>> 16` recovers the mask and `& 0xFFFF` the key, so -8388678 yields
        // the Ctrl text plus "+" plus the F text. Non-negative codes return null, leaving plain
        // keys to the caller's own naming.
        return code >= 0 ? null : KeyEvent.getModifiersExText(-code >>> 16) + "+" + KeyEvent.getKeyText(-code & 0xFFFF);
    }

    /**
     * Takes binding indices, not chord codes. Any two gameplay indices conflict. A gameplay and an
     * interface index conflict only if the interface action is live in PLAYING. Two interface
     * actions conflict if either is "*", if one is "menu" and the other is anything but exactly
     * "PLAYING", or if they share a context token.
     */
    public static boolean conflicts(int a, int b) {
        if (a < FIRST && b < FIRST) {
            return true;
        }
        if (a < FIRST || b < FIRST) {
            // One index is below `FIRST`, so the larger one is the interface action.
            int action = Math.max(a, b) - FIRST;
            return ACTIONS.get(action).active("PLAYING");
        }
        Action x = ACTIONS.get(a - FIRST), y = ACTIONS.get(b - FIRST);
        if (x.contexts.equals("*") || y.contexts.equals("*")) {
            return true;
        }
        if (x.contexts.equals("menu")) {
            return !y.contexts.equals("PLAYING");
        }
        if (y.contexts.equals("menu")) {
            return !x.contexts.equals("PLAYING");
        }
        // Neither side is "*" or "menu" here, so `y.active` performs a plain token test. For
        // example, "MAPS,ECHO_ARCHIVE" against "MAPS" conflicts.
        return Arrays.stream(x.contexts.split(",")).anyMatch(y::active);
    }

    /**
     * Returns the first interface index, in list order, that is live in the context and has the
     * code in either slot, or -1. Zero is rejected up front because it marks unbound slots.
     * Because `ACTIONS` is indexed by `i - FIRST`, `primary` must not exceed `FIRST` +
     * `ACTIONS.size()`, and `alternate` must be at least as long.
     */
    public static int match(int[] primary, int[] alternate, int code, String context) {
        if (code == 0) {
            return -1;
        }
        for (int i = FIRST; i < primary.length; i++) {
            if (ACTIONS.get(i - FIRST).active(context) && (primary[i] == code || alternate[i] == code)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Carries the action's default key and modifiers, not the chord the user pressed, so handlers
     * reading the event see the default whatever the binding.
     */
    public static KeyEvent event(Component source, int action, long when) {
        Action binding = ACTIONS.get(action - FIRST);
        return new RoutedEvent(source, when, binding.modifiers, binding.key);
    }

    public static boolean routed(KeyEvent event) {
        return event instanceof RoutedEvent;
    }

    /**
     * Routes bound action chords to their actions. When limited to function keys,
     * only the inspect item action is routed and an unmatched F2 is swallowed where
     * inspection is active.
     */
    public static KeyEvent translate(KeyEvent event, int[] primary, int[] alternate, String context, boolean f2Promoted) {
        // Routed events are returned as is, so passing a translated event through again cannot
        // remap it.
        if (routed(event) || context.equals("KEY_BINDINGS")) {
            return event;
        }
        if (f2Promoted) {
            int key = event.getKeyCode();
            // Covers F1 to F12 and 0xF000 to 0xF00B, the AWT codes for F13 to F24.
            boolean function = key >= KeyEvent.VK_F1 && key <= KeyEvent.VK_F12 || key >= 0xF000 && key <= 0xF00B;
            if (!function) {
                return event;
            }
            int mods = event.getModifiersEx() & MODS;
            int match = match(primary, alternate, chord(key, mods), context);
            // In this mode only inspect is routed; other matched function chords pass through
            // unchanged.
            if (match == INSPECT_ITEM) {
                return event(event.getComponent(), match, event.getWhen());
            }
            // Plain or modified F2 that does not match inspect is dropped wherever inspect is
            // live. If inspect is rebound to F3, pressing F2 in GEAR returns null.
            if (key == KeyEvent.VK_F2 && ACTIONS.get(INSPECT_ITEM - FIRST).active(context) && match != INSPECT_ITEM) {
                return null;
            }
            return event;
        }
        int mods = event.getModifiersEx() & MODS;
        int chord = chord(event.getKeyCode(), mods);
        int action = match(primary, alternate, chord, context);
        if (action >= 0) {
            return event(event.getComponent(), action, event.getWhen());
        }
        // An unmatched chord that equals a live action's default is dropped, since that default
        // now belongs to no binding. In PLAYING it passes through when a gameplay slot uses it.
        // For example, with the summary action moved off R, R still reaches gameplay if a gameplay
        // slot is bound to R.
        for (Action binding : ACTIONS) {
            if (binding.active(context) && binding.code() == chord) {
                if (context.equals("PLAYING")) {
                    for (int i = 0; i < FIRST; i++) {
                        if (primary[i] == chord || alternate[i] == chord) {
                            return event;
                        }
                    }
                }
                // Null tells the caller to consume the event.
                return null;
            }
        }
        return event;
    }

    /**
     * Marker type that `routed` recognizes; always a KEY_PRESSED with no character.
     */
    private static final class RoutedEvent extends KeyEvent {
        RoutedEvent(Component source, long when, int modifiers, int keyCode) {
            super(source, KeyEvent.KEY_PRESSED, when, modifiers, keyCode, KeyEvent.CHAR_UNDEFINED);
        }
    }
}
