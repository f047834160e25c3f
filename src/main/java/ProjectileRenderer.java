/*
 * Draws enemy ray beams onto a screen-space Graphics2D. drawEnemyRayBeams chooses one of two
 * paths: when not in direct mode and at least two beams are visible, every beam is drawn into one
 * reusable translucent layer sized to their combined on-screen bounds, and that layer is copied to
 * the screen once. Otherwise each beam is drawn straight to the target. Non-direct beams use
 * sprites built by rayBeamSprite and cached under a string key of length, thickness, alpha bucket,
 * animation phase and colour, then drawn rotated about the beam start. Direct mode uses no
 * sprites: it strokes two plain lines per beam and draws at most five beams.
 */
import dev.branolio.cache.BoundedCache;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Map;

final class ProjectileRenderer {
	/**
	 * 1,048,576 pixels, so the cache's third constructor argument below works out to 12,582,912.
	 */
	private static final long MEGAPIXEL = 1024L * 1024L;

	/**
	 * Shared across frames and looked up only through beamSprite; nothing in this class removes
	 * entries.
	 */
	private final Map<String, BufferedImage> beamCache = new BoundedCache<>("beamCache", 768, 12L * MEGAPIXEL);
	/**
	 * Scratch image reused between frames. It is replaced only when a request is larger in either
	 * dimension, so it can be bigger than the area in use.
	 */
	private BufferedImage beamCompositeLayer;

	void drawEnemyRayBeams(Graphics2D g, List<EnemyRayBeam> beams, double cameraX, double cameraY, long worldTick, boolean directRays,
			int screenWidth, int screenHeight, WorldVisibility visibility) {
		// With a single visible beam, drawing straight to g skips clearing the layer and the extra
		// image copy.
		if (!directRays && countVisibleBeams(beams, cameraX, cameraY, visibility) >= 2) {
			drawEnemyRayBeamsComposited(g, beams, cameraX, cameraY, worldTick, screenWidth, screenHeight, visibility);
			return;
		}
		int drawn = 0;
		// Only beams that pass visibility count toward the limit, because drawEnemyRayBeam returns
		// false for off-screen ones.
		int limit = directRays ? 5 : Integer.MAX_VALUE;
		for (EnemyRayBeam beam : beams) {
			if (drawn >= limit) {
				break;
			}
			if (drawEnemyRayBeam(g, beam, cameraX, cameraY, worldTick, directRays, visibility, 0, 0)) {
				drawn++;
			}
		}
	}

	private void drawEnemyRayBeamsComposited(Graphics2D g, List<EnemyRayBeam> beams, double cameraX, double cameraY,
											 long worldTick, int screenWidth, int screenHeight, WorldVisibility visibility) {
		int minX = Integer.MAX_VALUE;
		int minY = Integer.MAX_VALUE;
		int maxX = Integer.MIN_VALUE;
		int maxY = Integer.MIN_VALUE;
		for (EnemyRayBeam beam : beams) {
			double startX = beam.source == null ? beam.x : beam.source.x;
			double startY = beam.source == null ? beam.y : beam.source.y;
			double endX = startX + Math.cos(beam.angle) * beam.length;
			double endY = startY + Math.sin(beam.angle) * beam.length;
			// Uses the same midpoint-and-radius test as drawEnemyRayBeam, so the bounds cover
			// exactly the beams that will later draw.
			if (!visibility.isVisible((startX + endX) * 0.5, (startY + endY) * 0.5, beam.length * 0.55 + beam.width, cameraX, cameraY)) {
				continue;
			}
			// Example: width 30 gives 90 plus 18, so the box grows 108 pixels on each side, enough
			// for the sprite's own padding.
			int pad = rayBeamPad(beam.width) + 18;
			minX = Math.min(minX, (int) Math.floor(Math.min(startX, endX) - cameraX - pad));
			minY = Math.min(minY, (int) Math.floor(Math.min(startY, endY) - cameraY - pad));
			maxX = Math.max(maxX, (int) Math.ceil(Math.max(startX, endX) - cameraX + pad));
			maxY = Math.max(maxY, (int) Math.ceil(Math.max(startY, endY) - cameraY + pad));
		}
		// No visible beam leaves the sentinel in place, so the layer is neither cleared nor drawn.
		if (minX == Integer.MAX_VALUE) {
			return;
		}
		int layerX = Math.max(0, minX);
		int layerY = Math.max(0, minY);
		int layerRight = Math.min(screenWidth, maxX);
		int layerBottom = Math.min(screenHeight, maxY);
		// max(1, …) keeps the size positive when the bounds lie off-screen: minX -200 and maxX -50
		// give layerX 0, right -50, width 1.
		int layerW = Math.max(1, layerRight - layerX);
		int layerH = Math.max(1, layerBottom - layerY);
		// The layer may be larger than layerW×layerH. Only its top-left region is cleared and
		// copied.
		BufferedImage layer = beamCompositeLayer(layerW, layerH);
		Graphics2D g2 = layer.createGraphics();
		Composite old = g2.getComposite();
		// Clear wipes the previous frame's pixels from the reused translucent layer. Without it,
		// old beams would show through.
		g2.setComposite(AlphaComposite.Clear);
		g2.fillRect(0, 0, layerW, layerH);
		g2.setComposite(old);
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		for (EnemyRayBeam beam : beams) {
			// The layer origin is subtracted so beam starts land in layer coordinates. Visibility
			// is tested again here, so hidden beams are skipped.
			drawEnemyRayBeam(g2, beam, cameraX, cameraY, worldTick, false, visibility, layerX, layerY);
		}
		g2.dispose();
		g.drawImage(layer, layerX, layerY, layerX + layerW, layerY + layerH, 0, 0, layerW, layerH, null);
	}

	private int countVisibleBeams(List<EnemyRayBeam> beams, double cameraX, double cameraY, WorldVisibility visibility) {
		int count = 0;
		for (EnemyRayBeam beam : beams) {
			double startX = beam.source == null ? beam.x : beam.source.x;
			double startY = beam.source == null ? beam.y : beam.source.y;
			if (visibility.isVisible(startX + Math.cos(beam.angle) * beam.length * 0.5, startY + Math.sin(beam.angle) * beam.length * 0.5,
					beam.length * 0.55 + beam.width, cameraX, cameraY)) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Returns true only when the beam passed visibility and was drawn. The layer offsets are zero
	 * when drawing directly to the screen.
	 */
	private boolean drawEnemyRayBeam(Graphics2D g, EnemyRayBeam beam, double cameraX, double cameraY, long worldTick,
									 boolean directRays, WorldVisibility visibility, int layerOffsetX, int layerOffsetY) {
		double startX = beam.source == null ? beam.x : beam.source.x;
		double startY = beam.source == null ? beam.y : beam.source.y;
		if (!visibility.isVisible(startX + Math.cos(beam.angle) * beam.length * 0.5, startY + Math.sin(beam.angle) * beam.length * 0.5,
				beam.length * 0.55 + beam.width, cameraX, cameraY)) {
			return false;
		}
		// A maxLife of zero or less is treated as 1. Example: life 30 of 60 gives fade 0.5, and
		// alpha round(235·√0.5) = 166.
		double fade = clamp(beam.life / (double) Math.max(1, beam.maxLife), 0, 1);
		if (directRays) {
			drawEnemyRayBeamDirect(g, beam, startX - cameraX - layerOffsetX, startY - cameraY - layerOffsetY, fade);
			return true;
		}
		int alpha = directRays ? (int) Math.round(170 * Math.sqrt(fade)) : (int) Math.round(235 * Math.sqrt(fade));
		int segmentW = directRays ? 64 : 48;
		// Sprite length is rounded to a multiple of 48, at least 192, so beams of similar length
		// share a sprite. Length 500 gives 10 segments, which is 480 pixels.
		int segments = Math.max(4, (int) Math.round(beam.length / segmentW));
		// Example: width 20 gives margin 7, beamHeight 21, and pad 63.
		int margin = Math.max(1, (int) Math.round(beam.width / (directRays ? 4.0 : 3.0)));
		int beamHeight = Math.max(2, margin * (directRays ? 4 : 3));
		int pad = rayBeamPad(beamHeight);
		// Cycles 0 to 3, advancing every 4 ticks. floorMod keeps negative ticks inside that range.
		int phase = directRays ? 0 : (int) Math.floorMod(worldTick / 4, 4);
		// (alpha+10)/20, clamped to 1..12, so alpha 166 falls in bucket 8. A cached sprite keeps
		// the exact alpha of whichever beam first created it.
		int alphaBucket = directRays ? Math.max(1, Math.min(6, (alpha + 20) / 40)) : alphaBucket(alpha);
		// Every input that changes the sprite's pixels must be in this key, or cached sprites get
		// reused wrongly, so beam.color is part of it.
		String beamKey = "ray|" + segmentW + "|" + segments + "|" + margin + "|" + alphaBucket + "|" + phase + "|" + directRays
				+ "|" + beam.color.getRGB();
		BufferedImage beamSprite = beamSprite(beamKey, () -> rayBeamSprite(segments * segmentW, beamHeight, alpha, phase, beam.color, directRays));
		// Rotates about the beam start. Offset -pad puts the sprite's line start, drawn at x =
		// pad, on that point, and half the height centres the line.
		drawRotatedImage(g, beamSprite, startX - cameraX - layerOffsetX, startY - cameraY - layerOffsetY, beam.angle, -pad, -beamSprite.getHeight() / 2);
		return true;
	}

	/**
	 * Draws a wide tinted glow line and then a narrow pale core line. The stroke and antialias
	 * hint are restored afterwards; the colour is not.
	 */
	private void drawEnemyRayBeamDirect(Graphics2D g, EnemyRayBeam beam, double sx, double sy, double fade) {
		int alpha = (int) Math.round(160 * Math.sqrt(fade));
		int ex = (int) Math.round(sx + Math.cos(beam.angle) * beam.length);
		int ey = (int) Math.round(sy + Math.sin(beam.angle) * beam.length);
		int px = (int) Math.round(sx);
		int py = (int) Math.round(sy);
		Object oldAa = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
		Stroke oldStroke = g.getStroke();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setStroke(new BasicStroke(Math.max(4f, beam.width * 0.34f), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		// At fade 1, alpha is 160, so the glow gets alpha 53 and the core min(220, 190) = 190.
		g.setColor(new Color(beam.color.getRed(), beam.color.getGreen(), beam.color.getBlue(), Math.max(30, alpha / 3)));
		g.drawLine(px, py, ex, ey);
		g.setStroke(new BasicStroke(Math.max(2.5f, beam.width * 0.16f), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		g.setColor(new Color(255, 248, 220, Math.min(220, alpha + 30)));
		g.drawLine(px, py, ex, ey);
		g.setStroke(oldStroke);
		if (oldAa != null) {
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldAa);
		}
	}

	/**
	 * Grow-only: a smaller request reuses the existing image unchanged.
	 */
	private BufferedImage beamCompositeLayer(int width, int height) {
		if (beamCompositeLayer == null || beamCompositeLayer.getWidth() < width || beamCompositeLayer.getHeight() < height) {
			beamCompositeLayer = RenderImageFactory.translucent(width, height);
		}
		return beamCompositeLayer;
	}

	/**
	 * The image is length+2·pad wide and 2·pad tall, with the beam along y = pad from x = pad.
	 * Layers go from outside in: tinted glow, violet glow (non-direct only), pulsing pale core,
	 * white centre, then six cross ticks at sevenths of the length.
	 */
	private BufferedImage rayBeamSprite(int length, int height, int alpha, int phase, Color beamColor, boolean directRays) {
		int pad = rayBeamPad(height);
		BufferedImage img = RenderImageFactory.translucent(length + pad * 2, pad * 2);
		Graphics2D g = graphics(img);
		int center = pad;
		// Phases 0, 1, 2 and 3 give a pulse of 0.5, 1.0, about 0.5 and 0.0.
		double pulse = directRays ? 0.35 : 0.5 + 0.5 * Math.sin((phase / 4.0) * Math.PI * 2.0);
		g.setStroke(new BasicStroke(height * (directRays ? 1.12f : 1.45f), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		g.setColor(new Color(beamColor.getRed(), beamColor.getGreen(), beamColor.getBlue(), Math.max(35, alpha / 4)));
		g.drawLine(pad, center, pad + length, center);
		if (!directRays) {
			g.setStroke(new BasicStroke(height * 0.88f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
			g.setColor(new Color(184, 142, 255, Math.max(45, alpha / 3)));
			g.drawLine(pad, center, pad + length, center);
		}
		g.setStroke(new BasicStroke(Math.max(7f, height * 0.34f + (float) pulse * 3f), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		g.setColor(new Color(255, 248, 220, Math.min(255, alpha + 20)));
		g.drawLine(pad, center, pad + length, center);
		g.setStroke(new BasicStroke(Math.max(2.4f, height * 0.1f), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		g.setColor(new Color(255, 255, 255, 245));
		g.drawLine(pad, center, pad + length, center);
		int forks = directRays ? 0 : 7;
		for (int i = 1; i < forks; i++) {
			int x = pad + (int) Math.round(length * (i / (double) forks));
			// Example: height 21 and pulse 1 give (4.62+6)·1.2 ≈ 12.7, rounded to 13 pixels each
			// side of the line.
			int forkHalf = (int) Math.round((height * 0.22 + 6) * (0.75 + pulse * 0.45));
			g.setColor(i % 2 == 0 ? new Color(247, 205, 92, Math.max(80, alpha / 2)) : new Color(255, 142, 116, Math.max(80, alpha / 2)));
			g.setStroke(new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
			g.drawLine(x, center - forkHalf, x, center + forkHalf);
		}
		g.dispose();
		return img;
	}

	/**
	 * Padding is at least 18 pixels, otherwise three times the height, so the wide round-capped
	 * glow strokes fit inside the image.
	 */
	private int rayBeamPad(int height) {
		return Math.max(18, height * 3);
	}

	private BufferedImage beamSprite(String key, SpriteFactory factory) {
		return cached(beamCache, key, factory);
	}

	/**
	 * Looks up the key and, on a miss, builds the sprite and stores it. A hit never calls the
	 * factory.
	 */
	private BufferedImage cached(Map<String, BufferedImage> cache, String key, SpriteFactory factory) {
		BufferedImage existing = cache.get(key);
		if (existing != null) {
			return existing;
		}
		BufferedImage created = factory.create();
		cache.put(key, created);
		return created;
	}

	/**
	 * Bilinear interpolation smooths rotated sprite edges. The transform is always restored; the
	 * interpolation hint only when it was previously set.
	 */
	private void drawRotatedImage(Graphics2D g, BufferedImage img, double x, double y, double angle, int offsetX, int offsetY) {
		AffineTransform old = g.getTransform();
		Object oldInterpolation = g.getRenderingHint(RenderingHints.KEY_INTERPOLATION);
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.translate(x, y);
		g.rotate(angle);
		g.drawImage(img, offsetX, offsetY, null);
		g.setTransform(old);
		if (oldInterpolation != null) {
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, oldInterpolation);
		}
	}

	private Graphics2D graphics(BufferedImage buffer) {
		Graphics2D g = buffer.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		return g;
	}

	/**
	 * Example: alpha 235 gives 12 and alpha 0 gives 1, so the result is never 0.
	 */
	private int alphaBucket(int alpha) {
		return Math.max(1, Math.min(12, (alpha + 10) / 20));
	}

	private static double clamp(double value, double min, double max) {
		return Math.max(min, Math.min(max, value));
	}

	private interface SpriteFactory {
		BufferedImage create();
	}
}
