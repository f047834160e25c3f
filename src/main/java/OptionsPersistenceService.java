/*
 * Converts the game's option settings between a flat mutable Model and java.util.Properties
 * key/value text. load starts from a copy of a caller-supplied defaults Model and overwrites a
 * field only when its key is present. It uses private parse helpers that fall back to the default
 * on a missing key or, for numbers, malformed text, then clamps indices and volumes into fixed or
 * caller-given ranges. Some values come from other keys: motion intensity from reducedMotion when
 * its own key is absent, the render backend from openGlEnabled, and the two legacy flags from
 * which coordinate keys exist. toProperties goes the other way with the key names load reads,
 * though it does not write every key load accepts.
 */
import dev.branolio.render.DisplayModePreference;
import dev.branolio.render.RenderBackendMode;
import dev.branolio.render.RenderCacheQuality;
import dev.branolio.render.SoftwareFrameQuality;
import dev.branolio.ui.HudLayoutProfile;
import dev.branolio.ui.InputPromptMode;
import dev.branolio.ui.UiColorScheme;

import java.util.Arrays;
import java.util.Locale;
import java.util.Properties;

/**
 * Converts between persisted option state and the Properties file format.
 */
final class OptionsPersistenceService {
    /** Mutable persisted option model. */
    static final class Model {
        /**
         * load keeps every volume in 0.0 to 1.0, so a stored 1.4 is read back as 1.0.
         */
        double musicVolume;
        double sfxVolume;
        /**
         * May be null; toProperties then omits the key, and load keeps the default's value when
         * the key is absent.
         */
        String audioOutputDevice;
        boolean showEnemyDamageNumbers;
        boolean showPlayerDamageNumbers;
        boolean showShapeRegenNumbers;
        boolean showColorRegenNumbers;
        boolean showDropNameLabels;
        boolean showWorldResourceBars;
        /**
         * These initializers only matter for a Model built with new Model(); load never relies on
         * them because it works from defaults.copy(), which overwrites every field.
         */
        boolean tutorialsEnabled = true;
        boolean reducedMotion;
        /**
         * After load this is in 0 to 2; when the file lacks this key, load derives it from
         * reducedMotion rather than keeping the default's index.
         */
        int motionIntensityIndex = 2;
        boolean highContrast;
        boolean redundantStateCues;
        ColorVisionMode colorVisionMode = ColorVisionMode.STANDARD;
        boolean reducedFlashes;
        boolean screenShakeEnabled = true;
        boolean audioCueCaptions;
        int enemyTelegraphOpacityIndex = 2;
        int friendlyEffectOpacityIndex = 1;
        int damageWarningIntensityIndex = 2;
        int statusAnimationIntensityIndex = 2;
        int combatTextDetailIndex = 1;
        double masterVolume = 1.0;
        double playerFeedbackVolume = 1.0;
        double enemyWarningVolume = 1.0;
        double combatVolume = 1.0;
        double ambientVolume = 1.0;
        double uiVolume = 1.0;
        boolean monoAudio;
        int stereoWidthIndex = 2;
        int dynamicRangeIndex = 1;
        boolean muteWhenUnfocused;
        int worldEffectDensityIndex = 1;
        int cursorSizeIndex = 1;
        int cursorColorIndex;
        int cursorTrailIntensityIndex = 2;
        int combatContrastIndex;
        boolean pauseWhenUnfocused = true;
        boolean holdToRepeatActions = true;
        int controllerDeadzonePercent = 18;
        boolean controllerSwapSticks;
        boolean controllerInvertAimY;
        int notificationDurationIndex = 1;
        boolean notificationSounds = true;
        boolean cooldownReadySounds;
        int minimapZoomIndex = 1;
        int minimapPipScaleIndex = 1;
        InputPromptMode inputPromptMode = InputPromptMode.AUTOMATIC;
        boolean combatLogVisible;
        boolean minimapVisible;
        /**
         * The -1 start values for the HUD coordinates are never clamped or checked by load, so any
         * integer in the file is kept; toProperties writes none of these coordinate keys.
         */
        int combatLogX = -1;
        int combatLogY = -1;
        boolean musicInfoVisible;
        int musicInfoX = -1;
        int musicInfoY = -1;
        boolean mapInfoVisible;
        int mapInfoX = -1;
        int mapInfoY = -1;
        boolean hotkeyBarVisible;
        int hotkeyBarX = -1;
        int hotkeyBarY = -1;
        boolean colorHudVertical;
        int colorHudX = -1;
        int colorHudY = -1;
        boolean hasLegacyHudLayout;
        /**
         * Null is tolerated in memory: toProperties writes a null hudLayout or savedHudLayout as
         * an empty string and a null profile as the default profile's name.
         */
        String hudLayout = "";
        String savedHudLayout = "";
        String hudLayoutProfile = HudLayoutProfile.DEFAULT.name();
        boolean profilerGraphLocked;
        /**
         * Read by load when present but never written by toProperties.
         */
        int profilerGraphX;
        int profilerGraphY;
        boolean profilerGraphVisible;
        boolean hasLegacyProfilerGraphPosition;
        int displayResolutionIndex;
        DisplayModePreference displayMode = DisplayModePreference.WINDOWED;
        RenderBackendMode renderBackend = RenderBackendMode.OPENGL;
        JvmMemoryLimit jvmMemoryLimit = JvmMemoryLimit.AUTOMATIC;
        RenderCacheQuality renderCacheQuality = RenderCacheQuality.NATIVE;
        SoftwareFrameQuality softwareFrameQuality = SoftwareFrameQuality.BALANCED;
        int fullscreenMonitorIndex;
        int uiScaleIndex;
        int textScaleIndex = 1;
        UiColorScheme colorScheme = UiColorScheme.PRISMATIC_ARCADE;
        /**
         * load always sets this to 1 once it has decided whether to apply controller defaults, and
         * toProperties writes it, so a file saved after a load no longer triggers that step.
         */
        int controllerDefaultsVersion = 1;
        /**
         * Parallel arrays indexed by binding slot. load and toProperties both walk keyBindings'
         * length and index alternateKeyBindings with the same number, so the alternate array must
         * be at least as long or an ArrayIndexOutOfBoundsException follows.
         */
        int[] keyBindings = new int[0];
        int[] alternateKeyBindings = new int[0];

        /**
         * Strings and enum constants are shared with the source, which is harmless since they are
         * immutable. Both binding arrays are duplicated, so load can write into the copy's arrays
         * without changing the defaults passed in. A null binding array would throw
         * NullPointerException here.
         */
        Model copy() {
            final Model copy = new Model();
            copy.musicVolume = musicVolume;
            copy.sfxVolume = sfxVolume;
            copy.audioOutputDevice = audioOutputDevice;
            copy.showEnemyDamageNumbers = showEnemyDamageNumbers;
            copy.showPlayerDamageNumbers = showPlayerDamageNumbers;
            copy.showShapeRegenNumbers = showShapeRegenNumbers;
            copy.showColorRegenNumbers = showColorRegenNumbers;
            copy.showDropNameLabels = showDropNameLabels;
            copy.showWorldResourceBars = showWorldResourceBars;
            copy.tutorialsEnabled = tutorialsEnabled;
            copy.reducedMotion = reducedMotion;
            copy.motionIntensityIndex = motionIntensityIndex;
            copy.highContrast = highContrast;
            copy.redundantStateCues = redundantStateCues;
            copy.colorVisionMode = colorVisionMode;
            copy.reducedFlashes = reducedFlashes;
            copy.screenShakeEnabled = screenShakeEnabled;
            copy.audioCueCaptions = audioCueCaptions;
            copy.enemyTelegraphOpacityIndex = enemyTelegraphOpacityIndex;
            copy.friendlyEffectOpacityIndex = friendlyEffectOpacityIndex;
            copy.damageWarningIntensityIndex = damageWarningIntensityIndex;
            copy.statusAnimationIntensityIndex = statusAnimationIntensityIndex;
            copy.combatTextDetailIndex = combatTextDetailIndex;
            copy.masterVolume = masterVolume;
            copy.playerFeedbackVolume = playerFeedbackVolume;
            copy.enemyWarningVolume = enemyWarningVolume;
            copy.combatVolume = combatVolume;
            copy.ambientVolume = ambientVolume;
            copy.uiVolume = uiVolume;
            copy.monoAudio = monoAudio;
            copy.stereoWidthIndex = stereoWidthIndex;
            copy.dynamicRangeIndex = dynamicRangeIndex;
            copy.muteWhenUnfocused = muteWhenUnfocused;
            copy.worldEffectDensityIndex = worldEffectDensityIndex;
            copy.cursorSizeIndex = cursorSizeIndex;
            copy.cursorColorIndex = cursorColorIndex;
            copy.cursorTrailIntensityIndex = cursorTrailIntensityIndex;
            copy.combatContrastIndex = combatContrastIndex;
            copy.pauseWhenUnfocused = pauseWhenUnfocused;
            copy.holdToRepeatActions = holdToRepeatActions;
            copy.controllerDeadzonePercent = controllerDeadzonePercent;
            copy.controllerSwapSticks = controllerSwapSticks;
            copy.controllerInvertAimY = controllerInvertAimY;
            copy.notificationDurationIndex = notificationDurationIndex;
            copy.notificationSounds = notificationSounds;
            copy.cooldownReadySounds = cooldownReadySounds;
            copy.minimapZoomIndex = minimapZoomIndex;
            copy.minimapPipScaleIndex = minimapPipScaleIndex;
            copy.inputPromptMode = inputPromptMode;
            copy.combatLogVisible = combatLogVisible;
            copy.minimapVisible = minimapVisible;
            copy.combatLogX = combatLogX;
            copy.combatLogY = combatLogY;
            copy.musicInfoVisible = musicInfoVisible;
            copy.musicInfoX = musicInfoX;
            copy.musicInfoY = musicInfoY;
            copy.mapInfoVisible = mapInfoVisible;
            copy.mapInfoX = mapInfoX;
            copy.mapInfoY = mapInfoY;
            copy.hotkeyBarVisible = hotkeyBarVisible;
            copy.hotkeyBarX = hotkeyBarX;
            copy.hotkeyBarY = hotkeyBarY;
            copy.colorHudVertical = colorHudVertical;
            copy.colorHudX = colorHudX;
            copy.colorHudY = colorHudY;
            copy.hasLegacyHudLayout = hasLegacyHudLayout;
            copy.hudLayout = hudLayout;
            copy.savedHudLayout = savedHudLayout;
            copy.hudLayoutProfile = hudLayoutProfile;
            copy.profilerGraphLocked = profilerGraphLocked;
            copy.profilerGraphX = profilerGraphX;
            copy.profilerGraphY = profilerGraphY;
            copy.profilerGraphVisible = profilerGraphVisible;
            copy.hasLegacyProfilerGraphPosition = hasLegacyProfilerGraphPosition;
            copy.displayResolutionIndex = displayResolutionIndex;
            copy.displayMode = displayMode;
            copy.renderBackend = renderBackend;
            copy.jvmMemoryLimit = jvmMemoryLimit;
            copy.renderCacheQuality = renderCacheQuality;
            copy.softwareFrameQuality = softwareFrameQuality;
            copy.fullscreenMonitorIndex = fullscreenMonitorIndex;
            copy.uiScaleIndex = uiScaleIndex;
            copy.textScaleIndex = textScaleIndex;
            copy.colorScheme = colorScheme;
            copy.controllerDefaultsVersion = controllerDefaultsVersion;
            copy.keyBindings = Arrays.copyOf(keyBindings, keyBindings.length);
            copy.alternateKeyBindings = Arrays.copyOf(alternateKeyBindings, alternateKeyBindings.length);
            return copy;
        }
    }

    /**
     * Returns a new Model; the caller's defaults object is left untouched. resolutionCount,
     * monitorCount and uiScaleCount bound the matching index fields. clickToMoveBindingIndex must
     * be a valid slot whenever clickToMoveEnabled is true and that slot has no keyBinding entry.
     * Keys this method does not ask for are ignored.
     */
    Model load(final Properties properties, final Model defaults, final int resolutionCount, final int monitorCount,
            final int uiScaleCount, final int clickToMoveBindingIndex, final int clickToMoveBinding) {
        // Working from a copy makes every later loaded.x fallback the default's value and lets the
        // binding arrays be written in place.
        final Model loaded = defaults.copy();
        loaded.musicVolume = parseDouble(properties, "musicVolume", loaded.musicVolume, 0.0, 1.0);
        loaded.sfxVolume = parseDouble(properties, "sfxVolume", loaded.sfxVolume, 0.0, 1.0);
        // Any stored string, including an empty one, replaces the default with no validation.
        loaded.audioOutputDevice = properties.getProperty("audioOutputDevice", loaded.audioOutputDevice);
        // parseBoolean uses the default only when the key is absent; text other than a
        // case-insensitive true, such as yes or 1, gives false.
        loaded.showEnemyDamageNumbers = parseBoolean(properties, "showEnemyDamageNumbers", loaded.showEnemyDamageNumbers);
        loaded.showPlayerDamageNumbers = parseBoolean(properties, "showPlayerDamageNumbers", loaded.showPlayerDamageNumbers);
        loaded.showShapeRegenNumbers = parseBoolean(properties, "showShapeRegenNumbers", loaded.showShapeRegenNumbers);
        loaded.showColorRegenNumbers = parseBoolean(properties, "showColorRegenNumbers", loaded.showColorRegenNumbers);
        loaded.showDropNameLabels = parseBoolean(properties, "showDropNameLabels", loaded.showDropNameLabels);
        loaded.showWorldResourceBars = parseBoolean(properties, "showWorldResourceBars", loaded.showWorldResourceBars);
        loaded.tutorialsEnabled = parseBoolean(properties, "tutorialsEnabled", loaded.tutorialsEnabled);
        loaded.reducedMotion = parseBoolean(properties, "reducedMotion", loaded.reducedMotion);
        // Must come after reducedMotion is read. A file with reducedMotion=true and no
        // motionIntensityIndex yields 1; with neither key, the default's reducedMotion decides. A
        // present but malformed index falls back to the default's index and is then clamped to 0
        // to 2.
        loaded.motionIntensityIndex = properties.containsKey("motionIntensityIndex")
                ? clamp(parseInt(properties, "motionIntensityIndex", loaded.motionIntensityIndex), 0, 2)
                : loaded.reducedMotion ? 1 : 2;
        loaded.highContrast = parseBoolean(properties, "highContrast", loaded.highContrast);
        loaded.redundantStateCues = parseBoolean(properties, "redundantStateCues", loaded.redundantStateCues);
        // The stored name, or the default's name when absent, goes through ColorVisionMode.parse,
        // which decides how unknown text is handled.
        loaded.colorVisionMode = ColorVisionMode
                .parse(properties.getProperty("colorVisionMode", loaded.colorVisionMode.name()));
        loaded.reducedFlashes = parseBoolean(properties, "reducedFlashes", loaded.reducedFlashes);
        loaded.screenShakeEnabled = parseBoolean(properties, "screenShakeEnabled", loaded.screenShakeEnabled);
        loaded.audioCueCaptions = parseBoolean(properties, "audioCueCaptions", loaded.audioCueCaptions);
        // Each of these 0 to 2 indices is parsed with the default as fallback and then clamped: a
        // stored 7 becomes 2 and -1 becomes 0.
        loaded.enemyTelegraphOpacityIndex = clamp(
                parseInt(properties, "enemyTelegraphOpacityIndex", loaded.enemyTelegraphOpacityIndex), 0, 2);
        loaded.friendlyEffectOpacityIndex = clamp(
                parseInt(properties, "friendlyEffectOpacityIndex", loaded.friendlyEffectOpacityIndex), 0, 2);
        loaded.damageWarningIntensityIndex = clamp(
                parseInt(properties, "damageWarningIntensityIndex", loaded.damageWarningIntensityIndex), 0, 2);
        loaded.statusAnimationIntensityIndex = clamp(
                parseInt(properties, "statusAnimationIntensityIndex", loaded.statusAnimationIntensityIndex), 0, 2);
        loaded.combatTextDetailIndex = clamp(parseInt(properties, "combatTextDetailIndex", loaded.combatTextDetailIndex), 0, 2);
        loaded.masterVolume = parseDouble(properties, "masterVolume", loaded.masterVolume, 0.0, 1.0);
        loaded.playerFeedbackVolume = parseDouble(properties, "playerFeedbackVolume", loaded.playerFeedbackVolume, 0.0, 1.0);
        loaded.enemyWarningVolume = parseDouble(properties, "enemyWarningVolume", loaded.enemyWarningVolume, 0.0, 1.0);
        loaded.combatVolume = parseDouble(properties, "combatVolume", loaded.combatVolume, 0.0, 1.0);
        loaded.ambientVolume = parseDouble(properties, "ambientVolume", loaded.ambientVolume, 0.0, 1.0);
        loaded.uiVolume = parseDouble(properties, "uiVolume", loaded.uiVolume, 0.0, 1.0);
        loaded.monoAudio = parseBoolean(properties, "monoAudio", loaded.monoAudio);
        loaded.stereoWidthIndex = clamp(parseInt(properties, "stereoWidthIndex", loaded.stereoWidthIndex), 0, 2);
        loaded.dynamicRangeIndex = clamp(parseInt(properties, "dynamicRangeIndex", loaded.dynamicRangeIndex), 0, 2);
        loaded.muteWhenUnfocused = parseBoolean(properties, "muteWhenUnfocused", loaded.muteWhenUnfocused);
        loaded.worldEffectDensityIndex = clamp(
                parseInt(properties, "worldEffectDensityIndex", loaded.worldEffectDensityIndex), 0, 2);
        // Cursor size and color allow four steps, 0 to 3, unlike most indices here.
        loaded.cursorSizeIndex = clamp(parseInt(properties, "cursorSizeIndex", loaded.cursorSizeIndex), 0, 3);
        loaded.cursorColorIndex = clamp(parseInt(properties, "cursorColorIndex", loaded.cursorColorIndex), 0, 3);
        loaded.cursorTrailIntensityIndex = clamp(
                parseInt(properties, "cursorTrailIntensityIndex", loaded.cursorTrailIntensityIndex), 0, 2);
        loaded.combatContrastIndex = clamp(parseInt(properties, "combatContrastIndex", loaded.combatContrastIndex), 0, 2);
        loaded.pauseWhenUnfocused = parseBoolean(properties, "pauseWhenUnfocused", loaded.pauseWhenUnfocused);
        // A stored 5 becomes 18 and 95 becomes 80; a malformed value falls back to the default,
        // which is clamped as well.
        loaded.controllerDeadzonePercent = clamp(
                parseInt(properties, "controllerDeadzonePercent", loaded.controllerDeadzonePercent), 18, 80);
        // These two ignore the defaults and fall back to false when the key is absent.
        loaded.controllerSwapSticks = parseBoolean(properties, "controllerSwapSticks", false);
        loaded.controllerInvertAimY = parseBoolean(properties, "controllerInvertAimY", false);
        loaded.holdToRepeatActions = parseBoolean(properties, "holdToRepeatActions", loaded.holdToRepeatActions);
        // Notification duration also has four steps, 0 to 3.
        loaded.notificationDurationIndex = clamp(
                parseInt(properties, "notificationDurationIndex", loaded.notificationDurationIndex), 0, 3);
        loaded.notificationSounds = parseBoolean(properties, "notificationSounds", loaded.notificationSounds);
        loaded.cooldownReadySounds = parseBoolean(properties, "cooldownReadySounds", loaded.cooldownReadySounds);
        loaded.minimapZoomIndex = clamp(parseInt(properties, "minimapZoomIndex", loaded.minimapZoomIndex), 0, 2);
        loaded.minimapPipScaleIndex = clamp(
                parseInt(properties, "minimapPipScaleIndex", loaded.minimapPipScaleIndex), 0, 2);
        // As with colorVisionMode, unknown text is left to InputPromptMode.parse.
        loaded.inputPromptMode = InputPromptMode.parse(properties.getProperty(
                "inputPromptMode", loaded.inputPromptMode.name()));
        loaded.combatLogVisible = parseBoolean(properties, "combatLogVisible", loaded.combatLogVisible);
        loaded.minimapVisible = parseBoolean(properties, "minimapVisible", loaded.minimapVisible);
        // Coordinates are taken as stored with no clamping; malformed text falls back to the
        // default, -1 for a fresh Model.
        loaded.combatLogX = parseInt(properties, "combatLogX", loaded.combatLogX);
        loaded.combatLogY = parseInt(properties, "combatLogY", loaded.combatLogY);
        loaded.musicInfoVisible = parseBoolean(properties, "musicInfoVisible", loaded.musicInfoVisible);
        loaded.musicInfoX = parseInt(properties, "musicInfoX", loaded.musicInfoX);
        loaded.musicInfoY = parseInt(properties, "musicInfoY", loaded.musicInfoY);
        loaded.mapInfoVisible = parseBoolean(properties, "mapInfoVisible", loaded.mapInfoVisible);
        loaded.mapInfoX = parseInt(properties, "mapInfoX", loaded.mapInfoX);
        loaded.mapInfoY = parseInt(properties, "mapInfoY", loaded.mapInfoY);
        loaded.hotkeyBarVisible = parseBoolean(properties, "hotkeyBarVisible", loaded.hotkeyBarVisible);
        loaded.hotkeyBarX = parseInt(properties, "hotkeyBarX", loaded.hotkeyBarX);
        loaded.hotkeyBarY = parseInt(properties, "hotkeyBarY", loaded.hotkeyBarY);
        loaded.colorHudVertical = parseBoolean(properties, "colorHudVertical", loaded.colorHudVertical);
        loaded.colorHudX = parseInt(properties, "colorHudX", loaded.colorHudX);
        loaded.colorHudY = parseInt(properties, "colorHudY", loaded.colorHudY);
        // Set from key presence, not from a value: true when any per-widget X coordinate or
        // colorHudVertical key exists. toProperties writes none of those keys, so a file saved by
        // this class reloads with this false.
        loaded.hasLegacyHudLayout = properties.containsKey("combatLogX") || properties.containsKey("musicInfoX")
                || properties.containsKey("mapInfoX") || properties.containsKey("hotkeyBarX")
                || properties.containsKey("colorHudX") || properties.containsKey("colorHudVertical");
        // HUD layout strings are copied verbatim; their contents are not parsed here.
        loaded.hudLayout = properties.getProperty("hudLayout", loaded.hudLayout);
        loaded.savedHudLayout = properties.getProperty("savedHudLayout", loaded.savedHudLayout);
        loaded.hudLayoutProfile = properties.getProperty("hudLayoutProfile", loaded.hudLayoutProfile);
        loaded.profilerGraphLocked = parseBoolean(properties, "profilerGraphLocked", loaded.profilerGraphLocked);
        loaded.profilerGraphX = parseInt(properties, "profilerGraphX", loaded.profilerGraphX);
        loaded.profilerGraphY = parseInt(properties, "profilerGraphY", loaded.profilerGraphY);
        loaded.profilerGraphVisible = parseBoolean(properties, "profilerGraphVisible", loaded.profilerGraphVisible);
        // True only when both keys exist; a file holding just one gives false even though that one
        // coordinate is still read above. toProperties writes neither, so a saved file reloads
        // with false.
        loaded.hasLegacyProfilerGraphPosition = properties.containsKey("profilerGraphX")
                && properties.containsKey("profilerGraphY");
        // Math.max guards an empty count: with resolutionCount 0 the range collapses to 0 to 0 and
        // the index becomes 0. With 5 resolutions a stored 7 becomes 4.
        loaded.displayResolutionIndex = clamp(
                parseInt(properties, "displayResolutionIndex", loaded.displayResolutionIndex), 0,
                Math.max(0, resolutionCount - 1));

        // fullscreenEnabled is not a Model field; it is read only to feed displayMode parsing and
        // defaults to false.
        final boolean fullscreenEnabled = parseBoolean(properties, "fullscreenEnabled", false);
        // The defaults' displayMode is not consulted: the raw displayMode value, null when absent,
        // and the flag go straight to DisplayModePreference.parse.
        loaded.displayMode = DisplayModePreference.parse(properties.getProperty("displayMode"), fullscreenEnabled);
        // Precedence: a renderBackend key wins and is parsed with the default backend as fallback;
        // without it an openGlEnabled key is translated; with neither key the default backend
        // stays.
        final String renderBackendValue = properties.getProperty("renderBackend");
        if (renderBackendValue != null) {
            loaded.renderBackend = RenderBackendMode.parse(renderBackendValue, loaded.renderBackend);
        } else if (properties.containsKey("openGlEnabled")) {
            // Example: openGlEnabled=false gives DIRECT3D when os.name contains win and SOFTWARE
            // otherwise; any text parseBoolean reads as true gives OPENGL.
            loaded.renderBackend = parseBoolean(properties, "openGlEnabled", true)
                    ? RenderBackendMode.OPENGL
                    : isWindows() ? RenderBackendMode.DIRECT3D : RenderBackendMode.SOFTWARE;
        }
        // These enums and colorScheme below are parsed from the raw value, null when the key is
        // absent, without passing the default, so the defaults' values for them are not used.
        loaded.jvmMemoryLimit = JvmMemoryLimit.parse(properties.getProperty("jvmMemoryLimit"));
        loaded.renderCacheQuality = RenderCacheQuality.parse(properties.getProperty("renderCacheQuality"));
        loaded.softwareFrameQuality = SoftwareFrameQuality.parse(properties.getProperty("softwareFrameQuality"));
        // Same guarded clamping as the resolution index: with 2 monitors a stored 3 becomes 1, and
        // with 0 monitors the index becomes 0.
        loaded.fullscreenMonitorIndex = clamp(
                parseInt(properties, "fullscreenMonitorIndex", loaded.fullscreenMonitorIndex), 0,
                Math.max(0, monitorCount - 1));
        loaded.uiScaleIndex = clamp(parseInt(properties, "uiScaleIndex", loaded.uiScaleIndex), 0,
                Math.max(0, uiScaleCount - 1));
        loaded.colorScheme = UiColorScheme.parse(properties.getProperty("colorScheme"));
        // Text scale has four steps, 0 to 3.
        loaded.textScaleIndex = clamp(parseInt(properties, "textScaleIndex", loaded.textScaleIndex), 0, 3);

        // Reads keyBinding.n and alternateKeyBinding.n for n from 0 to the defaults' length minus
        // one; keys past that length are ignored and missing or malformed ones keep the default.
        for (int index = 0; index < loaded.keyBindings.length; index++) {
            loaded.keyBindings[index] = parseInt(properties, "keyBinding." + index, loaded.keyBindings[index]);
            loaded.alternateKeyBindings[index] = parseInt(
                    properties, "alternateKeyBinding." + index, loaded.alternateKeyBindings[index]);
        }
        // A file without controllerDefaultsVersion has both binding arrays handed to
        // ControllerBindingProfile.applyMissing after its own bindings are read, so that call sees
        // the loaded values.
        if (!properties.containsKey("controllerDefaultsVersion")) {
            ControllerBindingProfile.applyMissing(loaded.keyBindings, loaded.alternateKeyBindings);
        }
        // Forced to 1 whatever the file said; because toProperties writes it, the next load of a
        // saved file skips applyMissing.
        loaded.controllerDefaultsVersion = 1;
        // Runs last, so it overrides both the default and anything applyMissing placed in that
        // slot. An explicit keyBinding entry for the slot always wins; otherwise
        // clickToMoveEnabled=true puts clickToMoveBinding into the slot.
        if (!properties.containsKey("keyBinding." + clickToMoveBindingIndex)
                && parseBoolean(properties, "clickToMoveEnabled", false)) {
            loaded.keyBindings[clickToMoveBindingIndex] = clickToMoveBinding;
        }
        return loaded;
    }

    /**
     * Writes each stored field under the key load reads for it. Enum fields must be non-null
     * because name() is called on them. The two legacy flags are not written since load derives
     * them, and the HUD and profiler coordinates and colorHudVertical are not written either.
     */
    Properties toProperties(final Model model) {
        final Properties properties = new Properties();
        // String.valueOf writes doubles as text like 1.0 or 0.75, which Double.parseDouble in load
        // reads back.
        properties.setProperty("musicVolume", String.valueOf(model.musicVolume));
        properties.setProperty("sfxVolume", String.valueOf(model.sfxVolume));
        // Omitting the key for null lets load keep whatever default device it is given.
        if (model.audioOutputDevice != null) {
            properties.setProperty("audioOutputDevice", model.audioOutputDevice);
        }
        properties.setProperty("showEnemyDamageNumbers", String.valueOf(model.showEnemyDamageNumbers));
        properties.setProperty("showPlayerDamageNumbers", String.valueOf(model.showPlayerDamageNumbers));
        properties.setProperty("showShapeRegenNumbers", String.valueOf(model.showShapeRegenNumbers));
        properties.setProperty("showColorRegenNumbers", String.valueOf(model.showColorRegenNumbers));
        properties.setProperty("showDropNameLabels", String.valueOf(model.showDropNameLabels));
        properties.setProperty("showWorldResourceBars", String.valueOf(model.showWorldResourceBars));
        properties.setProperty("tutorialsEnabled", String.valueOf(model.tutorialsEnabled));
        properties.setProperty("reducedMotion", String.valueOf(model.reducedMotion));
        properties.setProperty("motionIntensityIndex", String.valueOf(model.motionIntensityIndex));
        properties.setProperty("highContrast", String.valueOf(model.highContrast));
        properties.setProperty("redundantStateCues", String.valueOf(model.redundantStateCues));
        properties.setProperty("colorVisionMode", model.colorVisionMode.name());
        properties.setProperty("reducedFlashes", String.valueOf(model.reducedFlashes));
        properties.setProperty("screenShakeEnabled", String.valueOf(model.screenShakeEnabled));
        properties.setProperty("audioCueCaptions", String.valueOf(model.audioCueCaptions));
        properties.setProperty("enemyTelegraphOpacityIndex", String.valueOf(model.enemyTelegraphOpacityIndex));
        properties.setProperty("friendlyEffectOpacityIndex", String.valueOf(model.friendlyEffectOpacityIndex));
        properties.setProperty("damageWarningIntensityIndex", String.valueOf(model.damageWarningIntensityIndex));
        properties.setProperty("statusAnimationIntensityIndex", String.valueOf(model.statusAnimationIntensityIndex));
        properties.setProperty("combatTextDetailIndex", String.valueOf(model.combatTextDetailIndex));
        properties.setProperty("masterVolume", String.valueOf(model.masterVolume));
        properties.setProperty("playerFeedbackVolume", String.valueOf(model.playerFeedbackVolume));
        properties.setProperty("enemyWarningVolume", String.valueOf(model.enemyWarningVolume));
        properties.setProperty("combatVolume", String.valueOf(model.combatVolume));
        properties.setProperty("ambientVolume", String.valueOf(model.ambientVolume));
        properties.setProperty("uiVolume", String.valueOf(model.uiVolume));
        properties.setProperty("monoAudio", String.valueOf(model.monoAudio));
        properties.setProperty("stereoWidthIndex", String.valueOf(model.stereoWidthIndex));
        properties.setProperty("dynamicRangeIndex", String.valueOf(model.dynamicRangeIndex));
        properties.setProperty("muteWhenUnfocused", String.valueOf(model.muteWhenUnfocused));
        properties.setProperty("worldEffectDensityIndex", String.valueOf(model.worldEffectDensityIndex));
        properties.setProperty("cursorSizeIndex", String.valueOf(model.cursorSizeIndex));
        properties.setProperty("cursorColorIndex", String.valueOf(model.cursorColorIndex));
        properties.setProperty("cursorTrailIntensityIndex", String.valueOf(model.cursorTrailIntensityIndex));
        properties.setProperty("combatContrastIndex", String.valueOf(model.combatContrastIndex));
        properties.setProperty("pauseWhenUnfocused", String.valueOf(model.pauseWhenUnfocused));
        properties.setProperty("controllerDeadzonePercent", String.valueOf(model.controllerDeadzonePercent));
        properties.setProperty("controllerSwapSticks", String.valueOf(model.controllerSwapSticks));
        properties.setProperty("controllerInvertAimY", String.valueOf(model.controllerInvertAimY));
        properties.setProperty("holdToRepeatActions", String.valueOf(model.holdToRepeatActions));
        properties.setProperty("notificationDurationIndex", String.valueOf(model.notificationDurationIndex));
        properties.setProperty("notificationSounds", String.valueOf(model.notificationSounds));
        properties.setProperty("cooldownReadySounds", String.valueOf(model.cooldownReadySounds));
        properties.setProperty("minimapZoomIndex", String.valueOf(model.minimapZoomIndex));
        properties.setProperty("minimapPipScaleIndex", String.valueOf(model.minimapPipScaleIndex));
        properties.setProperty("inputPromptMode", model.inputPromptMode.name());
        properties.setProperty("combatLogVisible", String.valueOf(model.combatLogVisible));
        properties.setProperty("minimapVisible", String.valueOf(model.minimapVisible));
        properties.setProperty("musicInfoVisible", String.valueOf(model.musicInfoVisible));
        properties.setProperty("mapInfoVisible", String.valueOf(model.mapInfoVisible));
        properties.setProperty("hotkeyBarVisible", String.valueOf(model.hotkeyBarVisible));
        properties.setProperty("hudLayout", model.hudLayout == null ? "" : model.hudLayout);
        properties.setProperty("savedHudLayout", model.savedHudLayout == null ? "" : model.savedHudLayout);
        properties.setProperty("hudLayoutProfile", model.hudLayoutProfile == null
                ? HudLayoutProfile.DEFAULT.name()
                : model.hudLayoutProfile);
        properties.setProperty("profilerGraphLocked", String.valueOf(model.profilerGraphLocked));
        properties.setProperty("profilerGraphVisible", String.valueOf(model.profilerGraphVisible));
        properties.setProperty("displayResolutionIndex", String.valueOf(model.displayResolutionIndex));
        properties.setProperty("displayMode", model.displayMode.name());
        // fullscreenEnabled is derived from displayMode.coversMonitor() and written next to
        // displayMode, so the file carries both values load passes to DisplayModePreference.parse.
        properties.setProperty("fullscreenEnabled", String.valueOf(model.displayMode.coversMonitor()));
        properties.setProperty("renderBackend", model.renderBackend.name());
        properties.setProperty("jvmMemoryLimit", model.jvmMemoryLimit.name());
        properties.setProperty("renderCacheQuality", model.renderCacheQuality.name());
        properties.setProperty("softwareFrameQuality", model.softwareFrameQuality.name());
        properties.setProperty("fullscreenMonitorIndex", String.valueOf(model.fullscreenMonitorIndex));
        properties.setProperty("uiScaleIndex", String.valueOf(model.uiScaleIndex));
        properties.setProperty("colorScheme", model.colorScheme.name());
        properties.setProperty("textScaleIndex", String.valueOf(model.textScaleIndex));
        // Writing the version marks the file as already given controller defaults, so load will
        // not call applyMissing for it.
        properties.setProperty("controllerDefaultsVersion", String.valueOf(model.controllerDefaultsVersion));
        // One pair of keys per slot, numbered from 0; alternateKeyBindings must be at least as
        // long as keyBindings.
        for (int index = 0; index < model.keyBindings.length; index++) {
            properties.setProperty("keyBinding." + index, String.valueOf(model.keyBindings[index]));
            properties.setProperty("alternateKeyBinding." + index, String.valueOf(model.alternateKeyBindings[index]));
        }
        return properties;
    }

    /**
     * Only a missing key yields the default; present text is decided by Boolean.parseBoolean, so
     * an empty value gives false.
     */
    private static boolean parseBoolean(final Properties properties, final String key, final boolean defaultValue) {
        final String property = properties.getProperty(key);
        return property == null ? defaultValue : Boolean.parseBoolean(property);
    }

    /**
     * For an absent key the default is turned into text and parsed back, which returns it
     * unchanged. Malformed text such as 12px, an empty value or a number beyond int range throws
     * NumberFormatException and also returns the default. No range check happens here; callers
     * clamp where needed.
     */
    private static int parseInt(final Properties properties, final String key, final int defaultValue) {
        try {
            return Integer.parseInt(properties.getProperty(key, String.valueOf(defaultValue)));
        } catch (final NumberFormatException ignored) {
            return defaultValue;
        }
    }

    /**
     * For an absent key the default is stringified, parsed and clamped too, so a default outside
     * min to max is pulled into range; malformed text returns the default unclamped. With 0.0 to
     * 1.0: 1.5 gives 1.0, -0.2 gives 0.0, loud gives the default.
     */
    private static double parseDouble(final Properties properties, final String key,
            final double defaultValue, final double min, final double max) {
        try {
            final double value = Double.parseDouble(properties.getProperty(key, String.valueOf(defaultValue)));
            return Math.max(min, Math.min(max, value));
        } catch (final NumberFormatException ignored) {
            return defaultValue;
        }
    }

    private static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
    }

    /**
     * Assumes min is at most max; callers ensure this with Math.max(0, count - 1) for counted
     * upper bounds. Example: clamp(7, 0, 4) gives 4 and clamp(-3, 0, 2) gives 0.
     */
    private static int clamp(final int value, final int min, final int max) {
        return Math.max(min, Math.min(max, value));
    }
}
