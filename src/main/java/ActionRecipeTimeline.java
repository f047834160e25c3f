/*
 * Compiles an action recipe's ordered components into a list of timeline events sorted by frame.
 * compile walks the components once and keeps a cursor frame plus pending repeat-delay and
 * repeat-pattern settings. Delay and pattern components only store settings and emit meta markers,
 * and telegraphs emit a windup event that usually pushes the cursor forward. Every other component
 * emits one event per repeat. Each emitted component's frames, counts, durations and parameters
 * are recorded by id, so a later component naming it in triggerFrom follows its frames instead of
 * the delay settings. The next component that accepts patterns consumes and resets the pending
 * settings.
 */
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class ActionRecipeTimeline {
    private ActionRecipeTimeline() {
    }

    /**
     * Components must be in recipe order, because a triggerFrom reference only resolves to a
     * component that was processed earlier in this loop.
     */
    static List<Event> compile(ActionRecipe recipe) {
        List<Event> events = new ArrayList<>();
        // Pending repeat-delay settings. The defaults give one repeat at the cursor with no
        // spacing; a delayStagger of -1 means no stagger was given, so repeatStep falls back to
        // delayStep.
        int delayCount = 1;
        boolean explicitDelayCount = false;
        int delayStep = 0;
        int delayFirst = 0;
        int delayStagger = -1;
        int delayJitter = 0;
        String delayOffset = "same";
        // none() has count 0, so no pattern is active until a REPEAT_PATTERN component arrives.
        RepeatPattern pendingPattern = RepeatPattern.none();
        // These maps are keyed by component id and filled after each component is emitted, for use
        // by later triggerFrom lookups; a repeated id overwrites the earlier entry.
        Map<String, List<Integer>> frameRefs = new HashMap<>();
        Map<String, List<Integer>> countRefs = new HashMap<>();
        Map<String, List<Integer>> durationRefs = new HashMap<>();
        Map<String, Map<String, String>> parameterRefs = new HashMap<>();
        // Untriggered events start from the cursor; only blocking telegraphs move it.
        int cursor = 0;
        // A telegraph without its own windup reuses the previous telegraph's windup; the first one
        // falls back to 30 frames.
        int lastTelegraphFrames = 30;
        List<ActionComponent> comps = recipe.components();
        for (int i = 0; i < comps.size(); i++) {
            ActionComponent component = comps.get(i);
            if (component.type == ActionComponentBalanceConfig.ComponentType.REPEAT_DELAY) {
                // An explicit count is tracked apart from its value, because without one a pending
                // pattern's count can be spread across the repeats instead.
                explicitDelayCount = component.parameters.has("count");
                delayCount = explicitDelayCount ? Math.max(1, component.parameters.intValue("count", 1)) : 1;
                delayStep = Math.max(0, component.parameters.intValue("delay", 0));
                // firstDelay defaults to the step only when a stagger is given. For example,
                // delay=10 and stagger=4 with no firstDelay give first=10 and step=4.
                delayFirst = Math.max(0, component.parameters.intValue("firstDelay",
                        component.parameters.has("stagger") ? delayStep : 0));
                delayStagger = component.parameters.has("stagger")
                        ? Math.max(0, component.parameters.intValue("stagger", delayStep))
                        : -1;
                delayJitter = Math.max(0, component.parameters.intValue("jitter", 0));
                delayOffset = component.parameters.get("offset", "same");
                // The marker reports the repeat count that will apply: the explicit count, or else
                // the count of whatever pattern is pending at this point, with a floor of 1.
                events.add(Event.marker(cursor, "TIMING", component,
                        timingSummary(explicitDelayCount ? delayCount : Math.max(1, pendingPattern.count), delayFirst,
                                repeatStep(delayStep, delayStagger), delayJitter, delayOffset)));
                continue;
            }
            if (component.type == ActionComponentBalanceConfig.ComponentType.REPEAT_PATTERN) {
                // A later pattern replaces any pending one; from() forces its count to at least 1,
                // so it is always active.
                pendingPattern = RepeatPattern.from(component);
                events.add(Event.marker(cursor, "PATTERN", component,
                        "repeat pattern count=" + pendingPattern.count + " formation=" + pendingPattern.formation));
                continue;
            }
            if (component.type == ActionComponentBalanceConfig.ComponentType.TELEGRAPH) {
                // The windup is at least 1 frame.
                int windup = Math.max(1, component.parameters.intValue("windup", lastTelegraphFrames));
                lastTelegraphFrames = windup;
                // The payload is the next component that is not a pattern, delay or presentation
                // marker; its size keys fill in any that the telegraph lacks.
                ActionComponent payload = nextPayloadComponent(comps, i + 1);
                // Telegraphs take their count from their own parameters, ignore the pending
                // pattern, and leave the pending delay settings for the payload.
                events.add(new Event(cursor, windup, "TELEGRAPH", component.type.name(), component.id, countFor(component), 0, 1,
                        shapeFor(component), visualFor(component), targetFor(component),
                        telegraphParameters(component, payload)));
                // Only blocking telegraphs move the cursor. Later components start at cursor plus
                // windup, so they wait for this telegraph to end.
                if (telegraphBlocksTimeline(component)) {
                    cursor += windup;
                }
                continue;
            }
            int duration = durationFor(component);
            boolean patternAccepted = acceptsRepeatPattern(component);
            // The pattern spreads over time when a delay supplied step, first delay or stagger but
            // no count. For example, pattern count=3 with delay=5 gives 3 events at cursor, +5 and
            // +10, each with count 1, instead of one event with count 3.
            boolean patternActive = pendingPattern.active() && patternAccepted;
            boolean distributePattern = patternActive && !explicitDelayCount && hasPendingRepeatDelay(delayStep, delayFirst, delayStagger);
            RepeatPattern appliedPattern = patternActive ? pendingPattern : RepeatPattern.none();
            Map<String, String> baseParameters = eventParameters(component, appliedPattern, distributePattern);
            int count = countFor(component, appliedPattern, distributePattern);
            // When triggerFrom names a component already recorded, its frames, counts and
            // durations drive this component; an unrecorded name yields null and the delay
            // settings apply.
            List<Integer> triggerFrames = frameRefs.get(component.parameters.get("triggerFrom", ""));
            List<Integer> triggerCounts = countRefs.get(component.parameters.get("triggerFrom", ""));
            List<Integer> triggerDurations = durationRefs.get(component.parameters.get("triggerFrom", ""));
            Map<String, String> parameters = inheritTriggeredParameters(component, baseParameters,
                    parameterRefs.get(component.parameters.get("triggerFrom", "")));
            // A triggered component gets one repeat per source frame. Otherwise, pattern-accepting
            // components take the spread pattern count or delayCount, and every other type gets
            // exactly 1.
            int repeats = triggerFrames == null ? (patternAccepted ? (distributePattern ? Math.max(1, pendingPattern.count) : delayCount) : 1) : triggerFrames.size();
            // Types that do not accept patterns ignore the delay settings and start at the cursor,
            // and they leave those settings pending for the next accepting component.
            int first = patternAccepted ? delayFirst : 0;
            int step = patternAccepted ? repeatStep(delayStep, delayStagger) : 0;
            int jitter = patternAccepted ? delayJitter : 0;
            String offsetMode = patternAccepted ? delayOffset : "same";
            List<Integer> currentFrames = new ArrayList<>();
            List<Integer> currentCounts = new ArrayList<>();
            for (int repeat = 0; repeat < repeats; repeat++) {
                // Untriggered example: cursor 30, first 10, step 4, jitter 5, repeat 1 gives
                // jitter (37+11) mod 5 = 3, so the frame is 30+10+4+3 = 47. A triggered event
                // starts at the source frame, shifted by the source duration for projectileHit
                // triggers.
                int frame = triggerFrames == null
                        ? cursor + first + repeat * step + deterministicJitter(repeat, jitter)
                        : triggerFrames.get(repeat) + triggeredFrameOffset(component, triggerDurations, repeat);
                String eventLayer = layerFor(component);
                // Repeated events get labels such as "<id>#2/3 offset=same". The offset mode only
                // appears in this label and never changes frames.
                String eventComponentId = repeats > 1
                        ? component.id + "#" + (repeat + 1) + "/" + repeats + repeatedNoteSuffix(triggerFrames, offsetMode, jitter)
                        : component.id;
                // All repeats of one component share the same parameters map instance.
                int eventCount = countForEvent(component, count, repeats, triggerFrames, triggerCounts, repeat, distributePattern);
                events.add(new Event(frame, duration, eventLayer, component.type.name(), eventComponentId, eventCount,
                        repeat, repeats, shapeFor(component), visualFor(component), targetFor(component), parameters));
                currentFrames.add(frame);
                currentCounts.add(eventCount);
            }
            // Results are recorded after all repeats so a later triggerFrom sees the full list;
            // each repeat is given the same duration.
            frameRefs.put(component.id, currentFrames);
            countRefs.put(component.id, currentCounts);
            durationRefs.put(component.id, producedDurations(duration, currentFrames.size()));
            parameterRefs.put(component.id, parameters);
            // Only an accepting component, triggered or not, consumes and clears the pending delay
            // and pattern.
            if (patternAccepted) {
                delayCount = 1;
                explicitDelayCount = false;
                delayStep = 0;
                delayFirst = 0;
                delayStagger = -1;
                delayJitter = 0;
                delayOffset = "same";
                pendingPattern = RepeatPattern.none();
            }
        }
        // List.sort is stable, so events on the same frame keep their emission order, and a marker
        // stays ahead of the component it configures.
        events.sort(Comparator.comparingInt(event -> event.frame));
        return events;
    }

    /**
     * Triggered repeats are tagged " triggerFrom"; other repeats show the offset mode and, when
     * jitter is above zero, the exclusive jitter bound.
     */
    private static String repeatedNoteSuffix(List<Integer> triggerFrames, String delayOffset, int delayJitter) {
        if (triggerFrames != null) {
            return " triggerFrom";
        }
        return " offset=" + delayOffset + (delayJitter > 0 ? " jitter<" + delayJitter : "");
    }

    /**
     * Only projectileHit triggers wait for the source event to end. For example, a source at frame
     * 12 with duration 36 starts this repeat at 48. Missing durations or an index past their end
     * add nothing.
     */
    private static int triggeredFrameOffset(ActionComponent component, List<Integer> triggerDurations, int repeat) {
        if (!"projectileHit".equals(component.parameters.get("trigger", ""))) return 0;
        if (triggerDurations == null || repeat >= triggerDurations.size()) return 0;
        return Math.max(0, triggerDurations.get(repeat));
    }

    /**
     * Builds one duration entry per produced event, so triggered components can index it by
     * repeat.
     */
    private static List<Integer> producedDurations(int duration, int count) {
        List<Integer> durations = new ArrayList<>();
        for (int i = 0; i < count; i++) durations.add(duration);
        return durations;
    }

    /**
     * A stagger of zero or more overrides the plain delay step, and -1 means unset.
     */
    private static int repeatStep(int delayStep, int delayStagger) {
        return delayStagger >= 0 ? delayStagger : delayStep;
    }

    /**
     * A count alone does not count as a delay here. Stagger=0 does, because only the -1 sentinel
     * means unset.
     */
    private static boolean hasPendingRepeatDelay(int delayStep, int delayFirst, int delayStagger) {
        return delayStep > 0 || delayFirst > 0 || delayStagger >= 0;
    }

    /**
     * Telegraphs in castGuide mode run alongside later components; every other mode, including
     * none, blocks the cursor.
     */
    private static boolean telegraphBlocksTimeline(ActionComponent component) {
        return !"castGuide".equals(component.parameters.get("mode", ""));
    }

    /**
     * Gives repeatable pseudo-random offsets in [0, jitter). For example, repeat 0 with jitter 4
     * gives 11 mod 4 = 3; floorMod keeps the result non-negative even if the product overflows.
     */
    private static int deterministicJitter(int repeat, int jitter) {
        if (jitter <= 0) return 0;
        return Math.floorMod(repeat * 37 + 11, jitter);
    }

    private static String timingSummary(int count, int first, int step, int jitter, String offset) {
        return "repeat delay count=" + count
                + " firstDelay=" + first
                + " step=" + step
                + (jitter > 0 ? " jitter<" + jitter : "")
                + " offset=" + offset;
    }

    /**
     * Types not listed here use their enum name as the layer.
     */
    private static String layerFor(ActionComponent component) {
        return switch (component.type) {
            case MELEE_STRIKE -> "HITBOX";
            case PROJECTILE_EMITTER -> "PROJECTILE";
            case FIELD -> "FIELD";
            case MOVEMENT -> "MOVEMENT";
            case SUMMON -> "SUMMON";
            case TRAP -> "TRAP";
            case STATUS_EFFECT -> "STATUS";
            case STATE -> "STATE";
            case PLACEMENT_PATTERN -> "PLACEMENT";
            case PRESENTATION -> "PRESENTATION";
            default -> component.type.name();
        };
    }

    /**
     * Gives the component's own count, at least 1, with no pattern applied.
     */
    private static int countFor(ActionComponent component) {
        return countFor(component, RepeatPattern.none(), false);
    }

    /**
     * Under an active pattern, the pattern's count overrides the component's own count, or each
     * spread event carries 1.
     */
    private static int countFor(ActionComponent component, RepeatPattern pattern, boolean distributePattern) {
        if (pattern.active() && acceptsRepeatPattern(component)) return distributePattern ? 1 : pattern.count;
        return Math.max(1, component.parameters.intValue("count", 1));
    }

    /**
     * Only these five types consume repeat delays and patterns; any other type keeps them pending.
     */
    private static boolean acceptsRepeatPattern(ActionComponent component) {
        return component.type == ActionComponentBalanceConfig.ComponentType.PROJECTILE_EMITTER
                || component.type == ActionComponentBalanceConfig.ComponentType.FIELD
                || component.type == ActionComponentBalanceConfig.ComponentType.MELEE_STRIKE
                || component.type == ActionComponentBalanceConfig.ComponentType.SUMMON
                || component.type == ActionComponentBalanceConfig.ComponentType.TRAP;
    }

    /**
     * Copies the component's parameters and overlays the pattern's values. A NaN double means the
     * pattern left that value unset. When the pattern is not spread over time, the pattern count
     * overwrites the component's own count key.
     */
    private static Map<String, String> eventParameters(ActionComponent component, RepeatPattern pattern, boolean distributePattern) {
        Map<String, String> parameters = new HashMap<>(component.parameters.values());
        if (!pattern.active() || !acceptsRepeatPattern(component)) return parameters;
        parameters.put("patternCount", String.valueOf(pattern.count));
        parameters.put("formation", pattern.formation);
        if (!pattern.countFrom.isBlank()) parameters.put("patternCountFrom", pattern.countFrom);
        if (!Double.isNaN(pattern.spread)) parameters.put("spread", String.valueOf(pattern.spread));
        if (!Double.isNaN(pattern.spacing)) parameters.put("spacing", String.valueOf(pattern.spacing));
        if (!Double.isNaN(pattern.startDistance)) parameters.put("startDistance", String.valueOf(pattern.startDistance));
        if (distributePattern) {
            parameters.put("patternDistributed", "true");
            parameters.put("patternTotal", String.valueOf(pattern.count));
        } else {
            parameters.put("count", String.valueOf(pattern.count));
        }
        return parameters;
    }

    /**
     * The telegraph's own values win because inheritTelegraphSize uses putIfAbsent, and blank
     * payload values are skipped. With no payload, the copy is returned unchanged.
     */
    private static Map<String, String> telegraphParameters(ActionComponent telegraph, ActionComponent payload) {
        HashMap<String, String> parameters = new HashMap<>(telegraph.parameters.values());
        if (payload == null) return parameters;
        inheritTelegraphSize(parameters, payload.parameters.values(), "radius");
        inheritTelegraphSize(parameters, payload.parameters.values(), "radiusElite");
        inheritTelegraphSize(parameters, payload.parameters.values(), "radiusFocused");
        inheritTelegraphSize(parameters, payload.parameters.values(), "length");
        inheritTelegraphSize(parameters, payload.parameters.values(), "lengthElite");
        inheritTelegraphSize(parameters, payload.parameters.values(), "width");
        inheritTelegraphSize(parameters, payload.parameters.values(), "widthElite");
        return parameters;
    }

    private static void inheritTelegraphSize(Map<String, String> target, Map<String, String> source, String key) {
        String value = source.get(key);
        if (value == null || value.isBlank()) return;
        target.putIfAbsent(key, value);
    }

    /**
     * Returns null when only pattern, delay or presentation markers follow the telegraph.
     */
    private static ActionComponent nextPayloadComponent(List<ActionComponent> components, int fromIndex) {
        for (int i = fromIndex; i < components.size(); i++) {
            ActionComponent component = components.get(i);
            if (component.type == ActionComponentBalanceConfig.ComponentType.REPEAT_PATTERN
                    || component.type == ActionComponentBalanceConfig.ComponentType.REPEAT_DELAY
                    || component.type == ActionComponentBalanceConfig.ComponentType.PRESENTATION) {
                continue;
            }
            return component;
        }
        return null;
    }

    /**
     * Only two source modes merge anything. fromSiteVectorStart copies the fall keys under their
     * own names, while projectileImpact copies projectile keys under prefixed names so they never
     * clash with the component's own aim, radius and so on. The component's own values always win,
     * and any other mode returns the given map itself.
     */
    private static Map<String, String> inheritTriggeredParameters(ActionComponent component,
                                                                 Map<String, String> parameters,
                                                                 Map<String, String> source) {
        if (source == null) return parameters;
        if ("fromSiteVectorStart".equals(component.parameters.get("source", ""))) {
            HashMap<String, String> merged = new HashMap<>(parameters);
            copyTriggeredParameter(source, merged, "fallVector", "fallVector");
            copyTriggeredParameter(source, merged, "fallAngle", "fallAngle");
            copyTriggeredParameter(source, merged, "fallAngleJitter", "fallAngleJitter");
            return merged;
        }
        if (!"projectileImpact".equals(component.parameters.get("source", ""))) return parameters;
        HashMap<String, String> merged = new HashMap<>(parameters);
        copyTriggeredParameter(source, merged, "aim", "projectileAim");
        copyTriggeredParameter(source, merged, "motion", "projectileMotion");
        copyTriggeredParameter(source, merged, "range", "projectileRange");
        copyTriggeredParameter(source, merged, "radius", "projectileRadius");
        copyTriggeredParameter(source, merged, "source", "projectileSource");
        copyTriggeredParameter(source, merged, "spawnOffset", "projectileSpawnOffset");
        copyTriggeredParameter(source, merged, "spread", "projectileSpread");
        copyTriggeredParameter(source, merged, "formation", "projectileFormation");
        copyTriggeredParameter(source, merged, "spacing", "projectileSpacing");
        copyTriggeredParameter(source, merged, "patternDistributed", "projectilePatternDistributed");
        copyTriggeredParameter(source, merged, "patternTotal", "projectilePatternTotal");
        copyTriggeredParameter(source, merged, "stopAtTarget", "projectileStopAtTarget");
        copyTriggeredParameter(source, merged, "siteSet", "projectileSiteSet");
        copyTriggeredParameter(source, merged, "siteRef", "projectileSiteRef");
        copyTriggeredParameter(source, merged, "siteRadius", "projectileSiteRadius");
        copyTriggeredParameter(source, merged, "startDistanceScale", "projectileStartDistanceScale");
        return merged;
    }

    private static void copyTriggeredParameter(Map<String, String> source, Map<String, String> target,
                                               String sourceKey, String targetKey) {
        String value = source.get(sourceKey);
        if (value == null || value.isBlank()) return;
        target.putIfAbsent(targetKey, value);
    }

    /**
     * The first matching rule wins: spread patterns give 1. A triggered component with no count of
     * its own and a count of at most 1 takes the source event's count per repeat, so source counts
     * [3,1] give 3 then 1. An untriggered multi-repeat with countFrom gives 1. Any other case
     * gives the computed count.
     */
    private static int countForEvent(ActionComponent component,
                                     int distributedCount,
                                     int repeats,
                                     List<Integer> triggerFrames,
                                     List<Integer> triggerCounts,
                                     int repeat,
                                     boolean distributePattern) {
        if (distributePattern) return 1;
        if (triggerFrames != null
                && distributedCount <= 1
                && !component.parameters.has("count")
                && triggerCounts != null
                && repeat < triggerCounts.size()) {
            return Math.max(1, triggerCounts.get(repeat));
        }
        if (triggerFrames == null && repeats > 1 && component.parameters.has("countFrom")) return 1;
        return distributedCount;
    }

    /**
     * Gives a preview count for a runtime counter used when a pattern has no explicit count;
     * unknown counters preview as 1.
     */
    private static int runtimeCounterPreview(String counterId) {
        return switch (counterId) {
            case "storedProjectiles" -> 3;
            default -> 1;
        };
    }

    /**
     * instant lasts 1 frame and until_hit lasts 240. Otherwise the number is read with a default
     * of 36 for projectile emitters and 1 for other types, and the result is floored at 1.
     */
    private static int durationFor(ActionComponent component) {
        String duration = component.parameters.get("duration", "");
        if ("instant".equals(duration)) return 1;
        if ("until_hit".equals(duration)) return 240;
        return Math.max(1, component.parameters.intValue("duration",
                component.type == ActionComponentBalanceConfig.ComponentType.PROJECTILE_EMITTER ? 36 : 1));
    }

    /**
     * Uses visualShape when no shape is given.
     */
    private static String shapeFor(ActionComponent component) {
        return component.parameters.get("shape", component.parameters.get("visualShape", ""));
    }

    /**
     * Uses the component id as the visual when none is given.
     */
    private static String visualFor(ActionComponent component) {
        return component.parameters.get("visual", component.id);
    }

    private static String targetFor(ActionComponent component) {
        return component.parameters.get("target", "aim");
    }

    /**
     * Holds one pending pattern. Count 0 means inactive, NaN doubles mean unset, and a null or
     * blank formation becomes "fan".
     */
    private static final class RepeatPattern {
        final int count;
        final String countFrom;
        final double spread;
        final double spacing;
        final double startDistance;
        final String formation;

        private RepeatPattern(int count, String countFrom, double spread, double spacing, double startDistance, String formation) {
            this.count = Math.max(0, count);
            this.countFrom = countFrom == null ? "" : countFrom;
            this.spread = spread;
            this.spacing = spacing;
            this.startDistance = startDistance;
            this.formation = formation == null || formation.isBlank() ? "fan" : formation;
        }

        static RepeatPattern none() {
            return new RepeatPattern(0, "", Double.NaN, Double.NaN, Double.NaN, "fan");
        }

        /**
         * Takes the explicit count if given, else the runtime counter preview, and raises the
         * result to at least 1.
         */
        static RepeatPattern from(ActionComponent component) {
            String countFrom = component.parameters.get("countFrom", "");
            int count = component.parameters.has("count")
                    ? component.parameters.intValue("count", 1)
                    : runtimeCounterPreview(countFrom);
            return new RepeatPattern(
                    Math.max(1, count),
                    countFrom,
                    component.parameters.doubleValue("spread", Double.NaN),
                    component.parameters.doubleValue("spacing", Double.NaN),
                    component.parameters.doubleValue("startDistance", Double.NaN),
                    component.parameters.get("formation", "fan")
            );
        }

        boolean active() {
            return count > 0;
        }
    }

    /**
     * Holds one timeline entry; repeatIndex is zero-based, and repeatTotal is raised to at least
     * 1.
     */
    static final class Event {
        final int frame;
        final int duration;
        final String layer;
        final String componentType;
        final String componentId;
        final int count;
        final int repeatIndex;
        final int repeatTotal;
        final String shape;
        final String visual;
        final String target;
        final Map<String, String> parameters;

        Event(int frame, int duration, String layer, String componentType, String componentId,
                      int count, int repeatIndex, int repeatTotal, String shape, String visual,
                      String target, Map<String, String> parameters) {
            this.frame = frame;
            this.duration = duration;
            this.layer = layer;
            this.componentType = componentType;
            this.componentId = componentId;
            this.count = count;
            this.repeatIndex = repeatIndex;
            this.repeatTotal = Math.max(1, repeatTotal);
            this.shape = shape;
            this.visual = visual;
            this.target = target;
            this.parameters = parameters;
        }

        /**
         * Builds a meta event that lasts 1 frame with count 1. The given text becomes the
         * componentId, the component id becomes the visual, and the target is "meta".
         */
        static Event marker(int frame, String layer, ActionComponent component, String id) {
            return new Event(frame, 1, layer, component.type.name(), id, 1, 0, 1, "", component.id, "meta", component.parameters.values());
        }

        String summary() {
            return "f" + frame + " +" + duration + " " + layer + " " + componentType + " " + componentId
                    + " count=" + count
                    + (shape.isBlank() ? "" : " shape=" + shape)
                    + " visual=" + visual
                    + " target=" + target;
        }

        /**
         * Appends the selected parameters in this fixed order after the basic summary, skipping
         * missing or blank ones.
         */
        String semanticSummary() {
            StringBuilder stringbuilder = new StringBuilder(summary());
            appendIfPresent(stringbuilder, "source");
            appendIfPresent(stringbuilder, "aim");
            appendIfPresent(stringbuilder, "effect");
            appendIfPresent(stringbuilder, "behavior");
            appendIfPresent(stringbuilder, "condition");
            appendIfPresent(stringbuilder, "trigger");
            appendIfPresent(stringbuilder, "triggerFrom");
            appendIfPresent(stringbuilder, "activation");
            appendIfPresent(stringbuilder, "formation");
            appendIfPresent(stringbuilder, "presentation");
            appendIfPresent(stringbuilder, "visualPrimitive");
            appendIfPresent(stringbuilder, "material");
            appendIfPresent(stringbuilder, "siteSet");
            appendIfPresent(stringbuilder, "siteRef");
            appendIfPresent(stringbuilder, "targetClamp");
            appendIfPresent(stringbuilder, "spawnOffset");
            appendIfPresent(stringbuilder, "centerDistance");
            appendIfPresent(stringbuilder, "startDistance");
            appendIfPresent(stringbuilder, "spacing");
            appendIfPresent(stringbuilder, "anchorDistance");
            appendIfPresent(stringbuilder, "delayStart");
            appendIfPresent(stringbuilder, "delayStep");
            appendIfPresent(stringbuilder, "setupSource");
            appendIfPresent(stringbuilder, "blockedFallback");
            appendIfPresent(stringbuilder, "lineOfSight");
            appendIfPresent(stringbuilder, "collisionRadius");
            appendIfPresent(stringbuilder, "tick");
            appendIfPresent(stringbuilder, "damage");
            appendIfPresent(stringbuilder, "damageStart");
            appendIfPresent(stringbuilder, "damageStep");
            appendIfPresent(stringbuilder, "damageSeed");
            appendIfPresent(stringbuilder, "damageSpendBase");
            appendIfPresent(stringbuilder, "centerDamage");
            appendIfPresent(stringbuilder, "damageSecondary");
            appendIfPresent(stringbuilder, "durationFocused");
            appendIfPresent(stringbuilder, "radiusFocused");
            appendIfPresent(stringbuilder, "storedDamageScale");
            appendIfPresent(stringbuilder, "braceImpactScale");
            appendIfPresent(stringbuilder, "strength");
            appendIfPresent(stringbuilder, "heal");
            appendIfPresent(stringbuilder, "immediateHeal");
            appendIfPresent(stringbuilder, "chain");
            appendIfPresent(stringbuilder, "chainRange");
            appendIfPresent(stringbuilder, "pierce");
            return stringbuilder.toString();
        }

        private void appendIfPresent(StringBuilder stringbuilder, String key) {
            String text = parameters.get(key);
            if (text == null || text.isBlank()) return;
            stringbuilder.append(" ").append(key).append("=").append(text);
        }

    }
}
