/*
 * Derives a repeatable seed and biome for a portal destination. The seed starts from a hash of the
 * board node's uid, or of the stack's destination name when there is no node. Depth and the
 * stack's modifier fingerprint are then mixed in, followed by one final constant. The biome comes
 * from a fixed priority chain, with a random pick from the seed only as the last case. The stack's
 * biome override is also kept as a secondary influence, which blend() combines with the main
 * biome.
 */
import java.util.Random;

record PortalDestinationProfile(long mapSeed, MapBiome biome, MapBiome biomeInfluence)
{
    static PortalDestinationProfile resolve(MapItemStack stack, RecursionBoard.Node destinationNode,
        int depth, boolean randomBiomesEnabled)
    {
        // Depth below 1 is treated as 1 for both the seed and the depth milestones.
        int safeDepth = Math.max(1, depth);
        long base = destinationNode == null
            ? stableStringHash(stack == null ? null : stack.destinationName)
            : stableStringHash(destinationNode.uid);
        base = mix(base ^ safeDepth * 0x9e3779b97f4a7c15L);
        if(stack != null) base = mix(base ^ modifierFingerprint(stack));
        long seed = mix(base ^ 0x4543484f4d41504cL);
        // A zero seed is remapped to 1, so the stored seed is never 0.
        if(seed == 0L) seed = 1L;

        MapBiome destination;
        if(destinationNode != null)
        {
            destination = destinationNode.regionBiome;
        }
        else if(safeDepth % 20 == 0)
        {
            destination = MapBiome.ASHEN_VECTOR;
        }
        else if(safeDepth % 10 == 0)
        {
            destination = MapBiome.PRISM_GALLERY;
        }
        else if(stack != null && stack.biomeOverride != null)
        {
            destination = stack.biomeOverride;
        }
        else if(!randomBiomesEnabled)
        {
            destination = MapBiome.PRISM_GALLERY;
        }
        else
        {
            destination = WorldMapGenerator.chooseMapBiome(new Random(seed), true);
        }

        MapBiome influence = stack == null ? null : stack.biomeOverride;
        // The influence is dropped when it equals the main biome or is ECHO_NEXUS.
        if(influence == destination || influence == MapBiome.ECHO_NEXUS) influence = null;
        return new PortalDestinationProfile(seed, destination, influence);
    }

    String biomeLabel()
    {
        return blend().label();
    }

    BiomeBlendProfile blend()
    {
        return BiomeBlendProfile.of(biome, biomeInfluence);
    }

    private static long modifierFingerprint(MapItemStack stack)
    {
        // A base-31 polynomial over the item type (ordinal + 1, or 0 when null), each modifier
        // count in this fixed order, and the biome override. Reordering the terms changes every
        // seed, and overflow simply wraps.
        long value = stack.type == null ? 0L : stack.type.ordinal() + 1L;
        value = value * 31L + stack.eliteMods;
        value = value * 31L + stack.packMods;
        value = value * 31L + stack.rarityMods;
        value = value * 31L + stack.hazardMods;
        value = value * 31L + stack.sizeMods;
        value = value * 31L + stack.clutterMods;
        value = value * 31L + stack.tesseraMods;
        value = value * 31L + stack.eventMods;
        value = value * 31L + stack.environmentMods;
        value = value * 31L + stack.minibossMods;
        value = value * 31L + (stack.biomeOverride == null ? 0 : stack.biomeOverride.ordinal() + 1);
        return value;
    }

    /**
     * 64-bit FNV-1a over UTF-16 chars. A null string returns the starting offset unchanged.
     */
    private static long stableStringHash(String value)
    {
        long hash = 0xcbf29ce484222325L;
        if(value == null) return hash;
        for(int i = 0; i < value.length(); i++)
            hash = (hash ^ value.charAt(i)) * 0x100000001b3L;
        return hash;
    }

    /**
     * The SplitMix64 finaliser, which spreads each input bit across the whole result.
     */
    private static long mix(long value)
    {
        value = (value ^ (value >>> 30)) * 0xbf58476d1ce4e5b9L;
        value = (value ^ (value >>> 27)) * 0x94d049bb133111ebL;
        return value ^ (value >>> 31);
    }
}
