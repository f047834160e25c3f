/*
 * Provides two per-tick skill-slot helpers. playChargeAudio compiles a slot's action and passes
 * its commands to the sound service, and it reports failures to an optional sink rather than
 * throwing. updateCooldowns counts every slot's cooldown down and runs the ready flash through
 * per-slot state kept by Source. The flash fires only when a slot goes from unavailable to
 * available after the first pass, because the initialized flag is set at the end of the first
 * call.
 */
import dev.branolio.simulation.PlayerCommandFrame;

import java.util.function.Consumer;

/** Advances active slots and their presentation timers once per fixed player tick. */
final class PlayerSkillTickSystem {
    static void playChargeAudio(SoundCueService soundCueService,
                                ActionRuntimeGameSystem actionRuntimeSystem, SkillSlot[] slots, ActiveSkill[] activeSkills,
                                ShapeChoice activeShape, int slotIndex, double chargeRatio, int chargeFrames,
                                Consumer<String> errorSink) {
        // An out-of-range slot returns silently with no sound.
        if (slotIndex < 0 || slotIndex >= slots.length) return;
        try {
            // activeSkills may be shorter than slots; a missing entry is passed as null.
            ActiveSkill activeSkill = slotIndex < activeSkills.length ? activeSkills[slotIndex] : null;
            soundCueService.playPlayerCharge(activeShape,
                    actionRuntimeSystem.compilePlayerAction(slots[slotIndex].actionId, activeSkill).commands,
                    chargeRatio, chargeFrames);
        } catch (RuntimeException exception) {
            // A compile failure only loses this sound, and it is reported only when a sink is
            // given.
            if (errorSink != null) errorSink.accept("Charge audio compile failed: " + exception.getMessage());
        }
    }

    interface Source extends PlayerHeldActionRuntime.Source {
        SkillSlot[] skillSlots();
        int primarySkillBindingIndex();
        int secondarySkillBindingIndex();
        PlayerCommandFrame command();
        boolean isSkillBarAvailable(int slotIndex);
        boolean isSkillReadyStateInitialized();
        void setSkillReadyStateInitialized(boolean initialized);
        int skillReadyFlashTimer(int slotIndex);
        void setSkillReadyFlashTimer(int slotIndex, int frames);
        boolean skillWasAvailable(int slotIndex);
        void setSkillWasAvailable(int slotIndex, boolean available);
        void onCooldownReady(int slotIndex);
        boolean hasSkillReadySlot(int slotIndex);
        /**
         * By default, charging is gated on the same availability as the skill bar.
         */
        default boolean canBeginChargedAction(int slotIndex) { return isSkillBarAvailable(slotIndex); }
    }

    void updateCooldowns(Source source) {
        SkillSlot[] slots = source.skillSlots();
        for (int i = 0; i < slots.length; i++) {
            int before = slots[i].cooldownRemaining;
            slots[i].cooldownRemaining = Math.max(0, slots[i].cooldownRemaining - 1);
            // Fires only on the tick a positive cooldown reaches zero; slots already at zero never
            // fire.
            if (before > 0 && slots[i].cooldownRemaining == 0) source.onCooldownReady(i);
            if (source.hasSkillReadySlot(i)) {
                // The flash counts down by one per tick and stops at zero.
                source.setSkillReadyFlashTimer(i, Math.max(0, source.skillReadyFlashTimer(i) - 1));
                boolean available = source.isSkillBarAvailable(i);
                if (source.isSkillReadyStateInitialized() && available && !source.skillWasAvailable(i))
                    source.setSkillReadyFlashTimer(i, 36);
                // Stored for the next tick's comparison.
                source.setSkillWasAvailable(i, available);
            }
        }
        // The first pass only records availability, so slots that are available from the start
        // don't flash.
        source.setSkillReadyStateInitialized(true);
    }
}
