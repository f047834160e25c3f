/*
 * Sound-effect buses, each carrying a fixed gain multiplier from 0.62 to 1.08.
 */
package dev.branolio.sound;

public enum SfxBus {
    COMBAT(1.0),
    PLAYER_FEEDBACK(1.08),
    ENEMY_WARNING(1.04),
    AMBIENT(0.62),
    UI(0.82);

    public final double gain;
    SfxBus(double gain) {
        this.gain = gain;
    }
}
