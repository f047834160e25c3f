/**
 * Builds the tooltip text for an options-screen setting chosen by its integer index. Most indices
 * pair a title key with a help key, and tip resolves both through Text.t and joins them across a
 * line break. Indices 56 to 58 instead return fixed English sentences that never pass through
 * Text.t. Any index without a case yields null, so callers must treat null as no tooltip.
 */
final class OptionsTooltipService {
    private OptionsTooltipService() {
    }

    /**
     * The index is a position in this table, not a lookup by name. Reordering or inserting
     * settings on the options screen therefore means renumbering these cases so each tooltip stays
     * with its setting. Valid indices run from 0 to 59 with no gaps, and each one maps to a
     * distinct pair of keys that share the same options prefix, with help keys ending in .help.
     */
    static String tooltip(int settingIndex) {
        return switch (settingIndex) {
            case 0 -> tip("options.resolution", "options.resolution.help");
            case 1 -> tip("options.displayMode", "options.displayMode.help");
            case 2 -> tip("options.fullscreenMonitor", "options.fullscreenMonitor.help");
            case 3 -> tip("options.uiScale", "options.uiScale.help");
            case 4 -> tip("options.music", "options.music.help");
            case 5 -> tip("options.sfx", "options.sfx.help");
            case 6 -> tip("options.audioOutput", "options.audioOutput.help");
            case 7 -> tip("options.combatLog", "options.combatLog.help");
            case 8 -> tip("options.musicInfo", "options.musicInfo.help");
            case 9 -> tip("options.mapInfo", "options.mapInfo.help");
            case 10 -> tip("options.hotkeyBar", "options.hotkeyBar.help");
            case 11 -> tip("options.enemyDamage", "options.enemyDamage.help");
            case 12 -> tip("options.playerDamage", "options.playerDamage.help");
            case 13 -> tip("options.shapeRegen", "options.shapeRegen.help");
            case 14 -> tip("options.colorRegen", "options.colorRegen.help");
            case 15 -> tip("options.itemLabels", "options.itemLabels.help");
            case 16 -> tip("options.tutorials", "options.tutorials.help");
            case 17 -> tip("options.textScale", "options.textScale.help");
            case 18 -> tip("options.motionIntensity", "options.motionIntensity.help");
            case 19 -> tip("options.highContrast", "options.highContrast.help");
            case 20 -> tip("options.stateCues", "options.stateCues.help");
            case 21 -> tip("options.colorVision", "options.colorVision.help");
            case 22 -> tip("options.reducedFlashes", "options.reducedFlashes.help");
            case 23 -> tip("options.screenShake", "options.screenShake.help");
            case 24 -> tip("options.audioCaptions", "options.audioCaptions.help");
            case 25 -> tip("options.enemyTelegraphOpacity", "options.enemyTelegraphOpacity.help");
            case 26 -> tip("options.friendlyEffectOpacity", "options.friendlyEffectOpacity.help");
            case 27 -> tip("options.damageWarningIntensity", "options.damageWarningIntensity.help");
            case 28 -> tip("options.statusAnimationIntensity", "options.statusAnimationIntensity.help");
            case 29 -> tip("options.combatTextDetail", "options.combatTextDetail.help");
            case 30 -> tip("options.renderBackend", "options.renderBackend.help");
            case 31 -> tip("options.masterVolume", "options.masterVolume.help");
            case 32 -> tip("options.playerFeedbackVolume", "options.playerFeedbackVolume.help");
            case 33 -> tip("options.enemyWarningVolume", "options.enemyWarningVolume.help");
            case 34 -> tip("options.combatVolume", "options.combatVolume.help");
            case 35 -> tip("options.ambientVolume", "options.ambientVolume.help");
            case 36 -> tip("options.uiVolume", "options.uiVolume.help");
            case 37 -> tip("options.monoAudio", "options.monoAudio.help");
            case 38 -> tip("options.stereoWidth", "options.stereoWidth.help");
            case 39 -> tip("options.dynamicRange", "options.dynamicRange.help");
            case 40 -> tip("options.muteUnfocused", "options.muteUnfocused.help");
            case 41 -> tip("options.worldEffectDensity", "options.worldEffectDensity.help");
            case 42 -> tip("options.cursorSize", "options.cursorSize.help");
            case 43 -> tip("options.cursorColor", "options.cursorColor.help");
            case 44 -> tip("options.cursorTrail", "options.cursorTrail.help");
            case 45 -> tip("options.combatContrast", "options.combatContrast.help");
            case 46 -> tip("options.pauseUnfocused", "options.pauseUnfocused.help");
            case 47 -> tip("options.holdRepeat", "options.holdRepeat.help");
            // These three controller entries are literal strings, so their wording does not follow
            // whatever Text.t returns for the other entries. They also have no separate title
            // line: case 56 puts a title-like phrase before a colon on a single line, and cases 57
            // and 58 are a single sentence or two of help text only.
            case 48 -> tip("options.notificationDuration", "options.notificationDuration.help");
            case 49 -> tip("options.minimapZoom", "options.minimapZoom.help");
            case 50 -> tip("options.minimapPipScale", "options.minimapPipScale.help");
            case 51 -> tip("options.inputPrompts", "options.inputPrompts.help");
            case 52 -> tip("options.worldResourceBars", "options.worldResourceBars.help");
            case 53 -> tip("options.jvmMemory", "options.jvmMemory.help");
            case 54 -> tip("options.renderCache", "options.renderCache.help");
            case 55 -> tip("options.softwareFrame", "options.softwareFrame.help");
            case 56 -> "Controller deadzone: ignore small stick movements to reduce drift. Applies to connected input providers.";
            case 57 -> "Swap the movement and aim axes for left-handed or adapted controllers.";
            case 58 -> "Reverse vertical controller aiming. Keyboard and mouse aiming are unaffected.";
            case 59 -> tip("options.colorScheme", "options.colorScheme.help");
            // Negative indices and anything above 59 land here and return null rather than
            // throwing.
            default -> null;
        };
    }

    /**
     * Both keys are looked up separately and joined with one newline, so the result is always two
     * parts. For example, index 4 gives the text for options.music on the first line and the text
     * for options.music.help on the second.
     */
    private static String tip(String titleKey, String helpKey) {
        return Text.t(titleKey) + "\n" + Text.t(helpKey);
    }
}
