/*
 * Six palettes in declaration order, each made of a short key and ten int colour values, with
 * cycling and name parsing that falls back to the first scheme.
 */
package dev.branolio.ui;

/** Selectable UI palettes: four dark schemes followed by two light variants. */
public enum UiColorScheme {
    PRISMATIC_ARCADE("arcade", 0x111629, 0x1B2239, 0x232C46, 0x353153,
            0xF1F4FF, 0xB8C5DC, 0xA3B1CB, 0xB9A4FF, 0x6D7C9A, 0x414F6B),
    LIVING_INSTRUMENT("living", 0x101E1B, 0x1C2D27, 0x263B32, 0x30473A,
            0xE5F6E9, 0xB0CFBC, 0xA9C4B2, 0x9AD0A4, 0x7FA28B, 0x4B7161),
    FIELD_JOURNAL("journal", 0x27231C, 0x332E24, 0x40382A, 0x493D2D,
            0xF5E6CD, 0xCBBC9F, 0xC5B69B, 0xDDB47E, 0xA89677, 0x75664C),

    PRECISION_CONSOLE("precision", 0x12171D, 0x1B232C, 0x263340, 0x2D4052,
            0xE2EFFF, 0xAFC0D3, 0xA9BED3, 0x94C8EF, 0x7C93AC, 0x48586A),
    PRISMATIC_ARCADE_LIGHT("arcadeLight", 0xEDEAF9, 0xF8F7FD, 0xFFFFFF, 0xE4DBFF,
            0x221D3B, 0x4B4470, 0x645E84, 0x6C3FE0, 0xC6BEEA, 0xDED8F5),
    LIVING_INSTRUMENT_LIGHT("livingLight", 0xE9F3EA, 0xF7FBF6, 0xFFFFFF, 0xD7EEDA,
            0x16241C, 0x3E5548, 0x596D62, 0x22794C, 0xBFD9C5, 0xDCEBDE);

    private final String key;
    /**
     * Holds the varargs array as passed, in constructor order; it is package-visible and is not
     * copied, so a write to it changes that constant everywhere.
     */
    final int[] colors;

    UiColorScheme(String key, int... colors) {
        this.key = key;
        this.colors = colors;
    }

    /**
     * Uses the short key: arcadeLight gives options.colorScheme.arcadeLight.
     */
    public String labelKey() {
        return "options.colorScheme." + key;
    }

    /**
     * Wraps in declaration order: from PRISMATIC_ARCADE, next(-1) gives LIVING_INSTRUMENT_LIGHT,
     * and floorMod keeps any delta in range.
     */
    public UiColorScheme next(int delta) {
        UiColorScheme[] all = values();
        return all[Math.floorMod(ordinal() + delta, all.length)];
    }

    /**
     * Matches constant names, not short keys, so "arcade" falls back as well; null or any unknown
     * name yields PRISMATIC_ARCADE.
     */
    public static UiColorScheme parse(String name) {
        try {
            return valueOf(name);
        } catch (IllegalArgumentException | NullPointerException ignored) {
            return PRISMATIC_ARCADE;
        }
    }
}
