import java.nio.file.Path;

/**
 * Locates the mix file shared by the music configs (ARR, ARRTEXT, AUTO, FX and BPM lines); each
 * config keeps its own throttle and change detection.
 */
final class MusicMixConfig {
    /**
     * mixPath resolves this name, so renaming it changes the file every music config reads.
     */
    static final String FILE_NAME = "music_mix.txt";

    private MusicMixConfig() {
    }

    /**
     * Never null: with no file found, this points where the file is expected, and callers then
     * see it as missing.
     */
    static Path mixPath() {
        return RuntimeDataPaths.expected(FILE_NAME);
    }
}
