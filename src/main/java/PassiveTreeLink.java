/**
 * Immutable pair of from and to node ids, stored without checks.
 */
class PassiveTreeLink {
    final String fromId;
    final String toId;

    PassiveTreeLink(String fromId, String toId) {
        this.fromId = fromId;
        this.toId = toId;
    }
}
