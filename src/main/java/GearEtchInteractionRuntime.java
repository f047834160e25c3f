/**
 * Applies the per-hit side of several etch effects, keeping their cross-hit state in one
 * SemanticInteractionLedger owned by this instance. beforeHit reads and updates that ledger for
 * payload inheritance, counterweight, stored branches, saturation pulses and displacement debt,
 * and reports the outcome as a HitResult. The remaining methods feed the ledger with protection
 * events, leftover projectile branches and displacement, or clear it per target or in full.
 */
final class GearEtchInteractionRuntime {
    static final int SATURATION_COOLDOWN_FRAMES = 90;
    static final double SATURATION_DAMAGE_FRACTION = 0.35;
    static final double COUNTERWEIGHT_MULTIPLIER = 1.25;
    static final double BRANCH_DAMAGE_PER_CHARGE = 0.18;
    static final int BRANCH_CAPACITY = 2;
    static final double COLLISION_THRESHOLD = 8.0;
    static final double COLLISION_DAMAGE_FRACTION = 0.22;

    record HitResult(double damageMultiplier, SemanticPayloadTransferService.Payload inheritedPayload,
                     double pulseDamage, int collisionReleases) {
        /**
         * Neutral result: damage unchanged, no payload, no pulse, no collisions.
         */
        static final HitResult NONE = new HitResult(1.0, SemanticPayloadTransferService.Payload.EMPTY, 0.0, 0);
    }

    private final SemanticInteractionLedger ledger = new SemanticInteractionLedger();

    HitResult beforeHit(SemanticActionEntity owner, Object targetKey, long frame, int targetHits,
                        int combatSaturationThreshold) {
        if (owner == null || targetKey == null) return HitResult.NONE;
        // Read before rememberHit so that previous holds the prior hit's memory, not the hit being
        // recorded now.
        SemanticInteractionLedger.HitMemory previous = ledger.lastHit(targetKey);
        SemanticInteractionLedger.HitMemory current = ledger.rememberHit(targetKey, owner.actionId,
                SemanticPayloadTransferService.capture(owner));
        SemanticPayloadTransferService.Payload inherited = SemanticPayloadTransferService.Payload.EMPTY;
        // Closed circuit wins: a triggered delivery inherits the earlier hit's whole payload. Only
        // otherwise does payload relay pass on one status from the current capture.
        if (owner.closedCircuit && owner.triggeredDelivery && previous.present()) {
            inherited = previous.payload();
        } else if (owner.payloadRelay && current.present()) {
            inherited = SemanticPayloadTransferService.oneStatus(current.payload());
        }

        double multiplier = 1.0;
        // The counterweightApplied flag limits each action to one stored charge. The charge also
        // scales the owner's knockback, pull and tether fields in place, which raises the force
        // counted for collision debt below.
        if (owner.counterweight && owner.triggeredDelivery && !owner.counterweightApplied
                && ledger.consumeCounterweight()) {
            owner.counterweightApplied = true;
            multiplier *= COUNTERWEIGHT_MULTIPLIER;
            owner.knockbackStrength *= COUNTERWEIGHT_MULTIPLIER;
            owner.pullStrength *= COUNTERWEIGHT_MULTIPLIER;
            owner.tetherReturnForce *= COUNTERWEIGHT_MULTIPLIER;
        }
        if (owner.branchCapacitor && owner.kind == SemanticActionEntity.Kind.PROJECTILE) {
            // Spends up to BRANCH_CAPACITY stored branches; two of them give 1 + 2 * 0.18 = 1.36.
            int branches = ledger.consumeBranches(targetKey, BRANCH_CAPACITY);
            multiplier *= 1.0 + branches * BRANCH_DAMAGE_PER_CHARGE;
        }
        double pulse = 0.0;
        if (owner.saturationValve && owner.appliesViral && combatSaturationThreshold > 0
                && targetHits >= combatSaturationThreshold
                && ledger.claimSaturation(targetKey, frame, SATURATION_COOLDOWN_FRAMES)) {
            // Uses the already boosted multiplier: damage 20 with counterweight gives 20 * 1.25 *
            // 0.35 = 8.75.
            pulse = Math.max(0.0, owner.damage * multiplier * SATURATION_DAMAGE_FRACTION);
        }
        // Knockback counts in either direction, but a negative pull adds nothing.
        double forceMagnitude = Math.abs(owner.knockbackStrength) + Math.max(0.0, owner.pullStrength);
        int collisions = owner.collisionLedger
                ? ledger.addDisplacementDebt(targetKey, forceMagnitude, COLLISION_THRESHOLD) : 0;
        return new HitResult(multiplier, inherited, pulse, collisions);
    }

    void onProtectionGenerated(SemanticInteractionLedger.ProtectionKind kind, boolean counterweightOwner) {
        if (counterweightOwner) ledger.storeCounterweight(kind, 1);
    }

    void storeUnusedBranches(SemanticActionEntity owner, Object targetKey) {
        if (owner == null || !owner.branchCapacitor || owner.kind != SemanticActionEntity.Kind.PROJECTILE) return;
        // Negative budgets count as zero: fork 1, chain -1 and ricochet 2 pass 3 to the ledger
        // along with the capacity of 2.
        int unused = Math.max(0, owner.forkBudget) + Math.max(0, owner.chainBudget)
                + Math.max(0, owner.ricochetBudget);
        ledger.storeBranches(targetKey, unused, BRANCH_CAPACITY);
    }

    int recordDisplacement(SemanticActionEntity owner, Object targetKey, double distance) {
        return owner != null && owner.collisionLedger
                ? ledger.addDisplacementDebt(targetKey, Math.abs(distance), COLLISION_THRESHOLD) : 0;
    }

    void clearTarget(Object targetKey) { ledger.clearTarget(targetKey); }
    void clear() { ledger.clear(); }
}
