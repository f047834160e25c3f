/*
 * Parses an optional --seed argument into a stored seed. When a seed is set, it reseeds the map
 * and encounter generators at the start of a run, prints the seed and records it as a JFR event.
 * configure must run before boardSeed or begin for the seed to take effect; without a seed,
 * boardSeed returns its fallback and begin does nothing.
 */
package dev.branolio.runtime;

import java.nio.charset.StandardCharsets;
import java.util.Random;

import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;

/** Desktop deterministic new-run seed controls. */
public final class ManualRunSeed {
    /**
     * Shared static state; null means no seed was given.
     */
    private static Long configured;

    private ManualRunSeed() {
    }

    public static void configure(String[] args) {
        configured = parse(args);
    }

    public static Long parse(String[] args) {
        Long parsed = null;
        if (args == null) {
            return null;
        }
        // Every occurrence is handled and the last one wins, in either the --seed=value or the
        // --seed value form.
        for (int index = 0; index < args.length; index++) {
            String argument = args[index];
            String value;
            if (argument != null && argument.startsWith("--seed=")) {
                value = argument.substring("--seed=".length());
            } else if ("--seed".equals(argument)) {
                // A trailing --seed with nothing after it is an error, as is a blank value.
                if (++index == args.length) {
                    throw new IllegalArgumentException("--seed requires a value");
                }
                value = args[index];
            } else {
                continue;
            }
            if (value == null || value.isBlank()) {
                throw new IllegalArgumentException("--seed requires a value");
            }
            try {
                parsed = Long.parseLong(value);
            } catch (NumberFormatException ignored) {
                // Non-numeric labels hash to a stable seed with FNV-1a.
                long hash = 0xcbf29ce484222325L;
                for (byte b : value.getBytes(StandardCharsets.UTF_8)) {
                    hash = (hash ^ (b & 0xffL)) * 0x100000001b3L;
                }
                parsed = hash;
            }
        }
        return parsed;
    }

    public static long boardSeed(long fallback) {
        return configured == null ? fallback : configured;
    }

    public static void begin(Random mapRandom, Random encounterRandom) {
        if (configured == null) {
            return;
        }
        mapRandom.setSeed(configured);
        // XOR with a constant gives the encounter generator a seed different from the map
        // generator's.
        encounterRandom.setSeed(configured ^ 0x6a09e667f3bcc909L);
        System.out.println("New desktop run seed: " + configured);
        SeedEvent event = new SeedEvent();
        event.seed = configured;
        event.commit();
    }

    @Name("echoes.ManualRunSeed")
    @Label("Manual new-run seed")
    static final class SeedEvent extends Event {
        public long seed;
    }
}
