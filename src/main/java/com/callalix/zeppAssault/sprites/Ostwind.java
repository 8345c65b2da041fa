/*
 * Implements the Ostwind anti-air tank, which fires Ostwind shells at the nearest eligible
 * zeppelin. Every other update picks a target and sets the barrel's required elevation from it.
 * Each update then runs reload timing, recoil and a rate-limited barrel turn, and shoots when
 * ready. Shots come in magazines of 8 with a 3-second reload between them. Shell explosions feed
 * back an aim correction. The constructor must end with postConstructor, because updateReload
 * throws without it.
 */
package com.callalix.zeppAssault.sprites;

import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.particles.ParticleEffect;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.callalix.zeppAssault.miscellaneous.Constants;
import com.callalix.zeppAssault.miscellaneous.Effects.AnimationProvider;
import com.callalix.zeppAssault.miscellaneous.ZeppAssault;
import com.callalix.zeppAssault.miscellaneous.ZeppMaths;
import com.callalix.zeppAssault.miscellaneous.pools.ObjectPool;
import com.callalix.zeppAssault.miscellaneous.pools.PoolableObject;

import java.util.ArrayList;

/**
 * Anti-Air tank
 *
 */

public class Ostwind extends AntiAir {

    public Zeppelin targetZepp;
    public static final float MUZZLE_FLASH_OFFSET = 2f;
    public float altOffset = 1.31f;
    public float pivotOffset = 1.736f;
    /**
     * Toggled each update so the target search runs on alternate frames.
     */
    private boolean isEven = true;
    private int magSize = 8;
    /**
     * Counts down once per shot; at zero, updateReload starts a magazine reload.
     */
    private int magCount = magSize;
    private boolean isReloadingMag = false;
    private boolean hasTarget = false;
    public TargetProvider targetProvider;
    private static final Vector3 down = new Vector3(0, -1, 0);

    public Ostwind(
            AnimationProvider animProvider,
            TargetProvider targetProvider,
            Vector3 spawnPosition) {
        super(AntiAirType.Ostwind, animProvider);
        this.targetProvider = targetProvider;
        this.positionChassis = spawnPosition.cpy();
        this.positionBarrel = positionChassis.cpy();
        this.positionTurret = positionChassis.cpy();
        chassis.transform.setToTranslation(this.positionChassis);
        turret.transform.setToTranslation(positionTurret);
        barrel.transform.setToTranslation(positionBarrel);
        this.requiredTurretAngle = new Vector3(0, 0, 0);
        this.currentTurretAngle = new Vector3(requiredTurretAngle);
        // The turret pivot sits pivotOffset above the chassis origin. Its negated copy lets the
        // barrel rotate about the pivot, not about its own origin.
        this.pivotPointTurret = new Vector3(0f, pivotOffset, 0f);
        this.pivotPointTurretNegative = pivotPointTurret.cpy().scl(-1f);
        recoilFactor = 8f;
        // Shells and muzzle flashes originate at the pivot point in world space.
        bulletSpawnPosition = positionChassis.cpy().add(pivotPointTurret);
        super.postConstructor();
    }


    @Override
    public void shoot(
            ZeppAssault.ObjectUpdater updater,
            Shell.ShellType shellType,
            float delta) {
        // target is the aim point that setTarget copies from the chosen zeppelin.
        if (target == null) {
            return;
        }
        timeSinceFire = 0f;
        oldDistance = Float.MAX_VALUE;
        float x = currentTurretAngle.y;
        float y = currentTurretAngle.x;
        x = ZeppMaths.normAngle(x);
        y = ZeppMaths.normAngle(y);


        // Apply recoil in gunRecoilVelocity
        float recoil = shellType.v0
                * (shellType.mass + 1f / 2f * shellType.propellantMass)
                / barrelMass
                * -1;
        gunRecoilVelocity.set(0,
                recoil * (float)Math.sin(y),
                recoil * (float)Math.cos(y));
        // Each axis of the attenuation is the recoil velocity divided by reloadTime * recoilFactor
        // (8 here).
        gunRecoilVelocityAttenuation.set(
                gunRecoilVelocity.x / (reloadTime * recoilFactor),
                gunRecoilVelocity.y / (reloadTime * recoilFactor),
                gunRecoilVelocity.z / (reloadTime * recoilFactor));
        gunRecoilSign.set(gunRecoilVelocity.x >= 0f ? 1f : -1f,
                gunRecoilVelocity.y >= 0f ? 1f : -1f,
                gunRecoilVelocity.z >= 0f ? 1f : -1f);
        // While this is set, turnTurret returns early, so the barrel does not turn during recoil.
        isAttenuatingRecoil = true;


        // Set barrel and quick modifier initial values
        barrel.transform.getTranslation(positionBarrel);
        // Snapshot of the barrel transform at the moment of firing.
        initialMatrixWhenFired = new Matrix4(barrel.transform);
        positionBarrel = barrel.transform.getTranslation(positionBarrel);


        // Launch Shell
        PoolableObject<Shell> shell = ObjectPool.getValue(
                shellType.name,
                delta);
        // The shell starts at the pivot and is given the target's height and a normalized copy of
        // the aim direction.
        shell.value.reset(
                anim,
                this,
                shellType,
                bulletSpawnPosition.x,
                bulletSpawnPosition.y,
                bulletSpawnPosition.z,
                target.y,
                directionToTarget.cpy().nor()
        );
        updater.addShell(shell);
        magCount--;

        startMuzzleFLashAnimation(delta);
    }

    @Override
    public void turnTurret(float delta) {
        if (isAttenuatingRecoil) {
            return;
        }
        // ix is current minus required angle, clamped to plus or minus maxTurnRate * delta. The
        // gun counts as aligned only when no clamping was needed. With a rate of 1 and delta
        // 0.016, a 0.1 gap is clamped to 0.016 and the gun is not aligned.
        float ix = -(requiredTurretAngle.y - currentTurretAngle.y);
        isGunAlignedOnTarget = true;
        if (ix > this.maxTurnRate * delta) {
            ix = this.maxTurnRate * delta;
            isGunAlignedOnTarget = false;
        } else if (ix < -this.maxTurnRate * delta) {
            ix = -this.maxTurnRate * delta;
            isGunAlignedOnTarget = false;
        }
        // Moves to the pivot, rotates about X, then moves back, so the barrel swings around the
        // pivot.
        barrel.transform.translate(pivotPointTurret).rotateRad(Vector3.X, ix).translate(pivotPointTurretNegative);
        // Adding -ix moves the current angle toward the required one by the step just applied.
        currentTurretAngle.add(0, -ix, 0);
    }

    @Override
    public boolean update(ZeppAssault.ObjectUpdater updater, float delta) {
        if (isEven) {
            getTarget();
        }
        isEven = !isEven;
        updateReload(delta);
        super.updateRecoil(delta);
        turnTurret(delta);
        if (target != null) {
            if (this.isReadyToShoot()) {
                shoot(updater, Shell.ShellType.Ostwind, delta);
            }
        }

        return !shouldDie();
    }

    @Override
    public boolean isReadyToShoot() {
        // Shooting needs the reload done, the gun aligned, rounds left and no magazine reload, and
        // a live target.
        if (!isReloaded || !isGunAlignedOnTarget) return false;
        if (isReloadingMag || magCount <= 0) return false;
        if (!hasTarget) return false;
        if (targetZepp == null || targetZepp.isCrashing) return false;
        return true;
    }

    @Override
    public void updateReload(float delta) {
        if (!isPostConstructorCalled) {
            throw new RuntimeException("postConstructor() not called!");
        }
        timeSinceFire += delta;

        isReloaded = (timeSinceFire > reloadTime);

        // A magazine reload lasts just over 3 seconds, then refills 8 rounds and restarts the shot
        // timer. It is checked before the start below, so a reload cannot begin and finish in one
        // call.
        if(isReloadingMag && timeSinceFire > 3f){
            isReloadingMag = false;
            timeSinceFire = 0f;
            magCount = magSize;
        }

        // Zeroing the timer makes the 3-second magazine reload count from now.
        if (magCount <= 0 && !isReloadingMag) {
            isReloadingMag = true;
            isReloaded = false;
            timeSinceFire = 0f;
        }
    }

    private void getTarget() {
        ArrayList<Zeppelin> zeppelins = targetProvider.getZeppelins();
        // A target that has moved below the spawn point's z is dropped.
        if (targetZepp != null && targetZepp.position.z < bulletSpawnPosition.z) {
            targetZepp = null;
        }
        for (int i = 0; i < zeppelins.size(); i++) {
            Zeppelin zep = zeppelins.get(i);
            if (!zep.isVisible) continue;
            // The current target is skipped because it is already chosen.
            if (zep.equals(targetZepp)) {
                continue;
            }
            if (zep.position.z < bulletSpawnPosition.z) continue;
            float front = zep.position.z + zep.boundingBox.getWidth() / 2;
            if (front < Constants.Spawn.EIGHTY_EIGHT_SPAWN.z) {
                continue;
            }
            // The zeppelin with the smallest z wins, and a dead or absent target is replaced at
            // once. Each switch resets the aim correction.
            if (targetZepp != null && !targetZepp.isDead) {
                if (targetZepp.position.z > zep.position.z) {
                    targetZepp = zep;
                    angleCorrectionOffset.set(0, 0, 0);
                }
            } else {
                targetZepp = zep;
                angleCorrectionOffset.set(0, 0, 0);
            }
        }
        if (targetZepp != null) {
            hasTarget = true;
            setTarget(targetZepp);
        } else {
            hasTarget = false;
        }
    }

    public void setTarget(Zeppelin target) {
        // Elevation is the angle between the aim line and straight down, minus pi/2: a level
        // target gives 0 and one straight overhead gives pi/2. Then 70% of the correction offset
        // is added.
        requiredTurretAngle.set(0, (float) (Math.acos(ZeppMaths.scalarProd(target.position.cpy().sub(bulletSpawnPosition).nor(), down)) - Math.PI / 2), 0)
                .add(angleCorrectionOffset.x * 0.7f, angleCorrectionOffset.y * 0.7f, angleCorrectionOffset.z * 0.7f);
        if (directionToTarget == null) {
            // The aim direction lies in the Y-Z plane: (0, sin, cos) of the elevation.
            directionToTarget = new Vector3(0, (float) Math.sin(requiredTurretAngle.y), (float) Math.cos(requiredTurretAngle.y)).nor();
        } else {
            directionToTarget.set(0, (float) Math.sin(requiredTurretAngle.y), (float) Math.cos(requiredTurretAngle.y)).nor();
        }
        if (this.target == null) {
            // The target's position is copied, so the aim point does not follow the zeppelin
            // between searches.
            this.target = target.position.cpy();
        } else {
            this.target.set(target.position.cpy());
        }
    }

    @Override
    public void render(ModelBatch batch, Environment env) {
        batch.render(chassis, env);
        batch.render(turret, env);
        batch.render(barrel, env);
    }

    @Override
    public void startMuzzleFLashAnimation(float delta) {
        PoolableObject<ParticleEffect> flashRed = ObjectPool.
                getValue("effects/muzzleFlashRed40mm.pfx", delta);
        PoolableObject<ParticleEffect> flashYellow = ObjectPool.
                getValue("effects/muzzleFlashYellow40mm.pfx", delta);
        PoolableObject<ParticleEffect> flashSmoke = ObjectPool.
                getValue("effects/muzzleFlashSmoke40mm.pfx", delta);
        // Each effect is reset to the shared empty matrix, then moved to MUZZLE_FLASH_OFFSET ahead
        // of the pivot along the aim and turned by the turret's rotation.
        flashRed.value.setTransform(empty);
        flashYellow.value.setTransform(empty);
        flashSmoke.value.setTransform(empty);

        turret.transform.getRotation(rotation);
        Vector3 flashPos = bulletSpawnPosition.cpy().add(directionToTarget.cpy().nor().scl(MUZZLE_FLASH_OFFSET));
        flashRed.value.translate(flashPos);
        flashRed.value.rotate(rotation);
        flashYellow.value.translate(flashPos);
        flashYellow.value.rotate(rotation);
        flashSmoke.value.translate(flashPos);
        flashSmoke.value.rotate(rotation);

        flashRed.value.start();
        flashYellow.value.start();
        flashSmoke.value.start();

        anim.addActiveParticleEffect(flashRed);
        anim.addActiveParticleEffect(flashYellow);
        anim.addActiveParticleEffect(flashSmoke);
    }

    @Override
    public void shellExploded(Vector3 hitPos, Vector3 directionToTarget) {
        // Feedback is ignored during a magazine reload.
        if (isReloadingMag) return;
        // The Y correction becomes the angle between the spawn-to-hit line and the shell's
        // direction. acos keeps it in 0 to pi, so the correction only ever raises the aim.
        angleCorrectionOffset.set(
                angleCorrectionOffset.x,
                (float) Math.acos(ZeppMaths.scalarProd(hitPos.cpy().sub(bulletSpawnPosition).nor(), directionToTarget)),
                angleCorrectionOffset.z
        );
    }

    @Override
    public void dispose() {
    }

}
