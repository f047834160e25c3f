/*
 * Starts a host and a guest in one party, sets the host's first circuit terminal that has a node
 * to STABILIZED, and waits until the guest's terminal at the same index shows that state.
 */
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.util.List;

/** The guest's circuits follow the host's chromatic nodes, with two headless panels on 127.0.0.1. */
class MultiplayerCircuitReplicationTest extends MultiplayerPartyTest {
    @Test
    void aGuestsCircuitShowsTheStateOfTheHostsNode() throws IOException {
        GamePanel host = party.player("host", "Hana", 97L);
        GamePanel guest = party.player("guest", "Gil", 98L);
        party.startRun(host, guest);
        List<WorldCircuitNetwork.Terminal> terminals = host.world.circuitNetwork.terminals();
        int linked = 0;
        // Skips terminals with no node. If no terminal has a node, get throws and the test fails.
        while (terminals.get(linked).node() == null) {
            linked++;
        }
        terminals.get(linked).node().state = ChromaticNode.State.STABILIZED;
        // The index is copied into a final local so the lambda can use it.
        int terminal = linked;
        GamePanelMultiplayerTest.awaitUntil(() -> guest.world.circuitNetwork.terminals().get(terminal).node().state
                == ChromaticNode.State.STABILIZED, host, guest);
    }
}
