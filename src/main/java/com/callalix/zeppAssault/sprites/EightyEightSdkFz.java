/*
 * Models a vehicle-mounted anti-air gun placed at a caller-given point and turned 90 degrees about
 * Y, aiming at the point a TargetProvider reports. Each update polls the provider, which sets the
 * target, the required turret angles and directionToTarget; turnTurret then rotates the turret
 * about a pivot toward that angle, and shoot fires a pooled Shell once reloaded, aligned and not
 * recoiling. Firing saves the barrel matrix and starts a momentum-based recoil that updateRecoil
 * plays out frame by frame, blocking turning and further shots until the barrel snaps back to the
 * saved matrix.
 */
package com.callalix.zeppAssault.sprites;

import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.particles.ParticleEffect;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.callalix.zeppAssault.miscellaneous.Effects.AnimationProvider;
import com.callalix.zeppAssault.miscellaneous.ZeppAssault;
import com.callalix.zeppAssault.miscellaneous.ZeppMaths;
import com.callalix.zeppAssault.miscellaneous.pools.ObjectPool;
import com.callalix.zeppAssault.miscellaneous.pools.PoolableObject;

public class EightyEightSdkFz extends AntiAir {

    /**
     * Each updateRecoil call subtracts the attenuation from the velocity and then shrinks it by
     * 2%, so the total ever subtracted is at most 50 times the first attenuation.
     */
    private static final float ATTENUATION_DECREASE_FACTOR = 0.98f;
    /**
     * Flash effects sit 5 units from bulletSpawnPosition along the direction to the target, disk
     * effects 4.5.
     */
    public static final float MUZZLE_FLASH_OFFSET = 5;
    public AntiAir.TargetProvider targetProvider;

    public float altOffset = 1.8879999F;
    public float pivotOffset = 2.08F;

    public EightyEightSdkFz(AnimationProvider anim, AntiAir.TargetProvider targetProvider, Vector3 posInit) {
        super(AntiAirType.EightyEightSdKfz, anim);
        this.targetProvider = targetProvider;

        positionChassis = posInit.cpy();
        positionBarrel = positionChassis.cpy();
        positionTurret = positionChassis.cpy();

        chassis.transform.setToTranslation(positionChassis);
        turret.transform.setToTranslation(positionTurret);
        barrel.transform.setToTranslation(positionBarrel);

        // Each transform is translated first and then turned 90 degrees about Y around its own
        // position.
        chassis.transform.rotate(Vector3.Y, 90.0F);
        turret.transform.rotate(Vector3.Y, 90.0F);
        barrel.transform.rotate(Vector3.Y, 90.0F);

        requiredTurretAngle = new Vector3(0, 0, 0);
        currentTurretAngle = new Vector3(requiredTurretAngle);

        // Pivot offset used in the turret's local frame; getTarget adds it to positionTurret to
        // get the world point the aim angles are measured from.
        pivotPointTurret = new Vector3(pivotOffset, altOffset, pivotOffset);


        pivotPointTurretNegative = pivotPointTurret.cpy().scl(-1);

        bulletSpawnPosition = positionTurret.cpy().add(0, altOffset, -pivotOffset);

        super.postConstructor();
    }

    @Override
    public boolean update(ZeppAssault.ObjectUpdater objectUpdater, float dt){

        // Polling the provider first lets this frame's turning and firing use the newest aim
        // point.
        getTarget();
        super.updateReload(dt);
        updateRecoil(dt);
        turnTurret(dt);
        if (target != null && super.isReadyToShoot()){
            shoot(objectUpdater, Shell.ShellType.EightEightSdKfz , dt);
        }
        return !this.shouldDie();
    }

    @Override
    public void updateRecoil(float dt){
        if (!isAttenuatingRecoil){
            return;
        }
        // Matrix4.translate moves the barrel in its own rotated frame, not along world axes.
        barrel.transform.translate(gunRecoilVelocity.x * dt, gunRecoilVelocity.y * dt, gunRecoilVelocity.z * dt);
        gunRecoilVelocity.sub(gunRecoilVelocityAttenuation);
        gunRecoilVelocityAttenuation.scl(ATTENUATION_DECREASE_FACTOR);
        if (!ZeppMaths.isSameSign(gunRecoilSign, gunRecoilVelocity)){
            Vector3 pos = new Vector3();
            float distance = ZeppMaths.getDistance(barrel.transform.getTranslation(pos), positionBarrel);
            // shoot sets oldDistance to Float.MAX_VALUE, so the first reversed frame only records
            // a distance; the first later frame whose distance to positionBarrel grows ends the
            // recoil and snaps the barrel to the matrix saved at firing.
            if (distance > oldDistance){
                isAttenuatingRecoil = false;
                gunRecoilVelocity.set(0, 0 ,0);
                gunRecoilVelocityAttenuation.set(0, 0, 0);
                barrel.transform.set(initialMatrixWhenFired);
                oldDistance = Float.MAX_VALUE;
            }
            else{
                oldDistance = distance;
            }

        }
    }

    @Override
    public void shoot(ZeppAssault.ObjectUpdater objectUpdater, Shell.ShellType shellType, float dt){
        if (target == null){
            return;
        }
        timeSinceFire = 0; // measured in seconds
        oldDistance = Float.MAX_VALUE;
        float rotAngleTurret = ZeppMaths.normAngle(currentTurretAngle.y);
        // The recoil direction comes from the x component of currentTurretAngle.
        float rotAngleBarrel = ZeppMaths.normAngle(currentTurretAngle.x);

        //v0 di m/s
        float v0 = shellType.v0;
        float mass = shellType.mass + (shellType.propellantMass * 0.5F);

        //masses are in kg, velocity is in m/s
        float pr = v0 * mass;
        // Barrel speed from momentum balance: v0 = 800 with a 9 kg shell and 2 kg propellant gives
        // mass 10 and momentum 8000, which a 1000 kg barrel turns into 8 m/s.
        float vi = pr / barrelMass;
        gunRecoilVelocity.set((float)Math.cos(rotAngleBarrel) * vi, vi * (float)Math.sin(rotAngleBarrel), 0);
        // The sign of each component is recorded at firing, with zero counted as positive, for
        // updateRecoil to compare against.
        gunRecoilVelocityAttenuation.set(gunRecoilVelocity.cpy().scl((1 / (reloadTime * recoilFactor))));
        gunRecoilSign.set(gunRecoilVelocity.x >= 0 ? 1.0F : -1.0F, gunRecoilVelocity.y >= 0 ? 1.0F : -1.0F,gunRecoilVelocity.z >= 0 ? 1.0F : -1.0F);



        if (isAttenuatingRecoil){
            //torna alla posizione di partenza prima di creare un altra initialMatrixWhenFired
            //altrimenti il colpo successivo potrebbe avere il cannone più staccato
            barrel.transform.set(initialMatrixWhenFired);
        }
        isAttenuatingRecoil = true;

        // getTranslation writes into its argument, so positionTurret now holds the barrel's
        // translation.
        barrel.transform.getTranslation(positionTurret);
        // A new Matrix4 copy, so the recoil movement of barrel.transform leaves the saved rest
        // matrix unchanged.
        initialMatrixWhenFired = new Matrix4(barrel.transform);
        positionBarrel = barrel.transform.getTranslation(positionBarrel);


        // Recomputed before the shell and the flash, both of which use it.
        directionToTarget = target.cpy().sub(bulletSpawnPosition);

        PoolableObject<Shell> shell = ObjectPool.getValue(shellType.name, dt);
        shell.value.reset(anim, this, shellType, bulletSpawnPosition.x, bulletSpawnPosition.y, bulletSpawnPosition.z, target.y, directionToTarget.cpy().nor());
        objectUpdater.addShell(shell);

        startMuzzleFLashAnimation(dt);



    }

    /**
     * Takes the provider's point when there is no target yet or when any coordinate differs; a
     * null from the provider keeps the current target. The copy stops later changes to the
     * provider's vector from moving the target. Angles are atan2 results in radians, measured from
     * positionTurret + pivotPointTurret.
     */
    private void getTarget(){
        Vector3 newTar = targetProvider.getAlternativeCrosshairPos();
        if (newTar != null && target == null){
            target = newTar.cpy();
            requiredTurretAngle.set((float)Math.atan2(target.z - (positionTurret.z + pivotPointTurret.z), target.x - (positionTurret.x + pivotPointTurret.x)),
                    (float)Math.atan2(target.y - (positionTurret.y + pivotPointTurret.y), target.z - (positionTurret.z + pivotPointTurret.z)), 0);
            directionToTarget = target.cpy().sub(bulletSpawnPosition);
        }
        else if(newTar != null && (newTar.x != target.x || newTar.y != target.y || newTar.z != target.z)){
            target = newTar.cpy();
            requiredTurretAngle.set((float)Math.atan2(target.z - (positionTurret.z + pivotPointTurret.z), target.x - (positionTurret.x + pivotPointTurret.x)),
                    (float)Math.atan2(target.y - (positionTurret.y + pivotPointTurret.y), target.z - (positionTurret.z + pivotPointTurret.z)), 0);
            directionToTarget = target.cpy().sub(bulletSpawnPosition);
        }
    }

    @Override
    public void turnTurret(float dt){

        // Turning is skipped during recoil because the barrel copy at the end would overwrite the
        // recoiling barrel.
        if (isAttenuatingRecoil){
            return;
        }

        float adder = 0;
        // Above MAX_TURRET_ANGLE_Y the turret moves toward the limit instead and stays unaligned,
        // so no shot fires.
        if (requiredTurretAngle.y > MAX_TURRET_ANGLE_Y){
            adder = currentTurretAngle.y - MAX_TURRET_ANGLE_Y;
            if(adder > maxTurnRate * dt){
                adder = maxTurnRate * dt;
            }
            else if (adder < -maxTurnRate * dt){
                adder = -maxTurnRate * dt;
            }
            isGunAlignedOnTarget = false;
        }
        else{
            // With current 0.5, required 0.2 and a step limit of 0.1, the turret moves to 0.4 and
            // then 0.3 while unaligned; the last gap of 0.1 fits in one step, so it ends aligned
            // at 0.2.
            adder = currentTurretAngle.y - requiredTurretAngle.y;
            if(adder > maxTurnRate * dt){
                adder = maxTurnRate * dt;
                isGunAlignedOnTarget = false;
            }
            else if (adder < -maxTurnRate * dt){
                adder = -maxTurnRate * dt;
                isGunAlignedOnTarget = false;
            }
            else{
                isGunAlignedOnTarget = true;
            }
        }
        // The turret rotates about the pivot by translating to it, rotating about local Z and
        // translating back; the barrel then copies the turret.
        turret.transform.translate(pivotPointTurret).rotateRad(Vector3.Z, adder).translate(pivotPointTurretNegative);
        barrel.transform.set(turret.transform);
        currentTurretAngle.add(0, -adder, 0);
    }

    @Override
    public boolean isReadyToShoot(){
        return isReloaded && isGunAlignedOnTarget && target != null && !isAttenuatingRecoil;
    }

    @Override
    public void render(ModelBatch modelBatch, Environment environment){
        modelBatch.render(chassis, environment);
        modelBatch.render(turret, environment);
        modelBatch.render(barrel, environment);
    }

    @Override
    public void startMuzzleFLashAnimation(float deltatime){
        PoolableObject<ParticleEffect> flashRed = ObjectPool.getValue("effects/muzzleFlashRed.pfx", deltatime);
        PoolableObject<ParticleEffect> flashYellow = ObjectPool.getValue("effects/muzzleFlashYellow.pfx", deltatime);
        PoolableObject<ParticleEffect> flashSmoke = ObjectPool.getValue("effects/muzzleFlashSmoke.pfx", deltatime);

        PoolableObject<ParticleEffect> diskRed = ObjectPool.getValue("effects/muzzleFlashDiskRed.pfx", deltatime);
        PoolableObject<ParticleEffect> diskYellow = ObjectPool.getValue("effects/muzzleFlashDiskYellow.pfx", deltatime);
        PoolableObject<ParticleEffect> diskSmoke = ObjectPool.getValue("effects/muzzleFlashDiskSmoke.pfx", deltatime);

        diskRed.value.setTransform(empty);
        diskYellow.value.setTransform(empty);
        diskSmoke.value.setTransform(empty);

        flashRed.value.setTransform(empty);
        flashYellow.value.setTransform(empty);
        flashSmoke.value.setTransform(empty);

        turret.transform.getRotation(rotation);

        Vector3 normDir = directionToTarget.cpy().nor();

        // normDir is copied here because the disk line scales it in place.
        Vector3 flashPos = bulletSpawnPosition.cpy().add(normDir.cpy().scl(MUZZLE_FLASH_OFFSET));
        Vector3 diskPos = bulletSpawnPosition.cpy().add(normDir.scl(MUZZLE_FLASH_OFFSET * 0.9F));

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

    @Override
    public void dispose() {
    }
}
