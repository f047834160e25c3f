/*
 * Lets operators control a dedicated game server by typing text commands, and reports results as
 * lines sent to registered listeners. Commands can be submitted from any thread into a concurrent
 * queue, and processPending drains at most 64 of them per call, running each against the Backend.
 * Every call to processPending ends with refresh, which copies backend state into volatile fields
 * so the getters can read it from other threads without calling the backend. Some of that state is
 * fetched only on a timer, and refresh publishes a line only when intake state or the checkpoint
 * failure text changes.
 */
import dev.branolio.multiplayer.AdminProtocol;
import dev.branolio.multiplayer.DedicatedPlayerAdministration;
import dev.branolio.simulation.ConnectionAdmissionGate;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Text administration for a dedicated server. Submitted commands are queued and
 * executed through the supplied backend when pending commands are processed.
 */
final class DedicatedServerAdminController implements AutoCloseable {
    /**
     * Caps how many commands one processPending call runs, so a flood of input cannot stall a
     * tick; commands past the cap stay queued for the next call.
     */
    private static final int MAX_COMMANDS_PER_TICK = 64;

    /**
     * Operations the controller calls to act on the server. Each default reports the feature as
     * unavailable by throwing, returning false, or returning a placeholder, and the matching
     * command catches that and prints a message.
     */
    interface Backend {
        DedicatedServerStatus status();
        void setPaused(boolean paused);
        boolean kick(long playerId);
        boolean replace(long playerId);
        boolean approve(String requestId);
        boolean deny(String requestId);
        void save() throws IOException;
        void stop();
        /** Current guest-join admission state; defaults to an open gate. */
        default ConnectionAdmissionGate.State connectionAdmissionState() {
            return ConnectionAdmissionGate.State.OPEN;
        }
        /** Opens or closes connection intake. */
        default void setConnectionIntake(boolean listening) throws IOException {
            // The connections command catches this IOException and shows its message, so a backend
            // without intake control reports the failure instead of throwing.
            throw new IOException("Connection intake unavailable");
        }
        /** Password configuration is reflected only as its enabled state. */
        default boolean passwordProtected() { return false; }
        /** Replaces the runtime join password, or removes it when empty. */
        default void setPassword(String password) { throw new IllegalStateException("Password control unavailable"); }
        /** Persistence diagnostics, if present. */
        default String persistenceStatus() { return ""; }
        /** Administrator role listing. */
        default String roles() { return "No roles"; }
        /** Health report; defaults to the status summary. */
        default String health() { return status().summary(); }
        /** Queues a recovery snapshot for one player. */
        default boolean recover(long playerId) { return false; }
        /** Current maintenance state. */
        default String maintenanceStatus() { return "Maintenance: inactive"; }
        /** Starts or cancels maintenance. */
        default String maintenance(String argument) throws IOException {
            // IllegalArgumentException is caught by the maintenance command and reported as
            // "Maintenance failed".
            throw new IllegalArgumentException("Maintenance unavailable");
        }
        /** Stored account management. */
        default List<DedicatedPlayerAdministration.Row> storedPlayers() { return List.of(); }
        default Set<String> bannedAddresses() { return Set.of(); }
        /**
         * The verb is the lower-cased command word, for example "ban-ip", and the target is the
         * rest of the line with outer spaces stripped.
         */
        default void managePlayer(String verb, String target) throws IOException {
            throw new IllegalArgumentException("Player administration unavailable");
        }
        default void setRole(String player, AdminProtocol.Role role) throws IOException {
            throw new IOException("Role administration unavailable");
        }
    }

    /**
     * The cached values below are volatile so other threads reading them through the getters see
     * the latest values written by refresh.
     */
    private final Backend backend; private volatile String maintenanceStatus = "Maintenance: inactive";
    String maintenanceStatus(){return maintenanceStatus;}
    /**
     * nextHealthRefresh is a System.nanoTime deadline; it starts at 0, so the first refresh always
     * fetches health and roles.
     */
    private volatile String health = "Starting..."; private long nextHealthRefresh;
    String health(){return health;}
    private volatile String roles = "";
    private volatile boolean passwordProtected;
    String roles(){return roles;}
    boolean passwordProtected(){return passwordProtected;}
    /**
     * lastPersistenceFailure holds the text from "FAILED:" onward seen by the last refresh, or
     * empty when there was none, so each change is announced only once.
     */
    private volatile String persistence = ""; private String lastPersistenceFailure = "";
    private volatile List<DedicatedPlayerAdministration.Row> storedPlayers = List.of();
    /**
     * nextPlayerRefresh works like nextHealthRefresh but gates the stored-player and
     * banned-address lists; commands set it to 0 to force a fetch.
     */
    private volatile Set<String> bannedAddresses = Set.of(); private long nextPlayerRefresh;
    private volatile ConnectionAdmissionGate.State connectionAdmissionState = ConnectionAdmissionGate.State.OPEN;
    ConnectionAdmissionGate.State connectionAdmissionState() { return connectionAdmissionState; }
    List<DedicatedPlayerAdministration.Row> storedPlayers(){return storedPlayers;}
    Set<String> bannedAddresses(){return bannedAddresses;}
    private final ConcurrentLinkedQueue<String> pending = new ConcurrentLinkedQueue<>();
    private final List<Consumer<String>> outputListeners = new CopyOnWriteArrayList<>();
    /**
     * Placeholder status with zeros and empty lists, returned by status() until the first refresh
     * replaces it.
     */
    private volatile DedicatedServerStatus status = new DedicatedServerStatus(0L, "default", 0L, 0,
            false, false, "", "", new DedicatedServerStatus.Network(0L, 0L), List.of());

    DedicatedServerAdminController(Backend backend) {
        // A null backend is rejected here, so the rest of the class calls backend without null
        // checks.
        if (backend == null) throw new IllegalArgumentException("dedicated admin backend is required");
        this.backend = backend;
    }

    DedicatedServerStatus status() { return status; }

    /**
     * Null or blank input is dropped; otherwise leading spaces are removed before queueing, so "
     * kick P2" is queued as "kick P2".
     */
    void submit(String command) {
        if (command == null || command.isBlank()) return;
        pending.offer(command.stripLeading());
    }

    void addOutputListener(Consumer<String> listener) {
        // Listeners are kept in a CopyOnWriteArrayList, so adding one while publish is iterating
        // does not disturb that iteration.
        if (listener != null) outputListeners.add(listener);
    }

    String persistenceStatus() { return persistence; }

    /** Caches backend state; health/roles and stored players are refreshed on a throttle. */
    void refresh() {
        // Health and roles are fetched at most once a second; maintenance and password state are
        // fetched on every call.
        maintenanceStatus = backend.maintenanceStatus(); if(System.nanoTime()>=nextHealthRefresh){health=backend.health();roles=backend.roles();nextHealthRefresh=System.nanoTime()+1_000_000_000L;} passwordProtected=backend.passwordProtected();
        var admission = backend.connectionAdmissionState();
        // Intake state is published only when it differs from the cached value, so repeated
        // refreshes in the same state print nothing.
        if (admission != connectionAdmissionState) {
            connectionAdmissionState = admission;
            publish("Connection intake: " + admission + (admission == ConnectionAdmissionGate.State.OVERLOAD
                    ? ". Burst cutoff reached (1000 attempts/60 seconds); use connections open to reopen." : ""));
        }
        // The lists are copied with List.copyOf and Set.copyOf before caching, and refetched at
        // most every 500 ms.
        if(System.nanoTime()>=nextPlayerRefresh){storedPlayers=List.copyOf(backend.storedPlayers());bannedAddresses=Set.copyOf(backend.bannedAddresses());nextPlayerRefresh=System.nanoTime()+500_000_000L;}
        status = backend.status();
        persistence = backend.persistenceStatus();
        // The failure key runs from "FAILED:" to the end. For example, "ok" then "save FAILED:
        // disk" publishes the full text, the same failure again publishes nothing, and a later
        // "ok" publishes the recovery line.
        int failure = persistence.indexOf("FAILED:");
        String currentFailure = failure < 0 ? "" : persistence.substring(failure);
        if (!currentFailure.equals(lastPersistenceFailure)) {
            if (!currentFailure.isEmpty()) publish(persistence);
            else if (!lastPersistenceFailure.isEmpty()) publish("Checkpoint storage recovered. " + persistence);
            lastPersistenceFailure = currentFailure;
        }
    }

    /** Applies a bounded batch of queued commands, then refreshes the cached state. */
    void processPending() {
        // Stops early once poll returns null, which means the queue is empty; refresh still runs
        // even when no command was processed.
        for (int i = 0; i < MAX_COMMANDS_PER_TICK; i++) {
            String command = pending.poll();
            if (command == null) break;
            execute(command);
        }
        refresh();
    }

    static String helpText() {
        return "Commands: maintenance [10-3600 seconds|cancel], resync <player-id>, admins, "
                + "admin-role <profile-uuid> <PLAYER|MODERATOR|ADMIN>, "
                + "health, status, world, players, pending, approve <request-id>, deny <request-id>, "
                + "joincode, pause, resume, kick <player-id>, replace <player-id>, save, stop, help. Stored players: stored-players, reset-player <profile>, "
                + "delete-player <profile>, revoke-player <profile>, ban-player <profile>, unban-player <profile>. "
                + "IP bans: banned-ips, ban-ip <address>, unban-ip <address>. "
                + "Intake: connections [open|close]. Password: password [set <value>|clear] "
                + "(runtime only); startup: --server-password=<value>. Named worlds resume saved shared progress automatically.";
    }

    private void execute(String command) {
        // The limit of 2 keeps everything after the first run of whitespace in parts[1], so
        // "admin-role u ADMIN" gives verb "admin-role" and argument "u ADMIN"; verbs match in any
        // case.
        String[] parts = command.stripLeading().split("\\s+", 2);
        String verb = parts[0].toLowerCase(Locale.ROOT);
        switch (verb) {
            // With no argument this only reports the current state; otherwise the stripped
            // argument goes to the backend, which handles both durations and cancel.
            case "maintenance" -> { try { publish(parts.length == 1 ? backend.maintenanceStatus() : backend.maintenance(parts[1].strip())); } catch (IOException | IllegalArgumentException ex) { publish("Maintenance failed: " + ex.getMessage() + ". Inspect intake/checkpoint state before retrying."); } }
            // A leading P or p is removed, so "resync P3" gives 3. Only ids 1 to 4 are accepted,
            // and NumberFormatException is a subclass of IllegalArgumentException, so input that
            // is not a number also gets the usage line.
            case "resync" -> { try { long id = Long.parseLong((parts.length == 2 ? parts[1].strip() : "").replaceFirst("^[pP]", "")); if (id < 1 || id > 4) throw new IllegalArgumentException(); publish(backend.recover(id) ? "Recovery snapshot queued; no character changes." : "Active player snapshot unavailable."); } catch (IllegalArgumentException ex) { publish("Usage: resync <P1-P4>"); } }
            case "admins" -> publish(backend.roles());
            // Exactly two tokens are required; Role.valueOf throws IllegalArgumentException for an
            // unknown role name, which ends in the same usage message as a storage IOException.
            case "admin-role" -> { try { String[] v = parts.length==2?parts[1].strip().split("\\s+"):new String[0]; if(v.length!=2) throw new IllegalArgumentException(); backend.setRole(v[0],AdminProtocol.Role.valueOf(v[1].toUpperCase(Locale.ROOT))); publish("Administrator role saved"); } catch (IOException | IllegalArgumentException ex) { publish("Usage: admin-role <profile-uuid> <PLAYER|MODERATOR|ADMIN>; storage failures require checking the server role file before retrying."); } }
            // Resetting the deadline to 0 makes this refresh fetch health now instead of returning
            // a value cached up to a second earlier.
            case "health" -> { nextHealthRefresh=0;refresh();publish(health); }
            // The value is not stripped: "clear" must match exactly, "set " needs a non-blank
            // remainder, and an empty value only reports the state. The refresh runs before the
            // report so passwordProtected reflects the change.
            case "password" -> { String value=parts.length==2?parts[1]:"";try{if(value.equals("clear"))backend.setPassword("");else if(value.startsWith("set ")&&!value.substring(4).isBlank())backend.setPassword(value.substring(4));else if(!value.isEmpty()){publish("Usage: password [set <value>|clear]");return;}refresh();publish("Join password: "+(passwordProtected?"enabled":"disabled")+(value.isEmpty()?"":". Pending joins cleared; existing players and reconnect leases retained. Runtime only."));}catch(IllegalArgumentException|IllegalStateException ex){publish("Could not change password. Use 1-64 characters without control characters.");} }
            // An empty mode only reports the state; any other word throws, and its usage text
            // becomes the error message.
            case "connections" -> { try { String mode = parts.length==2?parts[1].strip().toLowerCase(Locale.ROOT):""; if (mode.equals("open")||mode.equals("close")) backend.setConnectionIntake(mode.equals("open")); else if (!mode.isEmpty()) throw new IllegalArgumentException("Usage: connections [open|close]"); refresh(); publish("Connection intake: " + connectionAdmissionState); } catch (IOException | IllegalArgumentException ex) { publish("Could not change connection intake: " + ex.getMessage()); } }
            case "reset-player", "delete-player", "revoke-player", "ban-player", "unban-player", "ban-ip", "unban-ip" -> {
                try {
                    String target = parts.length == 2 ? parts[1].strip() : "";
                    if (target.isBlank()) throw new IllegalArgumentException("A profile UUID or numeric IP address is required");
                    backend.managePlayer(verb, target);
                    publish(verb + " saved for " + target);
                } catch (IOException | IllegalArgumentException ex) { publish("Could not complete " + verb + ": " + ex.getMessage() + ". Changes may be active; retry save before stopping."); }
                // Runs on success and on failure, so the next refresh refetches stored players and
                // bans whatever the backend changed.
                nextPlayerRefresh = 0;
            }
            // Forcing the deadline to 0 before refresh makes the listing current instead of up to
            // 500 ms old.
            case "stored-players" -> { nextPlayerRefresh=0;refresh();if(storedPlayers.isEmpty()){publish("No stored players.");}else storedPlayers.forEach(row->publish(row.toString())); }
            case "banned-ips" -> { nextPlayerRefresh=0;refresh();publish("Banned IPs: "+bannedAddresses); }
            case "help", "?" -> publish(helpText());
            case "status" -> {
                refresh();
                publish(status.summary());
                // Reads persistence status from the backend again rather than using the cached
                // field, so it reflects the moment of the command.
                if (!backend.persistenceStatus().isBlank()) publish(backend.persistenceStatus());
                if (!status.telemetry().isBlank()) publish(status.telemetry());
            }
            case "players" -> {
                refresh();
                if (status.players().isEmpty()) publish("No players are connected.");
                else status.players().forEach(player -> publish(player.label()));
            }
            case "pending" -> {
                refresh();
                if (status.pendingJoins().isEmpty())
                    publish("No join requests are awaiting approval.");
                else status.pendingJoins().forEach(join -> publish(join.label()));
            }
            case "world" -> {
                refresh();
                publish("World: " + status.worldName());
            }
            case "joincode", "code" -> {
                refresh();
                publish(status.joinCode().isBlank() ? "Join code is unavailable."
                        : "Join code: " + status.joinCode());
            }
            case "pause" -> {
                // The reply is based on the state after refresh, not on the call itself: paused
                // means success, a started run that is not paused means failure, and otherwise the
                // session is still in the lobby.
                backend.setPaused(true);
                refresh();
                publish(status.paused() ? "Session paused."
                        : status.runStarted() ? "Session could not be paused."
                        : "The lobby does not need to be paused.");
            }
            case "resume" -> {
                // Messages are checked in order: no started run gives the lobby message before the
                // paused flag is checked.
                backend.setPaused(false);
                refresh();
                publish(!status.runStarted() ? "The lobby is already active."
                        : !status.paused() ? "Session resumed."
                        : "Session could not be resumed.");
            }
            case "save" -> {
                try {
                    backend.save();
                    publish("Shared world progress saved (depth, Nexus unlock, and objective pathways). "
                            + "Named worlds resume automatically; live combat state is not included.");
                } catch (IOException e) {
                    publish("Could not save shared world progress: " + e.getMessage()
                            + ". Retry save before stopping.");
                }
            }
            case "stop", "shutdown", "quit", "exit" -> {
                // The message is published before stop, so listeners receive it before the backend
                // begins shutting down.
                publish("Stopping dedicated server.");
                backend.stop();
            }
            case "kick" -> kick(parts.length == 2 ? parts[1] : "");
            case "replace" -> replace(parts.length == 2 ? parts[1] : "");
            case "approve" -> decideJoin(parts.length == 2 ? parts[1] : "", true);
            case "deny" -> decideJoin(parts.length == 2 ? parts[1] : "", false);
            // Repeats the word as typed, before it was lower-cased, and follows it with the full
            // command list.
            default -> publish("Unknown command '" + parts[0] + "'. " + helpText());
        }
    }

    private void decideJoin(String requestId, boolean approve) {
        String target = requestId == null ? "" : requestId.strip();
        if (target.isBlank()) {
            publish("Usage: " + (approve ? "approve" : "deny") + " <request-id>, for example: "
                    + (approve ? "approve" : "deny") + " tcp-1");
            return;
        }
        // Only one of approve or deny is called, chosen by the flag; a false result is reported as
        // an unknown request id.
        publish((approve ? backend.approve(target) : backend.deny(target))
                ? (approve ? "Approved " : "Denied ") + target + "."
                : "No pending join request named " + target + ".");
    }

    private void kick(String argument) {
        // Works like parsePlayerId: "P2" or "p2" gives 2, while "P", "0" or "-3" all end in the
        // usage line.
        String token = argument.strip().toUpperCase(Locale.ROOT);
        if (token.startsWith("P")) token = token.substring(1);
        try {
            long playerId = Long.parseLong(token);
            if (playerId <= 0) throw new NumberFormatException("player id must be positive");
            publish(backend.kick(playerId) ? "Kicked P" + playerId + "."
                    : "P" + playerId + " is not connected.");
        } catch (NumberFormatException e) {
            publish("Usage: kick <player-id>, for example: kick P2");
        }
    }

    private void replace(String argument) {
        // A null result means the usage line has already been published, so the method returns
        // without calling the backend.
        Long playerId = parsePlayerId(argument, "replace");
        if (playerId == null) return;
        publish(backend.replace(playerId)
                ? "P" + playerId + " is ready to be replaced. "
                        + "The next valid join chooses a new shape and enters at the next portal."
                : "P" + playerId + " could not be replaced. A run must be active "
                        + "and no other replacement may be pending.");
    }

    /**
     * Returns null instead of throwing after publishing usage that names the calling command; ids
     * must be positive after an optional P prefix is removed.
     */
    private Long parsePlayerId(String argument, String command) {
        String token = argument.strip().toUpperCase(Locale.ROOT);
        if (token.startsWith("P")) token = token.substring(1);
        try {
            long playerId = Long.parseLong(token);
            if (playerId <= 0) throw new NumberFormatException("player id must be positive");
            return playerId;
        } catch (NumberFormatException e) {
            publish("Usage: " + command + " <player-id>, for example: " + command + " P2");
            return null;
        }
    }

    private void publish(String line) {
        for (Consumer<String> listener : outputListeners) {
            // A RuntimeException from one listener is ignored, so the remaining listeners still
            // receive the line and the command loop keeps running.
            try { listener.accept(line); } catch (RuntimeException ignored) {}
        }
    }

    @Override public void close() {
        // Queued commands are dropped and later output goes to no listener; the backend itself is
        // not stopped here.
        pending.clear();
        outputListeners.clear();
    }
}
