/*
 * Checks that repeated hits from one source merge into one row even when another source's hit
 * arrives in between.
 */
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class CombatLogModelTest {
    @Test
    void aSteadyStreamOfHitsKeepsMergingAfterAnotherSourcesRow() {
        CombatLogModel log = new CombatLogModel();
        log.recordDamageDealt(5, "Strike", 0L);
        log.recordDamageDealt(7, "Burn", 1L);
        for (long tick = 2L; tick <= 8L; tick++) {
            log.recordDamageDealt(5, "Strike", tick);
        }
        // Eight Strike hits of 5 total 40, shown as "x8", while the single Burn hit of 7 keeps its
        // own row.
        assertEquals(List.of("40  Strike x8", "7  Burn"), log.damageDealtRows());
    }
}
