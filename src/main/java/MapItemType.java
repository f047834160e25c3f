/**
 * Lists every map item kind, each tied to a text key prefix. label and description append ".label"
 * or ".description" to that prefix and look the result up through Text, so PORTAL's label reads
 * "mapitem.portal.label". Renaming a prefix requires matching keys in the text tables.
 */
enum MapItemType {
    PORTAL("mapitem.portal"),
    ELITE_MOD("mapitem.elite"),
    PACK_MOD("mapitem.pack"),
    RARITY_MOD("mapitem.rarity"),
    HAZARD_MOD("mapitem.hazard"),
    SIZE_MOD("mapitem.size"),
    CLUTTER_MOD("mapitem.clutter"),
    TESSERA_MOD("mapitem.tessera"),
    EVENT_MOD("mapitem.event"),
    ENVIRONMENT_MOD("mapitem.environment"),
    PRISM_ATTUNEMENT("mapitem.prismAttunement"),
    VERDANT_ATTUNEMENT("mapitem.verdantAttunement"),
    ASHEN_ATTUNEMENT("mapitem.ashenAttunement"),
    GILDED_ATTUNEMENT("mapitem.gildedAttunement"),
    VIOLET_ATTUNEMENT("mapitem.violetAttunement"),
    MINIBOSS_SIGIL("mapitem.minibossSigil"),
    MINIBOSS_COMPONENT("mapitem.minibossComponent");

    final String textKey;

    MapItemType(String textKey) {
        this.textKey = textKey;
    }

    String label() {
        return Text.t(textKey + ".label");
    }

    String description() {
        return Text.t(textKey + ".description");
    }
}
