/**
 * Contexts that config lines select by exact constant name, each with a label.
 */
enum MusicContext {
    AUTO("Auto"),
    MENU("Menu"),
    NEXUS("Nexus"),
    GAME("Game"),
    DANGER("Danger"),
    BOSS("Boss");

    final String label;

    MusicContext(String label) {
        this.label = label;
    }
}
