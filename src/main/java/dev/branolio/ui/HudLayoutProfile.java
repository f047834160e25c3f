/*
 * HUD layout presets, each carrying a label key. nextPreset cycles through four of them, and parse
 * maps stored names back, falling back to DEFAULT.
 */
package dev.branolio.ui;

/** Named starting point for the HUD layout. */
public enum HudLayoutProfile {
    DEFAULT("hud.layout.profile.default"),
    COMPACT("hud.layout.profile.compact"),
    COMBAT_FOCUS("hud.layout.profile.combatFocus"),
    READABLE("hud.layout.profile.readable"),
    CUSTOM("hud.layout.profile.custom");

    public final String labelKey;

    HudLayoutProfile(String labelKey) {
        this.labelKey = labelKey;
    }

    /** Returns the next real preset; Custom is treated as Default. */
    public HudLayoutProfile nextPreset() {
        HudLayoutProfile[] presets = {DEFAULT, COMPACT, COMBAT_FOCUS, READABLE};
        int current = 0;
        for (int index = 0; index < presets.length; index++) {
            // CUSTOM is not in the array, so current stays 0 and CUSTOM advances to COMPACT.
            if (presets[index] == this) current = index;
        }
        // READABLE wraps back to DEFAULT.
        return presets[(current + 1) % presets.length];
    }

    public static HudLayoutProfile parse(String value) {
        try {
            // valueOf needs the exact constant name, so "compact" throws and falls back to
            // DEFAULT.
            return value == null ? DEFAULT : HudLayoutProfile.valueOf(value);
        } catch (IllegalArgumentException invalid) {
            return DEFAULT;
        }
    }
}
