/**
 * Maps a port Status to three newline-separated lines: a title, a state and a hint. CONNECTED
 * names the partner, or "another module" when the partner is null or blank. LOCKED is served by
 * the default branch.
 */
final class PassivePortTooltipService {
    enum Status {
        CONNECTED,
        VALID_DESTINATION,
        BLOCKED_DESTINATION,
        READY_SOURCE,
        LOCKED
    }

    private PassivePortTooltipService() {
    }

    static String tooltip(Status status, String partnerName) {
        return switch (status) {
            case CONNECTED -> "Board Port\nConnected\nLinked to "
                    + (partnerName == null || partnerName.isBlank() ? "another module" : partnerName);
            case VALID_DESTINATION -> "Board Port\nValid destination\nClick to preview this link";
            case BLOCKED_DESTINATION -> "Board Port\nBlocked destination\nThe link crosses another module or route";
            case READY_SOURCE -> "Board Port\nReady to link\nClick to choose this source port";
            default -> "Board Port\nLocked\nComplete this module before linking from it";
        };
    }
}
