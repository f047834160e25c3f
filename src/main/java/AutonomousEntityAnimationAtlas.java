/**
 * Deterministic procedural atlas for autonomous field/summon/trap body-motion frames.
 * The frame bucket selects stable scale/squash variants.
 */
final class AutonomousEntityAnimationAtlas {

    /**
     * Pose bucket ids double as indexes into POSES, so the order here must match the array rows.
     */
    static final int REST = 0;
    static final int MOVE_COMPRESS = 1;
    static final int MOVE_EXTEND = 2;
    static final int HIT_SQUASH = 3;
    static final int HIT_RECOVER = 4;
    static final int POSE_COUNT = 5;
    static final int DIRECTION_BUCKETS = 8;

    record Pose(double scaleAlong, double scaleAcross, double settleOffset) {}

    /**
     * Each row is a pose bucket's scale along the motion direction, scale across it, and settle
     * offset. REST is exactly neutral so intensity scaling leaves it unchanged.
     */
    private static final Pose[] POSES = {
            new Pose(1.000, 1.000, 0.0),
            new Pose(0.975, 1.025, 0.5),
            new Pose(1.055, 0.965, -0.5),
            new Pose(0.900, 1.080, 1.0),
            new Pose(0.970, 1.025, 0.5)
    };

    private AutonomousEntityAnimationAtlas() {
    }

    static boolean applies(SemanticActionEntity entity) {
        return entity != null
                && (entity.worldObjectAwakened || entity.autonomousPresentation)
                && (entity.kind == SemanticActionEntity.Kind.FIELD
                || entity.kind == SemanticActionEntity.Kind.SUMMON
                || entity.kind == SemanticActionEntity.Kind.TRAP);
    }

    static void tick(SemanticActionEntity entity) {
        if (entity == null) return;
        // Timers count down once per tick and stop at zero, so they never go negative.
        if (entity.autonomousHitAnimationTimer > 0) entity.autonomousHitAnimationTimer--;
        if (entity.autonomousMoveAnimationTimer > 0) entity.autonomousMoveAnimationTimer--;
    }

    static void recordMovement(SemanticActionEntity entity, double previousX, double previousY) {
        if (!applies(entity)) return;
        double dx = entity.x - previousX;
        double dy = entity.y - previousY;
        // Moves shorter than 0.02 are ignored, keeping the last direction and leaving the timer to
        // run out.
        if (Math.hypot(dx, dy) < 0.02) return;
        // The 0.0001 floor only guards the division, since the check above already rules out short
        // vectors.
        double length = Math.max(0.0001, Math.hypot(dx, dy));
        entity.autonomousAnimationDirectionX = dx / length;
        entity.autonomousAnimationDirectionY = dy / length;
        entity.autonomousMoveAnimationTimer = 3;
        // Phase wraps over 0..7; poseBucket reads only its low two bits.
        entity.autonomousMoveAnimationPhase = (entity.autonomousMoveAnimationPhase + 1) & 7;
    }

    static void recordHit(SemanticActionEntity entity) {
        if (!applies(entity)) return;
        // Eight ticks of hit: ticks 8..5 show HIT_SQUASH and 4..1 show HIT_RECOVER.
        entity.autonomousHitAnimationTimer = 8;
    }

    static int poseBucket(SemanticActionEntity entity) {
        if (!applies(entity)) return REST;
        // Hit poses take priority over movement while the hit timer runs.
        if (entity.autonomousHitAnimationTimer > 4) return HIT_SQUASH;
        if (entity.autonomousHitAnimationTimer > 0) return HIT_RECOVER;
        if (entity.autonomousMoveAnimationTimer > 0) {
            // Phases 0,1 compress and 2,3 extend, so the pose alternates every two recorded moves.
            return (entity.autonomousMoveAnimationPhase & 3) < 2
                    ? MOVE_COMPRESS : MOVE_EXTEND;
        }
        return REST;
    }

    static int directionBucket(SemanticActionEntity entity) {
        if (!applies(entity)) return 0;
        // A zero direction gives atan2(0,0) = 0, so bucket 0.
        double angle = Math.atan2(entity.autonomousAnimationDirectionY,
                entity.autonomousAnimationDirectionX);
        double normalized = angle / (Math.PI * 2.0);
        // Rounds to the nearest 45 degree sector. For example, -90 degrees gives -0.25 * 8 = -2,
        // which floorMod turns into 6.
        return Math.floorMod((int) Math.round(normalized * DIRECTION_BUCKETS),
                DIRECTION_BUCKETS);
    }

    /**
     * This is the inverse of directionBucket. Any int wraps first, so -1 gives bucket 7, which is
     * 7*pi/4.
     */
    static double directionAngle(int bucket) {
        int normalized = Math.floorMod(bucket, DIRECTION_BUCKETS);
        return normalized * Math.PI * 2.0 / DIRECTION_BUCKETS;
    }

    static Pose pose(int bucket) {
        // Out-of-range buckets are clamped to the first or last pose rather than throwing.
        Pose base = POSES[Math.max(0, Math.min(POSE_COUNT - 1, bucket))];
        double intensity = AccessibilitySettings.motionIntensity();
        // Intensity scales the deviation from neutral, so 0 gives a neutral pose and 0.5 halves
        // every squash.
        return new Pose(1.0 + (base.scaleAlong() - 1.0) * intensity,
                1.0 + (base.scaleAcross() - 1.0) * intensity,
                base.settleOffset() * intensity);
    }
}
