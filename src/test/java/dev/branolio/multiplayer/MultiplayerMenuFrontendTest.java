/*
 * Drives MultiplayerMenuFrontend instances end to end over loopback sockets, as a player would:
 * clicking the centres of MultiplayerMenuRenderer's layout rectangles and typing characters. Each
 * Player has its own profile file under a temporary folder. Its text lookup records every message
 * key shown, so feedback is asserted by key. Hosting uses a free loopback port, joining goes by
 * join code or by "address:port#token", and awaitUntil ticks the listed front ends' networks until
 * a condition holds. Every front end opened is closed after each test.
 */
package dev.branolio.multiplayer;

import dev.branolio.simulation.MultiplayerSessionPacketCodec;
import dev.branolio.simulation.PlayerIdentityProof;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/** Hosting, joining and reclaiming a seat through the multiplayer front end on 127.0.0.1. */
class MultiplayerMenuFrontendTest {
    /**
     * Window size the layout is computed for. click passes the same size so the front end's hit
     * tests match these rectangles.
     */
    private static final int WIDTH = 1280;
    private static final int HEIGHT = 720;
    /**
     * Build and content identifiers; host and guest pass the same pair to openConnect and click.
     */
    private static final String BUILD = "test-build";
    private static final String CONTENT = "test-content";
    /**
     * Ten seconds in nanoseconds, the longest awaitUntil waits.
     */
    private static final long WAIT_NANOS = 10_000_000_000L;

    private final MultiplayerMenuRenderer layout = new MultiplayerMenuRenderer();
    /**
     * Every click target derives from this panel, so clicks follow the renderer's layout.
     */
    private final Rectangle panel = layout.panelBounds(WIDTH, HEIGHT);
    /**
     * Every front end created through open, reloaded ones included, so closeFrontEnds can close
     * them.
     */
    private final List<MultiplayerMenuFrontend> opened = new ArrayList<>();

    @TempDir
    Path temp;

    /** A front end with its own profile file; its text lookup records every key it shows. */
    private record Player(MultiplayerMenuFrontend ui, Path profiles, List<String> shownKeys) {
        boolean showed(String key) { return shownKeys.contains(key); }
    }

    @AfterEach
    void closeFrontEnds() {
        // Closes each front end in the order it was opened.
        opened.forEach(MultiplayerMenuFrontend::close);
    }

    @ParameterizedTest
    @ValueSource(strings = {"code", "address"})
    void guestJoinsHostedLobbyAndBothListBothPlayers(String joinBy) throws IOException {
        Player host = player("host", "Hana");
        PlayerProfileCatalog.State saved = new PlayerProfileCatalog().load(host.profiles());
        assertEquals(1, saved.profiles().size());
        PlayerProfileCatalog.Profile profile = saved.selectedProfile();
        assertEquals("Hana", profile.displayName());
        // A profile's id must be the one derived from its public key.
        // profileWithoutValidIdentityIsRefused relies on this when it breaks the match.
        assertEquals(PlayerIdentityProof.profileId(profile.publicKey()), profile.id().toString());

        // An empty password leaves the lobby open to anyone.
        String joinCode = host(host, "");
        Player guest = player("guest", "Gil");
        String input = joinBy.equals("code") ? joinCode
                : "127.0.0.1:" + DirectJoinCode.decode(joinCode).port() + "#"
                        + DirectJoinCode.decode(joinCode).admissionToken();
        join(guest, input, joinBy.equals("code"), "");

        // Both sides must list the host first, then the guest, counting only connected members.
        awaitUntil(() -> names(host).equals(List.of("Hana", "Gil")) && names(guest).equals(List.of("Hana", "Gil")),
                host, guest);
        assertTrue(guest.showed("network.feedback.welcome"));
        // Exactly one lease file must appear in the guest's own profile folder.
        assertEquals(1, leaseFiles(guest).size(), "the seat is stored for a later reconnect");
    }

    @Test
    void wrongPasswordIsRefusedWithItsMessage() throws IOException {
        Player host = player("host", "Hana");
        // The host sets "amber", and the guest below types "umber".
        String joinCode = host(host, "amber");
        Player guest = player("guest", "Gil");
        join(guest, joinCode, true, "umber");

        awaitUntil(() -> guest.showed("network.feedback.wrongPassword"), host, guest);
        assertEquals("Wrong lobby password.", MultiplayerUiText.text("network.feedback.wrongPassword"));
        // After a refusal the host still lists only itself, the guest has no lobby members, and no
        // lease is stored.
        assertEquals(List.of("Hana"), names(host));
        assertTrue(guest.ui().currentLobbyMembers().isEmpty());
        assertTrue(leaseFiles(guest).isEmpty());
    }

    @Test
    void storedReconnectLeaseIsFoundAgainAndClearedWhenRefused() throws IOException {
        Player host = player("host", "Hana");
        String joinCode = host(host, "");
        Player guest = player("guest", "Gil");
        join(guest, joinCode, true, "");
        awaitUntil(() -> names(host).size() == 2 && names(guest).size() == 2, host, guest);
        assertEquals(1, leaseFiles(guest).size());

        // The guest's client drops out of the open lobby; a new front end on the same profile file joins again.
        guest.ui().close();
        // Waits until the host no longer counts the guest as connected.
        awaitUntil(() -> names(host).equals(List.of("Hana")), host);
        // A new front end on the same profile file finds the stored lease when it joins.
        Player again = reload(guest);
        join(again, joinCode, true, "");

        // The lease is found and offered to the host, which refuses it before the run starts.
        assertTrue(again.showed("network.feedback.savedSession"));
        // The host refuses the lease, and the guest is told it expired.
        awaitUntil(() -> again.showed("network.feedback.leaseExpired"), host, again);
        assertTrue(leaseFiles(again).isEmpty(), "a refused lease is cleared");
        assertFalse(again.ui().canReconnect());
    }

    @Test
    void profileWithoutValidIdentityIsRefused() throws IOException {
        // The profile file does not exist yet and no name is typed, so pressing Enter cannot
        // create a profile.
        Player blank = open(temp.resolve("blank.properties"));
        blank.ui().keyPressed(blank.profiles(), MultiplayerMenuFrontend.Screen.PROFILES, KeyEvent.VK_ENTER, false, false);
        assertTrue(blank.showed("network.feedback.profileFailure"));
        assertFalse(blank.ui().hasProfile());

        // A stored profile whose id is not derived from its public key is a damaged catalog.
        Player owner = player("owner", "Hana");
        String stored = Files.readString(owner.profiles());
        String id = owner.ui().selectedProfile().id().toString();
        // Swaps the stored id for a random one, so it no longer matches the public key. Reloading
        // reports a settings load failure and leaves no profile.
        Files.writeString(owner.profiles(), stored.replace(id, UUID.randomUUID().toString()));
        Player tampered = reload(owner);
        assertTrue(tampered.showed("network.feedback.settingsLoad"));
        assertFalse(tampered.ui().hasProfile());
    }

    @Test
    void cuttingSelectedPortTextLeavesTheShorterJoinFieldAlone() throws IOException {
        Player host = player("host", "Hana");
        host.ui().openConnect(BUILD, CONTENT);
        // Selects the host port field and types 7777. It then sends the select-all and cut key
        // combinations; the cut must return no action.
        click(host, MultiplayerMenuFrontend.Screen.CONNECT, layout.hostPortBounds(panel));
        type(host, "7777");
        host.ui().keyPressed(host.profiles(), MultiplayerMenuFrontend.Screen.CONNECT, KeyEvent.VK_A, true, false);
        assertEquals(MultiplayerMenuFrontend.Action.NONE, host.ui().keyPressed(host.profiles(),
                MultiplayerMenuFrontend.Screen.CONNECT, KeyEvent.VK_X, true, false));
    }

    private Player player(String folder, String name) throws IOException {
        // Each player gets its own folder because leaseFiles lists the whole folder of the profile
        // file.
        Path profiles = Files.createDirectories(temp.resolve(folder)).resolve("multiplayer-profiles.properties");
        Player player = open(profiles);
        // Types the display name on the profiles screen. Enter then creates the profile.
        for (char ch : name.toCharArray()) player.ui().type(MultiplayerMenuFrontend.Screen.PROFILES, ch);
        player.ui().keyPressed(profiles, MultiplayerMenuFrontend.Screen.PROFILES, KeyEvent.VK_ENTER, false, false);
        assertTrue(player.ui().hasProfile());
        return player;
    }

    private Player reload(Player player) {
        return open(player.profiles());
    }

    private Player open(Path profiles) {
        MultiplayerMenuFrontend ui = new MultiplayerMenuFrontend(32, Set.of("prism"));
        opened.add(ui);
        List<String> keys = new ArrayList<>();
        // Records each key before returning the real text, so tests can check which messages were
        // shown.
        ui.setTextLookup(key -> {
            keys.add(key);
            return MultiplayerUiText.text(key);
        });
        // load runs after the lookup is installed, so feedback raised while loading, such as a
        // settings load failure, is recorded.
        ui.load(profiles);
        return new Player(ui, profiles, keys);
    }

    /** Hosts on 127.0.0.1 through the address field and returns the revealed join code. */
    private String host(Player host, String password) throws IOException {
        host.ui().openConnect(BUILD, CONTENT);
        // Switches to IP mode and types the loopback address with a free port.
        click(host, MultiplayerMenuFrontend.Screen.CONNECT, layout.ipModeBounds(panel));
        click(host, MultiplayerMenuFrontend.Screen.CONNECT, layout.addressBounds(panel));
        // freeLoopbackPort closes its socket before returning, so another process could take the
        // port before the host binds it.
        type(host, "127.0.0.1:" + freeLoopbackPort());
        enterPassword(host, password);
        // Clicking host must move the front end to the lobby screen.
        assertEquals(MultiplayerMenuFrontend.Action.SHOW_LOBBY,
                click(host, MultiplayerMenuFrontend.Screen.CONNECT, layout.hostBounds(panel)));
        // Reveals the join code in the lobby, then reads it and checks that it names the loopback
        // host.
        click(host, MultiplayerMenuFrontend.Screen.LOBBY, layout.revealJoinCodeBounds(panel));
        String joinCode = host.ui().hostedJoinCode();
        assertEquals("127.0.0.1", DirectJoinCode.decode(joinCode).host());
        return joinCode;
    }

    private void join(Player guest, String input, boolean codeMode, String password) {
        guest.ui().openConnect(BUILD, CONTENT);
        // Code mode and IP mode both type into the same address field.
        click(guest, MultiplayerMenuFrontend.Screen.CONNECT, codeMode ? layout.codeModeBounds(panel) : layout.ipModeBounds(panel));
        click(guest, MultiplayerMenuFrontend.Screen.CONNECT, layout.addressBounds(panel));
        type(guest, input);
        enterPassword(guest, password);
        // Only clicks join; callers wait for the outcome with awaitUntil.
        click(guest, MultiplayerMenuFrontend.Screen.CONNECT, layout.joinBounds(panel));
    }

    private void enterPassword(Player player, String password) {
        // With an empty password the password field is never clicked.
        if (password.isEmpty()) return;
        click(player, MultiplayerMenuFrontend.Screen.CONNECT, layout.passwordBounds(panel));
        type(player, password);
    }

    private MultiplayerMenuFrontend.Action click(Player player, MultiplayerMenuFrontend.Screen screen, Rectangle target) {
        // Clicks the integer centre of the target rectangle on the given screen.
        MultiplayerMenuFrontend.Action action = player.ui().click(player.profiles(), WIDTH, HEIGHT, screen,
                (int) target.getCenterX(), (int) target.getCenterY(), BUILD, CONTENT);
        player.ui().endInputSelection();
        return action;
    }

    private static void type(Player player, String text) {
        // Typing always goes to the connect screen; names are typed in player instead.
        for (char ch : text.toCharArray()) player.ui().type(MultiplayerMenuFrontend.Screen.CONNECT, ch);
    }

    private static List<String> names(Player player) {
        // Keeps only connected members, so a member still listed but disconnected, as after the
        // guest closes, is left out.
        return player.ui().currentLobbyMembers().stream()
                .filter(MultiplayerSessionPacketCodec.LobbyMember::connected)
                .map(MultiplayerSessionPacketCodec.LobbyMember::displayName)
                .toList();
    }

    private static List<Path> leaseFiles(Player player) throws IOException {
        // try-with-resources closes the directory stream once the matching paths are collected.
        try (Stream<Path> files = Files.list(player.profiles().getParent())) {
            // Lease files are the ones whose names start with "multiplayer-reconnect-".
            return files.filter(file -> file.getFileName().toString().startsWith("multiplayer-reconnect-")).toList();
        }
    }

    /** Ticks every front end until the condition holds, failing after ten seconds. */
    private static void awaitUntil(BooleanSupplier condition, Player... players) {
        long deadline = System.nanoTime() + WAIT_NANOS;
        while (!condition.getAsBoolean()) {
            // On timeout, the failure message carries the diagnostics drained from every listed
            // front end.
            if (System.nanoTime() > deadline) fail("timed out; diagnostics: " + diagnostics(players));
            // Only the listed front ends are ticked, so a condition that depends on both sides
            // must list both.
            for (Player player : players) player.ui().tickNetwork();
            try {
                // Pauses 5 ms between rounds.
                Thread.sleep(5L);
            } catch (InterruptedException interrupted) {
                // Restores the interrupt flag before failing the test.
                Thread.currentThread().interrupt();
                fail("interrupted");
            }
        }
    }

    private static List<String> diagnostics(Player... players) {
        List<String> lines = new ArrayList<>();
        for (Player player : players) player.ui().drainNetworkDiagnostics(lines::add);
        return lines;
    }

    private static int freeLoopbackPort() throws IOException {
        // Port 0 lets the system pick a free port, and the socket is bound to the loopback address
        // with a backlog of 1.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }
}
