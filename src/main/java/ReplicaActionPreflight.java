/**
 * Permits every action except index 17, which needs an accepted guardian or an unguarded target id
 * of zero or below.
 */
final class ReplicaActionPreflight {
	private ReplicaActionPreflight() {
	}

	static boolean allows(int actionIndex, int targetNodeId, boolean guarded, boolean acceptedGuardian) {
		return actionIndex != 17 || acceptedGuardian || (targetNodeId <= 0 && !guarded);
	}
}
