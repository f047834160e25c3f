/**
 * Remembers the node and port a route was started from until cleared; -1 in both means none, and
 * isActive checks only the node.
 */
final class PendingPassivePortRoute {
    private int sourceNode = -1;
    private int sourcePort = -1;

    boolean isActive() {
        return sourceNode >= 0;
    }

    int sourceNode() {
        return sourceNode;
    }

    int sourcePort() {
        return sourcePort;
    }

    void start(int nodeIndex, int portIndex) {
        sourceNode = nodeIndex;
        sourcePort = portIndex;
    }

    boolean isSource(int nodeIndex, int portIndex) {
        return sourceNode == nodeIndex && sourcePort == portIndex;
    }

    void clear() {
        sourceNode = -1;
        sourcePort = -1;
    }
}
