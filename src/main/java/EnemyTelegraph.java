/*
 * Holds one enemy attack warning: a fixed shape, position and damage, plus a windup that counts
 * down each tick and render caches kept for drawing. multiplayerSnapshot turns the current state
 * into a telegraph entity for a dynamic world snapshot, clamping sizes and windup so negative
 * values are never sent.
 */
import dev.branolio.simulation.DynamicWorldSnapshot;
import dev.branolio.simulation.EntityId;
import dev.branolio.simulation.PlayerId;

import java.awt.Color;
import java.awt.image.BufferedImage;

class EnemyTelegraph {
    /**
     * A telegraph's network id is this base plus the ordinal passed to multiplayerSnapshot, so
     * ordinals must be distinct within a snapshot to give distinct ids.
     */
    private static final long NETWORK_ID_BASE = 9_400_000_000_000_000L;

    final Enemy source;
    final PlayerId targetPlayerId;
    final BossTelegraphType type;
    final int skillType;
    final double x;
    final double y;
    final double angle;
    final int width;
    final int length;
    final int radius;
    int windup;
    final int maxWindup;
    final double damage;
    final Color color;
    BufferedImage renderCache;
    int renderCacheOffsetX;
    int renderCacheOffsetY;
    BufferedImage renderOverlayCache;
    int renderOverlayCacheOffsetX;
    int renderOverlayCacheOffsetY;

    EnemyTelegraph(Enemy source, BossTelegraphType type, int skillType, double x, double y, double angle,
                   int width, int length, int radius, int windup, double damage, Color color) {
        this.source = source;
        // A telegraph without a source enemy targets the local player.
        this.targetPlayerId = source == null ? PlayerId.LOCAL : source.targetPlayerId;
        this.type = type;
        this.skillType = skillType;
        this.x = x;
        this.y = y;
        this.angle = angle;
        this.width = width;
        this.length = length;
        this.radius = radius;
        this.windup = windup;
        this.maxWindup = windup;
        this.damage = damage;
        this.color = color;
    }

    void tick() {
        // Not clamped, so windup can go below zero; the snapshot sends it as 0.
        windup--;
    }

    DynamicWorldSnapshot.EntityState multiplayerSnapshot(int ordinal) {
        DynamicWorldSnapshot.EntityPresentation presentation = new DynamicWorldSnapshot.EntityPresentation(
                "enemy",
                Integer.toString(skillType),
                type.name(),
                "telegraph",
                "enemy",
                "default",
                color.getRGB(),
                color.getRGB(),
                Math.max(0, width),
                Math.max(0, length),
                Math.max(0, windup),
                Math.max(1, maxWindup),
                0,
                -1,
                -1,
                0);
        // The entity carries the radius and angle. Width, length and both windup values travel in
        // the presentation, where maxWindup is sent as at least 1.
        return new DynamicWorldSnapshot.EntityState(
                new EntityId(NETWORK_ID_BASE + ordinal),
                DynamicWorldSnapshot.Kind.TELEGRAPH,
                type.name(),
                targetPlayerId.value(),
                x,
                y,
                0.0,
                0.0,
                Math.max(0, radius),
                angle,
                0.0,
                0.0,
                0,
                presentation);
    }
}
