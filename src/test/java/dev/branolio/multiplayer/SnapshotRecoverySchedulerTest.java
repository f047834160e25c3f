/*
 * Tests SnapshotRecoveryScheduler, which queues snapshot requests by connection id. Each poll,
 * given a time and the current world snapshot, hands out at most one encoded Dispatch. The first
 * test walks through coalesced repeat requests, one encoding shared for the same tick, no resend
 * of a tick the peer already has, a per-peer cooldown and the metric counters. The second shows
 * that retainPeers and invalidateWorld drop waiting requests.
 */
package dev.branolio.multiplayer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import dev.branolio.simulation.AuthoritativeSnapshotEnvelope;
import dev.branolio.simulation.AuthoritativeSnapshotPacketCodec;
import dev.branolio.simulation.DynamicWorldSnapshot;
import dev.branolio.simulation.DynamicWorldSnapshotAcceptance;
import dev.branolio.simulation.PlayerId;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class SnapshotRecoverySchedulerTest {
    /**
     * One second in nanoseconds, the time unit poll takes.
     */
    private static final long SECOND = 1_000_000_000L;

    private final SnapshotRecoveryScheduler scheduler = new SnapshotRecoveryScheduler();

    @Test
    void servesOnePeerPerPollAndNeverRepeatsATickToThePeer() {
        DynamicWorldSnapshot tick10 = world(10L);
        DynamicWorldSnapshot tick11 = world(11L);
        scheduler.request("tcp-1");
        scheduler.request("tcp-2");
        // A second request from tcp-1 while its first still waits is merged into it; that merge is
        // the single coalesced count.
        scheduler.request("tcp-1");
        // Without a world there is nothing to send, and both requests keep waiting.
        assertNull(scheduler.poll(SECOND, null));

        SnapshotRecoveryScheduler.Dispatch first = scheduler.poll(SECOND, tick10);
        SnapshotRecoveryScheduler.Dispatch second = scheduler.poll(SECOND, tick10);
        assertEquals(List.of("tcp-1", "tcp-2"), List.of(first.connectionId(), second.connectionId()));
        // Both peers receive the same bytes for tick 10. That tick is encoded once, so only two
        // encodings happen in the whole test, for ticks 10 and 11.
        assertArrayEquals(first.packet(), second.packet());
        AuthoritativeSnapshotEnvelope envelope = new AuthoritativeSnapshotPacketCodec().decode(first.packet());
        // The packet decodes to tick 10 and the state hash of the snapshot it was built from.
        assertEquals(List.of(10L, DynamicWorldSnapshotAcceptance.stateHash(tick10)),
                List.of(envelope.tick(), envelope.stateHash()));
        // Both peers have been served, so the queue is empty.
        assertNull(scheduler.poll(SECOND, tick10));

        // A replica refuses a tick it already has, so a repeat request waits for a newer snapshot,
        // and then for the peer's cooldown.
        scheduler.request("tcp-1");
        // tcp-1 already has tick 10, so polling at 3 s with tick 10 sends nothing.
        assertNull(scheduler.poll(3 * SECOND, tick10));
        // With tick 11 at 1.001 s, tcp-1 is still in its cooldown from the dispatch at 1 s.
        assertNull(scheduler.poll(SECOND + 1_000_000L, tick11));
        // By 3 s the cooldown has passed, and tick 11 goes out.
        assertEquals("tcp-1", scheduler.poll(3 * SECOND, tick11).connectionId());

        SnapshotRecoveryScheduler.Metrics metrics = scheduler.metrics();
        // Four requests, one coalesced, three dispatches, two encodings for ticks 10 and 11, and
        // nothing discarded.
        assertEquals(List.of(4L, 1L, 3L, 2L, 0L),
                List.of(metrics.requested(), metrics.coalesced(), metrics.dispatched(),
                        metrics.encoded(), metrics.discarded()));
    }

    @Test
    void departedPeersAndANewWorldDropWaitingRequests() {
        scheduler.request("tcp-1");
        scheduler.request("tcp-2");
        scheduler.request("tcp-3");
        // tcp-1 is not among the retained peers, so its request is dropped.
        scheduler.retainPeers(Set.of("tcp-2", "tcp-3"));
        // tcp-2 is the oldest request left.
        assertEquals("tcp-2", scheduler.poll(SECOND, world(5L)).connectionId());

        scheduler.invalidateWorld();
        // The new world drops tcp-3's waiting request. Together with tcp-1 this makes two
        // discarded.
        assertNull(scheduler.poll(2 * SECOND, world(6L)));
        assertEquals(2L, scheduler.metrics().discarded());
    }

    private static DynamicWorldSnapshot world(long tick) {
        // A one-player world; only the tick differs between the snapshots built here.
        return new DynamicWorldSnapshot(7L, tick, 640, 320, List.of(
                new DynamicWorldSnapshot.PlayerState(new PlayerId(1L), 0, 48.0, 40.0, 1.0, 0.0,
                        5.0, 10.0, 5.0, 10.0, 1, List.of(), List.of(),
                        DynamicWorldSnapshot.PlayerActivityState.NONE, 0, 0L)), List.of());
    }
}
