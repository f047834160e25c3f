/** Snapshot of passive Gear etches read at the semantic action boundary. */
record GearSemanticEtchProfile(boolean persistentReach, boolean persistentDuration, boolean statusCatalyst,
		boolean triggerAmplifier, boolean controlTension, boolean protectionResonance, boolean guardweave,
		boolean reservoirCoil, boolean payloadRelay, boolean saturationValve, boolean counterweight,
		boolean branchCapacitor, boolean closedCircuit, boolean collisionLedger, boolean passiveViralPayload) {
	/**
	 * Shared all-false profile. GearSemanticEtchService.applyCommon compares by reference against
	 * this instance to skip all work, so an equal all-false profile built separately still runs
	 * applyCommon and overwrites triggeredDelivery and the six interaction flags.
	 */
	static final GearSemanticEtchProfile EMPTY = new GearSemanticEtchProfile(false, false, false, false, false, false,
			false, false, false, false, false, false, false, false, false);

	static GearSemanticEtchProfile from(GearRuntimeMetadata metadata) {
		// Null or empty metadata returns EMPTY itself, which keeps that reference check effective.
		if (metadata == null || metadata.isEmpty())
			return EMPTY;
		// Each flag is true exactly when the matching GearEffectId is present, in the record's
		// component order.
		return new GearSemanticEtchProfile(
				metadata.has(GearEffectId.PERSISTENT_REACH),
				metadata.has(GearEffectId.PERSISTENT_DURATION),
				metadata.has(GearEffectId.STATUS_CATALYST),
				metadata.has(GearEffectId.TRIGGER_AMPLIFIER),
				metadata.has(GearEffectId.CONTROL_TENSION),
				metadata.has(GearEffectId.PROTECTION_RESONANCE),
				metadata.has(GearEffectId.GUARDWEAVE),
				metadata.has(GearEffectId.RESERVOIR_COIL),
				metadata.has(GearEffectId.PAYLOAD_RELAY),
				metadata.has(GearEffectId.SATURATION_VALVE),
				metadata.has(GearEffectId.COUNTERWEIGHT),
				metadata.has(GearEffectId.BRANCH_CAPACITOR),
				metadata.has(GearEffectId.CLOSED_CIRCUIT),
				metadata.has(GearEffectId.COLLISION_LEDGER),
				metadata.has(GearEffectId.PASSIVE_VIRAL_PAYLOAD));
	}

	/**
	 * Adds interaction-provided passive Gear semantics on top of the profile sourced from
	 * Gear metadata; a flag is enabled if either source enables it.
	 */
	GearSemanticEtchProfile withPassiveInteractions(CompiledCombatStats stats) {
		// Null stats return this same instance unchanged.
		if (stats == null)
			return this;
		// Only the six interaction flags, payloadRelay through collisionLedger, are OR-ed with the
		// stats. The other nine, passiveViralPayload included, come only from metadata. The result
		// is always a new instance, so it is never EMPTY by reference, even when every flag is
		// false.
		return new GearSemanticEtchProfile(
				persistentReach, persistentDuration, statusCatalyst, triggerAmplifier,
				controlTension, protectionResonance, guardweave, reservoirCoil,
				payloadRelay || stats.passivePayloadRelay,
				saturationValve || stats.passiveSaturationValve,
				counterweight || stats.passiveCounterweight,
				branchCapacitor || stats.passiveBranchCapacitor,
				closedCircuit || stats.passiveClosedCircuit,
				collisionLedger || stats.passiveCollisionLedger,
				passiveViralPayload);
	}
}
