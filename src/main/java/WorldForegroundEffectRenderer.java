/*
 * Paints everything above the world floor in a fixed back-to-front order. It hands nearly all the
 * work to the host through Source and draws only the fading death shards itself. Later calls cover
 * earlier ones, so floating texts end on top and the shards sit beneath the player.
 */
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.List;

/**
 * Draws foreground effects and transient death shards. Host rendering supplies state through a callback
 * interface.
 */
final class WorldForegroundEffectRenderer {
    void draw(Graphics2D d, double cameraX, double cameraY, Source source) {
        source.drawEnemyHitParticles(d, cameraX, cameraY);
        source.drawBossParticles(d, cameraX, cameraY);
        source.drawVenomChainEffects(d, cameraX, cameraY);
        source.drawLevelBursts(d, cameraX, cameraY);

        drawDeathShards(d, cameraX, cameraY, source);

        // While the host reports dying, the player, dash cue, gear and status animations are
        // skipped, but particles, shards, pulses and texts keep drawing.
        if (!source.isDying()) {
            source.drawPlayer(d, cameraX, cameraY);
            source.drawDashEchoPlayerCue(d, cameraX, cameraY);
            // Gear is placed at the host's player render coordinates, not at the raw camera
            // offset.
            source.drawEquippedGear(d, source.playerRenderX(cameraX), source.playerRenderY(cameraY));
            source.drawPlayerStatusEffectAnimations(d, cameraX, cameraY);
        }

        source.drawActivationPulses(d, cameraX, cameraY);
        source.drawDebugWorldOverlays(d, cameraX, cameraY);
        source.drawFloatingTexts(d, cameraX, cameraY);
    }

    private void drawDeathShards(Graphics2D d, double cameraX, double cameraY, Source source) {
        for (DeathShard shard : source.deathShards()) {
            // Shards outside the host's visible area, with the radius padded to size + 32, are
            // skipped before any alpha or sprite work.
            if (!source.isWorldVisible(shard.x, shard.y, shard.size + 32, cameraX, cameraY)) {
                continue;
            }

            // Alpha fades linearly with remaining life up to 230: life 30 of maxLife 60 gives 0.5
            // * 230 = 115. Math.max(1, ...) keeps a zero maxLife out of the divisor.
            int alpha = (int) (source.clamp(
                    shard.life / (double) Math.max(1, shard.maxLife),
                    0.0,
                    1.0
            ) * 230.0);

            if (alpha <= 0) {
                continue;
            }

            // Only shards that pass both the visibility and the alpha check are counted.
            source.recordTransientDraw();

            int screenX = (int) Math.round(shard.x - cameraX);
            int screenY = (int) Math.round(shard.y - cameraY);
            // The sprite is fetched per shard for its colour, size and alpha, then drawn rotated
            // at the rounded screen position.
            BufferedImage image = source.transientShardSpriteRenderer().deathSprite(shard.color, shard.size, alpha);
            source.transientShardSpriteRenderer().drawRotated(d, image, screenX, screenY, shard.angle);
        }
    }

    interface Source {
        List<DeathShard> deathShards();

        boolean isDying();

        boolean isWorldVisible(double x, double y, double radius, double cameraX, double cameraY);

        double clamp(double value, double min, double max);

        TransientShardSpriteRenderer transientShardSpriteRenderer();

        void recordTransientDraw();

        double playerRenderX(double cameraX);

        double playerRenderY(double cameraY);

        void drawEnemyHitParticles(Graphics2D g, double cameraX, double cameraY);

        void drawBossParticles(Graphics2D g, double cameraX, double cameraY);

        void drawVenomChainEffects(Graphics2D g, double cameraX, double cameraY);

        void drawLevelBursts(Graphics2D g, double cameraX, double cameraY);

        void drawPlayer(Graphics2D g, double cameraX, double cameraY);

        void drawDashEchoPlayerCue(Graphics2D g, double cameraX, double cameraY);

        void drawEquippedGear(Graphics2D g, double centerX, double centerY);

        void drawPlayerStatusEffectAnimations(Graphics2D g, double cameraX, double cameraY);

        void drawActivationPulses(Graphics2D g, double cameraX, double cameraY);

        void drawDebugWorldOverlays(Graphics2D g, double cameraX, double cameraY);

        void drawFloatingTexts(Graphics2D g, double cameraX, double cameraY);
    }
}
