/*
 * Chooses completed-map accent and panel colours only when the reward is taken and no trial lock
 * applies. Otherwise the caller's incomplete colours pass through.
 */
import java.awt.Color;

final class MapCompletionHudStyle {
	private static final Color COMPLETE_ACCENT = new Color(132, 231, 188);
	private static final Color COMPLETE_BACKGROUND = new Color(4, 19, 14, 228);

	private MapCompletionHudStyle() {}

	static boolean active(boolean rewardTaken, boolean trialLocked) {
		return rewardTaken && !trialLocked;
	}

	static Color accent(boolean rewardTaken, boolean trialLocked, Color incompleteAccent) {
		// The completed accent goes through the accessibility colour mapping, but the completed
		// background is returned as is.
		return active(rewardTaken, trialLocked)
				? AccessibilitySettings.accessibleColor(COMPLETE_ACCENT)
				: incompleteAccent;
	}

	static Color panelBackground(boolean rewardTaken, boolean trialLocked,
			Color incompleteBackground) {
		return active(rewardTaken, trialLocked) ? COMPLETE_BACKGROUND : incompleteBackground;
	}
}
