/**
 * Converts compiled Gear etch semantics into the existing generic SemanticAction shape.
 * It works only from the activation command and the supplied profile.
 */
final class GearSemanticEtchService {
	private GearSemanticEtchService() {
	}

	/**
	 * The gearSemanticEtchesApplied flag is set before any work, so a repeat call does nothing,
	 * even when the profile is null. A later applyPassiveGenerated then skips the common etches
	 * but can still add the viral payload.
	 */
	static void apply(SemanticActionEntity entity, ActionRuntimeCommand command, GearSemanticEtchProfile profile) {
		if (entity == null || command == null || entity.gearSemanticEtchesApplied)
			return;
		entity.gearSemanticEtchesApplied = true;
		// Delivery counts as triggered for any non-blank trigger other than "create". A null,
		// blank or "create" trigger gives false.
		boolean triggeredDelivery = command.trigger != null && !command.trigger.isBlank() && !"create".equals(command.trigger);
		applyCommon(entity, profile, triggeredDelivery);
	}

	/**
	 * Passive-generated entities always count as triggered deliveries. Separate flags guard the
	 * common etches and the viral payload, so an entity already handled by apply still gets the
	 * payload, but only once.
	 */
	static void applyPassiveGenerated(SemanticActionEntity entity, GearSemanticEtchProfile profile) {
		if (entity == null)
			return;
		if (!entity.gearSemanticEtchesApplied) {
			entity.gearSemanticEtchesApplied = true;
			applyCommon(entity, profile, true);
		}
		if (entity.passivePayloadEtchesApplied)
			return;
		entity.passivePayloadEtchesApplied = true;
		// The viral payload attaches only to damaging entities. It raises stacks, duration and
		// stack cap to floors of 1, 180 and 1 without lowering larger existing values.
		if (profile != null && profile.passiveViralPayload() && entity.damage > 0.0) {
			entity.appliesViral = true;
			entity.statusStacks = Math.max(1, entity.statusStacks);
			entity.statusDuration = Math.max(180, entity.statusDuration);
			entity.maxStatusStacks = Math.max(1, entity.maxStatusStacks);
		}
	}

	private static void applyCommon(SemanticActionEntity entity, GearSemanticEtchProfile profile,
			boolean triggeredDelivery) {
		// Returning early on EMPTY also leaves triggeredDelivery untouched.
		if (profile == null || profile == GearSemanticEtchProfile.EMPTY)
			return;
		entity.triggeredDelivery = triggeredDelivery;
		entity.payloadRelay = profile.payloadRelay();
		entity.saturationValve = profile.saturationValve();
		entity.counterweight = profile.counterweight();
		entity.branchCapacitor = profile.branchCapacitor();
		entity.closedCircuit = profile.closedCircuit();
		entity.collisionLedger = profile.collisionLedger();

		// Fields, summons and traps always count as persistent. A hitbox counts only with maxLife
		// of at least 60 and no consumeOnHit, the same rule isPersistentCommand applies to
		// commands.
		boolean persistent = entity.kind == SemanticActionEntity.Kind.FIELD
				|| entity.kind == SemanticActionEntity.Kind.SUMMON
				|| entity.kind == SemanticActionEntity.Kind.TRAP
				|| (entity.kind == SemanticActionEntity.Kind.HITBOX && entity.maxLife >= 60 && !entity.consumeOnHit);
		if (persistent && profile.persistentReach()) {
			entity.radius = scaleInt(entity.radius, 1.12);
			entity.width = scaleInt(entity.width, 1.12);
			entity.depth = scaleInt(entity.depth, 1.12);
		}
		if (persistent && profile.persistentDuration()) {
			entity.maxLife = scaleInt(entity.maxLife, 1.16);
			// Life is set to the new maximum, not scaled, so an entity that has already aged is
			// refilled to full.
			entity.life = entity.maxLife;
			entity.visualMaxLife = entity.maxLife;
			entity.visualLife = entity.life;
		}
		if (profile.statusCatalyst() && carriesStatus(entity)) {
			entity.statusDuration = scaleInt(entity.statusDuration, 1.20);
			entity.sunderDuration = scaleInt(entity.sunderDuration, 1.20);
			entity.stunDuration = scaleInt(entity.stunDuration, 1.20);
			entity.markDuration = scaleInt(entity.markDuration, 1.20);
			entity.bleedDuration = scaleInt(entity.bleedDuration, 1.20);
		}
		// This reads the field assigned above, so the damage bonus follows this call's
		// triggeredDelivery.
		if (profile.triggerAmplifier() && entity.triggeredDelivery) {
			entity.damage *= 1.12;
		}
		if (profile.controlTension()) {
			entity.knockbackStrength *= 1.18;
			entity.pullStrength *= 1.18;
			entity.tetherReturnForce *= 1.18;
		}
		if (profile.protectionResonance()) {
			entity.damageShieldPercent *= 1.15;
			entity.leechPercent *= 1.15;
			entity.colorLeechPercent *= 1.15;
			entity.healPercent *= 1.15;
		}
		if (profile.guardweave() && entity.damage > 0.0)
			entity.grantsGuard = true;
		// Two extra stacks are granted only to viral entities that already have a positive stack
		// cap.
		if (profile.reservoirCoil() && carriesStackableStatus(entity))
			entity.maxStatusStacks += 2;
	}

	/**
	 * Persistent commands get the same 1.16 factor as persistentDuration. Otherwise the command's
	 * own duration is returned, or 0 for a null command.
	 */
	static int scheduledDuration(ActionRuntimeCommand command, GearSemanticEtchProfile profile) {
		if (command == null || profile == null || !profile.persistentDuration() || !isPersistentCommand(command))
			return command == null ? 0 : command.duration;
		return scaleInt(command.duration, 1.16);
	}

	private static boolean isPersistentCommand(ActionRuntimeCommand command) {
		if (command.type == ActionRuntimeCommand.Type.CREATE_FIELD
				|| command.type == ActionRuntimeCommand.Type.CREATE_SUMMON
				|| command.type == ActionRuntimeCommand.Type.CREATE_TRAP)
			return true;
		// A missing consumeOnHit parameter reads as false.
		return command.type == ActionRuntimeCommand.Type.CREATE_HITBOX
				&& command.duration >= 60
				&& !Boolean.parseBoolean(command.parameters().getOrDefault("consumeOnHit", "false"));
	}

	private static boolean carriesStatus(SemanticActionEntity entity) {
		return entity.appliesViral || entity.appliesSunder || entity.appliesStun || entity.appliesMark
				|| entity.slowStrength > 0.0 || entity.bleedDamage > 0.0;
	}

	private static boolean carriesStackableStatus(SemanticActionEntity entity) {
		return entity.maxStatusStacks > 0 && entity.appliesViral;
	}

	private static int scaleInt(int value, double multiplier) {
		// Non-positive values pass through unchanged, and positive ones always grow by at least 1.
		// For example, 5 × 1.12 = 5.6 gives 6. 3 × 1.12 = 3.36 rounds to 3 and is raised to 4. 60
		// × 1.16 = 69.6 gives 70.
		return value <= 0 ? value : Math.max(value + 1, (int) Math.round(value * multiplier));
	}
}
