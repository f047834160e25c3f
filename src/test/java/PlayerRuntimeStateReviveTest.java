/*
 * Drives PartyReviveCoordinator with a two-player party: a reviver who holds the REVIVE action,
 * and a fallen player knocked down by hand. holdRevive feeds one command frame per tick for at
 * most HOLD_TICKS ticks and returns the first non-null result. The tests check what a revive
 * restores and that a disconnected player is skipped. They also check that pollDefeat reports each
 * defeat once, even when the player stands up again before anyone polls.
 */
import dev.branolio.simulation.PartyReviveCoordinator;
import dev.branolio.simulation.PlayerActionIndex;
import dev.branolio.simulation.PlayerCommandFrame;
import dev.branolio.simulation.PlayerId;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

class PlayerRuntimeStateReviveTest {
    private final PlayerRuntimeState reviver = new PlayerRuntimeState(new PlayerId(1), ShapeChoice.SQUARE);
    private final PlayerRuntimeState fallen = new PlayerRuntimeState(new PlayerId(2), ShapeChoice.CIRCLE);
    private final List<PlayerRuntimeState> party = List.of(reviver, fallen);
    /**
     * Each test gets a new instance under the default JUnit lifecycle, so hold progress and
     * reported defeats never carry over between tests.
     */
    private final PartyReviveCoordinator<PlayerRuntimeState> coordinator = new PartyReviveCoordinator<>();

    private PlayerRuntimeState holdRevive() {
        // Sets only the REVIVE bit in an empty action mask. The same mask goes out every tick to
        // model a held button.
        long held = PlayerCommandFrame.setAction(0L, PlayerActionIndex.REVIVE);
        PlayerRuntimeState revived = null;
        // The loop stops as soon as tick returns a player. A null result after HOLD_TICKS frames
        // means no revive happened.
        for (int tick = 0; tick < PartyReviveCoordinator.HOLD_TICKS && revived == null; tick++) {
            revived = coordinator.tick(PlayerCommandFrame.create(reviver.id, tick, tick, 0, 0, 0, 0, held, 0), party);
        }
        return revived;
    }

    /**
     * Imitates a defeat directly by setting the flag and emptying both resources, without going
     * through damage.
     */
    private void knockDown(PlayerRuntimeState player) {
        player.defeated = true;
        player.shapeResource = 0.0;
        player.colorResource = 0.0;
    }

    @Test
    void heldReviveRestoresTheCoordinatorSharesAndProtection() {
        fallen.x = 40.0;
        knockDown(fallen);

        assertSame(fallen, holdRevive());

        assertFalse(fallen.defeated);
        // A revived player gets its maximum times the coordinator's ratio, compared within 1e-9
        // because these are floating-point products.
        assertEquals(fallen.maxShape() * PartyReviveCoordinator.REVIVED_SHAPE_RATIO, fallen.shapeResource, 1e-9);
        assertEquals(fallen.maxColor() * PartyReviveCoordinator.REVIVED_COLOR_RATIO, fallen.colorResource, 1e-9);
        // Revive protection is carried by the dash invulnerability timer, set to exactly
        // REVIVE_PROTECTION_TICKS.
        assertEquals(PartyReviveCoordinator.REVIVE_PROTECTION_TICKS, fallen.movement.dashInvulnerabilityTimer);
    }

    @Test
    void disconnectedPlayerIsNotRevived() {
        knockDown(fallen);
        fallen.disconnected = true;

        // A full hold finds no one to revive. The next line shows the shape resource still at the
        // knocked-down 0.
        assertNull(holdRevive());
        assertEquals(0.0, fallen.shapeResource);
    }

    @Test
    void eachDefeatIsReportedOnceEvenWhenRevivedBeforePolling() {
        // With nobody defeated, a poll reports nothing.
        assertNull(coordinator.pollDefeat(party));

        knockDown(fallen);
        assertSame(fallen, coordinator.pollDefeat(party));
        // A defeat already reported is not reported a second time.
        assertNull(coordinator.pollDefeat(party));

        // Downed again and stood up before anyone polled: that defeat still counts once.
        fallen.reviveFromPartyDefeat(1.0, 1.0, 0);
        knockDown(fallen);
        fallen.reviveFromPartyDefeat(1.0, 1.0, 0);
        // At poll time the defeated flag is false again, yet the defeat from the knock-down above
        // is still reported once. The report therefore cannot come from the current flag alone.
        assertSame(fallen, coordinator.pollDefeat(party));
        assertNull(coordinator.pollDefeat(party));
    }
}
