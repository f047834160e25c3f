/*
 * Works out how an actor's movement responds to the floor it stands on: a friction value and, on
 * faceted floors only, a preferred channel direction with a pull strength. response builds that
 * Response from the floor property, input signs and tile position. alignToChannel then bends a
 * velocity toward the channel while keeping its speed.
 */
import dev.branolio.simulation.SurfaceMotionPolicy;

final class WorldKineticSurfaceService {
    record Response(double friction, double channelX, double channelY, double channelAlignment) {
    }

    private WorldKineticSurfaceService() {
    }

    static Response response(
            double actor_friction,
            WorldFloorSubstrate.Property surface_property,
            int world_seed,
            int floor_x,
            int floor_y,
            int sign_x,
            int sign_y,
            boolean manual_ice_input,
            double ice_momentum
    ) {
        double response = SurfaceMotionPolicy.retention(
                substrateFriction(actor_friction, surface_property),
                sign_x,
                sign_y
        );
        // With no positive input sign and manual ice input, the friction is capped at
        // ice_momentum.
        if (sign_x <= 0 && sign_y <= 0 && manual_ice_input) {
            response = Math.min(response, ice_momentum);
        }
        // Non-faceted floors get zero alignment, and alignToChannel returns such a velocity
        // unchanged.
        if (surface_property != WorldFloorSubstrate.Property.FACETED) {
            return new Response(response, 0.0, 0.0, 0.0);
        }

        int variant = WorldFloorSubstrate.visualVariant(world_seed);
        // Channel index from 0 to 3: variant 1 at tile (2, 1) gives 5 + 6 + 7 = 18, and 18 mod 4
        // is 2, which means an angle of PI/2 and a channel of about (0, 1).
        int seed = Math.floorMod(
                variant * 5 + floor_x * 3 + floor_y * 7,
                4
        );
        double angle = seed * Math.PI / 4.0;
        // The pull is weakest with positive x input (0.012), strongest with only positive y input
        // (0.085), and 0.045 otherwise.
        double alignment = sign_x > 0 ? 0.012 : sign_y > 0 ? 0.085 : 0.045;
        return new Response(response, Math.cos(angle), Math.sin(angle), alignment);
    }

    static AdvancedSemanticMechanics.Velocity alignToChannel(
            double vx,
            double vy,
            Response response
    ) {
        if (response == null || response.channelAlignment <= 0.0) {
            return new AdvancedSemanticMechanics.Velocity(vx, vy);
        }
        double speed = Math.hypot(vx, vy);
        if (speed < 0.05) {
            return new AdvancedSemanticMechanics.Velocity(vx, vy);
        }
        double direction = vx * response.channelX + vy * response.channelY < 0 ? -1.0 : 1.0;
        double target_x = response.channelX * speed * direction;
        double target_y = response.channelY * speed * direction;
        double amount = response.channelAlignment;
        // Example: v = (1, 0), channel (0, 1) and amount 0.085 give (0.915, 0.085), which is
        // rescaled to about (0.996, 0.093) so the speed stays 1.
        double aligned_x = vx + (target_x - vx) * amount;
        double aligned_y = vy + (target_y - vy) * amount;
        double norm = Math.max(0.001, Math.hypot(aligned_x, aligned_y));
        return new AdvancedSemanticMechanics.Velocity(
                aligned_x / norm * speed,
                aligned_y / norm * speed
        );
    }

    private static double substrateFriction(
            double actor_friction,
            WorldFloorSubstrate.Property surface_property
    ) {
        WorldFloorSubstrate.Property property = surface_property == null
                ? WorldFloorSubstrate.Property.INERT
                : surface_property;
        // HARD and FACETED raise friction to at least their value, while POROUS and OVERGROWN cap
        // it: 0.95 on POROUS becomes 0.84, and 0.88 on HARD becomes 0.91.
        return switch (property) {
            case HARD -> Math.max(actor_friction, 0.910);
            case POROUS -> Math.min(actor_friction, 0.840);
            case OVERGROWN -> Math.min(actor_friction, 0.780);
            case FACETED -> Math.max(actor_friction, 0.925);
            case INERT -> actor_friction;
        };
    }
}
