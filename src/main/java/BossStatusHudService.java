/*
 * Turns a boss's viral counter and its timed status collection into an immutable list of display
 * entries: viral first, then each recognised timed status in snapshot order.
 */
import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

/** Builds the boss status display entries. */
final class BossStatusHudService {
    record Entry(String statusId,String syntaxLabel,String badgeLabel,Color color,int remainingFrames,int maxFrames){}

    private record Style(String syntaxLabel,Color color){}

    List<Entry> activeStatuses(Boss boss){
        if(boss==null)return List.of();
        List<Entry> entries=new ArrayList<>(4);
        // Viral shows only while it has both stacks and time left; max frames is floored at 1.
        if(boss.viralStatus.stacks>0&&boss.viralStatus.duration>0){
            entries.add(new Entry("viral","V",String.valueOf(boss.viralStatus.stacks),
                    new Color(126,232,118),boss.viralStatus.duration,Math.max(1,boss.viralStatus.maxDuration)));
        }
        for(TimedStatusCollection.Snapshot snapshot:boss.statuses.snapshots()){
            Style style=style(snapshot.statusId());
            // Statuses with no style here are left off the HUD.
            if(style==null)continue;
            // A single stack shows no badge.
            String badge=snapshot.stacks()>1?String.valueOf(snapshot.stacks()):"";
            entries.add(new Entry(snapshot.statusId(),style.syntaxLabel(),badge,style.color(),
                    snapshot.remainingFrames(),snapshot.maxFrames()));
        }
        return List.copyOf(entries);
    }

    private Style style(String id){
        return switch(id){
            case "slow"->new Style("S",new Color(111,224,255));
            case "sunder"->new Style("U",new Color(255,142,116));
            case "mark"->new Style("M",new Color(190,150,255));
            case "stun"->new Style("!",new Color(247,205,92));
            default->null;
        };
    }
}
