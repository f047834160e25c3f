/*
 * Tests the seeded random stream on its own and as used inside an authoritative game session.
 * DrawingModel plugs into AuthoritativeGameSession: each simulated tick takes one draw from the
 * stream the session passes in, records it, counts the tick and can throw afterwards. This lets
 * the tests check whether a failed tick rolls back both the model state and the stream. Other
 * tests check that equal seeds give equal draws and hashes, and that a stream checkpoint replays
 * later draws. They also check that derived seeds are stable and that bounded draws stay in range.
 */
package dev.branolio.simulation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class DeterministicRandomStreamTest {
    /** Counts ticks, draws from the session stream and can be told to fail after drawing. */
    private static final class DrawingModel implements AuthoritativeGameSession.Model<Long> {
        /**
         * Every draw is kept, including one from a tick that then fails, because the draw is added
         * before the throw.
         */
        final List<Long> draws = new ArrayList<>();
        /**
         * Keeps the stream the session handed in, so a test can draw from it again after a
         * rollback.
         */
        DeterministicRandomStream lastStream;
        boolean failAfterDraw;
        long ticks;

        @Override
        public Long snapshot() {
            // The snapshot is just the tick count, and restore puts it back, so a rolled-back tick
            // leaves ticks at its earlier value.
            return ticks;
        }

        @Override
        public void restore(Long snapshot) {
            ticks = snapshot;
        }

        @Override
        public void applyPlayerCommand(PlayerCommandFrame command) {
        }

        @Override
        public void simulateWorld(long tick, DeterministicRandomStream worldRandom) {
            lastStream = worldRandom;
            // The draw and the tick increment both happen before the optional throw, so a failed
            // tick has already changed the stream and the model, and the session must undo both.
            draws.add(worldRandom.nextLong());
            ticks++;
            if (failAfterDraw) {
                throw new IllegalStateException("rejected tick");
            }
        }

        @Override
        public void validateInvariants() {
        }

        @Override
        public long authoritativeStateHash(long tick) {
            // The hash covers only the tick count, so the differing hashes between seeds 2026 and
            // 2027 depend on what the session's own stateHash adds to it.
            return DeterministicStateHash.mix(DeterministicStateHash.begin(), ticks);
        }
    }

    private static AuthoritativeGameSession<Long> session(long seed, DrawingModel model) {
        // Every session has one local player and the same second argument, so the seed is the only
        // thing the tests vary.
        return new AuthoritativeGameSession<>(seed, 8, () -> List.of(PlayerId.LOCAL), model);
    }

    @Test
    void failedTickRewindsTheSessionDraws() {
        DrawingModel model = new DrawingModel();
        AuthoritativeGameSession<Long> session = session(77L, model);
        // Tick 1 succeeds and records draws[0]; tick 2 then records draws[1] before throwing.
        assertEquals(SimulationStepResult.ADVANCED, session.step(1L));

        model.failAfterDraw = true;
        assertEquals(SimulationStepResult.FAILED, session.step(2L));
        assertNotNull(session.failure());

        // The rollback restored the stream, so its next draw repeats the one the failed tick made.
        assertEquals(model.draws.get(1), model.lastStream.nextLong());
        // The tick count is back to 1, so the model snapshot was restored along with the stream.
        assertEquals(1L, model.ticks);
    }

    @Test
    void sameWorldSeedGivesSameDrawsAndHashesAcrossSessions() {
        DrawingModel first = new DrawingModel();
        DrawingModel second = new DrawingModel();
        DrawingModel other = new DrawingModel();
        AuthoritativeGameSession<Long> a = session(2026L, first);
        AuthoritativeGameSession<Long> b = session(2026L, second);
        AuthoritativeGameSession<Long> c = session(2027L, other);
        // Hashes are compared after every step, not only at the end, so a divergence at any tick
        // would fail.
        for (long tick = 1; tick <= 3; tick++) {
            a.step(tick);
            b.step(tick);
            c.step(tick);
            assertEquals(a.stateHash(), b.stateHash());
            assertNotEquals(a.stateHash(), c.stateHash());
        }
        assertEquals(first.draws, second.draws);
        assertNotEquals(first.draws, other.draws);
    }

    @Test
    void restoredStreamReplaysEveryKindOfDraw() {
        DeterministicRandomStream stream = new DeterministicRandomStream(
                DeterministicRandomStream.deriveSeed(5L, "authoritative-session"));
        // One draw is taken first, so the checkpoint is a mid-stream state rather than the freshly
        // seeded one.
        stream.nextLong();
        long checkpoint = stream.state();
        // Joining the three kinds of draw into one string makes a single assertion cover nextLong,
        // nextInt and nextDouble together.
        String before = stream.nextLong() + "/" + stream.nextInt(10) + "/" + stream.nextDouble();
        stream.restore(checkpoint);
        String after = stream.nextLong() + "/" + stream.nextInt(10) + "/" + stream.nextDouble();
        assertEquals(before, after);
    }

    @Test
    void seedsAndDrawsArePinnedToFixedValues() {
        // SplitMix64 reference output for seed 0, so every JVM and platform yields the same stream.
        assertEquals(0xE220A8397B1DCDAFL, new DeterministicRandomStream(0L).nextLong());
        // deriveSeed gives the same result for the same inputs and a different one when either the
        // base seed or the label changes.
        assertEquals(DeterministicRandomStream.deriveSeed(9L, "authoritative-session"),
                DeterministicRandomStream.deriveSeed(9L, "authoritative-session"));
        assertNotEquals(DeterministicRandomStream.deriveSeed(9L, "authoritative-session"),
                DeterministicRandomStream.deriveSeed(9L, "other-stream"));
        assertNotEquals(DeterministicRandomStream.deriveSeed(9L, "authoritative-session"),
                DeterministicRandomStream.deriveSeed(10L, "authoritative-session"));
    }

    @Test
    void boundedDrawsStayInRangeAndRejectEmptyRanges() {
        DeterministicRandomStream stream = new DeterministicRandomStream(123L);
        // Five hundred draws of each kind must stay within their half-open ranges.
        for (int i = 0; i < 500; i++) {
            int value = stream.nextInt(7);
            assertTrue(value >= 0 && value < 7);
            double fraction = stream.nextDouble();
            assertTrue(fraction >= 0.0 && fraction < 1.0);
        }
        // A bound of zero leaves no valid value, so it must be rejected.
        assertThrows(IllegalArgumentException.class, () -> stream.nextInt(0));
    }
}
