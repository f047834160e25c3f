/*
 * Builds a party campaign session, a multiplayer front end and a headless world, optionally
 * restoring all three from the newest checkpoint, then starts the dedicated host. run binds the
 * calling thread as the owner and calls tick at a fixed rate: queued admin commands, maintenance,
 * network, run start, roster pruning, world step and depth sync, in that order. Autosave compares
 * a fresh save with the last one submitted and hands only changed saves to an asynchronous writer,
 * whose thread calls writeCheckpoint. The admin, maintenance, player and remote backends mostly
 * delegate to the front end, and close tears everything down in a fixed order before writing one
 * last checkpoint.
 */
import dev.branolio.content.SemanticContentIdentity;
import dev.branolio.lifecycle.OwnerThreadShutdown;
import dev.branolio.multiplayer.AdminProtocol;
import dev.branolio.multiplayer.DedicatedAccessRegistry;
import dev.branolio.multiplayer.DedicatedHealthMonitor;
import dev.branolio.multiplayer.DedicatedMaintenance;
import dev.branolio.multiplayer.DedicatedPlayerAdministration;
import dev.branolio.multiplayer.DedicatedPlayerRecord;
import dev.branolio.multiplayer.DedicatedRemoteAdministration;
import dev.branolio.multiplayer.MultiplayerMenuFrontend;
import dev.branolio.save.AsyncCheckpointWriter;
import dev.branolio.save.DedicatedWorldSave;
import dev.branolio.simulation.ConnectionAdmissionGate;
import dev.branolio.simulation.PartyCampaignSession;
import dev.branolio.simulation.PlayerBuildSnapshot;
import dev.branolio.simulation.PlayerId;
import dev.branolio.simulation.SimulationStepResult;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.stream.Collectors;

/**
 * One dedicated server: the front end's dedicated host over a party campaign, the authoritative
 * world in a headless GamePanel stepped at the configured tick rate, the operator console (and the
 * admin window with --server-gui), and checkpoints of campaign, characters, approvals, access
 * policy and recursion board. A single loop thread owns the front end and the world; console,
 * window and remote administrators reach them only through the controller's queue.
 */
final class DedicatedServerProcess implements AutoCloseable,
        DedicatedServerAdminController.Backend,
        DedicatedMaintenance.Backend,
        DedicatedPlayerAdministration.Ports,
        DedicatedRemoteAdministration.Backend {
    /** Changed state is checkpointed at most this often while the server runs. */
    private static final long AUTOSAVE_INTERVAL_NANOS = TimeUnit.SECONDS.toNanos(5);
    /** A loop that falls further behind than this skips the missed ticks instead of racing. */
    private static final int MAX_CATCH_UP_TICKS = 5;

    /**
     * After a resume this holds the checkpoint's session id and run seed, not the ones the caller
     * passed in.
     */
    private final DedicatedServerConfiguration configuration;
    private final DedicatedServerCheckpointStore checkpointStore = new DedicatedServerCheckpointStore();
    /**
     * The access policy file sits next to the checkpoint with ".access" appended, so "world.ckpt"
     * gives "world.ckpt.access".
     */
    private final Path accessPath;
    private final PartyCampaignSession campaign;
    /**
     * Null unless resume was requested; startRun reads its depth and recursion board, and
     * currentSave falls back to its board while no run is in progress.
     */
    private final DedicatedServerCheckpointStore.Checkpoint resumed;
    /**
     * Encoded DedicatedPlayerRecord strings keyed by profile id, kept sorted by profile.
     */
    private final Map<String, String> characters = new TreeMap<>();
    private final MultiplayerMenuFrontend frontend;
    final GamePanel world;
    private final String buildIdentity;
    private final String joinCode;
    private final DedicatedHealthMonitor healthMonitor = new DedicatedHealthMonitor();
    private final DedicatedMaintenance maintenance;
    private final DedicatedPlayerAdministration playerAdministration;
    private final DedicatedRemoteAdministration remoteAdministration;
    private final AsyncCheckpointWriter<DedicatedWorldSave> checkpointWriter;
    private final DedicatedServerAdminController controller;
    private DedicatedServerCommandConsole console;
    private DedicatedServerAdminWindow window;

    /** The loop's thread owns the world: stop requests reach it, and it captures the last save itself. */
    private final OwnerThreadShutdown shutdown = new OwnerThreadShutdown();
    /** The last save, captured by the loop thread as it ends (null when the loop never ran). */
    private volatile DedicatedWorldSave loopFinalSave;
    /**
     * Makes close run only once, even when the failed constructor has already called it and a
     * caller calls it again.
     */
    private boolean closed;
    /** Set once the host is up; a start that failed writes no checkpoint on close. */
    private boolean started;
    /** Only the writer thread reads this: --new replaces the old world (and its backups) once. */
    private boolean replaceWorldOnWrite;
    /**
     * Counts every loop iteration, waiting ones included; run compares it with stopAfterTicks.
     */
    private long serverTicks;
    /**
     * Pre-incremented on each submit, so the first checkpoint carries revision 1.
     */
    private long saveRevision;
    private long nextAutosave;
    /**
     * The last save handed to the writer; submitIfChanged skips a save equal to it.
     */
    private DedicatedWorldSave lastSubmitted;
    /**
     * Starts at Long.MIN_VALUE until startRun records the first map's seed; tick treats any later
     * seed change as a map transition.
     */
    private long publishedMapSeed = Long.MIN_VALUE;

    DedicatedServerProcess(DedicatedServerConfiguration configuration) throws IOException {
        if (configuration == null) {
            throw new IllegalArgumentException("dedicated server configuration is required");
        }
        // loadCheckpoint throws when no checkpoint exists, so a resume fails before any socket or
        // window opens.
        resumed = configuration.resume() ? loadCheckpoint(configuration) : null;
        // A resumed world keeps the checkpoint's session and seed (DedicatedServerMain already
        // applies them; a caller that did not gets the same identity here).
        this.configuration = configuration = resumed == null ? configuration
                : configuration.withSessionIdentity(resumed.sessionId(), resumed.runSeed());
        Path checkpoint = configuration.checkpointPath();
        accessPath = checkpoint.resolveSibling(checkpoint.getFileName() + ".access");
        campaign = new PartyCampaignSession(configuration.sessionId(), configuration.runSeed());
        // Set before the writer is created, because only the writer thread reads it afterwards.
        replaceWorldOnWrite = configuration.newWorld();
        // A new world starts with an empty access policy; the registry file is loaded only on
        // resume.
        Map<String, String> access = Map.of();
        if (resumed != null) {
            campaign.restoreLobbyCheckpoint(resumed.depth(), resumed.revision(), resumed.nexusUnlocked(),
                    resumed.completedPortals(), resumed.objectiveProgress());
            characters.putAll(resumed.characters());
            access = DedicatedAccessRegistry.load(accessPath);
        }
        frontend = new MultiplayerMenuFrontend(GamePanel.TILE_SIZE,
                Arrays.stream(MapBiome.values()).map(Enum::name).collect(Collectors.toSet()));
        frontend.dedicatedAccess.restore(access);
        // savedShapes reads characters, which is still empty unless the checkpoint filled it.
        frontend.restoreDedicatedProfiles(resumed == null ? Set.of() : resumed.approvedProfiles(), savedShapes());
        world = new GamePanel(true, configuration.runSeed());
        buildIdentity = world.versionLabel();
        // The writer calls writeCheckpoint on its own thread for each submitted save.
        checkpointWriter = new AsyncCheckpointWriter<>(this::writeCheckpoint);
        // Any failure after the host starts runs close, so nothing opened so far is left running;
        // started stays false, so close writes no checkpoint.
        try {
            joinCode = frontend.startDedicatedHost(configuration.sessionId(), configuration.runSeed(),
                    buildIdentity, SemanticContentIdentity.current(), configuration.bindAddress(),
                    configuration.advertisedHost(), configuration.port(), configuration.minimumPlayers(),
                    configuration.maximumPlayers(), configuration.admissionToken(), configuration.password(),
                    configuration.approveNewPlayers(), campaign);
            world.attachDedicatedFrontend(frontend, configuration.sessionId());
            remoteAdministration = new DedicatedRemoteAdministration(
                    configuration.propertiesPath().resolveSibling("server-admin-roles.properties"), this);
            frontend.configureRemoteAdministration(remoteAdministration);
            maintenance = new DedicatedMaintenance(this);
            playerAdministration = new DedicatedPlayerAdministration(frontend.dedicatedAccess, this);
            controller = new DedicatedServerAdminController(this);
            // Everything the controller reports is echoed to standard output.
            controller.addOutputListener(System.out::println);
            System.out.println("Dedicated server " + (resumed == null ? "started" : "resumed")
                    + ": world=" + configuration.worldName() + " session=" + configuration.sessionId()
                    + " depth=" + campaign.currentDepth());
            System.out.println("Join code: " + joinCode);
            System.out.println("Type 'help' for commands.");
            console = new DedicatedServerCommandConsole(controller);
            if (configuration.graphicalAdmin()) {
                window = DedicatedServerAdminWindow.open(controller);
            }
            started = true;
        } catch (IOException | RuntimeException failure) {
            try {
                // A failure during cleanup is attached to the original failure, which is the one
                // rethrown.
                close();
            } catch (IOException | RuntimeException cleanup) {
                failure.addSuppressed(cleanup);
            }
            throw failure;
        }
    }

    private DedicatedServerCheckpointStore.Checkpoint loadCheckpoint(DedicatedServerConfiguration configuration)
            throws IOException {
        // loadLatest is given the configured backup count; an empty result becomes an
        // IllegalStateException naming the checkpoint path.
        return checkpointStore.loadLatest(configuration.checkpointPath(), configuration.checkpointBackups())
                .orElseThrow(() -> new IllegalStateException(
                        "no dedicated checkpoint exists at " + configuration.checkpointPath()))
                .checkpoint();
    }

    /** The join code clients paste (host, port and admission token). */
    String joinCode() {
        return joinCode;
    }

    /** The build identity clients must present in their hello: the panel's version label. */
    String buildIdentity() {
        return buildIdentity;
    }

    /**
     * Steps the server at the configured tick rate until stop, a failed world step, or
     * stopAfterTicks server ticks.
     */
    void run() {
        // Binding here makes this thread the world's owner: close on another thread waits for it,
        // and finish below runs on it.
        shutdown.bindOwner();
        // Nanoseconds per tick; a rate of 20 gives 50_000_000.
        long period = 1_000_000_000L / configuration.tickRate();
        long deadline = System.nanoTime();
        // The first autosave is due five seconds after the loop starts.
        nextAutosave = deadline + AUTOSAVE_INTERVAL_NANOS;
        try {
            while (!shutdown.isStopping() && !Thread.currentThread().isInterrupted()) {
                // The start time of this tick, used for health timing and for autosave scheduling.
                long started = System.nanoTime();
                SimulationStepResult result = tick();
                healthMonitor.record(System.nanoTime() - started, result == SimulationStepResult.ADVANCED,
                        result == SimulationStepResult.FAILED);
                if (result == SimulationStepResult.FAILED) {
                    System.err.println("Authoritative world step failed: " + world.failure);
                    shutdown.requestStop();
                }
                serverTicks++;
                // A stopAfterTicks of zero or less means no limit.
                if (configuration.stopAfterTicks() > 0L && serverTicks >= configuration.stopAfterTicks()) {
                    shutdown.requestStop();
                }
                // No autosave while stopping, since finish captures the last save; the next
                // autosave is measured from this tick's start.
                if (!shutdown.isStopping() && started >= nextAutosave) {
                    nextAutosave = started + AUTOSAVE_INTERVAL_NANOS;
                    submitIfChanged();
                }
                // The deadline advances by one period per tick, so a short lag makes the loop run
                // ticks back to back until it catches up.
                deadline += period;
                long now = System.nanoTime();
                // With a 50 ms period, falling more than 250 ms behind resets the deadline to now,
                // dropping the backlog instead of running five or more ticks in a row.
                if (now - deadline > MAX_CATCH_UP_TICKS * period) {
                    deadline = now;
                }
                // Parking is repeated because parkNanos can return early; each wake also rechecks
                // whether a stop was requested.
                while (!shutdown.isStopping() && (now = System.nanoTime()) < deadline) {
                    LockSupport.parkNanos(deadline - now);
                }
            }
        } finally {
            // The final save is captured on this owner thread, and close later reads it from
            // loopFinalSave.
            shutdown.finish(() -> loopFinalSave = currentSave());
        }
    }

    /** One server tick: commands, maintenance, network, run start, roster changes and the world step. */
    private SimulationStepResult tick() {
        // Commands queued by the console, window and remote administrators run here, on the loop
        // thread.
        controller.processPending();
        maintenance.tick();
        MultiplayerMenuFrontend.Action action = frontend.tickNetwork();
        frontend.drainNetworkDiagnostics(message -> System.out.println("[network] " + message));
        if (action == MultiplayerMenuFrontend.Action.START_HOST) {
            startRun();
        }
        // Until the front end has a run bootstrap and the world is in a run, the tick only handles
        // commands and network and reports WAITING_FOR_INPUT.
        if (frontend.runBootstrap() == null || !world.runInProgress) {
            return SimulationStepResult.WAITING_FOR_INPUT;
        }
        // Members that left the negotiated roster are removed before the world steps.
        synchronizeRoster();
        SimulationStepResult result = world.advanceDedicatedTick();
        if (world.worldSeed() != publishedMapSeed) {
            // A new map is a transition: players prepared in the lobby enter here.
            publishedMapSeed = world.worldSeed();
            frontend.activatePreparedPlayersAtTransition().forEach(player -> {
                // The player first joins with a fresh body, then restoreCharacter replaces it with
                // the saved record when one exists.
                world.setDedicatedMember(player.playerId(), player.shapeId(), true);
                restoreCharacter(player.playerId());
            });
        }
        // Only depths of 1 or more that differ from the campaign are pushed to it, so the world's
        // depth 0 never resets the campaign.
        if (world.campaign.mapDepth >= 1 && world.campaign.mapDepth != campaign.currentDepth()) {
            campaign.synchronizeAuthoritativeDepth(world.campaign.mapDepth);
        }
        return result;
    }

    private void startRun() {
        // Order matters: the run begins, the resumed depth and board are applied, then each
        // member's saved character is restored over its fresh body.
        world.beginDedicatedRun();
        if (resumed != null) {
            // A resumed depth below 1 is raised to 1.
            world.resumeDedicatedRun(Math.max(1, resumed.depth()), resumed.recursionBoard());
            world.campaign.nexusUnlocked = campaign.nexusUnlocked();
        }
        world.partyRoster.orderedIds().forEach(this::restoreCharacter);
        // Recording the seed here keeps tick from treating the first map as a transition.
        publishedMapSeed = world.worldSeed();
        System.out.println("Run started with " + world.partyRoster.size() + " player(s) at depth "
                + world.campaign.mapDepth);
    }

    /** A player whose profile has a saved character enters with it instead of a fresh body. */
    private void restoreCharacter(PlayerId playerId) {
        // A player without a profile or without a stored record keeps the fresh body.
        String profile = frontend.dedicatedPlayerProfiles().get(playerId);
        String stored = profile == null ? null : characters.get(profile);
        if (stored != null) {
            world.restoreDedicatedMember(playerId, DedicatedPlayerRecord.decode(stored));
        }
    }

    /**
     * Players that left the run (kicked, revoked, retired) leave the world once the roster is
     * renegotiated at a portal: until then the snapshots must carry every negotiated player.
     */
    private void synchronizeRoster() {
        // With no run bootstrap the active set stays empty, so every world member is removed.
        Set<PlayerId> active = new HashSet<>();
        if (frontend.runBootstrap() != null) {
            frontend.runBootstrap().members().forEach(member -> active.add(member.playerId()));
        }
        // The roster ids are copied because setDedicatedMember changes the roster while the loop
        // walks it.
        for (PlayerId member : List.copyOf(world.partyRoster.orderedIds())) {
            if (!active.contains(member)) {
                world.setDedicatedMember(member, "", false);
            }
        }
    }

    // ---- checkpoints ---------------------------------------------------------------------

    private DedicatedWorldSave currentSave() {
        // Characters are captured first, so the save holds the bodies as they are now.
        captureCharacters();
        // The board comes from the live world during a run, otherwise from the resumed checkpoint,
        // otherwise it is empty.
        String board = world.runInProgress ? world.dedicatedRecursionBoard()
                : resumed == null ? "" : resumed.recursionBoard();
        return new DedicatedWorldSave(campaign.snapshot(), characters, frontend.dedicatedApprovedProfiles(),
                frontend.dedicatedAccess.snapshot(), board);
    }

    private void submitIfChanged() {
        DedicatedWorldSave save = currentSave();
        // On the first call lastSubmitted is null, so the first save is always submitted.
        if (!save.equals(lastSubmitted)) {
            lastSubmitted = save;
            checkpointWriter.submit(++saveRevision, save, false);
        }
    }

    /** Runs on the checkpoint writer's thread. */
    private void writeCheckpoint(DedicatedWorldSave save) throws IOException {
        // For a --new world the first write replaces the old world and its backups; every write
        // after that saves normally.
        if (replaceWorldOnWrite) {
            checkpointStore.replaceWorld(configuration.checkpointPath(), save.campaign(),
                    configuration.checkpointBackups());
            replaceWorldOnWrite = false;
        }
        checkpointStore.save(configuration.checkpointPath(), save.campaign(), configuration.checkpointBackups(),
                save.characters(), save.approvedProfiles(), save.recursionBoard());
        // The access policy is written after the campaign checkpoint, to its own sibling file.
        DedicatedAccessRegistry.save(accessPath, save.accessRegistry());
    }

    private Map<String, String> savedShapes() {
        Map<String, String> shapes = new HashMap<>();
        // Each stored record is decoded to read its shape; a record that fails to decode ends the
        // call.
        characters.forEach((profile, record) -> shapes.put(profile, DedicatedPlayerRecord.decode(record).shape()));
        return shapes;
    }

    private static PlayerBuildSnapshot freshBuild(long sessionId, PlayerId playerId) {
        // An empty build with EQUIPPED_SLOTS blank slot entries, used only by freshCharacter.
        return new PlayerBuildSnapshot(sessionId, playerId, 0L, List.of(), List.of(), "",
                Collections.nCopies(PlayerBuildSnapshot.EQUIPPED_SLOTS, ""), "", "", List.of(), List.of(), "",
                List.of(), List.of());
    }

    // ---- DedicatedServerAdminController.Backend -------------------------------------------

    @Override
    public DedicatedServerStatus status() {
        // Builds a point-in-time status from the front end's telemetry, hosted players and pending
        // joins.
        MultiplayerMenuFrontend.HostNetworkTelemetry network = frontend.hostNetworkTelemetry();
        List<DedicatedServerStatus.Player> players = frontend.hostedPlayerStatuses().stream()
                .map(player -> new DedicatedServerStatus.Player(player.playerId().value(), player.displayName(),
                        player.shapeId(), player.ready(), player.connected(), player.roundTripMillis()))
                .toList();
        List<DedicatedServerStatus.PendingJoin> pending = frontend.pendingJoinStatuses().stream()
                .map(join -> new DedicatedServerStatus.PendingJoin(join.requestId(), join.displayName(),
                        join.profileId(), join.waitingSeconds()))
                .toList();
        return new DedicatedServerStatus(configuration.sessionId(), configuration.worldName(), serverTicks,
                campaign.currentDepth(), frontend.sessionPaused(), frontend.runBootstrap() != null,
                frontend.administrativeJoinCode(), frontend.networkProfilerText(),
                new DedicatedServerStatus.Network(network.receivedBytes(), network.sentBytes(), network.packets()),
                players, pending);
    }

    @Override
    public void setPaused(boolean paused) {
        frontend.setHostPaused(paused);
    }

    @Override
    public boolean kick(long playerId) {
        // Ids of zero or less are refused without asking the front end; a successful kick removes
        // the player from the world at once.
        if (playerId <= 0L || !frontend.kickHostedPlayer(new PlayerId(playerId))) {
            return false;
        }
        synchronizeRoster();
        return true;
    }

    @Override
    public boolean replace(long playerId) {
        return playerId > 0L && frontend.replaceHostedPlayer(new PlayerId(playerId));
    }

    @Override
    public boolean approve(String requestId) {
        return frontend.approvePendingJoin(requestId);
    }

    @Override
    public boolean deny(String requestId) {
        return frontend.denyPendingJoin(requestId);
    }

    /** Waits until the current state is durable. */
    @Override
    public void save() throws IOException {
        DedicatedWorldSave save = currentSave();
        // Recording the save here lets the next autosave skip the same state.
        lastSubmitted = save;
        checkpointWriter.submit(++saveRevision, save, true);
        // flush blocks until the writer has finished, so a failed write surfaces to the caller.
        checkpointWriter.flush();
    }

    @Override
    public void stop() {
        // Only requests the stop; the loop ends at its next check.
        shutdown.requestStop();
    }

    @Override
    public ConnectionAdmissionGate.State connectionAdmissionState() {
        return frontend.connectionAdmissionState();
    }

    @Override
    public void setConnectionIntake(boolean listening) throws IOException {
        frontend.setConnectionIntake(listening);
    }

    @Override
    public boolean passwordProtected() {
        return frontend.dedicatedPasswordProtected();
    }

    @Override
    public void setPassword(String password) {
        frontend.setDedicatedPassword(password);
    }

    @Override
    public String persistenceStatus() {
        AsyncCheckpointWriter.Status status = checkpointWriter.status();
        String text = "Checkpoint " + configuration.checkpointPath().getFileName() + ": "
                + (status.durableRevision() < 0L ? "not saved yet" : "saved at " + status.savedAt())
                + (status.saving() ? "; saving" : "");
        return status.failure() == null ? text : text + "; FAILED: " + status.failure().getMessage();
    }

    @Override
    public String roles() {
        return remoteAdministration.roles();
    }

    @Override
    public String health() {
        return healthMonitor.snapshot(System.nanoTime()) + System.lineSeparator() + status().summary();
    }

    @Override
    public boolean recover(long playerId) {
        return frontend.recoverDedicatedPlayer(playerId);
    }

    @Override
    public String maintenanceStatus() {
        return maintenance.status();
    }

    @Override
    public String maintenance(String argument) throws IOException {
        String value = argument == null ? "" : argument.strip();
        // "cancel" in any case cancels; anything else must parse as an int, so a blank argument
        // throws NumberFormatException.
        return value.equalsIgnoreCase("cancel") ? maintenance.cancel() : maintenance.start(Integer.parseInt(value));
    }

    @Override
    public List<DedicatedPlayerAdministration.Row> storedPlayers() {
        return playerAdministration.rows();
    }

    @Override
    public Set<String> bannedAddresses() {
        return frontend.dedicatedAccess.bannedAddresses();
    }

    /** Applies the action and waits until the changed access policy and characters are durable. */
    @Override
    public void managePlayer(String verb, String target) throws IOException {
        // The action is applied, removed players leave the world, then the change is saved durably
        // before returning.
        playerAdministration.apply(verb, target);
        synchronizeRoster();
        save();
    }

    @Override
    public void setRole(String player, AdminProtocol.Role role) throws IOException {
        remoteAdministration.grant(player, role);
    }

    // ---- DedicatedMaintenance.Backend -------------------------------------------------------

    @Override
    public void closeIntake() throws IOException {
        frontend.setConnectionIntake(false);
    }

    @Override
    public void announce(String message) {
        System.out.println("[announcement] " + message);
        frontend.announce(message);
    }

    @Override
    public void pauseAndSave() throws IOException {
        // The host is paused only when a run exists; the save happens either way.
        if (frontend.runBootstrap() != null) {
            frontend.setHostPaused(true);
        }
        save();
    }

    @Override
    public void audit(String event) throws IOException {
        remoteAdministration.auditMaintenance(event);
    }

    // ---- DedicatedPlayerAdministration.Ports ------------------------------------------------

    @Override
    public Map<String, String> characters() {
        // Callers get a copy, so changes go through character.
        return Map.copyOf(characters);
    }

    /**
     * Records each world member under its profile: shape, level, experience, passive and glyph points
     * and the body's build; a stored record of the same shape and a higher level is kept as it is.
     */
    @Override
    public void captureCharacters() {
        Map<PlayerId, String> profiles = frontend.dedicatedPlayerProfiles();
        for (PlayerRuntimeState member : world.partyRoster.orderedStates()) {
            String profile = profiles.get(member.id);
            if (profile == null || profile.isBlank()) {
                continue;
            }
            // The level is clamped to 1..1000, so 0 is stored as 1 and 1500 as 1000.
            int level = Math.max(1, Math.min(1000, world.partyMemberLevel(member.id)));
            String stored = characters.get(profile);
            if (stored != null) {
                DedicatedPlayerRecord previous = DedicatedPlayerRecord.decode(stored);
                // A stored record of the same shape at level 12 is kept when the member is now
                // level 9; a different shape always overwrites.
                if (previous.shape().equals(member.shape.name()) && previous.level() > level) {
                    continue;
                }
            }
            characters.put(profile, new DedicatedPlayerRecord(member.shape.name(), level,
                    (int) Math.min(Integer.MAX_VALUE, member.experience), member.passivePoints, member.glyphPoints,
                    GamePanel.memberBuildSnapshot(member, configuration.sessionId(), 0L)).encode());
        }
        // A returning profile is held to its saved shape, so its record fits the body it enters.
        frontend.setDedicatedSavedShapes(savedShapes());
    }

    @Override
    public Set<String> approved() {
        return frontend.dedicatedApprovedProfiles();
    }

    @Override
    public void disconnect(String profile, boolean retainApproval) {
        // Without retained approval the profile is revoked; otherwise each of its sessions is
        // kicked and its earlier approval put back.
        if (!retainApproval) {
            frontend.revokeDedicatedProfile(profile);
        } else {
            boolean approvedBefore = frontend.dedicatedApprovedProfiles().contains(profile);
            frontend.dedicatedPlayerProfiles().forEach((playerId, owner) -> {
                if (profile.equals(owner)) {
                    frontend.kickHostedPlayer(playerId);
                }
            });
            if (approvedBefore) {
                // Kicking drops the approval; an administrative reset keeps it.
                Set<String> approved = new TreeSet<>(frontend.dedicatedApprovedProfiles());
                approved.add(profile);
                frontend.restoreDedicatedProfiles(approved, savedShapes());
            }
        }
        synchronizeRoster();
    }

    @Override
    public void character(String profile, String encodedRecordOrNull) {
        // Throws IllegalArgumentException unless the profile is a UUID, and decode rejects a bad
        // record before anything is stored.
        UUID.fromString(profile);
        if (encodedRecordOrNull == null) {
            characters.remove(profile);
        } else {
            DedicatedPlayerRecord.decode(encodedRecordOrNull);
            characters.put(profile, encodedRecordOrNull);
        }
        // The front end's saved shapes are refreshed after every change, removals included.
        frontend.setDedicatedSavedShapes(savedShapes());
    }

    @Override
    public String freshCharacter(String requestedShape) {
        // A level 1 record with zero experience and points, for the shape dedicatedShape picks
        // from the request.
        String shape = GamePanel.dedicatedShape(requestedShape).name();
        return new DedicatedPlayerRecord(shape, 1, 0, 0, 0,
                freshBuild(configuration.sessionId(), PlayerId.LOCAL)).encode();
    }

    @Override
    public void enforceAddressBans() {
        // Bans are enforced first, then banned players leave the world.
        frontend.enforceDedicatedAddressBans();
        synchronizeRoster();
    }

    // ---- DedicatedRemoteAdministration.Backend ----------------------------------------------

    @Override
    public String report() {
        // Summary, one line per player and pending join, maintenance and persistence, joined with
        // "\n".
        DedicatedServerStatus status = status();
        List<String> lines = new ArrayList<>();
        lines.add(status.summary());
        status.players().forEach(player -> lines.add(player.label()));
        status.pendingJoins().forEach(join -> lines.add(join.label()));
        lines.add(maintenance.status());
        lines.add(persistenceStatus());
        return String.join("\n", lines);
    }

    /** In-game administration: the same operations as the console, against profiles or P-ids. */
    @Override
    public String execute(AdminProtocol.Operation operation, String argument, String reason) throws Exception {
        // The switch covers every operation; any that reports false raises IllegalStateException
        // instead of returning the response text.
        String target = argument == null ? "" : argument.strip();
        boolean done = switch (operation) {
            case STATUS -> true;
            case APPROVE -> approve(pendingRequest(target));
            case DENY -> deny(pendingRequest(target));
            // "P3" resolves through playerOf to 3, which kick then uses.
            case KICK -> kick(playerOf(target));
            case BAN -> {
                managePlayer("ban-player", target);
                yield true;
            }
            case REVOKE -> {
                managePlayer("revoke-player", target);
                yield true;
            }
            case PAUSE, RESUME -> {
                setPaused(operation == AdminProtocol.Operation.PAUSE);
                // Success means the front end's paused state now matches the request.
                yield frontend.sessionPaused() == (operation == AdminProtocol.Operation.PAUSE);
            }
            case SAVE -> {
                save();
                yield true;
            }
            case ANNOUNCE -> {
                // A non-blank reason is announced; otherwise the argument text is.
                announce(reason == null || reason.isBlank() ? target : reason.strip());
                yield true;
            }
            case RESYNC -> recover(playerOf(target));
            case MAINTENANCE -> {
                // A non-numeric target throws NumberFormatException out of execute.
                maintenance.start(Integer.parseInt(target));
                yield true;
            }
            case CANCEL_MAINTENANCE -> {
                maintenance.cancel();
                yield true;
            }
        };
        if (!done) {
            throw new IllegalStateException(operation + " had no effect on " + target);
        }
        return text("network.admin.response");
    }

    /** A pending join named by its request id or by the requesting profile. */
    private String pendingRequest(String target) {
        // An unmatched target is passed through unchanged as the request id.
        for (MultiplayerMenuFrontend.PendingJoinStatus join : frontend.pendingJoinStatuses()) {
            if (join.requestId().equals(target) || join.profileId().equalsIgnoreCase(target)) {
                return join.requestId();
            }
        }
        return target;
    }

    /** A player named by profile UUID, "P2" or "2". */
    private long playerOf(String target) {
        // A case-insensitive profile match wins; otherwise a leading P or p is dropped, so "p2"
        // gives 2 and "abc" throws NumberFormatException.
        for (Map.Entry<PlayerId, String> entry : frontend.dedicatedPlayerProfiles().entrySet()) {
            if (entry.getValue() != null && entry.getValue().equalsIgnoreCase(target)) {
                return entry.getKey().value();
            }
        }
        String number = target.toUpperCase(Locale.ROOT).startsWith("P") ? target.substring(1) : target;
        return Long.parseLong(number);
    }

    // ---- shutdown -----------------------------------------------------------------------------

    /**
     * Stops the loop, the console and the window, ends the session for the clients, writes a last
     * checkpoint and stops the checkpoint writer, so no thread of this server keeps the JVM alive.
     */
    @Override
    public void close() throws IOException {
        if (closed) {
            return;
        }
        closed = true;
        // The stop is requested first so the loop can end while close waits.
        shutdown.requestStop();
        List<Exception> failures = new ArrayList<>();
        // Only a caller other than the bound loop thread waits, so a close from the loop itself
        // does not wait for its own end; the wait lasts up to 10 seconds.
        if (shutdown.isBound() && !shutdown.isOwner()) {
            try {
                shutdown.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException interrupted) {
                // The interrupt flag is restored and shutdown continues without the loop's save.
                Thread.currentThread().interrupt();
            } catch (IllegalStateException captureFailure) {
                // A failed capture on the loop thread is recorded, and the failure blocks a second
                // capture below.
                failures.add(captureFailure);
            }
        }
        if (window != null) {
            window.close();
        }
        if (console != null) {
            console.close();
        }
        if (controller != null) {
            controller.close();
        }
        DedicatedWorldSave finalSave = loopFinalSave;
        // Only a started host whose loop produced no save and which has no failure so far captures
        // the state here.
        if (started && finalSave == null && failures.isEmpty()) {
            try {
                finalSave = currentSave();
            } catch (RuntimeException captureFailure) {
                failures.add(captureFailure);
            }
        }
        // The nested finally blocks make the final submit, the writer close and
        // world.closeDedicatedHost run even if closing the network fails.
        try {
            frontend.close();
        } catch (RuntimeException networkFailure) {
            failures.add(networkFailure);
        } finally {
            try {
                if (finalSave != null) {
                    checkpointWriter.submit(++saveRevision, finalSave, true);
                }
                // Closing the writer stops its thread, which otherwise could keep the JVM alive.
                checkpointWriter.close();
            } catch (IOException | RuntimeException writerFailure) {
                failures.add(writerFailure);
            } finally {
                world.closeDedicatedHost();
            }
        }
        if (!failures.isEmpty()) {
            // The first failure becomes the cause; the rest are attached as suppressed.
            IOException failure = new IOException("dedicated server did not shut down cleanly", failures.get(0));
            failures.subList(1, failures.size()).forEach(failure::addSuppressed);
            throw failure;
        }
    }
}
