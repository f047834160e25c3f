/** Text burst with a lifetime; the two-argument form is a level-up burst. */
class LevelBurst {
    final double x, y;
    final int maxLife;
    final String label;
    final boolean major;
    int life;

    /**
     * Level-up default: labelled, major, lasting 72 ticks.
     */
    LevelBurst(double x, double y) {
        this(x, y, "LEVEL UP", true, 72);
    }

    LevelBurst(double x, double y, String label, boolean major, int maxLife) {
        this.x = x;
        this.y = y;
        this.label = label;
        this.major = major;
        this.maxLife = maxLife;
        // life counts down from maxLife.
        this.life = maxLife;
    }
}
