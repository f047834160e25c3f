/**
 * Plain data holder for a link from one node id to another, with a bridge flag.
 */
class PassiveLinkSpec {
    final String fromId;
    final String toId;
    final boolean bridge;

    PassiveLinkSpec(String fromId, String toId, boolean bridge) {
        this.fromId = fromId;
        this.toId = toId;
        this.bridge = bridge;
    }
}
