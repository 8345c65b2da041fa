package com.callalix.zeppAssault.sprites;

import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.particles.ParticleEffect;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.Ray;
import com.callalix.zeppAssault.miscellaneous.Effects.AnimationProvider;
import com.callalix.zeppAssault.miscellaneous.ZeppAssault;
import com.callalix.zeppAssault.miscellaneous.pools.ObjectPool;
import com.callalix.zeppAssault.miscellaneous.pools.PoolableObject;

import java.util.ArrayList;

/**
 * A falling bomb with quadratic drag. Its damage and drag coefficient come from its BombType.
 */
public class Bomb {
	private BombType type;

	public enum BombType {
		Bomb("bomb", 190, 0.0067f),
		HS293("hs293", 100, 0.006f),
		;

		String name;
		public float damage;
		//drag coefficient
		public float cw;
		BombType(String name, float damage, float cw) {
			this.name = name;
			this.damage = damage;
			this.cw = cw;
		}
	}

	/**
	 * Defaults only; both constructors overwrite them from the type.
	 */
	protected float cw = 0.0067f; //drag coefficient
	protected float damage = 190;
	protected boolean isExploded = false;
	protected AnimationProvider anim;

	protected Vector3 position;
	protected Vector3 speed;
	protected ModelInstance model;

	/**
	 * The public constructor always builds a BombType.Bomb; other types go through the protected
	 * constructor.
	 */
	public Bomb(AnimationProvider anim, Vector3 initPos, Vector3 initSpeed) {
		type = BombType.Bomb;

		this.anim = anim;
		this.position = initPos.cpy();
		this.speed = initSpeed.cpy();

		this.damage = type.damage;
		this.cw = type.cw;

		// Each bomb gets its own ModelInstance, so its transform is not shared with other bombs.
		model = new ModelInstance(ZeppAssault.getBombModels().get(type.name));
	}

	protected Bomb(BombType type, AnimationProvider anim, Vector3 initPos, Vector3 initSpeed) {
		this.type = type;

		this.anim = anim;
		this.position = initPos.cpy();
		this.speed = initSpeed.cpy();

		this.damage = type.damage;
		this.cw = type.cw;

		model = new ModelInstance(ZeppAssault.getBombModels().get(type.name));
	}

	/**
	 * For name "bomb" this loads models/ammunition/bombs/bomb/bomb.g3db. finishLoading blocks
	 * until everything queued is loaded, and every material loses its emissive attribute.
	 */
	public static Model loadBomb(AssetManager manager, String name) {
		String path = "models/ammunition/bombs/" + name + "/" + name + ".g3db";
		manager.load(path, Model.class);
		manager.finishLoading();
		Model ret = manager.get(path, Model.class);
		for (Material m : ret.materials) {
			m.remove(ColorAttribute.Emissive);
		}
		return ret;
	}

	/**
	 * Updates bombs position
	 * Returns true, when bomb is still in the air
	 * Returns false, when bomb collides with ground
	 */
	public boolean update(float dt) {
		move(dt);
		// A bomb counts as landed once y is 0.4 or lower.
		return position.y > 0.4f;
	}

	/**
	 * Moves the bomb using Newtons Mechanics
	 */
	protected void move(float dt) {
		// Vertically, gravity is added along with a drag term of speed.y²·cw that points upward,
		// both per second.
		speed.y += (-9.80665f + speed.y * speed.y * cw) * dt;
		// Horizontal drag opposes the sign of speed.z. Example: speed.z = 100, cw = 0.0067 and
		// dt = 1/60 give 100 - 67/60 ≈ 98.9. The x axis has no drag.
		if (speed.z > 0)
			speed.z -= speed.z * speed.z * cw * dt;
		else
			speed.z += speed.z * speed.z * cw * dt;
		position.add(speed.x * dt, speed.y * dt, speed.z * dt);
		model.transform.setToTranslation(position);
		// Pitches the model so it points along the velocity in the y-z plane.
		model.transform.rotateRad(Vector3.X,
				(float) Math.atan2(speed.y, speed.z));
	}

	public void render(ModelBatch mb, Environment e) {
		mb.render(model, e);
	}

	public void explode(ArrayList<Zeppelin> zeps, AntiAir[] antiAA, EightyEight eight, float dt) {
		// A bomb explodes only once, even if explode is called again.
		if (isExploded) return;
		isExploded = true;

		//starts explosion particles
		PoolableObject<ParticleEffect> red = ObjectPool.getValue(AntiAir.ExplosionType.Bomb.red, dt);
		PoolableObject<ParticleEffect> yellow = ObjectPool.getValue(AntiAir.ExplosionType.Bomb.yellow, dt);
		PoolableObject<ParticleEffect> smoke = ObjectPool.getValue(AntiAir.ExplosionType.Bomb.smoke, dt);

		red.value.start();
		yellow.value.start();
		smoke.value.start();

		red.value.setTransform(model.transform);
		yellow.value.setTransform(model.transform);
		smoke.value.setTransform(model.transform);

		anim.addActiveParticleEffect(red);
		anim.addActiveParticleEffect(yellow);
		anim.addActiveParticleEffect(smoke);

		float dist;
		//Calculates damage of zeppelins
		//damage of bomb / (1.5 * distance to the bounding box), capped at the bomb's damage
		for(int i = 0; i < zeps.size(); ++i){
			Zeppelin zepp = zeps.get(i);
			if (!zepp.isCrashing) {
				dist = 1f;
				Vector3 intersection = new Vector3();
				// Inside the box, dist stays 1, so the zeppelin takes damage / 1.5.
				if (!zepp.boundingBox.contains(position)) {
					Ray ray = new Ray();
					ray.set(position, zepp.boundingBox.getCenter(new Vector3()).sub(position).nor());
					Intersector.intersectRayBounds(ray, zepp.boundingBox, intersection);
					dist = position.dst(intersection);
				}
				// Example with damage 190: dist 1 gives 126.7, dist 10 gives 12.7, and dist 0.5
				// gives 253, which is capped at 190.
				float dmg1 = Math.min(damage, damage / (1.5f * dist));
				if (Float.isNaN(dmg1)) {
					System.out.println("Bomb.explode");
					System.out.println("DAMAGING WITH NAN!!!!");
					System.out.println("dmg = " + dmg1);
					System.out.println("dist = " + dist);
					System.out.println("damage = " + damage);
					System.out.println("intersection = " + intersection);
					System.out.println("position = " + position);
				}
				zepp.damage(Math.min(damage, damage / (1.5f * dist)));
			}
		}
		//Calculate damage to Anti-Aircraft Guns
		//damage of bomb / (1.5 * distance to the bullet spawn position), capped at the bomb's damage
		for(int i = 0; i < antiAA.length; ++i) {
			// Empty gun slots are skipped.
			if (antiAA[i] == null) continue;
			dist = position.dst(antiAA[i].bulletSpawnPosition);
			antiAA[i].damage(Math.min(damage, damage / (1.5f * dist)));
		}

		//eight eight
		dist = position.dst(eight.bulletSpawnPosition);
		eight.damage(Math.min(damage, damage / (1.5f * dist)));
	}
}
