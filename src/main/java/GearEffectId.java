/*
 * Lists the gear effects an etch can grant. Each one keeps up to three ways to find itself in
 * compiled effect text: a primary text key, a second key held in legacyTextKey, and a literal
 * English phrase. matchesLegacy tests the text against whichever of these are set. GearEtchCatalog
 * reads effect names from its data file and maps them onto these constants by upper-casing them.
 */
import dev.branolio.effects.CompiledEffectText;

enum GearEffectId {
    PHASE_CUT("etch.token.phaseCut"),
    PHASE_SLOW("etch.token.phaseSlow"),
    DASH_WAKE_SIZE("etch.token.dashWakeSize"),
    DASH_WAKE_LINGERING("etch.token.dashWakeLingering"),
    DASH_WAKE_SUNDER("etch.token.dashWakeSunder"),
    ECHO_NOVA("etch.token.echoNova"),
    ECHO_SLOW("etch.token.echoSlow"),
    /**
     * Entries with both a key and a literal phrase match either the resolved key text or the fixed
     * phrase.
     */
    TRIGGERED_PROJECTILE_SUNDER("etch.token.triggeredProjectileSunder", null, "Chain Needle applies Sunder"),
    TRIGGERED_PROJECTILE_FORK("etch.token.triggeredProjectileFork", null, "Triggered projectiles fork once"),
    /**
     * Entries with null keys are found only by their literal phrase, which is searched as written
     * and not passed through Text.
     */
    NEGATED_HITS_RESTORE_SHAPE(null, null, "Negated hits restore Shape"),
    AEGIS_RADIUS("etch.token.aegisRadius"),
    AEGIS_SUNDER("etch.token.aegisSunder"),
    PERSISTENT_REACH(null, null, "Persistent effects are larger"),
    PERSISTENT_DURATION(null, null, "Persistent effects last longer"),
    STATUS_CATALYST(null, null, "Status-bearing effects retain statuses longer"),
    TRIGGER_AMPLIFIER(null, null, "Triggered effects deal more damage"),
    CONTROL_TENSION(null, null, "Displacement effects exert more force"),
    PROTECTION_RESONANCE(null, null, "Protective and recovery effects are stronger"),
    GUARANTEED_VIRAL_SPREAD(null, null, "Viral stacks always spread to a nearby enemy"),
    RESERVE_FACET(null, null, "Store an additional Glancing Defense charge"),
    GUARDWEAVE(null, null, "Damaging hits generate Guard and increase maximum Guard"),
    ANTIBODY_CASING(null, null, "Shields prepare Antibody and increase maximum Antibody"),

    RESERVOIR_COIL(null, null, "Enemies can carry additional status stacks"),
    PAYLOAD_RELAY(null, null, "Different actions relay a compatible status"),
    SATURATION_VALVE(null, null, "Viral saturation releases a damage pulse"),
    COUNTERWEIGHT(null, null, "Protection stores power for a triggered effect"),
    BRANCH_CAPACITOR(null, null, "Unused projectile branches are stored on targets"),
    CLOSED_CIRCUIT(null, null, "Triggered effects inherit a compatible payload"),
    COLLISION_LEDGER(null, null, "Displacement stores collision damage"),
    RARITY_VECTOR(null, null, "Increases rare gear drop chance"),
    PASSIVE_VIRAL_PAYLOAD(null, null, "Damaging Passive Board effects apply Viral");

    private final String primaryTextKey;
    private final String legacyTextKey;
    private final String literalFallback;

    /**
     * Key-only form, with no second key and no literal fallback.
     */
    GearEffectId(String primaryTextKey) {
        this(primaryTextKey, null, null);
    }

    /**
     * Adds a second key that is tried after the primary one, still with no literal fallback.
     */
    GearEffectId(String primaryTextKey, String legacyTextKey) {
        this(primaryTextKey, legacyTextKey, null);
    }

    GearEffectId(String primaryTextKey, String legacyTextKey, String literalFallback) {
        this.primaryTextKey = primaryTextKey;
        this.legacyTextKey = legacyTextKey;
        this.literalFallback = literalFallback;
    }

    /**
     * Returns true at the first source found in the text, trying the primary key, then
     * legacyTextKey, then the literal. Each key is first resolved with Text.t, so a match depends
     * on what that call yields. Because && binds tighter than ||, each null check guards only its
     * own contains call, and a null source is skipped.
     */
    boolean matchesLegacy(CompiledEffectText text) {
        return primaryTextKey != null && text.contains(Text.t(primaryTextKey))
                || legacyTextKey != null && text.contains(Text.t(legacyTextKey))
                || literalFallback != null && text.contains(literalFallback);
    }
}
