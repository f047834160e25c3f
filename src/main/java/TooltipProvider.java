/**
 * Picks the single tooltip text for whatever is under the pointer by asking a Source for
 * candidates in a fixed priority order per game state. The first non-null candidate wins and later
 * ones are never queried. The result is null when nothing matches or the state has no tooltip
 * block.
 */
final class TooltipProvider {
    private TooltipProvider() {
    }

    static String currentTooltip(Source source) {
        // On the playing screen, event HUD, colored HUD stats, debuffs and buffs outrank point
        // pips, XP, dash, resource orbs, protection, minions and skill slots, so overlapping hover
        // areas resolve in this order.
        if (source.state() == GameState.PLAYING) {
            String eventTooltip = source.hoveredEventHudTooltip();
            if (eventTooltip != null) {
                return eventTooltip;
            }
            String hudTooltip = source.hoveredHudColorStatTooltip();
            if (hudTooltip != null) {
                return hudTooltip;
            }
            String debuffTooltip = source.hoveredDebuffTooltip();
            if (debuffTooltip != null) {
                return debuffTooltip;
            }
            String buffTooltip = source.hoveredBuffTooltip();
            if (buffTooltip != null) {
                return buffTooltip;
            }
            String pointTooltip = source.hoveredPointPipTooltip();
            if (pointTooltip != null) {
                return pointTooltip;
            }
            String xpTooltip = source.hoveredXpTooltip();
            if (xpTooltip != null) {
                return xpTooltip;
            }
            // A hovered dash slot ends the search and returns dashTooltip as is, even null, so
            // resource, protection, minion and skill tooltips are not consulted.
            if (source.isDashSlotHovered()) {
                return source.dashTooltip();
            }
            String resourceTooltip = source.hoveredResourceOrbTooltip();
            if (resourceTooltip != null) {
                return resourceTooltip;
            }
            String protectionTooltip = source.hoveredProtectionTooltip();
            if (protectionTooltip != null) {
                return protectionTooltip;
            }
            String minionTooltip = source.hoveredMinionTooltip();
            if (minionTooltip != null) {
                return minionTooltip;
            }
            // The skill slot tooltip is only queried when the gate allows it. Otherwise the
            // playing block can end without a result.
            if (source.canShowSkillSlotTooltip()) {
                String skillTooltip = source.hoveredSkillSlotTooltip();
                if (skillTooltip != null) {
                    return skillTooltip;
                }
            }
        }
        // When the playing block finds nothing, the state tests below do not match PLAYING, so the
        // method falls through to null.
        if (source.state() == GameState.GEAR) {
            String modTooltip = source.hoveredGearModTooltip();
            if (modTooltip != null) {
                return modTooltip;
            }
            String controlTooltip = source.hoveredGearControlTooltip();
            if (controlTooltip != null) {
                return controlTooltip;
            }
            String inventoryTooltip = source.hoveredInventoryGearTooltip();
            if (inventoryTooltip != null) {
                return inventoryTooltip;
            }
        }
        if (source.state() == GameState.STASH) {
            String stashTooltip = source.hoveredStashGearTooltip();
            if (stashTooltip != null) {
                return stashTooltip;
            }
        }
        if (source.state() == GameState.NEXUS_CRAFTING) {
            String craftingTooltip = source.hoveredNexusCraftingTooltip();
            if (craftingTooltip != null) {
                return craftingTooltip;
            }
        }
        if (source.state() == GameState.MAPS) {
            String mapTooltip = source.hoveredMapItemTooltip();
            if (mapTooltip != null) {
                return mapTooltip;
            }
        }
        if (source.state() == GameState.ACTIVE_SKILLS) {
            String tooltip = source.hoveredActiveSkillTooltip();
            if (tooltip != null) {
                return tooltip;
            }
        }
        if (source.state() == GameState.CHARACTER) {
            String statTooltip = source.hoveredCharacterStatTooltip();
            if (statTooltip != null) {
                return statTooltip;
            }
        }
        if (source.state() == GameState.SKILLS) {
            // The skills and options screens return the Source value directly, null included, and
            // stop there.
            return source.hoveredPassiveNodeTooltip();
        }
        if (source.state() == GameState.OPTIONS) {
            return source.hoveredOptionsTooltip();
        }
        return null;
    }

    /**
     * Supplies the current state and each hover lookup. Each String method returns null when it
     * has nothing to show.
     */
    interface Source {
        GameState state();

        String hoveredEventHudTooltip();

        String hoveredHudColorStatTooltip();

        String hoveredDebuffTooltip();

        String hoveredBuffTooltip();

        String hoveredPointPipTooltip();

        String hoveredXpTooltip();

        String hoveredResourceOrbTooltip();

        String hoveredProtectionTooltip();

        /**
         * Defaults to null, so implementations without minions need not override it and the minion
         * check never wins.
         */
        default String hoveredMinionTooltip() {
            return null;
        }

        boolean isDashSlotHovered();

        String dashTooltip();

        boolean canShowSkillSlotTooltip();

        String hoveredSkillSlotTooltip();

        String hoveredGearModTooltip();

        String hoveredGearControlTooltip();

        String hoveredInventoryGearTooltip();

        String hoveredStashGearTooltip();

        String hoveredNexusCraftingTooltip();

        String hoveredMapItemTooltip();

        String hoveredActiveSkillTooltip();

        String hoveredCharacterStatTooltip();

        String hoveredPassiveNodeTooltip();

        String hoveredOptionsTooltip();
    }
}
