/*
 * Places a stationary anti-air gun at the fixed spawn point from Constants and drives it through
 * the AntiAir base each frame: reload, recoil and turret turning run before a shot is tried. The
 * chassis, turret and barrel model instances are drawn either through a ModelBatch or node by node
 * through a given Shader. Firing starts six pooled particle effects laid out along the direction
 * to the target and hands them to the AnimationProvider, and reset puts a pooled instance back to
 * its starting state.
 */
package com.callalix.zeppAssault.sprites;

import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.g3d.Shader;
import com.badlogic.gdx.graphics.g3d.particles.ParticleEffect;
import com.badlogic.gdx.math.Vector3;
import com.callalix.zeppAssault.miscellaneous.Constants;
import com.callalix.zeppAssault.miscellaneous.Effects.AnimationProvider;
import com.callalix.zeppAssault.miscellaneous.ZeppAssault;
import com.callalix.zeppAssault.miscellaneous.pools.ObjectPool;
import com.callalix.zeppAssault.miscellaneous.pools.PoolableObject;

public class EightyEight extends AntiAir {

    /**
     * Distance along the unit direction to the target at which the flash effects are placed; the
     * disk effects sit at 0.9 of it, so 6 and 5.4 units from bulletSpawnPosition.
     */
    public static final float MUZZLE_FLASH_OFFSET = 6;

    public float altOffset = 1.31F;
    /**
     * The turret pivot lies this far along negative z from the turret origin, and the muzzle point
     * uses the same offset.
     */
    public float pivotOffset = 2.43F;

    public EightyEight(AnimationProvider anim){
        super(AntiAirType.EightyEight, anim);

        positionChassis = Constants.Spawn.EIGHTY_EIGHT_SPAWN.cpy().add(0.0F, altOffset, 0.0F);
        chassis.transform.setToTranslation(positionChassis);

        positionTurret = positionChassis.cpy();
        turret.transform.setToTranslation(positionTurret);

        requiredTurretAngle = new Vector3(0, 0, 0);
        currentTurretAngle = new Vector3(requiredTurretAngle);

        pivotPointTurret = new Vector3(0, 0, -pivotOffset);
        positionBarrel = positionTurret.cpy();
        pivotPointTurretNegative = pivotPointTurret.cpy().scl(-1);

        // Muzzle point: chassis position plus the pivot, that is spawn + (0, 1.31, -2.43).
        bulletSpawnPosition = positionChassis.cpy().add(pivotPointTurret);

        barrel.transform.set(turret.transform);

        // Called only after positions, pivots, angles and the barrel transform are set, and before
        // the turret angle override.
        super.postConstructor();

        overrideTurretAddAngle(new Vector3(0, 0.7F, 0));
    }

    @Override
    public boolean update(ZeppAssault.ObjectUpdater objectUpdater, float dt){
        super.updateReload(dt);
        super.updateRecoil(dt);
        super.turnTurret(dt);
        // Reload, recoil and turning run first each frame, so the readiness check sees this
        // frame's state; a shot also needs a target.
        if (target != null && super.isReadyToShoot()){
            super.shoot(objectUpdater, Shell.ShellType.EightEight, dt);
        }
        return !this.shouldDie();
    }

    @Override
    public void render(ModelBatch modelBatch, Environment environment){
        modelBatch.render(chassis, environment);
        modelBatch.render(turret, environment);
        modelBatch.render(barrel, environment);
    }

    /**
     * Draws each node of the three models through the given shader, building a fresh Renderable
     * for every node; the batch and environment are not used here.
     */
    public void render(ModelBatch modelBatch, Environment environment, Shader shader){
        chassis.nodes.forEach(chassisNode -> {
            Renderable ren = chassis.getRenderable(new Renderable(), chassisNode);
            shader.render(ren);
        });
        turret.nodes.forEach(turretNode -> {
            Renderable ren = turret.getRenderable(new Renderable(), turretNode);
            shader.render(ren);
        });
        barrel.nodes.forEach(barrelNode -> {
            Renderable ren = barrel.getRenderable(new Renderable(), barrelNode);
            shader.render(ren);
        });
    }

    @Override
    public void startMuzzleFLashAnimation(float deltatime){
        PoolableObject<ParticleEffect> flashRed = ObjectPool.getValue("effects/muzzleFlashRed.pfx", deltatime);
        PoolableObject<ParticleEffect> flashYellow = ObjectPool.getValue("effects/muzzleFlashYellow.pfx", deltatime);
        PoolableObject<ParticleEffect> flashSmoke = ObjectPool.getValue("effects/muzzleFlashSmoke.pfx", deltatime);

        PoolableObject<ParticleEffect> diskRed = ObjectPool.getValue("effects/muzzleFlashDiskRed.pfx", deltatime);
        PoolableObject<ParticleEffect> diskYellow = ObjectPool.getValue("effects/muzzleFlashDiskYellow.pfx", deltatime);
        PoolableObject<ParticleEffect> diskSmoke = ObjectPool.getValue("effects/muzzleFlashDiskSmoke.pfx", deltatime);

        // Every effect starts from the same `empty` transform, so the translate and rotate below
        // apply to a known matrix rather than to whatever a pooled effect last held.
        diskRed.value.setTransform(empty);
        diskYellow.value.setTransform(empty);
        diskSmoke.value.setTransform(empty);

        flashRed.value.setTransform(empty);
        flashYellow.value.setTransform(empty);
        flashSmoke.value.setTransform(empty);

        // The turret's orientation is copied into `rotation` and used to orient all six effects.
        turret.transform.getRotation(rotation);

        Vector3 normDir = directionToTarget.cpy().nor();

        // normDir is copied here because the next line scales it in place; without the copy the
        // disk offset would be 6 * 5.4 = 32.4 units instead of 5.4.
        Vector3 flashPos = bulletSpawnPosition.cpy().add(normDir.cpy().scl(MUZZLE_FLASH_OFFSET));
        Vector3 diskPos = bulletSpawnPosition.cpy().add(normDir.scl(MUZZLE_FLASH_OFFSET * 0.9F));

        // Each effect is moved to its point first and then rotated, so it turns about that point.
        diskRed.value.translate(diskPos);
        diskRed.value.rotate(rotation);

        diskYellow.value.translate(diskPos);
        diskYellow.value.rotate(rotation);

        diskSmoke.value.translate(diskPos);
        diskSmoke.value.rotate(rotation);

        flashRed.value.translate(flashPos);
        flashRed.value.rotate(rotation);

        flashYellow.value.translate(flashPos);
        flashYellow.value.rotate(rotation);

        flashSmoke.value.translate(flashPos);
        flashSmoke.value.rotate(rotation);



        diskRed.value.start();
        diskYellow.value.start();
        diskSmoke.value.start();

        flashRed.value.start();
        flashYellow.value.start();
        flashSmoke.value.start();

        anim.addActiveParticleEffect(flashRed);
        anim.addActiveParticleEffect(flashYellow);
        anim.addActiveParticleEffect(diskRed);
        anim.addActiveParticleEffect(diskYellow);
        anim.addActiveParticleEffect(diskSmoke);
        anim.addActiveParticleEffect(flashSmoke);
    }

    public void reset(AnimationProvider anim){
        this.anim = anim;
        gunRecoilVelocity.set(0.0F, 0.0F, 0.0F);
        gunRecoilVelocityAttenuation.set(0.0F, 0.0F, 0.0F);

        // Checked before isAttenuatingRecoil is cleared below, so a gun reset mid-recoil gets its
        // barrel back to the matrix saved when it fired.
        if (isAttenuatingRecoil && initialMatrixWhenFired != null){
            barrel.transform.set(initialMatrixWhenFired);
        }

        health = startHealth;
        timeSinceFire = 0.0F;
        target = null;
        oldDistance = -Float.MAX_VALUE;
        // Required angle equals the current one, so the turret starts with no angle gap to close.
        requiredTurretAngle = currentTurretAngle.cpy();
        isAttenuatingRecoil = false;
    }

    @Override
    public void dispose() {
    }
}
