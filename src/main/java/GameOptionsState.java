/*
 * Mutable holder for player settings, each field initialized to its default and read or written
 * directly. Integer fields named `Index` are positions in option lists, while volumes are doubles
 * that all start at 1.0. Booleans and ints without an initializer start as false and 0 per Java
 * defaults. The render backend default is computed by `RenderBackendPreference.preferredBackend()`
 * each time an instance is created.
 */
import dev.branolio.render.DisplayModePreference;
import dev.branolio.render.RenderBackendMode;
import dev.branolio.render.RenderCacheQuality;
import dev.branolio.render.SoftwareFrameQuality;
import dev.branolio.ui.InputPromptMode;
import dev.branolio.ui.UiColorScheme;

final class GameOptionsState {
	boolean showEnemyDamageNumbers = true;
	boolean showPlayerDamageNumbers = true;
	boolean showShapeRegenNumbers = true;
	boolean showColorRegenNumbers = true;
	boolean showDropNameLabels = true;
	/**
	 * No initializer, so world resource bars start hidden.
	 */
	boolean showWorldResourceBars;
	boolean tutorialsEnabled = true;
	boolean reducedMotion;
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
	/**
	 * Starts at index 0, the first cursor color option.
	 */
	int cursorColorIndex;
	int cursorTrailIntensityIndex = 2;
	int combatContrastIndex;
	boolean pauseWhenUnfocused = true;
	boolean holdToRepeatActions = true;
	/**
	 * Stick deadzone as a whole percentage, default 18.
	 */
	int controllerDeadzonePercent = 18;
	boolean controllerSwapSticks;
	boolean controllerInvertAimY;
	int notificationDurationIndex = 1;
	boolean notificationSounds = true;
	boolean cooldownReadySounds;
	int minimapZoomIndex = 1;
	int minimapPipScaleIndex = 1;
	InputPromptMode inputPromptMode = InputPromptMode.AUTOMATIC;
	/**
	 * Evaluated once per new instance, not on later reads.
	 */
	RenderBackendMode renderBackend = RenderBackendPreference.preferredBackend();
	JvmMemoryLimit jvmMemoryLimit = JvmMemoryLimit.AUTOMATIC;
	RenderCacheQuality renderCacheQuality = RenderCacheQuality.NATIVE;
	SoftwareFrameQuality softwareFrameQuality = SoftwareFrameQuality.BALANCED;
	int displayResolutionIndex;
	DisplayModePreference displayMode = DisplayModePreference.WINDOWED;
	int fullscreenMonitorIndex;
	int uiScaleIndex = 2;
	int textScaleIndex = 1;
	UiColorScheme colorScheme = UiColorScheme.PRISMATIC_ARCADE;
}
