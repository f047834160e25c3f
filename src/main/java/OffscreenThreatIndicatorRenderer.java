/*
 * Draws arrows on the screen border that point toward threats outside the view.
 * collectTelegraphThreats turns near-ready enemy telegraphs whose area or caster is hidden into
 * Targets, adding at most three. The camera offset is subtracted, so each target's coordinates
 * share the screen space that draw receives for the player. marker casts a ray from the player
 * toward each target and stops at a rectangle inset from the screen edges. draw renders up to
 * three markers through drawMarker.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.util.List;
import java.util.Set;

final class OffscreenThreatIndicatorRenderer {
    /**
     * imminent makes the arrow thicker, pulsing and dotted. A null colour or a blank label is
     * handled at draw time.
     */
    record Target(double screenX,double screenY,Color color,boolean imminent,String label){}
    /**
     * angle is in radians, from atan2 of the direction from the centre to the target, so 0 points
     * right.
     */
    record Marker(int x,int y,double angle){}
    interface Visibility{boolean visible(double worldX,double worldY,double radius);}
    private OffscreenThreatIndicatorRenderer(){}
    /**
     * Collection stops once the list holds three targets, counting any added before the call.
     * Telegraphs more than 48 windup ticks away are skipped. If the caster is hidden, the arrow
     * anchors on the caster and names the targeted player. Otherwise it anchors on the telegraph
     * area as "THREAT". A null source counts as visible, so only a hidden area can mark that case.
     */
    static void collectTelegraphThreats(List<Target>targets,Set<Enemy>markedSources,List<EnemyTelegraph>telegraphs,double cameraX,double cameraY,Visibility visible){for(EnemyTelegraph telegraph:telegraphs){if(targets.size()>=3)return;if(telegraph==null||telegraph.windup>48)continue;boolean threatVisible=visible.visible(telegraph.x,telegraph.y,Math.max(48,telegraph.radius));Enemy source=telegraph.source;boolean sourceVisible=source==null||visible.visible(source.x,source.y,source.size+48);if(threatVisible&&sourceVisible)continue;Color color=telegraph.color==null?new Color(255,126,104):telegraph.color;boolean threat=!sourceVisible;double anchorX=threat?source.x:telegraph.x;double anchorY=threat?source.y:telegraph.y;String label=threat?"CASTER → P"+telegraph.targetPlayerId.value():"THREAT";targets.add(new Target(anchorX-cameraX,anchorY-cameraY,color,true,label));if(source!=null)markedSources.add(source);}}
    /**
     * Each edge pair gives the ray length to its inset line, and the nearer edge wins. For
     * example, a centre of (800,450) and a target of (2000,450) on 1600 by 900 with margin 34 give
     * 766, so the marker is (1566,450) at angle 0. A target inside the view is still pushed to the
     * border. A centre beyond the inset gives a negative length, clamped to 0.
     */
    static Marker marker(double centerX,double centerY,double targetX,double targetY,int width,int height,int margin){double dx=targetX-centerX;double dy=targetY-centerY;double length=Math.hypot(dx,dy);if(length<.001)return new Marker((int)centerX,(int)centerY,0);double directionX=dx/length;double directionY=dy/length;double horizontal=Math.abs(directionX)<.0001?Double.POSITIVE_INFINITY:(directionX>0?width-margin-centerX:margin-centerX)/directionX;double vertical=Math.abs(directionY)<.0001?Double.POSITIVE_INFINITY:(directionY>0?height-margin-centerY:margin-centerY)/directionY;double distance=Math.max(0,Math.min(horizontal,vertical));return new Marker((int)Math.round(centerX+directionX*distance),(int)Math.round(centerY+directionY*distance),Math.atan2(directionY,directionX));}
    /**
     * Uses a fixed 34-pixel margin. A null entry ends the loop rather than being skipped.
     */
    static void draw(Graphics2D g,int width,int height,double playerX,double playerY,List<Target>targets,long ticks){if(targets==null||targets.isEmpty())return;int emitted=0;for(Target target:targets){if(target==null||emitted>=3)break;drawMarker(g,marker(playerX,playerY,target.screenX(),target.screenY(),width,height,34),target,ticks);emitted++;}}
    /**
     * The shape is drawn along +x after translating and rotating. Reduced motion or flashes fix
     * pulse at 0.35 (alpha 209); otherwise imminent alpha swings between 190 and 245. The label is
     * drawn unrotated on g, centred 28 pixels below the marker, and it leaves g's font and colour
     * changed.
     */
    private static void drawMarker(Graphics2D g,Marker marker,Target target,long ticks){Graphics2D g2=(Graphics2D)g.create();g2.translate(marker.x(),marker.y());g2.rotate(marker.angle());double pulse=AccessibilitySettings.reducedMotion()||AccessibilitySettings.reducedFlashes()?.35:.5+.5*Math.sin(ticks*.13);Color base=target.color()==null?new Color(132,231,188):target.color();int alpha=target.imminent()?Math.min(255,190+(int)Math.round(pulse*55)):145;g2.setColor(new Color(0,0,0,145));g2.fillOval(-17,-17,34,34);g2.setColor(new Color(base.getRed(),base.getGreen(),base.getBlue(),alpha));g2.setStroke(new BasicStroke(target.imminent()?3f:2f,BasicStroke.CAP_ROUND,BasicStroke.JOIN_ROUND));g2.drawPolygon(new Polygon(new int[]{13,-8,-3,-8},new int[]{0,-9,0,9},4));if(target.imminent())g2.fillOval(-3,-3,6,6);g2.dispose();if(target.label()!=null&&!target.label().isBlank()){g.setFont(new Font("Arial",Font.BOLD,10));g.setColor(new Color(234,240,246,220));int labelWidth=g.getFontMetrics().stringWidth(target.label());g.drawString(target.label(),marker.x()-labelWidth/2,marker.y()+28);}}
}
