/*
 * Works out how a world-object entity glows by starting from a catalog profile and adjusting it
 * for the entity's shape fill, body size, kinetic mass and awakened state. It then layers
 * status-effect adjustments from StatusLightEmissionService. resolve is the only entry point, and
 * the Emission record clamps every field it receives, so callers always get values in range.
 */
import dev.branolio.render.WorldObjectLightCatalog;
import dev.branolio.ui.UiTheme;

import java.awt.Color;

final class WorldObjectLightEmissionService {
    private WorldObjectLightEmissionService() {
    }

    static Emission resolve(SemanticActionEntity entity, WorldObjectLightCatalog.Profile profile) {
        if (entity == null || profile == null) {
            // Missing input yields a dim default: the null colour is replaced in the record
            // constructor, the radius is the minimum 2, and intensity and flicker are zero.
            return new Emission(null, 2, 0.00, 0.00, false);
        }
        // A non-positive max shape counts as fully intact (ratio 1.0), which avoids dividing by
        // zero.
        double shapeRatio = entity.summonMaxShape <= 0.0
                ? 1.0 : clamp(entity.summonShape / entity.summonMaxShape, 0.0, 1.0);
        // Adds one radius tile per 18 units of broad radius above 22, capped at 2: a radius of 58
        // gives 2, and anything below 40 gives 0.
        int sizeBand = clamp((int) Math.floor((SemanticKineticBodyPose.broadRadius(entity) - 22.0) / 18.0), 0, 2);
        // Mass is floored at 0.8 before the square root; mass 4 gives 1.44, so band 1, and mass 8
        // gives about 2.04, so band 2.
        int massBand = clamp((int) Math.floor(Math.sqrt(Math.max(0.8, entity.kineticMass)) * 0.72), 0, 2);
        int awakenedRadius = entity.worldObjectAwakened ? 2 : 0;
        int radiusTiles = profile.radiusTiles() + sizeBand + massBand + awakenedRadius;
        double massIntensity = Math.min(0.075, Math.log1p(Math.max(0.0, entity.kineticMass)) * 0.028);
        double awakenedIntensity = entity.worldObjectAwakened ? 0.14 : 0.0;
        // A fully shaped entity keeps the profile's full base intensity, while an empty one keeps
        // 62% of it. Mass adds at most 0.075, and being awakened adds 0.14.
        double intensity = profile.intensity() * (0.62 + shapeRatio * 0.38) + massIntensity + awakenedIntensity;
        java.awt.Color secondary = entity.secondaryColor == null ? profile.color() : entity.secondaryColor;
        java.awt.Color color = UiTheme.mix(profile.color(), secondary, 0.38);
        // Flicker rises as shape is lost, by up to 0.075 at zero shape.
        double flicker = profile.flicker() + (1.0 - shapeRatio) * 0.075;
        StatusLightEmissionService.Adjustment status =
                StatusLightEmissionService.apply(color, StatusLightEmissionService.entityState(entity));
        return new Emission(status.color(), radiusTiles, intensity + status.intensityBonus(),
                flicker + status.flickerBonus(), status.active());
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    record Emission(java.awt.Color color, int radiusTiles, double intensity, double flicker, boolean statusActive) {
        Emission {
            if (color == null) {
                color = new java.awt.Color(224, 232, 240);
            }
            // The radius is kept within 2 to 16 tiles, intensity within 0 to 1, and flicker within
            // 0 to 0.22. A null colour becomes a light grey-blue.
            radiusTiles = Math.max(2, Math.min(16, radiusTiles));
            intensity = Math.max(0.0, Math.min(1.0, intensity));
            flicker = Math.max(0.0, Math.min(0.22, flicker));
        }
    }
}
