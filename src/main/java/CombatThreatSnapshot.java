/**
 * Captures one moment's threat state and reduces it to a single primary kind by fixed priority.
 */
record CombatThreatSnapshot(
        double shapeValue,
        double maxShape,
        int damageOverTimeStacks,
        boolean movementImpaired,
        boolean actionLocked,
        boolean vulnerable,
        boolean recoveryBlocked,
        String cause
) {
    /**
     * Shorthand that fills cause with an empty string.
     */
    CombatThreatSnapshot(
            double shapeValue,
            double maxShape,
            int damageOverTimeStacks,
            boolean movementImpaired,
            boolean actionLocked,
            boolean vulnerable,
            boolean recoveryBlocked
    ) {
        this(shapeValue, maxShape, damageOverTimeStacks, movementImpaired,
                actionLocked, vulnerable, recoveryBlocked, "");
    }

    CombatThreatSnapshot {
        // Null becomes empty and any other cause is trimmed, so cause is never null.
        String safeCause = cause == null ? "" : cause.trim();
        cause = safeCause;
    }

    enum Kind {
        NONE,
        CRITICAL_SHAPE,
        DAMAGE_OVER_TIME,
        ACTION_LOCKED,
        MOVEMENT_IMPAIRED,
        RECOVERY_BLOCKED,
        VULNERABLE
    }

    double shapeRatio() {
        // Divides by at least 1 and clamps to 0..1: 40 of 120 gives about 0.33, and 5 with a max
        // of 0 gives 1.0.
        return Math.max(0.0, Math.min(1.0, shapeValue / Math.max(1.0, maxShape)));
    }

    Kind primaryKind() {
        // The first matching check wins, so a shape ratio under 0.34 takes precedence over DoT
        // stacks and every flag.
        if (shapeRatio() < 0.34) return Kind.CRITICAL_SHAPE;
        if (damageOverTimeStacks > 0) return Kind.DAMAGE_OVER_TIME;
        if (actionLocked) return Kind.ACTION_LOCKED;
        if (movementImpaired) return Kind.MOVEMENT_IMPAIRED;
        if (recoveryBlocked) return Kind.RECOVERY_BLOCKED;
        if (vulnerable) return Kind.VULNERABLE;
        return Kind.NONE;
    }
}
