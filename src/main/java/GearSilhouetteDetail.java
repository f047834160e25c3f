/*
 * Grows a base silhouette outward with one protrusion per present dye colour, plus one for an
 * etch. A dye's count sets its protrusion's length, and its rank among present dyes sets its
 * angle. With a negative slot the dyes spread around the full outline; otherwise they fan across
 * one radian centred on the given angle. add walks a ray from the centre to find the base's outer
 * edge and unions a small rotated shape there, so the result always contains the base.
 */
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Path2D;

/** Adds dye and etch protrusions at the edge of an already chosen base-form silhouette. */
final class GearSilhouetteDetail {
	static Shape apply(Shape base, GearVisualRecipe recipe,
	                   double centerX, double centerY, double radius, double angle) {
		int[] counts = {recipe.dyes().red(), recipe.dyes().green(), recipe.dyes().blue(), recipe.dyes().yellow()};
		int active = 0;
		for (int count : counts)
			if (count > 0)
				active++;
		if (active == 0 && !recipe.etched())
			return base;

		Area silhouette = new Area(base);
		double fan = recipe.slot() < 0 ? Math.PI * 2.0 : 1.0;
		int orderedDye = 0;
		for (int dye = 0; dye < counts.length; dye++) {
			if (counts[dye] <= 0)
				continue;
			int order = orderedDye++;
			double spread = active;
			// With a negative slot the first dye points straight up (-π/2) and the rest follow at
			// equal steps. Otherwise ranks are centred: with three dyes the offsets are -1/3, 0
			// and +1/3 radian.
			double bandAngle = recipe.slot() < 0
					? -Math.PI / 2.0 + order * fan / spread
					: angle + (order - (active - 1) / 2.0) * fan / Math.max(1, spread);
			// Count is capped at 3, then length shrinks by the square root of the active dye
			// count. For example, count 2, stage 0 and one dye give radius × (0.065 + 0.05) =
			// 0.115 × radius.
			double length = radius * (0.065 + Math.min(3, counts[dye]) * 0.025 + recipe.stage() * 0.006)
					/ Math.sqrt(active);
			add(silhouette, base, recipe, centerX, centerY, radius, bandAngle, length, dye);
		}

		if (recipe.etched()) {
			// The pattern key's hash picks variant 0, 2 or 3, so etches never use the rounded
			// lobe. floorMod keeps negative hashes in range.
			int semantic = Math.floorMod(recipe.patternKey().hashCode(), 3);
			double etchAngle = recipe.slot() < 0 ? Math.PI / 2.0 : angle - 0.42;
			add(silhouette, base, recipe, centerX, centerY, radius, etchAngle, radius * 0.075,
					semantic == 0 ? 0 : semantic == 1 ? 2 : 3);
		}
		return silhouette;
	}

	private static void add(Area target, Shape base, GearVisualRecipe recipe,
	                        double cx, double cy, double r, double angle, double thickness, int variant) {
		// Find the outermost point of the base shape along the ray at the given angle.
		double outer = 0.0;
		// Samples 256 evenly spaced points out to r and keeps the farthest one inside the base.
		// Base parts beyond r are never found.
		for (int i = 1; i <= 256; i++) {
			double distance = r * i / 256.0;
			if (base.contains(cx + Math.cos(angle) * distance, cy + Math.sin(angle) * distance))
				outer = distance;
		}
		// A ray that never enters the base adds nothing.
		if (outer == 0.0)
			return;
		double width = r * (GearFittedAppearance.family(recipe) == GearFittedAppearance.Family.ARMOR ? 0.062 : 0.048);
		// Starting slightly inside the edge makes the protrusion overlap the base, so the union
		// leaves no gap.
		double startX = outer - r * 0.035;
		Path2D mask = new Path2D.Double();
		if (variant == 1) {
			// Rounded lobe.
			mask.moveTo(startX, -width);
			mask.curveTo(outer + thickness, -width * 1.4,
					outer + thickness, width * 1.4, startX, width);
			mask.closePath();
		} else if (variant == 2) {
			// Slanted fin.
			mask.moveTo(startX, -width);
			mask.lineTo(outer + thickness, -width * 0.65);
			mask.lineTo(outer + thickness * 0.32, width);
			mask.lineTo(startX, width);
			mask.closePath();
		} else if (variant == 3) {
			// Notched double point.
			mask.moveTo(startX, -width);
			mask.lineTo(outer + thickness, -width);
			mask.lineTo(outer + thickness * 0.40, 0.0);
			mask.lineTo(outer + thickness, width);
			mask.lineTo(startX, width);
			mask.closePath();
		} else {
			mask.moveTo(startX, -width);
			mask.lineTo(outer + thickness, 0.0);
			mask.lineTo(startX, width);
			mask.closePath();
		}
		AffineTransform transform = new AffineTransform();
		transform.translate(cx, cy);
		transform.rotate(angle);
		target.add(new Area(transform.createTransformedShape(mask)));
	}
}
