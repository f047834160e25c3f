/**
 * Holds the layout format version string as a constant; the class cannot be instantiated.
 */
final class PassiveTreeLayoutFormat {
    static final String VERSION = "sigil-v6";

    private PassiveTreeLayoutFormat() {
    }
}
