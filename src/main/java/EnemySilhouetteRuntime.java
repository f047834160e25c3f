/**
 * Drives a miniboss silhouette phase. When the shape percentage falls to the next configured
 * threshold, the enemy jumps to one of several points spaced around it and holds still for the
 * phase duration. Each update call records the player's position in the enemy's
 * EnemySilhouetteState, then counts down an active phase or a rearm delay, and otherwise checks
 * the threshold, using each threshold at most once and in order. Damage during a phase ends it
 * early through onDamaged. The Source supplies open-point lookup, the collision radius and the
 * spatial-cell refresh.
 */
final class EnemySilhouetteRuntime {
    interface Source {
        double[] nearestOpenPoint(double x, double y, double radius);
        double enemyCollisionRadius(Enemy enemy);
        void updateEnemySpatialCell(Enemy enemy);
    }

    boolean update(Enemy enemy, double playerX, double playerY, Source source) {
        MinibossSilhouetteConfig.Profile profile = profile(enemy);
        // Non-minibosses, and minibosses without a profile, are left untouched and report false.
        if (profile == null) return false;
        EnemySilhouetteState state = ensureState(enemy, profile, playerX, playerY);
        // The player is recorded on every call, whether a phase is active or not, so the tell
        // history stays current.
        state.recordPlayer(playerX, playerY);
        if (state.active) {
            // While a phase is active, the windup is cleared and the target is pinned to the
            // enemy's own spot, and true is returned on every call.
            state.phaseTimer = Math.max(0, state.phaseTimer - 1);
            enemy.skillWindup = 0;
            enemy.targetX = enemy.x;
            enemy.targetY = enemy.y;
            if (state.phaseTimer == 0) {
                state.active = false;
                // A natural end rearms after 24 calls and clears the skill cooldown, unlike
                // damage, which rearms after 45 and keeps at least 12 cooldown.
                state.rearmTimer = 24;
                enemy.skillCooldown = 0;
            }
            return true;
        }
        if (state.rearmTimer > 0) {
            state.rearmTimer--;
            return false;
        }
        double[] thresholds = profile.healthThresholds();
        double shapePercent = enemy.shapePercent();
        // Only the next unused threshold is tested, once per call, so a drop past two thresholds
        // fires the second only after the first phase and its rearm end.
        if (state.nextThresholdIndex < thresholds.length && shapePercent <= thresholds[state.nextThresholdIndex]) {
            activate(enemy, state, profile, playerX, playerY, source);
            state.nextThresholdIndex++;
            return true;
        }
        return false;
    }

    void onDamaged(Enemy enemy, double amount) {
        // Only positive damage to an active silhouette counts.
        if (enemy == null || amount <= 0 || enemy.silhouetteState == null || !enemy.silhouetteState.active) return;
        enemy.silhouetteState.active = false;
        enemy.silhouetteState.phaseTimer = 0;
        enemy.silhouetteState.rearmTimer = 45;
        enemy.skillCooldown = Math.max(enemy.skillCooldown, 12);
    }

    private EnemySilhouetteState ensureState(Enemy enemy, MinibossSilhouetteConfig.Profile profile,
                                             double playerX, double playerY) {
        // The history holds the larger lag plus 4 slots; lags of 10 and 16 give 20.
        int historyLength = Math.max(profile.trueTellLag(), profile.decoyLagSpan()) + 4;
        // The state is rebuilt when the point count or history length no longer matches, and the
        // new history is filled with the current player position.
        if (enemy.silhouetteState == null || enemy.silhouetteState.x.length != profile.count()
            || enemy.silhouetteState.playerHistoryX.length != historyLength) {
            enemy.silhouetteState = new EnemySilhouetteState(profile.count(), historyLength);
            for (int i = 0; i < historyLength; i++) enemy.silhouetteState.recordPlayer(playerX, playerY);
        }
        return enemy.silhouetteState;
    }

    private void activate(Enemy enemy, EnemySilhouetteState state, MinibossSilhouetteConfig.Profile profile,
                          double lastKnownX, double lastKnownY, Source source) {
        state.active = true;
        state.phaseTimer = profile.duration();
        state.phaseSerial++;
        state.trueTellLag = profile.trueTellLag();
        state.decoyLagSpan = profile.decoyLagSpan();
        // The true point moves by 3 with each phase and is offset by the wobble seed, wrapped into
        // the point count: seed 0.25 with serial 1 and 4 points gives (250 + 3) mod 4 = 1.
        state.trueIndex = Math.floorMod((int) Math.round(enemy.wobbleSeed * 1000.0) + state.phaseSerial * 3,
            profile.count());
        double x = enemy.x;
        double y = enemy.y;
        // Adding half a sector places the player's direction between two points rather than on
        // one; with 4 points, the first point sits 45 degrees off that line.
        double baseAngle = Math.atan2(lastKnownY - y, lastKnownX - x) + Math.PI / profile.count();
        double enemyCollisionRadius = source.enemyCollisionRadius(enemy);
        for (int i = 0; i < profile.count(); i++) {
            double angle = baseAngle + Math.PI * 2.0 * i / profile.count();
            // Each ideal orbit point is snapped to the nearest open spot for the enemy's collision
            // radius, so the final points may not be evenly spaced.
            double[] point = source.nearestOpenPoint(x + Math.cos(angle) * profile.orbitRadius(),
                y + Math.sin(angle) * profile.orbitRadius(), enemyCollisionRadius);
            state.x[i] = point[0];
            state.y[i] = point[1];
        }
        // The enemy jumps to the true point, and its spatial cell is refreshed at the end of the
        // method.
        enemy.x = state.x[state.trueIndex];
        enemy.y = state.y[state.trueIndex];
        enemy.targetX = enemy.x;
        enemy.targetY = enemy.y;
        enemy.lastKnownX = lastKnownX;
        enemy.lastKnownY = lastKnownY;
        enemy.skillWindup = 0;
        // The skill cooldown covers at least the whole phase.
        enemy.skillCooldown = Math.max(enemy.skillCooldown, profile.duration());
        source.updateEnemySpatialCell(enemy);
    }

    private MinibossSilhouetteConfig.Profile profile(Enemy enemy) {
        if (enemy == null || !enemy.miniboss || enemy.minibossKind == MinibossKind.NONE) return null;
        return MinibossSilhouetteConfig.profile(enemy.minibossKind);
    }
}
