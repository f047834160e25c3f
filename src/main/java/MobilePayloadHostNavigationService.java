/**
 * Runs one tick of navigation for a mobile payload host. If the host is inside geometry, it is
 * first recovered to a saved point or to the player. Then a movement is chosen and, when a route
 * query is due, steered around obstacles. Finally it moves with collision fallbacks and records
 * its position as safe if that spot is unblocked. Per-host State is created lazily on
 * host.minionNavigation. Route queries share a budget of two per simulation tick across all hosts
 * this instance serves.
 */
final class MobilePayloadHostNavigationService {
	/**
	 * safeX and safeY hold the last recorded unblocked position and mean nothing until hasSafe is
	 * true. nextRouteTick is the earliest tick for the next route query.
	 */
	static final class State {
		final WorldCollisionSystem.RouteState route = new WorldCollisionSystem.RouteState();
		long nextRouteTick;
		double safeX, safeY;
		boolean hasSafe;
	}

	/**
	 * Tracks which simulation tick the shared route-query count belongs to; the count resets when
	 * the tick changes.
	 */
	private long routeBudgetTick=Long.MIN_VALUE;
	private int routeQueries;
	private final MobilePayloadHostMovementService movement = new MobilePayloadHostMovementService();
	private final MobilePayloadHostCollisionService collisionMovement = new MobilePayloadHostCollisionService();

	/**
	 * The collision radius is 60% of the host radius, with a minimum of 6; a radius of 20 gives
	 * 12, and a radius of 8 gives 6.
	 */
	static double radius(SemanticActionEntity host) { return Math.max(6,host.radius * 0.60); }

	/**
	 * Fails if the target itself is blocked. Otherwise it walks from the target back toward the
	 * host's current position and keeps the last unblocked point, so the host lands as near its
	 * old spot as an open line allows. Steps are min(4, radius/4) long but at least 1: for a
	 * distance of 10 and a radius of 12 the step is 3, giving 4 steps.
	 */
	boolean place(SemanticActionEntity host,double targetX,double targetY,
			MobilePayloadHostCollisionService.CollisionQuery query) {
		double collisionRadius=radius(host);
		if(query.blocked(targetX,targetY,collisionRadius)) return false;
		double deltaX=host.x-targetX;
		double deltaY=host.y-targetY;
		int steps=Math.max(1,(int)Math.ceil(Math.hypot(deltaX,deltaY)/Math.max(1,Math.min(4,collisionRadius*0.25))));
		double newX=targetX;
		double newY=targetY;
		for(int i=1;i<=steps;i++) {
			double nextX=targetX+deltaX*i/steps;
			double nextY=targetY+deltaY*i/steps;
			if(query.blocked(nextX,nextY,collisionRadius)) break;
			newX=nextX;
			newY=nextY;
		}
		host.x=newX;
		host.y=newY;
		State state=state(host);
		state.safeX=newX;
		state.safeY=newY;
		state.hasSafe=true;
		// The old route is dropped because the host has jumped away from where it was computed.
		state.route.clear();
		return true;
	}

	MobilePayloadHostMovementService.Movement move(SemanticActionEntity host,Enemy closest,double playerX,double playerY,
			long simulationTime,double deltaTime,WorldCollisionSystem collision) {
		State state=state(host);
		double collisionRadius=radius(host);
		// A stuck host tries its saved safe point (or the player if there is none) and then the
		// player; if both are blocked it stays idle this tick.
		if(collision.isBlockedWorld(host.x,host.y,collisionRadius) &&
				!place(host,state.hasSafe?state.safeX:playerX,state.hasSafe?state.safeY:playerY,
						collision::isBlockedWorld) &&
				!place(host,playerX,playerY,collision::isBlockedWorld)) return MobilePayloadHostMovementService.Movement.IDLE;
		// Beyond max(120, leash) from the player the enemy is ignored, so the host wanders back
		// toward the player.
		if(Math.hypot(host.x-playerX,host.y-playerY) > Math.max(120,host.hostLeash)) closest=null;
		MobilePayloadHostMovementService.Movement chosen =
				movement.choose(host,closest,playerX,playerY,simulationTime);
		if(chosen.speed() <= 0) return chosen;
		if(routeBudgetTick != simulationTime) { routeBudgetTick=simulationTime; routeQueries=0; }
		if(simulationTime >= state.nextRouteTick && routeQueries < 2) {
			routeQueries++;
			collision.updateRouteDirection(state.route,host.x,host.y,chosen.targetX(),chosen.targetY(),collisionRadius,0);
			// floorMod keeps the offset in 0..6 even for negative seeds, so the next query comes
			// 12 to 18 ticks later and the hosts are staggered.
			state.nextRouteTick=simulationTime+12+Math.floorMod(host.simulationSeed(),7);
		}
		// The route direction is used only when the route reports an obstruction; otherwise the
		// straight heading is used.
		double directionX = state.route.obstructed()?state.route.directionX:chosen.dx();
		double directionY = state.route.obstructed()?state.route.directionY:chosen.dy();
		collisionMovement.move(host,directionX,directionY,chosen.speed() * deltaTime,collisionRadius,
				collision::isBlockedWorld);
		if(!collision.isBlockedWorld(host.x,host.y,collisionRadius)) {
			state.safeX=host.x;
			state.safeY=host.y;
			state.hasSafe=true;
		}
		return chosen;
	}

	private static State state(SemanticActionEntity host) {
		if(host.minionNavigation==null) host.minionNavigation=new State();
		return host.minionNavigation;
	}
}
