/**
 * Clamps a cleared depth to the range 1–9 and pairs it with the next depth; only clearing depth 4
 * sets introduceModifiers, so 12 gives 9, 10, false.
 */
final class PreWardenPortalFlowService {
    record Continuation(int completedDepth, int nextDepth, boolean introduceModifiers) {
    }

    private PreWardenPortalFlowService() {
    }

    static Continuation afterClear(int depth) {
        int completedDepth = Math.max(1, Math.min(9, depth));
        return new Continuation(completedDepth, completedDepth + 1, completedDepth == 4);
    }
}
