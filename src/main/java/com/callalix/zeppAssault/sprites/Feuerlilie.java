/*
 * Runs an anti-air launcher that raises its barrel toward a chosen zeppelin and fires missiles
 * that first wait on the launch rail. On each update it looks for a new target on alternate frames
 * when the current one is gone, advances the reload and turns the barrel. Once half the reload
 * time has passed it mounts a new Missile on the rail, and it hands that missile to the updater
 * when isReadyToShoot holds. getTarget chooses the zeppelin, and setTarget turns it into a
 * required elevation that turnTurret follows at a limited rate.
 */
package com.callalix.zeppAssault.sprites;

import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.math.Vector3;
import com.callalix.zeppAssault.miscellaneous.Effects.AnimationProvider;
import com.callalix.zeppAssault.miscellaneous.ZeppAssault;
import com.callalix.zeppAssault.miscellaneous.ZeppMaths;

import java.util.ArrayList;
import java.util.Random;

public class Feuerlilie extends AntiAir {

	public Zeppelin targetZepp;

	/**
	 * Height of the barrel above the chassis, which is also the y offset of the pivot.
	 */
	public float altOffset = 1.1256f;
	public float pivotOffset = 2.4740322f;

	/**
	 * Missile that rides the barrel until it is fired; it is null between a shot and the next half
	 * reload.
	 */
	private Missile missileOnRail;

	private boolean hasTarget = false;
	private static final Vector3 down = new Vector3(0, -1, 0);

	private boolean isEven = true;
	private Random random = new Random();

	public TargetProvider targetProvider;


	public Feuerlilie(AnimationProvider anim, TargetProvider targetProvider, Vector3 position) {
		super(AntiAirType.Feuerlilie, anim);

		this.targetProvider = targetProvider;

		positionChassis = position.cpy();
		positionBarrel = positionChassis.cpy().add(0, altOffset, 0);
		positionTurret = positionChassis.cpy();

		chassis.transform.setToTranslation(positionChassis);
		turret.transform.setToTranslation(positionTurret);
		barrel.transform.setToTranslation(positionBarrel);

		chassis.transform.rotate(Vector3.Y, 90f);
		turret.transform.rotate(Vector3.Y, 90f);
		barrel.transform.rotate(Vector3.Y, 90f);

		requiredTurretAngle = new Vector3(0, 0, 0);
		currentTurretAngle = new Vector3(requiredTurretAngle);

		pivotPointTurret = new Vector3(pivotOffset, altOffset, 0);
		pivotPointTurretNegative = pivotPointTurret.cpy().scl(-1);

		// The spawn point gets x 0, 95% of the pivot height and a z moved back by pivotOffset; for
		// example, a chassis at z 10 spawns at z 10 − 2.474 = 7.526.
		bulletSpawnPosition = positionBarrel.cpy().add(pivotPointTurret);
		bulletSpawnPosition.set(0, bulletSpawnPosition.y*0.95f, bulletSpawnPosition.z-pivotOffset);

		super.postConstructor();
	}

	@Override
	public void render(ModelBatch batch, Environment environment) {
		batch.render(chassis, environment);
		batch.render(turret, environment);
		batch.render(barrel, environment);
		if(missileOnRail!=null) missileOnRail.render(batch, environment);
	}

	@Override
	public boolean update(ZeppAssault.ObjectUpdater updater, float delta) {
		// target search only runs every second frame
		if(isEven && (targetZepp==null || targetZepp.isCrashing || targetZepp.isDead || target==null)) {
			getTarget();
		}
		isEven = !isEven;

		updateReload(delta);
		turnTurret(delta);

		// A new missile appears on the rail halfway through the reload, so it is already mounted
		// while the rest of the reload runs.
		if(timeSinceFire>reloadTime/2 &&  missileOnRail==null && targetZepp!=null) {
			missileOnRail = new Missile(anim, targetProvider, bulletSpawnPosition, targetZepp);
		}
		if(missileOnRail!=null) {
			missileOnRail.updateOnRail(delta, currentTurretAngle.y);
		}

		if(target!=null && isReadyToShoot()) {
			shoot(updater, Missile.MissileType.Feuerlilie, delta);
		}

		return !shouldDie();
	}

	@Override
	public void shoot(ZeppAssault.ObjectUpdater updater, Missile.MissileType type, float delta) {
		if(target==null) return;
		timeSinceFire = 0;

		// The updater takes over the rail missile, and clearing the field lets update mount a
		// fresh one.
		updater.addMissile(missileOnRail);
		missileOnRail = null;

	}

	@Override
	public void shoot(ZeppAssault.ObjectUpdater updater, Shell.ShellType type, float delta) {

	}

	@Override
	public void turnTurret(float delta) {
		float angle;
		// When the required angle is past the elevation limit, the barrel steers toward the limit
		// instead and never counts as aligned, so it cannot fire.
		if(requiredTurretAngle.y>MAX_TURRET_ANGLE_Y) {
			angle = currentTurretAngle.y - MAX_TURRET_ANGLE_Y;
			if(angle>maxTurnRate*delta) {
				angle = maxTurnRate*delta;
			}
			else if(angle<-maxTurnRate*delta) {
				angle = -maxTurnRate*delta;
			}
			isGunAlignedOnTarget = false;
		}
		else {
			// Each step is clamped to maxTurnRate*delta; for example, current 0.5, required 0.2
			// and a limit of 0.1 give a step of 0.1 and a new current of 0.4, which is not yet
			// aligned.
			angle = currentTurretAngle.y - requiredTurretAngle.y;
			if(angle>maxTurnRate*delta) {
				angle = maxTurnRate*delta;
				isGunAlignedOnTarget = false;
			}
			else if(angle<-maxTurnRate*delta) {
				angle = -maxTurnRate*delta;
				isGunAlignedOnTarget = false;
			}
			else isGunAlignedOnTarget = true;
		}
		// Rotates about the pivot by moving the pivot to the origin, rotating around Z and moving
		// back.
		barrel.transform.translate(pivotPointTurret).rotateRad(Vector3.Z, angle).translate(pivotPointTurretNegative);
		currentTurretAngle.add(0, -angle, 0);
	}

	@Override
	public void startMuzzleFLashAnimation(float delta) {

	}

	@Override
	public boolean isReadyToShoot() {
		return (isReloaded && isGunAlignedOnTarget && hasTarget && targetZepp!=null && !targetZepp.isCrashing && !targetZepp.isDead);
	}


	private void getTarget() {

		ArrayList<Zeppelin> zepps = targetProvider.getZeppelins();

		// A target that has fallen behind the spawn point in z, is crashing or is dead is dropped.
		if(targetZepp!=null && (targetZepp.position.z<bulletSpawnPosition.z || targetZepp.isCrashing || targetZepp.isDead)) {
			targetZepp = null;
		}

		final int numberOfZepps = zepps.size();
		if(numberOfZepps==0) return;

		// start at a random index and wrap around
		int randomIndex = random.nextInt(numberOfZepps);
		int start = randomIndex;

		for(int i=randomIndex; i<numberOfZepps; i++) {
			Zeppelin z = zepps.get(i);
			// A zeppelin qualifies if it is visible, is not the current target and lies between
			// the spawn z and 62.25; for example, with 5 zeppelins and a start of 3, indices 3 and
			// 4 are tried, then 0, 1 and 2.
			if(z.isVisible && !z.equals(targetZepp)) {
				if(z.position.z<bulletSpawnPosition.z) {
					continue;
				}
				else if (z.position.z>62.25f) {
					continue;
				}
				targetZepp = z;
				break;
			}
		}
		// The wrap-around pass runs only when the first pass found nothing and the old target was
		// dropped.
		if(targetZepp==null) {
			for(int i=0; i<start; i++) {
				Zeppelin z = zepps.get(i);
				if(z.isVisible) {
					if(z.position.z<bulletSpawnPosition.z) {
						continue;
					}
					else if (z.position.z>62.25f) {
						continue;
					}
					targetZepp = z;
					break;
				}
			}
		}

		if(targetZepp!=null) {
			hasTarget = true;
			setTarget(targetZepp);
		}
		else hasTarget = false;

	}


	public void setTarget(Zeppelin z) {
		// The elevation is acos of the scalar product minus π/2, so a product of 0 gives 0 and a
		// product of −1 gives π/2.
		requiredTurretAngle.set(0,
				(float)(Math.acos(ZeppMaths.scalarProd(z.position.cpy().sub(bulletSpawnPosition).nor(), down)) - Math.PI/2),
				0);

		if(directionToTarget==null) {
			// A unit vector in the y-z plane at that elevation, with x always 0.
			directionToTarget = new Vector3(0, (float)Math.sin(requiredTurretAngle.y), (float)Math.cos(requiredTurretAngle.y)).nor();
		}
		else {
			directionToTarget.set(0, (float)Math.sin(requiredTurretAngle.y), (float)Math.cos(requiredTurretAngle.y)).nor();
		}

		if(target==null) target = z.position.cpy();
		else target.set(z.position);

		if(missileOnRail!=null) missileOnRail.target = z;
	}

	@Override
	public void dispose() {

	}
}
