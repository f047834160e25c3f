/*
 * Holds the state of the shared Technique Actions and applies their effects: an active resonance
 * pulse, a reserve of charges that softens severe hits, and remnants that expired action entities
 * leave behind and that later fire aftershocks. Each tick call advances one frame, counting down
 * cooldowns, ageing remnants and granting the first reserve charges; the event hooks for completed
 * actions, released actions, expired entities and incoming hits drive the rest. Tuning comes from
 * the catalog profile unless a configured semantic command for that technique supplies a non-blank
 * parameter with the same key. All damage goes through a CombatContext, which either emits a
 * semantic pulse or falls back to direct enemy and boss damage.
 */
import dev.branolio.simulation.DynamicWorldSnapshot;
import dev.branolio.simulation.EntityId;
import dev.branolio.simulation.PlayerId;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;

/** Runtime effects owned by the three persistent shared Technique Actions. */
final class SharedTechniqueRuntime {
    private final SharedTechniqueCatalog catalog;

    /**
     * The world services the runtime calls; both default methods return false, so a context that
     * overrides neither always takes the direct-damage path in applyPulse, and echoes never fire.
     */
    interface CombatContext {
        List<SemanticActionEntity> semanticEntities();
        void nearbyEnemies(List<Enemy> buffer, double x, double y, double range);
        double damageEnemy(Enemy enemy, double damage);
        void applyEnemyPayload(SemanticActionEntity entity, Enemy enemy, double damage);
        boolean bossWithin(double x, double y, double range);
        double damageBoss(double damage);
        void applyBossPayload(SemanticActionEntity entity, double damage);
        default boolean emitSemanticPulse(List<ActionRuntimeCommand> commands, double x, double y, int range,
                double damage, Color color) { return false; }
        default boolean chance(double probability) { return false; }
        void addPulse(double x, double y, int radius, int life, Color color);
        void addFeedback(double x, double y, String text, Color color);
        void playResonanceSound(int pulseCount);
    }

    /**
     * Result of activate; cooldownFrames carries the current shared cooldown even when nothing
     * activated.
     */
    record Activation(boolean activated, int pulseCount, boolean fallback, int cooldownFrames) {
        static Activation unavailable(int cooldownFrames) {
            return new Activation(false, 0, false, cooldownFrames);
        }
    }

    /**
     * Damage left after the reserve check; reserveSpent and statusNegationArmed are both true only
     * when a charge was spent on this hit.
     */
    record IncomingHit(double damage, boolean reserveSpent, boolean statusNegationArmed) {}

    /**
     * A lingering area that tick ages by one life per frame; source is null for remnants placed by
     * the fallback counter rather than by an expired entity.
     */
    static final class Remnant {
        final double x;
        final double y;
        final int radius;
        final int maxLife;
        final Color color;
        final SemanticActionEntity source;
        int life;

        Remnant(double x, double y, int radius, int life, Color color, SemanticActionEntity source) {
            this.x = x;
            this.y = y;
            this.radius = radius;
            // Clamped to at least 1, so a zero or negative duration still yields a remnant that
            // the next tick removes.
            this.life = Math.max(1, life);
            this.maxLife = this.life;
            // A null colour becomes the same default colour applyPulse uses for its visual pulse.
            this.color = color == null ? new Color(205, 182, 255) : color;
            this.source = source;
        }

        /**
         * Builds a network snapshot entry; life and maxLife are clamped again so the presentation
         * never gets a negative life or a zero maximum.
         */
        DynamicWorldSnapshot.EntityState multiplayerSnapshot() {
            DynamicWorldSnapshot.EntityPresentation presentation =
                    new DynamicWorldSnapshot.EntityPresentation(
                            "lastingGeometry", "remnant", "DIAMOND", "semantic",
                            "techniqueRemnant", "default", color.getRGB(), color.getRGB(), radius, 0,
                            Math.max(0, life), Math.max(1, maxLife), 0, -1, -1, 0);
            return new DynamicWorldSnapshot.EntityState(new EntityId(1L),
                    DynamicWorldSnapshot.Kind.TECHNIQUE_REMNANT, "lastingGeometry",
                    PlayerId.LOCAL.value(), x, y, 0.0, 0.0, radius, 0.0,
                    Math.max(0, life), Math.max(1, maxLife), 0, presentation);
        }
    }

    /**
     * Scratch list reused by activate and cleared both before and after use, so no entity
     * references are kept between activations.
     */
    private final List<SemanticActionEntity> candidates = new ArrayList<>();
    /**
     * Scratch list reused by each applyPulse call on the direct-damage path.
     */
    private final List<Enemy> enemyBuffer = new ArrayList<>();
    private final List<Remnant> remnants = new ArrayList<>();
    /**
     * Read-only view returned by remnants(); it reflects later additions and removals in the
     * backing list.
     */
    private final List<Remnant> remnantView = Collections.unmodifiableList(remnants);
    private final EnumSet<SharedTechniqueCatalog.Id> equipped =
            EnumSet.noneOf(SharedTechniqueCatalog.Id.class);
    /**
     * Immutable command lists per technique; their parameters override profile values in intValue
     * and doubleValue and also supply the damage scale and glyph attachments.
     */
    private final EnumMap<SharedTechniqueCatalog.Id, List<ActionRuntimeCommand>> semanticCommands =
            new EnumMap<>(SharedTechniqueCatalog.Id.class);
    /**
     * One cooldown shared by every active technique, not one per technique.
     */
    private int activeCooldownFrames;
    private int reserveCharges;
    private int reserveGenerationCooldownFrames;
    /**
     * Whether the starting charges have been granted since the last reset or unequip.
     */
    private boolean reserveInitialized;
    /**
     * Set when a charge absorbs a hit and cleared when consumed, when the payload finishes, or at
     * the start of the next hit.
     */
    private boolean reserveStatusNegationArmed;
    /**
     * Releases with no remnant in range; reaching fallbackActionCount places a remnant at the
     * release point.
     */
    private int fallbackActionProgress;

    SharedTechniqueRuntime() { this(SharedTechniqueCatalog.current()); }

    SharedTechniqueRuntime(SharedTechniqueCatalog catalog) { this.catalog = catalog; }

    /**
     * Clears counters and remnants but keeps the equipped set and the configured commands.
     */
    void reset() {
        activeCooldownFrames = 0;
        reserveCharges = 0;
        reserveGenerationCooldownFrames = 0;
        reserveInitialized = false;
        reserveStatusNegationArmed = false;
        fallbackActionProgress = 0;
        candidates.clear();
        enemyBuffer.clear();
        remnants.clear();
    }

    void applyLoadout(SharedActionLoadoutState loadout) {
        // Visits every catalog id, so a null loadout unequips all of them and clears their state.
        for (SharedTechniqueCatalog.Id id : SharedTechniqueCatalog.Id.values()) {
            setEquipped(id, loadout != null && loadout.equipped(id));
        }
    }

    void configure(SharedTechniqueCatalog.Id id, List<ActionRuntimeCommand> commands) {
        if (id == null) return;
        // The copy keeps later changes to the caller's list out of the runtime; List.copyOf
        // rejects null elements.
        semanticCommands.put(id, commands == null ? List.of() : List.copyOf(commands));
    }

    boolean equipped(SharedTechniqueCatalog.Id id) {
        return id != null && equipped.contains(id);
    }

    private void setEquipped(SharedTechniqueCatalog.Id id, boolean enabled) {
        // Acts only on a change, so applying the same loadout again leaves charges and remnants
        // intact.
        if (id == null || enabled == equipped.contains(id)) return;
        if (enabled) equipped.add(id);
        else {
            equipped.remove(id);
            clearEffectState(catalog.profile(id).effect());
        }
    }

    private void clearEffectState(String effect) {
        switch (effect) {
            // Resonance keeps no state of its own; the shared cooldown is left running.
            case "resonance" -> {}
            case "reserveDefense" -> {
                reserveCharges = 0;
                reserveGenerationCooldownFrames = 0;
                reserveInitialized = false;
                reserveStatusNegationArmed = false;
            }
            case "remnant" -> {
                fallbackActionProgress = 0;
                remnants.clear();
            }
            default -> {}
        }
    }

    void tick(int playerLevel) {
        activeCooldownFrames = Math.max(0, activeCooldownFrames - 1);
        if (equipped(SharedTechniqueCatalog.Id.RESERVE_LATTICE)) {
            reserveGenerationCooldownFrames = Math.max(0, reserveGenerationCooldownFrames - 1);
        }
        if (equipped(SharedTechniqueCatalog.Id.LASTING_GEOMETRY)) {
            // Walks backwards so removing an index doesn't skip the remnant after it.
            for (int index = remnants.size() - 1; index >= 0; index--) {
                Remnant remnant = remnants.get(index);
                --remnant.life;
                if (remnant.life <= 0) remnants.remove(index);
            }
        }
        SharedTechniqueCatalog.Profile reserve =
                catalog.profile(SharedTechniqueCatalog.Id.RESERVE_LATTICE);
        // Runs once per equip after the unlock level is reached; with startingCharges 3 and
        // maxCharges 2 the reserve starts at 2.
        if (equipped(SharedTechniqueCatalog.Id.RESERVE_LATTICE)
                && playerLevel >= reserve.unlockLevel() && !reserveInitialized) {
            int starting = intValue(reserve, "startingCharges", 1);
            int maximum = intValue(reserve, "maxCharges", 2);
            reserveCharges = Math.min(maximum, starting);
            reserveInitialized = true;
        }
    }

    int activeCooldownFrames() { return activeCooldownFrames; }
    int reserveCharges() { return reserveCharges; }
    int reserveMaximum() {
        // Goes through intValue, so a semantic override of maxCharges changes the reported maximum
        // too.
        return intValue(catalog.profile(SharedTechniqueCatalog.Id.RESERVE_LATTICE), "maxCharges", 2);
    }
    int reserveGenerationCooldownFrames() { return reserveGenerationCooldownFrames; }

    void onAuthoredActionCompleted(int playerLevel) {
        SharedTechniqueCatalog.Profile profile =
                catalog.profile(SharedTechniqueCatalog.Id.RESERVE_LATTICE);
        // Grants at most one charge per regen interval; with the default 360 frames, a second
        // completed action inside that wait earns nothing.
        if (!equipped(profile.id()) || playerLevel < profile.unlockLevel()
                || reserveGenerationCooldownFrames > 0
                || reserveCharges >= intValue(profile, "maxCharges", 2)) return;
        reserveCharges++;
        reserveGenerationCooldownFrames = intValue(profile, "regenInterval", 360);
    }

    IncomingHit resolveIncomingHit(int playerLevel, double incomingDamage, double shapeMax) {
        // Cleared first so an arming left from an earlier hit never carries over to this one.
        reserveStatusNegationArmed = false;
        SharedTechniqueCatalog.Profile profile =
                catalog.profile(SharedTechniqueCatalog.Id.RESERVE_LATTICE);
        if (!equipped(profile.id()) || playerLevel < profile.unlockLevel() || reserveCharges <= 0
                || incomingDamage <= 0.0) return new IncomingHit(incomingDamage, false, false);
        // With shapeMax 500 and the default fraction 0.06, hits under 30 pass through untouched
        // and keep the charge.
        double severe = shapeMax * doubleValue(profile, "triggerShapeFraction", 0.06);
        if (incomingDamage < severe) return new IncomingHit(incomingDamage, false, false);
        reserveCharges--;
        reserveStatusNegationArmed = true;
        // With the default reduction 0.30, a 40-damage hit becomes 28.
        double damage = incomingDamage * (1.0 - doubleValue(profile, "damageReduction", 0.30));
        return new IncomingHit(Math.max(0.0, damage), true, true);
    }

    /**
     * One-shot: returns true once per armed hit, so only the first status check after a reserve
     * hit is negated.
     */
    boolean consumeReserveStatusNegation() {
        if (!reserveStatusNegationArmed) return false;
        reserveStatusNegationArmed = false;
        return true;
    }

    void finishIncomingPayload() { reserveStatusNegationArmed = false; }

    List<Remnant> remnants() { return remnantView; }
    void replaceAuthoritativeRemnants(List<Remnant> snapshot) {
        remnants.clear();
        // The given Remnant objects are added as they are, not copied; a null snapshot leaves the
        // list empty.
        if (snapshot != null) remnants.addAll(snapshot);
    }
    int fallbackActionProgress() { return fallbackActionProgress; }

    void onSemanticEntityExpired(int playerLevel, SemanticActionEntity entity) {
        SharedTechniqueCatalog.Profile profile =
                catalog.profile(SharedTechniqueCatalog.Id.LASTING_GEOMETRY);
        // Remnants come only from eligible entities; when the list is full the oldest, at index 0,
        // is dropped first.
        if (!equipped(profile.id()) || playerLevel < profile.unlockLevel()
                || !lastingGeometryEligible(entity)) return;
        int maximum = Math.max(1, intValue(profile, "maxRemnants", 4));
        if (remnants.size() >= maximum) remnants.remove(0);
        // Half the larger footprint side or the entity radius, clamped to 24..96; radius 10 with
        // width 300 and depth 40 gives 150, clamped to 96.
        int radius = Math.max(24, Math.min(96, Math.max(entity.radius,
                Math.max(entity.width, entity.depth) / 2)));
        remnants.add(new Remnant(entity.x, entity.y, radius,
                intValue(profile, "remnantDuration", 720), entity.color, entity));
        // A fresh remnant restarts the fallback count.
        fallbackActionProgress = 0;
    }

    boolean onAuthoredActionReleased(int playerLevel, double x, double y, double damage,
                                     Color color, CombatContext context) {
        SharedTechniqueCatalog.Profile profile =
                catalog.profile(SharedTechniqueCatalog.Id.LASTING_GEOMETRY);
        if (!equipped(profile.id()) || playerLevel < profile.unlockLevel()) return false;
        // Returns true only when a remnant in range is consumed for an aftershock; otherwise the
        // release only advances the fallback counter.
        Remnant nearest = nearestRemnant(x, y, doubleValue(profile, "remnantRange", 180.0));
        if (nearest != null) {
            remnants.remove(nearest);
            // The larger of the scaled release damage and 40% of the source entity's damage: 100 ×
            // 0.62 = 62 against 200 × 0.40 = 80 gives 80.
            double scaledDamage = Math.max(damage * damageScale(profile.id(), 0.62),
                    nearest.source == null ? 0.0 : nearest.source.damage * 0.40);
            int radius = intValue(profile, "radius", 90);
            // The remnant radius plus 48, clamped to radius..2×radius: with radius 90, a 42
            // remnant gives 90 and a 96 remnant gives 144.
            int range = Math.max(radius, Math.min(radius * 2, nearest.radius + 48));
            applyPulse(profile.id(), context, nearest.source, nearest.x, nearest.y, range,
                    Math.max(1.0, scaledDamage), nearest.color);
            context.addFeedback(nearest.x, nearest.y - 42.0, "Remnant", nearest.color);
            return true;
        }
        fallbackActionProgress++;
        int threshold = Math.max(1, intValue(profile, "fallbackActionCount", 3));
        // With the default threshold 3, every third release that finds no remnant places a
        // fallback remnant, evicting the oldest when full.
        if (fallbackActionProgress >= threshold) {
            fallbackActionProgress = 0;
            int maximum = Math.max(1, intValue(profile, "maxRemnants", 4));
            if (remnants.size() >= maximum) remnants.remove(0);
            remnants.add(new Remnant(x, y, Math.max(24,
                    intValue(profile, "fallbackRemnantRadius", 42)),
                    intValue(profile, "remnantDuration", 720), color, null));
            context.addFeedback(x, y - 42.0, "Geometry remains", color);
        }
        return false;
    }

    boolean activeReady(SharedTechniqueCatalog.Id id, int playerLevel) {
        return equipped(id) && catalog.unlocked(id, playerLevel) && activeCooldownFrames <= 0;
    }

    Activation activate(SharedTechniqueCatalog.Id id, int playerLevel, double x, double y,
                        double actionDamage, Color color, CombatContext context) {
        SharedTechniqueCatalog.Profile profile = catalog.profile(id);
        if (!equipped(id) || !catalog.unlocked(id, playerLevel) || activeCooldownFrames > 0) {
            return Activation.unavailable(activeCooldownFrames);
        }
        // Only the resonance effect has an active use; other effects return unavailable without
        // starting the cooldown.
        if (!"resonance".equals(profile.effect())) return Activation.unavailable(activeCooldownFrames);
        double cooldownMultiplier = ActionGlyphEffectRegistry.cooldownMultiplier(
                0.0, glyphAttachments(profile.id()));
        // The profile cooldown scaled by glyph attachments, at least 1 frame; 840 with multiplier
        // 0.75 gives 630.
        activeCooldownFrames = Math.max(1, (int) Math.round(intValue(profile, "cooldownFrames", 840)
                * cooldownMultiplier));

        collectResonanceCandidates(profile, x, y, context.semanticEntities());
        // Counted as one pulse when no entity qualifies, so the sound and the shared scale still
        // see a single pulse.
        int pulseCount = Math.max(1, candidates.size());
        boolean fallback = candidates.isEmpty();
        // Splits the damage across pulses: 4 pulses with the default exponent 0.5 give each one
        // half damage.
        double sharedScale = 1.0 / Math.pow(pulseCount,
                doubleValue(profile, "multiTargetExponent", 0.5));
        if (fallback) {
            double damage = Math.max(1.0, actionDamage
                    * damageScale(profile.id(), 0.78));
            applyPulse(profile.id(), context, null, x, y, intValue(profile, "radius", 150),
                    damage, color);
        } else {
            for (SemanticActionEntity source : candidates) {
                // The entity footprint clamped between 64 and the profile radius.
                int radius = Math.max(64, Math.min(intValue(profile, "radius", 150),
                        Math.max(source.radius, Math.max(source.width, source.depth) / 2)));
                double sourceDamage = Math.max(actionDamage * damageScale(profile.id(), 0.78),
                        source.damage * doubleValue(profile, "entityDamageScale", 0.35));
                applyPulse(profile.id(), context, source, source.x, source.y, radius,
                        Math.max(1.0, sourceDamage * sharedScale),
                        source.color == null ? color : source.color);
            }
        }
        context.addFeedback(x, y - 48.0, fallback ? "Concordant Pulse"
                        : "Concordance x" + pulseCount,
                new Color(230, 204, 255));
        context.playResonanceSound(pulseCount);
        candidates.clear();
        return new Activation(true, pulseCount, fallback, activeCooldownFrames);
    }

    /**
     * Keeps up to maxTargets eligible entities, nearest first; the default range 560 is compared
     * as a squared distance of 313600.
     */
    private void collectResonanceCandidates(SharedTechniqueCatalog.Profile profile,
                                            double x, double y,
                                            List<SemanticActionEntity> entities) {
        candidates.clear();
        double range = doubleValue(profile, "range", 560.0);
        double rangeSquared = range * range;
        for (SemanticActionEntity entity : entities) {
            if (!resonanceEligible(entity)) continue;
            double dx = entity.x - x;
            double dy = entity.y - y;
            if (dx * dx + dy * dy <= rangeSquared) candidates.add(entity);
        }
        candidates.sort(Comparator.comparingDouble(entity -> {
            double dx = entity.x - x;
            double dy = entity.y - y;
            return dx * dx + dy * dy;
        }));
        int maximum = Math.max(1, intValue(profile, "maxTargets", 6));
        // Trims the sorted list in place, dropping the farthest entries beyond the maximum.
        if (candidates.size() > maximum) candidates.subList(maximum, candidates.size()).clear();
    }

    private boolean resonanceEligible(SemanticActionEntity entity) {
        // Only the player's own live, non-delayed, non-projectile entities count, and a hitbox
        // must last at least 30 frames.
        if (entity == null || entity.hostileToPlayer || entity.sourceEnemy != null
                || entity.delay > 0 || entity.life <= 0 || entity.visualOnly()
                || entity.kind == SemanticActionEntity.Kind.PROJECTILE) return false;
        return entity.kind == SemanticActionEntity.Kind.FIELD
                || entity.kind == SemanticActionEntity.Kind.SUMMON
                || entity.kind == SemanticActionEntity.Kind.TRAP
                || entity.kind == SemanticActionEntity.Kind.HITBOX && entity.maxLife >= 30;
    }

    private boolean lastingGeometryEligible(SemanticActionEntity entity) {
        // Unlike resonance, this skips the life and visual-only checks, since it runs as the
        // entity expires; every kind must have lasted at least 30 frames.
        if (entity == null || entity.hostileToPlayer || entity.sourceEnemy != null
                || entity.delay > 0 || entity.kind == SemanticActionEntity.Kind.PROJECTILE
                || entity.maxLife < 30) return false;
        return entity.kind == SemanticActionEntity.Kind.FIELD
                || entity.kind == SemanticActionEntity.Kind.SUMMON
                || entity.kind == SemanticActionEntity.Kind.TRAP
                || entity.kind == SemanticActionEntity.Kind.HITBOX;
    }

    private Remnant nearestRemnant(double x, double y, double range) {
        Remnant nearest = null;
        double bestSquared = range * range;
        for (Remnant remnant : remnants) {
            double dx = remnant.x - x;
            double dy = remnant.y - y;
            double distanceSquared = dx * dx + dy * dy;
            // Uses <=, so of two remnants at equal distance the later one in the list wins.
            if (distanceSquared <= bestSquared) {
                bestSquared = distanceSquared;
                nearest = remnant;
            }
        }
        return nearest;
    }

    private void applyPulse(SharedTechniqueCatalog.Id id, CombatContext context,
                            SemanticActionEntity owner,
                            double x, double y, int radius, double damage, Color color) {
        List<ActionRuntimeCommand> commands = semanticCommands.getOrDefault(id, List.of());
        // Divides the technique's damage scale back out, so the semantic pulse gets unscaled
        // damage; the 0.001 floor avoids dividing by zero.
        double baseDamage = damage / Math.max(0.001, damageScale(id, 1.0));
        if (!commands.isEmpty()
                && context.emitSemanticPulse(commands, x, y, radius, baseDamage, color)) {
            double echoChance = doubleParameter(commands, "echoChance", 0.0);
            // An echo is a second, weaker emission, rolled only after the first emission
            // succeeded.
            if (echoChance > 0.0 && context.chance(echoChance)) {
                context.emitSemanticPulse(commands, x, y, radius,
                        baseDamage * doubleParameter(commands, "echoDamageScale", 0.35), color);
            }
            return;
        }
        // Direct path, taken when there are no commands or the context doesn't emit the pulse.
        enemyBuffer.clear();
        context.nearbyEnemies(enemyBuffer, x, y, radius);
        for (Enemy enemy : enemyBuffer) {
            if (enemy == null || enemy.dead || enemy.shapeValue <= 0.0) continue;
            double dealt = context.damageEnemy(enemy, damage);
            // Payloads follow only when an owning entity exists and damage actually landed.
            if (owner != null && dealt > 0.0) context.applyEnemyPayload(owner, enemy, dealt);
        }
        if (context.bossWithin(x, y, radius)) {
            double dealt = context.damageBoss(damage);
            if (owner != null && dealt > 0.0) context.applyBossPayload(owner, dealt);
        }
        // Visual pulse lasting 22 life, shown only on the direct path.
        context.addPulse(x, y, radius, 22, color == null ? new Color(205, 182, 255) : color);
    }

    private int intValue(SharedTechniqueCatalog.Profile profile, String key, int fallback) {
        // An authored value wins and is rounded, so "2.6" gives 3; an unparseable value falls back
        // to the profile, not to later commands.
        String authored = semanticValue(profile.id(), key);
        if (authored != null) {
            try { return (int) Math.round(Double.parseDouble(authored)); }
            catch (RuntimeException ignored) {}
        }
        return profile.intValue(key, fallback);
    }

    private double doubleValue(SharedTechniqueCatalog.Profile profile, String key, double fallback) {
        String authored = semanticValue(profile.id(), key);
        if (authored != null) {
            try { return Double.parseDouble(authored); } catch (RuntimeException ignored) {}
        }
        return profile.doubleValue(key, fallback);
    }

    private double damageScale(SharedTechniqueCatalog.Id id, double fallback) {
        // The first command with a parseable, non-blank "damage" parameter sets the scale for the
        // whole technique.
        for (ActionRuntimeCommand command : semanticCommands.getOrDefault(id, List.of())) {
            String damage = command.parameters().get("damage");
            if (damage == null || damage.isBlank()) continue;
            try { return Double.parseDouble(damage); } catch (RuntimeException ignored) {}
        }
        return fallback;
    }

    private String semanticValue(SharedTechniqueCatalog.Id id, String key) {
        // Returns the first non-blank value even if it doesn't parse, which makes the caller use
        // the profile default.
        for (ActionRuntimeCommand command : semanticCommands.getOrDefault(id, List.of())) {
            String value = command.parameters().get(key);
            if (value != null && !value.isBlank()) return value;
        }
        return null;
    }

    private List<ActionGlyphAttachment> glyphAttachments(SharedTechniqueCatalog.Id id) {
        // Only the first command carrying attachments counts.
        for (ActionRuntimeCommand command : semanticCommands.getOrDefault(id, List.of())) {
            if (!command.glyphAttachments().isEmpty()) return command.glyphAttachments();
        }
        return List.of();
    }

    private double doubleParameter(List<ActionRuntimeCommand> commands, String key,
                                   double fallback) {
        // Unlike semanticValue, skips unparseable values and tries the next command.
        for (ActionRuntimeCommand command : commands) {
            String value = command.parameters().get(key);
            if (value == null || value.isBlank()) continue;
            try { return Double.parseDouble(value); } catch (RuntimeException ignored) {}
        }
        return fallback;
    }
}
