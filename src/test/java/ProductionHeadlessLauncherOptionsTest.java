/*
 * Tests the argument parsing of ProductionHeadlessLauncher. requested decides whether any argument
 * selects headless mode, and options turns "--headless-*=value" arguments into a
 * HeadlessAttemptRunner.Options record. The tests pin the defaults, first-occurrence precedence
 * and lenient enum names. They also pin the exceptions for malformed numbers, out-of-range values
 * and values outside the attempt rules.
 */
import dev.branolio.simulation.AuthoritativeBotController.AiStrength;
import dev.branolio.simulation.AuthoritativeBotController.BotShape;
import dev.branolio.simulation.AuthoritativeBotController.Personality;
import dev.branolio.simulation.HeadlessAttemptRunner;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ProductionHeadlessLauncherOptionsTest {

    @Test
    void missingOptionsFallBackToTheDocumentedDefaults() {
        // Defaults in record order: seed 1, one attempt, a 600,000-tick budget, target depth 10,
        // party size 1, then SQUARE, AVERAGE and SURVIVOR. A bare "--headless" supplies no values.
        assertEquals(new HeadlessAttemptRunner.Options(1L, 1, 600_000L, 10, 1,
                        BotShape.SQUARE, AiStrength.AVERAGE, Personality.SURVIVOR),
                ProductionHeadlessLauncher.options(new String[] {"--headless"}));
    }

    @Test
    void everyOptionIsParsedAndTheFirstRepeatWins() {
        // Covers a negative seed, a shape value padded with spaces in lower case, and a
        // personality in mixed case.
        HeadlessAttemptRunner.Options options = ProductionHeadlessLauncher.options(new String[] {
                "--headless-seed=-7", "--headless-attempts=3", "--headless-max-ticks=20000",
                "--headless-target-depth=2", "--headless-party-size=4", "--headless-shape= triangle ",
                "--headless-strength=expert", "--headless-personality=Vanguard", "--headless-seed=99"});

        // The seed is -7, not 99: a repeated option after the first is ignored.
        assertEquals(new HeadlessAttemptRunner.Options(-7L, 3, 20_000L, 2, 4,
                BotShape.TRIANGLE, AiStrength.EXPERT, Personality.VANGUARD), options);
    }

    @Test
    void headlessModeIsRequestedByAnyHeadlessArgument() {
        // Null entries are skipped, and any argument carrying a "--headless-" option counts.
        assertTrue(ProductionHeadlessLauncher.requested(new String[] {null, "--headless-seed=3"}));
        // "--headlessly" does not count, so a bare "--headless" prefix is not enough. A null array
        // also yields false.
        assertFalse(ProductionHeadlessLauncher.requested(new String[] {"--seed=3", "--headlessly"}));
        assertFalse(ProductionHeadlessLauncher.requested(null));
    }

    @Test
    void malformedValuesAreRejected() {
        assertThrows(NumberFormatException.class,
                () -> ProductionHeadlessLauncher.options(new String[] {"--headless-seed=seven"}));
        IllegalArgumentException range = assertThrows(IllegalArgumentException.class,
                () -> ProductionHeadlessLauncher.options(new String[] {"--headless-attempts=4294967296"}));
        assertTrue(range.getMessage().contains("out of range"));
        // Unknown shape names are refused.
        assertThrows(IllegalArgumentException.class,
                () -> ProductionHeadlessLauncher.options(new String[] {"--headless-shape=HEXAGON"}));
    }

    @Test
    void valuesOutsideTheAttemptRulesAreRejected() {
        // Party size must lie in 1 to 4 and the tick budget must be above 0; both checks fail with
        // these exact messages.
        assertEquals("party size must be between 1 and 4", assertThrows(IllegalArgumentException.class,
                () -> ProductionHeadlessLauncher.options(new String[] {"--headless-party-size=5"})).getMessage());
        assertEquals("tick budget must be positive", assertThrows(IllegalArgumentException.class,
                () -> ProductionHeadlessLauncher.options(new String[] {"--headless-max-ticks=0"})).getMessage());
    }
}
