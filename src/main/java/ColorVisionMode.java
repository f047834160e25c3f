/**
 * Color vision options, each with a text key for its label. next steps through declaration order
 * with wraparound: TRITANOPIA plus 1 is STANDARD, and STANDARD minus 1 is TRITANOPIA. parse
 * ignores case and surrounding spaces and falls back to STANDARD on null or unknown names.
 */
enum ColorVisionMode {
    STANDARD("options.colorVision.standard"),
    PROTANOPIA("options.colorVision.protanopia"),
    DEUTERANOPIA("options.colorVision.deuteranopia"),
    TRITANOPIA("options.colorVision.tritanopia");

    private final String labelKey;

    ColorVisionMode(String labelKey) {
        this.labelKey = labelKey;
    }

    String label() {
        return Text.t(labelKey);
    }

    ColorVisionMode next(int direction) {
        ColorVisionMode[] values = values();
        int next = Math.floorMod(ordinal() + direction, values.length);
        return values[next];
    }

    static ColorVisionMode parse(String value) {
        if (value == null) {
            return STANDARD;
        }
        try {
            return valueOf(value.trim().toUpperCase());
        } catch (IllegalArgumentException ex) {
            return STANDARD;
        }
    }
}
