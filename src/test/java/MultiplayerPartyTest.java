/*
 * Gives each party test its own GamePanelMultiplayerTest, with save data isolated once per class,
 * the test's temporary folder handed over first and the panels closed afterwards.
 */
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Path;

/** The JUnit glue of the tests that drive GamePanelMultiplayerTest's two headless panels on 127.0.0.1. */
abstract class MultiplayerPartyTest {
    final GamePanelMultiplayerTest party = new GamePanelMultiplayerTest();

    @TempDir
    Path temp;

    @BeforeAll
    static void isolateSaveData() throws IOException {
        GamePanelMultiplayerTest.isolateSaveData();
    }

    @BeforeEach
    void shareTemp() {
        party.temp = temp;
    }

    @AfterEach
    void closePanels() {
        // This runs even when the test fails.
        party.closePanels();
    }
}
