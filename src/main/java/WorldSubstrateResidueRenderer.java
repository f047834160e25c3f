/*
 * Draws small decorative floor residues into a Graphics2D view by stamping pre-rendered sprites
 * instead of painting each shape every frame. The three public draw methods pick residues by
 * organic or non-organic substrate, cull them against the view plus a margin, and look up or build
 * a sprite for each one. A sprite is keyed on rounded size, an eight-way seed slot, rounded
 * colour, family, kind and variant, so residues that match on these share one image. Cache misses
 * render one residue centred on a fresh translucent image through draw(), which dispatches to a
 * painter per substrate property and family. The cache, and a counter of sprites built, are state
 * held across calls, and the three accessors read them.
 */
import dev.branolio.cache.BoundedCache;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Map;

final class WorldSubstrateResidueRenderer {
    /**
     * 1024 * 1024 pixels, so the limit passed to the cache below is 2,097,152 pixels, the same
     * unit that retainedPixels() reports.
     */
    private static final long MEGAPIXEL = 1024L * 1024L;
    /**
     * Pixels added on each side of a size bucket so that shadows drawn at offsets of up to 5 px
     * and stroke widths are not clipped at the sprite edge.
     */
    private static final int SPRITE_PADDING = 8;

    /**
     * Holds the sprites built by sprite(), keyed by the packed value from spriteKey(); the name
     * and the two numbers are passed to the cache as given.
     */
    private final Map<Long, BufferedImage> spriteCache = new BoundedCache<>(
            "worldSubstrateResidueSprites",
            256,
            2L * MEGAPIXEL
    );

    /**
     * Counts cache misses, one for each sprite built, and is never reset, so it grows across
     * frames.
     */
    private long spriteBuilds;

    /**
     * Draws every residue whatever its substrate: the null filter in drawFiltered matches both
     * organic and non-organic ones.
     */
    void drawStatic(
            Graphics2D g,
            List<WorldSubstrateResidue> residues,
            int originX,
            int originY,
            int width,
            int height
    ) {
        drawFiltered(g, residues, originX, originY, width, height, null);
    }

    /**
     * Draws only residues whose family substrate is not OVERGROWN.
     */
    void drawUnderlay(
            Graphics2D g,
            List<WorldSubstrateResidue> residues,
            int originX,
            int originY,
            int width,
            int height
    ) {
        drawFiltered(g, residues, originX, originY, width, height, false);
    }

    /**
     * Draws only residues whose family substrate is OVERGROWN, the counterpart of drawUnderlay.
     */
    void drawOrganicOverlay(
            Graphics2D g,
            List<WorldSubstrateResidue> residues,
            int originX,
            int originY,
            int width,
            int height
    ) {
        drawFiltered(g, residues, originX, originY, width, height, true);
    }

    /**
     * organic is a tri-state filter: null draws all, TRUE only OVERGROWN, FALSE the rest; it is
     * compared by unboxing, so a null must stay guarded by the check on the first filter line.
     * Coordinates are world pixels, and originX/originY is the world point that maps to the
     * top-left of g.
     */
    private void drawFiltered(
            Graphics2D g,
            List<WorldSubstrateResidue> residues,
            int originX,
            int originY,
            int width,
            int height,
            Boolean organic
    ) {
        if (residues == null || residues.isEmpty()) {
            return;
        }
        // Widens the view by 72 px on each side so that a residue centred just off screen, whose
        // sprite still reaches in, is not culled.
        int minX = originX - 72;
        int minY = originY - 72;
        int maxX = originX + width + 72;
        int maxY = originY + height + 72;
        for (WorldSubstrateResidue residue : residues) {
            boolean residueOrganic = residue.family().substrate() == WorldFloorSubstrate.Property.OVERGROWN;
            if (organic != null && residueOrganic != organic) {
                continue;
            }
            int cx = (int) Math.round(residue.x());
            int cy = (int) Math.round(residue.y());
            // Half-extent used for culling, 65% of the residue size rounded up; for example size
            // 40 gives ceil(26.0) = 26, so a residue centred at x = minX - 26 is still drawn.
            int reach = (int) Math.ceil(residue.size() * 0.65D);
            // Skips a residue only if its reach box lies wholly outside the widened view on some
            // axis.
            if (cx + reach < minX || cx - reach > maxX || cy + reach < minY || cy - reach > maxY) {
                continue;
            }
            BufferedImage sprite = sprite(residue);
            // Centres the sprite on the residue in view space; for example a residue at (500.4,
            // 300.6) with origin (400, 200) and a 56 px sprite rounds to (500, 301) and draws at
            // (72, 73).
            g.drawImage(sprite, cx - originX - sprite.getWidth() / 2, cy - originY - sprite.getHeight() / 2, null);
        }
    }

    int cachedSpriteCount() {
        return spriteCache.size();
    }

    /**
     * Multiplies in long so that a large image's width*height cannot overflow int before summing.
     */
    long retainedPixels() {
        return spriteCache.values().stream()
                .mapToLong(image -> (long) image.getWidth() * image.getHeight())
                .sum();
    }

    long spriteBuilds() {
        return spriteBuilds;
    }

    /**
     * Returns the shared sprite for a residue and builds and caches it on a miss; every input that
     * shapes the image is rounded first so that similar residues hit the same entry.
     */
    private BufferedImage sprite(WorldSubstrateResidue residue) {
        int sizeBucket = sizeBucket(residue.size());
        // Folds the 64-bit seed into 32 bits by XOR of its halves, then into slot 0..7; floorMod
        // keeps a negative fold non-negative, for example -3 becomes 5.
        int seedSlot = Math.floorMod((int) (residue.seed() ^ (residue.seed() >>> 32)), 8);
        Color color = colorBucket(residue.color());
        long spriteKey = spriteKey(residue.family(), residue.kind(), sizeBucket, residue.variant(), seedSlot, color);
        BufferedImage image = spriteCache.get(spriteKey);
        if (image != null) {
            return image;
        }
        // The canvas is the bucket plus padding; for example bucket 40 gives a 56 x 56 image with
        // the residue centred at (28, 28).
        int spriteSize = sizeBucket + SPRITE_PADDING * 2;
        BufferedImage spriteImage = RenderImageFactory.translucent(spriteSize, spriteSize);
        Graphics2D g = spriteImage.createGraphics();
        // Antialiasing is set only on this sprite's own Graphics2D, which is disposed after
        // drawing, so this hint and the strokes and colours set by the painters never reach the
        // caller's g.
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // Rebuilds a seed from the slot and family alone, so residues whose seeds fall in the same
        // slot get the same shapes, which is what lets them share a cached sprite.
        long seed = seedSlot * 47L + residue.family().ordinal() * 13L;
        // Paints a copy of the residue at the sprite centre with the bucketed size, the rebuilt
        // seed and the quantised colour, so the image matches its cache key rather than the exact
        // residue.
        draw(g, new WorldSubstrateResidue(spriteSize / 2D, spriteSize / 2D, sizeBucket, 0,
                residue.family(), residue.kind(), residue.variant(), seed, color));
        g.dispose();
        spriteCache.put(spriteKey, spriteImage);
        spriteBuilds++;
        return spriteImage;
    }

    /**
     * Packs the sprite parameters into one long in mixed radix: family and kind, then size bucket
     * (at most 72, below 97), variant, seed slot, and finally 512 values holding the top 3 bits of
     * each colour channel.
     */
    private long spriteKey(
            WorldSubstratePropPlanService.Family family,
            WorldSubstratePropPlanService.Kind kind,
            int sizeBucket,
            int variant,
            int seedSlot,
            Color color
    ) {
        // Each channel contributes channel >>> 5 in 0..7 to its own 3-bit place; quantize()
        // clamping to 255 keeps the top value at 7 instead of 8.
        return (((((family.ordinal() * 7L + kind.ordinal()) * 97L + sizeBucket) * 7L
                + variant) * 11L + seedSlot) * 512L
                + (color.getRed() >>> 5) * 64L
                + (color.getGreen() >>> 5) * 8L
                + (color.getBlue() >>> 5));
    }

    /**
     * Rounds a size up to the next multiple of 8 from 24 to 72 and clamps at both ends: 20 gives
     * 24, 29 gives 32, 61 gives 64, and any size above 68 gives 72.
     */
    private int sizeBucket(int size) {
        if (size <= 28) {
            return 24;
        }
        if (size <= 36) {
            return 32;
        }
        if (size <= 44) {
            return 40;
        }
        if (size <= 52) {
            return 48;
        }
        if (size <= 60) {
            return 56;
        }
        if (size <= 68) {
            return 64;
        }
        return 72;
    }

    private Color colorBucket(Color color) {
        return new Color(quantize(color.getRed()), quantize(color.getGreen()), quantize(color.getBlue()));
    }

    /**
     * Rounds a channel to the nearest multiple of 32 and clamps to 255: 200 becomes (216 / 32) *
     * 32 = 192, while 250 becomes 256 and is clamped to 255.
     */
    private int quantize(int channel) {
        return Math.min(255, ((channel + 16) / 32) * 32);
    }

    /**
     * The OVERGROWN family with the NETWORK kind is checked before the switch, so it gets the
     * network shape instead of the per-family organic painters.
     */
    private void draw(Graphics2D g, WorldSubstrateResidue residue) {
        WorldFloorSubstrate.Property property = residue.family().substrate();
        if (property == WorldFloorSubstrate.Property.OVERGROWN
                && residue.kind() == WorldSubstratePropPlanService.Kind.NETWORK) {
            drawMycelialNetwork(g, residue);
            return;
        }
        switch (property) {
            case OVERGROWN -> drawOrganicResidue(g, residue);
            case HARD -> drawHardResidue(g, residue);
            case FACETED -> drawFacetedResidue(g, residue);
            case POROUS -> drawPorousResidue(g, residue);
            case INERT -> drawInertResidue(g, residue);
        }
    }

    private void drawMycelialNetwork(Graphics2D g, WorldSubstrateResidue residue) {
        int cx = (int) Math.round(residue.x());
        int cy = (int) Math.round(residue.y());
        int radius = residue.size() / 2;
        // The variant sets the axis in 45-degree steps: variant 2 gives pi/2, a vertical axis.
        double theta = residue.variant() * Math.PI / 4D;
        // Half of the axis vector, 92% of the radius, so the midrib spans nearly the full residue
        // size end to end.
        double halfX = Math.cos(theta) * radius * 0.92D;
        double halfY = Math.sin(theta) * radius * 0.92D;
        // Unit vector at right angles to the axis, used to push curve control points sideways.
        double perpX = -Math.sin(theta);
        double perpY = Math.cos(theta);
        Color color = residue.color();

        Path2D midrib = new Path2D.Double();
        midrib.moveTo(cx - halfX, cy - halfY);
        // The two control points are pushed 4 px to opposite sides of the axis, which bends the
        // midrib into a slight S.
        midrib.curveTo(
                cx - halfX * 0.35D + perpX * 4D, cy - halfY * 0.35D + perpY * 4D,
                cx + halfX * 0.35D - perpX * 4D, cy + halfY * 0.35D - perpY * 4D,
                cx + halfX, cy + halfY
        );
        g.setStroke(new BasicStroke(7.0F, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.setColor(new Color(2, 6, 4, 105));
        // The shadow pass is shifted by (2, 3) and the shift is undone at once; without the
        // reverse translate, every later stroke in this sprite would also be offset.
        g.translate(2, 3);
        g.draw(midrib);
        g.translate(-2, -3);
        g.setStroke(new BasicStroke(3.2F, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.setColor(new Color(173, 190, 151, 202));
        g.draw(midrib);

        g.setStroke(new BasicStroke(1.35F, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 205));
        // k takes only -1 and +1: one side branch on each side, starting 18% of the radius along
        // the axis from the centre and curving out to 52% of the radius on opposite sides.
        for (int k = -1; k <= 1; k += 2) {
            double offset = k * radius * 0.18D;
            double ox = cx + Math.cos(theta) * offset;
            double oy = cy + Math.sin(theta) * offset;
            Path2D branch = new Path2D.Double();
            branch.moveTo(ox, oy);
            branch.quadTo(
                    ox + perpX * radius * 0.28D * k + Math.cos(theta) * 4D,
                    oy + perpY * radius * 0.28D * k + Math.sin(theta) * 4D,
                    ox + perpX * radius * 0.52D * k,
                    oy + perpY * radius * 0.52D * k
            );
            g.draw(branch);
        }

        // Three nodes along the axis at -42%, 0 and +42% of the radius, each drawn as a shadow
        // offset by (2, 3), a body in the residue colour and a small highlight.
        for (int k = -1; k <= 1; k++) {
            int dotX = (int) Math.round(cx + Math.cos(theta) * k * radius * 0.42D);
            int dotY = (int) Math.round(cy + Math.sin(theta) * k * radius * 0.42D);
            g.setColor(new Color(4, 8, 5, 126));
            g.fillOval(dotX - 4 + 2, dotY - 4 + 3, 8, 8);
            g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 224));
            g.fillOval(dotX - 4, dotY - 4, 8, 8);
            g.setColor(new Color(218, 223, 190, 112));
            g.fillOval(dotX - 1, dotY - 2, 3, 2);
        }
    }

    /**
     * Any organic family not listed falls back to plain radial filaments.
     */
    private void drawOrganicResidue(Graphics2D g, WorldSubstrateResidue residue) {
        switch (residue.family()) {
            case MYCELIAL_FAN -> drawMycelialFan(g, residue);
            case PUSTULE_COLONY -> drawPustuleColony(g, residue);
            case FRUITING_STALKS -> drawFruitingStalks(g, residue);
            case SHED_MEMBRANE -> drawShedMembrane(g, residue);
            case VASCULAR_RESIDUE -> drawVascularSludge(g, residue);
            default -> drawOrganicFilaments(g, residue);
        }
    }

    private void drawPustuleColony(Graphics2D g, WorldSubstrateResidue residue) {
        int cx = (int) Math.round(residue.x());
        int cy = (int) Math.round(residue.y());
        int radius = residue.size() / 2;
        Color color = residue.color();
        // Shadow and body use the same seed and vertex count, so they have the same wobble and the
        // shadow is the body shape shifted by (3, 5); the vertical radius is at least 7.
        Path2D shadowPath = organicBlob(cx + 3, cy + 5, radius, Math.max(7, radius * 2 / 3), residue.seed(), 12);
        g.setColor(new Color(2, 6, 5, 92));
        g.fill(shadowPath);
        Path2D bodyPath = organicBlob(cx, cy + 1, radius, Math.max(7, radius * 2 / 3), residue.seed(), 12);
        // Halving each channel darkens the body under the brighter pustules.
        g.setColor(new Color(color.getRed() / 2, color.getGreen() / 2, color.getBlue() / 2, 164));
        g.fill(bodyPath);

        int colonyCount = 6 + residue.variant();
        for (int idx = 0; idx < colonyCount; idx++) {
            double angle = angle(residue.seed() + 19L, idx, colonyCount);
            // The first pustule sits almost at the centre (5% of the radius); the others cycle
            // through rings at 20%, 36% and 52% by idx % 3.
            double dist = radius * (idx == 0 ? 0.05D : 0.20D + (idx % 3) * 0.16D);
            int dotSize = Math.max(6, radius / 3 + Math.floorMod((int) (residue.seed() + idx * 7L), 5));
            int dx = cx + (int) Math.round(Math.cos(angle) * dist);
            // Vertical offsets are scaled by 0.56, which flattens the colony into a ground-plane
            // ellipse.
            int dy = cy + (int) Math.round(Math.sin(angle) * dist * 0.56D);
            g.setColor(new Color(1, 5, 4, 112));
            g.fillOval(dx - dotSize / 2 + 2, dy - dotSize / 2 + 3, dotSize, dotSize);
            g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 210));
            g.fillOval(dx - dotSize / 2, dy - dotSize / 2, dotSize, dotSize);
            g.setColor(new Color(205, 225, 170, 112));
            g.fillOval(dx - dotSize / 5, dy - dotSize / 3, Math.max(2, dotSize / 3), Math.max(2, dotSize / 4));
            // A dark pore is added to every third pustule, with the phase set by the variant.
            if ((idx + residue.variant()) % 3 == 0) {
                g.setColor(new Color(16, 22, 14, 180));
                g.fillOval(dx - 2, dy - 1, 4, 3);
            }
        }
    }

    private void drawMycelialFan(Graphics2D g, WorldSubstrateResidue residue) {
        int cx = (int) Math.round(residue.x());
        int cy = (int) Math.round(residue.y());
        int radius = residue.size() / 2;
        Color color = residue.color();
        g.setStroke(new BasicStroke(4.8F, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.setColor(new Color(2, 7, 5, 92));
        // The same filaments are drawn twice, a wide dark pass shifted by (2, 4) and then a thin
        // light pass on top, to give a drop shadow.
        drawRadialFilaments(g, cx + 2, cy + 4, radius, residue.seed(), 7 + residue.variant());
        g.setStroke(new BasicStroke(2.1F, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.setColor(new Color(174, 190, 151, 178));
        drawRadialFilaments(g, cx, cy, radius, residue.seed(), 7 + residue.variant());

        int fanCount = 3 + residue.variant();
        for (int idx = 0; idx < fanCount; idx++) {
            double angle = angle(residue.seed() + 73L, idx, fanCount);
            int fx = cx + (int) Math.round(Math.cos(angle) * radius * 0.34D);
            int fy = cy + (int) Math.round(Math.sin(angle) * radius * 0.22D);
            int arcW = Math.max(8, radius / 2 + (idx % 2) * 3);
            int arcH = Math.max(5, arcW * 2 / 3);
            g.setColor(new Color(3, 7, 5, 116));
            // Start 180 and extent 180 fill the lower half-ellipse, since Java 2D arc angles run
            // counter-clockwise from 3 o'clock; the outline below spans 188 to 352 degrees, so its
            // ends stop short of the flat edge.
            g.fillArc(fx - arcW / 2 + 2, fy - arcH / 2 + 4, arcW, arcH, 180, 180);
            g.setColor(new Color(188, 201, 169, 224));
            g.fillArc(fx - arcW / 2, fy - arcH / 2, arcW, arcH, 180, 180);
            g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 185));
            g.drawArc(fx - arcW / 2, fy - arcH / 2, arcW, arcH, 188, 164);
        }
    }

    private void drawFruitingStalks(Graphics2D g, WorldSubstrateResidue residue) {
        int cx = (int) Math.round(residue.x());
        int cy = (int) Math.round(residue.y());
        int radius = residue.size() / 2;
        Color color = residue.color();
        // A dark base patch (a third of the colour) under the stalks, shifted down by a fifth of
        // the radius.
        Path2D capPath = organicBlob(cx, cy + radius / 5, radius * 4 / 5, radius / 2, residue.seed(), 10);
        g.setColor(new Color(color.getRed() / 3, color.getGreen() / 3, color.getBlue() / 3, 145));
        g.fill(capPath);

        int stalkCount = 4 + residue.variant();
        for (int idx = 0; idx < stalkCount; idx++) {
            double angle = angle(residue.seed() + 31L, idx, stalkCount);
            double spread = radius * (0.12D + (idx % 3) * 0.17D);
            int sx = cx + (int) Math.round(Math.cos(angle) * spread);
            int sy = cy + (int) Math.round(Math.sin(angle) * spread * 0.56D);
            int capSize = Math.max(8, radius / 2 + Math.floorMod(idx + residue.variant(), 4));
            // Stroke width grows with cap size but never drops below 2 px.
            g.setStroke(new BasicStroke(Math.max(2F, capSize / 5F), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.setColor(new Color(7, 12, 8, 150));
            // The stalk shadow is shifted 2 px right and is 4 px longer than the stalk drawn after
            // it.
            g.drawLine(sx + 2, sy, sx + 2, sy + capSize / 2 + 4);
            g.setColor(new Color(178, 191, 151, 210));
            g.drawLine(sx, sy, sx, sy + capSize / 2);
            g.setColor(new Color(2, 6, 4, 120));
            g.fillOval(sx - capSize / 2 + 2, sy - capSize / 3 + 4, capSize, Math.max(6, capSize * 2 / 3));
            g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 225));
            g.fillOval(sx - capSize / 2, sy - capSize / 3, capSize, Math.max(6, capSize * 2 / 3));
            g.setColor(new Color(215, 222, 185, 125));
            g.fillOval(sx - capSize / 5, sy - capSize / 5, Math.max(2, capSize / 3), Math.max(2, capSize / 5));
        }
    }

    private void drawShedMembrane(Graphics2D g, WorldSubstrateResidue residue) {
        int cx = (int) Math.round(residue.x());
        int cy = (int) Math.round(residue.y());
        int radius = residue.size() / 2;
        Color color = residue.color();
        // A 14-vertex blob with a vertical radius two thirds of the horizontal one; the shadow
        // copy is shifted by (3, 5).
        Path2D shadowPath = organicBlob(cx + 3, cy + 5, radius, radius * 2 / 3, residue.seed(), 14);
        g.setColor(new Color(3, 6, 5, 95));
        g.fill(shadowPath);
        Path2D bodyPath = organicBlob(cx, cy, radius, radius * 2 / 3, residue.seed(), 14);
        g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 142));
        g.fill(bodyPath);
        g.setStroke(new BasicStroke(1.4F, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.setColor(new Color(200, 210, 179, 115));
        g.draw(bodyPath);

        // Draws 4 + variant holes but spaces them as if there were 5 + variant, so one angular
        // slot around the membrane stays empty.
        for (int j = 0; j < 4 + residue.variant(); j++) {
            double angle = angle(residue.seed() + 101L, j, 5 + residue.variant());
            int hx = cx + (int) Math.round(Math.cos(angle) * radius * 0.46D);
            int hy = cy + (int) Math.round(Math.sin(angle) * radius * 0.30D);
            int holeSize = 3 + Math.floorMod(j + residue.variant(), 4);
            g.setColor(new Color(5, 10, 7, 145));
            g.fillOval(hx - holeSize / 2, hy - holeSize / 3, holeSize, Math.max(2, holeSize * 2 / 3));
        }
        g.setStroke(new BasicStroke(1.15F, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.setColor(new Color(220, 218, 190, 102));
        // Three parallel S-shaped seams, shifted vertically by s at each end and control point.
        for (int s = -1; s <= 1; s++) {
            Path2D seam = new Path2D.Double();
            seam.moveTo(cx - radius * 0.72D, cy + s * 4D);
            seam.curveTo(
                    cx - radius * 0.15D, cy - radius * 0.35D + s * 3D,
                    cx + radius * 0.18D, cy + radius * 0.35D + s * 2D,
                    cx + radius * 0.74D, cy + s * 1D
            );
            g.draw(seam);
        }
    }

    private void drawVascularSludge(Graphics2D g, WorldSubstrateResidue residue) {
        int cx = (int) Math.round(residue.x());
        int cy = (int) Math.round(residue.y());
        int radius = residue.size() / 2;
        Color color = residue.color();
        // The seed + 7 gives this blob a different wobble from a blob made with the raw seed.
        Path2D bodyPath = organicBlob(cx + 1, cy + radius / 5, radius * 4 / 5, radius / 2, residue.seed() + 7L, 11);
        g.setColor(new Color(color.getRed() / 3, color.getGreen() / 3, color.getBlue() / 3, 155));
        g.fill(bodyPath);
        g.setStroke(new BasicStroke(6F, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.setColor(new Color(2, 6, 4, 108));
        // Shadow then colour pass of the same filaments, as in the mycelial fan, but wider and
        // with 5 + variant strands.
        drawRadialFilaments(g, cx + 2, cy + 4, radius, residue.seed(), 5 + residue.variant());
        g.setStroke(new BasicStroke(2.8F, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 195));
        drawRadialFilaments(g, cx, cy, radius, residue.seed(), 5 + residue.variant());

        int vesselCount = 2 + residue.variant();
        for (int idx = 0; idx < vesselCount; idx++) {
            double angle = angle(residue.seed() + 151L, idx, vesselCount);
            int sx = cx + (int) Math.round(Math.cos(angle) * radius * 0.32D);
            int sy = cy + (int) Math.round(Math.sin(angle) * radius * 0.22D);
            int size = Math.max(7, radius / 2 + idx % 2 * 4);
            g.setColor(new Color(2, 6, 4, 118));
            g.fillOval(sx - size / 2 + 2, sy - size / 3 + 3, size, Math.max(5, size * 2 / 3));
            g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 218));
            g.fillOval(sx - size / 2, sy - size / 3, size, Math.max(5, size * 2 / 3));
            g.setColor(new Color(210, 220, 181, 105));
            // A partial arc across the top-left of each vessel, as a highlight.
            g.drawArc(sx - size / 3, sy - size / 4, size * 2 / 3, size / 2, 195, 130);
        }
    }

    private void drawOrganicFilaments(Graphics2D g, WorldSubstrateResidue residue) {
        int cx = (int) Math.round(residue.x());
        int cy = (int) Math.round(residue.y());
        int radius = residue.size() / 2;
        Color color = residue.color();
        g.setStroke(new BasicStroke(3.6F, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        // A very faint shadow, offset only downward by 2 px, under thin filaments at alpha 88.
        g.setColor(new Color(5, 10, 8, 54));
        drawRadialFilaments(g, cx, cy + 2, radius, residue.seed(), 5 + residue.variant());
        g.setStroke(new BasicStroke(1.25F, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.setColor(new Color(
                color.getRed(),
                color.getGreen(),
                color.getBlue(),
                88
        ));
        drawRadialFilaments(g, cx, cy, radius, residue.seed(), 5 + residue.variant());
    }

    /**
     * Builds a closed polygon around an ellipse with per-vertex radius jitter: each vertex is
     * scaled by 0.76 to 1.00 from (seed + v * 29) mod 25, for example seed 0 gives 0.76 at v = 0
     * and 0.80 at v = 1; the same seed always gives the same outline.
     */
    private Path2D organicBlob(int cx, int cy, int radiusX, int radiusY, long seed, int vertexCount) {
        Path2D path = new Path2D.Double();
        for (int v = 0; v < vertexCount; v++) {
            double t = Math.PI * 2D * v / vertexCount;
            double wobble = 0.76D + Math.floorMod(seed + v * 29L, 25L) / 100D;
            double px = cx + Math.cos(t) * radiusX * wobble;
            double py = cy + Math.sin(t) * radiusY * wobble;
            if (v == 0) {
                path.moveTo(px, py);
            } else {
                path.lineTo(px, py);
            }
        }
        path.closePath();
        return path;
    }

    private void drawFacetedResidue(Graphics2D g, WorldSubstrateResidue residue) {
        int cx = (int) Math.round(residue.x());
        int cy = (int) Math.round(residue.y());
        int radius = residue.size() / 2;
        Color color = residue.color();
        int facetCount = 4 + residue.variant();
        g.setStroke(new BasicStroke(1.15F, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER));
        for (int idx = 0; idx < facetCount; idx++) {
            double angle = angle(residue.seed(), idx, facetCount);
            double spread = radius * (0.22D + (idx % 3) * 0.22D);
            double px = cx + Math.cos(angle) * spread;
            double py = cy + Math.sin(angle) * spread * 0.72D;
            // Facet size is 5 plus a seeded offset below max(2, radius / 2), so a radius under 4
            // still gives a valid modulus of 2.
            double facetSize = 5D + Math.floorMod(residue.seed() + idx * 7L, Math.max(2, radius / 2));
            Path2D facet = new Path2D.Double();
            // Each facet is a triangle: a tip at facetSize along the angle and two base points
            // about 135 degrees (2.35 rad) to either side, at 42% of that length.
            facet.moveTo(px + Math.cos(angle) * facetSize, py + Math.sin(angle) * facetSize);
            facet.lineTo(px + Math.cos(angle + 2.35D) * facetSize * 0.42D, py + Math.sin(angle + 2.35D) * facetSize * 0.42D);
            facet.lineTo(px + Math.cos(angle - 2.35D) * facetSize * 0.42D, py + Math.sin(angle - 2.35D) * facetSize * 0.42D);
            facet.closePath();
            // Alpha rises by 8 per facet index, so later facets are more opaque.
            g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 54 + idx * 8));
            g.fill(facet);
            g.setColor(new Color(224, 211, 246, 74));
            g.draw(facet);
        }
    }

    private void drawHardResidue(Graphics2D g, WorldSubstrateResidue residue) {
        int cx = (int) Math.round(residue.x());
        int cy = (int) Math.round(residue.y());
        int radius = residue.size() / 2;
        Color color = residue.color();
        // Odd variants draw a vertical seam, even ones a horizontal seam.
        boolean vertical = (residue.variant() & 1) != 0;
        // A 5 px dark stroke under three 1.35 px lines spaced 3 px apart reads as a grooved seam
        // with a shadow.
        g.setStroke(new BasicStroke(5F, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER));
        g.setColor(new Color(3, 7, 10, 66));
        if (vertical) {
            g.drawLine(cx, cy - radius, cx, cy + radius);
        } else {
            g.drawLine(cx - radius, cy, cx + radius, cy);
        }

        g.setStroke(new BasicStroke(1.35F, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER));
        g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 94));
        for (int k = -1; k <= 1; k++) {
            int off = k * 3;
            if (vertical) {
                g.drawLine(cx + off, cy - radius, cx + off, cy + radius);
            } else {
                g.drawLine(cx - radius, cy + off, cx + radius, cy + off);
            }
        }
        g.setColor(new Color(218, 221, 205, 104));
        // Three 4 px studs along the seam, at its centre and at half the radius to each side.
        for (int k = -1; k <= 1; k++) {
            g.fillOval(
                    (vertical ? cx : cx + k * radius / 2) - 2,
                    (vertical ? cy + k * radius / 2 : cy) - 2,
                    4,
                    4
            );
        }
    }

    private void drawPorousResidue(Graphics2D g, WorldSubstrateResidue residue) {
        int cx = (int) Math.round(residue.x());
        int cy = (int) Math.round(residue.y());
        int radius = residue.size() / 2;
        Color color = residue.color();
        // Pore count grows by two per variant step.
        int poreCount = 5 + residue.variant() * 2;
        for (int idx = 0; idx < poreCount; idx++) {
            double angle = angle(residue.seed(), idx, poreCount);
            // (idx * 5 + variant) mod 4 picks one of four rings at 18%, 35%, 52% or 69% of the
            // radius.
            double spread = radius * (0.18D + Math.floorMod(idx * 5 + residue.variant(), 4) * 0.17D);
            // Pore size is 4 to 8 px; each pore is a wide pale ellipse with a smaller dark one
            // inside it.
            int pore = 4 + Math.floorMod((int) (residue.seed() + idx * 11L), 5);
            int px = cx + (int) Math.round(Math.cos(angle) * spread);
            int py = cy + (int) Math.round(Math.sin(angle) * spread * 0.68D);
            g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 54));
            g.fillOval(px - pore, py - pore / 2, pore * 2, pore);
            g.setColor(new Color(7, 8, 9, 82));
            g.fillOval(px - pore / 2, py - pore / 3, pore, Math.max(2, pore * 2 / 3));
        }
    }

    private void drawInertResidue(Graphics2D g, WorldSubstrateResidue residue) {
        int cx = (int) Math.round(residue.x());
        int cy = (int) Math.round(residue.y());
        int radius = residue.size() / 2;
        Color color = residue.color();
        g.setStroke(new BasicStroke(1.2F, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 64));
        Path2D crack = new Path2D.Double();
        // The crack starts at the left edge with its height shifted by the variant and ends 2 px
        // above centre on the right.
        crack.moveTo(cx - radius, cy + residue.variant() - 2D);
        crack.curveTo(cx - radius / 3D, cy - radius / 2D, cx + radius / 4D, cy + radius / 2D, cx + radius, cy - 2D);
        g.draw(crack);
        g.setColor(new Color(197, 206, 204, 64));
        for (int idx = 0; idx < 3 + residue.variant(); idx++) {
            // Tick marks are spaced by size / (2 + variant), but at least 4 px.
            int x = cx - radius + idx * Math.max(4, residue.size() / (2 + residue.variant()));
            g.drawLine(x, cy - 3, x + 4, cy + 3);
        }
    }

    /**
     * Draws count curved strands out from (cx, cy), evenly spaced round a seeded start angle; each
     * is 62% to 92% of the radius long, from (seed + idx * 13) mod 31, and its control point is
     * rotated 0.28 rad so the strands curl the same way.
     */
    private void drawRadialFilaments(Graphics2D g, int cx, int cy, int radius, long seed, int count) {
        for (int idx = 0; idx < count; idx++) {
            double angle = angle(seed, idx, count);
            double length = radius * (0.62D + Math.floorMod(seed + idx * 13L, 31L) / 100D);
            Path2D filament = new Path2D.Double();
            filament.moveTo(cx, cy);
            filament.quadTo(
                    cx + Math.cos(angle + 0.28D) * length * 0.55D,
                    cy + Math.sin(angle + 0.28D) * length * 0.38D,
                    cx + Math.cos(angle) * length,
                    cy + Math.sin(angle) * length * 0.72D
            );
            g.draw(filament);
        }
    }

    /**
     * Returns a seeded base rotation in whole degrees plus index / count of a full turn; for
     * example seed 400 gives 40 degrees, and index 1 of 4 then gives 40 + 90 = 130 degrees in
     * radians; Math.max guards a zero count.
     */
    private double angle(long seed, int index, int count) {
        return (Math.floorMod(seed, 360L) * Math.PI / 180D) + (Math.PI * 2D * index / Math.max(1, count));
    }
}
