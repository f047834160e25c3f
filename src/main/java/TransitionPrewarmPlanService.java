/*
 * Queues prewarm tasks into a Source that both supplies the tasks and owns the queue, in a fixed
 * order. One plan is for the current map and one for startup. The clear flag empties the queue
 * first; otherwise tasks are appended after any already queued.
 */
import java.util.List;

final class TransitionPrewarmPlanService {
    interface Source {
        void clear();
        void enqueue(Runnable task);
        Runnable playerGeometryTask();
        List<Runnable> mapContentTasks();
        List<Runnable> bossTasks();
        Runnable feedbackTask();
        Runnable directorTask();
        Runnable worldTask();
        Runnable lightingTask();
        Runnable startupHudTask();
        Runnable persistentUiTask();
        List<Runnable> workspacePanelTasks();
        Runnable currentMapCacheTask();
        boolean inNexus();
    }

    void enqueueCurrentMap(Source source, boolean clear) {
        if (clear) source.clear();
        source.enqueue(source.playerGeometryTask());
        // Map content tasks come before boss tasks, and both come after player geometry, in list
        // order.
        source.mapContentTasks().forEach(source::enqueue);
        source.bossTasks().forEach(source::enqueue);
        source.enqueue(source.feedbackTask());
        source.enqueue(source.directorTask());
        source.enqueue(source.worldTask());
        source.enqueue(source.lightingTask());
    }

    void enqueueStartup(Source source, boolean clear) {
        if (clear) source.clear();
        source.enqueue(source.startupHudTask());
        source.enqueue(source.persistentUiTask());
        source.workspacePanelTasks().forEach(source::enqueue);
        source.enqueue(source.feedbackTask());
        source.enqueue(source.playerGeometryTask());
        // Map cache, world and lighting tasks are queued at startup only when inNexus is true.
        if (source.inNexus()) {
            source.enqueue(source.currentMapCacheTask());
            source.enqueue(source.worldTask());
            source.enqueue(source.lightingTask());
        }
    }
}
