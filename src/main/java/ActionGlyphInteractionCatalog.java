/*
 * Builds, from player-owned action recipes, a lookup of which status or control semantics each
 * action's geometry reactors respond to, then pairs up a set of live action states to list every
 * reaction one action's glyphs would trigger on another. fromRecipes runs once to fold each
 * recipe's geometryReactor components into a single ReactionProfile keyed by action id. links then
 * checks every ordered pair of states, testing the source's glyph attachments against the target's
 * profile through reactions and containsSemantic. The profile map is immutable after construction,
 * so one catalog can be queried repeatedly with different state lists.
 */
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Describes reactions between the glyphs attached to one action and the geometry
 * reactors of another action.
 *
 * <p>This catalog describes each possible reaction independently.
 * If both Sunder and Slow are present, both rows are shown.</p>
 */
final class ActionGlyphInteractionCatalog {
    private static final String SUNDER = "status.apply=sunder";
    private static final String SLOW = "status.apply=slow";
    private static final String STUN = "status.apply=stun";
    private static final String VIRAL = "status.apply=viral";
    private static final String KNOCKBACK = "control.knockback=up";

    /**
     * Each flag is read from a geometryReactor parameter; the first five enable a reaction, while
     * damagingExplosion only picks which Sunder description is shown.
     */
    private record ReactionProfile(
        boolean explodeOnSunder,
        boolean controlOnSlow,
        boolean controlOnStun,
        boolean pulseOnViral,
        boolean moveOnKnockback,
        boolean damagingExplosion) {
        static ReactionProfile empty() {
            return new ReactionProfile(false, false, false, false, false, false);
        }

        ReactionProfile merge(ReactionProfile other) {
            return new ReactionProfile(
                explodeOnSunder || other.explodeOnSunder,
                controlOnSlow || other.controlOnSlow,
                controlOnStun || other.controlOnStun,
                pulseOnViral || other.pulseOnViral,
                moveOnKnockback || other.moveOnKnockback,
                damagingExplosion || other.damagingExplosion);
        }

        /**
         * damagingExplosion is left out on purpose: a reactor that only sets explosionDamage, with
         * no reaction flag, is not stored in the catalog.
         */
        boolean hasAnyReaction() {
            return explodeOnSunder
                || controlOnSlow
                || controlOnStun
                || pulseOnViral
                || moveOnKnockback;
        }
    }

    private final Map<String, ReactionProfile> profilesByActionId;

    private ActionGlyphInteractionCatalog(Map<String, ReactionProfile> profilesByActionId) {
        this.profilesByActionId = Map.copyOf(profilesByActionId);
    }

    /**
     * A null recipe list gives an empty catalog, so links later finds no profiles and returns no
     * links.
     */
    static ActionGlyphInteractionCatalog fromRecipes(List<ActionRecipe> recipes) {
        Map<String, ReactionProfile> result = new LinkedHashMap<>();
        if (recipes == null) {
            return new ActionGlyphInteractionCatalog(result);
        }

        for (ActionRecipe recipe : recipes) {
            // Only PLAYER-owned recipes are catalogued; null entries and every other owner type
            // are skipped.
            if (recipe == null || recipe.ownerType != ActionComponentBalanceConfig.OwnerType.PLAYER) {
                continue;
            }
            ReactionProfile profile = ReactionProfile.empty();
            for (ActionComponent component : recipe.components()) {
                if (!"geometryReactor".equals(component.id)) {
                    continue;
                }
                ActionParameters params = component.parameters;
                // Several geometryReactor components on one recipe are combined by OR, so a flag
                // set on any one of them holds for the whole action; explosionDamage counts only
                // when above zero, so 0.0 or a missing value gives false.
                profile = profile.merge(new ReactionProfile(
                    params.booleanValue("explodeOnSunder", false),
                    params.booleanValue("controlOnSlow", false),
                    params.booleanValue("controlOnStun", false),
                    params.booleanValue("pulseOnViral", false),
                    params.booleanValue("moveOnKnockback", false),
                    params.doubleValue("explosionDamage", 0.0D) > 0.0D));
            }
            // If two recipes share an action id, the later qualifying one replaces the earlier
            // profile.
            if (profile.hasAnyReaction()) {
                result.put(recipe.actionId, profile);
            }
        }
        return new ActionGlyphInteractionCatalog(result);
    }

    /**
     * Both directions are tested, so A → B and B → A can each produce a link. The source supplies
     * the glyphs and the target supplies the reactor profile. For example, with a Bolt state
     * carrying a status.apply=sunder glyph and a Wall state whose profile has explodeOnSunder, the
     * pass gives one link, Bolt → Wall, with a Sunder reaction. Fewer than two states can never
     * form a pair.
     */
    List<Link> links(List<ActionState> states) {
        if (states == null || states.size() < 2) {
            return List.of();
        }
        List<Link> links = new ArrayList<>();
        for (ActionState source : states) {
            for (ActionState target : states) {
                // A state is never paired with itself, nor with another state that has the same
                // action id, including two states whose ids were both normalised to "".
                if (source == null || target == null || source == target || source.actionId().equals(target.actionId())) {
                    continue;
                }
                // Targets with no catalogued profile have no reactors, so they are skipped before
                // any attachment is scanned.
                ReactionProfile profile = profilesByActionId.get(target.actionId());
                if (profile == null) {
                    continue;
                }
                List<Reaction> reactions = reactions(source.attachments(), profile);
                if (!reactions.isEmpty()) {
                    links.add(new Link(source, target, reactions));
                }
            }
        }
        return List.copyOf(links);
    }

    List<Link> linksForAction(List<ActionState> states, String actionId) {
        if (actionId == null || actionId.isBlank()) {
            return List.of();
        }
        // Keeps links where the action is either the source or the target, so an action's outgoing
        // and incoming reactions are both returned.
        return links(states).stream()
            .filter(link -> actionId.equals(link.source().actionId()) || actionId.equals(link.target().actionId()))
            .toList();
    }

    /**
     * Checks run in a fixed order (Sunder, Slow, Stun, Viral, Knockback), and each glyph that
     * matches an enabled flag adds its own row independently of the others.
     */
    private static List<Reaction> reactions(List<ActionGlyphAttachment> attachments, ReactionProfile profile) {
        List<Reaction> reactions = new ArrayList<>();
        if (containsSemantic(attachments, SUNDER) && profile.explodeOnSunder) {
            reactions.add(new Reaction("Sunder", profile.damagingExplosion
                ? "active.interaction.sunderExplosion"
                : "active.interaction.sunderShatter"));
        }
        if (containsSemantic(attachments, SLOW) && profile.controlOnSlow) {
            reactions.add(new Reaction("Slow", "active.interaction.slowControl"));
        }
        if (containsSemantic(attachments, STUN) && profile.controlOnStun) {
            reactions.add(new Reaction("Stun", "active.interaction.stunControl"));
        }
        if (containsSemantic(attachments, VIRAL) && profile.pulseOnViral) {
            reactions.add(new Reaction("Viral", "active.interaction.viralPulse"));
        }
        if (containsSemantic(attachments, KNOCKBACK) && profile.moveOnKnockback) {
            reactions.add(new Reaction("Knockback", "active.interaction.knockbackMove"));
        }
        return List.copyOf(reactions);
    }

    private static boolean containsSemantic(List<ActionGlyphAttachment> attachments, String semantic) {
        if (attachments == null) {
            return false;
        }
        for (ActionGlyphAttachment attachment : attachments) {
            for (String value : attachment.semantics()) {
                // Only the attachment side is lower-cased, and the constants are already lower
                // case, so STATUS.APPLY=SUNDER still matches SUNDER.
                if (semantic.equals(value.toLowerCase(Locale.ROOT))) {
                    return true;
                }
            }
        }
        return false;
    }

    record ActionState(String actionId, String displayName, List<ActionGlyphAttachment> attachments) {
        ActionState {
            // actionId is normalised first, so a null displayName falls back to the normalised id
            // and is "" rather than null when both are missing.
            actionId = actionId == null ? "" : actionId;
            displayName = displayName == null ? actionId : displayName;
            attachments = attachments == null ? List.of() : List.copyOf(attachments);
        }
    }

    record Reaction(String glyphName, String descriptionKey) {
        String description() {
            return Text.t(descriptionKey);
        }
    }

    record Link(ActionState source, ActionState target, List<Reaction> reactions) {
        Link {
            reactions = reactions == null ? List.of() : List.copyOf(reactions);
        }

        String directionLabel() {
            return source.displayName() + " → " + target.displayName();
        }
    }
}
