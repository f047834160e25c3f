/*
 * Draws the world-space loot layer: clutter shards, gear drops, map drops and the dash echo in one
 * pass, and drop name and owner labels in a separate pass. The Source interface supplies the drop
 * lists, visibility culling, presentation style and icon drawing callbacks. DropRenderer does the
 * actual drop and label painting. Gear labels replace the item name with the owner name whenever
 * an owner label is present.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.List;

final class WorldDropLayerRenderer {

    /**
     * Callbacks the renderer uses for data, culling, sprites and icons. The default methods draw
     * every gear drop, show no owner labels and use a visible keep style.
     */
    interface Source {
        List<ClutterShard> clutterShards();

        List<GearDrop> gearDrops();

        List<MapDrop> mapDrops();

        boolean combatRenderPressure();

        boolean isWorldVisible(double worldX, double worldY, double radius, double cameraX, double cameraY);

        double clamp(double value, double min, double max);

        TransientShardSpriteRenderer transientShardSpriteRenderer();

        ProjectileRenderService projectileRenderService();

        ProjectileRenderContext projectileRenderContext(double cameraX, double cameraY);

        void recordTransientDraw();

        String gearIconSpriteKey(GearItem item, int size);

        Color mapItemColor(MapItemType type);

        void drawGearIcon(Graphics2D g, GearItem item, int x, int y, int size);

        void drawMapItemIcon(Graphics2D g, MapItemType type, int x, int y, int size);

        void drawPortalTierIcon(Graphics2D g, int tier, int x, int y, int size);

        boolean shouldDrawDropNameLabels();

        default boolean drawsGearDrop(GearDrop drop) { return true; }

        default boolean shouldDrawGearDropOwnerLabels() { return false; }

        default String gearDropOwnerLabel(GearDrop drop) { return ""; }

        default LootPresentationPolicy.Style gearDropStyle(GearDrop drop) {
            // Falls back to a fixed green when the drop or its item is null.
            Color color = drop != null && drop.item != null
                    ? drop.item.rarity.color
                    : new Color(132, 231, 188);
            return new LootPresentationPolicy.Style(
                    GearFilterProfile.PickupAction.KEEP, false, false, false, color, 1.0, false);
        }

        void drawDashEcho(Graphics2D g, double cameraX, double cameraY);
    }

    private final DropRenderer dropRenderer = new DropRenderer();

    /**
     * Shards are drawn first and the dash echo last, so the echo paints over the drops. Gear and
     * map drops are culled with radii 42 and 48.
     */
    void drawDropsAndPlayerProjectiles(Graphics2D g, double cameraX, double cameraY, Source source) {
        drawClutterShards(g, cameraX, cameraY, source);
        for (GearDrop drop : source.gearDrops()) {
            if (!source.drawsGearDrop(drop) || !source.isWorldVisible(drop.x, drop.y, 42, cameraX, cameraY)) continue;
            drawGearDropSprite(g, drop, cameraX, cameraY, source);
        }
        for (MapDrop drop : source.mapDrops()) {
            if (!source.isWorldVisible(drop.x, drop.y, 48, cameraX, cameraY)) continue;
            drawMapDropSprite(g, drop, cameraX, cameraY, source);
        }
        source.drawDashEcho(g, cameraX, cameraY);
    }

    void drawDropLabels(Graphics2D g, double cameraX, double cameraY, Source source) {
        boolean nameLabels = source.shouldDrawDropNameLabels();
        boolean ownerLabels = source.shouldDrawGearDropOwnerLabels();
        // Skips the whole pass when neither name nor owner labels are enabled.
        if (!nameLabels && !ownerLabels) return;

        for (GearDrop drop : source.gearDrops()) {
            LootPresentationPolicy.Style style = source.gearDropStyle(drop);
            if (!style.visible() || !source.drawsGearDrop(drop)
                    || !source.isWorldVisible(drop.x, drop.y, 42, cameraX, cameraY)) continue;
            // The owner label is only requested when owner labels are on; otherwise it stays blank
            // so the name can show.
            String owner = ownerLabels ? source.gearDropOwnerLabel(drop) : "";
            if (drawsGearName(nameLabels, owner)) {
                dropRenderer.drawGearDropLabel(g, drop, cameraX, cameraY, style);
            }
            // A non-blank owner label is drawn whether or not the name label was drawn.
            if (owner != null && !owner.isBlank()) {
                dropRenderer.drawGearDropOwnerLabel(g, drop, cameraX, cameraY, owner, 28);
            }
        }
        // Map drops have no owner labels, so they are labelled only when name labels are on.
        if (!nameLabels) return;
        for (MapDrop drop : source.mapDrops()) {
            if (!source.isWorldVisible(drop.x, drop.y, 48, cameraX, cameraY)) continue;
            dropRenderer.drawMapDropLabel(g, drop, cameraX, cameraY);
        }
    }

    /**
     * The name shows only when labels are enabled and the owner label is null or blank.
     */
    static boolean drawsGearName(boolean displayLabelsEnabled, String ownerLabel) {
        return displayLabelsEnabled && (ownerLabel == null || ownerLabel.isBlank());
    }

    private void drawClutterShards(Graphics2D g, double cameraX, double cameraY, Source source) {
        int drawn = 0;
        // Under combat render pressure at most 72 shards are drawn; otherwise there is no limit.
        int limit = source.combatRenderPressure() ? 72 : Integer.MAX_VALUE;
        for (ClutterShard shard : source.clutterShards()) {
            if (drawn >= limit) break;
            if (!source.isWorldVisible(shard.x, shard.y, shard.size + 24, cameraX, cameraY)) continue;
            // Alpha fades with remaining life. For life 30 of maxLife 60 it is 105; maxLife 0 is
            // treated as 1.
            int alpha = (int) (210 * source.clamp(shard.life / (double) Math.max(1, shard.maxLife), 0.0, 1.0));
            // Fully faded or off-screen shards do not count toward the limit.
            if (alpha <= 0) continue;
            drawn++;
            source.recordTransientDraw();
            int x = (int) Math.round(shard.x - cameraX);
            int y = (int) Math.round(shard.y - cameraY);
            // Under pressure a shard becomes a flat square at least 2 pixels wide, with alpha
            // capped at 180, instead of a rotated sprite.
            if (source.combatRenderPressure()) {
                int size = Math.max(2, shard.size);
                g.setColor(new Color(shard.color.getRed(), shard.color.getGreen(), shard.color.getBlue(),
                        Math.min(180, alpha)));
                g.fillRect(x - size / 2, y - size / 2, size, size);
            } else {
                BufferedImage fragment =
                        source.transientShardSpriteRenderer().clutterSprite(shard.color, shard.size, alpha);
                source.transientShardSpriteRenderer().drawRotated(g, fragment, x, y, shard.angle);
            }
        }
    }

    private void drawGearDropSprite(Graphics2D g, GearDrop drop, double cameraX, double cameraY, Source source) {
        LootPresentationPolicy.Style style = source.gearDropStyle(drop);
        // A style marked not visible hides the sprite here, just as it hides the label.
        if (!style.visible()) return;
        // Gear icons are requested at size 22 through the source's sprite key and draw callback.
        dropRenderer.drawGearDrop(g, drop, cameraX, cameraY,
                source.gearIconSpriteKey(drop.item, 22), false,
                source::drawGearIcon, style);
    }

    private void drawMapDropSprite(Graphics2D g, MapDrop drop, double cameraX, double cameraY, Source source) {
        dropRenderer.drawMapDrop(g, drop, cameraX, cameraY,
                source.mapItemColor(drop.type), false,
                source::drawMapItemIcon, source::drawPortalTierIcon);
    }
}
