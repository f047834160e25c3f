/*
 * Advances one boss each frame through a Source that supplies player position, world bounds, the
 * shared telegraph list, randomness and effect commands. update ticks the boss timers first, then
 * branches: the Star Reaver recomputes its phase from remaining shape and runs its own strafing
 * and hazard loop, while other kinds approach, retreat or close in by distance and queue an attack
 * when the cooldown, occupied frames and telegraph cap all allow it. Every boss move goes through
 * moveBoss, which scales the step and tests each axis against world blocking on its own. Attack
 * cooldowns advance by a fractional action speed, so slows stretch timing without dropping
 * fractions.
 */
import java.awt.Color;
import java.util.List;
import java.util.Random;

/**
 * Owns frame-by-frame boss encounter behavior. The Source exposes the data and
 * commands needed to move, queue attacks, and transition phases.
 */
final class BossRuntimeSystem {
    void update(Source source){
        Boss boss=source.boss();
        if(boss==null||source.bossDefeated()) return;
        // Checked before any timer ticks, so a boss whose shape reached zero between frames is
        // defeated without moving or attacking.
        if(boss.shapeValue<=0){ source.defeatBoss(); return; }

        // While the Prism Warden transition reports it is running, it owns the frame and timers,
        // movement and attacks stay frozen.
        if(boss.kind==BossKind.PRISM_WARDEN&&PrismWardenEncounter.updateTransition(source)) return;

        boss.hurtTimer=Math.max(0,boss.hurtTimer-1);
        boss.pulseTimer++;
        boss.movementLockTimer=Math.max(0,boss.movementLockTimer-1);
        // The emanation charge ends as soon as the movement lock runs out, which also stops the
        // charge sputter loop.
        if(boss.movementLockTimer<=0)boss.chargingEmanation=false;
        updateBossChargeSound(source);

        // Captured before the Star Reaver phase is recomputed so the change from phase 1 to 2 is
        // seen on exactly that frame.
        int previousPhase=boss.phase;
        BossBalanceConfig.KindTuning tuning=BossBalanceConfig.kind(boss.kind);
        if(boss.kind==BossKind.STAR_REAVER){
            // Recomputed every frame from shape; for example, with a threshold of 50, a boss at 49
            // percent shape is in phase 2.
            boss.phase=boss.shapePercent()<=tuning.phaseTwoShapePercent?2:1;
            if(previousPhase==1&&boss.phase==2) triggerStarBossPhaseTwo(source);
            updateStarBoss(source);
            return;
        }

        double dx=source.playerX()-boss.x;
        double dy=source.playerY()-boss.y;
        // Floored at 1 so the unit-vector divisions below never divide by zero when the boss sits
        // on the player.
        double distance=Math.max(1,Math.sqrt(dx*dx+dy*dy));
        // A locked boss does not move, but in phase two it still pushes the player out of its
        // body.
        if(boss.movementLockTimer>0){ resolvePlayerBossCollision(source); }
        else if(boss.phase==2){ updateBossPhaseTwoMovement(source,dx,dy,distance); resolvePlayerBossCollision(source); }
        else{
            // Phase one holds a band: beyond 450 it approaches at 0.82, under 290 it backs off at
            // 72 percent of that, and in between it stays put; at distance 500 the step is 0.82
            // toward the player before the movement multiplier.
            double preferredDistance=380;
            double baseSpeed=0.82;
            if(distance>preferredDistance+70) moveBoss(source,dx/distance*baseSpeed,dy/distance*baseSpeed);
            else if(distance<preferredDistance-90) moveBoss(source,-dx/distance*baseSpeed*0.72,-dy/distance*baseSpeed*0.72);
        }

        // The cooldown keeps advancing even while movement is locked.
        advanceAttackCooldown(boss,source.bossActionSpeedMultiplier());
        boss.encounter.occupiedFrames=Math.max(0,boss.encounter.occupiedFrames-1);
        // An attack needs an expired cooldown, no frames still occupied by the last action, and
        // room under the phase's telegraph cap.
        if(boss.attackCooldown<=0&&boss.encounter.occupiedFrames==0&&source.bossTelegraphs().size()<tuning.telegraphLimit(boss.phase)){
            source.queueBossAttack();
            // The new cooldown is never shorter than the encounter's recovery frames; with
            // recovery 90 and a phase base of 60 it is 90.
            boss.attackCooldown=Math.max(boss.encounter.recoveryFrames,boss.phase==1?tuning.attackCooldownBasePhaseOne:tuning.attackCooldownBasePhaseTwo);
        }
        // Checked again at the end of the frame, so a boss that lost its shape during this frame's
        // calls is defeated in the same frame.
        if(boss.shapeValue<=0) source.defeatBoss();
    }

    /**
     * Three distance bands: under 245 it closes while circling, from 245 to 520 it circles around
     * a desired range, and beyond 520 it drifts away from the player.
     */
    private void updateStarBoss(Source source){
        Boss boss=source.boss();
        double dx=source.playerX()-boss.x;
        double dy=source.playerY()-boss.y;
        double distance=Math.max(1,Math.sqrt(dx*dx+dy*dy));
        BossBalanceConfig.KindTuning tuning=BossBalanceConfig.kind(boss.kind);
        if(boss.movementLockTimer<=0){
            double speedMultiplier=boss.phase==2?1.18:0.82;
            if(distance<245){
                // The sine of the tick plus wobbleSeed flips between 1 and -1 over time, so the
                // circling direction reverses periodically and differs from boss to boss.
                double strafeSign=Math.sin(source.animationTick()*0.055+boss.wobbleSeed)>0?1:-1;
                moveBoss(source,(dx/distance*0.52-dy/distance*strafeSign*0.42)*speedMultiplier,(dy/distance*0.52+dx/distance*strafeSign*0.42)*speedMultiplier);
            }else if(distance<520){
                double desiredRange=boss.phase==2?335:405;
                double strafeSign=Math.sin(source.animationTick()*0.035+boss.wobbleSeed)>0?1:-1;
                // Adds a pull of 0.30 toward or away from the player only when more than 45 off
                // the desired range; in phase one at distance 470 against 405 it moves inward,
                // while at 380 it only strafes.
                double radialDrive=Math.abs(distance-desiredRange)>45?Math.signum(distance-desiredRange)*0.30:0;
                moveBoss(source,(dx/distance*radialDrive-dy/distance*strafeSign*0.48)*speedMultiplier,(dy/distance*radialDrive+dx/distance*strafeSign*0.48)*speedMultiplier);
            }else moveBoss(source,-dx/distance*speedMultiplier*0.55,-dy/distance*speedMultiplier*0.55);
        }
        // Contact pushback applies only in phase two.
        if(boss.phase==2)resolvePlayerBossCollision(source);
        advanceAttackCooldown(boss,source.bossActionSpeedMultiplier());

        int ambientCadence=tuning.ambientHazardCadence(boss.phase);
        int telegraphLimit=tuning.telegraphLimit(boss.phase);
        // pulseTimer modulo the cadence fires an ambient hazard every cadence frames; in phase two
        // about 55 percent of them are focused.
        if(boss.pulseTimer%ambientCadence==0&&source.bossTelegraphs().size()<telegraphLimit)source.queueStarHazard(boss.phase==2&&source.random().nextDouble()<0.55);
        // The two-hazard burst fires when pulseTimer modulo the burst cadence equals the offset,
        // and needs two free telegraph slots.
        if(boss.phase==2&&boss.pulseTimer%tuning.phaseTwoBurstCadence==tuning.phaseTwoBurstOffset&&source.bossTelegraphs().size()<telegraphLimit-1){
            source.queueStarHazard(true);
            source.queueStarHazard(false);
        }
        if(boss.attackCooldown<=0&&source.bossTelegraphs().size()<telegraphLimit){
            source.queueBossAttack();
            // Unlike the generic path, the Star Reaver cooldown draws on the Random and has no
            // occupied-frames or recovery gate.
            boss.attackCooldown=tuning.attackCooldown(boss.phase,source.random());
        }
        if(boss.shapeValue<=0)source.defeatBoss();
    }

    private void triggerStarBossPhaseTwo(Source source){
        Boss boss=source.boss();
        // Keeps any longer lock already running while guaranteeing at least 72 frames of
        // stillness.
        boss.movementLockTimer=Math.max(boss.movementLockTimer,72);
        boss.chargingEmanation=true;
        // Zeroing the sound timer makes the first sputter play on the next update, since the
        // decrement takes it below one.
        boss.chargeSoundTimer=0;
        source.spawnBossParticles(boss.x,boss.y,source.bossTelegraphColor(),52);
        source.addFloatingText(new FloatingText(boss.x,boss.y-118,"The Star Reaver fractures into phase two",new Color(255,230,154),105,-0.28));
        BossActionBalanceConfig.ActionTuning finale=BossActionBalanceConfig.action(boss.kind,BossActionBalanceConfig.Choreography.PHASE_RADIAL);
        int count=finale.count(boss.phase);
        int windup=finale.windup(boss.phase);
        // Offsetting by half the spoke spacing makes the radial volley straddle the player's
        // direction; with 8 spokes the first sits 22.5 degrees off the player and the rest follow
        // every 45 degrees.
        double angle=Math.atan2(source.playerY()-boss.y,source.playerX()-boss.x)+Math.PI/count;
        // These telegraphs go straight into the shared list, outside the telegraph-limit checks
        // used elsewhere.
        for(int i=0;i<count;i++) source.bossTelegraphs().add(source.bossTelegraph(finale,boss.x,boss.y,angle+Math.PI*2*i/count,windup));
        // Five hazards alternating focused and unfocused: three focused, two not.
        for(int i=0;i<5;i++) source.queueStarHazard(i%2==0);
    }

    /**
     * Beyond 350 it chases at 1.35; from 275 to 350 it creeps at 0.38 of that; under 160 it
     * strafes while backing off at 0.72 of speed; from 160 to 275 it holds.
     */
    private void updateBossPhaseTwoMovement(Source source,double dx,double dy,double distance){
        Boss boss=source.boss();
        double ux=dx/distance;
        double uy=dy/distance;
        double closeRange=255;
        double speed=1.35;
        if(distance>closeRange+95) moveBoss(source,ux*speed,uy*speed);
        else if(distance<160){
            double strafe=Math.sin(source.animationTick()*0.045+boss.wobbleSeed)>0?1:-1;
            moveBoss(source,(-uy*strafe-ux*0.42)*speed*0.72,(ux*strafe-uy*0.42)*speed*0.72);
        }
        else if(distance>closeRange+20) moveBoss(source,ux*speed*0.38,uy*speed*0.38);
    }

    private void resolvePlayerBossCollision(Source source){
        Boss boss=source.boss();
        // Guarded again because this is called from several paths, and only phase two bodies are
        // solid.
        if(boss==null||source.bossDefeated()||boss.phase!=2) return;
        double dx=source.playerX()-boss.x;
        double dy=source.playerY()-boss.y;
        double distance=Math.sqrt(dx*dx+dy*dy);
        // Coincident centers get an arbitrary push along positive x instead of a zero-length
        // direction.
        if(distance==0){ dx=1; distance=1; }
        // The boss body counts as 46 percent of its size, so the player can overlap the drawn edge
        // slightly.
        double minimumDistance=source.playerRadius()+boss.size*0.46;
        if(distance>=minimumDistance) return;
        double ux=dx/distance, uy=dy/distance;
        double overlap=minimumDistance-distance;
        // Pushes out by the overlap plus 18 when a hit can land, or 4 during damage cooldown; an
        // overlap of 10 gives a push of 28.
        source.movePlayer(ux*(overlap+(source.damageCooldown()==0?18:4)),uy*(overlap+(source.damageCooldown()==0?18:4)));
        source.spawnBossParticles(boss.x+ux*boss.size*0.36,boss.y+uy*boss.size*0.36,new Color(255,142,116),6);
        // Contact deals 75 percent of boss damage and starts a 32-frame cooldown, which also
        // shrinks the next pushes.
        if(source.damageCooldown()==0){
            source.takeEnemyDamage(boss.damage*0.75,"Contact",boss.name);
            source.setDamageCooldown(32);
        }
    }

    private void moveBoss(Source source,double dx,double dy){
        Boss boss=source.boss();
        double multiplier=source.bossMovementMultiplier();
        dx*=multiplier; dy*=multiplier;
        double bodyRadius=boss.size/2.0;
        // Clamping by body radius keeps the whole body inside the world bounds.
        double nextX=clamp(boss.x+dx,bodyRadius,source.worldWidth()-bodyRadius);
        if(!source.isBlockedWorld(nextX,boss.y,bodyRadius*0.55)) boss.x=nextX;
        double nextY=clamp(boss.y+dy,bodyRadius,source.worldHeight()-bodyRadius);
        // Axes are tested one at a time, and the Y test uses the already updated x, so a boss
        // blocked on one axis can still slide along the other.
        if(!source.isBlockedWorld(boss.x,nextY,bodyRadius*0.55)) boss.y=nextY;
    }


    /**
     * Whole frames move from the fractional accumulator into the cooldown; at speed 0.78 the
     * progress runs 0.78, then 1.56, which takes off one frame and leaves 0.56; negative speeds
     * count as zero.
     */
    private void advanceAttackCooldown(Boss boss,double actionSpeed){
        boss.attackCooldownProgress+=Math.max(0,actionSpeed);
        int wholeFrames=(int)Math.floor(boss.attackCooldownProgress);
        if(wholeFrames>0){ boss.attackCooldown-=wholeFrames; boss.attackCooldownProgress-=wholeFrames; }
    }

    private void updateBossChargeSound(Source source){
        Boss boss=source.boss();
        if(boss==null||boss.movementLockTimer<=0||!boss.chargingEmanation) return;
        boss.chargeSoundTimer--;
        if(boss.chargeSoundTimer>0) return;

        // The stage rises as the lock runs down from 70; a lock of 72 still gives stage 0.
        int chargeStage=Math.max(0,70-boss.movementLockTimer);
        source.playBossChargeSputterSound(chargeStage);
        // Sputters quicken as the charge builds: stage 0 waits 15 frames, and from stage 64 on it
        // waits the floor of 7.
        boss.chargeSoundTimer=Math.max(7,15-chargeStage/8);
    }


    private double clamp(double value,double min,double max){ return Math.max(min,Math.min(max,value)); }

    /**
     * The boss runtime's only view of the game; the boss and telegraph list it returns are mutated
     * in place by this class.
     */
    interface Source{
        Boss boss(); boolean bossDefeated(); double playerX(); double playerY(); double playerRadius();
        double worldWidth(); double worldHeight(); long animationTick(); Random random(); List<BossTelegraph> bossTelegraphs();
        int damageCooldown(); void setDamageCooldown(int cooldown); boolean isBlockedWorld(double x,double y,double padding);
        void movePlayer(double x,double y); void takeEnemyDamage(double amount,String engineTier,String sourceName);
        void queueBossAttack(); void queueStarHazard(boolean focused); void defeatBoss(); BossTelegraph bossTelegraph(BossActionBalanceConfig.ActionTuning profile,double x,double y,double angle,int windup);
        Color bossTelegraphColor(); void spawnBossParticles(double x,double y,Color color,int count);
        void addFloatingText(FloatingText text); void playBossChargeSputterSound(int chargeStage);
        double bossMovementMultiplier(); double bossActionSpeedMultiplier(); void clearBossHazards(Boss boss);
        void presentPhaseTransition(boolean firstTime);
    }
}
