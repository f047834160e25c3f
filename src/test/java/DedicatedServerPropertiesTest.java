/*
 * Checks that DedicatedServerConfiguration.parse and DedicatedServerProperties save and load carry
 * server settings from one run to the next through a properties file inside a JUnit temporary
 * directory. Each test parses command-line style arguments that point at config/server.properties,
 * saves the result, and then parses or loads again to see which values come back. The system
 * property shape.install.dir is shared by the whole JVM, so it is pointed into the temporary
 * directory before each test and put back afterwards.
 */
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DedicatedServerPropertiesTest {
    /**
     * The saved text is searched for this value to show that the admission token is never written
     * to disk.
     */
    private static final String TOKEN = "0123456789abcdef0123456789abcdef";
    /**
     * Only the first word of this value is searched for in the saved file, so any part of the
     * password reaching disk fails the test.
     */
    private static final String PASSWORD = "hunter two";

    /**
     * JUnit gives each test a fresh directory and deletes it afterwards, so the install folder and
     * the properties file never leak between tests.
     */
    @TempDir
    Path directory;
    /**
     * Null when the property was unset, so that restoreUserData knows whether to clear it or set
     * it back.
     */
    private String previousInstallDirectory;
    private Path propertiesPath;

    @BeforeEach
    void redirectUserData() {
        // Keeps the managed world folders that parse resolves inside the temporary directory.
        previousInstallDirectory = System.getProperty("shape.install.dir");
        System.setProperty("shape.install.dir", directory.resolve("install").toString());
        // The config folder does not exist yet; the third test creates it itself before writing a
        // file by hand.
        propertiesPath = directory.resolve("config").resolve("server.properties");
    }

    @AfterEach
    void restoreUserData() {
        // Clearing is needed because System.setProperty throws NullPointerException when given a
        // null value.
        if (previousInstallDirectory == null) {
            System.clearProperty("shape.install.dir");
        } else {
            System.setProperty("shape.install.dir", previousInstallDirectory);
        }
    }

    @Test
    void savedSettingsBecomeNextRunDefaultsWithoutSecrets() throws Exception {
        // The first run passes every setting on the command line, the two secrets included.
        DedicatedServerConfiguration first = DedicatedServerConfiguration.parse(new String[] {
                "--server-properties=" + propertiesPath,
                "--server-world=arena_1",
                "--server-checkpoint-backups=6",
                "--server-gui",
                "--server-bind=127.0.0.1",
                "--server-public-host=localhost",
                "--server-port=7788",
                "--server-min-players=2",
                "--server-max-players=3",
                "--server-tick-rate=30",
                "--server-open-joins",
                "--server-token=" + TOKEN,
                "--server-password=" + PASSWORD
        });

        DedicatedServerProperties.save(first.propertiesPath(), first);

        String text = Files.readString(propertiesPath, StandardCharsets.UTF_8);
        assertFalse(text.contains(TOKEN));
        assertFalse(text.contains("hunter"));
        // Exactly these ten keys are expected, so writing the token, the password, the properties
        // path or a renamed key would change the set.
        assertEquals(Set.of("world", "checkpointBackups", "gui", "bind", "publicHost", "port",
                "minimumPlayers", "maximumPlayers", "tickRate", "approveNewPlayers"),
                read(propertiesPath).stringPropertyNames());

        // Only the properties path is given, so every value checked below has to come from the
        // saved file.
        DedicatedServerConfiguration next = DedicatedServerConfiguration.parse(
                new String[] {"--server-properties=" + propertiesPath});
        assertEquals("arena_1", next.worldName());
        assertEquals(6, next.checkpointBackups());
        assertTrue(next.graphicalAdmin());
        assertEquals("127.0.0.1", next.bindAddress().getHostAddress());
        assertEquals("localhost", next.advertisedHost());
        assertEquals(7788, next.port());
        assertEquals(2, next.minimumPlayers());
        assertEquals(3, next.maximumPlayers());
        assertEquals(30, next.tickRate());
        // --server-open-joins on the first run was stored as approveNewPlayers=false.
        assertFalse(next.approveNewPlayers());
        // The secrets come back as empty strings rather than null.
        assertEquals("", next.admissionToken());
        assertEquals("", next.password());
    }

    @Test
    void explicitCheckpointKeepsTheSavedManagedWorld() throws Exception {
        DedicatedServerConfiguration managed = DedicatedServerConfiguration.parse(new String[] {
                "--server-properties=" + propertiesPath, "--server-world=arena_1"});
        DedicatedServerProperties.save(propertiesPath, managed);

        // The explicit checkpoint "My Run.checkpoint" is expected to yield the world name
        // "My-Run": the space becomes a hyphen and the extension is dropped.
        DedicatedServerConfiguration explicit = DedicatedServerConfiguration.parse(new String[] {
                "--server-properties=" + propertiesPath,
                "--server-checkpoint=" + directory.resolve("My Run.checkpoint"),
                "--server-port=7799"});
        assertEquals("My-Run", explicit.worldName());
        DedicatedServerProperties.save(propertiesPath, explicit);

        // After the second save the managed world arena_1 is still stored, while the port from the
        // explicit run, 7799, replaces the old value.
        DedicatedServerProperties loaded = DedicatedServerProperties.load(propertiesPath);
        assertEquals("arena_1", loaded.stringValue("world", "default"));
        assertEquals(7799, loaded.intValue("port", 7777));
    }

    @Test
    void missingFileGivesBuiltInDefaultsAndMalformedValueFails() throws Exception {
        // With no file on disk the built-in defaults apply: port 7777, and new players need
        // approval.
        DedicatedServerConfiguration fresh = DedicatedServerConfiguration.parse(
                new String[] {"--server-properties=" + propertiesPath});
        assertEquals(7777, fresh.port());
        assertTrue(fresh.approveNewPlayers());

        Files.createDirectories(propertiesPath.getParent());
        Files.writeString(propertiesPath, "port=seventy\ngui=maybe\n", StandardCharsets.UTF_8);
        // Loading is expected to succeed; the parse error only shows up when a typed getter reads
        // the value.
        DedicatedServerProperties broken = DedicatedServerProperties.load(propertiesPath);
        assertThrows(IllegalArgumentException.class, () -> broken.intValue("port", 7777));
        assertThrows(IllegalArgumentException.class, () -> broken.booleanValue("gui", false));
        // parse reads the same bad values and has to fail too, not fall back to defaults.
        assertThrows(IllegalArgumentException.class, () -> DedicatedServerConfiguration.parse(
                new String[] {"--server-properties=" + propertiesPath}));
    }

    /**
     * Reads the file with plain java.util.Properties, independent of DedicatedServerProperties, to
     * see exactly which keys reached disk.
     */
    private static Properties read(Path path) throws Exception {
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            properties.load(reader);
        }
        return properties;
    }
}
