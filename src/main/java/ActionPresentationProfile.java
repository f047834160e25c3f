/**
 * How a player's body performs an action: the gesture, the wind-up frames before release, the
 * recovery frames after it, and how strongly the pose deforms.
 */
record ActionPresentationProfile(
        Gesture gesture,
        int anticipationFrames,
        int recoveryFrames,
        double intensity
) {
    enum Gesture {
        THRUST, PROJECT, EMANATE, INSCRIBE, ASSEMBLE, CONSTRUCT, SLAM, ATTUNE, TRAVERSE
    }

    /**
     * Only a missing gesture is rejected. Bad numbers are clamped instead, so -3 frames become 0.
     */
    ActionPresentationProfile {
        if (gesture == null) {
            throw new IllegalArgumentException("Presentation gesture is required.");
        }
        // Negative frame counts would make the timeline end before it starts; a non-finite
        // intensity would poison every pose.
        anticipationFrames = Math.max(0, anticipationFrames);
        recoveryFrames = Math.max(0, recoveryFrames);
        // NaN, both infinities and negative intensities all become 0.0.
        intensity = Double.isFinite(intensity) ? Math.max(0.0, intensity) : 0.0;
    }
}
