/*
 * Runs a real DedicatedServerProcess on a loopback port, typing console commands into a piped
 * System.in and reading its printed lines from a copy of System.out. Each test builds a Server,
 * whose process is configured with a properties file and checkpoint inside a temporary directory
 * and runs on its own thread. MultiplayerMenuFrontend clients then join, and they make network
 * progress only when the test calls tickNetwork. The waits poll against a 20-second deadline, and
 * setup and teardown swap the console streams and the install-directory property, then restore
 * them.
 */
import dev.branolio.content.SemanticContentIdentity;
import dev.branolio.multiplayer.DedicatedPlayerRecord;
import dev.branolio.multiplayer.MultiplayerMenuFrontend;
import dev.branolio.multiplayer.MultiplayerMenuRenderer;
import dev.branolio.simulation.PartyCampaignSession;
import dev.branolio.simulation.PlayerId;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DedicatedServerProcessTest {
    /**
     * This is the deadline for awaitTrue and for the pending-join loop; once it passes, a waiting
     * test fails with the output so far.
     */
    private static final long WAIT_NANOS = TimeUnit.SECONDS.toNanos(20);

    /**
     * JUnit supplies a fresh directory for each test; the properties file, checkpoint, client
     * profiles and install directory all live under it.
     */
    @TempDir
    Path directory;

    private InputStream originalIn;
    private PrintStream originalOut;
    /**
     * A null here means the property was unset, and restoreConsole then clears it instead of
     * setting it.
     */
    private String originalInstallDir;
    /**
     * Server threads write this buffer through System.out while the test reads it, so every access
     * synchronizes on the buffer itself.
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();

    @BeforeEach
    void redirectConsole() {
        originalIn = System.in;
        originalOut = System.out;
        originalInstallDir = System.getProperty("shape.install.dir");
        // The install-directory property points into the temporary directory for the length of
        // each test.
        System.setProperty("shape.install.dir", directory.resolve("install").toString());
        // Each byte goes both into the shared buffer and to the real console, so the server output
        // stays visible while it is captured.
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int value) {
                synchronized (output) {
                    output.write(value);
                }
                // The real console is written outside the lock, so a slow console does not hold up
                // readers of the buffer.
                originalOut.write(value);
            }
        }, true, StandardCharsets.UTF_8));
    }

    @AfterEach
    void restoreConsole() {
        System.setIn(originalIn);
        System.setOut(originalOut);
        if (originalInstallDir == null) {
            System.clearProperty("shape.install.dir");
        } else {
            System.setProperty("shape.install.dir", originalInstallDir);
        }
    }

    @Test
    void openServerAdmitsAClientSavesAndResumesTheSameSession() throws Exception {
        long sessionId;
        try (Server server = new Server("--server-open-joins", "--new")) {
            server.console.type("status");
            String lobby = awaitLine("state=LOBBY");
            // The regex keeps only the digits after "session=". For example, "world=loopback
            // session=123 state=LOBBY" yields 123.
            sessionId = Long.parseLong(lobby.replaceAll(".*session=(\\d+).*", "$1"));
            MultiplayerMenuFrontend client = joiningClient(server.process);
            try {
                // The client advances only when it is ticked, so the polling condition ticks it
                // before checking for an assigned player id.
                awaitTrue(() -> {
                    client.tickNetwork();
                    return client.localPlayerId() != null;
                });
                server.console.type("players");
                assertTrue(awaitLine("P1  Loopback").contains("connected"));
            } finally {
                client.close();
            }
            server.console.type("save");
            awaitLine("Shared world progress saved");
            assertTrue(Files.isRegularFile(checkpoint()));
            // The stop command ends the loop thread before try-with-resources closes the console
            // and process.
            server.stopAndJoin();
        }
        // This check runs before the next Server is built, because that Server's Console clears
        // the buffer.
        assertTrue(output().contains("Stopping dedicated server."));

        // The resumed server reads the checkpoint saved above and ends its own loop after 180
        // ticks, with no stop command.
        try (Server resumed = new Server("--server-open-joins", "--server-resume", "--server-stop-after-ticks=180")) {
            resumed.console.type("status");
            // The matching session id shows the world was resumed; players=0 because no client is
            // connected, while stored-players still lists Loopback.
            assertTrue(awaitLine("world=loopback session=" + sessionId + " state=LOBBY").contains("players=0"));
            resumed.console.type("stored-players");
            awaitLine("Player: Loopback");
            resumed.loop.join(TimeUnit.SECONDS.toMillis(30));
            assertFalse(resumed.loop.isAlive(), "the server stops after --server-stop-after-ticks");
        }
    }

    @Test
    void approvalServerHoldsAJoinUntilTheConsoleApprovesItAndCheckpointsTheApproval() throws Exception {
        // Without --server-open-joins, a join waits in the pending list until the console approves
        // it.
        try (Server server = new Server("--new")) {
            MultiplayerMenuFrontend client = joiningClient(server.process);
            try {
                String request = null;
                long deadline = System.nanoTime() + WAIT_NANOS;
                // Each round ticks the client, asks for the pending list and scans the output for
                // a line such as "tcp-7  Loopback  waiting 3s", keeping the id before the first
                // space.
                while (request == null) {
                    assertTrue(System.nanoTime() < deadline, () -> "no pending join; output:\n" + output());
                    client.tickNetwork();
                    server.console.type("pending");
                    Thread.sleep(100);
                    request = output().lines().filter(line -> line.matches("tcp-\\d+  Loopback  waiting \\d+s"))
                            .map(line -> line.substring(0, line.indexOf(' '))).findFirst().orElse(null);
                }
                // The client has no player id until the approval is given.
                assertNull(client.localPlayerId());
                server.console.type("approve " + request);
                awaitLine("Approved " + request + ".");
                awaitTrue(() -> {
                    client.tickNetwork();
                    return client.localPlayerId() != null;
                });
                server.console.type("save");
                awaitLine("Shared world progress saved");
                // After the save, the checkpoint's approved profiles must be exactly this client's
                // profile identity.
                assertEquals(Set.of(client.selectedProfileIdentity()), new DedicatedServerCheckpointStore()
                        .loadLatest(checkpoint(), 4).orElseThrow().checkpoint().approvedProfiles());
            } finally {
                client.close();
            }
            server.stopAndJoin();
        }
    }

    @Test
    void aResumedServerGivesAReturningProfileItsSavedLevelAndPassivesAndSendsThemToItsClient() throws Exception {
        // The client is built before the checkpoint, so its profile identity can key the saved
        // player record.
        MultiplayerMenuFrontend client = new MultiplayerMenuFrontend(GamePanel.TILE_SIZE,
                Arrays.stream(MapBiome.values()).map(Enum::name).collect(Collectors.toSet()));
        Path profiles = createProfile(client);
        // The saved character as captureCharacters writes it: a level-3 square with one bought passive,
        // an etched first action, an equipped core and an item in its bag.
        PlayerRuntimeState saved = new PlayerRuntimeState(PlayerId.LOCAL, ShapeChoice.SQUARE);
        GearItem core = GearDropFactory.commonBase(CoreShape.OCTAGON, null, 3);
        saved.loadout(PassiveTreeFactory.createSkillTree(ShapeChoice.SQUARE), core, null);
        saved.bag.add(GearDropFactory.commonBase(CoreShape.CIRCLE, null, 2));
        // Refunding everything first gives a known starting point. The loop then buys the
        // lowest-index node that can be bought, and its id becomes the expected passive.
        PassiveBoardController board = new PassiveBoardController();
        board.refundAll(saved);
        int node = 0;
        while (!board.canBuyNode(saved, node, 1)) {
            node++;
        }
        board.purchaseNode(saved, node, 1);
        String passive = saved.skillTree()[node].id;
        saved.activeSkills = CharacterBuildSupport.createActiveSkills(ShapeChoice.SQUARE);
        List<ActionRuntimeCommand> first = ActionRuntimeGameSystem.fromDataFile()
                .compilePlayerAction(ShapeChoice.SQUARE, 0, null).commands;
        // Glyph indices are tried from 0 upward until one etches onto action 0, and that index
        // must later appear among the socket modifiers.
        int glyph = 0;
        while (ActiveGlyphController.toggleEtch(saved.activeSkills, 0, glyph, -1, true, first, 3)
                != ActiveGlyphController.EtchResult.APPLIED) {
            glyph++;
        }
        int etched = glyph;
        // The campaign is saved with its Nexus unlocked, together with one player record keyed by
        // the profile identity and an empty approved set.
        PartyCampaignSession campaign = new PartyCampaignSession(41L, 42L);
        campaign.unlockNexus();
        new DedicatedServerCheckpointStore().save(checkpoint(), campaign.snapshot(), 4,
                Map.of(client.selectedProfileIdentity(), new DedicatedPlayerRecord("SQUARE", 3, 7, 1, 0,
                        GamePanel.memberBuildSnapshot(saved, 41L, 0L)).encode()), Set.of());

        // Open joins let the returning profile in without console approval.
        try (Server server = new Server("--server-open-joins", "--server-resume")) {
            try {
                connect(client, server.process);
                // The welcome and the first lobby snapshot arrive in separate packets: the row is clicked once shown.
                awaitTicking(client, () -> !client.currentLobbyMembers().isEmpty());
                // The layout uses the same 1280 by 720 size that lobbyClick passes, so the
                // rectangle centres land on the controls the client draws.
                MultiplayerMenuRenderer layout = new MultiplayerMenuRenderer();
                Rectangle panel = layout.panelBounds(1280, 720);
                lobbyClick(client, profiles, layout.shapeCycleBounds(panel, 0));
                awaitTicking(client, () -> "SQUARE".equals(client.currentLobbyMembers().get(0).shapeId()));
                lobbyClick(client, profiles, layout.rowReadyBounds(panel, 0));
                awaitTicking(client, () -> client.currentLobbyMembers().get(0).ready());
                lobbyClick(client, profiles, layout.startBounds(panel));
                // After the start countdown the body enters with its saved level and passive.
                awaitTicking(client, () -> client.replicaPlayer() != null && client.replicaBuildSnapshot() != null);
                assertEquals(3, client.replicaPlayer().level());
                assertTrue(client.replicaBuildSnapshot().purchasedPassiveIds().contains(passive));
                assertEquals(SaveGameCodec.serializeGearItem(core), client.replicaBuildSnapshot().equippedItems().get(0));
                assertEquals(1, client.replicaBuildSnapshot().inventoryItems().size());
                assertTrue(client.replicaBuildSnapshot().actions().get(0).socketModifiers().contains(etched));
                // The checkpoint's open Nexus is the world's too: a cleared map opens the return portal.
                assertTrue(server.process.world.campaign.nexusUnlocked);
                // The console's resync reaches the client as a checkpoint it accepts, and it stays connected.
                String checkpoints = replicaCheckpoints(client);
                // The resync is queued for P1, and the wait below watches the client's snapshot
                // count.
                server.console.type("resync P1");
                awaitLine("Recovery snapshot queued");
                // The wait ends on either a disconnect or a changed snapshot count, and the next
                // assertion tells the two apart.
                awaitTicking(client, () -> client.clientDisconnected() || !replicaCheckpoints(client).equals(checkpoints));
                assertFalse(client.clientDisconnected(), () -> "resync disconnected the client; output:\n" + output());
            } finally {
                client.close();
            }
        }
    }

    /**
     * The profiler field is extracted so two readings can be compared: "... snapshots=12 ..."
     * gives "12". If the text does not match, replaceAll returns it unchanged.
     */
    private static String replicaCheckpoints(MultiplayerMenuFrontend client) {
        return client.replicaProfilerText().replaceAll(".* snapshots=(\\d+) .*", "$1");
    }

    private void lobbyClick(MultiplayerMenuFrontend client, Path profiles, Rectangle target) {
        // The click goes to the centre of the target rectangle on the LOBBY screen, using the same
        // 1280 by 720 panel as the layout.
        client.click(profiles, 1280, 720, MultiplayerMenuFrontend.Screen.LOBBY, (int) target.getCenterX(),
                (int) target.getCenterY(), "", "");
    }

    @Test
    void resumeWithoutAnyCheckpointFailsBeforeHosting() {
        // The fresh temporary directory holds no checkpoint, so construction throws before any
        // loop thread exists.
        assertThrows(IllegalStateException.class, () -> new DedicatedServerProcess(
                DedicatedServerConfiguration.parse(arguments("--server-resume"))));
    }

    private Path checkpoint() {
        // This is the same path passed through --server-checkpoint, so tests can inspect or
        // pre-write the file the server uses.
        return directory.resolve("worlds").resolve("loopback.checkpoint");
    }

    private String[] arguments(String... extra) {
        // Port 0 asks the operating system for a free port, and the bind address keeps the server
        // on loopback.
        return with(new String[] {
                "--server-properties=" + directory.resolve("server.properties"),
                "--server-checkpoint=" + checkpoint(),
                "--server-bind=127.0.0.1", "--server-port=0"}, extra);
    }

    /** A client that created a profile and pressed Join with the server's code, as in the multiplayer menu. */
    private MultiplayerMenuFrontend joiningClient(DedicatedServerProcess server) {
        MultiplayerMenuFrontend client = new MultiplayerMenuFrontend(GamePanel.TILE_SIZE,
                Arrays.stream(MapBiome.values()).map(Enum::name).collect(Collectors.toSet()));
        join(client, server);
        return client;
    }

    /** Creates a profile and joins with the server's code, as the multiplayer menu would. */
    private void join(MultiplayerMenuFrontend client, DedicatedServerProcess server) {
        createProfile(client);
        connect(client, server);
    }

    private Path createProfile(MultiplayerMenuFrontend client) {
        // This is the same profiles path that connect uses, so joining finds the profile created
        // here.
        Path profiles = directory.resolve("client").resolve("profiles.properties");
        client.load(profiles);
        "Loopback".chars().forEach(ch -> client.type(MultiplayerMenuFrontend.Screen.PROFILES, (char) ch));
        client.keyPressed(profiles, MultiplayerMenuFrontend.Screen.PROFILES, KeyEvent.VK_ENTER, false, false);
        assertTrue(client.hasProfile());
        return profiles;
    }

    private void connect(MultiplayerMenuFrontend client, DedicatedServerProcess server) {
        Path profiles = directory.resolve("client").resolve("profiles.properties");
        // The connect screen opens with the server's build identity and the current content
        // identity, then receives the typed join code and Enter.
        client.openConnect(server.buildIdentity(), SemanticContentIdentity.current());
        server.joinCode().chars().forEach(ch -> client.type(MultiplayerMenuFrontend.Screen.CONNECT, (char) ch));
        client.keyPressed(profiles, MultiplayerMenuFrontend.Screen.CONNECT, KeyEvent.VK_ENTER, false, false);
    }

    private static String[] with(String[] common, String... extra) {
        // The array is copied with room to spare, and the extra arguments are placed after the
        // common ones.
        String[] arguments = Arrays.copyOf(common, common.length + extra.length);
        System.arraycopy(extra, 0, arguments, common.length, extra.length);
        return arguments;
    }

    private String output() {
        // The lock keeps this read consistent while server threads are still writing.
        synchronized (output) {
            return output.toString(StandardCharsets.UTF_8);
        }
    }

    /** The first printed line containing the text, waiting a bounded time for it. */
    private String awaitLine(String text) throws InterruptedException {
        // A one-element array lets the lambda hand the matching line back to the caller.
        String[] found = new String[1];
        awaitTrue(() -> {
            // The whole buffer is rescanned on each poll and the first matching line wins. Since
            // each Server clears the buffer, the search covers only the current server's output.
            for (String line : output().split("\\R")) {
                if (line.contains(text)) {
                    found[0] = line;
                    return true;
                }
            }
            return false;
        });
        // The line is normally already set once awaitTrue returns; this assertion adds the full
        // output to the failure message.
        assertNotNull(found[0], () -> "no line with '" + text + "' in:\n" + output());
        return found[0];
    }

    private void awaitTicking(MultiplayerMenuFrontend client, BooleanSupplier condition) throws InterruptedException {
        awaitTrue(() -> {
            client.tickNetwork();
            return condition.getAsBoolean();
        });
    }

    /**
     * The condition is polled every 20 ms, and the assertion fails once the 20-second deadline
     * passes without it holding.
     */
    private void awaitTrue(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.nanoTime() + WAIT_NANOS;
        while (!condition.getAsBoolean()) {
            assertTrue(System.nanoTime() < deadline, () -> "timed out; output:\n" + output());
            Thread.sleep(20);
        }
    }

    /** A started server with its console and its loop thread. */
    private final class Server implements AutoCloseable {
        /**
         * Field initializers run before the constructor body, so System.in is already the pipe and
         * the buffer is cleared when the process is built.
         */
        final Console console = new Console();
        final DedicatedServerProcess process;
        final Thread loop;

        Server(String... extra) throws IOException {
            process = new DedicatedServerProcess(DedicatedServerConfiguration.parse(arguments(extra)));
            // The server loop runs on a named platform thread, so the test thread stays free to
            // type commands and tick clients.
            loop = Thread.ofPlatform().name("test-dedicated-loop").start(process::run);
        }

        void stopAndJoin() throws IOException, InterruptedException {
            console.type("stop");
            // The join is bounded at 20 seconds, and the assertion then confirms the loop thread
            // really ended.
            loop.join(TimeUnit.SECONDS.toMillis(20));
            assertFalse(loop.isAlive());
        }

        @Override
        public void close() throws IOException {
            // The pipe's writing end is closed first, then the process is closed.
            console.close();
            process.close();
        }
    }

    /** Standard input of the server's command console; each test line is one typed command. */
    private final class Console implements AutoCloseable {
        private final PipedOutputStream keyboard = new PipedOutputStream();

        Console() throws IOException {
            // The new PipedInputStream is connected to this console's writing end and becomes
            // System.in for the process.
            System.setIn(new PipedInputStream(keyboard));
            synchronized (output) {
                // Clearing the buffer makes awaitLine see only lines printed after this server was
                // built.
                output.reset();
            }
        }

        void type(String command) throws IOException {
            // The line separator ends each command, so the console reads it as one complete line.
            keyboard.write((command + System.lineSeparator()).getBytes(StandardCharsets.UTF_8));
            keyboard.flush();
        }

        @Override
        public void close() throws IOException {
            keyboard.close();
        }
    }
}
