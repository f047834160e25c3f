/*
 * Holds one session's portal state (transitions, workspace, recursion board, map session,
 * modifiers, run records, progression) and runs the party's shared decisions over the board. Board
 * snapshots are cached and rebuilt at most every 30 ticks, but most party actions set
 * projectedTick to Long.MIN_VALUE so the next boardSnapshots call rebuilds them. Per-player
 * feedback messages travel with those snapshots as HUD entities, and receiveFeedback reads them
 * back on the guest side. Party commands are "ROOT:uid", "BOARD:uid" and "CLAIM:uid:CHOICE"
 * strings, and each reports its outcome through partyMessage. A party portal follows
 * offerPartyPortal, then readyPartyPortal or votePartyRoute, then openPartyPortal; resetBoard
 * clears every vote, feedback entry and cached projection.
 */
import dev.branolio.multiplayer.BoardStateProjection;
import dev.branolio.simulation.AutonomousPortalProgressionService;
import dev.branolio.simulation.DynamicWorldSnapshot;
import dev.branolio.simulation.EntityId;
import dev.branolio.simulation.PartyCampaignSession;
import dev.branolio.simulation.PartyPortalReadyCoordinator;
import dev.branolio.simulation.PlayerId;
import dev.branolio.state.MapSessionState;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

final class PortalSubsystem {
    final PortalTransitionController transitions = new PortalTransitionController();
    final PortalWorkspaceState workspace = new PortalWorkspaceState();
    final RecursionBoard board = new RecursionBoard();
    final MapSessionState mapSession = new MapSessionState();
    final PortalModifierRuntimeState modifiers = new PortalModifierRuntimeState();
    final PortalRunSessionService runSession = new PortalRunSessionService();
    final PortalRunHistory runHistory = new PortalRunHistory();
    final ChromaProgressionLedger chromaProgression = new ChromaProgressionLedger();
    final AutonomousPortalProgressionService autonomousProgression = new AutonomousPortalProgressionService();
    private final BoardStateProjection boardProjection = new BoardStateProjection();
    /**
     * Last published projection, reused by boardSnapshots until the next rebuild.
     */
    private List<DynamicWorldSnapshot.EntityState> boardSnapshots = List.of();
    /**
     * Long.MIN_VALUE is the sentinel for "rebuild on the next boardSnapshots call"; every party
     * action that changes what guests should see sets it.
     */
    private long projectedTick = Long.MIN_VALUE;
    /**
     * Insertion-ordered and keyed by player id, so the first key is the player whose message was
     * published longest ago.
     */
    private final LinkedHashMap<Long, DynamicWorldSnapshot.EntityState> feedback = new LinkedHashMap<>();
    /**
     * Counts up from 0, so the first message carries 1 and can never match receivedFeedback's
     * initial 0.
     */
    private long feedbackSequence;
    /**
     * Receiving side: the sequence of the last message returned, so a message repeated in later
     * snapshots is returned only once.
     */
    private long receivedFeedback;

    /**
     * Clips the text to 192 characters and splits it in two. The first 96 go in one string; the
     * rest go in the other, or "~" when nothing is left. The clipped length is stored as the
     * width. For a 150-character text that gives 96 + 54 characters and width 150. For a
     * 10-character text it gives the text + "~" and width 10.
     */
    void publishFeedback(long playerId, String text) {
        if (text == null || text.isEmpty()) return;
        String clipped = text.substring(0, Math.min(192, text.length()));
        var presentation = new DynamicWorldSnapshot.EntityPresentation(
                clipped.substring(0, Math.min(96, clipped.length())),
                clipped.length() > 96 ? clipped.substring(96) : "~",
                "BOARD", "BOARD", "BOARD", "BOARD", 0, 0, clipped.length(), 0, 0, 1, 0, 0, 0, 0);
        // put on an existing key keeps its old position in a LinkedHashMap, so the entry is
        // removed first to move this player to the end of the eviction order.
        feedback.remove(playerId);
        // The id is offset by the player id, so each player keeps one stable entity whose sequence
        // changes with each new message.
        feedback.put(playerId, new DynamicWorldSnapshot.EntityState(new EntityId(9739000001000000L + playerId),
                DynamicWorldSnapshot.Kind.HUD_STATE, "BOARD_FEEDBACK", playerId, ++feedbackSequence, 0, 0,
                0, 0, 0, 0, 0, 0, presentation));
        while (feedback.size() > 4) feedback.remove(feedback.keySet().iterator().next());
    }

    /**
     * Returns the first BOARD_FEEDBACK state owned by this player whose sequence differs from the
     * last one returned, rebuilt from its two strings. Returns "" when there is no new message.
     */
    String receiveFeedback(long playerId, List<DynamicWorldSnapshot.EntityState> states) {
        for (var state : states) {
            // States for other players, other entity types or an already-returned sequence are
            // skipped.
            if (!state.typeId().equals("BOARD_FEEDBACK") || state.ownerPlayerId() != playerId
                    || (long) state.x() == receivedFeedback) continue;
            receivedFeedback = (long) state.x();
            var presentation = state.presentation();
            String text = presentation.actionId() + presentation.componentId();
            // The width is the clipped length, so this removes the "~" placeholder from short
            // messages. It is also the guest's latest party message, the party portal header's line.
            partyMessage = text.substring(0, presentation.width());
            return partyMessage;
        }
        return "";
    }

    /**
     * The board part is cached, but the feedback part is read live on every call, so a new message
     * shows without waiting for the next rebuild.
     */
    Stream<DynamicWorldSnapshot.EntityState> boardSnapshots(long gameTime) {
        // Re-project the board at most every 30 ticks, or when the tick goes backwards.
        if (projectedTick == Long.MIN_VALUE || gameTime < projectedTick || gameTime - projectedTick >= 30) {
            // board.encode() is turned into entity states once per rebuild; between rebuilds the
            // same list is streamed again.
            boardSnapshots = boardProjection.publish(board.encode());
            projectedTick = gameTime;
        }
        return Stream.concat(boardSnapshots.stream(), feedback.values().stream());
    }

    /**
     * Guest side: merges the board text carried by the snapshots into the local board, using
     * fallback in the merge. The screen cache is invalidated only when the merge reports a change.
     */
    void receiveBoard(List<DynamicWorldSnapshot.EntityState> states, String fallback) {
        String projected = boardProjection.receive(states);
        int previousRoots = board.rootCapsules();
        if (projected != null && board.mergeProjection(projected, fallback)) {
            workspace.screenCache.invalidate();
            // A lower root capsule count after the merge marks the first node with terrain section
            // 2 or higher and a VERDANT_MOSAIC biome as planted in the workspace. Only one node is
            // marked.
            if (board.rootCapsules() < previousRoots) {
                for (RecursionBoard.Node node : board.nodes()) {
                    if (node.terrainTile.section() < 2 || node.regionBiome != MapBiome.VERDANT_MOSAIC) continue;
                    workspace.terrainPlanted(node.terrainTile.section());
                    break;
                }
            }
        }
    }

    /**
     * Sender to "uid:CHOICE". Votes for another node or another choice never count toward the same
     * unanimity.
     */
    private final java.util.Map<String, String> tuningVotes = new java.util.HashMap<>();
    /**
     * Sender of the last accepted BOARD proposal. payPartyReplay charges only this player for a
     * replay.
     */
    private String proposedBy = "";
    /**
     * Outcome text of the last party action, shown in the party portal header.
     */
    String partyMessage = "";

    /**
     * Returns true when the command was recorded, even while a vote still waits for other players.
     * The default message is set first, so failures that write no message of their own still
     * report it. The sender must be in the roster and the player must be in a party.
     */
    boolean partyCommand(String id, String sender, java.util.Collection<String> roster,
            List<MapItemStack> inventory, PartyPortalDraftService service, boolean inParty) {
        partyMessage = "Board request unavailable. Finish the current portal first.";
        if (!inParty || sender == null || !roster.contains(sender)) return false;
        // The -1 limit keeps empty trailing parts, so "CLAIM:uid:" has three parts and fails on
        // the empty choice name.
        String[] parts = id.split(":", -1);
        if (parts.length < 2) return false;
        RecursionBoard.Node node = board.node(parts[1]); if (node == null) return false;
        if (parts[0].equals("ROOT")) {
            partyMessage = board.terrainPlacementFailure(node, terrainBusy);
            if (!partyMessage.isEmpty()) return false;
            partyMessage = "Terrain vote recorded. Every active player must confirm the same section.";
            // Votes from players who left the roster are dropped before counting, so they can
            // neither block nor complete unanimity.
            terrainVotes.keySet().retainAll(roster);
            terrainVotes.put(sender, node.uid);
            // Every roster member must have voted for this node. With roster {P1,P2}, P1's vote
            // for A returns true and waits; P2's vote for A places the capsule.
            if (!roster.stream().allMatch(member -> node.uid.equals(terrainVotes.get(member)))) {
                projectedTick = Long.MIN_VALUE;
                return true;
            }
            if (!board.placeRootCapsule(node, terrainBusy)) return false;
            terrainVotes.clear();
            workspace.screenCache.invalidate();
            partyMessage = "Verdant terrain planted. Root Capsule consumed.";
            projectedTick = Long.MIN_VALUE;
            return true;
        }
        if (parts[0].equals("BOARD")) {
            partyMessage = "Cannot change this portal: check the route lock or already contributed modifiers.";
            // Replaying a cleared node without a saved attempt needs an unused portal of the
            // node's tier: no destination, no mods, no free attempt and no biome override. First
            // attempts and resumes skip this check.
            if (node.cleared && !board.hasPendingAttempt(node) && inventory.stream().noneMatch(stack ->
                    stack.type == MapItemType.PORTAL && stack.count > 0 && stack.destinationName == null
                            && !stack.freeNodeAttempt && stack.totalMods() == 0 && stack.biomeOverride == null
                            && PortalService.normalizedTier(stack, node.depth) == PortalService.tierForDepth(node.depth))) {
                partyMessage = "Replay needs an unused T" + PortalService.tierForDepth(node.depth)
                        + " portal from the proposing player.";
                return false;
            }
            if (!service.proposeNode(board, node)) return false;
            partyMessage = "Destination proposed. Every active player must ready the party portal.";
            // A new proposal discards the earlier tuning and terrain votes, and records the
            // proposer as the replay payer.
            proposedBy = sender; tuningVotes.clear(); terrainVotes.clear(); projectedTick = Long.MIN_VALUE; return true;
        }
        if (parts[0].equals("CLAIM") && parts.length == 3) {
            PortalReplayService.RewardChoice choice;
            try { choice = PortalReplayService.RewardChoice.valueOf(parts[2]); }
            catch (IllegalArgumentException ignored) { return false; }
            partyMessage = "Reward unavailable: clear this route while connected, then claim it once.";
            // Amplifier rewards are a unanimous tuning vote, open only on a cleared node with no
            // tuning chosen yet, and only to players listed in its party rewards.
            if (PortalReplayService.amplifierReward(node)) { if (!node.cleared || !node.branchRewardChoice.isEmpty()
                    || !node.partyRewards.containsKey(sender)) return false;
                partyMessage = "Tuning vote recorded. Every active player must choose the same tuning.";
                tuningVotes.keySet().retainAll(roster);
                String vote = node.uid + ":" + choice.name();
                tuningVotes.put(sender, vote);
                if (roster.stream().allMatch(member -> vote.equals(tuningVotes.get(member)))) {
                    board.markBranchRewardClaimed(node, choice.name());
                    tuningVotes.clear();
                    partyMessage = "Amplifier tuning locked: " + choice.label(node) + ".";
                }
            } else {
                // Other rewards are claimed at once by the sender; an empty result means the claim
                // failed.
                String result = PortalReplayService.claimPartyReward(board, node, choice, sender, inventory);
                if (result.isEmpty()) return false;
                partyMessage = result;
            }
            projectedTick = Long.MIN_VALUE;
            return true;
        }
        return false;
    }

    /** Unanimous readiness of the party for the current portal draft. */
    final PartyPortalReadyCoordinator partyReady = new PartyPortalReadyCoordinator();

    /**
     * A party run's map is complete: once its clear unlocked the next trunk node, the campaign offers
     * its pathways from the world's depth and the draft prepares that node's portal on the first of
     * them, once per depth and never over a proposal the party is already making.
     */
    void offerPartyPortal(int depth, PartyPortalDraftService draft, PartyCampaignSession campaign) {
        if (campaign == null || draft.preparedForDepth(depth) || draft.active()
                || campaign.phase() != PartyCampaignSession.Phase.RUNNING
                || !board.unlocked(board.trunkNodeAtDepth(depth + 1))) return;
        campaign.synchronizeAuthoritativeDepth(depth);
        // When prepare refuses, nothing is changed, and the offer can be tried again on a later
        // call.
        if (!draft.prepare(this, depth, campaign.prepareNexusPortalBoard())) return;
        projectedTick = Long.MIN_VALUE;
        // No one is ready for the new offer yet: the host's header says so, and each guest's through its feedback.
        partyMessage = Text.f("party.portal.ready", 0, campaign.connectedPlayers().size());
        // Because feedback keeps four entries, only the last four connected players keep this
        // message when more are connected.
        for (PlayerId member : campaign.connectedPlayers()) publishFeedback(member.value(), partyMessage);
    }

    /**
     * One player's choice of the party's next portal: a node other than the draft's is proposed first
     * (a new proposal changes the readiness token, so earlier readiness no longer counts); the player
     * is then ready for this proposal. True once every player of the
     * party is ready for the same proposal; partyMessage says how many are ready and who is waited for.
     */
    boolean readyPartyPortal(String nodeUid, PlayerId actor, List<PlayerId> party, List<MapItemStack> inventory,
            PartyPortalDraftService draft, java.util.function.Function<PlayerId, String> names) {
        // Builds roster names in the same "P" + id form that partyCommand expects for its sender.
        List<String> roster = party.stream().map(member -> "P" + member.value()).toList();
        // A null or empty uid readies the player for the current draft without proposing anything.
        RecursionBoard.Node node = nodeUid == null || nodeUid.isEmpty() ? null : board.node(nodeUid);
        // A proposal is made only when no draft is active or the node is not the draft's node. If
        // the proposal fails, its message from partyCommand is kept.
        if (node != null && (!draft.active() || draft.recursionNodeId() != node.id)
                && !partyCommand("BOARD:" + nodeUid, "P" + actor.value(), roster, inventory, draft, true)) {
            return false;
        }
        if (!draft.active()) {
            partyMessage = Text.t("party.portal.waitOffer");
            return false;
        }
        // Readiness is tied to the draft's token, so readiness given for an earlier proposal does
        // not count toward this one.
        PartyPortalReadyCoordinator.Status status = partyReady.ready(draft.readinessToken(), actor, party);
        readiness(status.readyCount(), status.waitingPlayers(), party, names);
        return status.allReady();
    }

    /**
     * A player's vote for one of the draft's pathways: once the campaign's vote resolves (a majority,
     * or the leader's choice once everyone voted) the draft takes that pathway, which clears readiness.
     */
    void votePartyRoute(String optionId, PlayerId actor, List<PlayerId> party, PartyPortalDraftService draft,
            PartyCampaignSession campaign, java.util.function.Function<PlayerId, String> names) {
        PartyCampaignSession.PortalVoteState vote;
        try {
            vote = campaign.voteForPortal(actor, optionId);
        } catch (IllegalArgumentException | IllegalStateException stale) {
            // A vote for a pathway no longer on the board (the portal opened meanwhile).
            partyMessage = Text.t("party.portal.waitOffer");
            return;
        }
        // A resolved vote whose route the draft rejects falls through to the tally branch.
        if (vote.resolved() && draft.selectRoute(vote.resolvedOptionId())) {
            partyDraftChanged(party, names);
        } else {
            // Counts the votes for the actor's option. For votes {P1:a, P2:a, P3:b} and option a,
            // the count is 2.
            long votes = vote.votes().values().stream().filter(optionId::equals).count();
            partyMessage = Text.f("party.portal.vote", votes, vote.requiredVotes());
            projectedTick = Long.MIN_VALUE;
        }
    }

    /** The draft changed (a modifier was added): no player is ready for the new proposal yet. */
    void partyDraftChanged(List<PlayerId> party, java.util.function.Function<PlayerId, String> names) {
        partyReady.clear();
        // With nobody ready, the whole party is listed as waiting.
        readiness(0, party, party, names);
    }

    private void readiness(int ready, List<PlayerId> waiting, List<PlayerId> party,
            java.util.function.Function<PlayerId, String> names) {
        // Ready count over party size, followed by two spaces and the waiting names when anyone is
        // still waiting.
        partyMessage = Text.f("party.portal.ready", ready, party.size()) + (waiting.isEmpty() ? ""
                : "  " + Text.f("party.portal.waiting", String.join(", ", waiting.stream().map(names).toList())));
        projectedTick = Long.MIN_VALUE;
    }

    /**
     * The party is ready: the draft's portal leaves the draft for the world (a replay is paid by the
     * player who proposed it) and the campaign goes through the pathway the party agreed on. Null when
     * the portal may not open its node.
     */
    MapItemStack openPartyPortal(RecursionBoard.Node node, List<MapItemStack> inventory,
            PartyPortalDraftService draft, PartyCampaignSession campaign) {
        // Eligibility is checked first, so an ineligible node never takes a replay payment.
        if (!draft.eligibleForOpening(node) || !payPartyReplay(node, proposedBy, inventory)) {
            partyMessage = Text.t("portal.feedback.eligibleNode");
            return null;
        }
        // The portal is taken from the draft before draft.opened(), and the campaign advances only
        // when a pathway was selected.
        MapItemStack opened = draft.takeForOpening();
        if (!draft.selectedRouteId().isEmpty()) campaign.advanceThroughConsensusPortal(draft.selectedRouteId());
        draft.opened();
        // Readiness is cleared so the next draft starts with nobody ready.
        partyReady.clear();
        projectedTick = Long.MIN_VALUE;
        return opened;
    }

    /**
     * Returns true without charging when the node is missing, not yet cleared, or has a saved
     * attempt. Otherwise only the proposer may open it, and one portal is consumed from the first
     * stack matching the replay rules used by the BOARD command; a stack whose count reaches zero
     * is removed. Returns false when no stack qualifies.
     */
    boolean payPartyReplay(RecursionBoard.Node node, String opener, List<MapItemStack> inventory) {
        if (node == null || !node.cleared || board.hasPendingAttempt(node)) return true;
        if (!java.util.Objects.equals(opener, proposedBy)) return false;
        for (int i = 0; i < inventory.size(); i++) {
            MapItemStack stack = inventory.get(i);
            if (stack.type == MapItemType.PORTAL && stack.count > 0 && stack.destinationName == null
                    && stack.totalMods() == 0 && !stack.freeNodeAttempt && stack.biomeOverride == null
                    && PortalService.normalizedTier(stack, node.depth)
                    == PortalService.tierForDepth(node.depth)) {
                if (--stack.count == 0) inventory.remove(i);
                return true;
            }
        }
        return false;
    }

    String replayPayer() { return proposedBy; }

    /**
     * Passes the area, depth, fallback entry and exit, every active modifier list and the
     * preservation result to the run session. A null record from it is returned as null; otherwise
     * the record gets the biome, biome influence, board weather and map seed.
     */
    PortalRunRecord finishRecord(CampaignRuntimeState campaign, int fallbackEntry, int fallbackExit,
            PortalPreservationResult result, int realSeconds) {
        PortalRunRecord base = runSession.finish(new PortalRunSessionService.PortalRunMetadata(campaign.areaName,
                campaign.mapDepth, fallbackEntry, fallbackExit, modifiers.activeEliteMods,
                modifiers.activePackMods, modifiers.activeRarityMods, modifiers.activeHazardMods,
                modifiers.activeSizeMods, modifiers.activeClutterMods, modifiers.activeTesseraMods,
                modifiers.activeEventMods, modifiers.activeMinibossMods, modifiers.activeEnvironmentMods,
                result), realSeconds, campaign.inNexus);
        return base == null ? null : base.withConditions(campaign.biome, modifiers.activeBiomeInfluence,
                modifiers.activeBoardWeather, campaign.mapSeed);
    }

    /**
     * Sender to the uid of the node they voted to plant.
     */
    private final Map<String, String> terrainVotes = new HashMap<>();
    /**
     * Ids of nodes that cannot take terrain now. It stays empty until the first refresh.
     */
    Set<Integer> terrainBusy = Set.of();

    void refreshTerrainBusy(List<MapItemStack> inventory, List<WorldPortal> openPortals, PartyPortalDraftService pending) {
        refreshTerrainBusy(inventory, openPortals, pending, false);
    }

    // `ignoreCurrent` leaves the active node out of the busy set.
    void refreshTerrainBusy(List<MapItemStack> inventory, List<WorldPortal> openPortals,
                            PartyPortalDraftService pending, boolean ignoreCurrent) {
        Set<Integer> busy = new HashSet<>();
        if (!ignoreCurrent) busy.add(mapSession.activeRecursionNodeId);
        for (WorldPortal portal : openPortals) busy.add(portal.recursionNodeId);
        if (pending.active()) busy.add(pending.recursionNodeId());
        for (RecursionBoard.Node node : board.nodes()) {
            if (inventory.stream().anyMatch(stack -> stack.type == MapItemType.PORTAL
                    && node.name().equals(stack.destinationName)
                    && !PortalReplayService.isUncommittedPreview(board, node, stack))) busy.add(node.id);
        }
        terrainBusy = Set.copyOf(busy);
        Set<Integer> eligible = new HashSet<>();
        for (RecursionBoard.Node node : board.nodes()) {
            if (board.terrainPlacementFailure(node, terrainBusy).isEmpty()) eligible.add(node.id);
        }
        workspace.terrainEligible = Set.copyOf(eligible);
        Map<Integer, List<String>> reports = new HashMap<>();
        for (RecursionBoard.Node selected : board.nodes()) {
            if (!board.visible(selected)) continue;
            List<String> report = new ArrayList<>();
            report.add(selected.displayName() + " / Depth " + selected.depth);
            String failure = board.terrainPlacementFailure(selected, terrainBusy);
            if (failure.isEmpty()) {
                report.add("Ready to plant. Click this node to preview the permanent edit.");
            } else {
                report.add("Unavailable for planting");
                // Failures starting with "A portal" are left out, because the lines for each
                // sibling below give the details.
                if (!failure.startsWith("A portal")) report.add(failure);
                for (RecursionBoard.Node sibling : board.nodes()) {
                    // Siblings are all nodes in the same terrain section, the selected node
                    // included. Every reason that blocks one of them is listed.
                    if (sibling.terrainTile.section() != selected.terrainTile.section()) continue;
                    String name = sibling.displayName() + " (D" + sibling.depth + "): ";
                    if (!ignoreCurrent && sibling.id == mapSession.activeRecursionNodeId)
                        report.add(name + "currently entered. Return to the Nexus first.");
                    if (openPortals.stream().anyMatch(portal -> portal.recursionNodeId == sibling.id))
                        report.add(name + "open portal. Complete the attempt and return to the Nexus.");
                    if (pending.active() && pending.recursionNodeId() == sibling.id)
                        report.add(name + "party proposal. Propose another destination before planting here.");
                    if (sibling.pendingAttempt != null)
                        report.add(name + "saved unfinished attempt. Resume and complete it first.");
                    for (MapItemStack stack : inventory) {
                        if (stack.type == MapItemType.PORTAL && sibling.name().equals(stack.destinationName)
                                && !PortalReplayService.isUncommittedPreview(board, sibling, stack))
                            report.add(name + (stack.freeNodeAttempt
                                    ? "modified first attempt. Complete it first."
                                    : "prepared replay. Complete it, or scrap that prepared portal (its investment is lost)."));
                    }
                }
            }
            reports.put(selected.id, List.copyOf(report));
        }
        workspace.terrainReports = Map.copyOf(reports);
    }

    /**
     * Returns true when the click was used. While a preview is open, every click is consumed:
     * cancel closes and disarms it, and confirm sends the ROOT command for the previewed node.
     */
    boolean terrainPointer(int px, int py, Rectangle boardArea, Rectangle panel,
                           RecursionBoard.Node hovered, java.util.function.Consumer<String> command) {
        if (workspace.rootPreview >= 0) {
            if (PortalWorkspaceSupport.rootCancel(panel).contains(px, py)) { workspace.rootPreview = -1; workspace.rootArmed = false; }
            else if (PortalWorkspaceSupport.rootConfirm(panel).contains(px, py))
                command.accept("ROOT:" + board.node(workspace.rootPreview).uid);
            return true;
        }
        // Otherwise the click is used only when planting is armed and a node is hovered. The node
        // is inspected either way, but a preview opens only when placement would succeed.
        if (!workspace.rootArmed || hovered == null) return false;
        workspace.beginTerrainSelection();
        workspace.inspectTerrain(hovered.id);
        workspace.rootFailure = board.terrainPlacementFailure(hovered, terrainBusy);
        if (workspace.rootFailure.isEmpty()) workspace.rootPreview = hovered.id;
        return true;
    }

    void beginTransition(WorldPortal portal, PortalTransitionController.Source source) {
        transitions.beginWorldPortalTransition(portal, source);
    }

    void updateTransition(PortalTransitionController.Source source, long now) {
        transitions.updatePortalTransition(source, now);
    }

    void resetBoard(long mapSeed, int mapDepth) { resetBoard(mapSeed, mapDepth, ""); }

    /**
     * The board is decoded first. Then the projection, feedback, votes and proposer are cleared,
     * so nothing from the previous board reaches guests or counts toward a vote.
     */
    void resetBoard(long mapSeed, int mapDepth, String scoped) {
        board.decode(scoped, mapSeed);
        boardProjection.reset();
        feedback.clear(); receivedFeedback = 0; projectedTick = Long.MIN_VALUE;
        tuningVotes.clear(); terrainVotes.clear(); proposedBy = "";
        // Legacy progress is restored only when no board text was given and the depth is above 1.
        if (scoped.isEmpty() && mapDepth > 1) board.restoreLegacyProgress(mapDepth);
        RecursionBoard.Node resume = board.resumeNode();
        // A saved attempt's node sets the depth. Without one, the trunk node at mapDepth is used,
        // and -1 marks that none exists.
        if (resume != null) mapDepth = resume.depth;
        else resume = board.trunkNodeAtDepth(mapDepth);
        mapSession.activeRecursionNodeId = resume == null ? -1 : resume.id;
        workspace.selectedBoardNodeId = -1; workspace.resetRecursionViewport();
        modifiers.clearPending(mapDepth);
        modifiers.pendingBoardWeather = resume == null ? null : board.attemptWeather(resume);
        var destination = PortalDestinationProfile.resolve(null, resume, mapDepth, false);
        modifiers.pendingDestinationBiome = destination.biome();
        modifiers.pendingBiomeInfluence = destination.biomeInfluence();
        modifiers.pendingMapSeed = destination.mapSeed();
        // Only a saved attempt builds a temporary rare portal carrying the attempt's state, so its
        // modifiers are prepared as pending.
        if (board.resumeNode() != null) {
            MapItemStack stack = new MapItemStack(MapItemType.PORTAL, Rarity.RARE, 1);
            stack.baseDepth = mapDepth; board.applyAttemptState(resume, stack);
            modifiers.prepareAttempt(stack, PortalDestinationProfile.resolve(stack, resume, mapDepth, true),
                    board.attemptWeather(resume));
        }
        // Active modifiers are cleared before the pending weather becomes active.
        modifiers.clearActive();
        modifiers.setActiveBoardWeather(modifiers.pendingBoardWeather);
    }

    /**
     * Selects the next trunk node and the portal chosen or prepared for it. Returns true only when
     * that index is inside the list and the portal may open the node.
     */
    boolean prepareNextTrunkPortal(int currentDepth, List<MapItemStack> portals) {
        RecursionBoard.Node node = board.trunkNodeAtDepth(currentDepth + 1);
        if (node == null || !board.unlocked(node)) return false;
        workspace.selectedBoardNodeId = node.id;
        workspace.selectedPortalIndex = PortalReplayService.selectOrPrepare(node, portals, board::applyAttemptState);
        workspace.screenCache.invalidate();
        return workspace.selectedPortalIndex >= 0 && workspace.selectedPortalIndex < portals.size()
                && PortalReplayService.eligibleForOpen(node, portals.get(workspace.selectedPortalIndex));
    }

    void updateAutonomousProgression(boolean playerPresent, boolean busyDimension, boolean ownerDisconnected,
            long servePos, int mapDepth, List<WorldPortal> openPortals, List<MapItemStack> portals,
            Runnable enter) {
        // Counts only open portals that are not Nexus returns and lead deeper than the current
        // depth.
        boolean hasTrunkPortal = openPortals.stream().anyMatch(portal -> !portal.nexusReturn
                && portal.targetDepth > mapDepth);
        // The key mixes the depth into the high bits of servePos. servePos 5 at depth 3 gives 5 ^
        // (3 << 32) = 12884901893.
        autonomousProgression.tick(new AutonomousPortalProgressionService.State(playerPresent, busyDimension,
                ownerDisconnected, false, hasTrunkPortal, servePos ^ ((long) mapDepth << 32)),
                () -> {
                    // The callback enters only after the next trunk portal is prepared, and it
                    // reports whether it entered.
                    if (!prepareNextTrunkPortal(mapDepth, portals)) return false;
                    enter.run(); return true;
                });
    }
}
