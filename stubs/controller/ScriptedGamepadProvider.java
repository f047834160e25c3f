// STAND-IN (stubs/): a gamepad for machines without one. It is a dev.branolio.input.GameInputProvider
// that reports the presses, releases and stick deflection written in a small script file, named by the
// system property "branolio.gamepad.script". It is not part of the game's jar: compile it against the
// jar and put its folder on the class path beside it (README, "Stand-ins (stubs/)").
//
// Script: one step per line, "<milliseconds since the first poll> <step>", '#' starts a comment:
//   1500 press SOUTH          a control goes down (a StandardGamepad field name or a code >= 10000)
//   1600 release SOUTH        and comes up again
//   2000 move 1 0             left stick deflection x y in [-1, 1] (the analog move)
//   2000 aim 0 -1             right stick deflection
// Steps run in the order of their times; each poll reports the presses and releases that came due (a
// release waits for the next poll when its press came in the same one).

import dev.branolio.input.GameInputProvider;
import dev.branolio.input.StandardGamepad;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public final class ScriptedGamepadProvider implements GameInputProvider {
    private record Step(long atMillis, String verb, int code, double x, double y) {
    }

    private final List<Step> steps = new ArrayList<>();
    private long startedMillis = -1;
    private int next;
    private double moveX, moveY, aimX, aimY;

    public ScriptedGamepadProvider() {
        String script = System.getProperty("branolio.gamepad.script", "");
        if (script.isBlank()) {
            return;
        }
        try {
            for (String line : Files.readAllLines(Path.of(script))) {
                String text = line.replaceAll("#.*", "").trim();
                if (!text.isEmpty()) {
                    steps.add(parse(text.split("\\s+")));
                }
            }
        } catch (IOException | RuntimeException failure) {
            System.err.println("Scripted gamepad: cannot read " + script + ": " + failure.getMessage());
            steps.clear();
            return;
        }
        steps.sort(Comparator.comparingLong(Step::atMillis));
        System.err.println("Scripted gamepad: " + steps.size() + " steps from " + script);
    }

    private static Step parse(String[] words) {
        long at = Long.parseLong(words[0]);
        String verb = words[1].toLowerCase(Locale.ROOT);
        return switch (verb) {
            case "press", "release" -> new Step(at, verb, control(words[2]), 0, 0);
            case "move", "aim" -> new Step(at, verb, 0, Double.parseDouble(words[2]), Double.parseDouble(words[3]));
            default -> throw new IllegalArgumentException("unknown step '" + words[1] + "'");
        };
    }

    private static int control(String name) {
        if (Character.isDigit(name.charAt(0))) {
            return Integer.parseInt(name);
        }
        try {
            return StandardGamepad.class.getField(name.toUpperCase(Locale.ROOT)).getInt(null);
        } catch (ReflectiveOperationException unknown) {
            throw new IllegalArgumentException("unknown control '" + name + "'");
        }
    }

    @Override
    public String name() {
        return "Scripted gamepad (stand-in)";
    }

    @Override
    public boolean connected() {
        return !steps.isEmpty();
    }

    @Override
    public List<ControlEvent> poll() {
        long now = System.currentTimeMillis();
        if (startedMillis < 0) {
            startedMillis = now;
        }
        List<ControlEvent> events = new ArrayList<>();
        while (next < steps.size() && steps.get(next).atMillis() <= now - startedMillis) {
            Step step = steps.get(next);
            if (step.verb().equals("release") && events.stream().anyMatch(e -> e.controlCode() == step.code())) {
                break; // a press and its release in one poll would cancel out: the release waits a poll
            }
            next++;
            switch (step.verb()) {
                case "press" -> events.add(new ControlEvent(step.code(), StandardGamepad.label(step.code()), true,
                        StandardGamepad.menuNavigationKey(step.code())));
                case "release" -> events.add(new ControlEvent(step.code(), StandardGamepad.label(step.code()), false, 0));
                case "move" -> {
                    moveX = step.x();
                    moveY = step.y();
                }
                default -> {
                    aimX = step.x();
                    aimY = step.y();
                }
            }
            System.err.println("Scripted gamepad: " + step.verb() + " "
                    + (step.code() != 0 ? StandardGamepad.label(step.code()) : step.x() + " " + step.y()));
        }
        return events;
    }

    @Override
    public AnalogState analogState() {
        return new AnalogState(moveX, moveY, aimX, aimY);
    }
}
