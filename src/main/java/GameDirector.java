/*
 * Paces enemy spawning on non-boss maps against a spawn budget. Each frame `tick` counts down a
 * spawn timer. When the timer runs out, it either waits another 60 frames under combat or render
 * pressure, or spawns one pack at a random walkable point and resets the timer from level and
 * experience. Each pack subtracts credits from the budget and stops adding members at the
 * live-enemy cap. `configureMap` or `configureBossMap` resets pack ids and the refill cooldown for
 * a new map, and every world query or change goes through `Context`.
 */
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

final class GameDirector {
	/**
	 * Frames after a clutter budget top-up during which the stricter refill deferral applies; a
	 * top-up raises the cooldown to this value rather than adding to it.
	 */
	private static final int CLUTTER_REFILL_COOLDOWN_FRAMES = 120;
	private static final int RENDER_PRESSURE_ACTIVE_COUNT = 240;
	/**
	 * Enemies plus active effects at or above which spawning is deferred inside the refill window;
	 * outside it the threshold is this plus 55, i.e. 275.
	 */
	private static final int REFILL_ACTIVE_PRESSURE = 220;
	/**
	 * Loose drops on the ground at or above which spawning counts as pressured.
	 */
	private static final int REFILL_DROP_PRESSURE = 90;

	/**
	 * Frames left until the next spawn attempt; `tick` decrements it once per non-boss frame.
	 */
	private int spawnTimer = 0;
	private int nextPackId = 1;
	/**
	 * Pack spawns subtract credits without clamping, so this can go below zero; `isMapComplete`
	 * treats any value at or below zero as exhausted.
	 */
	private int spawnBudget = 0;
	private int clutterRefillCooldown = 0;

	void configureBossMap() {
		spawnBudget = 0;
		clutterRefillCooldown = 0;
		nextPackId = 1;
		// 9999 frames keeps the countdown from expiring on a boss map, and `tick` also returns
		// early at boss depth.
		spawnTimer = 9999;
	}

	void configureMap(int budget, int spawnTimer) {
		// A negative budget is clamped to zero, so such a map is complete as soon as no enemies
		// remain.
		spawnBudget = Math.max(0, budget);
		clutterRefillCooldown = 0;
		nextPackId = 1;
		this.spawnTimer = spawnTimer;
	}

	void clearClutterCooldown() {
		clutterRefillCooldown = 0;
	}

	void setSpawnTimer(int spawnTimer) {
		this.spawnTimer = spawnTimer;
	}

	void extendSpawnTimer(int timer) {
		// Only lengthens the current delay: with 30 frames left, `extendSpawnTimer(20)` keeps 30.
		spawnTimer = Math.max(spawnTimer, timer);
	}

	int spawnBudget() {
		return spawnBudget;
	}

	int acquirePackId() {
		// Post-increment: the first call after configuring a map returns 1, the next 2, so ids
		// stay distinct within a map.
		return nextPackId++;
	}

	void addClutterSpawnBudget(int amount) {
		// Zero or negative amounts change nothing, including the cooldown.
		if (amount <= 0) {
			return;
		}
		spawnBudget += amount;
		clutterRefillCooldown = Math.max(clutterRefillCooldown, CLUTTER_REFILL_COOLDOWN_FRAMES);
	}

	boolean isMapComplete(Context context) {
		return spawnBudget <= 0 && context.enemies().isEmpty();
	}

	void tick(Context context, GameProfiler profiler) {
		// At boss depth neither the refill cooldown nor the spawn timer counts down.
		if (context.isBossDepth()) {
			return;
		}
		// The cooldown runs down every frame, even while the spawn timer is still pending.
		if (clutterRefillCooldown > 0) {
			clutterRefillCooldown--;
		}
		spawnTimer--;
		if (spawnTimer > 0) {
			return;
		}
		// Pressure is checked only when the timer has expired; a deferral retries after 60 frames
		// instead of a full interval.
		if (shouldDeferSpawnForCombatPressure(context)) {
			spawnTimer = 60;
			profiler.recordDirectorDeferral();
			return;
		}
		// Interval shrinks with level and experience, floored at 85: level 10 with 2600 experience
		// gives 210 − 80 − 20 = 110 frames.
		spawnTimer = Math.max(85, 210 - context.level() * 8 - context.experience() / 130);
		// The timer is reset even when the cap or an empty budget blocks the spawn, so the next
		// attempt waits a full interval.
		if (context.enemies().size() < maxLiveEnemies(context) && spawnBudget > 0) {
			double[] spawn = context.randomWalkableSpawn();
			spawnEnemyPack(context, spawn[0], spawn[1]);
			profiler.recordDirectorSpawn();
		}
	}

	/**
	 * Checks three conditions in order: a crowd of tessera guards near the player, any pressure
	 * signal during the refill cooldown, or a heavy total load with many nearby enemies or drops.
	 */
	private boolean shouldDeferSpawnForCombatPressure(Context context) {
		int tesseraGuards = 0;
		int nearbyEnemies = 0;
		// Only living enemies within this distance of the player count as nearby
		double radius = 1280.0;
		double radiusSquared = radius * radius;
		for (Enemy enemy : context.enemies()) {
			// Dead enemies and enemies with no shape left are not counted.
			if (enemy.dead || enemy.shapeValue <= 0) {
				continue;
			}
			double dx = enemy.x - context.playerX();
			double dy = enemy.y - context.playerY();
			// Squared distances are compared, which avoids a square root per enemy.
			if (dx * dx + dy * dy > radiusSquared) {
				continue;
			}
			nearbyEnemies++;
			if (enemy.tesseraGuard) {
				tesseraGuards++;
			}
		}
		// Four or more tessera guards among at least 18 nearby enemies always defers.
		if (tesseraGuards >= 4 && nearbyEnemies >= 18) {
			return true;
		}
		int totalLoad = context.enemies().size() + context.activeEffectCount();
		int looseDropCount = context.looseDropCount();
		boolean clearingScreen = clutterRefillCooldown > 0
				&& (nearbyEnemies >= 12 || totalLoad >= REFILL_ACTIVE_PRESSURE
						|| looseDropCount >= REFILL_DROP_PRESSURE || context.profilerIndicatesRenderPressure());
		if (clearingScreen) {
			return true;
		}
		// Outside the refill window the bar is higher: load of 275 or more together with 10 nearby
		// enemies or 90 loose drops.
		return totalLoad >= REFILL_ACTIVE_PRESSURE + 55
				&& (nearbyEnemies >= 10 || looseDropCount >= REFILL_DROP_PRESSURE);
	}

	/**
	 * One random roll picks the pack kind from depth, level and mods. The catalog plan gives each
	 * slot its role, and the lead role comes from the biome blend, or is uniform over `EnemyRole`
	 * when that returns null.
	 */
	void spawnEnemyPack(Context context, double x, double y) {
		Random random = context.random();
		double roll = random.nextDouble();
		EnemyPackArchetypeCatalog.Plan plan = EnemyPackArchetypeCatalog.choose(random, context.mapDepth());
		EnemyRole biomeRole = context.biomeBlend().preferredEnemyRole(random);
		EnemyRole leadRole = biomeRole == null ? EnemyRole.values()[random.nextInt(EnemyRole.values().length)] : biomeRole;
		EnemyPackArchetypeCatalog.Slot leadSlot = plan.slot(0, leadRole);
		int packId = acquirePackId();
		PortalEncounterPlanService.PackKind kind = PortalEncounterPlanService.packKind(
				roll, context.mapDepth(), context.level(), context.activeEliteMods(), context.inEchoNexus());
		// A solo elite is created as elite with a guaranteed drop and placed at distance 0, and it
		// is charged as a pack with 0 members.
		if (kind == PortalEncounterPlanService.PackKind.SOLO_ELITE) {
			Enemy solo = context.createEnemy(x, y, leadSlot.enemyRole(), true, true, packId);
			assignParty(solo, plan, leadSlot, 0);
			context.attuneEnemyToEncounter(solo, x, y);
			context.placeEnemyNear(solo, x, y, random.nextDouble() * Math.PI * 2, 0);
			context.enemies().add(solo);
			spawnBudget -= PortalEncounterPlanService.creditsFor(kind, 0);
			prewarmDirectorSpawnPack(context, List.of(solo));
			return;
		}
		List<Enemy> spawned = new ArrayList<>();
		if (kind == PortalEncounterPlanService.PackKind.ELITE_PACK) {
			Enemy elite = context.createEnemy(x, y, leadSlot.enemyRole(), true, false, packId);
			assignParty(elite, plan, leadSlot, 0);
			context.attuneEnemyToEncounter(elite, x, y);
			context.placeEnemyNear(elite, x, y, random.nextDouble() * Math.PI * 2, 0);
			context.enemies().add(elite);
			spawned.add(elite);
			int minions = PortalEncounterPlanService.elitePackMinions(random.nextInt(3), context.activePackMods());
			for (int i = 0; i < minions && context.enemies().size() < maxLiveEnemies(context); i++) {
				EnemyPackArchetypeCatalog.Slot slot = plan.slot(i + 1, leadRole);
				// Minions are spread evenly around the leader: with 4 minions the base angles are
				// 0, π/2, π and 3π/2, each plus up to 0.45 rad of jitter, at a distance of 58–95.
				double angle = i * Math.PI * 2 / minions + random.nextDouble() * 0.45;
				Enemy minion = context.createEnemyNear(x, y, slot.enemyRole(), false, false, packId, angle, 58 + random.nextInt(38));
				assignParty(minion, plan, slot, i + 1);
				context.attuneEnemyToEncounter(minion, x, y);
				// Only elite-pack minions receive this tuning.
				context.applyElitePackMinionTuning(minion);
				context.enemies().add(minion);
				spawned.add(minion);
			}
			spawnBudget -= PortalEncounterPlanService.creditsFor(kind, minions);
			prewarmDirectorSpawnPack(context, spawned);
			return;
		}
		int packSize = PortalEncounterPlanService.normalPackSize(
				random.nextInt(3), context.level(), context.activePackMods());
		for (int i = 0; i < packSize && context.enemies().size() < maxLiveEnemies(context); i++) {
			EnemyPackArchetypeCatalog.Slot slot = plan.slot(i, leadRole);
			// Normal members use slot indices from 0, jitter up to 0.35 rad and a distance of
			// 42–93.
			double angle = i * Math.PI * 2 / packSize + random.nextDouble() * 0.35;
			Enemy member = context.createEnemyNear(x, y, slot.enemyRole(), false, false, packId, angle, 42 + random.nextInt(52));
			assignParty(member, plan, slot, i);
			context.attuneEnemyToEncounter(member, x, y);
			context.enemies().add(member);
			spawned.add(member);
		}
		spawnBudget -= PortalEncounterPlanService.creditsFor(kind, packSize);
		prewarmDirectorSpawnPack(context, spawned);
	}

	/**
	 * Copies the plan goal and the slot's party role and tactical skill onto the enemy; a negative
	 * index is stored as slot 0.
	 */
	private static void assignParty(Enemy enemy, EnemyPackArchetypeCatalog.Plan plan, EnemyPackArchetypeCatalog.Slot slot,
			int index) {
		enemy.packGoal = plan.goal();
		enemy.partyRole = slot.partyRole();
		enemy.partySlot = Math.max(0, index);
		enemy.tacticalSkillType = slot.tacticalSkillType();
	}

	private void prewarmDirectorSpawnPack(Context context, List<Enemy> spawned) {
		// A normal pack blocked entirely by the cap yields an empty list, and no prewarm call is
		// made.
		if (spawned.isEmpty()) {
			return;
		}
		context.prewarmDirectorSpawnPack(spawned);
	}

	/**
	 * Spawns one elite leader 52 units from (x, y), then guards around it up to the tessera cap.
	 * Guards keep the leader's role 70% of the time. The returned pack id identifies the
	 * encounter.
	 */
	int spawnTesseraGuardPack(Context context, double x, double y) {
		Random random = context.random();
		int packId = acquirePackId();
		EnemyRole role = EnemyRole.values()[random.nextInt(EnemyRole.values().length)];
		Enemy pack = context.createEnemy(x, y, role, true, false, packId);
		context.attuneEnemyToEncounter(pack, x, y);
		List<Enemy> spawned = new ArrayList<>();
		context.empowerTesseraGuard(pack);
		context.placeEnemyNear(pack, x, y, random.nextDouble() * Math.PI * 2, 52);
		context.enemies().add(pack);
		spawned.add(pack);
		// For example, `nextInt` returning 1 with 2 active pack mods gives 5 + 1 + 2 = 8 guards;
		// mods add at most 3.
		int guards = 5 + random.nextInt(3) + Math.min(3, context.activePackMods());
		for (int i = 0; i < guards && context.enemies().size() < maxTesseraLiveEnemies(context); i++) {
			double angle = i * Math.PI * 2 / guards + random.nextDouble() * 0.28;
			Enemy guardian = context.createEnemyNear(x, y,
					random.nextDouble() < 0.7 ? role : EnemyRole.values()[random.nextInt(EnemyRole.values().length)],
					false, false, packId, angle, 78 + random.nextInt(42));
			context.attuneEnemyToEncounter(guardian, x, y);
			context.empowerTesseraGuard(guardian);
			context.enemies().add(guardian);
			spawned.add(guardian);
		}
		// Unlike other packs this charge is clamped at zero: 8 guards cost 14 + 32 = 46 credits.
		spawnBudget = Math.max(0, spawnBudget - (14 + guards * 4));
		prewarmDirectorSpawnPack(context, spawned);
		return packId;
	}

	int maxLiveEnemies(Context context) {
		// Boss depths and the echo nexus always use risk tier 0, whatever the map's active risk.
		int riskTier = context.isBossDepth() || context.inEchoNexus() ? 0 : context.activeMapRisk();
		return PortalEncounterPlanService.maxLiveEnemies(
				riskTier, context.activePackMods(), context.activeTesseraMods());
	}

	int maxTesseraLiveEnemies(Context context) {
		int riskTier = context.isBossDepth() || context.inEchoNexus() ? 0 : context.activeMapRisk();
		return PortalEncounterPlanService.maxTesseraLiveEnemies(
				riskTier, context.activePackMods(), context.activeTesseraMods());
	}

	/**
	 * The only route by which the director reads world state and creates, places or adds enemies.
	 */
	interface Context {
		Random random();

		boolean isBossDepth();

		boolean inEchoNexus();

		int level();

		int mapDepth();

		int experience();

		int activeMapRisk();

		int activeEliteMods();

		int activePackMods();

		int activeTesseraMods();

		BiomeBlendProfile biomeBlend();

		int defeatedThisMap();

		int activeEffectCount();

		int looseDropCount();

		boolean profilerIndicatesRenderPressure();

		double playerX();

		double playerY();

		List<Enemy> enemies();

		double[] randomWalkableSpawn();

		Enemy createEnemy(double x, double y, EnemyRole role, boolean elite, boolean guaranteedDrop, int packId);

		Enemy createEnemyNear(double x, double y, EnemyRole role, boolean elite, boolean guaranteedDrop,
				int packId, double angle, double distance);

		void placeEnemyNear(Enemy enemy, double x, double y, double angle, double distance);

		void applyElitePackMinionTuning(Enemy enemy);

		void empowerTesseraGuard(Enemy enemy);

		void attuneEnemyToEncounter(Enemy enemy, double spawnX, double spawnY);

		void prewarmDirectorSpawnPack(List<Enemy> pack);
	}
}
