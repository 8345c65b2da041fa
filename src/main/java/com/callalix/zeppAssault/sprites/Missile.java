/*
 * Models a guided missile that homes on a Zeppelin and, when it explodes, damages nearby
 * zeppelins. The targeted constructor aims the missile. Each update then re-aims at the target's
 * current position and moves the missile with thrust minus quadratic drag. Update returns false
 * once the missile is below ground or inside the target's bounding box. The spawn-only constructor
 * builds a missile with no target that is posed through updateOnRail. explode spawns three pooled
 * particle effects and applies distance-scaled damage, and its flag stops it from running twice.
 */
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
import com.callalix.zeppAssault.miscellaneous.Constants;
import com.callalix.zeppAssault.miscellaneous.Effects.AnimationProvider;
import com.callalix.zeppAssault.miscellaneous.ZeppAssault;
import com.callalix.zeppAssault.miscellaneous.pools.ObjectPool;
import com.callalix.zeppAssault.miscellaneous.pools.PoolableObject;

import java.util.ArrayList;
import java.util.Random;

public class Missile {
    public static final float X_AXIS_ANIMATION_SPAWN_OFFSET = 1.5f;
    private static final Vector3 down = new Vector3(0f, -1f, 0f);
    public static Random random = new Random();
    public float damage;
    public float mass;
    public float area;
    public float caliber;
    public boolean isFirstUpdate = true;

    private boolean isExploded = false;

    private float speed = 0f;

    public Zeppelin target;

    private boolean isDisplayingAsLocked = false;

    public float v0;
    public float cw;

    public MissileType type = MissileType.Feuerlilie;

    public Vector3 position;
    public Vector3 toTarget;
    public Vector3 angle;

    public ModelInstance model;

    private AnimationProvider anim;
    private AntiAir.TargetProvider targetProvider;

    public PoolableObject<ParticleEffect> tracer;
    public float maxTurn;
    public float detonationAltitude;

    private float thrust;

    public Missile(AnimationProvider animProvider, AntiAir.TargetProvider targetProvider, Vector3 spawn, Zeppelin target) {
        anim = animProvider;
        this.targetProvider = targetProvider;
        position = spawn.cpy();
        toTarget = target.position.cpy().sub(position);
        this.target = target;
        // The initial angle is atan2 of the offset's y and x in radians; an offset of (3, 4, z)
        // gives about 0.927.
        angle = new Vector3(0f, (float) Math.atan2(toTarget.y, toTarget.x), 0f);
        damage = type.damage;
        cw = type.cw;
        thrust = type.thrust;
        // The type here is always the field default, Feuerlilie, so its damage, cw and thrust come
        // from that enum constant.
        model = new ModelInstance(ZeppAssault.getMissiles().get(type.name));
    }

    public Missile(Vector3 spawn) {
        position = spawn.cpy();
        angle = new Vector3(0, 0, 0);
        model = new ModelInstance(ZeppAssault.getMissiles().get(type.name));
        // The model is posed at spawn and yawed -90 degrees about Y, matching the pose that move
        // and updateOnRail apply.
        model.transform.setToTranslation(spawn);
        model.transform.rotate(Vector3.Y, -90);
        // Clearing the flag lets render draw this missile at once, with no update first.
        isFirstUpdate = false;
    }

    public static Model loadMissile(AssetManager manager, MissileType type) {
        // The type name fills both the folder and the file name, so feuerlilie becomes
        // models/ammunition/missiles/feuerlilie/feuerlilie.g3db.
        String path = "models/ammunition/missiles/" + type.name + "/" + type.name + ".g3db";
        manager.load(path, Model.class);
        // finishLoading blocks until the queue is loaded, so the get below finds the model.
        manager.finishLoading();
        Model mod = manager.get(path, Model.class);
        for (Material mat : mod.materials) {
            mat.remove(ColorAttribute.Emissive);
        }
        return mod;
    }

    public void explode(ArrayList<Zeppelin> zeppelins, float delta) {
        // A missile explodes once; later calls do nothing.
        if (isExploded) {
            return;
        }
        isExploded = true;
        PoolableObject<ParticleEffect> firePE =
                ObjectPool.getValue(type.expType.red, delta);
        PoolableObject<ParticleEffect> flamePE =
                ObjectPool.getValue(type.expType.yellow, delta);
        PoolableObject<ParticleEffect> smokePE =
                ObjectPool.getValue(type.expType.smoke, delta);
        firePE.value.start();
        flamePE.value.start();
        smokePE.value.start();
        // Each effect takes the model's transform and is then shifted by
        // X_AXIS_ANIMATION_SPAWN_OFFSET along X.
        firePE.value.setTransform(model.transform);
        flamePE.value.setTransform(model.transform);
        smokePE.value.setTransform(model.transform);
        Vector3 translation = new Vector3(X_AXIS_ANIMATION_SPAWN_OFFSET, 0f, 0f);
        firePE.value.translate(translation);
        flamePE.value.translate(translation);
        smokePE.value.translate(translation);
        anim.addActiveParticleEffect(firePE);
        anim.addActiveParticleEffect(flamePE);
        anim.addActiveParticleEffect(smokePE);
        for (int i = 0; i < zeppelins.size(); i++) {
            Zeppelin zep = zeppelins.get(i);
            if (zep.isCrashing) {
                continue;
            }
            // The damage divisor is 1 inside the box; outside, it is the distance to where a ray
            // aimed at the box centre enters the box.
            float mod = 1f;
            if (!zep.boundingBox.contains(position)) {
                Ray ray = new Ray();
                ray.set(position, zep.boundingBox.getCenter(new Vector3()).sub(position).nor());
                Vector3 tmp = new Vector3();
                Intersector.intersectRayBounds(ray, zep.boundingBox, tmp);
                mod = position.dst(tmp);
            }
            // Damage is min(damage, damage / (1.5 * mod)), so full damage reaches up to 2/3 units
            // away. With damage 100, a hit 2 units off deals 100/3, about 33.3, and one inside the
            // box deals about 66.7.
            zep.damage(Math.min(damage, damage / (mod * 1.5f)));
        }
    }

    public boolean update(float delta) {
        // Returning false ends the missile: it is below ground or already inside its target.
        if (position.y < 0) {
            return false;
        }
        if (target.boundingBox.contains(position)) {
            return false;
        }
        // The direction is normalized, so speed alone sets how far the missile travels per second.
        toTarget = target.position.cpy().sub(position).nor();
        move(delta);
        isFirstUpdate = false;
        return !shouldDie();
    }

    public void updateOnRail(float delta, float zRot) {
        toTarget = target.position.cpy().sub(position);
        // zRot is stored as angle.y and applied as a Z rotation after the -90 degree yaw; the
        // position is left unchanged.
        angle.set(0f, zRot, 0f);
        model.transform.setToTranslation(position);
        model.transform.rotate(Vector3.Y, -90);
        model.transform.rotateRad(Vector3.Z, angle.y);
        isFirstUpdate = false;
    }

    private void move(float delta) {
        // Speed changes by a fixed amount per call, not scaled by delta. It settles where thrust
        // equals speed squared times cw: for Feuerlilie, sqrt(0.65 / 0.00002), about 180.3.
        speed += thrust - speed * speed * cw;
        position.add(toTarget.x * delta * speed, toTarget.y * delta * speed, toTarget.z * delta * speed);
        model.transform.setToTranslation(position);
        model.transform.rotate(Vector3.Y, -90);
        // The model rolls about Z to atan2 of the direction's y and z, pointing it along its
        // flight.
        model.transform.rotateRad(Vector3.Z, (float) Math.atan2(toTarget.y, toTarget.z));
    }

    public boolean shouldDie() {
        return position.y < 0;
    }

    public void render(ModelBatch batch, Environment env) {
        // A missile stays hidden until its first update unless it is shown as locked.
        if (!isDisplayingAsLocked && isFirstUpdate) {
            return;
        }
        batch.render(model, env);
    }

    /**
     * The enum fields are mutable and shared by every missile of the type. The constructor copies
     * damage, so an upgrade affects only missiles created afterwards.
     */
    public enum MissileType implements AntiAir.Ammunition {
        /**
         * The arguments run: model name, explosion type, max turn, thrust, drag coefficient cw,
         * damage.
         */
        Feuerlilie("feuerlilie", AntiAir.ExplosionType.EightyEight, 0.03f, 0.65f, 0.00002f, 100f);

        public AntiAir.ExplosionType expType;
        public String name;
        public float thrust;
        public float maxTurn;
        public float cw;
        public float damage;

        MissileType(String name, AntiAir.ExplosionType expType, float turn, float thrust, float cw, float damage) {
            this.expType = expType;
            this.name = name;
            this.thrust = thrust;
            maxTurn = turn;
            this.cw = cw;
            this.damage = damage;
        }

        @Override
        public void upgradeDamage() {
            // Each upgrade multiplies damage by 1.17, compounding: 100, then 117, then about
            // 136.9.
            damage *= 1.17f;
        }

        @Override
        public void upgradeAccuracy() {
        }
    }

    /**
     * Every material of this instance is cleared to plain black diffuse, and the flag makes render
     * draw the missile before its first update.
     */
    public void displayAsLocked() {
        isDisplayingAsLocked = true;
        for (Material mat : model.materials) {
            mat.clear();
            mat.set(ColorAttribute.createDiffuse(0, 0, 0, 1));
        }
    }

    /**
     * Keeps the visible zeppelin with the most health among those whose front edge (z plus half
     * the box width) reaches EIGHTY_EIGHT_SPAWN.z; an existing target is replaced only by a
     * healthier one.
     */
    private void getNewTarget() {
        Zeppelin zep;
        ArrayList<Zeppelin> zeppelins = targetProvider.getZeppelins();
        for (int i = 0; i < zeppelins.size(); i++) {
            zep = zeppelins.get(i);
            if (!zep.isVisible) {
                continue;
            }
            if (zep.position.z + zep.boundingBox.getWidth() / 2 < Constants.Spawn.EIGHTY_EIGHT_SPAWN.z) {
                continue;
            }
            if (target == null) {
                target = zep;
                continue;
            }
            if (target.health < zep.health) {
                target = zep;
            }
        }
    }
}
