/*
 * Counts each pending telegraph down per update and fires it once its windup runs out.
 */
import java.util.Iterator;
import java.util.List;

final class BossTelegraphRuntime {
    interface Source {
        void fire(BossTelegraph telegraph);
    }


    /**
     * Removal comes before firing, and a windup of 1 or less fires without a final tick.
     */
    void update(List<BossTelegraph> telegraphs, Source source) {
        Iterator<BossTelegraph> iterator = telegraphs.iterator();
        while (iterator.hasNext()) {
            BossTelegraph telegraph = iterator.next();
            if (telegraph.windup <= 1) {
                iterator.remove();
                source.fire(telegraph);
            } else {
                telegraph.tick();
            }
        }
    }
}
