/*
 * Adds a pitching gun to a zeppelin that picks an anti-air target, turns toward it at a capped
 * rate and fires pooled shells. Each update first advances the reload timer, then chooses or
 * rechecks the target and sets the wanted angle. It fires only when reloaded, visible and already
 * aligned. Alignment comes from the last move call, which steps the gun angle toward the wanted
 * one and carries the gun along with the hull. Explosions reported back through shellExploded
 * shift the next aim along z.
 */
package com.callalix.zeppAssault.sprites

import com.badlogic.gdx.graphics.g3d.Environment
import com.badlogic.gdx.graphics.g3d.ModelBatch
import com.badlogic.gdx.graphics.g3d.ModelInstance
import com.badlogic.gdx.math.Vector3
import com.callalix.zeppAssault.miscellaneous.Effects.AnimationProvider
import com.callalix.zeppAssault.miscellaneous.ZepContainer
import com.callalix.zeppAssault.miscellaneous.ZeppMaths
import com.callalix.zeppAssault.miscellaneous.pools.ObjectPool
import kotlin.math.atan2

class GunZeppelin(container: ZepContainer, handler: Zeppelin.ZeppelinHandler, private val animationProvider: AnimationProvider) : Zeppelin(container, handler, animationProvider), Shell.Shooter {
    private val gunModel: ModelInstance = container.gun.copy()
    private val reloadTime = container.gunReloadTime
    private val damage = container.gunDamage
    private var timeSinceFire: Float = 0.0f
    private var gunPos = Vector3()
    /**
     * Gun pivot relative to gunPos, scaled by the container scale times 100; the negated copy lets
     * move rotate about the pivot instead of the origin.
     */
    private var pivotPointGun = Vector3(0f,-15.31f,52.235f).scl(container.scale * 100)
    private var pivotPointGunNegative = pivotPointGun.cpy().scl(-1f)
    /**
     * Turn cap per unit of dt: move multiplies it by dt to get the largest step in one call.
     */
    private val maxGunRotationSpeed = ZeppMaths.PI / 5
    private var currentGunAngle: Float = 0.0f
    private var oldGunAngle = 0f
    private var wantedGunAngle: Float = 0.0f
    private var isReloaded: Boolean = false
    private var isGunAlignedOnTarget: Boolean = false
    private val bulletSpawnPosition = Vector3()
    private val impactCorrectionOffset = Vector3()
    private val targetPos = Vector3()
    /**
     * Largest accepted ratio of height drop to z distance; larger ratios mean the target is too
     * close below.
     */
    private val maxGunDepressionK = 1.5f
    private val explosionAltitude = 2f
    /**
     * Mirrors the pivot in z: move places the spawn point at gunPos plus the pivot's (x, y, -z).
     */
    private val bulletSpawnPointZOffset = pivotPointGun.z*-2f
    private var target: AntiAir? = null

    init {

        gunPos = position.cpy()
        bulletSpawnPosition.set(gunPos).add(pivotPointGun)
        gunModel.transform.setToTranslation(gunPos)
        gunModel.transform.rotate(Vector3.Y, 180f)

        // Starts the timer negative so the first shot also waits out a random 2 to 5 units plus a
        // speed term; speed length 10 and width 30 give -0.5, so the start lies between -5.5 and
        // -2.5.
        timeSinceFire = -speed.len() * 1.5f / (boundingBox.width) - random.nextFloat() * 3f - 2f
    }

    override fun render(modelBatch : ModelBatch?, environment: Environment?) {
        // Render the Zeppelin's model
        super.render(modelBatch, environment)
        // Render the gun
        modelBatch!!.render(gunModel, environment)
    }

    private fun reload(dt: Float) {
        timeSinceFire += dt
        isReloaded = timeSinceFire > reloadTime
    }

    override fun move(dt: Float) {
        super.move(dt)
        oldGunAngle = currentGunAngle
        val angle = maxGunRotationSpeed*dt

        // Moves at most one step toward wantedGunAngle per call and snaps once within a step; only
        // the snap marks the gun aligned, so firing waits for the turn to finish.
        if (wantedGunAngle > currentGunAngle+angle){
            currentGunAngle += angle
            isGunAlignedOnTarget = false
        }
        else if (wantedGunAngle < currentGunAngle-angle){
            currentGunAngle -= angle
            isGunAlignedOnTarget = false
        }
        else {
            currentGunAngle = wantedGunAngle
            isGunAlignedOnTarget = true
        }

        // gunPos follows the hull by integrating speed itself, since it is copied from position
        // only once in init.
        gunPos.add(speed.x*dt,speed.y*dt,speed.z*dt)
        bulletSpawnPosition.set(gunPos).add(pivotPointGun.cpy().add(0f,0f, bulletSpawnPointZOffset))
        gunModel.transform.setToTranslation(gunPos)
        // Order matters: yaw the gun 180 degrees, then pitch it about X around the pivot by moving
        // to the pivot, rotating and moving back.
        gunModel.transform.rotate(Vector3.Y, 180f)
        gunModel.transform.translate(pivotPointGun).rotateRad(Vector3.X, currentGunAngle).translate(pivotPointGunNegative)
    }

    override fun update(dt: Float): Boolean {
        reload(dt)
        tryToShoot(dt)

        return super.update(dt)
    }

    private fun tryToShoot(dt: Float) {
        val rayHit = Vector3()
        // A new target is sought only when none is held or the held one has no health left. The
        // scan runs from the last anti-air down; an out-of-reach one clears target, and while a
        // dead old target is still held, each in-reach candidate is taken only on a coin flip.
        if (target == null || target!!.health <= 0f) {
            for (i in handler.antiAirs.lastIndex downTo 0) {
                if (handler.antiAirs[i] != null) {
                    rayHit.set(handler.antiAirs[i]!!.bulletSpawnPosition)
                    rayHit.y = 0f
                    // Aim vector: target spawn point dropped to y 0, minus own spawn point, plus
                    // the z correction from the last explosion.
                    rayHit.sub(bulletSpawnPosition).add(impactCorrectionOffset)
                    // Drop over z distance: a drop of -60 over z -80 gives 0.75, within 0 to 1.5;
                    // the same drop over z -30 gives 2 and is rejected.
                    val angle = rayHit.y / rayHit.z
                    // not too close
                    // alean the gun into the distance
                    if (angle > maxGunDepressionK || angle < 0f){
                        target = null
                    }
                    else if (target == null || !random.nextBoolean()) {
                        target = handler.antiAirs[i]
                        break
                    }
                }
            }
            // The fallback target is stored even when out of reach. The next call rechecks it in
            // the else branch. A dead target that no candidate replaced falls back too.
            if (target == null || target!!.health <= 0f) {
                rayHit.set(handler.eightyEight.bulletSpawnPosition)
                rayHit.y = 0f
                rayHit.sub(bulletSpawnPosition).add(impactCorrectionOffset)
                target = handler.eightyEight
                val angle = rayHit.y / rayHit.z
                // not too close
                // alean the gun into the distance
                if (angle > maxGunDepressionK || angle < 0f) return
            }
            if (target == null) return
        } else {
            // Keep the current target only while it stays within the gun's reach
            rayHit.set(target!!.bulletSpawnPosition)
            rayHit.y = 0f
            rayHit.sub(bulletSpawnPosition).add(impactCorrectionOffset)
            val angle = rayHit.y / rayHit.z
            if (angle > maxGunDepressionK || angle < 0f) {
                target = null
                return
            }
        }
        if (target == null) return
        rayHit.nor()
        // Normalising keeps the angle unchanged and gives the shell a unit direction; for y -0.6
        // and z -0.8, atan2 is about -2.498, and adding pi yields about 0.644 rad.
        wantedGunAngle = atan2(rayHit.y, rayHit.z) + ZeppMaths.PI

        if (isReloaded && isVisible && isGunAlignedOnTarget) {
            // Shells come from the pool keyed by the shell type's name; reset receives the spawn
            // point, explosion altitude and normalised aim.
            val shell = ObjectPool.getValue<Shell>(Shell.ShellType.ZeppelinShell.name, dt)
            shell.value.reset(
                animationProvider,
                this,
                Shell.ShellType.ZeppelinShell,
                bulletSpawnPosition.x,
                bulletSpawnPosition.y,
                bulletSpawnPosition.z,
                explosionAltitude,
                rayHit
            )
            shell.value.damage = damage
            handler.shotFired(shell)
            timeSinceFire = 0f
            // Stores where the target was at firing, for comparison in shellExploded.
            targetPos.set(target!!.bulletSpawnPosition)
        }
    }

    override fun shellExploded(pos: Vector3?, dirToTarget: Vector3?) {
        // Replaces the previous correction instead of adding to it: a target z of 100 and an
        // explosion at 90 give 10, which the next aim vector adds to its z; pos must not be null.
        impactCorrectionOffset.z = targetPos.z - pos!!.z
    }
}
