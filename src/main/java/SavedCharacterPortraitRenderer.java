/*
 * Draws a save slot's character portrait: the body shape filled with the saved color, or the
 * caller's fallback color, then an equipment image produced for that shape and drawn centered on
 * the same point. The geometry instance is shared by the body renderer and the per-item outlines
 * that mask supplies.
 */
import dev.branolio.render.ShapeRenderGeometry;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;

final class SavedCharacterPortraitRenderer {
	private final ShapeRenderGeometry geometry = new ShapeRenderGeometry();
	private final ShapeSpriteRenderer bodies = new ShapeSpriteRenderer(geometry);
	private final EquippedGearSpriteRenderer equipment = new EquippedGearSpriteRenderer();

	void draw(Graphics2D g, SaveSlotInfo slot, int centerX, int centerY, int mainSize, Color fallback) {
		// Draws on a copy of the context, so the antialiasing hint does not leak to the caller;
		// the copy is disposed in the finally block.
		Graphics2D context = (Graphics2D) g.create();
		try {
			context.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON);
			Color body = slot.appearance.bodyColor() == null ? fallback : slot.appearance.bodyColor();
			// Triangles are turned a quarter turn counter-clockwise, and the same angle is passed
			// to the equipment image so the gear lines up with the body.
			double rotation = slot.shape == ShapeChoice.TRIANGLE ? -Math.PI / 2.0 : 0.0;
			bodies.drawShape(context, slot.shape, centerX, centerY, mainSize, 1.0, 1.0, body,
					rotation, true, false, 0L);
			BufferedImage image = equipment.image(slot.shape, mainSize, rotation,
					ShapeSpriteRenderer.shapeOutlineColor(body), slot.appearance.gear(),
					(ex, ey, size, angle, converging) -> mask(slot.shape, ex, ey, size, angle));
			// The image is centered on the body; for example, a 64-pixel-wide image at centerX 100
			// is drawn from x = 68.
			context.drawImage(image, centerX - image.getWidth() / 2, centerY - image.getHeight() / 2, null);
		} finally {
			context.dispose();
		}
	}

	/**
	 * Returns an outline matching the body shape at the given center, size and angle. The
	 * callback's converging argument is not passed on.
	 */
	private Shape mask(ShapeChoice shape, double x, double y, int size, double rotation) {
		// The switch expression covers every ShapeChoice constant without a default, so adding a
		// constant does not compile until a case is added here.
		return switch (shape) {
			case SQUARE -> geometry.orientedRectangle(x, y, size, size, rotation, 0);
			case CIRCLE -> new Ellipse2D.Double(x - size / 2.0, y - size / 2.0, size, size);
			case TRIANGLE -> geometry.triangle(x, y, size, size, rotation, 0);
		};
	}
}
