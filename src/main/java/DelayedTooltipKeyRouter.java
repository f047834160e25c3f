/*
 * Builds a string key naming the exact control under the mouse so a delayed tooltip can tell when
 * the hovered target changes. Everything is read through Source, and the code branches on the game
 * state; within each state it hit-tests candidates in a fixed priority order and returns the first
 * match. Bag, stash, equipment and active-skill keys get a ":ctrl" or ":base" suffix from the Ctrl
 * key, so pressing Ctrl yields a new key. A miss inside a handled screen returns an empty string,
 * while a miss in any other state returns null.
 */
import java.awt.Rectangle;
import java.awt.event.InputEvent;

/// Maps the exact control under the pointer to a stable delayed-tooltip identity.
final class DelayedTooltipKeyRouter {
    private DelayedTooltipKeyRouter() {}

    static String key(Source source) {
        if (source.state() == GameState.GEAR) {
            // Computed once for the gear screen; the mod and control keys don't use it, so Ctrl
            // leaves those keys unchanged.
            String detail = detailKey(source);
            int modIndex = source.gearModIndexAt(source.mouseX(), source.mouseY());
            // Mod rows are checked first, so they win over a control, bag slot or equipment slot
            // at the same point.
            if (modIndex >= 0 && modIndex < source.gearModCount()) return "gear:mod:" + modIndex;
            String control = source.gearControlTooltipKey(source.mouseX(), source.mouseY());
            // A non-blank control key is returned exactly as Source gives it, without prefix or
            // suffix.
            if (!control.isBlank()) return control;
            int bagIndex = source.inventoryIndexAt(source.mouseX(), source.mouseY());
            if (bagIndex >= 0 && bagIndex < source.inventorySize())
                return "gear:bag:" + bagIndex + detail;
            int equipmentSlot = source.equipmentSlotAt(source.mouseX(), source.mouseY());
            // A result of -1 from equipmentSlotAt is read as the core slot, and it is keyed only
            // while a core is equipped. Peripheral slots must be in range and occupied.
            if (equipmentSlot == -1 && source.hasEquippedCore()) return "gear:equip:core" + detail;
            if (equipmentSlot >= 0 && equipmentSlot < source.equippedPeripheralCount()
                    && source.hasEquippedPeripheral(equipmentSlot))
                return "gear:equip:" + equipmentSlot + detail;
            return "";
        }
        if (source.state() == GameState.STASH) {
            String detail = detailKey(source);
            int stashBagIndex = source.stashBagIndexAt(source.mouseX(), source.mouseY());
            // The stash bag index is bounded by inventorySize, the same count the gear bag uses,
            // and it is checked before the stash items.
            if (stashBagIndex >= 0 && stashBagIndex < source.inventorySize()) {
                return "stash:bag:" + stashBagIndex + detail;
            }
            int stashIndex = source.stashIndexAt(source.mouseX(), source.mouseY());
            if (stashIndex >= 0 && stashIndex < source.stashSize()) {
                return "stash:item:" + stashIndex + detail;
            }
            return "";
        }
        if (source.state() == GameState.MAPS) {
            int[] chip = source.portalModifierChipAt(source.mouseX(), source.mouseY());
            // A chip is an int pair and both parts go into the key; null means no chip. Maps keys
            // carry no Ctrl suffix and are checked in the order chip, prepared portal, base depth.
            if (chip != null) return "maps:mod:" + chip[0] + ":" + chip[1];
            int preparedIndex = source.preparedPortalIndexAt(source.mouseX(), source.mouseY());
            if (preparedIndex >= 0) return "maps:prepared:" + preparedIndex;
            int depthIndex = source.portalDepthIndexAt(source.mouseX(), source.mouseY());
            if (depthIndex >= 0) return "maps:base:" + depthIndex;
            return "";
        }
        if (source.state() == GameState.ACTIVE_SKILLS) {
            return activeSkillKey(source);
        }
        if (source.state() == GameState.CHARACTER) {
            return characterKey(source);
        }
        // Every other state checks only the HUD color stat, and a miss there returns null rather
        // than an empty string.
        int colorStatIndex = source.hudColorStatIndexAt(source.mouseX(), source.mouseY());
        if (colorStatIndex >= 0) return "hud:color:" + colorStatIndex;
        return null;
    }

    private static String activeSkillKey(Source source) {
        String detail = detailKey(source);
        int mouseX = source.mouseX();
        int mouseY = source.mouseY();
        // Inside the tree panel, the order is board glyph, dash node, four dash upgrade nodes,
        // then skill nodes. A miss inside this panel returns an empty string without checking the
        // modifier panel.
        if (source.activeSkillTreePanelBounds().contains(mouseX, mouseY)) {
            int[] glyph = source.activeBoardGlyphAt(mouseX, mouseY);
            if (glyph != null)
                return "active:boardGlyph:" + glyph[0] + ":" + glyph[1] + detail;
            if (source.dashSkillNodeBounds().contains(mouseX, mouseY))
                return "active:dash" + detail;
            for (int nodeIndex = 0; nodeIndex < 4; nodeIndex++) {
                if (source.dashUpgradeNodeBounds(nodeIndex).contains(mouseX, mouseY))
                    return "active:dashUpgrade:" + nodeIndex + detail;
            }
            for (int nodeIndex = 0; nodeIndex < source.activeSkillCount(); nodeIndex++) {
                if (source.activeSkillTreeNodeBounds(nodeIndex).contains(mouseX, mouseY))
                    return "active:skill:" + nodeIndex + detail;
            }
            return "";
        }
        // Skill modifiers are only hit-tested when no dash upgrade is selected (index -1).
        if (source.selectedDashUpgradeIndex() == -1
                && source.activeSkillModifierPanelBounds().contains(mouseX, mouseY)) {
            // The key includes the selected skill index, so the same modifier slot under different
            // skills gives different keys.
            for (int nodeIndex = 0; nodeIndex < source.selectedActiveSkillModifierCount(); nodeIndex++) {
                if (source.activeSkillModifierBounds(nodeIndex).contains(mouseX, mouseY))
                    return "active:modifier:" + source.selectedActiveSkill()
                            + ":" + nodeIndex + detail;
            }
        }
        return "";
    }

    private static String detailKey(Source source) {
        // Holding Ctrl selects a separate tooltip identity from the base one.
        return (source.inputModifiersEx() & InputEvent.CTRL_DOWN_MASK) != 0 ? ":ctrl" : ":base";
    }

    /**
     * Character keys carry no Ctrl suffix. The order is header core, four primary cards, tag rows,
     * then four sections.
     */
    private static String characterKey(Source source) {
        int mouseX = source.mouseX();
        int mouseY = source.mouseY();
        if (source.characterHeaderCoreHoverBounds().contains(mouseX, mouseY))
            return "character:core";
        for (int cardIndex = 0; cardIndex < 4; cardIndex++) {
            if (source.characterPrimaryCardBounds(cardIndex).contains(mouseX, mouseY))
                return "character:primary:" + cardIndex;
        }
        for (int rowIndex = 0; rowIndex < source.characterTagHoverCount(); rowIndex++) {
            if (source.characterTagHoverBounds(rowIndex).contains(mouseX, mouseY))
                return "character:tag:" + rowIndex;
        }
        for (int sectionIndex = 0; sectionIndex < 4; sectionIndex++) {
            if (source.characterSectionBounds(sectionIndex).contains(mouseX, mouseY))
                return "character:section:" + sectionIndex;
        }
        return "";
    }

    /**
     * Supplies the state, pointer position, modifier flags and hit tests that key reads. key
     * treats a negative index from an "At" method as a miss, except -1 from equipmentSlotAt, and
     * treats a null int array as no hit.
     */
    interface Source {
        GameState state();
        int mouseX();
        int mouseY();
        int inputModifiersEx();
        int gearModIndexAt(int mouseX, int mouseY);
        int gearModCount();
        String gearControlTooltipKey(int mouseX, int mouseY);
        int inventoryIndexAt(int mouseX, int mouseY);
        int inventorySize();
        int equipmentSlotAt(int mouseX, int mouseY);
        boolean hasEquippedCore();
        int equippedPeripheralCount();
        boolean hasEquippedPeripheral(int slot);
        int stashBagIndexAt(int mouseX, int mouseY);
        int stashIndexAt(int mouseX, int mouseY);
        int stashSize();
        int[] portalModifierChipAt(int mouseX, int mouseY);
        int preparedPortalIndexAt(int mouseX, int mouseY);
        int portalDepthIndexAt(int mouseX, int mouseY);
        Rectangle activeSkillTreePanelBounds();
        Rectangle dashSkillNodeBounds();
        Rectangle dashUpgradeNodeBounds(int nodeIndex);
        int activeSkillCount();
        Rectangle activeSkillTreeNodeBounds(int index);
        int selectedDashUpgradeIndex();
        Rectangle activeSkillModifierPanelBounds();
        int selectedActiveSkill();
        int selectedActiveSkillModifierCount();
        Rectangle activeSkillModifierBounds(int index);
        int[] activeBoardGlyphAt(int mouseX, int mouseY);
        Rectangle characterHeaderCoreHoverBounds();
        Rectangle characterPrimaryCardBounds(int index);
        int characterTagHoverCount();
        Rectangle characterTagHoverBounds(int index);
        Rectangle characterSectionBounds(int index);
        int hudColorStatIndexAt(int mouseX, int mouseY);
    }
}
