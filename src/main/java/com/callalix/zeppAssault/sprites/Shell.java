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
import java.util.Random;

/**
 * A projectile with its own drag and gravity model. Pooled instances come from getEmptyShell and
 * are re-armed through reset instead of the constructor.
 */
public class Shell {

    private static final float MINIMUM_EXPLOSION_ALT = 8;
    public static final float X_AXIS_ANIMATION_SPAWN_OFFSET = 1.5f;

    /**Use this Random object instead of initializing your own in every class*/
    public static Random random = new Random();

    public float age;
    public float area;
    public float caliber;
    public float cw;
    public float damage;
    public float mass;
    public PoolableObject<ParticleEffect> tracer;
    public float v0;

    public Vector3 angle;
    public Vector3 position;
    public ShellType type;
    public ModelInstance model;
    /**The altitude at which the shell detonates*/
    public float detonationAltitude;
    /**
     * While true, render and addTrace do nothing. update clears it at its end, so a shell is first
     * drawn after its first move.
     */
    public boolean isFirstUpdate = true;
    /**If the shell has been exploded*/
    private boolean isExploded = false;
    /**The anim provider associated with this shell*/
    private AnimationProvider anim;
    private Shooter shooter;
    public Vector3 speed;
    private Vector3 dirToTarget;

    /**
     * Leaves every field unset. A shell made this way must go through reset before update, move or
     * render.
     */
    private Shell() {
    }

    public Shell(AnimationProvider animationProvider, Shooter shooter,
                 ShellType type, float startPosX, float startPosY, float startPosZ, float detonationAltitude,
                 Vector3 dirToTarget) {
        // Copies the per-type ballistics first so that v0, cw and damage are set before anything
        // reads them.
        init(type);

        this.shooter = shooter;

        this.anim = animationProvider;
        /*Margin only if not ArtySupport, so:*/
        if (type == ShellType.ArtySupport) {
            this.detonationAltitude = detonationAltitude;
        }
        else {
            // The detonation altitude is scattered by a Gaussian times the type's margin and never
            // drops below 8. For example, 20 + (-1.2 × 2.5) gives 17, and a result of 5 becomes 8.
            this.detonationAltitude = Math.max(MINIMUM_EXPLOSION_ALT,
                detonationAltitude + ((float) random.nextGaussian() * type.expAltMargin));
        }

        angle = Vector3.Zero.cpy();

        position = new Vector3(startPosX, startPosY, startPosZ);
        this.type = type;
        model = new ModelInstance(ZeppAssault.getShellModels().get(type.name));

        model.transform.setToTranslation(startPosX, startPosY, startPosZ);
        model.transform.setToRotationRad(Vector3.Y, angle.y);
        // The copy must come before scl. scl scales the caller's vector in place, and speed is
        // then that same object.
        this.dirToTarget = dirToTarget.cpy();
        speed = dirToTarget.scl(type.v0);
    }

    /**
     * Builds the path from the type name, e.g.
     * "models/ammunition/shells/eighteight/eighteight.g3db".
     */
    public static Model loadShell(AssetManager manager, ShellType type) {
        String path = "models/ammunition/shells/" + type.name + "/" + type.name
            + ".g3db";
        manager.load(path, Model.class);
        // Blocks until every queued asset is loaded, not only this model.
        manager.finishLoading();
        Model m = manager.get(path, Model.class);
        // The emissive colour is removed from the shared Model, so every instance made from it
        // afterwards is affected.
        for (Material mat : m.materials) {
            mat.remove(ColorAttribute.Emissive);
        }
        return m;
    }

    public static Shell getEmptyShell() {
        return new Shell();
    }

    /**
     * Re-arms a pooled shell. Unlike the constructor, ZeppelinShell here also keeps its exact
     * detonation altitude, with no scatter.
     */
    public void reset(AnimationProvider animationProvider, Shooter shooter,
                      ShellType type, float startPosX, float startPosY, float startPosZ, float detonationAltitude,
                      Vector3 dirToTarget) {

        init(type);

        this.shooter = shooter;

        // Keeps the first provider the shell received. Later providers are ignored.
        if (anim == null) {
            this.anim = animationProvider;
        }
        /*Margin only if not ArtySupport or ZeppelinShell, so:*/
        if (type != ShellType.ArtySupport && type != ShellType.ZeppelinShell) {
            this.detonationAltitude = Math.max(MINIMUM_EXPLOSION_ALT,
                detonationAltitude + ((float) random.nextGaussian() * type.expAltMargin));
        }
        else {
            this.detonationAltitude = detonationAltitude;
        }

        this.age = 0;

        angle = Vector3.Zero.cpy();

        position = new Vector3(startPosX, startPosY, startPosZ);
        // The model instance is rebuilt only when the type name changes. Reuse with the same type
        // keeps the existing instance.
        if (this.type == null || !type.name.equals(this.type.name)) {
            this.type = type;
            model = new ModelInstance(
                ZeppAssault.getShellModels().get(ShellType.EightEight.name));
        }
        model.transform.setToTranslation(startPosX, startPosY, startPosZ);
        model.transform.setToRotationRad(Vector3.Y, angle.y);
        this.dirToTarget = dirToTarget.cpy();
        speed = dirToTarget.scl(type.v0);
        isExploded = false;
        isFirstUpdate = true;
    }

    /**
     * Values are copied from the enum at this moment. Upgrades applied later do not reach shells
     * already in flight.
     */
    public void init(ShellType type) {
        v0 = type.v0;
        cw = type.cw;
        mass = type.mass;
        caliber = type.caliber;
        damage = type.damage;
        // With a caliber of 0.088, area = 0.088 × 9.869605 × 0.5 ≈ 0.434.
        area = caliber * 9.869605f * 0.5f;
    }

    /**
     * Moves the shell
     * */
    public void move(float delta) {
        // only if it has been shot for a while accelerate it downwards
        if (age > 6/v0) {
            //TODO (should change also angle.y, but not now)
            speed.y -= 9.80665f * delta;
        }

        //changing height
        angle.set(angle.x, (float) Math.atan2(speed.y, speed.z), angle.z);
        // Gravity (9.80665) only applies once age exceeds 6/v0, which is 0.06 s at v0 = 100. Drag
        // scales speed by (1 - cw·delta), e.g. 0.25 at 1/60 s gives ×0.9958 per frame. cw·delta
        // must stay below 1, or the speed reverses.
        speed.scl(1 - cw*delta);
        position.add(speed.x * delta, speed.y * delta, speed.z * delta);
        // setToTranslation clears any earlier rotation, so the pitch from atan2(speed.y, speed.z)
        // is reapplied every frame.
        model.transform.setToTranslation(position.x, position.y, position.z);
        model.transform.rotateRad(Vector3.X, -angle.y);
        // The tracer is optional. When set, it follows the shell's full transform.
        if (tracer != null) {
            tracer.value.setTransform(model.transform);
        }
    }

    /**
     * Updates the position of the shell
     *
     * @return false if it has reached its detonation altitude or should die, true otherwise
     */
    public boolean update(float delta) {
        age += delta;

        move(delta);

        /**
         * The explosion should be right above Zeppelins
         * */
        if (type.equals(ShellType.ArtySupport)) {
            /**Explode on Height with Z - maximum so that the Zeppelin trace will fit the explosion on the zeppelin*/
            if (position.z > detonationAltitude) {
                // ArtySupport is tested on z, not height. It detonates once it has travelled past
                // detonationAltitude.
                return false;
            }
        }

        else if (type.equals(ShellType.ZeppelinShell)) {
            //Explode on Height with Y - minimum so that the Zeppelin trace will fit the explosion on the zeppelin
            if (position.y <= detonationAltitude) {
                // ZeppelinShell falls downward, so it detonates at or below the altitude.
                return false;
            }
        }

        else {
            //Explode on Height with Y - maximum so that the Zeppelin trace will fit the explosion under the Zeppelin
            if (position.y > detonationAltitude) {
                // Shells fired upward detonate on climbing past the altitude.
                return false;
            }
        }
        isFirstUpdate = false;
        // Even below the detonation altitude, the shell ends when shouldDie says so.
        return !shouldDie();
    }

    @Override
    public String toString() {
        return "Shell{" +
            "position=" + position +
            ", speed=" + speed +
            ", angle=" + angle +
            ", model=" + model +
            ", type=" + type +
            ", v0=" + v0 +
            ", cw=" + cw +
            ", mass=" + mass +
            ", caliber=" + caliber +
            ", damage=" + damage +
            ", area=" + area +
            ", age=" + age +
            ", detonationAltitude=" + detonationAltitude +
            ", isFirstUpdate=" + isFirstUpdate +
            ", tracer=" + tracer +
            ", anim=" + anim +
            ", shooter=" + shooter +
            ", isExploded=" + isExploded +
            ", dirToTarget=" + dirToTarget +
            '}';
    }

    /**
     * Adds a tail attached to this shell
     * */
    private void addTrace(float dt) {
        if (isFirstUpdate) {
            return;
        }
        tracer = ObjectPool.getValue("effects/tracer.pfx", dt);
        tracer.value.setTransform(model.transform);
        tracer.value.start();
        anim.addActiveParticleEffect(tracer);
    }

    /**
     * @return true if it has exploded(max one time), false otherwise
     */
    public boolean isExploded() {
        return isExploded;
    }

    /**
     * Spawns the explosion effects at the shell and damages the targets
     */
    public void explode(ArrayList<Zeppelin> zeppelins, AntiAir[] antiAircrafts, EightyEight eightyEight, float dt) {

        // The shooter is told on every call, including calls that return early below.
        if (shooter != null) {
            shooter.shellExploded(position, dirToTarget);
        }
        // With v0 = 100, explosions are suppressed for the first 0.18 s ((6/100) × 3), but the
        // shooter has already been notified.
        if (age < (6/v0) * 3) {
            return;
        }

        if(isExploded) {
            return;
        }
        // Set before any effect is spawned, so the explosion and the damage happen at most once
        // per shell life. reset clears it.
        isExploded = true;

        //Get the pooled particles
        PoolableObject<ParticleEffect> red = ObjectPool.getValue(type.expType.red, dt);
        PoolableObject<ParticleEffect> yellow =
            ObjectPool.getValue(type.expType.yellow, dt);
        PoolableObject<ParticleEffect> smoke = ObjectPool.getValue(type.expType.smoke, dt);

        //start them
        red.value.start();
        // The three pooled effects are placed at the shell's model transform.
        yellow.value.start();
        smoke.value.start();

        //apply the model transform
        red.value.setTransform(model.transform);
        yellow.value.setTransform(model.transform);
        smoke.value.setTransform(model.transform);

        //Set the offset from the model
        Vector3 offset = new Vector3(X_AXIS_ANIMATION_SPAWN_OFFSET, 0f, 0f);
        // The 1.5 x-offset is applied after setTransform, which would otherwise replace it.
        red.value.translate(offset);
        yellow.value.translate(offset);
        smoke.value.translate(offset);

        //Finally add to active
        anim.addActiveParticleEffect(red);
        anim.addActiveParticleEffect(yellow);
        anim.addActiveParticleEffect(smoke);

        //Start damaging the targets
        damage(zeppelins, antiAircrafts, eightyEight);
    }

    /**
     * Damages the zeppelins and, for zeppelin shells, the flaks by the shell damage / (1.5 * distance),
     * capped at the shell damage
     */
    private void damage(ArrayList<Zeppelin> zeppelins, AntiAir[] antiAircrafts, EightyEight eightyEight) {
        // Damage falls off as damage / (1.5 × distance), capped at full damage. With damage 50, a
        // distance of 2 gives ≈16.7. Any distance up to 2/3 gives the full 50.
        int i;
        float penalty;
        Ray ray = new Ray();
        Vector3 point, diff;
        for (i = 0; i < zeppelins.size(); i++) {
            Zeppelin z = zeppelins.get(i);
            // Zeppelins already crashing take no further damage.
            if (z.isCrashing) {
                continue;
            }
            /* Full damage inside the bounding box, otherwise reduced by the distance to it
             * */
            penalty = 1;
            // Inside the box the penalty stays 1, so the min() yields the full damage.
            if (!(z.boundingBox.contains(position))) {
                /*Check where the Ray from the shell hits the boundingBox of the Zeppelin*/
                ray.direction.set(z.boundingBox.getCenter(new Vector3())
                        .sub(position).nor());
                ray.origin.set(position);
                diff = new Vector3();
                Intersector.intersectRayBounds(ray, z.boundingBox, diff);
                // The distance to the nearest face along the line toward the box centre, not to
                // the centre itself.
                penalty = position.dst(diff);
            }
            z.damage(Math.min(damage, damage / (1.5f * penalty)));
        }
        // Flaks and the 88 are only hurt by shells dropped from zeppelins. Then eightyEight must
        // be non-null, while null AA slots are skipped.
        if(type.equals(ShellType.ZeppelinShell)) {
            for (i = 0; i < antiAircrafts.length; i++) {
                if (antiAircrafts[i] == null) {
                    continue;
                }
                penalty = position.dst(antiAircrafts[i].bulletSpawnPosition);
                antiAircrafts[i].damage(Math.min(damage, damage / (1.5f * penalty)));
            }
            penalty = position.dst(eightyEight.bulletSpawnPosition);
            eightyEight.damage(Math.min(damage, damage / (1.5f * penalty)));
        }
    }

    /**
     * @return whether the shell is below its minimum altitude or, for regular shells, descending
     */
    public boolean shouldDie() {

        // ArtySupport only ends below a height of 10. Its detonation is decided on z in update.
        if (type.equals(ShellType.ArtySupport)) {
            return position.y < 10;
        }
        if (type.equals(ShellType.ZeppelinShell)) {
            return position.y <= detonationAltitude;
        }
        // Regular shells end at ground level or as soon as they start descending, i.e. at the top
        // of their arc.
        return position.y < 0 || speed.y < 0;
    }

    /**
     * @return
     * true when this is inside some part of the bounding box of the zeppelin
     */
    public boolean hasHitZep(Zeppelin zep) {
        // Only the current position is tested. A shell moving more than the box depth in one frame
        // can pass through without a hit.
        if (zep.boundingBox.contains(position)) {
            return true;
        }
        return false;
    }

    public void render(ModelBatch batch, Environment environment) {
        if (isFirstUpdate) {
            return;
        }
        batch.render(model, environment);
    }

    public interface Shooter {
        public void shellExploded(Vector3 position, Vector3 dirToTarget);
    }

    /**
     * Constructor order is name, explosion, v0, cw, mass, caliber, damage, propellantMass,
     * altitude margin. For EightEight these are v0 100, damage 50, margin 2.5.
     */
    public enum ShellType implements AntiAir.Ammunition {
        EightEight("eighteight", AntiAir.ExplosionType.EightyEight, 100, 0.25f, 9.2f,
            0.088f, 50, 5.3f, 2.5f), EightEightSdKfz("eighteightskfz",
            AntiAir.ExplosionType.EightyEight, 100, 0.25f, 9.2f, 0.088f, 30, 5.3f, 3.5f), ArtySupport(
            "artysupport", AntiAir.ExplosionType.EightyEight, 120, 0.25f, 9.2f, 0.088f,
            40, 5.3f, 0),
        Ostwind("ostwind", AntiAir.ExplosionType.Flak40mm, 100, 0.24f, 0.74f, 0.037f, 4,
            1.04f, 1.6f), ZeppelinShell("zeppelinshell",
            AntiAir.ExplosionType.EightyEight, 90, 0.25f, 9.2f, 0.088f, 40, 5.3f, 0);

        public String name;

        public float cw;

        public AntiAir.ExplosionType expType;

        public float mass;

        public float damage;

        /**The random margin of the detonation altitude*/
        public float expAltMargin;

        public float caliber;

        /**the initial velocity of the shell in m/s*/
        public float v0;

        public float propellantMass;

        ShellType(String name, AntiAir.ExplosionType expType, float v0, float cw,
                  float mass, float caliber, float damage, float propellantMass,
                  float alt) {
            this.expType = expType;
            this.name = name;
            this.v0 = v0;
            this.cw = cw;
            this.mass = mass;
            this.caliber = caliber;
            this.damage = damage;
            this.propellantMass = propellantMass;
            this.expAltMargin = alt;
        }

        /**
         * Reduces the detonation altitude margin of the shell by a certain amount
         */
        @Override
        public void upgradeAccuracy() {
            // Enum constants are single shared instances. The upgrade applies to every later shell
            // of this type for the rest of the run. For example, 2.5 becomes 2.175.
            expAltMargin *= 0.87f;
        }

        @Override
        public void upgradeDamage() {
            // Compounds per call. For example, 50 becomes 57.5, then 66.1.
            this.damage *= 1.15f;
        }
    }
}
