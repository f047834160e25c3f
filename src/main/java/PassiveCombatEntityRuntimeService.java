/*
 * Runs passive-driven combat entities: orbiting facets that circle the player, hit nearby enemies
 * and fire retaliation shard bursts, and spawn when enemies are defeated. Spawning and bursts are
 * delegated to PassiveSemanticTriggerService through request records built from Source stats. The
 * facet list comes from the caller and is changed in place. releasedThisTick resets only in
 * beginTick and reset, so beginTick must run each tick before tick or any retaliation. While tick
 * iterates, addOrbitingFacet stores new facets in pendingFacets, and these are merged once
 * iteration ends.
 */
import java.awt.Color;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

final class PassiveCombatEntityRuntimeService {
    /**
     * Extends the trigger service's Source, so the same object is handed straight to the trigger
     * calls.
     */
    interface Source extends PassiveSemanticTriggerService.Source {
        CompiledCombatStats combatStats();
        Random random();
        double playerX();
        double playerY();
        double activeSkillBaseDamage();
        long animationTick();
        boolean currentSkillCritical();
        int activeSemanticProjectileCount();
        int maxPlayerProjectiles();
        int maxRetaliationProjectilesPerTick();
        void collectNearbyEnemies(List<Enemy> output, double x, double y, double radius);
        double enemyTargetRadius(Enemy enemy);
        boolean hasLineOfSight(double ax, double ay, double bx, double by);
        void damageEnemy(Enemy enemy, double damage);
        void defeatEnemy(Enemy enemy);
        void removeDefeatedEnemies();
        void addKeywordText(double x, double y, String text, Color color);
    }

    /**
     * Each label prefixes the floating "Retaliation" text.
     */
    enum RetaliationSource {
        FACET("Facet"),
        SHIELD("Shield"),
        HIT("Hit");

        final String label;

        RetaliationSource(String label) {
            this.label = label;
        }
    }

    private final PassiveSemanticTriggerService triggers;
    private final List<OrbitingFacet> facets;
    private final List<OrbitingFacet> pendingFacets = new ArrayList<>();
    private final List<Enemy> nearbyEnemies = new ArrayList<>();
    /**
     * True only while tick walks the facet list.
     */
    private boolean updating;
    /**
     * Ticks left before another FACET-origin burst is allowed.
     */
    private int facetBurstCooldown;
    /**
     * Shards spawned since the last beginTick, checked against the per-tick cap.
     */
    private int releasedThisTick;

    PassiveCombatEntityRuntimeService(PassiveSemanticTriggerService triggers, List<OrbitingFacet> facets) {
        this.triggers = triggers;
        this.facets = facets;
    }

    void beginTick() {
        releasedThisTick = 0;
    }

    void reset() {
        // Clears the caller-supplied facet list as well.
        facets.clear();
        pendingFacets.clear();
        nearbyEnemies.clear();
        updating = false;
        facetBurstCooldown = 0;
        releasedThisTick = 0;
    }

    void addOrbitingFacet(OrbitingFacet facet) {
        if (facet == null) {
            return;
        }
        // Deferring avoids changing the list under tick's iterator, which would throw
        // ConcurrentModificationException.
        if (updating) {
            pendingFacets.add(facet);
        } else {
            facets.add(facet);
        }
    }

    void onEnemyDefeated(Source source, Enemy enemy) {
        if (enemy == null) {
            return;
        }
        CompiledCombatStats stats = source.combatStats();
        // Each doubler doubles the duration; e.g. 2 doublers give x4.
        double durationMultiplier = Math.pow(2.0, stats.orbitingFacetDurationDoublerCount);
        // The request carries the summon chance with a fresh roll, the enemy's control state, the
        // facet count including pending ones, and 6 plus one per 0.04 duration bonus (at most 10;
        // bonus 0.10 gives 8). It also carries scaled damage, the duration multiplier and a random
        // start angle.
        PassiveSemanticTriggerService.Result result = triggers.triggerOrbitingFacet(source, new PassiveSemanticTriggerService.OrbitingFacetRequest(
                source.playerX(), source.playerY(), stats.orbitingFacetSummonChance, source.random().nextDouble(),
                hardControlled(enemy), facets.size() + pendingFacets.size(),
                6 + Math.min(4, (int) Math.floor(stats.orbitingFacetDurationBonus / 0.04)),
                source.activeSkillBaseDamage() * (1.0 + stats.orbitingFacetDamageBonus),
                (1.0 + stats.orbitingFacetDurationBonus) * durationMultiplier,
                source.random().nextDouble() * Math.PI * 2.0));
        if (result.spawnedAny()) {
            // The text appears above the enemy, offset by 0.72 of its size.
            source.addKeywordText(enemy.x, enemy.y - enemy.size * 0.72, "Facet", new Color(132, 231, 188));
        }
    }

    void tick(Source source) {
        // The burst cooldown decays even on ticks with no facets.
        facetBurstCooldown = Math.max(0, facetBurstCooldown - 1);
        if (facets.isEmpty()) {
            return;
        }

        boolean enemiesDefeated = false;
        int index = 0;
        updating = true;
        try {
            Iterator<OrbitingFacet> iterator = facets.iterator();
            while (iterator.hasNext()) {
                OrbitingFacet facet = iterator.next();
                facet.life--;
                facet.hitCooldown = Math.max(0, facet.hitCooldown - 1);
                facet.retaliationCooldown = Math.max(0, facet.retaliationCooldown - 1);
                // index counts only surviving facets, so each later one orbits slightly faster and
                // farther out: radius 58 + 9 per index, with a ±4 sine wobble.
                facet.angle += 0.045 + index * 0.002;
                facet.radius = 58 + index * 9 + Math.sin(source.animationTick() * 0.035 + index) * 4;
                double x = source.playerX() + Math.cos(facet.angle) * facet.radius;
                // Scaling y by 0.86 flattens the orbit into an ellipse.
                double y = source.playerY() + Math.sin(facet.angle) * facet.radius * 0.86;
                // An expiring facet fires a final retaliation at its last position, subject to the
                // usual caps, then is removed without hitting anything and without advancing
                // index.
                if (facet.life <= 0) {
                    releaseRetaliation(source, x, y, facet.damage, RetaliationSource.FACET);
                    iterator.remove();
                    continue;
                }
                nearbyEnemies.clear();
                // The one nearbyEnemies list is reused for every facet, so it is cleared first.
                source.collectNearbyEnemies(nearbyEnemies, x, y, 82.0);
                for (Enemy enemy : nearbyEnemies) {
                    if (enemy.dead || enemy.shapeValue <= 0.0) {
                        continue;
                    }
                    double ex = enemy.x - x;
                    double ey = enemy.y - y;
                    double hitRadius = source.enemyTargetRadius(enemy) + 18;
                    // A hit needs the enemy within its target radius + 18, line of sight, and the
                    // facet off cooldown; the 16-tick cooldown then limits each facet to one enemy
                    // per tick.
                    if (ex * ex + ey * ey < hitRadius * hitRadius
                            && source.hasLineOfSight(x, y, enemy.x, enemy.y)
                            && facet.hitCooldown <= 0) {
                        source.damageEnemy(enemy, facet.damage);
                        enemy.hurtTimer = Math.max(enemy.hurtTimer, 7);
                        facet.hitCooldown = 16;
                        // Each facet retaliates at most once per 50 ticks, and the shared 14-tick
                        // burst cooldown gates this further.
                        if (facet.retaliationCooldown <= 0) {
                            releaseRetaliation(source, x, y, facet.damage, RetaliationSource.FACET);
                            facet.retaliationCooldown = 50;
                        }
                        // Defeated enemies are removed once, after every facet has run.
                        if (enemy.shapeValue <= 0.0) {
                            source.defeatEnemy(enemy);
                            enemiesDefeated = true;
                        }
                    }
                }
                index++;
            }
        } finally {
            // The finally block restores updating and merges pending facets even if a callback
            // throws.
            updating = false;
            if (!pendingFacets.isEmpty()) {
                facets.addAll(pendingFacets);
                pendingFacets.clear();
            }
        }
        if (enemiesDefeated) {
            source.removeDefeatedEnemies();
        }
    }

    void releaseRetaliation(Source source, double x, double y, double baseDamage, RetaliationSource origin) {
        // Uses the shard count from the compiled stats.
        releaseRetaliation(source, x, y, baseDamage, origin, source.combatStats().retaliationShardReleaseCount);
    }

    void releaseRetaliation(Source source, double x, double y, double baseDamage, RetaliationSource origin, int shardCount) {
        int currentProjectiles = source.activeSemanticProjectileCount();
        // Nothing fires for zero or negative shards or damage, or when the projectile cap or the
        // per-tick cap is reached.
        if (shardCount <= 0 || baseDamage <= 0.0
                || currentProjectiles >= source.maxPlayerProjectiles()
                || releasedThisTick >= source.maxRetaliationProjectilesPerTick()) {
            return;
        }
        if (origin == RetaliationSource.FACET) {
            // The cooldown is set before triggering, so a FACET burst that spawns nothing still
            // uses up the 14 ticks.
            if (facetBurstCooldown > 0) {
                return;
            }
            facetBurstCooldown = 14;
        }

        // Passes a 0.46 damage factor with the bonus, the inherit and critical flags, and the
        // current counts with both caps.
        PassiveSemanticTriggerService.Result result = triggers.triggerProjectileBurst(source, new PassiveSemanticTriggerService.ProjectileBurstRequest(
                x, y, baseDamage, 0.46, source.combatStats().retaliationShardDamageBonus, shardCount,
                source.combatStats().retaliationShardInheritCount > 0, source.currentSkillCritical(),
                currentProjectiles, source.maxPlayerProjectiles(), releasedThisTick,
                source.maxRetaliationProjectilesPerTick(), source.animationTick()));
        if (!result.spawnedAny()) {
            return;
        }
        // Adds the shards actually spawned, not the number requested.
        releasedThisTick += result.spawned;
        source.addKeywordText(x, y - 46, origin.label + " Retaliation", new Color(247, 205, 92));
    }

    private static boolean hardControlled(Enemy enemy) {
        // Any active slow, sunder, mark, viral stacks, plating or stun counts.
        return enemy.slowTimer > 0
                || enemy.sunderTimer > 0
                || enemy.markTimer > 0
                || enemy.viralStatus.stacks > 0
                || enemy.platingStacks > 0
                || enemy.stunTimer > 0;
    }
}
