/**
 * Immutable route between one owner's port and another's; null owners become empty strings and a
 * null color becomes PRISMATIC. id orders the two endpoint strings lexicographically, so "b"[0] to
 * "a"[3] and its reverse both give "a[3]->b[0]".
 */
class PassivePortRouteSpec {
    final String fromOwnerId;
    final int fromPort;
    final String toOwnerId;
    final int toPort;
    final PrimaryStat color;

    PassivePortRouteSpec(String fromOwnerId, int fromPort, String toOwnerId, int toPort, PrimaryStat color) {
        this.fromOwnerId = fromOwnerId == null ? "" : fromOwnerId;
        this.fromPort = fromPort;
        this.toOwnerId = toOwnerId == null ? "" : toOwnerId;
        this.toPort = toPort;
        this.color = color == null ? PrimaryStat.PRISMATIC : color;
    }

    String id() {
        String from = fromOwnerId + "[" + fromPort + "]";
        String to = toOwnerId + "[" + toPort + "]";
        return from.compareTo(to) <= 0 ? from + "->" + to : to + "->" + from;
    }
}
