/*
 * Builds the list of shadow casters for players, then world-geometry entities, enemies and a boss.
 * collect and collectParty differ only in how player casters are added, then share
 * collectNonPlayers. Every caster goes through retain. retain returns the stored instance from an
 * earlier call when all fields match bit for bit, and otherwise builds and stores a new one,
 * counting both outcomes. The returned list is the collector's own buffer, cleared and refilled by
 * the next collect call.
 */
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

final class WorldShadowCollector
{
	/**
	 * collect uses this id as is, while collectParty XORs each player id into it, so a party
	 * player with id 0 shares the single-player key.
	 */
	static final long PLAYER_CASTER_ID = 0x8000_0000_0000_0011L;
	private final ArrayList<WorldShadowCaster> casters = new ArrayList<>(64);
	/**
	 * Keyed by caster id and kept across calls, holding the last instance built for each id.
	 */
	private final HashMap<Long, WorldShadowCaster> retainedCasters = new HashMap<>(96);
	/**
	 * Both counters reset at the start of each collect call and describe only that call.
	 */
	private int reusedCasters;
	private int rebuiltCasters;

	record PlayerCaster(
		long id,
		double x,
		double y,
		double radius,
		ShapeChoice shape,
		double rotation,
		double scaleX,
		double scaleY
	)
	{
	}

	List<WorldShadowCaster> collectParty(
		List<PlayerCaster> players,
		List<Enemy> enemies,
		List<SemanticActionEntity> entities,
		Boss boss,
		boolean bossHidden
	)
	{
		casters.clear();
		reusedCasters = 0;
		rebuiltCasters = 0;
		// A null players list adds no player casters; null entries are skipped.
		if (players != null)
			for (PlayerCaster player : players)
			{
				if (player == null) continue;
				casters.add(retain(PLAYER_CASTER_ID
						^ player.id(), player.x(), player.y(), player.radius(),
					ActorCollisionGeometry.sides(player.shape(), 0),
					player.rotation(), 0.82, WorldShadowCaster.Kind.PLAYER,
					player.shape() == ShapeChoice.TRIANGLE
						? WorldShadowCaster.Silhouette.PLAYER_TRIANGLE
						: WorldShadowCaster.Silhouette.COLLISION_BODY,
					player.scaleX(), player.scaleY()));
			}
		collectNonPlayers(enemies, entities, boss, bossHidden);
		return casters;
	}

	List<WorldShadowCaster> collect(
		double x,
		double y,
		double collisionRadius,
		ShapeChoice shape,
		double rotation,
		double scaleX,
		double scaleY,
		List<Enemy> enemies,
		List<SemanticActionEntity> entities,
		Boss boss,
		boolean bossHidden
	)
	{
		casters.clear();
		reusedCasters = 0;
		rebuiltCasters = 0;
		casters.add(retain(PLAYER_CASTER_ID, x, y, collisionRadius,
			ActorCollisionGeometry.sides(shape, 0), rotation, 0.82,
			WorldShadowCaster.Kind.PLAYER,
			shape == ShapeChoice.TRIANGLE
				? WorldShadowCaster.Silhouette.PLAYER_TRIANGLE
				: WorldShadowCaster.Silhouette.COLLISION_BODY,
			scaleX, scaleY));
		collectNonPlayers(enemies, entities, boss, bossHidden);
		return casters;
	}

	private void collectNonPlayers(
		List<Enemy> enemies,
		List<SemanticActionEntity> entities,
		Boss boss,
		boolean bossHidden
	)
	{
		if (entities != null)
			for (SemanticActionEntity entity : entities)
			{
				// Only intact entities in the worldGeometry group qualify, and none is added once
				// 80 casters exist, players included.
				if (entity == null || entity.shattered
						|| !"worldGeometry".equals(entity.runtimeGroup)
						|| casters.size() >= 80) continue;
				int runtimeSides = SemanticKineticBodyPose.polygonSides(entity);
				AutonomousEntityAnimationAtlas.Pose entityPose =
					AutonomousEntityAnimationAtlas.pose(
						AutonomousEntityAnimationAtlas.poseBucket(entity));
				double bodyAngle = SemanticKineticBodyPose.angle(entity);
				// The settle offset shifts the shadow along (−sin a, cos a); at angle 0 with
				// offset 3, the shadow moves 3 units in +y.
				double shadowX = entity.x
					+ -Math.sin(bodyAngle) * entityPose.settleOffset();
				double shadowY = entity.y
					+ Math.cos(bodyAngle) * entityPose.settleOffset();
				boolean polygonGeometry = SemanticKineticBodyPose
					.usesPolygonBody(entity);
				boolean footprintShadow = !polygonGeometry
					&& entity.width > 0 && entity.depth > 0;
				double shadowRadius = footprintShadow
					? Math.max(entity.width, entity.depth) * 0.5
					: SemanticKineticBodyPose.broadRadius(entity);
				double worldAlongScale = entityPose.scaleAlong();
				double worldAcrossScale = entityPose.scaleAcross();
				if (footprintShadow)
				{
					// Width 40 and depth 20 give radius 20, so along scales by 20/40 = 0.5 and
					// across by 40/40 = 1; the divisor never drops below 1.
					worldAlongScale *= entity.depth
						/ Math.max(1.0, shadowRadius * 2.0);
					worldAcrossScale *= entity.width
						/ Math.max(1.0, shadowRadius * 2.0);
				}
				casters.add(retain(entity.simulationSeed(), shadowX, shadowY,
					shadowRadius, footprintShadow ? 4 : runtimeSides,
					bodyAngle + (polygonGeometry
						? worldObjectLocalRotation(
							entity.visualPrimitive, runtimeSides) : 0.0),
					0.86, WorldShadowCaster.Kind.WORLD_GEOMETRY,
					polygonGeometry
						? WorldShadowCaster.Silhouette.REGULAR_POLYGON
						: WorldShadowCaster.Silhouette.COLLISION_BODY,
					worldAlongScale, worldAcrossScale));
			}
		if (enemies != null)
			for (Enemy enemy : enemies)
			{
				// Enemies stop being added at 190 casters; dead and null ones add nothing.
				if (enemy == null || enemy.dead || casters.size() >= 190) continue;
				casters.add(retainEnemyCaster(enemy));
			}
		// The radius is 0.48 of size but at least 24, so size 100 gives 48.
		if (boss != null && !bossHidden && casters.size() < 192)
		{
			int bossSides = boss.kind == BossKind.STAR_REAVER ? 5 : 6;
			casters.add(retain(0x424f_5353_0000_0000L ^
				System.identityHashCode(boss),
				boss.x, boss.y, Math.max(24.0, boss.size * 0.48), bossSides,
				0.0, 0.95, WorldShadowCaster.Kind.BOSS,
				WorldShadowCaster.Silhouette.COLLISION_BODY, 1.0, 1.0));
		}
	}

	int reusedCasters()
	{
		return reusedCasters;
	}

	int rebuiltCasters()
	{
		return rebuiltCasters;
	}

	/**
	 * Elite status covers the elite and miniboss flags and any miniboss kind other than NONE;
	 * elites get opacity 0.92 against 0.72.
	 */
	private WorldShadowCaster retainEnemyCaster(Enemy enemy)
	{
		boolean elite = enemy.elite || enemy.miniboss
				|| enemy.minibossKind != MinibossKind.NONE;
		return retain(0x454e_454d_5900_0000L ^
			System.identityHashCode(enemy),
			enemy.x, enemy.y, EnemyCollisionPose.radius(enemy),
			EnemyCollisionPose.sides(enemy),
			EnemyMotionDynamics.renderAngle(enemy), elite ? 0.92 : 0.72,
			elite ? WorldShadowCaster.Kind.ELITE
				: WorldShadowCaster.Kind.ENEMY,
			WorldShadowCaster.Silhouette.COLLISION_BODY, 1.0, 1.0);
	}

	/**
	 * Builds a new caster outside the retention map and leaves the counters untouched; a null
	 * enemy gets non-elite status, position 0,0 and an identity hash of 0.
	 */
	static WorldShadowCaster enemyCaster(Enemy enemy)
	{
		boolean elite = enemy != null && (enemy.elite || enemy.miniboss
				|| enemy.minibossKind != MinibossKind.NONE);
		return new WorldShadowCaster(
			0x454e_454d_5900_0000L ^ System.identityHashCode(enemy),
			enemy == null ? 0.0 : enemy.x,
			enemy == null ? 0.0 : enemy.y,
			EnemyCollisionPose.radius(enemy),
			EnemyCollisionPose.sides(enemy),
			EnemyMotionDynamics.renderAngle(enemy),
			elite ? 0.92 : 0.72,
			elite ? WorldShadowCaster.Kind.ELITE : WorldShadowCaster.Kind.ENEMY);
	}

	private WorldShadowCaster retain(long id, double x, double y,
		double radius, int sides, double rotation, double opacity,
		WorldShadowCaster.Kind kind,
		WorldShadowCaster.Silhouette silhouette,
		double scaleX, double scaleY)
	{
		// doubleToLongBits compares exact bits, so 0.0 and −0.0 differ while NaN matches NaN; any
		// changed field causes a rebuild.
		WorldShadowCaster previous = retainedCasters.get(id);
		if (previous != null
				&& Double.doubleToLongBits(previous.x()) ==
					Double.doubleToLongBits(x)
				&& Double.doubleToLongBits(previous.y()) ==
					Double.doubleToLongBits(y)
				&& Double.doubleToLongBits(previous.radius()) ==
					Double.doubleToLongBits(radius)
				&& previous.sides() == sides
				&& Double.doubleToLongBits(previous.rotation()) ==
					Double.doubleToLongBits(rotation)
				&& Double.doubleToLongBits(previous.opacity()) ==
					Double.doubleToLongBits(opacity)
				&& previous.kind() == kind
				&& previous.silhouette() == silhouette
				&& Double.doubleToLongBits(previous.scaleX()) ==
					Double.doubleToLongBits(scaleX)
				&& Double.doubleToLongBits(previous.scaleY()) ==
					Double.doubleToLongBits(scaleY))
		{
			reusedCasters++;
			return previous;
		}
		WorldShadowCaster value = new WorldShadowCaster(id,
			x, y, radius, sides, rotation, opacity, kind,
			silhouette, scaleX, scaleY);
		// Once more than 512 ids are held, the whole map is dropped, so each id rebuilds on its
		// next call.
		if (retainedCasters.size() > 512) retainedCasters.clear();
		retainedCasters.put(id, value);
		rebuiltCasters++;
		return value;
	}

	/**
	 * DIAMOND gets no extra turn, other four-sided shapes a quarter-pi turn, and all other shapes
	 * −pi/2.
	 */
	private double worldObjectLocalRotation(String type, int sides)
	{
		if ("DIAMOND".equals(type)) return 0.0;
		return sides == 4 ? Math.PI / 4.0 : -Math.PI / 2.0;
	}
}
