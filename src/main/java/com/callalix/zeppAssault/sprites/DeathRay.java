/*
 * Implements a beam gun as an AntiAir that never fires shells. It picks a zeppelin, pitches its
 * barrel toward it and, while aligned, damages zeppelins that a fan of three rays passes through.
 * update alternates on isEven: one frame searches for a target, and the next rebuilds the ray fan
 * and burns. setTarget derives requiredTurretAngle in the y–z plane, and turnTurret steps toward
 * it by at most maxTurnRate·dt, setting isGunAlignedOnTarget. addTargetData writes the beam's
 * screen origin and angle into arrays supplied by the caller.
 */
package com.callalix.zeppAssault.sprites;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.Ray;
import com.callalix.zeppAssault.miscellaneous.Constants;
import com.callalix.zeppAssault.miscellaneous.Effects.AnimationProvider;
import com.callalix.zeppAssault.miscellaneous.ZeppAssault;

import java.util.ArrayList;

public class DeathRay extends AntiAir {
	/**
	 * Angular offset, in radians, of the two outer rays from the middle ray.
	 */
	public static final float ANGLE_TOLERANCE = 0.07f;
	public Zeppelin targetZepp;
	public TargetProvider targetProvider;
	private boolean isEven = true;
	private boolean hasTarget = false;
	private Ray[] rays = new Ray[3];
	private boolean isRayArrayInitialized = false;
	/**
	 * Screen-space beam origin, computed once on first use; -1 marks it as not yet computed.
	 */
	private float shaderX = -1, shaderY = -1;

	public DeathRay(AnimationProvider anim, TargetProvider targetProvider, Vector3 position) {
		super(AntiAirType.DeathRay, anim);
		this.targetProvider = targetProvider;

		this.positionChassis = position.cpy();
		this.positionBarrel = positionChassis.cpy();
		this.positionTurret = positionChassis.cpy();
		this.chassis.transform.setToTranslation(positionChassis);
		this.turret.transform.setToTranslation(positionTurret);
		this.barrel.transform.setToTranslation(positionBarrel);

		// After this 90° turn about Y, the local Z axis maps to world X. The barrel's rotation
		// about Z in turnTurret therefore pitches it within the world y–z plane that the rays use.
		this.chassis.transform.rotate(Vector3.Y, 90);
		this.turret.transform.rotate(Vector3.Y, 90);
		this.barrel.transform.rotate(Vector3.Y, 90);

		this.requiredTurretAngle = new Vector3(0, 0, 0);
		this.currentTurretAngle = new Vector3(requiredTurretAngle);

		//pivot point of the turret
		this.pivotPointTurret = new Vector3(2.1038241f, 2.8532f, 0f);
		// Used in turnTurret to move the pivot back after rotating about it.
		this.pivotPointTurretNegative = pivotPointTurret.cpy().scl(-1);

		//the order of the following lines is important
		this.bulletSpawnPosition = this.pivotPointTurret.cpy();
		// Ry(90°) maps local x to world -z. The pivot (2.10, 2.85, 0) becomes (0, 2.85, -2.10)
		// before the chassis offset is added, so z must be read from x before x is zeroed.
		this.bulletSpawnPosition.z = -this.bulletSpawnPosition.x;
		this.bulletSpawnPosition.x = 0;
		bulletSpawnPosition.add(positionChassis);

		for(int i = 0; i < rays.length; ++i) {
			// Each ray starts at the muzzle point; turnTurret sets only the directions.
			rays[i] = new Ray();
			rays[i].origin.set(bulletSpawnPosition.cpy());
		}

		this.postConstructor();
	}

	/**
	 * Static and shared by every DeathRay, so upgrades affect all of them.
	 */
	public static float getDamage() {
		return DeathRayType.damage;
	}

	/**
	 * shaderCoords holds two entries per slot: slot 1 writes shaderCoords[2] and [3]. The first
	 * zero entry in coords marks the slot.
	 */
	public void addTargetData(PerspectiveCamera cam, float[] shaderCoords, float coords[]) {
		//shaderCoords receives the ray origin in screen space [0, 1], coords the angle towards the target
		if (isRayArrayInitialized && isGunAlignedOnTarget && hasTarget && target != null && targetZepp != null && !targetZepp.isCrashing) {
			int freeSlot = 0;
			for (; freeSlot < coords.length && coords[freeSlot] != 0; ++freeSlot){}

			if (shaderX == shaderY && shaderY == -1) { //-1 means they weren't initialised yet. Each shot must originate in the same Screen Position
				Vector3 vec = cam.project(bulletSpawnPosition.cpy());
				shaderX = vec.x / Gdx.graphics.getWidth();
				shaderY = vec.y / Gdx.graphics.getHeight();
			}

			int index = freeSlot * 2;
			shaderCoords[index] = shaderX;
			shaderCoords[index + 1] = shaderY;

			Vector3 vec = cam.project(target.cpy());
			// Angle in radians from the cached origin to the projected target, both normalised by
			// screen size. A target straight above the origin gives π/2.
			coords[freeSlot] = (float) Math.atan2(- shaderY + vec.y / Gdx.graphics.getHeight(), - shaderX + vec.x / Gdx.graphics.getWidth());
		}
	}

	private void burn(ArrayList<Zeppelin> zeps, int dps, float dt) {
		if (isRayArrayInitialized && isGunAlignedOnTarget && hasTarget && target != null && targetZepp != null) {
			int len = zeps.size();
			for (int i = 0; i < len; ++i) {
				Zeppelin zepp = zeps.get(i);
				float count = 0;
				count += Intersector.intersectRayBoundsFast(rays[0], zepp.boundingBox) ? 1 : 0;
				count += Intersector.intersectRayBoundsFast(rays[2], zepp.boundingBox) ? 1 : 0;
				// If both outer rays hit, the middle ray counts as hit and the total is 3;
				// otherwise the middle ray's own test is added. Hits by rays 0 and 1 only give 2/3
				// of the damage.
				count = (count == 2) ? 3 : count + (Intersector.intersectRayBoundsFast(rays[1], zepp.boundingBox) ? 1 : 0);
				// Runs every other frame, so dps 2 makes up for the skipped frame. With damage 4,
				// three hits and dt 1/60, each burn deals about 0.133, which is 4 per second.
				if (count > 0)
					zepp.damage(DeathRayType.damage * dps * (count / rays.length) * dt);
			}
		}
	}

	@Override
	public void turnTurret(float dt) { //overwritten because ray array has to be linear!
		// During recoil the barrel stays put and isGunAlignedOnTarget keeps its last value.
		if (isAttenuatingRecoil) return;
		// Adding -angleX to current.y below moves it exactly to required.y when no clamp applies.
		// With a gap of 0.3 and maxTurnRate·dt of 0.05, the barrel turns 0.05 and stays unaligned.
		float angleX = -requiredTurretAngle.y + currentTurretAngle.y;
		isGunAlignedOnTarget = true;

		// if amount to turn to high
		if (angleX > maxTurnRate * dt) {
			angleX = maxTurnRate * dt;
			isGunAlignedOnTarget = false;
		} else if (angleX < -maxTurnRate * dt) {
			angleX = -maxTurnRate * dt;
			isGunAlignedOnTarget = false;
		}

		// Only the barrel pivots. The chassis and turret keep their construction transform.
		barrel.transform.translate(pivotPointTurret).rotateRad(Vector3.Z, angleX).translate(pivotPointTurretNegative);

		currentTurretAngle.add(0, -angleX, 0);

		// Rays follow the required angle, not the barrel's current angle. This runs on burn
		// frames, and on the first call so that the rays exist.
		if (isEven || !isRayArrayInitialized) {
			rays[0].direction.set(0, (float) Math.sin(requiredTurretAngle.y - ANGLE_TOLERANCE), (float) Math.cos(requiredTurretAngle.y - ANGLE_TOLERANCE));
			rays[1].direction.set(0, (float) Math.sin(requiredTurretAngle.y), (float) Math.cos(requiredTurretAngle.y)).nor();
			rays[2].direction.set(0, (float) Math.sin(requiredTurretAngle.y + ANGLE_TOLERANCE), (float) Math.cos(requiredTurretAngle.y + ANGLE_TOLERANCE));
			isRayArrayInitialized = true;
		}
	}

	@Override
	public boolean update(ZeppAssault.ObjectUpdater objectUpdater, float dt) {
		if (isEven) getTarget();
		isEven ^= true;
		updateReload(dt);
		turnTurret(dt);
		if (isEven) {
			// Runs on the frame after getTarget, using the rays rebuilt in turnTurret.
			burn(targetProvider.getZeppelins(), 2, dt);
		}

		return !shouldDie();
	}

	@Override
	public void startMuzzleFLashAnimation(float time) {

	}

	@Override
	public void updateReload(float dt){
	}

	@Override
	public boolean isReadyToShoot(){
		// updateReload is empty here, so isReloaded keeps whatever value the base class gives it.
		return isReloaded && isGunAlignedOnTarget && hasTarget && targetZepp != null && !targetZepp.isCrashing;
	}

	private void getTarget() {
		ArrayList<Zeppelin> zeps = targetProvider.getZeppelins();
		for(Zeppelin z : zeps)
			if (z.isVisible && !z.equals(targetZepp) && !(z.position.z + z.boundingBox.getWidth() / 2 < Constants.Spawn.EIGHTY_EIGHT_SPAWN.z)) //boolean hack checks if targeted vehicle is on the left from spawned vehicle
				if (targetZepp == null || targetZepp.isDead) {
					targetZepp = z;
					// A new target restarts aim correction from zero.
					this.angleCorrectionOffset.set(0, 0, 0);
				} else if (targetZepp.position.z > z.position.z){
					targetZepp = z;
					this.angleCorrectionOffset.set(0, 0, 0);
				}
		if (targetZepp != null) {
			hasTarget = true;
			this.setTarget(targetZepp);
		} else {
			hasTarget = false;
		}
	}

	public void setTarget(Zeppelin zepp) {
		if (this.target == null)
			this.target = new Vector3();
		this.target = zepp.position.cpy();

		// Combined with the next two lines, this gives atan2(Δy, Δz) + π with Δ = spawn − target,
		// in (0, 2π]. A target ahead on +z at the same height gives 2π, pointing along +z.
		requiredTurretAngle.set(0, (float) -Math.atan2(bulletSpawnPosition.y - target.y, bulletSpawnPosition.z - target.z), 0);

		requiredTurretAngle.y -= Math.PI;
		requiredTurretAngle.y *= -1;

		//direction from the muzzle to the target
		if (directionToTarget == null)
			directionToTarget = new Vector3(0, (float) Math.sin(requiredTurretAngle.y), (float) Math.cos(requiredTurretAngle.y)).nor();
		else
			directionToTarget.set(0, (float) Math.sin(requiredTurretAngle.y), (float) Math.cos(requiredTurretAngle.y)).nor();
	}

	@Override
	public void render(ModelBatch mb, Environment env) {
		mb.render(chassis, env);
		mb.render(turret, env);
		mb.render(barrel, env);
	}

	@Override
	public void dispose() {
	}

	@Override
	public void shoot(ZeppAssault.ObjectUpdater objectUpdater, Shell.ShellType ammunition, float dt) {
		//shouldn't be called
	}

	/**
	 * upgradeDamage multiplies the shared static damage by 1.2 each time, so 4 becomes 4.8, then
	 * 5.76. upgradeAccuracy has no effect.
	 */
	public enum DeathRayType implements Ammunition {
		DEATH_RAY;

		public static float damage = 4;

		@Override
		public void upgradeDamage() {
			damage *= 1.2f;
		}

		@Override
		public void upgradeAccuracy() {
			//not defined
		}
	}
}
