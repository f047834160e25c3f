/** Field and growth derivations for SemanticActionEntity. */
final class SemanticFieldDerivationService {
    private SemanticFieldDerivationService() {
    }

    /**
     * Looks up an inherited field with inheritedField and passes it on. When no active field
     * qualifies, the null result makes the overload below use the impact itself as the inherited
     * source.
     */
    static SemanticActionEntity hostedGrowth(SemanticActionEntity impact, Iterable<SemanticActionEntity> activeFields) {
        return hostedGrowth(impact, inheritedField(impact, activeFields));
    }

    static SemanticActionEntity hostedGrowth(SemanticActionEntity impact,
                                             SemanticActionEntity inheritedField) {
        // A null inherited field falls back to the impact, so every inherited.* read below then
        // returns the impact's own values.
        SemanticActionEntity inherited = inheritedField == null ? impact : inheritedField;
        // Damage blends both sources and keeps the larger share. For example, impact damage 10 and
        // inherited damage 30 give max(7.0, 13.5) = 13.5. Status duration and stack cap take the
        // larger of the two, and viral applies if either source has it.
        SemanticActionEntity growth = new SemanticActionEntity(SemanticActionEntity.Kind.FIELD,
                impact.actionId, impact.componentId + ".growth", impact.visualPrimitive, impact.material, "pool",
                impact.particleFactory, false, 0, 0, 0, impact.x, impact.y,
                impact.dx, impact.dy, impact.hostEmitRadius, impact.hostEmitDuration,
                Math.max(impact.damage * 0.7, inherited.damage * 0.45), 0, 0, 0, 0, impact.color,
                impact.secondaryColor, inherited.grantsGuard, inherited.grantsDamageShield,
                inherited.damageShieldPercent, inherited.leechPercent, impact.hostEmitTick,
                inherited.appliesViral || impact.appliesViral,
                Math.max(impact.statusDuration, inherited.statusDuration),
                Math.max(impact.maxStatusStacks, inherited.maxStatusStacks), inherited.healPercent,
                inherited.pullStrength, inherited.slowStrength, false, 0, 0, "", "", false, 0);
        // Ownership and encounter state come from the impact rather than the inherited field, so
        // the growth stays on the impact's side.
        growth.sourcePlayerId = impact.sourcePlayerId;
        growth.hostileToPlayer = impact.hostileToPlayer;
        growth.encounterOwner = impact.encounterOwner;
        growth.encounterCancelled = impact.encounterCancelled;
        // Inherited payloads are merged only after the ownership copies and before the
        // presentation block, which then overrides presentation fields regardless of the merge.
        SemanticProjectileDerivationService.mergePayloads(growth, inherited);
        // The damage presentation uses fixed counts and timings, tinted with the impact's
        // primitive and colours.
        growth.damagePresentation = true;
        growth.damagePresentationPrimitive = impact.visualPrimitive;
        growth.damagePresentationCount = 7;
        growth.damagePresentationDuration = 14;
        growth.damagePresentationSpread = 1;
        growth.damagePresentationSpeed = 1.8;
        growth.damagePresentationColor = impact.color;
        growth.damagePresentationSecondaryColor = impact.secondaryColor;
        return growth;
    }

    static SemanticActionEntity triggeredSlowField(SemanticActionEntity source) {
        // A positive triggered radius wins over the 72 default, but the result never shrinks below
        // the source radius. For example, radius 40 and triggered radius 0 give max(40, 72) = 72.
        int radius = Math.max(source.radius, source.triggeredRadius > 0 ? source.triggeredRadius : 72);
        // A positive triggered duration is floored at 30, and a non-positive one falls back to
        // 300. For example, 10 becomes 30 and 0 becomes 300.
        int duration = Math.max(30, source.triggeredDuration > 0 ? source.triggeredDuration : 300);
        // The tick interval is forced to at least 1. A positive triggered slow is used as is;
        // otherwise the source slow is floored at 0.18, so 0.1 becomes 0.18.
        SemanticActionEntity field = new SemanticActionEntity(SemanticActionEntity.Kind.FIELD,
                source.actionId, source.componentId + "_field", source.visualPrimitive, source.material, "slowField",
                source.particleFactory, false, 0, 0, 0, source.x, source.y, 0, 0, radius, duration,
                0, 0, 0, 0, 0, source.color, source.secondaryColor, false, false, 0, 0,
                Math.max(1, source.triggeredTickInterval), false, duration, 0, 0, 0,
                source.triggeredSlowStrength > 0 ? source.triggeredSlowStrength : Math.max(0.18, source.slowStrength),
                false, 0, 0, "", "", false, 0);
        // The hostile side, enemy source, encounter state and name are copied. The source player
        // id is not copied here.
        field.hostileToPlayer = source.hostileToPlayer;
        field.sourceEnemy = source.sourceEnemy;
        field.encounterOwner = source.encounterOwner;
        field.encounterCancelled = source.encounterCancelled;
        field.sourceName = source.sourceName;
        return field;
    }

    /**
     * Returns the first match in iteration order, or null when the collection is null or nothing
     * qualifies. Later matches are ignored.
     */
    static SemanticActionEntity inheritedField(SemanticActionEntity impact, Iterable<SemanticActionEntity> activeFields) {
        if (activeFields == null) {
            return null;
        }
        for (SemanticActionEntity field : activeFields) {
            // The identity test stops an impact that is also in the list from inheriting from
            // itself. Only live fields (life > 0) on the same side and from the same source player
            // qualify.
            if (field != impact
                    && field.kind == SemanticActionEntity.Kind.FIELD
                    && field.hostileToPlayer == impact.hostileToPlayer
                    && field.sourcePlayerId.equals(impact.sourcePlayerId)
                    && field.life > 0
                    && hasTransferablePayload(field)) {
                return field;
            }
        }
        return null;
    }

    /**
     * A field qualifies if it carries any one of seven effects: damage, viral, heal, leech,
     * sunder, mark or stun.
     */
    private static boolean hasTransferablePayload(SemanticActionEntity field) {
        return field.damage > 0
                || field.appliesViral
                || field.healPercent > 0
                || field.leechPercent > 0
                || field.appliesSunder
                || field.appliesMark
                || field.appliesStun;
    }
}
