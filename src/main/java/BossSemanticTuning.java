/*
 * Rewrites a boss action's compiled runtime commands using that action's balance tuning and the
 * live telegraph's geometry. apply copies each command's parameter map, overwrites keys by command
 * type and builds a new command, whose source, target and trigger fields can be replaced through
 * that same map. semanticDuration gives circle and ring telegraphs the tuned projectile life when
 * one is set. The positive-only setters mean a zero or negative tuned value leaves the compiled
 * parameter as it was.
 */
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Applies boss-specific overrides over semantic action commands, using each
 * boss action's balance tuning.
 */
final class BossSemanticTuning {
    private BossSemanticTuning(){}

    static List<ActionRuntimeCommand> apply(BossKind kind,int phase,BossTelegraph telegraph,int baseFrames,List<ActionRuntimeCommand> commands){
        // Unusable input returns the given list untouched, or an empty immutable list when it is
        // null.
        if(kind==null||telegraph==null||commands==null||commands.isEmpty())return commands==null?List.of():commands;
        BossActionBalanceConfig.ActionTuning tuning=BossActionBalanceConfig.action(kind,telegraph.actionId);
        // A fresh list in the same order leaves the caller's list unchanged.
        List<ActionRuntimeCommand> tuned=new ArrayList<>(commands.size());
        for(ActionRuntimeCommand command:commands)tuned.add(tunedCommand(tuning,phase,telegraph,baseFrames,command));
        return tuned;
    }

    static int semanticDuration(BossKind kind,int phase,BossTelegraph telegraph,int compiledDuration){
        if(kind==null||telegraph==null)return compiledDuration;
        BossActionBalanceConfig.ActionTuning tuning=BossActionBalanceConfig.action(kind,telegraph.actionId);
        if(telegraph.type==BossTelegraphType.CIRCLE||telegraph.type==BossTelegraphType.RING){
            return tuning.projectileLife>0?tuning.projectileLife:compiledDuration;
        }
        return compiledDuration;
    }

    private static ActionRuntimeCommand tunedCommand(BossActionBalanceConfig.ActionTuning tuning,int phase,BossTelegraph telegraph,int baseFrames,ActionRuntimeCommand command){
        // Edits land on a copy that keeps the compiled key order, not on the command's own map.
        Map<String,String> params=new LinkedHashMap<>(command.parameters());
        switch(command.type){
            case CREATE_HITBOX -> tuneHitbox(params,telegraph,baseFrames);
            case CREATE_FIELD -> tuneField(params,tuning,phase,telegraph);
            case SPAWN_PROJECTILE -> tuneProjectile(params,tuning,telegraph,baseFrames);
            case ATTACH_PAYLOAD -> tunePayload(params,tuning,phase,telegraph,command);
            default -> {}
        }
        int count=command.count;
        // The command's count field follows the tuned shot count when one is set, matching the
        // count parameter written by tuneProjectile.
        if(command.type==ActionRuntimeCommand.Type.SPAWN_PROJECTILE&&tuning.projectileShots>0)count=tuning.projectileShots;
        // Source, target and trigger take values from the parameter map when present, otherwise
        // keep the command's own.
        return new ActionRuntimeCommand(command.frame,command.duration,command.type,command.componentType,command.componentId,count,
                params.getOrDefault("source",command.source),params.getOrDefault("target",command.target),params.getOrDefault("trigger",command.trigger),
                params.getOrDefault("triggerFrom",command.triggerFrom),command.glyphAttachments(),params);
    }

    private static void tuneHitbox(Map<String,String> params,BossTelegraph t,int baseFrames){
        putPositiveInt(params,"width",t.width);
        // Depth comes from the base frame count rather than from telegraph geometry.
        putPositiveInt(params,"depth",baseFrames);
        putPositiveInt(params,"radius",t.radius);
    }

    private static void tuneField(Map<String,String> params,BossActionBalanceConfig.ActionTuning tuning,int phase,BossTelegraph t){
        putPositiveInt(params,"radius",t.radius);
        if(tuning.projectileLife>0)putPositiveInt(params,"duration",tuning.projectileLife);
        putPositiveDouble(params,"damage",tuning.damageMultiplier(phase));
    }

    private static void tuneProjectile(Map<String,String> params,BossActionBalanceConfig.ActionTuning tuning,BossTelegraph t,int baseFrames){
        putPositiveInt(params,"count",tuning.projectileShots);
        // Spacing scales with telegraph width; a width of 40 and scale 0.5 give 20.0.
        putPositiveDouble(params,"spacing",t.width*tuning.projectileOffsetScale);
        putPositiveDouble(params,"spawnOffset",tuning.projectileSpawnForward);
        putPositiveInt(params,"radius",tuning.projectileRadius(t.width));
        putPositiveInt(params,"duration",tuning.projectileLife(baseFrames));
        putPositiveDouble(params,"speed",tuning.projectileSpeed);
    }

    private static void tunePayload(Map<String,String> params,BossActionBalanceConfig.ActionTuning tuning,int phase,BossTelegraph t,ActionRuntimeCommand command){
        boolean boltPayload="bolt".equals(command.triggerFrom)||"bolt".equals(command.source);
        if(boltPayload){
            // Bolt payloads carry the projectile damage multiplier and all others a fixed 1.0;
            // both are written without the positive check.
            params.put("damage",String.valueOf(tuning.projectileDamageMultiplier));
        }else params.put("damage","1.0");
        if(t.type==BossTelegraphType.SPIN&&tuning.spinKnockback>0){
            params.put("knockback",String.valueOf(tuning.spinKnockback));
        }
    }

    /**
     * Only positive values are written, so unset tuning defaults never clobber compiled
     * parameters.
     */
    private static void putPositiveInt(Map<String,String> params,String key,int value){ if(value>0)params.put(key,String.valueOf(value)); }
    private static void putPositiveDouble(Map<String,String> params,String key,double value){ if(value>0.0)params.put(key,String.valueOf(value)); }
}
