/*
 * Holds the fixed settings of one sound cue: id, cooldown, priority, variation and a preset
 * supplier.
 */
import dev.branolio.sound.SfxCueId;
import dev.branolio.sound.SfxCuePriority;

import java.util.function.Supplier;

final class SfxCueDefinition {
    final SfxCueId id;
    final long cooldownTicks;
    final SfxCuePriority priority;
    final SfxVariation variation;
    final Supplier<SfxPreset> presetSupplier;

    SfxCueDefinition(
            SfxCueId id,
            long cooldownTicks,
            SfxCuePriority priority,
            SfxVariation variation,
            Supplier<SfxPreset> presetSupplier
    ) {
        this.id = id;
        // Negative cooldowns become 0, and a null priority or variation becomes NORMAL or NONE.
        this.cooldownTicks = Math.max(0L, cooldownTicks);
        this.priority = priority == null ? SfxCuePriority.NORMAL : priority;
        this.variation = variation == null ? SfxVariation.NONE : variation;
        this.presetSupplier = presetSupplier;
    }
}
