/*
 * Draws clutter either from cached sprites or straight onto the target graphics. Sprites are keyed
 * by a bucketed size and colour, so props with nearby sizes and colours share one image drawn at
 * the bucket size rather than their exact size. A hurt prop skips the cache and is painted at its
 * real size and colour with the highlight tint. Every path meets in drawUncached, which hands
 * substrate models to WorldSubstratePropRenderer, draws a mosaic diamond if that flag is set, and
 * otherwise picks a body by model number.
 */
import dev.branolio.cache.BoundedCache;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.RadialGradientPaint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.util.Map;

final class MapClutterRenderer {
	/**
	 * 2^20 pixels, used to state the sprite cache's pixel argument.
	 */
	private static final long MEGAPIXEL = 1_048_576L;

	private final Map<String, BufferedImage> spriteCache = new BoundedCache<>("clutterSpriteCache", 512, 10 * MEGAPIXEL);
	private final WorldSubstratePropRenderer substratePropRenderer = new WorldSubstratePropRenderer();

	/**
	 * The sprite is centred on the prop's screen position. The top-left corner computed first is
	 * used only by the uncached hurt branch.
	 */
	void draw(Graphics2D g, MapClutter clutter, double cameraX, double cameraY) {
		int left = (int) Math.round(clutter.x - clutter.size / 2d - cameraX);
		int top = (int) Math.round(clutter.y - clutter.size / 2d - cameraY);

		if (clutter.hurtTimer <= 0) {
			BufferedImage image = sprite(clutter, false);
			int drawX = (int) Math.round(clutter.x - cameraX);
			int drawY = (int) Math.round(clutter.y - cameraY);
			g.drawImage(image, drawX - image.getWidth() / 2, drawY - image.getHeight() / 2, null);
		} else {
			drawUncached(g, clutter, left, top, true);
		}

	}

	private BufferedImage sprite(MapClutter clutter, boolean highlight) {
		int clutterSizeBucket = clutterSizeBucket(clutter.size);
		Color clutterColorBucket = clutterColorBucket(clutter.color);
		// Size and colour go into the key only after bucketing, so the key has at most five sizes
		// times four colours for each mosaic flag, model and highlight value.
		String key = clutterSizeBucket + "|" + clutter.mosaicCache + "|" + clutter.model
				+ "|" + colorKey(clutterColorBucket) + "|" + highlight;
		BufferedImage cached = spriteCache.get(key);
		if (cached != null) return cached;

		int spritePad = spritePad(clutter);
		// The canvas is the bucket size plus the pad and 3 extra pixels on each side: size 30 goes
		// to bucket 32 with pad 3, giving 44 by 44 with the body drawn from (6, 6).
		BufferedImage image = RenderImageFactory.translucent(clutterSizeBucket + spritePad * 2 + 6,
				clutterSizeBucket + spritePad * 2 + 6);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		drawUncached(g, clutter, spritePad + 3, spritePad + 3, clutterSizeBucket, clutterColorBucket, highlight);
		g.dispose();
		spriteCache.put(key, image);
		return image;
	}

	private int spritePad(MapClutter clutter) {
		// A larger pad is used for the diamond and for models 2 and up, which draw past the size
		// box. Model 2's polygon, for example, reaches 3 pixels beyond it.
		return clutter.mosaicCache || clutter.model >= 2 ? 6 : 3;
	}

	private void drawUncached(Graphics2D g, MapClutter clutter, int left, int top, boolean highlight) {
		drawUncached(g, clutter, left, top, clutter.size, clutter.color, highlight);
	}

	private void drawUncached(Graphics2D g, MapClutter clutter, int left, int top, int size, Color color, boolean highlight) {
		// Highlight pulls the colour 35 percent toward a warm pale tone before any shape is drawn.
		Color tint = highlight ? blend(color, new Color(255, 230, 180), 0.35d) : color;
		WorldSubstratePropPlanService.Family substrateFamily = WorldSubstratePropPlanService.familyForModel(clutter.model);
		// Models mapped to a substrate family are drawn entirely by the substrate renderer, with
		// no shadow or rail from here.
		if (substrateFamily != null) {
			substratePropRenderer.draw(g, left, top, size, tint, highlight, substrateFamily);
			return;
		}
		// The translucent shadow is the body square shifted 4 right and 5 down, painted first so
		// the body covers most of it.
		g.setColor(new Color(0, 0, 0, 82));
		g.fillRoundRect(left + 4, top + 5, size, size, 5, 5);
		drawGroundedClutterRail(g, left, top, size, tint, highlight);
		// The mosaic diamond replaces the model body, so a mosaic prop looks the same whatever its
		// model.
		if (clutter.mosaicCache) {
			Polygon diamond = new Polygon();
			diamond.addPoint(left + size / 2, top - 2);
			diamond.addPoint(left + size + 2, top + size / 2);
			diamond.addPoint(left + size / 2, top + size + 2);
			diamond.addPoint(left - 2, top + size / 2);
			g.setPaint(new GradientPaint(left, top, blend(tint, Color.WHITE, 0.32d), left + size, top + size,
					blend(new Color(247, 205, 92), Color.BLACK, 0.22d)));
			g.fillPolygon(diamond);
			g.setColor(new Color(245, 248, 255, highlight ? 220 : 190));
			g.setStroke(new BasicStroke(2));
			g.drawPolygon(diamond);
			g.setColor(new Color(247, 205, 92, 105));
			g.drawLine(left + size / 2, top + 4, left + size / 2, top + size - 4);
			g.drawLine(left + 5, top + size / 2, left + size - 5, top + size / 2);
			g.setColor(new Color(111, 224, 255, highlight ? 142 : 108));
			g.fillRect(left + size / 2 - 4, top + size / 2 - 4, 8, 8);
			return;
		}

		// Models 0, 6 and any unlisted number fall through to the default rounded box.
		switch (clutter.model) {
			case 1 -> {
				g.setPaint(new GradientPaint(left, top, blend(tint, Color.WHITE, 0.18d), left + size,
						top + size, blend(tint, Color.BLACK, 0.42d)));
				g.fillOval(left, top + 2, size, size - 4);
				g.setColor(new Color(32, 52, 34, 185));
				g.setStroke(new BasicStroke(2));
				g.drawOval(left, top + 2, size, size - 4);
				g.setColor(new Color(178, 236, 156, highlight ? 145 : 92));
				g.drawArc(left + 5, top + 5, size - 10, size - 10, 25, 250);
				g.drawLine(left + size / 2, top + 5, left + size / 2 - 5, top + size - 7);
			}
			case 2 -> {
				g.setPaint(new GradientPaint(left, top, blend(tint, Color.WHITE, 0.14d), left + size,
						top + size, blend(tint, Color.BLACK, 0.45d)));
				Polygon polygon = new Polygon();
				polygon.addPoint(left + size / 2, top - 3);
				polygon.addPoint(left + size + 3, top + size / 3);
				polygon.addPoint(left + size * 3 / 4, top + size + 3);
				polygon.addPoint(left + size / 4, top + size - 1);
				polygon.addPoint(left - 3, top + size / 3);
				g.fillPolygon(polygon);
				g.setColor(new Color(52, 42, 40, 205));
				g.setStroke(new BasicStroke(2));
				g.drawPolygon(polygon);
				g.setColor(new Color(255, 196, 162, highlight ? 120 : 72));
				g.drawLine(left + size / 2, top + 4, left + size / 4, top + size - 6);
				g.drawLine(left + size / 2, top + 4, left + size * 3 / 4, top + size - 7);
			}
			case 3 -> {
				Shape hex = regularPolygon(left + size / 2d, top + size / 2d, size * 0.55d, 6, Math.PI / 6d);
				g.setPaint(new GradientPaint(left, top, blend(tint, Color.WHITE, 0.24d), left + size,
						top + size, blend(tint, Color.BLACK, 0.38d)));
				g.fill(hex);
				g.setColor(new Color(75, 54, 23, 210));
				g.setStroke(new BasicStroke(2));
				g.draw(hex);
				g.setColor(new Color(255, 231, 132, highlight ? 132 : 82));
				g.drawLine(left + size / 2, top + 5, left + size / 2, top + size - 5);
				g.drawLine(left + 6, top + size / 2, left + size - 6, top + size / 2);
			}
			case 4 -> {
				// The gradient radius is kept at least 1, so sizes below 2 still give a valid
				// radial paint.
				g.setPaint(new RadialGradientPaint(new Point(left + size / 2, top + size / 2),
						Math.max(1, size / 2), new float[] { 0f, 1f },
						new Color[] { blend(tint, Color.WHITE, 0.28d), blend(tint, Color.BLACK, 0.42d) }));
				g.fillOval(left - 1, top - 1, size + 2, size + 2);
				g.setColor(new Color(39, 30, 61, 205));
				g.setStroke(new BasicStroke(2));
				g.drawOval(left - 1, top - 1, size + 2, size + 2);
				g.setColor(new Color(199, 148, 255, highlight ? 122 : 76));
				g.drawOval(left + 6, top + 6, size - 12, size - 12);
			}
			case 5 -> {
				Shape triangle = regularPolygon(left + size / 2d, top + size / 2d, size * 0.58d, 3, -Math.PI / 2d);
				g.setPaint(new GradientPaint(left, top, blend(tint, Color.WHITE, 0.30d), left + size,
						top + size, blend(tint, Color.BLACK, 0.34d)));
				g.fill(triangle);
				g.setColor(new Color(41, 49, 63, 205));
				g.setStroke(new BasicStroke(2));
				g.draw(triangle);
				g.setColor(new Color(202, 232, 255, highlight ? 130 : 82));
				g.drawLine(left + size / 2, top + 4, left + size / 2, top + size - 5);
				g.drawLine(left + size / 2, top + size / 2, left + size - 6, top + size - 7);
			}
			case 7 -> drawBrokenRelay(g, left, top, size, tint, highlight);
			case 8 -> drawHardBrace(g, left, top, size, tint, highlight);
			case 9 -> drawPorousManifold(g, left, top, size, tint, highlight);
			case 10 -> drawRootMechanism(g, left, top, size, tint, highlight);
			case 11 -> drawFacetScaffold(g, left, top, size, tint, highlight);
			default -> {
				g.setPaint(new GradientPaint(left, top, blend(tint, Color.WHITE, 0.16d), left + size,
						top + size, blend(tint, Color.BLACK, 0.35d)));
				g.fillRoundRect(left, top, size, size, 5, 5);
				g.setColor(new Color(42, 36, 29, 190));
				g.setStroke(new BasicStroke(2));
				g.drawRoundRect(left, top, size, size, 5, 5);
				g.setColor(new Color(245, 238, 210, 58));
				g.drawLine(left + 6, top + 7, left + size - 8, top + size - 9);
				g.drawLine(left + size - 8, top + 7, left + 6, top + size - 9);
			}
		}
	}

	private void drawBrokenRelay(Graphics2D g, int left, int top, int size, Color color, boolean highlight) {
		// An open rounded frame with a wire broken at the centre and a node covering the gap.
		g.setStroke(new BasicStroke(2, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER));
		g.setColor(blend(color, Color.BLACK, 0.34d));
		g.drawRoundRect(left + 2, top + 5, size - 4, size - 10, 5, 5);
		g.setColor(new Color(210, 232, 242, highlight ? 180 : 92));
		g.drawLine(left + 7, top + size / 2, left + size / 2 - 3, top + size / 2);
		g.drawLine(left + size / 2 + 3, top + size / 2, left + size - 7, top + size / 2);
		g.fillOval(left + size / 2 - 3, top + size / 2 - 3, 6, 6);
	}

	private void drawHardBrace(Graphics2D g, int left, int top, int size, Color color, boolean highlight) {
		// The stroke grows with size but is never thinner than 3: size 40 gives 5, size 16 gives
		// 3.
		g.setStroke(new BasicStroke(Math.max(3f, size / 8f), BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER));
		g.setColor(blend(color, Color.BLACK, 0.36d));
		g.drawLine(left + 5, top + size - 5, left + size - 5, top + 5);
		g.drawLine(left + 5, top + 5, left + size - 5, top + size - 5);
		g.setStroke(new BasicStroke(1.4f));
		g.setColor(new Color(188, 228, 248, highlight ? 200 : 108));
		g.drawRect(left + 3, top + 3, size - 6, size - 6);
	}

	private void drawPorousManifold(Graphics2D g, int left, int top, int size, Color color, boolean highlight) {
		g.setColor(blend(color, Color.BLACK, 0.28d));
		g.fillRoundRect(left + 2, top + size / 4, size - 4, size / 2, size / 4, size / 4);
		g.setStroke(new BasicStroke(1.6f));
		g.setColor(new Color(238, 186, 148, highlight ? 205 : 112));
		for (int index = 0; index < 3; index++) {
			// Three 6-pixel ports centred at one, two and three quarters of the width.
			g.drawOval(left + size * (index + 1) / 4 - 3, top + size / 2 - 3, 6, 6);
		}
	}

	private void drawRootMechanism(Graphics2D g, int left, int top, int size, Color color, boolean highlight) {
		int centerX = left + size / 2;
		int centerY = top + size / 2;
		g.setStroke(new BasicStroke(Math.max(2f, size / 10f), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		g.setColor(blend(color, Color.BLACK, 0.28d));
		for (int ray = 0; ray < 5; ray++) {
			// Five rays 72 degrees apart, rotated 0.25 radians. They reach 0.45 of the size across
			// but only 0.40 down, which flattens the star.
			double angle = ray * Math.PI * 2d / 5d + 0.25d;
			g.drawLine(centerX, centerY, centerX + (int) Math.round(Math.cos(angle) * size * 0.45d),
					centerY + (int) Math.round(Math.sin(angle) * size * 0.40d));
		}
		g.setColor(new Color(158, 232, 166, highlight ? 195 : 108));
		g.drawOval(centerX - size / 5, centerY - size / 5, size * 2 / 5, size * 2 / 5);
	}

	private void drawFacetScaffold(Graphics2D g, int left, int top, int size, Color color, boolean highlight) {
		Shape outer = regularPolygon(left + size / 2d, top + size / 2d, size * 0.54d, 6, Math.PI / 6d);
		Shape inner = regularPolygon(left + size / 2d, top + size / 2d, size * 0.25d, 4, Math.PI / 4d);
		g.setStroke(new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER));
		g.setColor(blend(color, Color.BLACK, 0.28d));
		g.draw(outer);
		g.setColor(new Color(220, 190, 255, highlight ? 205 : 112));
		g.draw(inner);
		g.drawLine(left + size / 2, top + 3, left + size / 2, top + size - 3);
		g.drawLine(left + 3, top + size / 2, left + size - 3, top + size / 2);
	}

	private void drawGroundedClutterRail(Graphics2D g, int left, int top, int size, Color color, boolean highlight) {
		// The rail sits 3 pixels below the body's bottom edge and is inset by a sixth of the size,
		// at least 3.
		int railY = top + size + 3;
		int inset = Math.max(3, size / 6);
		// A wide dark stroke is drawn first, then a thin lighter line one pixel higher, so the
		// rail keeps a dark outline under it.
		g.setStroke(new BasicStroke(3.4f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		g.setColor(new Color(3, 6, 9, 176));
		g.drawLine(left + inset - 1, railY, left + size - inset + 1, railY);
		g.setStroke(new BasicStroke(1.35f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		Color rail = blend(color, Color.WHITE, highlight ? 0.58d : 0.28d);
		g.setColor(new Color(rail.getRed(), rail.getGreen(), rail.getBlue(), highlight ? 205 : 118));
		g.drawLine(left + inset, railY - 1, left + size - inset, railY - 1);
	}

	private Shape regularPolygon(double centerX, double centerY, double radius, int sides, double startAngle) {
		Path2D.Double polygon = new Path2D.Double();
		// Fewer than three sides is raised to three.
		int count = Math.max(3, sides);
		for (int index = 0; index < count; index++) {
			// Vertices are evenly spaced from startAngle. With y growing downward, -PI/2 puts the
			// first triangle vertex straight above the centre.
			double angle = startAngle + Math.PI * 2d * index / count;
			double px = centerX + Math.cos(angle) * radius;
			double py = centerY + Math.sin(angle) * radius;
			if (index == 0) polygon.moveTo(px, py);
			else polygon.lineTo(px, py);
		}
		polygon.closePath();
		return polygon;
	}

	private Color blend(Color from, Color to, double amount) {
		// Linear mix of each channel, alpha included, with the amount clamped to 0..1: red 100
		// toward 200 at 0.35 gives 135.
		double clamped = Math.max(0d, Math.min(1d, amount));
		int red = (int) Math.round(from.getRed() + (to.getRed() - from.getRed()) * clamped);
		int green = (int) Math.round(from.getGreen() + (to.getGreen() - from.getGreen()) * clamped);
		int blue = (int) Math.round(from.getBlue() + (to.getBlue() - from.getBlue()) * clamped);
		int alpha = (int) Math.round(from.getAlpha() + (to.getAlpha() - from.getAlpha()) * clamped);
		return new Color(red, green, blue, alpha);
	}

	private String colorKey(Color color) {
		// Alpha is left out of the key. Bucket colours come from blending opaque colours, so their
		// alpha stays 255.
		return color.getRed() + "," + color.getGreen() + "," + color.getBlue();
	}

	private int clutterSizeBucket(int value) {
		// Sizes round up to the next bucket: 27 becomes 32, 47 becomes 52, and anything over 58
		// becomes 64.
		if (value <= 26) return 24;
		if (value <= 34) return 32;
		if (value <= 46) return 40;
		if (value <= 58) return 52;
		return 64;
	}

	private Color clutterColorBucket(Color color) {
		Color[] buckets = { new Color(196, 82, 72), new Color(76, 132, 202),
				new Color(82, 166, 98), new Color(214, 174, 68) };
		Color best = buckets[0];
		int bestDistance = Integer.MAX_VALUE;
		for (Color bucket : buckets) {
			int dr = color.getRed() - bucket.getRed();
			int dg = color.getGreen() - bucket.getGreen();
			int db = color.getBlue() - bucket.getBlue();
			int distance = dr * dr + dg * dg + db * db;
			// Squared RGB distance picks the nearest of four base hues. The strict comparison
			// keeps the earlier bucket on a tie.
			if (distance < bestDistance) {
				bestDistance = distance;
				best = bucket;
			}
		}
		// The chosen hue is pulled 18 percent toward a grey-brown, so bucketed colours are
		// slightly muted.
		return blend(best, new Color(92, 88, 78), 0.18d);
	}
}
