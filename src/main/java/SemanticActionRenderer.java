/**
 * Drawing rules shared by the semantic action entity renderers.
 */
final class SemanticActionRenderer {
    private SemanticActionRenderer() {
    }

    /**
     * Culls one drawn point against the camera view; renderers pass a radius of 0 for single
     * particles.
     */
    interface Visibility extends WorldVisibility {
    }

    /**
     * A field prefers a particle area when its recipe named a particle style or it already carries
     * a laid-out particle area, so its interior is drawn as particles instead of a filled shape.
     * Blank, "none" and the snapshot placeholder "default" name no style.
     */
    static boolean prefersParticleArea(SemanticActionEntity entity) {
        if (entity == null) {
            return false;
        }
        // A laid-out particle area wins whatever the factory name says, "none" included.
        if (entity.areaParticleCount > 0) {
            return true;
        }
        String particles = entity.particleFactory;
        // The name is compared untrimmed and without case, so "None" names no style.
        return particles != null && !particles.isBlank()
                && !"none".equalsIgnoreCase(particles) && !"default".equalsIgnoreCase(particles);
    }
}
