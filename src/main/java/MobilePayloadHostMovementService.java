/**
 * Picks a heading, speed and target point for a mobile payload host. A seed from the host, split
 * into 16-bit fractions, fixes the host's phase, rates and radii. With a live closest enemy the
 * target circles that enemy and the movement is flagged as combat. Otherwise it follows a
 * wandering oval path around the player, and the host idles once it is within 18 units. toward
 * turns the offset to the target into a unit direction.
 */
final class MobilePayloadHostMovementService {
	record Movement(double dx, double dy, double speed, boolean combatActive, double targetX, double targetY) {
		static final Movement IDLE = new Movement(0,0,0,false,0,0);
	}

	Movement choose(SemanticActionEntity host, Enemy closest, double playerX, double playerY, long simulationTime) {
		// Hosts that are not flagged as mobile payload hosts, or that have no positive move speed,
		// never move.
		if (host == null || !host.mobilePayloadHost || host.hostMoveSpeed <= 0) return Movement.IDLE;
		long seed = host.simulationSeed();
		double phase = unit(seed) * Math.PI * 2;
		if (closest != null && !closest.dead) {
			double angle = phase + simulationTime *
					(0.0045 + unit(seed >>> 17) * 0.0025);
			double orbitRadius = 20 + unit(seed >>> 31) * 24;
			return toward(host.x,host.y,closest.x + Math.cos(angle) * orbitRadius,
					closest.y + Math.sin(angle) * orbitRadius,host.hostMoveSpeed,true);
		}

		double drift = 0.16 + unit(seed >>> 37) * 0.12;
		// The wander radius is the leash times a drift in [0.16, 0.28], clamped to [58, 148]; for
		// example a leash of 500 with drift 0.2 gives 100.
		double radius = Math.max(58,Math.min(148,host.hostLeash * drift));
		double angle = simulationTime * (0.009 + unit(seed >>> 23) * 0.006) + phase;
		double targetX = playerX + Math.cos(angle) * radius;
		double targetY = playerY + Math.sin(angle * (0.74 + unit(seed) * 0.22) +
				phase * 0.37) * radius * (0.62 + unit(seed) * 0.22);
		double distance = Math.hypot(targetX - host.x,targetY - host.y);
		if (distance < 18) return Movement.IDLE;
		// A host more than 1.8 radii from its target moves at 72% of its speed to catch up, and at
		// 38% otherwise.
		double speed = host.hostMoveSpeed * (distance > radius * 1.8 ? 0.72 : 0.38);
		return toward(host.x,host.y,targetX,targetY,speed,false);
	}

	private Movement toward(double hostX, double hostY, double targetX, double targetY, double speed, boolean combatActive) {
		double directionX = targetX - hostX;
		double directionY = targetY - hostY;
		// The floor on length avoids dividing by zero when the target sits on the host.
		double length = Math.max(0.0001,Math.hypot(directionX,directionY));
		return new Movement(directionX / length,directionY / length,Math.max(0,speed),combatActive,targetX,targetY);
	}

	/**
	 * Maps the low 16 bits of the value to a fraction in [0, 1].
	 */
	private double unit(long seed) { return (seed & 0xffffL) / 65535.0; }
}
