/**
 * Immutable shadow body. The eight-argument constructor defaults to COLLISION_BODY with unit
 * scales; the compact constructor clamps radius to at least 4, opacity to 0..1 and scales to at
 * least 0.1, maps sides below 3 to 0 and caps them at 12, and fills null kind or silhouette.
 */
record WorldShadowCaster(
	long id,
	double x,
	double y,
	double radius,
	int sides,
	double rotation,
	double opacity,
	WorldShadowCaster.Kind kind,
	WorldShadowCaster.Silhouette silhouette,
	double scaleX,
	double scaleY
)
{
	WorldShadowCaster(
		long id,
		double x,
		double y,
		double radius,
		int sides,
		double rotation,
		double opacity,
		Kind kind
	)
	{
		this(id, x, y, radius, sides, rotation, opacity, kind, Silhouette.COLLISION_BODY, 1.0, 1.0);
	}

	WorldShadowCaster
	{
		radius = Math.max(4.0, radius);
		sides = sides < 3 ? 0 : Math.min(12, sides);
		opacity = Math.max(0.0, Math.min(1.0, opacity));
		kind = kind == null ? Kind.WORLD_GEOMETRY : kind;
		silhouette = silhouette == null ? Silhouette.COLLISION_BODY : silhouette;
		scaleX = Math.max(0.1, scaleX);
		scaleY = Math.max(0.1, scaleY);
	}

	enum Kind { PLAYER, WORLD_GEOMETRY, CHROMATIC_NODE, ENEMY, ELITE, BOSS }
	enum Silhouette { COLLISION_BODY, REGULAR_POLYGON, PLAYER_TRIANGLE }
}
