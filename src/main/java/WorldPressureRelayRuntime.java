/**
 * Advances one pressure relay by one tick, given the mass currently pressing on it. It reports
 * whether the relay is charging, just began charging, or fired. Charge builds while the mass meets
 * the threshold and no cooldown remains, and otherwise decays by 2. When charge reaches
 * kineticPressureChargeFrames, the relay releases, resets its charge and starts a 300-tick
 * cooldown. All state lives in the entity's fields, so each call moves the relay one step.
 */
final class WorldPressureRelayRuntime {
    record TickResult(boolean charging, boolean startedCharging, boolean released) {
    }

    private WorldPressureRelayRuntime() {
    }

    static TickResult tick(SemanticActionEntity relay, double pressureMass) {
        if (relay == null || !relay.kineticPressureRelay) {
            // A null or non-relay entity is left untouched and reports all false.
            return new TickResult(false, false, false);
        }
        // The animation phase wraps within 0..31 on every call, including during cooldown.
        relay.kineticPressureAnimationPhase = Math.floorMod(relay.kineticPressureAnimationPhase + 1, 32);
        if (relay.kineticPressureCooldown > 0) {
            relay.kineticPressureCooldown--;
        }
        relay.kineticPressureMass = Math.max(0.0, pressureMass);
        boolean charging = relay.kineticPressureMass >= relay.kineticPressureThreshold
                && relay.kineticPressureCooldown <= 0;
        // A start is reported only when the charge was zero before this tick's gain. A relay
        // resuming with leftover charge does not report a new start.
        boolean started = charging && relay.kineticPressureCharge == 0;
        if (charging) {
            // Heavier loads relative to the threshold charge faster.
            int gain = Math.max(1, (int) Math.ceil(
                    relay.kineticPressureMass / Math.max(0.1, relay.kineticPressureThreshold) * 4.0));
            // For example, mass 15 on threshold 10 gives ceil(1.5 * 4) = 6 per tick. Any
            // qualifying mass gains at least 4, and the charge is capped at
            // kineticPressureChargeFrames.
            relay.kineticPressureCharge = Math.min(
                    relay.kineticPressureChargeFrames, relay.kineticPressureCharge + gain);
        } else {
            relay.kineticPressureCharge = Math.max(0, relay.kineticPressureCharge - 2);
        }
        // A release returns charging false even on a tick that was charging.
        if (relay.kineticPressureCharge >= relay.kineticPressureChargeFrames
                && relay.kineticPressureCooldown <= 0) {
            relay.kineticPressureCharge = 0;
            relay.kineticPressureCooldown = 300;
            return new TickResult(false, false, true);
        }
        return new TickResult(charging, started, false);
    }
}
