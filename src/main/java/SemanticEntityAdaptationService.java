/**
 * Gives host entities a strain and lets them gain lasting bonuses from the status-applying
 * entities they observe. initialize picks strain 0, 1 or 2 from a hash of the action, the
 * component and a 32-unit grid cell, then scales movement and emission stats. observe ORs the
 * observed entity's status flags into the host's adaptationMask and applies each bonus only the
 * first time its bit appears. strainName maps the strain back to a label.
 */
final class SemanticEntityAdaptationService {
    /**
     * Each flag is a single bit, so any set of statuses fits in one int mask.
     */
    static final int VIRAL = 1;
    static final int SLOW = 1 << 1;
    static final int SUNDER = 1 << 2;
    static final int MARK = 1 << 3;
    static final int STUN = 1 << 4;

    void initialize(SemanticActionEntity entity) {
        if (entity == null) {
            return;
        }
        // floorMod keeps the result in 0..2 even when the hash is negative or overflows. Entities
        // of the same action and component in the same 32-by-32 cell always get the same strain.
        int grid = Math.floorMod(
                (((entity.actionId.hashCode() * 31 + entity.componentId.hashCode()) * 31
                                + (int) Math.floor(entity.x / 32.0)) * 31)
                        + (int) Math.floor(entity.y / 32.0),
                3);
        entity.hostStrain = grid;
        switch (grid) {
            case 0 -> {
                // Carrier: slower, wider emission radius, emits less often.
                entity.hostMoveSpeed *= 0.82;
                entity.hostEmitRadius = (int) Math.round(entity.hostEmitRadius * 1.20);
                entity.hostEmitEvery = (int) Math.round(entity.hostEmitEvery * 1.12);
            }
            case 1 -> {
                // Hunter: faster, tighter emission radius, emits more often.
                entity.hostMoveSpeed *= 1.18;
                entity.hostEmitRadius = (int) Math.round(entity.hostEmitRadius * 0.82);
                // Only this case shrinks the interval, so only it needs a floor of 1. For example,
                // 10 becomes round(8.2) = 8.
                entity.hostEmitEvery = Math.max(1, (int) Math.round(entity.hostEmitEvery * 0.82));
            }
            default -> {
                // Cultivator: longer-lasting emissions, emits less often.
                entity.hostEmitDuration = (int) Math.round(entity.hostEmitDuration * 1.22);
                entity.hostEmitEvery = (int) Math.round(entity.hostEmitEvery * 1.18);
            }
        }
    }

    void observe(SemanticActionEntity host, SemanticActionEntity inherited) {
        if (host == null || inherited == null) {
            return;
        }
        int mask = mask(inherited);
        if (mask == 0) {
            return;
        }
        int learned = mask & ~host.adaptationMask;
        host.adaptationMask |= mask;
        // Saturation rises by 12 on every observation with any flag, even when nothing new is
        // learned, and stops at 100.
        host.adaptationSaturation = Math.min(100, host.adaptationSaturation + 12);
        // This takes the first flag of this observation's mask in VIRAL, SLOW, SUNDER, MARK, STUN
        // order, not of the host's whole mask.
        host.dominantAdaptation = dominant(mask);
        if ((learned & VIRAL) != 0) {
            host.hostEmitDuration += 12;
        }
        if ((learned & SLOW) != 0) {
            host.hostMoveSpeed *= 0.94;
        }
        if ((learned & SUNDER) != 0) {
            host.damage *= 1.08;
        }
        if ((learned & MARK) != 0) {
            host.hostEmitEvery = Math.max(1, (int) Math.round(host.hostEmitEvery * 0.94));
        }
        if ((learned & STUN) != 0) {
            host.summonMaxShape += 15.0;
            host.summonShape += 15.0;
        }
    }

    String strainName(SemanticActionEntity entity) {
        return switch (entity == null ? -1 : entity.hostStrain) {
            case 0 -> "Carrier";
            case 1 -> "Hunter";
            case 2 -> "Cultivator";
            default -> "Host";
        };
    }

    private int mask(SemanticActionEntity field) {
        int value = 0;
        if (field.appliesViral) value |= VIRAL;
        if (field.slowStrength > 0.0) value |= SLOW;
        if (field.appliesSunder) value |= SUNDER;
        if (field.appliesMark) value |= MARK;
        if (field.appliesStun) value |= STUN;
        return value;
    }

    private int dominant(int mask) {
        for (int bit : new int[]{VIRAL, SLOW, SUNDER, MARK, STUN}) {
            if ((mask & bit) != 0) {
                return bit;
            }
        }
        return 0;
    }
}
