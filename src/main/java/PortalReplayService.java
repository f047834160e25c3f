/*
 * Decides first-clear rewards for board nodes, writes the player-facing text about them, and
 * prepares portal items for route attempts. RewardChoice turns a player's pick into two modifier
 * item types: claimReward adds them to the inventory, or on amplifier nodes only records the pick
 * through the board. claimPartyReward reuses claimReward for one profile by briefly blanking the
 * node's shared claim state. selectOrPrepare, spendTierPortal and createNodePortal find or build a
 * portal stack for a node, then add the node's encounter mods and an optional Influence.
 * amplifierTarget and amplificationSource link a cleared amplifier to the shallowest deeper trunk
 * node, so that applyAmplification and the summaries can add its tuned bonus.
 */
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Portal replay, first-clear reward and amplification rules.
 */
final class PortalReplayService {
    /**
     * Each constant holds a default label and two item types; the node-aware overloads below
     * replace these for amplifier and hostile nodes.
     */
    enum RewardChoice {
        LOOT("Loot", MapItemType.RARITY_MOD, MapItemType.CLUTTER_MOD),
        ENCOUNTERS("Encounters", MapItemType.ELITE_MOD, MapItemType.PACK_MOD),
        ENVIRONMENT("Environment", MapItemType.ENVIRONMENT_MOD, MapItemType.SIZE_MOD);
        final String label;
        final MapItemType first;
        final MapItemType second;
        RewardChoice(String label, MapItemType first, MapItemType second) {
            this.label = label;
            this.first = first;
            this.second = second;
        }

        /**
         * Uses only the fixed fields and ignores the node kind; for example, LOOT gives "1 x "
         * plus the rarity mod label, then ", 1 x " plus the clutter mod label.
         */
        String items() { return "1 x " + first.label() + ", 1 x " + second.label(); }

        /**
         * On an amplifier node the labels shift: LOOT reads "Elites" and ENCOUNTERS reads "Packs",
         * while ENVIRONMENT keeps its name.
         */
        String label(RecursionBoard.Node node) {
            if (!amplifierReward(node)) return label;
            return switch (this) {
                case LOOT -> "Elites";
                case ENCOUNTERS -> "Packs";
                case ENVIRONMENT -> "Environment";
            };
        }

        /**
         * For amplifiers the first type is always RARITY_MOD, which matches the rarity mod that
         * applyAmplification always adds.
         */
        MapItemType first(RecursionBoard.Node node) {
            return amplifierReward(node) ? MapItemType.RARITY_MOD : first;
        }

        /**
         * Off amplifiers, hostile nodes swap the second item for a MINIBOSS_COMPONENT, so a bounty
         * is the choice's first modifier plus a component. On amplifiers, the second type follows
         * the same mapping as applyAmplification's switch.
         */
        MapItemType second(RecursionBoard.Node node) {
            if (!amplifierReward(node)) {
                return hostileReward(node) ? MapItemType.MINIBOSS_COMPONENT : second;
            }
            return switch (this) {
                case LOOT -> MapItemType.ELITE_MOD;
                case ENCOUNTERS -> MapItemType.PACK_MOD;
                case ENVIRONMENT -> MapItemType.ENVIRONMENT_MOD;
            };
        }

        /**
         * Amplifier wording reads "+1 X / +1 Y" because the picks become run effects, not items;
         * for example, ENCOUNTERS on an amplifier gives "+1 " plus the rarity label, then " / +1 "
         * plus the pack label.
         */
        String items(RecursionBoard.Node node) {
            return (amplifierReward(node) ? "+1 " : "1 x ") + first(node).label()
                    + (amplifierReward(node) ? " / +1 " : ", 1 x ") + second(node).label();
        }
    }

    /**
     * Only off-trunk miniboss nodes count; a miniboss on the trunk earns no bounty.
     */
    static boolean hostileReward(RecursionBoard.Node node) {
        return node != null && !node.trunk && node.kind == RecursionBoard.Kind.MINIBOSS;
    }

    static boolean amplifierReward(RecursionBoard.Node node) {
        return node != null && node.kind == RecursionBoard.Kind.AMPLIFIER;
    }

    /**
     * Cache nodes, off-trunk miniboss nodes and amplifier nodes are the only ones with a
     * first-clear reward.
     */
    static boolean hasBranchReward(RecursionBoard.Node node) {
        return node != null && (node.kind == RecursionBoard.Kind.CACHE || hostileReward(node)
                || amplifierReward(node));
    }

    /**
     * Requires a clear. Amplifiers, and nodes with no viewer profile, use the shared
     * branchRewardChoice, which is ready while it is empty. Otherwise the viewer's partyRewards
     * entry must be exactly "": a missing entry (null) means no reward was earned, and any other
     * value is a pick already made.
     */
    static boolean rewardReady(RecursionBoard.Node node) {
        return hasBranchReward(node) && node.cleared
                && (amplifierReward(node) || node.viewerProfile.isEmpty()
                ? node.branchRewardChoice.isEmpty()
                : "".equals(node.partyRewards.get(node.viewerProfile)));
    }

    /**
     * The order of checks matters. Per-viewer party state wins for non-amplifier nodes, then
     * amplifier tuning, then the hostile bounty, then the shared ready, uncleared and claimed
     * states.
     */
    static String rewardSummary(RecursionBoard.Node node) {
        if (!hasBranchReward(node)) {
            return "";
        }
        if (!node.viewerProfile.isEmpty() && !amplifierReward(node)) {
            String personalClaim = node.partyRewards.get(node.viewerProfile);
            // A null entry means the profile was not recorded when the node was cleared.
            if (personalClaim == null) {
                return "Complete this route while connected to earn a personal reward. "
                        + "Late joiners may earn theirs by replaying.";
            }
            if (personalClaim.isEmpty()) {
                return "Your reward is ready. Choose one bundle; other players keep their own claims.";
            }
            // The stored claim is a RewardChoice name; an unknown name falls back to a generic
            // line instead of throwing.
            try {
                return "Your reward was claimed: "
                        + RewardChoice.valueOf(personalClaim).items(node) + ".";
            } catch (IllegalArgumentException exception) {
                return "Your reward was already claimed.";
            }
        }
        if (amplifierReward(node)) {
            return node.branchRewardChoice.isEmpty()
                    ? "First-clear tuning: choose permanently between Elites, Packs or Environment "
                    + "in Details. Until chosen, Elites remains active after clearing. "
                    + "Adds effects to new target attempts, not inventory items. Prepared attempts stay unchanged."
                    : "Amplifier tuning locked: " + amplifierChoice(node).label(node) + " ("
                    + amplifierChoice(node).items(node) + "). New target attempts only; no inventory items.";
        }
        // The bounty text shows for both cleared and uncleared hostile nodes until a shared choice
        // is stored.
        if (hostileReward(node) && node.branchRewardChoice.isEmpty()) {
            return (node.cleared ? "Bounty ready" : "First-clear bounty") + ": one "
                    + MapItemType.MINIBOSS_COMPONENT.label()
                    + " plus your choice of loot, encounter or environment modifier. Claim in Details.";
        }
        if (rewardReady(node)) {
            return "First-clear reward ready: choose one bundle in Details (once per route).";
        }
        if (!node.cleared) {
            return "First clear: choose one Loot, Encounters or Environment modifier bundle.";
        }
        // Reached only for cleared nodes whose shared choice is already set.
        try {
            return "First-clear reward claimed: "
                    + RewardChoice.valueOf(node.branchRewardChoice).items(node) + ".";
        } catch (IllegalArgumentException exception) {
            return "First-clear reward already claimed (unrecognized saved choice).";
        }
    }

    /**
     * Returns "" whenever a claim is rejected, so callers test isEmpty for failure. The node must
     * be the board's own instance for its id, and rewardReady must hold.
     */
    static String claimReward(
            RecursionBoard board,
            RecursionBoard.Node node,
            RewardChoice choice,
            List<MapItemStack> inventory) {
        if (board == null || node == null || board.node(node.id) != node
                || !rewardReady(node)
                || choice == null || inventory == null) {
            return "";
        }
        // An amplifier claim changes no inventory; it only stores the choice, which
        // applyAmplification and the summaries later read through amplifierChoice.
        if (amplifierReward(node)) {
            board.markBranchRewardClaimed(node, choice.name());
            return "Amplifier tuning locked: " + choice.label(node) + " (" + choice.items(node)
                    + "). " + summary(board, node) + ". Prepared attempts stay unchanged.";
        }
        // Uses choice.first rather than first(node), since the two differ only on amplifiers,
        // which returned above. The second type uses second(node), so hostile nodes get the
        // miniboss component.
        MapItemType[] rewardTypes = { choice.first, choice.second(node) };
        MapItemStack[] stacks = new MapItemStack[rewardTypes.length];
        for (int index = 0; index < rewardTypes.length; index++) {
            // Merges into the first stack of the same type that accepts canonical-rarity
            // modifiers; any later matching stacks are ignored.
            for (MapItemStack stack : inventory) {
                if (stack.type == rewardTypes[index] && stack.canStackWith(
                        rewardTypes[index], MapItemStack.CANONICAL_MODIFIER_RARITY)) {
                    stacks[index] = stack;
                    break;
                }
            }
            // A stack already at Integer.MAX_VALUE aborts the whole claim before anything changes,
            // so the increment below can't overflow and no half-reward is given.
            if (stacks[index] != null && stacks[index].count == Integer.MAX_VALUE) return "";
        }
        // This second pass changes the inventory only after both lookups have passed.
        for (int index = 0; index < rewardTypes.length; index++) {
            if (stacks[index] == null) {
                inventory.add(new MapItemStack(rewardTypes[index], MapItemStack.CANONICAL_MODIFIER_RARITY, 1));
            } else {
                stacks[index].count++;
            }
        }
        // The claim is marked only after the items have been added.
        board.markBranchRewardClaimed(node, choice.name());
        return "First-clear reward added: " + choice.items(node) + ".";
    }

    static String claimPartyReward(
            RecursionBoard board,
            RecursionBoard.Node node,
            RewardChoice choice,
            String profile,
            List<MapItemStack> inventory) {
        // Gives a per-profile claim. The profile's entry must be "" (reward earned, not claimed),
        // the node must be cleared, and amplifiers are excluded.
        if (node == null || amplifierReward(node) || !node.cleared
                || !"".equals(node.partyRewards.get(profile))) return "";
        // Saves and then blanks the shared choice and viewer, so that rewardReady inside
        // claimReward takes the shared path and sees no claim. The finally block puts both back
        // even if claimReward throws, and this replaces anything written to these fields during
        // the claim.
        String sharedChoice = node.branchRewardChoice;
        String sharedProfile = node.viewerProfile;
        node.branchRewardChoice = "";
        node.viewerProfile = "";
        try {
            String result = claimReward(board, node, choice, inventory);
            // The pick is stored under the profile only on success; this turns its "" entry into a
            // choice name, so later checks see it as claimed.
            if (!result.isEmpty()) node.partyRewards.put(profile, choice.name());
            return result;
        } finally {
            node.branchRewardChoice = sharedChoice;
            node.viewerProfile = sharedProfile;
        }
    }
    private PortalReplayService() {}

    /**
     * Maps a portal's destination back to a node's display name. A portal with no destination gets
     * localized text, and a name that matches no node is shown as it is.
     */
    static String displayName(RecursionBoard board, MapItemStack stack) {
        if (stack.destinationName == null) return Text.t("confirm.portal.unmodified");
        for (RecursionBoard.Node node : board.nodes()) {
            if (node.name().equals(stack.destinationName)) return node.displayName();
        }
        return stack.destinationName;
    }

    /**
     * A snapshot taken before a clear and passed to completionRecap as previouslyUnlocked, so that
     * new routes can be counted.
     */
    static Set<Integer> unlockedNodeIds(RecursionBoard board) {
        return board.nodes().stream().filter(board::unlocked).map(node -> node.id).collect(Collectors.toSet());
    }

    /**
     * Joins up to seven sentences in a fixed order; a first clear takes precedence over the
     * best-run line.
     */
    static String completionRecap(RecursionBoard board, RecursionBoard.Node node,
                                  RecursionBoard.ClearOutcome outcome,
                                  Set<Integer> previouslyUnlocked, boolean receiptWasNew) {
        if (node == null) return "";
        ArrayList<String> parts = new ArrayList<>();
        if (outcome.newlyCleared()) parts.add("First clear recorded.");
        else if (outcome.scoreImproved() || outcome.rankImproved()) parts.add("Best run improved.");
        if (outcome.preservationImproved()) {
            parts.add("Best integrity: " + node.bestPreservation.integrityPercent() + "%.");
        }
        long discovered = board.nodes().stream()
                .filter(candidate -> board.unlocked(candidate)
                        && !previouslyUnlocked.contains(candidate.id))
                .count();
        if (discovered > 0) {
            // For example, 1 gives "1 new route available." and 2 gives "2 new routes available."
            parts.add(discovered + " new route" + (discovered == 1 ? "" : "s") + " available.");
        }
        // A stored receipt text wins over the generic preservation line.
        if (!node.lastPreservationReceipt.isBlank()) {
            parts.add(node.lastPreservationReceipt);
        } else if (receiptWasNew) {
            parts.add("Preservation rewards earned.");
        }
        if (node.kind == RecursionBoard.Kind.CACHE) {
            parts.add("Route bonus improves gear rarity odds during the run.");
        }
        if (rewardReady(node)) parts.add("Choose your first-clear reward in portal Details.");
        if (outcome.newlyCleared() && node.kind == RecursionBoard.Kind.AMPLIFIER) {
            parts.add(summary(board, node) + ".");
        }
        String message = parts.isEmpty() ? "Replay complete; board records unchanged."
                : String.join(" ", parts);
        // Caps the text at 480 characters: a longer message is cut to 477 characters plus "...",
        // exactly 480 in all.
        return message.length() <= 480 ? message : message.substring(0, 477) + "...";
    }

    /**
     * Returns the bag slot of the supplied node's portal, or -1. A cleared route
     * spends one matching unmodified tier portal; an uncleared route creates one
     * first-clear preview.
     */
    static int selectOrPrepare(
            RecursionBoard.Node node, List<MapItemStack> inventory, Influence influence) {
        // Also returns -1 later when no portal can be found or spent.
        if (node == null || inventory == null) {
            return -1;
        }
        // First removes free previews aimed at any other destination, so only this node's preview
        // can survive.
        discardUnusedFreeAttempts(inventory, node.name());
        for (int index = 0; index < inventory.size(); index++) {
            MapItemStack stack = inventory.get(index);
            if (stack.type == MapItemType.PORTAL && node.name().equals(stack.destinationName)) {
                // Returns the first portal bound to this node unless the route is cleared and the
                // portal is a free preview. The index-- on removal stops the loop from skipping
                // the element that shifts into the freed slot.
                if (!node.cleared || !stack.freeNodeAttempt) {
                    return index;
                }
                // A free preview can't be used once the route is cleared; drop it.
                inventory.remove(index--);
            }
        }
        // An uncleared route gets a new free preview appended, and its slot is the last one.
        if (!node.cleared) {
            inventory.add(createNodePortal(node, true, influence));
            return inventory.size() - 1;
        }
        // A cleared route with no bound portal spends a generic portal of the matching tier.
        return spendTierPortal(node, inventory, influence);
    }

    /**
     * Tells whether a free preview still matches what a fresh preview for the node
     * would contain, i.e. nothing has been committed to it.
     */
    static boolean isUncommittedPreview(
            RecursionBoard board, RecursionBoard.Node node, MapItemStack stack) {
        // A real portal, a biome override, or a pending attempt on the board each mean the preview
        // is committed.
        if (!stack.freeNodeAttempt || stack.biomeOverride != null || board.hasPendingAttempt(node)) {
            return false;
        }
        // A preview with no mods at all counts as uncommitted.
        if (stack.totalMods() == 0) return true;
        // Rebuilds a fresh preview with board::applyAttemptState as the influence and compares
        // every catalog modifier value; any difference means something was committed.
        MapItemStack complete = createNodePortal(node, true, board::applyAttemptState);
        for (MapModifierCatalog.Entry option : MapModifierCatalog.entries()) {
            if (option.value(stack) != option.value(complete)) return false;
        }
        return true;
    }

    /**
     * Requires a portal bound to this node whose normalized tier equals the depth's tier. Free
     * previews on cleared routes are refused, the same rule selectOrPrepare uses.
     */
    static boolean eligibleForOpen(RecursionBoard.Node node, MapItemStack stack) {
        return node != null && stack != null && stack.type == MapItemType.PORTAL
                && node.name().equals(stack.destinationName)
                && PortalService.normalizedTier(stack, node.depth) == PortalService.tierForDepth(node.depth)
                && (!node.cleared || !stack.freeNodeAttempt);
    }

    /**
     * Only real portals can be scrapped; free route previews cannot.
     */
    static boolean canScrap(MapItemStack stack) {
        return stack != null && stack.type == MapItemType.PORTAL && !stack.freeNodeAttempt;
    }

    private static int spendTierPortal(
            RecursionBoard.Node node, List<MapItemStack> inventory, Influence influence) {
        // Candidates are non-free portals with no destination and no mods whose normalized tier
        // equals the node's tier.
        int tier = PortalService.tierForDepth(node.depth);
        for (int index = 0; index < inventory.size(); index++) {
            MapItemStack candidate = inventory.get(index);
            if (candidate.type == MapItemType.PORTAL && candidate.destinationName == null
                    && !candidate.freeNodeAttempt && candidate.totalMods() <= 0
                    && PortalService.normalizedTier(candidate, node.depth) == tier) {
                // Builds a one-item copy bound to the node, then adds the encounter profile and
                // then the influence.
                MapItemStack prepared = candidate.singleCopy();
                prepared.count = 1;
                prepared.baseDepth = node.depth;
                prepared.portalTier = tier;
                prepared.destinationName = node.name();
                applyEncounter(node, prepared);
                applyInfluence(influence, node, prepared);
                // A single-item stack is replaced in place and keeps its slot. Otherwise one item
                // is taken from the stack, and the prepared copy goes at the end of the list.
                if (candidate.count == 1) {
                    inventory.set(index, prepared);
                    return index;
                }
                candidate.count--;
                inventory.add(prepared);
                return inventory.size() - 1;
            }
        }
        return -1;
    }

    private static MapItemStack createNodePortal(RecursionBoard.Node node, boolean free,
                                                 Influence influence) {
        // Previews are rare portals at the tier of the node's depth.
        MapItemStack preview = new MapItemStack(MapItemType.PORTAL, Rarity.RARE, 1);
        preview.baseDepth = node.depth;
        preview.portalTier = PortalService.tierForDepth(node.depth);
        preview.freeNodeAttempt = free;
        preview.destinationName = node.name();
        applyEncounter(node, preview);
        applyInfluence(influence, node, preview);
        return preview;
    }

    private static void applyInfluence(Influence influence, RecursionBoard.Node node, MapItemStack stack) {
        // A null influence adds nothing.
        if (influence != null) influence.apply(node, stack);
    }

    private static void discardUnusedFreeAttempts(List<MapItemStack> inventory, String destination) {
        // Removes free portals whose destination differs from the given one; Objects.equals also
        // copes with a null destination.
        inventory.removeIf(stack -> stack.type == MapItemType.PORTAL && stack.freeNodeAttempt
                && !Objects.equals(stack.destinationName, destination));
    }

    /** Applies only the requested route's encounter profile; existing tier and modifiers are retained. */
    static void applyEncounter(RecursionBoard.Node node, MapItemStack stack) {
        // Returns without change for null input or non-portals, and other node kinds add nothing.
        // Each call adds again, so applying it twice doubles the mods.
        if (node == null || stack == null || stack.type != MapItemType.PORTAL) return;
        switch (node.kind) {
            case CACHE -> stack.rarityMods++;
            case AMPLIFIER -> { stack.eliteMods++; stack.packMods++; }
            case EVENT -> stack.eventMods++;
            case TESSERA -> stack.tesseraMods++;
            case MINIBOSS -> stack.minibossMods++;
            default -> {}
        }
    }

    /**
     * The target is the shallowest non-gate trunk node strictly deeper than the amplifier's
     * parent. It is null when the parent is missing or no such node exists, and a tie at one depth
     * keeps the first node in board order.
     */
    static RecursionBoard.Node amplifierTarget(RecursionBoard board, RecursionBoard.Node node) {
        if (board == null || node == null || node.kind != RecursionBoard.Kind.AMPLIFIER) return null;
        RecursionBoard.Node parent = board.node(node.parentId);
        if (parent == null) return null;
        RecursionBoard.Node best = null;
        for (RecursionBoard.Node candidate : board.nodes()) {
            if (candidate.trunk && candidate.kind != RecursionBoard.Kind.GATE
                    && candidate.depth > parent.depth
                    && (best == null || candidate.depth < best.depth)) {
                best = candidate;
            }
        }
        return best;
    }

    static boolean amplified(RecursionBoard board, RecursionBoard.Node node) {
        return amplificationSource(board, node) != null;
    }

    private static RecursionBoard.Node amplificationSource(
            RecursionBoard board, RecursionBoard.Node node) {
        // Only non-gate trunk nodes can be amplified.
        if (board == null || node == null || !node.trunk || node.kind == RecursionBoard.Kind.GATE) {
            return null;
        }
        RecursionBoard.Node best = null;
        // Only the cleared amplifier with the lowest id counts, so bonuses don't stack.
        for (RecursionBoard.Node candidate : board.nodes()) {
            if (candidate.cleared && candidate.kind == RecursionBoard.Kind.AMPLIFIER
                    && amplifierTarget(board, candidate) == node
                    && (best == null || candidate.id < best.id)) {
                best = candidate;
            }
        }
        return best;
    }

    /**
     * Falls back to LOOT when no choice is stored or the stored name is unknown, so an untuned
     * amplifier acts as Elites.
     */
    private static RewardChoice amplifierChoice(RecursionBoard.Node source) {
        try {
            return RewardChoice.valueOf(source.branchRewardChoice);
        } catch (IllegalArgumentException exception) {
            return RewardChoice.LOOT;
        }
    }

    static void applyAmplification(
            RecursionBoard board, RecursionBoard.Node node, MapItemStack stack) {
        if (stack == null || stack.type != MapItemType.PORTAL) return;
        RecursionBoard.Node source = amplificationSource(board, node);
        if (source == null) return;
        // Always adds a rarity mod, plus one more set by the source's tuning: LOOT adds elite,
        // ENCOUNTERS adds pack and ENVIRONMENT adds environment. This matches the first(node) and
        // second(node) text.
        stack.rarityMods++;
        switch (amplifierChoice(source)) {
            case LOOT -> stack.eliteMods++;
            case ENCOUNTERS -> stack.packMods++;
            case ENVIRONMENT -> stack.environmentMods++;
        }
    }

    /**
     * The default branch covers other kinds: it reports a pending attempt first, then any
     * amplification, and otherwise returns "".
     */
    static String summary(RecursionBoard board, RecursionBoard.Node node) {
        if (node == null) return "";
        return switch (node.kind) {
            case CACHE -> "Better gear rarity odds \u00b7 +1 " + MapItemType.RARITY_MOD.label()
                    + " effect";
            case AMPLIFIER -> {
                RecursionBoard.Node target = amplifierTarget(board, node);
                // Without a target it uses the generic text; otherwise it gives, for example,
                // "Enabled: D5 " plus the amplifier-style items, then "; no stacking".
                yield target == null
                        ? "Amplifier \u00b7 +1 elite / +1 pack modifier"
                        : (node.cleared ? "Enabled" : "Clear to enable")
                                + ": D" + target.depth + " " + amplifierChoice(node).items(node)
                                + "; no stacking";
            }
            case EVENT -> "Event junction \u00b7 +1 event modifier on each attempt";
            case TESSERA -> "Tessera fault \u00b7 +1 tessera modifier on each attempt";
            case MINIBOSS -> "Hostile junction \u00b7 +1 miniboss per attempt; first-clear bounty: "
                    + MapItemType.MINIBOSS_COMPONENT.label() + " + chosen modifier";
            // items is given the source amplifier, so the "+1" amplifier wording is used.
            default -> board.hasPendingAttempt(node)
                    ? "Prepared attempt retained \u00b7 changes apply next preparation"
                    : amplified(board, node)
                            ? "Amplified \u00b7 "
                                    + amplifierChoice(amplificationSource(board, node)).items(
                                            amplificationSource(board, node))
                                    + " on new attempts" : "";
        };
    }

    /**
     * Expects a non-null node; unlike summary, there is no null check.
     */
    static String encounterSummary(RecursionBoard.Node node) {
        return switch (node.kind) {
            case CACHE -> "New attempts \u00b7 +1 " + MapItemType.RARITY_MOD.label() + " effect";
            case AMPLIFIER -> "New attempts \u00b7 +1 elite / +1 pack";
            case EVENT -> "New attempts \u00b7 +1 event modifier";
            case TESSERA -> "New attempts \u00b7 +1 tessera modifier";
            case MINIBOSS -> "New attempts \u00b7 +1 miniboss modifier";
            default -> "";
        };
    }

    /**
     * A hook applied last to every portal that is prepared or previewed; isUncommittedPreview
     * passes board::applyAttemptState.
     */
    interface Influence {
        void apply(RecursionBoard.Node node, MapItemStack stack);
    }
}
