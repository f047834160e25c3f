/*
 * Feeds the player status HUD. It caches the buff and debuff lists once per tick and draws them
 * through a Painter that supplies icon bounds and the drawing itself. The buff bar is handed to
 * HudBuffIconService, with the painter's methods passed as callbacks. Debuffs are drawn here as
 * one panel with an icon for each active effect.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.List;
import java.util.function.Supplier;

final class PlayerStatusHudPresenter {
    /**
     * Layout and drawing callbacks. Icon bounds are looked up by the item's index in its list.
     */
    interface Painter {
        Rectangle buffIconBounds(int index);

        Rectangle debuffIconBounds(int index);

        void drawGroupPanel(Graphics2D g, String label, Rectangle bounds, Color accent, int alpha);

        void drawIcon(
                Graphics2D g,
                Rectangle bounds,
                Color fill,
                Color ring,
                String label,
                String iconId,
                int remainingFrames,
                int maxFrames
        );

        String debuffLabel(PlayerStatusEffectService.Descriptor descriptor);
    }

    /**
     * Long.MIN_VALUE means nothing has been fetched yet, so the first call with any other tick
     * fetches.
     */
    private long buffTick = Long.MIN_VALUE;
    private List<HudBuffIcon> buffs = List.of();
    private long debuffTick = Long.MIN_VALUE;
    private List<PlayerStatusEffectService.ActiveEffect> debuffs = List.of();

    List<HudBuffIcon> buffs(long tick, Supplier<List<HudBuffIcon>> supplier) {
        // The supplier runs at most once per distinct tick. Further calls in the same tick return
        // the cached immutable copy, even if the source has changed.
        if (buffTick != tick) {
            buffs = List.copyOf(supplier.get());
            buffTick = tick;
        }
        return buffs;
    }

    List<PlayerStatusEffectService.ActiveEffect> debuffs(
            long tick,
            Supplier<List<PlayerStatusEffectService.ActiveEffect>> supplier
    ) {
        if (debuffTick != tick) {
            debuffs = List.copyOf(supplier.get());
            debuffTick = tick;
        }
        return debuffs;
    }

    void drawBuffs(
            Graphics2D g,
            List<HudBuffIcon> buffs,
            Rectangle slot,
            Color anchor,
            HudBuffIconService service,
            Painter painter
    ) {
        service.drawBuffBar(
                g,
                buffs,
                slot,
                anchor,
                painter::buffIconBounds,
                painter::drawGroupPanel,
                painter::drawIcon
        );
    }

    void drawDebuffs(
            Graphics2D g,
            List<PlayerStatusEffectService.ActiveEffect> debuffs,
            Rectangle slot,
            Painter painter
    ) {
        // With no debuffs, not even the panel is drawn.
        if (debuffs.isEmpty()) {
            return;
        }
        Color accent = new Color(255, 142, 116);
        // The accent colour is used for the panel and also as every icon's ring.
        painter.drawGroupPanel(g, "DEBUFFS", slot, accent, 214);
        for (int i = 0; i < debuffs.size(); i++) {
            PlayerStatusEffectService.ActiveEffect active = debuffs.get(i);
            PlayerStatusEffectService.Descriptor descriptor = active.descriptor();
            // Index i picks the icon's bounds, so icons appear in the order activeDebuffs
            // produced.
            painter.drawIcon(
                    g,
                    painter.debuffIconBounds(i),
                    descriptor.color(),
                    accent,
                    painter.debuffLabel(descriptor),
                    PlayerStatusEffectService.iconId(descriptor.effect()),
                    active.remainingFrames(),
                    active.maxFrames()
            );
        }
    }
}
