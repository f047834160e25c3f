import dev.branolio.simulation.PartyReviveParticipant;
import dev.branolio.simulation.PlayerBuildCommand;
import dev.branolio.simulation.PlayerBuildSnapshot;
import dev.branolio.simulation.PlayerId;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Runtime state of one party member, local or remote: position, facing, resources, timers and the
 * build that its primary stats and resource capacities are derived from. Most readers use the
 * fields directly; the methods named like them (playerId, worldX, worldY, defeated, x, y) exist for
 * the revive coordinator and the colour-trial collector.
 */
final class PlayerRuntimeState implements PartyReviveParticipant, ColorTrialService.Collector,
        CharacterBuildState.Source, PassiveBoardController.Source {
    /**
     * A hostile the autonomy should keep away from beyond the enemy list, such as a boss; inactive
     * targets are ignored.
     */
    record AutonomousHostileTarget(boolean active, double x, double y, double radius) { }

    /** One cooldown per active-skill slot; every shape has the same number of slots. */
    private static final int SKILL_SLOTS = skillSlots();
    /** Below this share of its shape a player in combat moves defensively. */
    private static final double DEFENSIVE_SHAPE_RATIO = 0.5;
    /** Peripheral slots beside the core, as P1's equipment has. */
    private static final int PERIPHERAL_SLOTS = PlayerBuildSnapshot.EQUIPPED_SLOTS - 1;
    /** Receipts a build snapshot carries at most; older ones were already sent. */
    private static final int MAX_PICKUP_RECEIPTS = 32;

    final PlayerId id;
    double x;
    double y;
    boolean defeated;
    ShapeChoice shape;
    /**
     * The facing starts as the unit vector along +x, so it is never zero before the first aim.
     */
    double facingX = 1.0;
    double facingY;
    double shapeResource;
    double colorResource;
    final PlayerMovementState movement = new PlayerMovementState();
    final PlayerConditionState condition = new PlayerConditionState();
    final PlayerSemanticStateService semanticStates = new PlayerSemanticStateService();
    /** This player's glance charges; its defences come from its own build (combatStats). */
    final PlayerGearDefenseService gearDefense = new PlayerGearDefenseService();
    /**
     * One entry per slot index up to the highest default slot, for every shape.
     */
    final int[] skillCooldowns = new int[SKILL_SLOTS];
    /** Ticks before enemy or boss contact may hurt this player again (as P1's damageCooldown). */
    int damageCooldown;
    /** Driven each tick by the owner of this player's commands; read through chargeSnapshot(). */
    final PlayerHeldActionRuntime heldActions = new PlayerHeldActionRuntime();
    boolean disconnected;
    /** A remote player's progression on the host (a bot's is its profile): level, experience, unspent passive points. */
    int level = 1;
    long experience;
    int passivePoints;
    /** One glyph socket point per level, as P1's activeSkillPoints. */
    int glyphPoints;
    /** The host tick until which a full bag is not announced again (P1's inventoryFullMessageCooldown). */
    long bagFullNoticeUntil;
    /** The shape's actions with their glyph sockets and etches, in slot order (empty until the body's board is prepared). */
    ActiveSkill[] activeSkills = new ActiveSkill[0];
    /** The shape's actions in the order the owner set them (ACTION_SWAP), paired with activeSkills; empty until then too. */
    SkillSlot[] skillSlots = new SkillSlot[0];
    /** A remote player's bag on the host: the gear it picked up of its own drops. */
    final List<GearItem> bag = new ArrayList<>();
    /** A remote player's gear mods on the host (P1's gearModInventory), applied to its own gear. */
    final List<GearModStack> gearMods = new ArrayList<>();
    /** A remote player's map items on the host (P1's mapInventory): the map drops its body picked up. */
    final List<MapItemStack> mapItems = new ArrayList<>();
    /** The latest pickup receipts, oldest first, sequences rising. */
    final ArrayDeque<PlayerBuildSnapshot.PickupReceipt> pickups = new ArrayDeque<>();

    private final CharacterBuildState build = new CharacterBuildState();
    private ShapeChoice builtShape;
    private SkillNode[] skillTree = new SkillNode[0];
    private GearItem equippedCore;
    private GearItem[] equippedPeripherals = new GearItem[PERIPHERAL_SLOTS];
    private final Set<String> passivePortRoutes = new HashSet<>();
    private CompiledCombatStats compiledStats;
    private int compiledStatsRevision;
    /** Order of this player's build commands in its character build's queue. */
    private long buildCommandTick;
    /** True once the current defeat has been handed out by consumeDefeatEvent. */
    private boolean defeatReported;
    /** A defeat that was revived before anyone consumed it; it is still reported once. */
    private boolean unreportedRevivedDefeat;

    /** Starts alive at full shape and colour for its shape's base stats. */
    PlayerRuntimeState(PlayerId id, ShapeChoice shape) {
        if (id == null) throw new IllegalArgumentException("player id is required");
        if (shape == null) throw new IllegalArgumentException("player shape is required");
        this.id = id;
        this.shape = shape;
        // This matches shape so that the first primaryValue call does not rebuild the build
        // needlessly.
        this.builtShape = shape;
        // These must run after shape is set, since the capacities read the shape's base stats. A
        // new player starts full.
        shapeResource = maxShape();
        colorResource = maxColor();
    }

    /**
     * Replaces the passives and gear the build is derived from. Call again after any change inside
     * the tree or the peripheral array, since the derived stats are cached until then. Resources
     * are clamped to the new capacities.
     */
    void loadout(SkillNode[] skillTree, GearItem equippedCore, GearItem[] equippedPeripherals) {
        // The arrays are kept as given, not copied, so later edits to them only count after
        // another loadout call.
        this.skillTree = skillTree == null ? new SkillNode[0] : skillTree;
        this.equippedCore = equippedCore;
        // A null array becomes PERIPHERAL_SLOTS empty slots, so equippedPeripherals() never
        // returns null.
        this.equippedPeripherals = equippedPeripherals == null ? new GearItem[PERIPHERAL_SLOTS] : equippedPeripherals;
        // This must come before the clamps so that maxShape and maxColor read the new passives and
        // gear.
        build.invalidate();
        // Clamping only ever lowers the resources; a bigger capacity leaves them where they were.
        shapeResource = Math.min(shapeResource, maxShape());
        colorResource = Math.min(colorResource, maxColor());
    }

    /** A picked-up item's receipt (its name and count); only the newest MAX_PICKUP_RECEIPTS are kept. */
    void recordPickup(long sequence, String label, int count) {
        // Labels are cut to 512 characters. A null label throws here.
        pickups.addLast(new PlayerBuildSnapshot.PickupReceipt(sequence,
                label.substring(0, Math.min(512, label.length())), count));
        while (pickups.size() > MAX_PICKUP_RECEIPTS) pickups.removeFirst();
    }

    @Override public ShapeChoice selectedShape() { return shape; }
    @Override public SkillNode[] skillTree() { return skillTree; }
    @Override public GearItem equippedCore() { return equippedCore; }
    @Override public GearItem[] equippedPeripherals() { return equippedPeripherals; }
    @Override public Set<String> activatedPassivePortRoutes() { return passivePortRoutes; }

    /** One of this player's build commands (host), applied to target at once through the character build's queue. */
    void applyBuildCommand(PlayerBuildCommand command, CharacterBuildState.MutationTarget target) {
        // This is resubmitted as a local command under its own rising tick, keeping the sender's
        // sequence and fields. The pre-increment gives the command the same tick that the next
        // line applies up to.
        build.submitRemoteMutation(new PlayerBuildCommand(PlayerId.LOCAL, ++buildCommandTick, command.sequence(),
                command.kind(), command.targetId(), command.secondaryId(), command.primaryIndex(),
                command.secondaryIndex(), command.tertiaryIndex(), command.confirmed()));
        // Applying up to this command's tick runs it at once instead of leaving it queued.
        build.applyQueuedMutations(buildCommandTick, target);
    }

    /** Gear and passive stats of this player's build, compiled as P1's are and cached until the next loadout. */
    CompiledCombatStats combatStats() {
        // Recompiled whenever the build's revision has moved since the last compile.
        if (compiledStats == null || compiledStatsRevision != build.revision()) {
            compiledStatsRevision = build.revision();
            // The gear list and the passive query are captured once and read by the Source during
            // compilation.
            List<GearItem> gear = build.equippedItems(this);
            PassiveEffectStatsQuery passives = new PassiveEffectStatsQuery(skillTree);
            compiledStats = new CombatStatsCompiler().compile(new CombatStatsCompiler.Source() {
                @Override public boolean gearHasEffect(GearEffectId id) { return anyGearHasEffect(gear, id); }
                @Override public double gearStat(GearRuntimeStatId id) { return gearStatTotal(gear, id); }
                @Override public double passiveSemanticValue(String semantic) { return passives.semanticValue(semantic); }
                @Override public int passiveSemanticCount(String semantic) { return passives.semanticCount(semantic); }
            });
        }
        return compiledStats;
    }

    /** Whether any equipped item carries the effect (CombatStatsCompiler.Source, for P1 and the other members). */
    static boolean anyGearHasEffect(List<GearItem> gear, GearEffectId id) {
        for (GearItem item : gear) {
            // Null entries (empty slots) are skipped.
            if (item != null && item.runtimeMetadata().has(id)) {
                return true;
            }
        }
        return false;
    }

    /** The stat summed over the equipped items (CombatStatsCompiler.Source, for P1 and the other members). */
    static double gearStatTotal(List<GearItem> gear, GearRuntimeStatId id) {
        double total = 0.0;
        for (GearItem item : gear) {
            total += GearWorkspaceSupport.gearStatFromItem(item, id);
        }
        return total;
    }

    /** Shape base, passives and equipped gear, as the character build counts it. */
    int primaryValue(PrimaryStat stat) {
        // A shape change alters the base stats, so the cache is rebuilt when it is noticed.
        if (builtShape != shape) {
            // Recorded before invalidating, so the build is only rebuilt once per shape change.
            builtShape = shape;
            build.invalidate();
        }
        return build.primaryStat(this, stat);
    }

    double maxShape() {
        return PlayerResourceBalance.maxShape(primaryValue(PrimaryStat.GREEN), build.gearShape(this),
                combatStats().maxShapeBonus);
    }

    double maxColor() {
        return PlayerResourceBalance.maxColor(primaryValue(PrimaryStat.BLUE), build.gearColor(this),
                combatStats().maxColorBonus);
    }

    int collisionSides() {
        return ActorCollisionGeometry.sides(shape, 0);
    }

    ActiveSkillBalanceConfig.ActiveSkillId actionId(int slot) {
        // Outside the owner's ordering, including before the board is prepared, the shape's
        // default action for that slot is used.
        return slot >= 0 && slot < skillSlots.length ? skillSlots[slot].actionId
                : ActiveSkillBalanceConfig.actionIdForSlot(shape, slot);
    }

    ActiveSkill activeSkill(int slot) {
        // Null out of range and until the board is prepared.
        return slot >= 0 && slot < activeSkills.length ? activeSkills[slot] : null;
    }

    PlayerHeldActionRuntime.ChargeSnapshot chargeSnapshot() {
        return heldActions.snapshot();
    }

    boolean disconnected() {
        return disconnected;
    }

    /**
     * A standing, connected player moves defensively only while fighting and below half its
     * shape; out of combat it keeps its course.
     */
    boolean wantsDefensiveMovement(boolean hasCombatTarget) {
        // With a capacity of 200 this means below 100. A defeated or disconnected player never
        // asks for it.
        return hasCombatTarget && !defeated && !disconnected
                && shapeResource < maxShape() * DEFENSIVE_SHAPE_RATIO;
    }

    /**
     * A live, uncancelled area that hurts players: hostile hitboxes, fields, traps and projectiles
     * with a footprint. Summons are actors rather than areas, and spent or cancelled entities no
     * longer threaten anyone.
     */
    static boolean isAutonomyHazard(SemanticActionEntity entity) {
        return entity != null && entity.hostileToPlayer && entity.life > 0 && !entity.encounterCancelled
                && entity.kind != SemanticActionEntity.Kind.SUMMON
                && (entity.radius > 0 || entity.width > 0 && entity.depth > 0);
    }

    @Override public PlayerId playerId() { return id; }
    @Override public double worldX() { return x; }
    @Override public double worldY() { return y; }
    @Override public double x() { return x; }
    @Override public double y() { return y; }
    @Override public boolean defeated() { return defeated; }

    /** A disconnected player cannot be revived, since nobody would be there to play on. */
    @Override public boolean availableForRevive() { return !disconnected; }

    /**
     * Stands the player back up with the given shares of its capacities, and keeps it protected
     * for at least the given ticks. A player who is not down is left as it is.
     */
    @Override
    public void reviveFromPartyDefeat(double shapeRatio, double colorRatio, int invulnerabilityTicks) {
        if (!defeated) return;
        // A defeat that nobody consumed before this revive is kept so that consumeDefeatEvent
        // still reports it once.
        if (!defeatReported) unreportedRevivedDefeat = true;
        defeated = false;
        defeatReported = false;
        // Ratios are clamped to between 0 and 1: 0.5 of a 200 capacity gives 100.
        shapeResource = maxShape() * Math.max(0.0, Math.min(1.0, shapeRatio));
        colorResource = maxColor() * Math.max(0.0, Math.min(1.0, colorRatio));
        // An existing longer invulnerability is kept. Negative ticks count as zero.
        movement.dashInvulnerabilityTimer = Math.max(movement.dashInvulnerabilityTimer,
                Math.max(0, invulnerabilityTicks));
    }

    /**
     * True once per defeat. A defeat is noticed from the defeated flag, so writers only set the
     * flag; one that was revived before it was polled is still reported once.
     */
    @Override
    public boolean consumeDefeatEvent() {
        // This is reported even though the player is standing again, and before any later defeat.
        if (unreportedRevivedDefeat) {
            unreportedRevivedDefeat = false;
            return true;
        }
        if (!defeated) {
            // Clearing this while the player stands lets the next defeat report again.
            defeatReported = false;
            return false;
        }
        if (defeatReported) return false;
        defeatReported = true;
        return true;
    }

    /** Colour gathered from trial motes fills up to the colour capacity and never lowers it. */
    @Override
    public void addColor(double amount) {
        // Zero and negative amounts are ignored.
        if (amount <= 0.0) return;
        // The outer max keeps colour already above capacity from being lowered: with 120 colour
        // and a capacity of 100, adding 5 leaves it at 120.
        colorResource = Math.max(colorResource, Math.min(maxColor(), colorResource + amount));
    }

    private static int skillSlots() {
        int slots = 0;
        for (ActiveSkillBalanceConfig.ActiveSkillId skill : ActiveSkillBalanceConfig.ActiveSkillId.values()) {
            // Default slots 0 to 3 give four slots.
            slots = Math.max(slots, skill.defaultSlot + 1);
        }
        return slots;
    }
}
