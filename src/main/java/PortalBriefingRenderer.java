/*
 * Draws a portal briefing card under one alpha composite: a translucent dark rounded panel, a
 * colour-identity texture and frame, an accent stripe and border, fixed-position text lines, and a
 * single row of modifier chips. The card's texture depends on which of risk, reward and modifiers
 * are present. drawIdentity turns those three facts into a colour list through identities() and
 * passes it to ShapeColorUiGrammar. The composite in place before the call is restored at the end.
 */
import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.List;

final class PortalBriefingRenderer
{
    /**
     * Shared immutable lists, so identities() hands back the same instance each time instead of
     * building a new list. BLUE always comes first, and the other colours follow in risk, reward,
     * mutation order.
     */
    private static final List<ShapeColorUiGrammar.ColorIdentity> TRAVERSAL =
        List.of(ShapeColorUiGrammar.ColorIdentity.BLUE);
    private static final List<ShapeColorUiGrammar.ColorIdentity> TRAVERSAL_RISK =
        List.of(ShapeColorUiGrammar.ColorIdentity.BLUE, ShapeColorUiGrammar.ColorIdentity.RED);
    private static final List<ShapeColorUiGrammar.ColorIdentity> TRAVERSAL_REWARD =
        List.of(ShapeColorUiGrammar.ColorIdentity.BLUE, ShapeColorUiGrammar.ColorIdentity.GREEN);
    private static final List<ShapeColorUiGrammar.ColorIdentity> TRAVERSAL_MUTATION =
        List.of(ShapeColorUiGrammar.ColorIdentity.BLUE, ShapeColorUiGrammar.ColorIdentity.YELLOW);
    private static final List<ShapeColorUiGrammar.ColorIdentity> TRAVERSAL_RISK_REWARD =
        List.of(ShapeColorUiGrammar.ColorIdentity.BLUE, ShapeColorUiGrammar.ColorIdentity.RED, ShapeColorUiGrammar.ColorIdentity.GREEN);
    private static final List<ShapeColorUiGrammar.ColorIdentity> TRAVERSAL_RISK_MUTATION =
        List.of(ShapeColorUiGrammar.ColorIdentity.BLUE, ShapeColorUiGrammar.ColorIdentity.RED, ShapeColorUiGrammar.ColorIdentity.YELLOW);
    private static final List<ShapeColorUiGrammar.ColorIdentity> TRAVERSAL_REWARD_MUTATION =
        List.of(ShapeColorUiGrammar.ColorIdentity.BLUE, ShapeColorUiGrammar.ColorIdentity.GREEN, ShapeColorUiGrammar.ColorIdentity.YELLOW);

    void draw(Graphics2D g, Rectangle r, PortalBriefing brief, Color accent, double alpha, ShapeChoice shape)
    {
        // Nothing is drawn when any of these is missing or alpha is zero or negative. Shape is not
        // checked and is passed on as given.
        if(g == null || r == null || brief == null || accent == null || alpha <= 0.0)
            return;
        // Saved here and put back at the end of draw, so the fade applies only to this card.
        Composite oldComposite = g.getComposite();
        // Alpha is clamped to 0..1 because AlphaComposite.derive rejects values outside that
        // range. For example, 1.4 becomes 1.0, and every later fill and string is faded by that
        // amount.
        g.setComposite(AlphaComposite.SrcOver.derive((float) Math.max(0.0, Math.min(1.0, alpha))));
        g.setColor(new Color(3, 6, 11, 226));
        g.fillRoundRect(r.x, r.y, r.width, r.height, 8, 8);
        // The texture is inset 3 px on each side so it stays inside the 2 px border. Risk and
        // reward are passed raw and only tested for > 0. A strength of 46 gives a frame alpha of
        // min(160, 92) = 92.
        drawIdentity(g, new Rectangle(r.x + 3, r.y + 3, r.width - 6, r.height - 6),
            shape, brief.risk(), brief.reward(), !brief.modifiers().isEmpty(), 46);
        // Left accent stripe, 8 px wide, is drawn at low alpha (58) over the texture. The border
        // is drawn at 182.
        g.setColor(new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), 58));
        g.fillRoundRect(r.x, r.y, 8, r.height, 8, 8);
        g.setColor(new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), 182));
        g.setStroke(new BasicStroke(2f));
        g.drawRoundRect(r.x, r.y, r.width, r.height, 8, 8);
        // The text column starts 20 px in, clear of the 8 px stripe.
        int x = r.x + 20;
        g.setFont(new Font("Arial", Font.BOLD, 16));
        g.setColor(new Color(245, 248, 252));
        g.drawString(brief.destination(), x, r.y + 25);
        g.setFont(new Font("Arial", Font.BOLD, 11));
        g.setColor(new Color(247, 205, 92));
        // Right-side labels use fixed offsets from the right edge and are not measured. Depth sits
        // 82 px in, risk 242 px and reward 122 px in, and the two tiers share the objective's
        // baseline.
        g.drawString(Text.f("portal.briefing.depth", brief.depth()), r.x + r.width - 82, r.y + 24);
        g.setFont(new Font("Arial", Font.BOLD, 12));
        g.setColor(new Color(203, 216, 229));
        g.drawString(brief.objective(), x, r.y + 49);
        g.setColor(new Color(150, 168, 186));
        g.drawString(brief.rankTarget(), x, r.y + 70);
        g.setColor(new Color(255, 142, 116));
        g.drawString(Text.f("portal.briefing.riskTier", EncounterBriefingService.riskTier(brief.risk()), brief.risk()),
            r.x + r.width - 242, r.y + 49);
        g.setColor(new Color(132, 231, 188));
        g.drawString(Text.f("portal.briefing.rewardTier", EncounterBriefingService.rewardTier(brief.reward()), brief.reward()),
            r.x + r.width - 122, r.y + 49);

        // Chips start under the rank-target line, in the text column, and are 22 px tall.
        int chipX = x;
        int chipY = r.y + 82;
        if(brief.modifiers().isEmpty())
        {
            g.setFont(new Font("Arial", Font.PLAIN, 11));
            g.setColor(new Color(128, 145, 162));
            g.drawString(Text.t("portal.briefing.noModifiers"), chipX, chipY + 14);
        }
        else
        {
            g.setFont(new Font("Arial", Font.BOLD, 10));
            for(PortalBriefing.Modifier mod : brief.modifiers())
            {
                // The 18 px added to the text width gives 9 px of padding on each side, which
                // matches the text drawn at chipX + 9.
                String text = mod.label() + " +" + mod.value();
                int width = g.getFontMetrics().stringWidth(text) + 18;
                // Chips never wrap: the loop stops at the first chip that would pass 18 px short
                // of the right edge, and the remaining modifiers are not shown. With r.x = 0 and
                // width = 400, a chip ending past 382 ends the row.
                if(chipX + width > r.x + r.width - 18) break;
                // A modifier with no colour of its own uses the card accent.
                Color color = mod.color() == null ? accent : mod.color();
                g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 32));
                g.fillRoundRect(chipX, chipY, width, 22, 6, 6);
                // The texture is inset 2 px inside the 22 px chip, which leaves 18 px. Its
                // identity comes from the chip's colour, not from the card's risk and reward.
                ShapeColorUiGrammar.drawTexture(g, new Rectangle(chipX + 2, chipY + 2, width - 4, 18),
                    shape, ShapeColorUiGrammar.identityForColor(color), 48);
                g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 148));
                g.drawRoundRect(chipX, chipY, width, 22, 6, 6);
                g.setColor(new Color(218, 228, 238));
                g.drawString(text, chipX + 9, chipY + 15);
                // Advances past this chip plus a 7 px gap.
                chipX += width + 7;
            }
        }
        g.setComposite(oldComposite);
    }

    void drawIdentity(Graphics2D g, Rectangle rectangle, ShapeChoice shape,
        int risk, int reward, boolean modifiers, int textureStrength)
    {
        // Only the sign matters: any positive risk or reward switches its colour on.
        List<ShapeColorUiGrammar.ColorIdentity> identity = identities(risk > 0, reward > 0, modifiers);
        ShapeColorUiGrammar.drawTexture(g, rectangle, shape, identity, textureStrength);
        // Frame alpha is twice the texture strength, capped at 160. For example, 46 gives 92 and
        // 90 gives 160.
        ShapeColorUiGrammar.drawFrame(g, rectangle, shape, identity,
            ShapeColorUiGrammar.ColorIdentity.BLUE.color, Math.min(160, textureStrength * 2));
    }

    /**
     * Checks combinations from most to fewest flags, so the first match wins. For example, risk
     * and modifiers without reward gives BLUE, RED, YELLOW. All three flags defer to
     * ShapeColorUiGrammar.allColors().
     */
    private List<ShapeColorUiGrammar.ColorIdentity> identities(boolean risk, boolean reward, boolean modifiers)
    {
        if(risk && reward && modifiers) return ShapeColorUiGrammar.allColors();
        if(risk && reward) return TRAVERSAL_RISK_REWARD;
        if(risk && modifiers) return TRAVERSAL_RISK_MUTATION;
        if(reward && modifiers) return TRAVERSAL_REWARD_MUTATION;
        if(risk) return TRAVERSAL_RISK;
        if(reward) return TRAVERSAL_REWARD;
        if(modifiers) return TRAVERSAL_MUTATION;
        return TRAVERSAL;
    }
}
