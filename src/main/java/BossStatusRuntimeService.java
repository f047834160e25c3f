/*
 * Applies statuses from a boss-hitting entity or a transferred payload to the boss's timed status
 * collection, and turns active stun and slow into movement and action-speed multipliers. Durations
 * pass through an optional shape modifier, then a per-status scale, and each application adds one
 * stack.
 */
import java.util.function.IntUnaryOperator;

/**
 * Owns boss-side status lifetime and behavior.
 */
final class BossStatusRuntimeService {
    void applyPayload(Boss boss,SemanticActionEntity entity,IntUnaryOperator shapeModifier){
        if(boss==null||entity==null)return;
        // An unset duration falls back to 150 frames, so with no modifier slow lasts 150*0.70 =
        // 105 frames; slow strength is capped at 0.35.
        if(entity.slowStrength>0)apply(boss,"slow",scaled(shapeModifier,entity.statusDuration,150,0.70),Math.min(0.35,entity.slowStrength));
        if(entity.appliesSunder)apply(boss,"sunder",scaled(shapeModifier,entity.sunderDuration,150,0.70),1.0);
        if(entity.appliesMark)apply(boss,"mark",scaled(shapeModifier,entity.markDuration,150,0.70),1.0);
        // Stun uses a short base; 30*0.25 = 7.5 rounds to 8 frames.
        if(entity.appliesStun)apply(boss,"stun",scaled(shapeModifier,entity.stunDuration,30,0.25),1.0);
    }

    void applyPayload(Boss boss,SemanticPayloadTransferService.Payload payload,IntUnaryOperator shapeModifier){
        if(boss==null||payload==null||payload.empty())return;
        // One shared duration, floored at 1, serves every status here, so the fallbacks in scaled
        // never apply on this path.
        int baseDuration=Math.max(1,payload.statusDuration());
        if(payload.slowStrength()>0)apply(boss,"slow",scaled(shapeModifier,baseDuration,150,0.70),Math.min(0.35,payload.slowStrength()));
        if(payload.sunder())apply(boss,"sunder",scaled(shapeModifier,baseDuration,150,0.70),1.0);
        if(payload.mark())apply(boss,"mark",scaled(shapeModifier,baseDuration,150,0.70),1.0);
        if(payload.stun())apply(boss,"stun",scaled(shapeModifier,baseDuration,30,0.25),1.0);
    }

    void tick(Boss boss){
        if(boss!=null)boss.statuses.tick();
    }

    boolean active(Boss boss,String id){
        return boss!=null&&boss.statuses.active(id);
    }

    void applySurface(Boss boss,String type,int stacks,double strength){
        if("viral".equals(type)||"slow".equals(type)){
            // The stack count is passed as the frame count.
            apply(boss,type,Math.max(1,stacks),Math.max(0.0,strength));
        }
    }

    double movementMultiplier(Boss boss){
        if(active(boss,"stun"))return 0.0;
        // Full 0.35 slow gives 1 - 0.2275 = 0.7725; the floor of 0.72 caps stronger slows.
        return Math.max(0.72,1.0-boss.statuses.strength("slow")*0.65);
    }

    double actionSpeedMultiplier(Boss boss){
        if(active(boss,"stun"))return 0.0;
        // Action speed loses less per unit of slow: 0.35 gives 0.8425, floored at 0.78.
        return Math.max(0.78,1.0-boss.statuses.strength("slow")*0.45);
    }

    private void apply(Boss boss,String id,int frames,double strength){
        boss.statuses.apply(id,frames,strength,1);
    }

    private int scaled(IntUnaryOperator shapeModifier,int duration,int fallback,double multiplier){
        int base=duration>0?duration:fallback;
        int shaped=shapeModifier==null?base:shapeModifier.applyAsInt(base);
        // The result is never below one frame.
        return Math.max(1,(int)Math.round(shaped*multiplier));
    }
}
