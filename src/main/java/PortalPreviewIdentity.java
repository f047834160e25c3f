import java.util.Locale;

/**
 * Resolves the short identifier shown in the portal preview: the node's uid
 * when it has one, otherwise the run seed in hex.
 */
final class PortalPreviewIdentity {
    /**
     * Identifiers longer than this are cut to their first seven characters; shorter ones are shown
     * whole.
     */
    private static final int SHORT_LENGTH = 7;
    private PortalPreviewIdentity() {}

    static String heading(RecursionBoard.Node node) {
        return Text.t(node == null ? "portal.preview.runSeed" : "portal.preview.portalId");
    }

    static String value(RecursionBoard.Node node, long runSeed) {
        // A blank or missing uid falls back to the seed; a null node always shows the seed.
        if (node != null && node.uid != null && !node.uid.isBlank())
            return abbreviate(node.uid.toUpperCase(Locale.ROOT));
        // The seed is read as unsigned, so a negative seed prints as sixteen hex digits rather
        // than with a minus sign.
        return abbreviate(Long.toUnsignedString(runSeed, 16).toUpperCase(Locale.ROOT));
    }

    private static String abbreviate(String value) {
        return value != null && value.length() > SHORT_LENGTH
                ? value.substring(0, SHORT_LENGTH) : value == null ? "" : value;
    }
}
