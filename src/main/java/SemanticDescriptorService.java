/*
 * Turns actions, glyphs, gear, passive effects and shared techniques into SemanticDescriptor
 * values made of tags, mechanic facts, named scalars and source names. Each entry point fills a
 * fresh Builder and calls build. Composite descriptors reuse the single-item ones through
 * Builder.add: a shared technique folds in its passive effect and each unlocked socketed glyph,
 * and aggregate folds any list. Merging keeps tags and sources unique in first-seen order, sums
 * scalars by key and appends every fact.
 */
import dev.branolio.build.BuildTagRegistry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class SemanticDescriptorService {
    private SemanticDescriptorService() {
    }

    /**
     * A null shape or ability yields EMPTY. When the catalog has no player recipe for the pair,
     * the result carries only the tag "Unassigned" and the ability name as its source, with no
     * facts or scalars.
     */
    static SemanticDescriptor forAction(ShapeChoice shape, ActiveSkillBalanceConfig.ActiveSkillId abilityId) {
        if (shape == null || abilityId == null) {
            return SemanticDescriptor.EMPTY;
        }
        ActionRecipe recipe = ActionRecipeCatalogService.playerRecipe(shape, abilityId);
        if (recipe == null) {
            return new SemanticDescriptor(List.of("Unassigned"), List.of(), Map.of(), List.of(abilityId.name()));
        }
        return forRecipe(recipe);
    }

    /**
     * The recipe key becomes the source. Each component adds its type name and its id as tags
     * before addComponentTags derives mechanics from its parameters, so tag order follows
     * component order.
     */
    static SemanticDescriptor forRecipe(ActionRecipe recipe) {
        if (recipe == null) {
            return SemanticDescriptor.EMPTY;
        }
        Builder builder = new Builder();
        builder.source(recipe.key());
        for (ActionComponent component : recipe.components()) {
            builder.tag(component.type.name());
            builder.tag(component.id);
            addComponentTags(builder, component);
        }
        return builder.build();
    }

    /**
     * A catalog entry, when present, is the only tag source. It adds its plain tags, then each
     * semantic's key and value as tags plus a scalar named key.value. That scalar is 1.0 for the
     * values "up" and "add" and 0.5 otherwise, so key "damage" with value "up" adds scalar
     * "damage.up" = 1.0. Glyphs without an entry fall back to ActiveGlyphTagRegistry tags and get
     * no scalars.
     */
    static SemanticDescriptor forGlyph(String glyphId) {
        if (glyphId == null || glyphId.isBlank()) {
            return SemanticDescriptor.EMPTY;
        }
        Builder builder = new Builder();
        builder.source(glyphId);
        ActionGlyphSemanticCatalog.Entry semantic = ActionGlyphSemanticCatalog.entry(glyphId);
        if (semantic != null) {
            for (String tag : semantic.tags()) {
                builder.tag(tag);
            }
            for (ActionGlyphSemanticCatalog.Semantic value : semantic.semantics()) {
                builder.tag(value.key());
                builder.tag(value.value());
                builder.scalar(
                        value.key() + "." + value.value(),
                        value.value().equals("up") || value.value().equals("add") ? 1.0 : 0.5);
            }
        } else {
            for (String tag : ActiveGlyphTagRegistry.tagsFor(glyphId)) {
                builder.tag(tag);
            }
        }
        return builder.build();
    }

    /**
     * The ten stats become scalars only when positive. Cooldown reduction and movement speed are
     * scaled by 100, so a cooldownReduction of 0.15 is stored as Cooldown = 15.0.
     */
    static SemanticDescriptor forGear(GearItem item) {
        if (item == null) {
            return SemanticDescriptor.EMPTY;
        }
        Builder builder = new Builder();
        builder.source(item.name);
        for (String tag : BuildTagService.gearBuildTags(item)) {
            builder.tag(tag);
        }
        for (ChipService.MechanicFact fact : ChipService.gearMechanics(item)) {
            builder.fact(fact);
        }
        addPositiveScalar(builder, "Red", item.red);
        addPositiveScalar(builder, "Green", item.green);
        addPositiveScalar(builder, "Blue", item.blue);
        addPositiveScalar(builder, "Yellow", item.yellow);
        addPositiveScalar(builder, "Shape", item.maxShape);
        addPositiveScalar(builder, "Color", item.maxColor);
        addPositiveScalar(builder, "Physical", item.physical);
        addPositiveScalar(builder, "Magic", item.magic);
        addPositiveScalar(builder, "Cooldown", item.cooldownReduction * 100.0);
        addPositiveScalar(builder, "Movement", item.movementSpeed * 100.0);
        return builder.build();
    }

    /**
     * This never returns EMPTY. A null or blank source is recorded as "Passive", and a null effect
     * reaches the tag registry as an empty string, while effectMechanics receives the raw value.
     */
    static SemanticDescriptor forPassiveEffect(String source, String effect) {
        Builder builder = new Builder();
        builder.source(source == null || source.isBlank() ? "Passive" : source);
        for (String tag : BuildTagRegistry.effectTags(effect == null ? "" : effect)) {
            builder.tag(tag);
        }
        for (ChipService.MechanicFact fact : ChipService.effectMechanics(effect)) {
            builder.fact(fact);
        }
        return builder.build();
    }

    /**
     * The result starts from the passive-effect descriptor for the translated name, then tags the
     * slot mode and "Shared Technique". The effect and every parameter key and value are scanned
     * for status words. A value that parses as a positive number also becomes a scalar under its
     * key, so "radius" -> "2.5" adds radius = 2.5. Unlocked socketed glyphs are merged last.
     */
    static SemanticDescriptor forSharedTechnique(SharedTechniqueCatalog.Profile profile, ActiveSkill loadout) {
        if (profile == null) {
            return SemanticDescriptor.EMPTY;
        }
        Builder builder = new Builder();
        builder.add(forPassiveEffect(Text.t(profile.nameKey()), profile.effect()));
        builder.tag(profile.slotMode() == SharedTechniqueCatalog.SlotMode.ACTIVE ? "Active" : "Passive");
        builder.tag("Shared Technique");
        tagStatus(builder, profile.effect());
        for (Map.Entry<String, String> parameter : profile.parameters().entrySet()) {
            tagStatus(builder, parameter.getKey());
            tagStatus(builder, parameter.getValue());
            // Text values fail to parse, so the exception is swallowed and only the status scan
            // applies to them.
            try {
                double numeric = Double.parseDouble(parameter.getValue());
                if (numeric > 0.0) {
                    builder.scalar(parameter.getKey(), numeric);
                }
            } catch (NumberFormatException ignored) {
            }
        }
        addSocketedGlyphs(builder, loadout);
        builder.source(Text.t(profile.nameKey()));
        return builder.build();
    }

    /**
     * A socket is skipped when its modifier index is negative, falls outside either the modifiers
     * or the unlock array, or points at a locked modifier. Because scalars are summed, the same
     * glyph in two sockets doubles them, for example "damage.up" 1.0 becomes 2.0.
     */
    static void addSocketedGlyphs(Builder builder, ActiveSkill loadout) {
        if (builder == null || loadout == null) {
            return;
        }
        for (int socket = 0; socket < loadout.glyphSocketModifiers.length; socket++) {
            int index = loadout.modifierAtSocket(socket);
            if (index < 0
                    || index >= loadout.modifiers.length
                    || index >= loadout.unlockedModifiers.length
                    || !loadout.unlockedModifiers[index]) {
                continue;
            }
            builder.add(forGlyph(loadout.modifiers[index]));
        }
    }

    /**
     * A null list, an empty list and null elements contribute nothing. In those cases the result
     * is an empty builder's descriptor, not the EMPTY constant.
     */
    static SemanticDescriptor aggregate(List<SemanticDescriptor> descriptors) {
        Builder builder = new Builder();
        if (descriptors != null) {
            for (SemanticDescriptor descriptor : descriptors) {
                builder.add(descriptor);
            }
        }
        return builder.build();
    }

    /**
     * Only melee strikes carry a real damage magnitude. Projectile and field facts use 0.0, and
     * movement and trap components add tags only.
     */
    private static void addComponentTags(Builder builder, ActionComponent component) {
        ActionParameters parameters = component.parameters;
        switch (component.type) {
            case MELEE_STRIKE -> builder.tag("Melee").tag("Area")
                    .fact(ChipService.MechanicType.DAMAGE_HIT, "Damage", parameters.doubleValue("damage", 0.0));
            case PROJECTILE_EMITTER -> builder.tag("Projectile")
                    .fact(ChipService.MechanicType.PROJECTILE, "Projectile", 0.0);
            case FIELD -> builder.tag("Field").tag("Area")
                    .fact(ChipService.MechanicType.AREA_EFFECT, "Area", 0.0);
            case MOVEMENT -> builder.tag("Mobility");
            case STATE -> builder.tag("Passive").tag(parameters.get("effect", component.id));
            case TRAP -> builder.tag("Trap").tag("Area");
            default -> {
            }
        }
        // Each piece goes through tag, which trims it and strips '+', so "Fire, +Burst" gives
        // "Fire" and "Burst". Empty pieces are ignored.
        for (String tag : parameters.get("tags", "").split(",")) {
            builder.tag(tag);
        }
        addParameterFact(builder, parameters, "radius", ChipService.MechanicType.RADIUS, "Radius");
        addParameterFact(builder, parameters, "range", ChipService.MechanicType.RANGE, "Range");
        addParameterFact(builder, parameters, "duration", ChipService.MechanicType.DURATION_SECONDS, "Duration");
        // Either the direct count or its budget variant triggers the tag, and the fact uses the
        // larger of the two. So fork 0 with forkBudget 3 records Fork = 3, and chain and pierce
        // follow the same rule.
        if (parameters.intValue("fork", 0) > 0 || parameters.intValue("forkBudget", 0) > 0) {
            builder.tag("Fork").fact(ChipService.MechanicType.FORK_COUNT, "Fork", Math.max(
                    parameters.intValue("fork", 0), parameters.intValue("forkBudget", 0)));
        }
        if (parameters.intValue("chain", 0) > 0 || parameters.intValue("chainBudget", 0) > 0) {
            builder.tag("Chain").fact(ChipService.MechanicType.CHAIN_COUNT, "Chain", Math.max(
                    parameters.intValue("chain", 0), parameters.intValue("chainBudget", 0)));
        }
        if (parameters.intValue("pierce", 0) > 0 || parameters.intValue("pierceBudget", 0) > 0) {
            builder.tag("Pierce").fact(ChipService.MechanicType.PIERCE_COUNT, "Pierce", Math.max(
                    parameters.intValue("pierce", 0), parameters.intValue("pierceBudget", 0)));
        }
        // Three texts are scanned, so a keyword found in several of them adds one tag but repeated
        // zero-magnitude facts.
        tagStatus(builder, parameters.get("status", ""));
        tagStatus(builder, component.id);
        tagStatus(builder, parameters.get("effect", ""));
        // Either key enables Crit. The magnitude reads critChance, with critChancePerNeedle as its
        // default, times 100, so critChance 0.05 records 5.0.
        if (parameters.doubleValue("critChance", 0.0) > 0.0
                || parameters.doubleValue("critChancePerNeedle", 0.0) > 0.0) {
            builder.tag("Crit").fact(ChipService.MechanicType.CRIT_CHANCE, "Crit",
                    parameters.doubleValue("critChance", parameters.doubleValue("critChancePerNeedle", 0.0)) * 100.0);
        }
    }

    /**
     * Only positive values are recorded, both as a summed scalar under the label and as a fact of
     * the given type.
     */
    private static void addParameterFact(Builder builder, ActionParameters parameters, String key,
            ChipService.MechanicType type, String label) {
        double value = parameters.doubleValue(key, 0.0);
        if (value > 0.0) {
            builder.scalar(label, value).fact(type, label, value);
        }
    }

    /**
     * Matching is a lowercase substring test, so one text can hit several groups and any word
     * containing a keyword also matches. "poison" counts as Viral, "shield" and "absorb" count as
     * Defense, and "leech" yields a SHAPE_RESTORE fact.
     */
    private static void tagStatus(Builder builder, String text) {
        String normal = text == null ? "" : text.toLowerCase();
        if (normal.contains("viral") || normal.contains("poison")) {
            builder.tag("Viral").fact(ChipService.MechanicType.POISON_APPLY, "Viral", 0.0);
        }
        if (normal.contains("sunder")) {
            builder.tag("Sunder").fact(ChipService.MechanicType.SUNDER_APPLY, "Sunder", 0.0);
        }
        if (normal.contains("slow")) {
            builder.tag("Slow").fact(ChipService.MechanicType.SLOW_APPLY, "Slow", 0.0);
        }
        if (normal.contains("mark")) {
            builder.tag("Mark").fact(ChipService.MechanicType.MARK_APPLY, "Mark", 0.0);
        }
        if (normal.contains("leech")) {
            builder.tag("Leech").fact(ChipService.MechanicType.SHAPE_RESTORE, "Leech", 0.0);
        }
        if (normal.contains("guard") || normal.contains("shield") || normal.contains("absorb")) {
            builder.tag("Defense").fact(ChipService.MechanicType.DEFENSE, "Defense", 0.0);
        }
    }

    /**
     * The small threshold excludes zero, negatives and near-zero floating residue.
     */
    private static void addPositiveScalar(Builder builder, String key, double value) {
        if (value > 0.0001) {
            builder.scalar(key, value);
        }
    }

    static final class Builder {
        private final List<String> tags = new ArrayList<>();
        private final List<ChipService.MechanicFact> facts = new ArrayList<>();
        private final Map<String, Double> scalars = new LinkedHashMap<>();
        private final List<String> sources = new ArrayList<>();

        /**
         * Every '+' is removed and the result trimmed. Blank or already-present tags are dropped,
         * and the check is case-sensitive, so "Area" and "area" both stay.
         */
        Builder tag(String tag) {
            String value = tag == null ? "" : tag.replace("+", "").trim();
            if (!value.isBlank() && !tags.contains(value)) {
                tags.add(value);
            }
            return this;
        }

        Builder fact(ChipService.MechanicFact fact) {
            if (fact != null) {
                facts.add(fact);
            }
            return this;
        }

        /**
         * Unlike the other overload, this always appends, so repeated calls give duplicate facts.
         */
        Builder fact(ChipService.MechanicType type, String label, double magnitude) {
            facts.add(new ChipService.MechanicFact(type, label, magnitude, 1));
            return this;
        }

        /**
         * Keys are trimmed and values for the same key are added, so "Radius" 2 then "Radius " 3
         * leaves Radius = 5.
         */
        Builder scalar(String key, double value) {
            if (key != null && !key.isBlank()) {
                scalars.merge(key.trim(), value, Double::sum);
            }
            return this;
        }

        /**
         * Sources stay untrimmed and unique by exact string.
         */
        Builder source(String source) {
            if (source != null && !source.isBlank() && !sources.contains(source)) {
                sources.add(source);
            }
            return this;
        }

        /**
         * Tags, scalars and sources go through the normalizing setters, so merges follow the same
         * rules as direct calls. Facts are appended wholesale.
         */
        Builder add(SemanticDescriptor other) {
            if (other == null) {
                return this;
            }
            for (String tag : other.tags) {
                tag(tag);
            }
            facts.addAll(other.facts);
            for (Map.Entry<String, Double> entry : other.scalars.entrySet()) {
                scalar(entry.getKey(), entry.getValue());
            }
            for (String source : other.sources) {
                source(source);
            }
            return this;
        }

        SemanticDescriptor build() {
            return new SemanticDescriptor(tags, facts, scalars, sources);
        }
    }
}
