/*
 * Tallies the projectile load for a frame. from() counts only live PROJECTILE entities, splits
 * them by hostileToPlayer and takes the beam count from the list size. update() lets one instance
 * be reused, clamping negative inputs to zero.
 */
import java.util.List;

final class ProjectileWorkload {
	int playerProjectiles;
	int enemyProjectiles;
	int sparkProjectiles;
	int beams;

	/**
	 * Entities of other kinds, or with life at or below zero, are skipped. Spark count is always 0
	 * on this path.
	 */
	static ProjectileWorkload from(List<SemanticActionEntity> projectiles, List<EnemyRayBeam> beams) {
		int playerProjectiles = 0;
		int enemyProjectiles = 0;
		for (SemanticActionEntity projectile : projectiles) {
			if (projectile.kind != SemanticActionEntity.Kind.PROJECTILE) {
				continue;
			}
			if (projectile.life <= 0) {
				continue;
			}
			if (projectile.hostileToPlayer) {
				enemyProjectiles++;
			} else {
				playerProjectiles++;
			}
		}
		return new ProjectileWorkload(playerProjectiles, enemyProjectiles, 0, beams.size());
	}

	private ProjectileWorkload(int playerProjectiles, int enemyProjectiles, int sparkProjectiles, int beams) {
		this.playerProjectiles = playerProjectiles;
		this.enemyProjectiles = enemyProjectiles;
		this.sparkProjectiles = sparkProjectiles;
		this.beams = beams;
	}

	ProjectileWorkload() {
	}

	ProjectileWorkload update(int playerProjectiles, int enemyProjectiles, int sparkProjectiles, int beams) {
		this.playerProjectiles = Math.max(0, playerProjectiles);
		this.enemyProjectiles = Math.max(0, enemyProjectiles);
		this.sparkProjectiles = Math.max(0, sparkProjectiles);
		this.beams = Math.max(0, beams);
		return this;
	}

	/**
	 * sparkProjectiles is excluded here and in totalProjectileEffects, which only adds beams.
	 */
	int totalProjectiles() {
		return playerProjectiles + enemyProjectiles;
	}

	int totalProjectileEffects() {
		return totalProjectiles() + beams;
	}
}
