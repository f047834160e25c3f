/**
 * Moves a host by a requested displacement and, when the direct move is blocked, tries fallback
 * directions in a fixed order, stopping at the first one the query allows. After the full move,
 * the axis parts are tried with the larger one first. Next come the move turned 45 degrees each
 * way and then 90 degrees each way. tryMove commits the new position and stores the unit heading
 * of whichever attempt succeeded.
 */
final class MobilePayloadHostCollisionService {
	interface CollisionQuery { boolean blocked(double x, double y, double radius); }

	boolean move(SemanticActionEntity host, double directionX, double directionY, double distance, double radius,
			CollisionQuery query) {
		if (host == null || query == null || distance <= 0) return false;
		double moveX = directionX * distance;
		double moveY = directionY * distance;
		if (tryMove(host,moveX,moveY,radius,query)) return true;
		// Sliding along the dominant axis first keeps the most progress: for a move of (3, 1) the
		// x slide is tried before the y slide.
		if (Math.abs(moveX) >= Math.abs(moveY)) {
			if (tryMove(host,moveX,0,radius,query)) return true;
			if (tryMove(host,0,moveY,radius,query)) return true;
		} else {
			if (tryMove(host,0,moveY,radius,query)) return true;
			if (tryMove(host,moveX,0,radius,query)) return true;
		}
		double diagonal = 0.70710678118654752440;
		if (tryMove(host,(moveX - moveY) * diagonal,(moveX + moveY) * diagonal,radius,query)) return true;
		if (tryMove(host,(moveX + moveY) * diagonal,(moveY - moveX) * diagonal,radius,query)) return true;
		// Rotates the move by +90 degrees; the final attempt uses -90 degrees.
		if (tryMove(host,-moveY,moveX,radius,query)) return true;
		return tryMove(host,moveY,-moveX,radius,query);
	}

	private boolean tryMove(SemanticActionEntity host, double moveX, double moveY, double radius, CollisionQuery query) {
		// Rejects near-zero moves, so a zero axis part, as in a purely horizontal move, fails here
		// and the next fallback runs.
		if (Math.abs(moveX) + Math.abs(moveY) < 0.0001) return false;
		double nextX = host.x + moveX;
		double nextY = host.y + moveY;
		if (query.blocked(nextX,nextY,radius)) return false;
		host.x = nextX;
		host.y = nextY;
		double length = Math.max(0.0001,Math.hypot(moveX,moveY));
		host.dx = moveX / length;
		host.dy = moveY / length;
		return true;
	}
}
