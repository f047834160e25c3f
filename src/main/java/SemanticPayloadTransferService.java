/** Extracts and applies immutable semantic payloads carried by actions or hits. */
final class SemanticPayloadTransferService {
    private SemanticPayloadTransferService() {
    }

    /**
     * Returns Payload.EMPTY for a null source. The five separate status durations collapse into
     * one value, the largest of them, and maxOf floors the result at 0. For example,
     * statusDuration 30, stunDuration 90 and the rest 0 give 90, so the snapshot no longer records
     * which status each duration belonged to.
     */
    static Payload capture(SemanticActionEntity source) {
        return source == null
                ? Payload.EMPTY
                : new Payload(source.appliesViral, source.appliesSunder,
                source.appliesMark, source.appliesStun, source.slowStrength,
                source.bleedDamage,
                maxOf(source.statusDuration, source.sunderDuration,
                        source.markDuration, source.stunDuration,
                        source.bleedDuration),
                source.maxStatusStacks, source.statusStacks,
                source.knockbackStrength, source.pullStrength,
                source.grantsGuard, source.grantsDamageShield,
                source.damageShieldPercent, source.leechPercent,
                source.colorLeechPercent, source.healPercent);
    }

    /**
     * Reduces a payload to a single status, picked in the fixed order viral, sunder, mark, slow,
     * stun, bleed, and drops every non-status field such as knockback, guard and leech. Duration
     * is raised to at least 1, so a status carried with duration 0 still lasts one step. A payload
     * with viral and stun both set yields only the viral status.
     */
    static Payload oneStatus(Payload source) {
        if (source == null || !source.carriesStatus()) {
            return Payload.EMPTY;
        }
        int duration = Math.max(1, source.statusDuration());
        if (source.viral()) {
            return statusPayload(true, false, false, false, 0.0, 0.0,
                    duration, source);
        }
        if (source.sunder()) {
            return statusPayload(false, true, false, false, 0.0, 0.0,
                    duration, source);
        }
        if (source.mark()) {
            return statusPayload(false, false, true, false, 0.0, 0.0,
                    duration, source);
        }
        if (source.slowStrength() > 0.0) {
            return statusPayload(false, false, false, false, source.slowStrength(),
                    0.0, duration, source);
        }
        if (source.stun()) {
            return statusPayload(false, false, false, true, 0.0, 0.0, duration, source);
        }
        // Reaching here means carriesStatus held but none of the five earlier checks did, so
        // bleedDamage is positive.
        return statusPayload(false, false, false, false, 0.0, source.bleedDamage(),
                duration, source);
    }

    /**
     * Writes at most one status into the target: the first, in the same order as oneStatus, that
     * the source carries and the target lacks, so repeated calls can add statuses one at a time.
     * Durations are merged with Math.max and never shortened. Slow shares statusDuration with
     * viral, while the other statuses use their own duration fields. A source with viral and
     * sunder, against a target already viral, adds sunder and returns true; false means nothing
     * was new.
     */
    static boolean inheritOneStatus(Payload source, SemanticActionEntity target) {
        if (source == null || target == null || !source.carriesStatus()) {
            return false;
        }
        int duration = Math.max(1, source.statusDuration());
        if (source.viral() && !target.appliesViral) {
            target.appliesViral = true; target.statusDuration =
                    Math.max(target.statusDuration, duration); target.maxStatusStacks =
                    Math.max(target.maxStatusStacks, source.maxStatusStacks()); target.statusStacks =
                    Math.max(target.statusStacks, source.statusStacks()); return true;
        }
        if (source.sunder() && !target.appliesSunder) {
            target.appliesSunder = true; target.sunderDuration =
                    Math.max(target.sunderDuration, duration); return true;
        }
        if (source.mark() && !target.appliesMark) {
            target.appliesMark = true; target.markDuration =
                    Math.max(target.markDuration, duration); return true;
        }
        if (source.slowStrength() > 0.0 && target.slowStrength <= 0.0) {
            target.slowStrength = source.slowStrength(); target.statusDuration =
                    Math.max(target.statusDuration, duration); return true;
        }
        if (source.stun() && !target.appliesStun) {
            target.appliesStun = true; target.stunDuration =
                    Math.max(target.stunDuration, duration); return true;
        }
        if (source.bleedDamage() > 0.0 && target.bleedDamage <= 0.0) {
            target.bleedDamage = source.bleedDamage(); target.bleedDuration =
                    Math.max(target.bleedDuration, duration); return true;
        }
        return false;
    }

    /**
     * Adds one status through inheritOneStatus, then raises each non-status field only where the
     * source is stronger, and reports whether any field changed. Guard and shield are only ever
     * switched on, and shieldPercent is taken only when the target had no shield yet.
     */
    static boolean inheritCompatiblePayload(Payload source, SemanticActionEntity target) {
        if (source == null || target == null || source.empty()) {
            return false;
        }
        boolean changed = inheritOneStatus(source, target);
        if (source.grantsGuard() && !target.grantsGuard) { target.grantsGuard = true;
            changed = true; }
        if (source.grantsShield() && !target.grantsDamageShield) {
            target.grantsDamageShield = true;
            target.damageShieldPercent = Math.max(target.damageShieldPercent,
                    source.shieldPercent());
            changed = true;
        }
        if (source.leechPercent() > target.leechPercent) {
            target.leechPercent = source.leechPercent(); changed = true;
        }
        if (source.colorLeechPercent() > target.colorLeechPercent) {
            target.colorLeechPercent = source.colorLeechPercent(); changed = true;
        }
        if (source.healPercent() > target.healPercent) {
            target.healPercent = source.healPercent(); changed = true;
        }
        // Knockback is compared by magnitude but copied with its sign, so a target at 3 and a
        // source at -5 ends at -5. Pull is compared as a signed value.
        if (Math.abs(source.knockbackStrength()) > Math.abs(target.knockbackStrength)) {
            target.knockbackStrength = source.knockbackStrength(); changed = true;
        }
        if (source.pullStrength() > target.pullStrength) {
            target.pullStrength = source.pullStrength(); changed = true;
        }
        return changed;
    }

    /**
     * Starts from 0, so negative inputs or an empty argument list give 0.
     */
    private static int maxOf(int... values) {
        int result = 0;
        for (int value : values) result = Math.max(result, value);
        return result;
    }

    /**
     * Stack counts travel only with viral; every non-status field is zeroed.
     */
    private static Payload statusPayload(boolean viral, boolean sunder, boolean mark,
                                         boolean stun, double slow, double bleed,
                                         int duration, Payload source) {
        return new Payload(viral, sunder, mark, stun, slow, bleed, duration,
                viral ? source.maxStatusStacks() : 0,
                viral ? source.statusStacks() : 0,
                0.0, 0.0, false, false, 0.0, 0.0, 0.0, 0.0);
    }

    record Payload(boolean viral, boolean sunder, boolean mark, boolean stun,
                   double slowStrength, double bleedDamage, int statusDuration,
                   int maxStatusStacks, int statusStacks,
                   double knockbackStrength, double pullStrength,
                   boolean grantsGuard, boolean grantsShield,
                   double shieldPercent, double leechPercent,
                   double colorLeechPercent, double healPercent) {
        static final Payload EMPTY = new Payload(false, false, false, false, 0.0,
                0.0, 0, 0, 0, 0.0, 0.0, false, false, 0.0, 0.0, 0.0, 0.0);

        /**
         * Knockback counts as content in either direction, while every other magnitude counts only
         * when positive. statusDuration and the stack counts are not checked, so a payload holding
         * only a duration is empty.
         */
        boolean empty() {
            return !viral && !sunder && !mark && !stun && slowStrength <= 0.0
                    && bleedDamage <= 0.0 && knockbackStrength == 0.0
                    && pullStrength <= 0.0 && !grantsGuard && !grantsShield
                    && shieldPercent <= 0.0 && leechPercent <= 0.0
                    && colorLeechPercent <= 0.0 && healPercent <= 0.0;
        }

        boolean carriesStatus() {
            return viral || sunder || mark || stun || slowStrength > 0.0 || bleedDamage > 0.0;
        }
    }
}
