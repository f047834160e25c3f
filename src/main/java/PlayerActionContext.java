import java.util.List;

/**
 * SemanticActionEntityFactory.Context of a player-owned cast, scaled by its caster's build: P1's
 * (GamePanel) and a party member's body (PlayerRuntimeState) take the same size, speed, area and
 * duration scaling.
 */
final class PlayerActionContext implements SemanticActionEntityFactory.Context {
    /** The caster's build the scaling reads. */
    interface Caster {
        ShapeChoice selectedShape();

        int semanticStackCount(String statusId);

        CompiledCombatStats combatStats();

        double blue();

        double green();

        GearSemanticEtchProfile gearSemanticEtches();

        default String sourceName() {
            return "";
        }
    }

    private final Caster caster;
    private final String actionId;
    private final double originX;
    private final double originY;
    private final double aimX;
    private final double aimY;
    private final double targetX;
    private final double targetY;
    private final double damage;
    private final double chargeRatio;
    private final boolean focused;
    /** The cast action's colour resonance (from its descriptor tags); null scales like any other effect. */
    ColorResonanceProfile resonance;

    PlayerActionContext(Caster caster, String actionId, double originX, double originY, double aimX, double aimY,
            double targetX, double targetY, double damage, double chargeRatio, boolean focused) {
        this.caster = caster;
        this.actionId = actionId;
        this.originX = originX;
        this.originY = originY;
        this.aimX = aimX;
        this.aimY = aimY;
        this.targetX = targetX;
        this.targetY = targetY;
        this.damage = damage;
        this.chargeRatio = chargeRatio;
        this.focused = focused;
    }

    @Override public String actionId() { return actionId; }
    @Override public ShapeChoice selectedShape() { return caster.selectedShape(); }
    @Override public double playerX() { return originX; }
    @Override public double playerY() { return originY; }
    @Override public double aimX() { return aimX; }
    @Override public double aimY() { return aimY; }
    @Override public double targetX() { return targetX; }
    @Override public double targetY() { return targetY; }
    @Override public double damage() { return damage; }
    @Override public double chargeRatio() { return chargeRatio; }
    @Override public boolean focusedBasic() { return focused; }
    /**
     * Any guard stack at all reinforces; the stack count beyond one does not matter here.
     */
    @Override public boolean reinforcedGuard() { return caster.semanticStackCount("guard") > 0; }
    @Override public int semanticStackCount(String statusId) { return caster.semanticStackCount(statusId); }
    @Override public int scaledProjectileDuration(int duration) {
        // The green and duration scaling applies first, then the projectile bonus multiplies it:
        // 20 ticks scaled to 25, with a 0.2 bonus, gives 30. It never drops below one tick.
        return Math.max(1, (int) Math.round(scaledDuration(duration) * (1.0 + caster.combatStats().projectileDurationBonus)));
    }
    @Override public int scaledProjectileRadius(int radius) {
        // 10 with a 0.25 bonus gives 12.5, which Math.round makes 13. It is at least 1 even for a
        // large negative bonus.
        return Math.max(1, (int) Math.round(radius * (1.0 + caster.combatStats().projectileSizeBonus)));
    }
    @Override public double scaledProjectileSpeed(double speed) {
        return speed * (1.0 + caster.combatStats().projectileSpeedBonus);
    }
    @Override public GearSemanticEtchProfile gearSemanticEtches() { return caster.gearSemanticEtches(); }
    @Override public int scaledArea(int radius) { return scaledArea(caster, radius, resonance); }
    @Override public int scaledDuration(int duration) { return scaledDuration(caster, duration, resonance); }
    @Override public double scaledDotDamage(double value) { return scaledDotDamage(caster, value); }
    @Override public String sourceName() { return caster.sourceName(); }

    /** Damage over time grows with the caster's DoT damage bonus. */
    static double scaledDotDamage(Caster caster, double value) {
        return value * (1.0 + caster.combatStats().dotDamageBonus);
    }

    /** With a resonance profile (an action's), blue widens only conductive actions (fields, areas, surfaces). */
    static int scaledArea(Caster caster, int radius, ColorResonanceProfile resonance) {
        // The resonance multiplier, less one, becomes an additive share, so it sums with
        // areaSizeBonus instead of compounding with it. Blue is rounded to a whole point first.
        double blueArea = resonance != null ? resonance.blueAreaMultiplier((int) Math.round(caster.blue())) - 1.0
                : Math.min(ColorSystemBalance.BLUE_FIELD_AREA_CAP, caster.blue() * ColorSystemBalance.BLUE_FIELD_AREA_PER_POINT);
        // Radius 100 with a blue share of 0.3 and an area bonus of 0.1 gives 140. The result is
        // never below 1.
        return Math.max(1, (int) Math.round(radius * (1.0 + blueArea + caster.combatStats().areaSizeBonus)));
    }

    /** With a resonance profile (an action's), green lengthens only persistent actions (minions, defences, leech). */
    static int scaledDuration(Caster caster, int duration, ColorResonanceProfile resonance) {
        // Minus one for the same reason as the area: green and the duration bonus add rather than
        // multiply.
        double persistence = resonance != null ? resonance.greenDurationMultiplier((int) Math.round(caster.green())) - 1.0
                : Math.min(ColorSystemBalance.GREEN_PERSISTENCE_CAP, caster.green() * ColorSystemBalance.GREEN_PERSISTENCE_PER_POINT);
        // Duration 60 with a persistence share of 0.25 and a duration bonus of 0.15 gives 84. The
        // result is never below one tick.
        return Math.max(1, (int) Math.round(duration * (1.0 + persistence + caster.combatStats().durationBonus)));
    }

    /** The etches of the equipped gear that act on actions, with the passives that add relay-family etches. */
    static GearSemanticEtchProfile gearSemanticEtches(List<GearItem> equipped, CompiledCombatStats stats) {
        GearRuntimeMetadata metadata = GearRuntimeMetadata.EMPTY;
        for (GearItem item : equipped) {
            // Empty slots are null and add nothing.
            if (item != null) {
                metadata = metadata.plus(item.runtimeMetadata());
            }
        }
        // Passive interactions are layered onto the gear etches only after every item is summed.
        return GearSemanticEtchProfile.from(metadata).withPassiveInteractions(stats);
    }

    /** A party member's body as the caster of one cast: its own build, primaries, states and equipped gear. */
    static Caster of(PlayerRuntimeState member) {
        return new Caster() {
            /** The body's gear etches, gathered once for the cast's entities. */
            private GearSemanticEtchProfile etches;

            @Override public ShapeChoice selectedShape() { return member.shape; }
            @Override public int semanticStackCount(String statusId) { return member.semanticStates.count(statusId); }
            @Override public CompiledCombatStats combatStats() { return member.combatStats(); }
            @Override public double blue() { return member.primaryValue(PrimaryStat.BLUE); }
            @Override public double green() { return member.primaryValue(PrimaryStat.GREEN); }
            @Override public GearSemanticEtchProfile gearSemanticEtches() {
                if (etches == null) {
                    // This copies into an ArrayList because Arrays.asList is fixed-size and add
                    // would throw. It also leaves the member's own array untouched.
                    List<GearItem> equipped = new java.util.ArrayList<>(java.util.Arrays.asList(member.equippedPeripherals()));
                    // The core goes first, followed by the peripherals in slot order.
                    equipped.add(0, member.equippedCore());
                    etches = PlayerActionContext.gearSemanticEtches(equipped, member.combatStats());
                }
                return etches;
            }
            // An id of 2 gives "P2".
            @Override public String sourceName() { return "P" + member.id.value(); }
        };
    }
}
