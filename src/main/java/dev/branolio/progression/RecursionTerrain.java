/*
 * Assigns a biome to each cell from a seed and a format version, with stored per-section edits
 * taking priority. assign maps the level to a section, then uses an edit, the caller's legacy
 * biome in version 0, fixed biomes for sections 0 to 3, or a seeded rotation. Version 1 tiles are
 * cached per cell.
 */
package dev.branolio.progression;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Deterministically versioned recursion terrain.
 *
 * Version 0 keeps the biome supplied by the caller, while version 1
 * assigns a biome to every section of three levels.
 */
public final class RecursionTerrain {
    public static final int CURRENT_VERSION = 1;
    public static final int CELL_WIDTH = 170;
    public static final int CELL_HEIGHT = 150;

    private final long seed;
    private final int version;

    public record Tile(int x, int y, int section, String biomeId, boolean unedited) {}

    private record Cell(int x, int y) {}

    private final Map<Cell,Tile> cells=new HashMap<>();
    private final Map<Integer,String>edits=new TreeMap<>();

    public Map<Integer,String>edits(){return Map.copyOf(edits);}
    /**
     * Only sections 2 to 1366 with VERDANT_MOSAIC are accepted; the edit also rewrites every
     * cached tile of that section.
     */
    public void restoreEdit(int section,String biome){
        if(section<2||section>1366||!"VERDANT_MOSAIC".equals(biome))throw new IllegalArgumentException("Invalid terrain edit");
        edits.put(section,biome);
        cells.replaceAll((c,t)->t.section()==section?new Tile(t.x(),t.y(),section,biome,false):t);
    }
    public Tile edited(Tile t){String b=edits.get(t.section());return b==null?t:new Tile(t.x(),t.y(),t.section(),b,false);}
    public RecursionTerrain(long seed,int version) {
        if (version < 0 || version > CURRENT_VERSION) {
            throw new IllegalArgumentException("Unsupported recursion terrain version: " + version);
        }
        this.seed = seed;
        this.version = version;
    }

    public int version() { return version; }

    public Tile assign(int x,int y,int level,String legacyBiome) {
        // Levels 1-3 form section 0, levels 4-6 section 1, and so on.
        int section = Math.floorDiv(Math.max(1, level) - 1, 3);
        // Edited and version 0 tiles return before the cell cache, so they are never stored or
        // checked for conflicts.
        if(edits.containsKey(section))return new Tile(x,y,section,edits.get(section),false);
        if (version == 0) return new Tile(x, y, section, legacyBiome, false);
        // Sections 0, 2 and 3 become PRISM_GALLERY, the only tiles marked unedited; level 7 gives
        // floorDiv(6, 3) = 2, a gallery section.
        boolean gallery=section<=3&&section!=1;
        String biome=gallery?"PRISM_GALLERY":section==1?"VERDANT_MOSAIC":biomeForSection(section);
        Tile tile=new Tile(x,y,section,biome,gallery);
        // A cell keeps its first tile, and a later different tile for the same cell throws rather
        // than replacing it.
        Tile existing=cells.putIfAbsent(new Cell(x,y),tile);
        if(existing!=null&&!existing.equals(tile))throw new IllegalStateException("Conflicting recursion terrain cell");
        return existing==null?tile:existing;
    }

    private String biomeForSection(int section) {
        final String[] IDS = {
                "PRISM_GALLERY", "VERDANT_MOSAIC", "ASHEN_VECTOR", "GILDED_FRACTAL", "VIOLET_DEPTHS"
        };
        // A seed-derived start and a step of 1 to 4 over five ids visit every id once per five
        // sections. With start 3 and step 2, section 4 gets index (3 + 8) mod 5 = 1.
        int start = Math.floorMod((int) mix(seed ^ 0x42494f4d45524547L), IDS.length);
        int step = 1 + Math.floorMod((int) (mix(seed ^ 0x524547494f4e4d41L) >>> 17), IDS.length - 1);
        int index = Math.floorMod(start + section * step, IDS.length);
        return IDS[index];
    }

    private static long mix(long value) {
        long bits = value;
        bits = (bits ^ (bits >>> 30)) * -4658895280553007687L;
        bits = (bits ^ (bits >>> 27)) * -7723592293110705685L;
        return bits ^ (bits >>> 31);
    }
}
