/*
 * Draws a centered row of boss status icons under the boss bars, each bobbing one pixel out of
 * step with its neighbours inside a pulsing halo, and hands the icon body to the shared status
 * icon renderer.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.List;

/**
 * Draws the boss status row just under the given bars rectangle, using
 * StatusHudRenderer's icons.
 */
final class BossStatusHudRenderer {
    private static final int ICON_SIZE=28;
    private static final int GAP=7;

    void draw(Graphics2D g,Rectangle formBarsRect,List<BossStatusHudService.Entry> statuses,long animationTick,StatusHudRenderer iconRenderer,ShapeChoice shapeChoice){
        if(statuses==null||statuses.isEmpty())return;
        // Three icons need 3*28 plus 2*7, so 98 pixels.
        int totalWidth=statuses.size()*ICON_SIZE+Math.max(0,statuses.size()-1)*GAP;
        int startX=formBarsRect.x+(formBarsRect.width-totalWidth)/2;
        int baseY=formBarsRect.y+formBarsRect.height+8;
        for(int i=0;i<statuses.size();i++){
            BossStatusHudService.Entry entry=statuses.get(i);
            // Each icon's phase is offset by 0.85 so the row ripples, and the rounded sine moves
            // it at most one pixel up or down.
            double phase=animationTick*0.10+i*0.85;
            int y=baseY+(int)Math.round(Math.sin(phase));
            Rectangle iconRect=new Rectangle(startX+i*(ICON_SIZE+GAP),y,ICON_SIZE,ICON_SIZE);
            drawPulse(g,iconRect,entry.color(),phase);
            iconRenderer.drawIcon(g,iconRect,entry.color(),entry.color(),entry.badgeLabel(),
                    "status."+entry.statusId(),entry.remainingFrames(),entry.maxFrames(),shapeChoice);
        }
    }

    private void drawPulse(Graphics2D g,Rectangle rect,Color color,double phase){
        // Alpha swings between 32 and 74 with the same phase as the bob.
        int alpha=32+(int)Math.round((0.5+0.5*Math.sin(phase))*42.0);
        g.setColor(new Color(color.getRed(),color.getGreen(),color.getBlue(),alpha));
        g.setStroke(new BasicStroke(2f));
        g.drawRoundRect(rect.x-2,rect.y-2,rect.width+3,rect.height+3,9,9);
    }
}
