/**
 * Builds a fresh CompiledCombatStats in one pass by querying a Source for gear effects, gear stats
 * and passive semantic values or counts. When gear and passives feed the same stat, their parts
 * are summed, and keystone and passive flags become true when their count is above zero. Budgets
 * are rounded to ints, and a few values are capped, floored or turned from a rate into a period.
 * Nothing outside the Source is read, so the result reflects the Source as it stands at call time.
 * A Source that implements only the two gear methods sees every passive as absent, which leaves
 * passive-driven bonuses at 0 and the leech multipliers at 1.0.
 */
class CombatStatsCompiler {
    /**
     * Supplies the build data that compile reads: gear effects and gear stats by id, and passives
     * by semantic string.
     */
    interface Source {
        boolean gearHasEffect(GearEffectId gearEffectId);

        double gearStat(GearRuntimeStatId gearRuntimeStatId);

        /**
         * Defaults to 0.0, so a source without passives adds nothing to any sum, leaves the leech
         * multipliers at exactly 1.0 and zeroes the color siphon product.
         */
        default double passiveSemanticValue(String semantic) {
            return 0.0;
        }

        /**
         * Defaults to 0, which compile reads as the passive being absent for every flag and as
         * zero for the raw counts.
         */
        default int passiveSemanticCount(String semantic) {
            return 0;
        }
    }

    /**
     * Most queries are independent of each other. Two orders matter: the payload capacity line
     * must follow the coring-principle flag, and the glance fields must be set before the
     * reserve-facet block adjusts them.
     */
    CompiledCombatStats compile(Source source) {
        CompiledCombatStats stats = new CompiledCombatStats();
        // Gear effects are plain yes/no queries with no counting.
        stats.phaseCut = source.gearHasEffect(GearEffectId.PHASE_CUT);
        stats.phaseSlow = source.gearHasEffect(GearEffectId.PHASE_SLOW);
        stats.dashWakeSize = source.gearHasEffect(GearEffectId.DASH_WAKE_SIZE);
        stats.dashWakeLingering = source.gearHasEffect(GearEffectId.DASH_WAKE_LINGERING);
        stats.dashWakeSunder = source.gearHasEffect(GearEffectId.DASH_WAKE_SUNDER);
        stats.echoNova = source.gearHasEffect(GearEffectId.ECHO_NOVA);
        stats.echoSlow = source.gearHasEffect(GearEffectId.ECHO_SLOW);
        stats.triggeredProjectileSunder = source.gearHasEffect(GearEffectId.TRIGGERED_PROJECTILE_SUNDER);
        stats.triggeredProjectileFork = source.gearHasEffect(GearEffectId.TRIGGERED_PROJECTILE_FORK);
        stats.negatedHitsRestoreShape = source.gearHasEffect(GearEffectId.NEGATED_HITS_RESTORE_SHAPE);
        stats.aegisRadius = source.gearHasEffect(GearEffectId.AEGIS_RADIUS);
        stats.aegisSunder = source.gearHasEffect(GearEffectId.AEGIS_SUNDER);
        // Keystone presence uses count > 0, so owning the same keystone several times sets the
        // flag only once; a count of 3 and a count of 1 both give true.
        stats.squareTremorEngine = source.passiveSemanticCount("square_keystone_tremor_engine") > 0;
        stats.squareGuardianBarrier = source.passiveSemanticCount("square_keystone_guardian_barrier") > 0;
        stats.squareIronWake = source.passiveSemanticCount("square_keystone_iron_wake") > 0;
        stats.squareSeismicDebt = source.passiveSemanticCount("square_keystone_seismic_debt") > 0;
        stats.squareQuarryHeart = source.passiveSemanticCount("square_keystone_quarry_heart") > 0;
        stats.squarePrismaticFoundry = source.passiveSemanticCount("square_keystone_prismatic_foundry") > 0;
        stats.triangleKineticApex = source.passiveSemanticCount("triangle_keystone_kinetic_apex") > 0;
        stats.triangleEvasiveAngles = source.passiveSemanticCount("triangle_keystone_evasive_angles") > 0;
        stats.triangleNeedleIntake = source.passiveSemanticCount("triangle_keystone_needle_intake") > 0;
        stats.triangleNeedleVelocity = source.passiveSemanticCount("triangle_keystone_needle_velocity") > 0;
        stats.triangleMirageSiphon = source.passiveSemanticCount("triangle_keystone_mirage_siphon") > 0;
        stats.triangleParallaxGate = source.passiveSemanticCount("triangle_keystone_parallax_gate") > 0;
        stats.circleSporeChoir = source.passiveSemanticCount("circle_keystone_spore_choir") > 0;
        stats.circleGerminationDebt = source.passiveSemanticCount("circle_keystone_germination_debt") > 0;
        stats.circleSymbioticWard = source.passiveSemanticCount("circle_keystone_symbiotic_ward") > 0;
        stats.circleLivingBoundary = source.passiveSemanticCount("circle_keystone_living_boundary") > 0;
        stats.circleMycelialMap = source.passiveSemanticCount("circle_keystone_mycelial_map") > 0;
        stats.circleBloomRotation = source.passiveSemanticCount("circle_keystone_bloom_rotation") > 0;
        // General passives follow the same count > 0 rule as the keystones above.
        stats.passivePayloadRelay = source.passiveSemanticCount("passive_payload_relay") > 0;
        stats.passiveSaturationValve = source.passiveSemanticCount("passive_saturation_valve") > 0;
        stats.passiveCounterweight = source.passiveSemanticCount("passive_counterweight") > 0;
        stats.passiveBranchCapacitor = source.passiveSemanticCount("passive_branch_capacitor") > 0;
        stats.passiveClosedCircuit = source.passiveSemanticCount("passive_closed_circuit") > 0;
        stats.passiveCollisionLedger = source.passiveSemanticCount("passive_collision_ledger") > 0;
        stats.passiveClosedPath = source.passiveSemanticCount("passive_closed_path") > 0;
        stats.passiveResidualSelf = source.passiveSemanticCount("passive_residual_self") > 0;
        stats.passiveBoundaryConditions = source.passiveSemanticCount("passive_boundary_conditions") > 0;
        stats.passiveChromaticOverdraft = source.passiveSemanticCount("passive_chromatic_overdraft") > 0;
        stats.passiveConservationOfForm = source.passiveSemanticCount("passive_conservation_of_form") > 0;
        stats.passiveFailedProof = source.passiveSemanticCount("passive_failed_proof") > 0;
        stats.passiveCoringPrinciple = source.passiveSemanticCount("passive_coring_principle") > 0;
        stats.passiveDistributedShape = source.passiveSemanticCount("passive_distributed_shape") > 0;
        stats.passiveHostEcology = source.passiveSemanticCount("passive_host_ecology") > 0;
        // Reads the flag assigned above, so this line must stay after that assignment; coring
        // principle gives a capacity of 1, otherwise 0.
        stats.projectileGeometryPayloadCapacity = stats.passiveCoringPrinciple ? 1 : 0;
        stats.onHitSunderChance = source.gearStat(GearRuntimeStatId.ON_HIT_SUNDER_CHANCE);
        stats.onHitSlowChance = source.gearStat(GearRuntimeStatId.ON_HIT_SLOW_CHANCE);
        stats.onHitMarkChance = source.gearStat(GearRuntimeStatId.ON_HIT_MARK_CHANCE);
        stats.negateChance = source.gearStat(GearRuntimeStatId.NEGATE_CHANCE);
        stats.incomingDamageReduction = source.gearStat(GearRuntimeStatId.INCOMING_DAMAGE_REDUCTION);
        stats.skillHealingBonus = source.passiveSemanticValue("healing_skill");
        stats.criticalDamageBonus = source.passiveSemanticValue("damage_crit");
        // Gear and passive parts are added with no clamp, e.g. 0.25 from gear plus 0.5 from
        // passives gives 0.75; the other two-source stats below follow the same pattern.
        stats.activeSkillEchoChance = source.gearStat(GearRuntimeStatId.ACTIVE_SKILL_ECHO_CHANCE)
                + source.passiveSemanticValue("trigger_echo_active");
        stats.echoedSkillEffectivenessBonus = source.passiveSemanticValue("echo_effectiveness");
        stats.quicksilverDashSpeed = source.gearStat(GearRuntimeStatId.DASH_MOVEMENT_SPEED);
        stats.shieldedDamageReduction = source.gearStat(GearRuntimeStatId.SHIELDED_DAMAGE_REDUCTION);
        stats.viralSpreadRangeBonus = source.gearStat(GearRuntimeStatId.VIRAL_SPREAD_RANGE)
                + source.passiveSemanticValue("viral_spread_range");
        stats.viralSpreadChanceBonus = source.gearStat(GearRuntimeStatId.VIRAL_SPREAD_CHANCE)
                + source.passiveSemanticValue("viral_spread_chance");
        stats.viralSpreadGuaranteed = source.gearHasEffect(GearEffectId.GUARANTEED_VIRAL_SPREAD);
        stats.viralDurationBonus = source.passiveSemanticValue("status_viral_duration");
        stats.projectileDurationBonus = source.passiveSemanticValue("duration_projectile");
        stats.projectileSpeedBonus = source.passiveSemanticValue("projectile_speed");
        stats.statusDurationBonus = source.passiveSemanticValue("duration_status");
        stats.markDurationBonus = source.passiveSemanticValue("status_mark_duration");
        stats.markedDamageBonus = source.passiveSemanticValue("status_marked_damage");
        stats.markedCritDamageBonus = source.passiveSemanticValue("status_marked_crit_damage");
        stats.sunderDurationBonus = source.passiveSemanticValue("status_sunder_duration");
        stats.sunderEffectivenessBonus = source.passiveSemanticValue("status_sunder_effectiveness");
        stats.slowDurationBonus = source.passiveSemanticValue("status_slow_duration");
        stats.slowEffectivenessBonus = source.passiveSemanticValue("status_slow_effectiveness");
        stats.slowActionSpeedReduction = source.passiveSemanticValue("status_slow_action_speed");
        stats.bleedDurationBonus = source.passiveSemanticValue("status_bleed_duration");
        stats.projectileDistanceDamageBonus = source.passiveSemanticValue("projectile_distance_damage");
        // Math.round rounds half up to a long, which is then narrowed to int: 1.5 becomes 2, 2.4
        // becomes 2 and -0.5 becomes 0.
        stats.projectilePierceAdditionalTimes = (int) Math.round(source.passiveSemanticValue("projectile_pierce_budget"));
        stats.projectileSizeBonus = source.passiveSemanticValue("projectile_size");
        stats.projectileKnockbackBonus = source.passiveSemanticValue("projectile_knockback");
        stats.hitKnockbackBonus = source.passiveSemanticValue("control_knockback");
        // A flag, not a count, so duplicates of this passive do not stack.
        stats.projectileStatusSpreadOnFork = source.passiveSemanticCount("projectile_status_spread_on_fork") > 0;
        stats.sunderedDamageBonus = source.gearStat(GearRuntimeStatId.SUNDERED_DAMAGE_BONUS);
        stats.afterimageThreadDamageBonus = source.gearStat(GearRuntimeStatId.AFTERIMAGE_DAMAGE_BONUS);
        stats.maxShapeBonus = source.passiveSemanticValue("resource_shape_max");
        stats.maxColorBonus = source.passiveSemanticValue("resource_color_max");
        stats.movementSpeedBonus = source.passiveSemanticValue("movement_speed");
        stats.onHitMovementSpeedBonus = source.passiveSemanticValue("movement_speed_on_hit");
        stats.dashCooldownReduction = source.passiveSemanticValue("movement_dash_cooldown");
        stats.attackDamageBonus = source.passiveSemanticValue("damage_attack");
        stats.skillHitDamageBonus = source.passiveSemanticValue("damage_hit");
        stats.dotDamageBonus = source.gearStat(GearRuntimeStatId.DOT_DAMAGE_BONUS)
                + source.passiveSemanticValue("damage_dot");
        stats.areaSizeBonus = source.passiveSemanticValue("area_size");
        stats.durationBonus = source.passiveSemanticValue("duration_generic");
        stats.incomingDebuffReduction = source.gearStat(GearRuntimeStatId.INCOMING_DEBUFF_REDUCTION)
                + source.passiveSemanticValue("defense_debuff_duration_reduction");
        stats.activeCooldownReduction = source.passiveSemanticValue("cooldown_active");
        stats.shapeRegenFlat = source.passiveSemanticValue("resource_shape_regen_flat");
        stats.shapeRegenTickBonus = source.passiveSemanticValue("resource_shape_regen_tick");
        stats.shapeRegenCritChance = source.gearStat(GearRuntimeStatId.SHAPE_REGEN_CRIT_CHANCE)
                + source.passiveSemanticValue("resource_shape_regen_crit_chance");
        stats.regenCritBonus = source.gearStat(GearRuntimeStatId.REGEN_CRIT_BONUS);
        stats.colorRegenFlat = source.passiveSemanticValue("resource_color_regen_flat");
        stats.colorRegenTickBonus = source.passiveSemanticValue("resource_color_regen_tick");
        stats.critChanceBonus = source.gearStat(GearRuntimeStatId.CRIT_CHANCE)
                + source.passiveSemanticValue("damage_crit_chance");
        stats.rareDropBonus = source.gearStat(GearRuntimeStatId.RARE_DROP_BONUS)
                + source.passiveSemanticValue("drop_rare");
        stats.allDropBonus = source.gearStat(GearRuntimeStatId.ALL_DROP_BONUS)
                + source.passiveSemanticValue("drop_all");
        // Stored as a multiplier rather than a bonus: a passive value of 0.25 gives 1.25, and no
        // passive gives 1.0, matching the field's default.
        stats.leechEffectivenessMultiplier = 1.0 + source.passiveSemanticValue("resource_leech_effectiveness");
        stats.leechSpeedMultiplier = 1.0 + source.passiveSemanticValue("resource_leech_tick_rate");
        stats.damageShapeLeechPercent = source.passiveSemanticValue("resource_shape_siphon");
        // Only the color siphon is scaled by siphon effectiveness; the shape siphon above is taken
        // as is. For example, 0.04 with 0.5 effectiveness gives 0.04 × 1.5 = 0.06, and a zero
        // siphon stays 0 whatever the effectiveness.
        stats.damageColorLeechPercent = source.passiveSemanticValue("resource_color_siphon")
                * (1.0 + source.passiveSemanticValue("resource_siphon_effectiveness"));
        stats.leechCritChance = source.passiveSemanticValue("resource_leech_crit_chance");
        stats.shieldCapacityBonus = source.gearStat(GearRuntimeStatId.SHIELD_CAPACITY)
                + source.passiveSemanticValue("defense_shield_capacity");
        // Caps gear barrier efficiency at 0.35 with no floor, so 0.5 becomes 0.35 while lower
        // values pass unchanged.
        stats.barrierEfficiency = Math.min(0.35, source.gearStat(GearRuntimeStatId.BARRIER_EFFICIENCY));
        // Capped at 0.55 before the reserve-facet check, which can only raise it to 0.28, so the
        // final value never exceeds 0.55.
        stats.glanceReduction = Math.min(0.55, source.gearStat(GearRuntimeStatId.GLANCE_REDUCTION));
        double glanceRechargeRate = source.gearStat(GearRuntimeStatId.GLANCE_RECHARGE_RATE);
        // Turns a rate into a period: 0.25 per second gives 4.0 seconds. A zero or negative rate
        // skips the division and yields 0.0, which the reserve-facet block treats as unset.
        stats.glanceRechargeSeconds = glanceRechargeRate > 0.0 ? 1.0 / glanceRechargeRate : 0.0;
        // Reserve facet sets a floor of 0.28 on glance reduction, fills in a recharge period only
        // when gear gave none, and allows 2 charges; without it, charges stay at the field default
        // of 1.
        if (source.gearHasEffect(GearEffectId.RESERVE_FACET)) {
            stats.glanceReduction = Math.max(stats.glanceReduction, 0.28);
            // A period derived from gear wins: 4.0 stays 4.0, while 0.0 becomes 7.0.
            stats.glanceRechargeSeconds = stats.glanceRechargeSeconds > 0.0 ? stats.glanceRechargeSeconds : 7.0;
            stats.glanceMaxCharges = 2;
        }
        stats.guardDurationBonus = source.passiveSemanticValue("defense_guard_duration");
        stats.guardEffectivenessBonus = source.passiveSemanticValue("defense_guard_effectiveness");
        stats.orbitingFacetSummonChance = source.passiveSemanticValue(
                "trigger_orbiting_facet_on_debuffed_kill"
        );
        stats.orbitingFacetDurationBonus = source.passiveSemanticValue("facet_duration");
        stats.orbitingFacetDamageBonus = source.passiveSemanticValue("facet_damage");
        stats.retaliationShardDamageBonus = source.passiveSemanticValue("retaliation_shard_damage");
        stats.projectileForkAdditionalTimes = (int) Math.round(
                source.passiveSemanticValue("projectile_fork_budget")
        );
        stats.projectileChainAdditionalTimes = (int) Math.round(
                source.passiveSemanticValue("projectile_chain_budget")
        );
        stats.projectileRicochetAdditionalTimes = (int) Math.round(
                source.passiveSemanticValue("projectile_ricochet_budget")
        );
        // Rounded passive stack cap plus a flat 2 from reservoir coil: 1.6 rounds to 2, and adding
        // 2 gives 4.
        stats.viralAdditionalStacks = (int) Math.round(
                source.passiveSemanticValue("status_viral_stack_cap")
        ) + (source.gearHasEffect(GearEffectId.RESERVOIR_COIL) ? 2 : 0);
        stats.bleedTickRateBonus = source.passiveSemanticValue("status_bleed_tick_rate");
        // Same form with a flat 1 from guardweave: a passive value of 0.4 rounds to 0, so
        // guardweave alone gives 1.
        stats.guardAdditionalStacks = (int) Math.round(
                source.passiveSemanticValue("defense_guard_stack")
        ) + (source.gearHasEffect(GearEffectId.GUARDWEAVE) ? 1 : 0);
        // Only antibody casing feeds this; no passive contributes.
        stats.antibodyAdditionalCharges = source.gearHasEffect(GearEffectId.ANTIBODY_CASING) ? 1 : 0;
        // Unlike the keystone flags, these keep the raw count, so each duplicate copy adds one.
        stats.orbitingFacetDurationDoublerCount = source.passiveSemanticCount("facet_duration_doubled");
        stats.retaliationShardReleaseCount = source.passiveSemanticCount(
                "trigger_retaliation_shard"
        );
        stats.shieldedRetaliationShardCount = source.passiveSemanticCount(
                "trigger_shielded_retaliation_shard"
        );
        stats.retaliationShardInheritCount = source.passiveSemanticCount(
                "retaliation_shard_inherit_projectile"
        );
        return stats;
    }
}
