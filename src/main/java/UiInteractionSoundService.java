/*
 * Plays UI sound cues through an Output, throttling each cue on its own against a tick the caller
 * supplies. Each cue maps to a preset, a priority and a minimum gap. Every cue that passes the gap
 * check goes to the UI bus with its volume scaled by the same gain. A null cue or a null output
 * produces no sound.
 */
import dev.branolio.sound.SfxBus;
import dev.branolio.sound.SfxCuePriority;

import java.util.Arrays;

final class UiInteractionSoundService {
    enum Cue {
        SELECTION_MOVE,
        BUTTON_ACTIVATE,
        PANEL_OPEN,
        TAB_SWITCH,
        GEAR_EQUIP,
        GEAR_REMOVE,
        MODIFIER_APPLY,
        NOTIFICATION,
        GUIDED_TOUR,
        COOLDOWN_READY
    }

    interface Output {
        void play(SfxPreset preset, SfxCuePriority priority, SfxBus bus);
    }

    private static final double AUDIBILITY_GAIN = 1.85d;

    private final Output output;
    /**
     * Indexed by cue ordinal. It starts at half of Long.MIN_VALUE so the first play of any cue
     * clears the gap check, where Long.MIN_VALUE itself would overflow in the subtraction.
     */
    private final long[] lastPlayedTick;

    UiInteractionSoundService(Output output) {
        this.output = output;
        this.lastPlayedTick = new long[Cue.values().length];
        Arrays.fill(lastPlayedTick, Long.MIN_VALUE / 2);
    }

    void play(Cue cue, long tick) {
        if (cue == null || output == null) return;
        int minimumGapFrames = minimumGapFrames(cue);
        int index = cue.ordinal();
        // A dropped call leaves the stored tick unchanged; for example, SELECTION_MOVE at tick 10
        // and then 12 gives a gap of 2, below 3, so it is dropped, while tick 13 plays.
        if (tick - lastPlayedTick[index] < minimumGapFrames) return;
        lastPlayedTick[index] = tick;
        output.play(preset(cue).withVolumeScale(AUDIBILITY_GAIN), priority(cue), SfxBus.UI);
    }

    private int minimumGapFrames(Cue cue) {
        return switch (cue) {
            case SELECTION_MOVE, BUTTON_ACTIVATE, TAB_SWITCH -> 3;
            case NOTIFICATION, GUIDED_TOUR, COOLDOWN_READY -> 8;
            default -> 1;
        };
    }

    private SfxCuePriority priority(Cue cue) {
        return switch (cue) {
            case MODIFIER_APPLY, NOTIFICATION, GUIDED_TOUR -> SfxCuePriority.IMPORTANT;
            default -> SfxCuePriority.NORMAL;
        };
    }

    private SfxPreset preset(Cue cue) {
        return switch (cue) {
            case SELECTION_MOVE -> SfxPreset.uiSelectionMove();
            case BUTTON_ACTIVATE -> SfxPreset.uiButtonActivate();
            case PANEL_OPEN -> SfxPreset.uiPanelOpen();
            case TAB_SWITCH -> SfxPreset.uiTabSwitch();
            case GEAR_EQUIP -> SfxPreset.gearEquip();
            case GEAR_REMOVE -> SfxPreset.gearRemove();
            case MODIFIER_APPLY -> SfxPreset.modifierApply();
            case NOTIFICATION -> SfxPreset.notification();
            case GUIDED_TOUR -> SfxPreset.guidedTour();
            case COOLDOWN_READY -> SfxPreset.cooldownReady();
        };
    }
}
