/*
 * Runs one frame in fixed order and records each phase's elapsed nanoseconds under a `tick.*`
 * label. The order is `beginTickFrame`, at most one state-specific update chosen by the execution
 * policy and then by `GameState`, shared systems, inactive visuals when the simulation did not
 * advance, and `finishTickFrame`. The result comes from the playing update, or is `ADVANCED` when
 * that update did not run.
 */
import dev.branolio.lifecycle.SessionExecutionPolicy;
import dev.branolio.simulation.SimulationStepResult;

final class GameLoopOrchestrator {
	interface Context {
		GameState state();

		/**
		 * The default execution policy is derived from the state and this flag.
		 */
		default boolean gameplayPaused() {
			return false;
		}

		default SessionExecutionPolicy executionPolicy() {
			return GameStateController.executionPolicy(state(), gameplayPaused(), false);
		}

		void beginTickFrame();

		SimulationStepResult updatePlayingFrame();

		void updateMapTransitionFrame();

		void updateGameStartTransitionFrame();

		void updateDyingFrame();

		void updateSharedFrameSystems();

		void updateInactiveVisualFrame();

		void finishTickFrame(long frameStartedNanos);

		void recordFlowPhase(String phase, long nanos);
	}

	SimulationStepResult tick(Context context) {
		// Taken before `beginTickFrame` so that `finishTickFrame` receives the start time of the
		// whole frame.
		long frameStartedNanos = System.nanoTime();
		long phaseStarted = System.nanoTime();
		context.beginTickFrame();
		context.recordFlowPhase("tick.begin", System.nanoTime() - phaseStarted);
		GameState state = context.state();
		SessionExecutionPolicy executionPolicy = context.executionPolicy();
		// Returned unchanged for every frame that does not run `updatePlayingFrame`.
		SimulationStepResult simulationStepResult = SimulationStepResult.ADVANCED;
		// An advancing policy takes precedence over the state checks below.
		if (executionPolicy.advancesSimulation()) {
			phaseStarted = System.nanoTime();
			simulationStepResult = context.updatePlayingFrame();
			context.recordFlowPhase("tick.playing", System.nanoTime() - phaseStarted);
		} else if (state == GameState.PLAYING) {
			// A playing state that is not advancing records a zero-length marker and runs no
			// update.
			context.recordFlowPhase("tick.playing.tutorialPause", 0L);
		} else if (state == GameState.MAP_TRANSITION) {
			phaseStarted = System.nanoTime();
			context.updateMapTransitionFrame();
			context.recordFlowPhase("tick.mapTransition", System.nanoTime() - phaseStarted);
		} else if (state == GameState.GAME_START_TRANSITION) {
			phaseStarted = System.nanoTime();
			context.updateGameStartTransitionFrame();
			context.recordFlowPhase("tick.startTransition", System.nanoTime() - phaseStarted);
		} else if (state == GameState.DYING) {
			phaseStarted = System.nanoTime();
			context.updateDyingFrame();
			context.recordFlowPhase("tick.dying", System.nanoTime() - phaseStarted);
		}

		// Shared systems run every frame, whatever the state or policy.
		phaseStarted = System.nanoTime();
		context.updateSharedFrameSystems();
		context.recordFlowPhase("tick.shared", System.nanoTime() - phaseStarted);
		// Inactive visuals run only on non-advancing frames, after the shared systems.
		if (!executionPolicy.advancesSimulation()) {
			phaseStarted = System.nanoTime();
			context.updateInactiveVisualFrame();
			context.recordFlowPhase("tick.inactiveVisuals", System.nanoTime() - phaseStarted);
		}

		phaseStarted = System.nanoTime();
		context.finishTickFrame(frameStartedNanos);
		context.recordFlowPhase("tick.finish", System.nanoTime() - phaseStarted);
		return simulationStepResult;
	}
}
