/*
 * Keeps two things for one character. First, a queue of build mutations, from this player and from
 * peers, that are stamped, buffered and later applied to a MutationTarget. Second, a lazily
 * rebuilt cache of color investment and summed gear stats read from a Source. Every getter that
 * takes a Source calls refresh first, which recomputes only after invalidate has marked the cache
 * dirty. Callers must therefore call invalidate after changing the skill tree, shape or equipped
 * gear, or reads return old values.
 */
import dev.branolio.simulation.AuthoritativeBuildCommandBuffer;
import dev.branolio.simulation.PlayerBuildCommand;
import dev.branolio.simulation.PlayerId;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Cached, allocation-free-on-read gear investment view for one character state. */
final class CharacterBuildState {
    /**
     * Supplies the inputs refresh reads. equippedPeripherals must not return null; the skill tree,
     * selected shape and core may.
     */
    interface Source {
        ShapeChoice selectedShape();
        SkillNode[] skillTree();
        GearItem equippedCore();
        GearItem[] equippedPeripherals();
    }

    /**
     * Receives drained commands; applyMutation maps each command kind to one of these methods.
     */
    interface MutationTarget {
        void buySkillNode(int nodeIndex);
        default void buySkillNode(int ownerIndex, int nodeIndex) { buySkillNode(ownerIndex); }
        void refundPassiveBranch(int color);
        void refundAllPassivesNow();
        void applyPassivePortRoute(String patternId, int portIndex, String colorId, int lane);
        void openActiveGlyphSocket(int favoriteSlot);
        void buyActiveModifier(int favoriteSlot, int socketSlot, int dirsTemperCost);
        void removeActiveModifierEtch(int favoriteSlot, int socketSlot);
        void equipInventoryItemToSlot(int itemIndex, int targetSlot);
        void applyHeldGearModToInventoryItem(int itemIndex, boolean identityShard);
        void applyHeldGearModToEquippedSlot(int slot, boolean identityShard);
        void moveEquippedGearToBag(int slot);
        void moveEquippedGearToSlot(int sourceSlot, int targetSlot);
        void swapOwnedActions(int first, int second);
    }

    /**
     * Unmodifiable snapshot rebuilt by refresh; it stays empty until the first read.
     */
    private List<GearItem> equippedItems = Collections.emptyList();
    private final AuthoritativeBuildCommandBuffer authoritativeCommands =
            new AuthoritativeBuildCommandBuffer();
    /**
     * Pre-incremented when a local command is built, so the first local command gets sequence 1.
     */
    private long nextBuildCommandSequence;
    private final int[] passivePrimaryStats = new int[PrimaryStat.values().length];
    private final int[] primaryInvestmentWithoutGear = new int[PrimaryStat.values().length];
    private final int[] gearPrimaryStats = new int[PrimaryStat.values().length];
    private int gearShape;
    private int gearColor;
    private int gearPhysical;
    private int gearMagic;
    private double gearCooldownReduction;
    private double gearMovementSpeed;
    private double itemLevelAverage = 1.0;
    /**
     * Starts dirty so the first getter computes the cache.
     */
    private boolean dirty = true;
    private int revision;

    void invalidate() {
        dirty = true;
        revision++;
    }

    /** Queue a shared build mutation; returns false when the caller should apply it directly. */
    boolean deferSharedMutation(boolean walking, long tick, PlayerBuildCommand.Kind kind,
                                int primary, int secondary, int tertiary, boolean confirmed) {
        // Returns false and queues nothing when not walking or while the buffer is draining. A
        // mutation issued during applyQueuedMutations is therefore applied directly instead of
        // re-entering the queue.
        if (!walking || authoritativeCommands.draining()) return false;
        submitLocalMutation(tick, kind, primary, secondary, tertiary, confirmed);
        return true;
    }

    /** Stamp and queue a local mutation through the same buffer used by peers. */
    void submitLocalMutation(long tick, PlayerBuildCommand.Kind kind, int primary, int secondary,
                             int tertiary, boolean confirmed) {
        // Local commands carry PlayerId.LOCAL, empty target strings and a fresh sequence number.
        submitMutation(new PlayerBuildCommand(PlayerId.LOCAL, tick,
                ++nextBuildCommandSequence, kind, "", "", primary, secondary, tertiary,
                confirmed));
    }

    boolean deferSharedMutation(boolean walking, long tick, PlayerBuildCommand.Kind kind,
                                String target, String secondaryTarget, int primary, int secondary) {
        // In the string-target variant, the tertiary index is fixed at -1 and confirmed at true.
        return deferSharedMutation(walking, new PlayerBuildCommand(PlayerId.LOCAL, tick,
                ++nextBuildCommandSequence, kind, target, secondaryTarget, primary, secondary,
                -1, true));
    }

    private boolean deferSharedMutation(boolean walking, PlayerBuildCommand command) {
        if (!walking || authoritativeCommands.draining()) return false;
        submitMutation(command);
        return true;
    }

    private void submitMutation(PlayerBuildCommand command) {
        AuthoritativeBuildCommandBuffer.Submission submitted =
                authoritativeCommands.submit(command);
        // A rejected local command throws IllegalStateException.
        if (submitted != AuthoritativeBuildCommandBuffer.Submission.ACCEPTED) {
            throw new IllegalStateException("build command rejected: " + submitted);
        }
    }

    /** Queue a peer command; it must already be a complete command. */
    void submitRemoteMutation(PlayerBuildCommand command) {
        AuthoritativeBuildCommandBuffer.Submission submitted =
                authoritativeCommands.submit(command);
        // A rejected peer command throws IllegalArgumentException, unlike the
        // IllegalStateException used for local commands.
        if (submitted != AuthoritativeBuildCommandBuffer.Submission.ACCEPTED) {
            throw new IllegalArgumentException("remote build command rejected: " + submitted);
        }
    }

    void applyQueuedMutations(long worldTick, MutationTarget target) {
        // Drains the buffer at worldTick and applies each drained command to target.
        authoritativeCommands.drain(worldTick, command -> applyMutation(command, target));
    }

    int queuedMutationCount() {
        return authoritativeCommands.pendingCount();
    }

    private static void applyMutation(PlayerBuildCommand command, MutationTarget target) {
        // Only LOCAL commands reach the target; commands from other players are drained without
        // effect here.
        if (!PlayerId.LOCAL.equals(command.playerId())) return;
        switch (command.kind()) {
            case PASSIVE_PURCHASE -> target.buySkillNode(command.primaryIndex(), command.secondaryIndex());
            case PASSIVE_REFUND_BRANCH -> target.refundPassiveBranch(command.primaryIndex());
            case PASSIVE_REFUND_ALL -> target.refundAllPassivesNow();
            // targetId is passed as the pattern id, secondaryId as the color id and secondaryIndex
            // as the lane.
            case PASSIVE_PORT_ROUTE -> target.applyPassivePortRoute(command.targetId(),
                    command.primaryIndex(), command.secondaryId(), command.secondaryIndex());
            case ACTION_GLYPH_SOCKET_OPEN -> target.openActiveGlyphSocket(command.primaryIndex());
            case ACTION_GLYPH_ETCH -> target.buyActiveModifier(
                    command.primaryIndex(), command.secondaryIndex(), command.tertiaryIndex());
            case ACTION_GLYPH_REMOVE -> target.removeActiveModifierEtch(
                    command.primaryIndex(), command.secondaryIndex());
            case GEAR_EQUIP -> target.equipInventoryItemToSlot(
                    command.primaryIndex(), command.secondaryIndex());
            // For both gear-modify kinds, the command's confirmed flag is passed as the
            // identity-shard choice.
            case GEAR_MODIFY_BAG -> target.applyHeldGearModToInventoryItem(
                    command.primaryIndex(), command.confirmed());
            case GEAR_MODIFY_EQUIPPED -> target.applyHeldGearModToEquippedSlot(
                    command.primaryIndex(), command.confirmed());
            case GEAR_UNEQUIP -> target.moveEquippedGearToBag(command.primaryIndex());
            case GEAR_MOVE -> target.moveEquippedGearToSlot(
                    command.primaryIndex(), command.secondaryIndex());
            case ACTION_SWAP -> target.swapOwnedActions(command.primaryIndex(), command.secondaryIndex());
            // Kinds without a case do nothing.
            default -> {
            }
        }
    }

    /**
     * Read without refreshing; it counts invalidate calls, not recomputations.
     */
    int revision() { return revision; }

    List<GearItem> equippedItems(Source source) {
        refresh(source);
        return equippedItems;
    }

    double itemLevelAverage(Source source) {
        refresh(source);
        return itemLevelAverage;
    }

    int gearShape(Source source) { refresh(source); return gearShape; }

    int gearColor(Source source) { refresh(source); return gearColor; }

    int gearPhysical(Source source) { refresh(source); return gearPhysical; }

    int passivePrimaryStat(Source source, PrimaryStat color) {
        refresh(source);
        // Non-color stats read as 0 in every color getter.
        return colorStat(color) ? passivePrimaryStats[color.ordinal()] : 0;
    }

    /** Color investment from the shape base and passives only. */
    int primaryInvestmentWithoutGear(Source source, PrimaryStat color) {
        refresh(source);
        return colorStat(color) ? primaryInvestmentWithoutGear[color.ordinal()] : 0;
    }

    /** Color investment including equipped gear. */
    int primaryStat(Source source, PrimaryStat color) {
        refresh(source);
        // The total is shape base plus passives plus gear; for example, base 3, passives 2 and
        // gear 4 give 9.
        return colorStat(color)
                ? primaryInvestmentWithoutGear[color.ordinal()]
                + gearPrimaryStats[color.ordinal()] : 0;
    }

    int gearPrimaryStat(Source source, PrimaryStat color) {
        refresh(source);
        return colorStat(color) ? gearPrimaryStats[color.ordinal()] : 0;
    }

    int gearPrimaryStat(Source source, GearItem item, PrimaryStat color) {
        refresh(source);
        // Computes one item's contribution on demand, using the refreshed gear-free investment for
        // its attunement check. The item does not need to be equipped.
        return item == null || !colorStat(color) ? 0 : gearPrimaryStatValue(item, color);
    }

    int gearMagic(Source source) { refresh(source); return gearMagic; }

    double gearCooldownReduction(Source source) { refresh(source); return gearCooldownReduction; }

    double gearMovementSpeed(Source source) { refresh(source); return gearMovementSpeed; }

    private void refresh(Source source) {
        if (!dirty) return;
        // Everything is zeroed first so a rebuild never adds onto old totals.
        Arrays.fill(passivePrimaryStats, 0);
        Arrays.fill(primaryInvestmentWithoutGear, 0);
        Arrays.fill(gearPrimaryStats, 0);
        gearShape = gearColor = gearPhysical = gearMagic = 0;
        gearCooldownReduction = gearMovementSpeed = 0.0;
        itemLevelAverage = 1.0;
        SkillNode[] tree = source.skillTree();
        // Each purchased node adds its statAmount to the stat the attunement service reports for
        // it. Nodes that resolve to a non-color stat are ignored.
        if (tree != null) for (SkillNode node : tree) {
            if (node != null && node.purchased) {
                PrimaryStat stat = PassiveNodeAttunementService.effectiveStat(node);
                if (colorStat(stat)) {
                    passivePrimaryStats[stat.ordinal()] += node.statAmount;
                }
            }
        }
        ShapeChoice selectedShape = source.selectedShape();
        for (PrimaryStat color : PrimaryStat.colorValues()) {
            // With no selected shape, each color's base is 0.
            int shapeBase = selectedShape == null ? 0
                    : ShapeTemplates.get(selectedShape).baseStat(color);
            // The gear-free investment must be complete before gear is summed, because
            // gearPrimaryStatValue reads it for the attunement check.
            primaryInvestmentWithoutGear[color.ordinal()] =
                    shapeBase + passivePrimaryStats[color.ordinal()];
        }
        ArrayList<GearItem> next = new ArrayList<>();
        // The core comes first, then peripherals in array order with empty slots skipped.
        if (source.equippedCore() != null) next.add(source.equippedCore());
        for (GearItem item : source.equippedPeripherals()) if (item != null) next.add(item);
        equippedItems = Collections.unmodifiableList(next);
        int totalItemLevel = 0;
        for (GearItem item : equippedItems) {
            totalItemLevel += item.itemLevel;
            gearShape += item.maxShape;
            gearColor += item.maxColor;
            gearPhysical += item.physical;
            gearMagic += item.magic;
            gearCooldownReduction += item.cooldownReduction;
            gearMovementSpeed += item.movementSpeed;
            for (PrimaryStat color : PrimaryStat.colorValues())
                gearPrimaryStats[color.ordinal()] += gearPrimaryStatValue(item, color);
        }
        // The average stays 1.0 when nothing is equipped. With item levels 10, 12 and 15 it is
        // 37/3, about 12.33.
        if (!equippedItems.isEmpty()) itemLevelAverage = totalItemLevel / (double) equippedItems.size();
        // Cleared last, so an exception partway through leaves the cache dirty and the next read
        // rebuilds it.
        dirty = false;
    }

    private int gearPrimaryStatValue(GearItem item, PrimaryStat color) {
        int rolled = switch (color) {
            case RED -> item.red;
            case GREEN -> item.green;
            case BLUE -> item.blue;
            case YELLOW -> item.yellow;
            default -> 0;
        };
        // Only the item's identity color can gain the attunement bonus; other colors return the
        // rolled value alone.
        PrimaryStat identity = GearAffixService.baseIdentity(item);
        if (identity != color) return rolled;
        int requirement = GearAffixService.attunementRequirement(item);
        // Attunement depends only on gear-free investment, so gear cannot attune other gear. For
        // example, a requirement of 8 with base 5 and passives 3 is active.
        boolean active = primaryInvestmentWithoutGear[color.ordinal()] >= requirement;
        return rolled + GearAffixService.attunementBonus(item, active);
    }

    /**
     * Stats outside these four are never stored and read back as 0.
     */
    private static boolean colorStat(PrimaryStat stat) {
        return stat == PrimaryStat.RED || stat == PrimaryStat.GREEN
                || stat == PrimaryStat.BLUE || stat == PrimaryStat.YELLOW;
    }
}
