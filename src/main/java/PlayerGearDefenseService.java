/*
 * Manages rechargeable glance charges that cut incoming damage, and splits damage between a
 * barrier shield and health. tick is meant to run once per frame to recharge charges;
 * applyDefensiveCritical spends a charge and starts the recharge timer. Both first resync capacity
 * with the current stats, so the charge cap follows stat changes. absorbWithBarrierEfficiency
 * keeps no state.
 */
import java.util.function.DoubleSupplier;

final class PlayerGearDefenseService {
    private int glanceRechargeFrames;
    private int glanceCharges;
    private int configuredGlanceMaxCharges;

    record GlanceResult(double damage, boolean glanced) {}

    record ShieldResult(double damage, double shield, double absorbed) {}

    void tick(CompiledCombatStats stats) {
        synchronizeGlanceCapacity(stats);
        // Nothing happens when charges are already at the cap or no recharge timer is running.
        if (glanceCharges >= configuredGlanceMaxCharges || glanceRechargeFrames <= 0) {
            return;
        }
        glanceRechargeFrames--;
        if (glanceRechargeFrames == 0) {
            glanceCharges++;
            // The timer is restarted only while still below the cap, so it rests at 0 once charges
            // are full.
            if (glanceCharges < configuredGlanceMaxCharges) {
                glanceRechargeFrames = rechargeFrames(stats);
            }
        }
    }

    void reset() {
        glanceRechargeFrames = 0;
        glanceCharges = 0;
        configuredGlanceMaxCharges = 0;
    }

    GlanceResult applyDefensiveCritical(
        double damage,
        boolean critical,
        double currentHealthRatio,
        DoubleSupplier randomMitigation,
        CompiledCombatStats stats
    ) {
        if (stats == null
            || stats.glanceReduction <= 0.0
            || stats.glanceRechargeSeconds <= 0.0
            || randomMitigation == null
            || randomMitigation.getAsDouble() >= currentHealthRatio) {
            return new GlanceResult(damage, false);
        }
        synchronizeGlanceCapacity(stats);
        if (glanceCharges <= 0) {
            return new GlanceResult(damage, false);
        }

        // Critical hits get 80% of the reduction: 0.5 becomes 0.4, so 100 damage drops to 60.
        double reduction = critical ? stats.glanceReduction * 0.80 : stats.glanceReduction;
        glanceCharges--;
        // The timer starts only if it is idle, so spending a second charge does not reset recharge
        // progress already made.
        if (glanceRechargeFrames <= 0) {
            glanceRechargeFrames = rechargeFrames(stats);
        }
        return new GlanceResult(damage * (1.0 - reduction), true);
    }

    ShieldResult absorbWithBarrierEfficiency(double damage, double shield, double barrierEffectReduction) {
        if (damage <= 0.0 || shield <= 0.0) {
            return new ShieldResult(Math.max(0.0, damage), Math.max(0.0, shield), 0.0);
        }
        // Efficiency is floored at 0.65, and each shield point soaks 1 / efficiency damage: with
        // reduction 0.2, efficiency is 0.8, a 40 shield can absorb up to 50, and 30 damage leaves
        // the shield at 16.
        double efficiency = Math.max(0.65, 1.0 - Math.max(0.0, barrierEffectReduction));
        double absorbed = Math.min(damage, shield / efficiency);
        return new ShieldResult(
            Math.max(0.0, damage - absorbed),
            Math.max(0.0, shield - absorbed * efficiency),
            absorbed
        );
    }

    int glanceRechargeFrames() {
        return glanceRechargeFrames;
    }

    int glanceCharges() {
        return glanceCharges;
    }

    private void synchronizeGlanceCapacity(CompiledCombatStats stats) {
        // The cap is 0 while glancing is disabled in the stats, and at least 1 otherwise.
        int targetMaxCharges = stats == null
            || stats.glanceReduction <= 0.0
            || stats.glanceRechargeSeconds <= 0.0
            ? 0
            : Math.max(1, stats.glanceMaxCharges);
        if (targetMaxCharges == configuredGlanceMaxCharges) {
            return;
        }

        // Raising the cap grants the new charges at once (cap 2 to 3 with 1 charge gives 2);
        // lowering it trims charges down to the new cap.
        int increased = Math.max(0, targetMaxCharges - configuredGlanceMaxCharges);
        glanceCharges = Math.min(targetMaxCharges, glanceCharges + increased);
        configuredGlanceMaxCharges = targetMaxCharges;
        if (targetMaxCharges == 0) {
            glanceRechargeFrames = 0;
        }
    }

    private static int rechargeFrames(CompiledCombatStats stats) {
        // Converts seconds to 60-per-second frames, rounding up with a floor of 1: 2.5 s gives 150
        // and 0.01 s gives 1.
        return Math.max(1, (int) Math.ceil(stats.glanceRechargeSeconds * 60.0));
    }
}
