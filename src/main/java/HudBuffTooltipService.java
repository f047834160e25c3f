/**
 * Builds player-facing passive and active-effect descriptions from one read-only
 * snapshot.
 */
final class HudBuffTooltipService {
    /**
     * A getter-only view of player state. tooltip() calls only the getters that the matched case
     * needs, so the text reflects the source at the moment of the call.
     */
    interface Source {
        int guardStacks();
        int guardTimer();
        double storedDamage();
        double storedDamageCap();
        int storedFragments();
        int glanceRechargeFrames();
        int glanceCharges();
        int glanceMaxCharges();
        double glanceReduction();
        int reserveCharges();
        int reserveMaximum();
        int reserveGenerationCooldownFrames();
        int lastingGeometryRemnants();
        int lastingGeometryProgress();
        int lastingGeometryThreshold();
        double colorDebt();
        double originalColorDebt();
        String colorDebtActionLabel();
        String conservedGeometryLabelKey();
    }

    /**
     * The text is chosen by the icon's sourceId, not its id. Null icon or source, and any unlisted
     * id, return null. Several cases put icon.label into the text as the live count or state, so
     * there the label carries data rather than a name.
     */
    String tooltip(HudBuffIcon icon, Source source) {
        if (icon == null || source == null) return null;
        String id = icon.sourceId;
        // A switch on a null String would throw, but HudBuffIcon's constructor makes sourceId fall
        // back to id and id fall back to "", so a constructed icon never has a null sourceId here.
        switch (id) {
            case "movement.chromaticStride":
                return Text.t("movement.stride.title") + "\n" + Text.t("movement.stride.description");
            case "shared.chromaticOverdraft":
                // Debt values show one decimal, with negatives as 0.0; for example, a debt of
                // 12.34 out of 40 reads "12.3 / 40.0 Color".
                return "Chromatic Overdraft\nDebt: " + format(source.colorDebt()) + " / "
                    + format(source.originalColorDebt()) + " Color\n"
                    + "Color recovery pays this debt before refilling Color.\n"
                    + "When fully repaid, " + source.colorDebtActionLabel()
                    + " releases a pulse at its original target.\n"
                    + "You cannot overdraft another action until this debt is cleared.";
            case "shared.conservationOfForm":
                // The source supplies a text key rather than text, so it is translated first and
                // then substituted into the localized format.
                return Text.f("hud.buff.conservationOfForm", Text.t(source.conservedGeometryLabelKey()));
            case "guard.guardianBarrier":
                return "Guardian Barrier\n"
                    + "Guard stacks: " + source.guardStacks() + "\n"
                    + "Duration: " + seconds(source.guardTimer()) + " sec\n"
                    + "Orbiting armor reflects nearby projectiles, consuming one Guard stack per reflection.\n"
                    + "The barrier also shoves nearby enemies away while Guard holds.";
            case "guard.prismaticFoundry":
                return "Prismatic Foundry\n"
                    + "Guard stacks: " + source.guardStacks() + "\n"
                    + "Duration: " + seconds(source.guardTimer()) + " sec\n"
                    + "While Guard is active, the foundry pulses Color restoration, grants extra Color when Guard refreshes, and leaves prismatic slag plates when you spend Color.";
            case "square.seismicDebt":
                return "Seismic Debt\n"
                    + "Stored: " + (int) Math.round(source.storedDamage()) + " / " + (int) Math.round(source.storedDamageCap()) + "\n"
                    + "Incoming damage stores seismic force.\n"
                    + "Stored debt pulses from you as a square quake aura that damages, knocks enemies back, and can shed fault plates at high charge.";
            case "square.quarryHeart":
                return "Quarry Heart\n"
                    + "Fragments: " + source.storedFragments() + " / 4\n"
                    + "Hits chip loose quarry fragments that orbit as square motes.\n"
                    + "At full fragments, the target releases four outward shrapnel projectiles.";
            case "square.ironWake":
                return "Iron Wake\n"
                    + "Dash aftershocks active\n"
                    + "Dashing carves square fault plates through the ground.\n"
                    + "Enemies struck by the plates trigger hard-edged aftershock pulses.";
            case "gear.glancingCharge":
                // At or above the maximum this reads "Fully charged"; otherwise it shows the
                // recharge countdown, so 1 of 2 charges with 90 frames left reads "Next charge:
                // 1.5 sec".
                String charge = source.glanceCharges() >= source.glanceMaxCharges()
                    ? "Fully charged"
                    : "Next charge: " + seconds(source.glanceRechargeFrames()) + " sec";
                return "Glancing Defense\n"
                    + "Charges: " + source.glanceCharges() + " / " + source.glanceMaxCharges() + "\n"
                    + charge + "\n"
                    + "When an incoming hit rolls a defensive critical, one charge is consumed and the hit deals "
                    + (int) Math.round(source.glanceReduction() * 100.0) + "% less damage.";
            case "triangle.kineticApex":
                return "Kinetic Apex\n"
                    + "Active apices: " + icon.label + "\n"
                    + "Every fourth hit creates a charged refraction apex.\n"
                    + "Projectiles crossing one emerge from every other charged apex. Each additional Ricochet adds a mirror charge and can add a launch needle.";
            case "triangle.evasiveAngles":
                return "Evasive Angles\n"
                    + "Dash refraction active\n"
                    + "Dashing detonates your departure and arrival points, creates paired refraction anchors, and fires a triangle needle along your dash path.\n"
                    + "Enemy projectiles caught by the anchors are inverted into friendly needles.";
            case "triangle.needleIntake":
                return "Prismatic Compressor\n"
                    + "Stored blades: " + icon.label + "\n"
                    + "While Color is full, compress Color into up to 3 prism blades.\n"
                    + "Spending Color consumes a blade to refund Color and fire a two-needle volley.";
            case "triangle.needleVelocity":
                return "Needle Velocity\n"
                    + "Velocity rail active\n"
                    + "Every third hit opens a short-lived refraction rail through the target and fires a tight needle volley along it.";
            case "triangle.mirageSiphon":
                return "Mirage Siphon\n"
                    + "Shape and Color recovery active\n"
                    + "Hits restore Shape and Color. If both are full afterward, create Mirage Overflow.\n"
                    + "While overflowing, projectiles can Fork, Chain, Ricochet, and Pierce one additional time.";
            case "triangle.parallaxGate":
                return "Parallax Gate\n"
                    + "Active gates: " + icon.label + "\n"
                    + "Stored charges place nearby gates at the aimed location. Dash through or interact with one to emerge from another.";
            case "shared.reserveLattice":
                // There are three states: full; a cooldown still running, shown in seconds; or a
                // cooldown at zero or below, which prompts the player to complete an action. For
                // example, 2 of 3 charges with cooldown 0 shows the prompt.
                String reserveState = source.reserveCharges() >= source.reserveMaximum()
                    ? "Fully charged"
                    : source.reserveGenerationCooldownFrames() > 0
                    ? "Charge generation: " + seconds(source.reserveGenerationCooldownFrames()) + " sec"
                    : "Complete an action to generate a charge";
                return "Reserve Lattice\n"
                    + "Charges: " + source.reserveCharges() + " / " + source.reserveMaximum() + "\n"
                    + reserveState + "\n"
                    + "A severe hit spends one charge, reduces its remaining damage by 30%, and rejects one attached status.";
            case "shared.lastingGeometry":
                // Stored remnants are shown when any exist; otherwise progress toward the
                // threshold is shown, for example "Next remnant: 3 / 5".
                return "Lasting Geometry\n"
                    + (source.lastingGeometryRemnants() > 0
                        ? "Remnants: " + source.lastingGeometryRemnants()
                        : "Next remnant: " + source.lastingGeometryProgress() + " / " + source.lastingGeometryThreshold()) + "\n"
                    + "Expired persistent effects leave remnants. Your next nearby action consumes one for an aftershock.";
            case "triangle.parallaxGateCharge":
                return "Parallax Gate Ready\n"
                    + "Stored charges: " + icon.label + "\n"
                    + "Aim and use the movement-effect binding to place a gate.";
            case "circle.sporeChoir":
                return "Spore Choir\n"
                    + "Choir pulse active\n"
                    + "At 3+ active friendly fields, all fields pulse together with Fungal damage and slow.";
            case "circle.germinationDebt":
                return "Germination Debt\n"
                    + "Seed debt: " + icon.label + "\n"
                    + "Damage dealt inside your fields stores seed debt.\n"
                    + "At full debt, seeds expel from you as projectiles.";
            case "circle.symbioticWard":
                return "Symbiotic Ward\n"
                    + "Living shield active\n"
                    + "Standing in your fields regrows Ripple Shield.\n"
                    + "Taking damage while shielded sheds spores through your fields.";
            case "circle.livingBoundary":
                return "Living Boundary\n"
                    + "Boundary control active\n"
                    + "Enemies crossing your field borders are slowed and knocked outward.";
            case "circle.mycelialMap":
                return "Mycelial Map\n"
                    + "Network: " + icon.label + "\n"
                    + "Spending Color plants Mycelium nodes.\n"
                    + "Nodes pulse Fungal damage and become stronger near other nodes.";
            case "circle.bloomRotation":
                return bloomRotationTooltip(icon.label);
            default:
                return null;
        }
    }

    /**
     * The label must match Growth, Flower or Rot exactly, case-sensitively. Null, blank and any
     * other label fall back to the Seed text.
     */
    private String bloomRotationTooltip(String currentBloomLabel) {
        String label = currentBloomLabel == null || currentBloomLabel.isBlank() ? "Seed" : currentBloomLabel;
        if ("Growth".equals(label)) {
            return "Growth Bloom\n"
                + "Current bloom: Growth\n"
                + "Color spending has advanced the rotation to Growth.\n"
                + "The next Growth pulse reinforces your temporary shield.";
        }
        if ("Flower".equals(label)) {
            return "Flower Bloom\n"
                + "Current bloom: Flower\n"
                + "Color spending has advanced the rotation to Flower.\n"
                + "The next Flower pulse makes your friendly fields release Fungal spores.";
        }
        if ("Rot".equals(label)) {
            return "Rot Bloom\n"
                + "Current bloom: Rot\n"
                + "Color spending has advanced the rotation to Rot.\n"
                + "The next Rot pulse erupts around you with Fungal damage and slow.";
        }
        return "Seed Bloom\n"
            + "Current bloom: Seed\n"
            + "Color spending has advanced the rotation to Seed.\n"
            + "The next Seed pulse restores Color and restarts the ecosystem cycle.";
    }

    /**
     * Frames are converted at 60 per second to one decimal, using the default locale's separator.
     * Zero and negative values read "0.0", and 45 frames (0.75) rounds to "0.8".
     */
    private String seconds(int frames) {
        if (frames <= 0) return "0.0";
        return String.format("%.1f", frames / 60.0);
    }

    /**
     * Negatives are clamped to 0.0 before formatting to one decimal.
     */
    private String format(double value) {
        return String.format("%.1f", Math.max(0.0, value));
    }
}
