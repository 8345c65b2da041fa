package com.callalix.zeppAssault.sprites;

import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.particles.ParticleEffect;
import com.badlogic.gdx.math.Frustum;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.callalix.zeppAssault.miscellaneous.Effects.AnimationProvider;
import com.callalix.zeppAssault.miscellaneous.ZepContainer;
import com.callalix.zeppAssault.miscellaneous.ZeppMaths;
import com.callalix.zeppAssault.miscellaneous.pools.ObjectPool;
import com.callalix.zeppAssault.miscellaneous.pools.PoolableObject;

import java.util.ArrayList;
import java.util.Objects;
import java.util.Random;

/**
 * The bounding box is kept in world space. move shifts it alongside the model instead of
 * recomputing it.
 */
public class Zeppelin {

    public boolean canDropBombs;
    public ZepContainer container;
    /**Depth of the hitbox*/
    private float hitboxDepth;
    public ZepContainer.ZepStrength strength;
    public ModelInstance model;
    public String name;
    public Random random = new Random();
    /**
     * The bounding box of the zeppelin
     * */
    public BoundingBox boundingBox = null;
    public Vector3 position = new Vector3();
    public Vector3 size = new Vector3();
    public Vector3 speed;
    public float health;
    public float startHealth;
    public float time = 0;
    public float dropHS293Time = Float.MAX_VALUE;
    /* True if it has been shot down (displaying crash particle effect)*/
    public boolean isCrashing = false;
    /* True when it should be removed*/
    public boolean isDead = false;
    /* True if you can see it in the gameWorld*/
    public boolean isVisible = false;
    /**The amount of bombs that are available to drop*/
    public int amountOfBombs;
    /**The amount of engines*/
    public int amountOfEngines;
    /** the parent Handler of the Zeppelin */
    public ZeppelinHandler handler;
    /**
     * The anim provider with which it can add and remove explosions
     */
    private AnimationProvider animationProvider;
    /** The randomly generated movement amplitude amplifier of the zep*/
    private float movementAmplitude;
    /** The randomly generated time multiplier of the zep*/
    private float timeMultiplier;
    /** The randomly generated time offset of the zep*/
    private float timeOffset;
    /**Index of the last AA a bomb has been dropped on*/
    private int lastBombTarget = -1;
    /**If so, then it wont drop anymore*/
    private boolean hasDroppedOnEightyEight = false;
    /**
     * The amount of HS293 glide bombs that are available to drop
     */
    private int amountOfHS293 = 0;
    /**Whether it can drop HS293 glide bombs*/
    private boolean canDropHS293 = false;
    /**
     * Latched once the zeppelin enters the frustum. After that, leaving the view kills it in
     * update.
     */
    private boolean hasBeenVisible = false;

    /**
     * init must run before setInitialPosition, because placement needs the model and container it
     * sets. The random movement values are drawn afterwards.
     */
    protected Zeppelin(ZepContainer zepContainer, ZeppelinHandler handler, AnimationProvider animationProvider) {
        Objects.requireNonNull(zepContainer, "container must not be null");
        this.handler = handler;
        this.animationProvider = animationProvider;
        init(zepContainer);
        setInitialPosition();
        movementAmplitude = random.nextFloat() * 0.8f;
        timeMultiplier = random.nextFloat();
        timeOffset = random.nextFloat() * ZeppMaths.PI;
    }

    /**
     * Containers with canShoot produce a GunZeppelin. All others produce a plain Zeppelin.
     */
    public static Zeppelin getZeppelin(ZepContainer zepContainer, ZeppelinHandler handler, AnimationProvider animationProvider) {
        if (zepContainer.canShoot) {
            return new GunZeppelin(zepContainer, handler, animationProvider);
        } else {
            return new Zeppelin(zepContainer, handler, animationProvider);
        }
    }

    /**
     * Calculates the initial position(not run)
     */
    public void setInitialPosition() {
        // The first zeppelin gets x in {-2, -1}, height 30–51 and z 31–50 plus 1.5 box depths. Its
        // box is computed before placement for the depth and again after it.
        if (handler.getZeppelins().isEmpty()) {
            calculateBoundingBox();
            position.set(-2 + random.nextInt(2), 30f + random.nextInt(22),
                50 - random.nextInt(20) + 1.5f * boundingBox.getDepth());
            // Balloons are placed 30 further along z.
            if (container.name.contains("balloon")) {
                position.add(0, 0, 30f);
            }
            model.transform.setToTranslation(position);
            // setToTranslation resets the rotation, so the 180° turn about Y is reapplied after
            // every placement.
            model.transform.rotate(Vector3.Y, 180f);
            calculateBoundingBox();
            return;
        } else {
            /*Rolls a number defining the number of squares to draw*/
            int n = 9 + random.nextInt(19);
            /**The length in meters of a square*/
            float squareLength = (39f - random.nextInt(10)) / n;
            // n (9–27) height steps of (30–39)/n each are tried above a base of 18–20. For
            // example, n = 13 and a length of 35 give steps of ≈2.69.
            float baseHeight = 18f + random.nextInt(3);
            calculateBoundingBox();
            position.set(-2 + random.nextInt(2), baseHeight, 50 - random
                .nextInt(20) + 1.5f * boundingBox.getDepth());
            if (container.name.contains("balloon")) {
                position.add(0, 0, 30f);
            }
            model.transform.setToTranslation(position);
            model.transform.rotate(Vector3.Y, 180f);
            calculateBoundingBox();
            // i holds three counters: the step index, the other-zeppelin index and the best step
            // found.
            int[] collisionsInPlane = new int[n],
                i;
            /* Count the collisions with the other zeppelins for every height step */
            for (i = new int[]{0, 0, 0}; i[0] < n; i[0]++) {
                // Steps upward one square per iteration. The box is recomputed at each height
                // before it is tested against the others.
                position.set(position.x, position.y
                        + (squareLength), position.z);
                model.transform.setToTranslation(position);
                model.transform.rotate(Vector3.Y, 180f);
                calculateBoundingBox();

                //roll throughout the self list(of Zepps)
                for (i[1] = 0; i[1] < handler.getZeppelins().size(); i[1]++) {
                    if (this.boundingBox.intersects(handler.getZeppelins().get(i[1]).boundingBox)) {
                        collisionsInPlane[i[0]]++;
                    }
                }
            }
            /*Find the minimum number by checking*/
            for (i[0] = 0, i[2] = 0; i[0] < n; i[0]++) {
                // With <=, ties go to the higher step, so the topmost of the least crowded heights
                // wins.
                if (collisionsInPlane[i[0]] <= collisionsInPlane[i[2]]) {
                    i[2] = i[0];
                }
            }
            // Gaussian jitter of about ±2 keeps zeppelins spawned at the same step from lining up
            // exactly.
            // Step k was tested at base plus k + 1 squares. The balloon's 30 z offset is already in
            // position.z.
            position.set(position.x, baseHeight + ((i[2] + 1) * squareLength)
                + (float) random.nextGaussian() * 2, position.z);
            model.transform.setToTranslation(position);
            model.transform.rotate(Vector3.Y, 180f);
            calculateBoundingBox();
        }
    }

    /**
     * Initializes the zeppelin from a copy of the container
     **/
    public void init(ZepContainer zepContainer) {
        speed = new Vector3();

        // Works on a copy, so per-zeppelin changes stay off the shared container.
        this.container = zepContainer.copy();
        this.strength = container.strength;
        this.name = container.name;
        this.model = container.model;
        this.startHealth = container.startHealth;
        health = startHealth;
        // Base speed plus up to 33 % more, e.g. 2 gives 2–2.66.
        speed.z = container.speed + (random.nextFloat() * 0.33f * container.speed);
        canDropBombs = container.canDropBombs;
        amountOfBombs = container.amountOfBombs;
        amountOfEngines = container.amountOfEngines;
        /* Set HS293 equipment*/
        amountOfHS293 = container.amountOfHS293;
        // Assignment inside the condition. The first glide bomb is due 17–22 s after spawning.
        if (canDropHS293 = container.canDropHS293) {
            dropHS293Time = 17 + random.nextInt(6);
        }
    }

    public void calculateBoundingBox() {
        // Refreshes position from the transform before the box is offset by it.
        getPosition();
        boundingBox = new BoundingBox();
        boundingBox = model.calculateBoundingBox(boundingBox);
        boundingBox.set(boundingBox.min.add(position), boundingBox.max.add(position));
        // Stored for explode, which sizes the crash effect from it.
        hitboxDepth = boundingBox.getDepth();
    }

    /**
     * @return the position vector from the model matrix4 by modifying
     * invariant local position
     */
    public Vector3 getPosition() {
        // Writes into the position field and returns that same vector.
        return model.transform.getTranslation(position);
    }

    /**
     * Updates the position of this zeppelin
     *
     * @return false if it has crashed or left the screen, true otherwise
     */
    public boolean update(float delta) {
        time += delta;
        // A zeppelin marked crashing in one update dies and explodes on the next, and health must
        // fall strictly below 0 for that.
        if (isCrashing) {
            isDead = true;
            explode(delta);
            return false;
        } else {
            // Zeppelins that never came into view are kept. Only those that were seen and then
            // left are removed.
            if (!isVisible && hasBeenVisible) {
                isDead = true;
                return false;
            }
        }
        if (health < 0) {
            isCrashing = true;
        }
        move(delta);
        if (canDropBombs) {
            handleBombs();
        }
        if (canDropHS293) {
            handleHS293();
        }
        return true;
    }

    private void handleHS293() {
        //If it is in the screen
        if (isVisible) {
            //if it is the time when it can drop the HS293
            if (canDropHS293) {
                // time is in seconds since spawn, compared with the scheduled drop time.
                if (time < dropHS293Time) {
                    return;
                }
                if (amountOfHS293 > 0) {
                    AntiAir[] aas = handler.getAntiAirs();

                    /*1. Determine the last AA which is not null and at a viable angle**/
                    Vector3 temp = null;
                    int h;
                    for (h = aas.length - 1; h >= 0; h--) {
                        // AA slots are scanned from the highest index down. Empty slots are
                        // skipped.
                        if (aas[h] == null) {
                            continue;
                        }
                        // The target is flattened to ground level, so the ratio below is the
                        // descent steepness from the zeppelin. Above 1 means steeper than 45°.
                        temp = aas[h].bulletSpawnPosition.cpy();
                        temp.y = 0;
                        temp.sub(position).nor();
                        if (Math.abs(temp.y / temp.z) > 1f) {
                            temp = null;
                            continue;
                        }
                        break;
                    }
                    /*2. Check if it is viable for dropping HS293 on it
                    If temp is a viable AA*/
                    if (temp == null) {
                        //use the 88
                        temp = handler.getEightyEight().bulletSpawnPosition.cpy();
                        temp.y = 0;
                        temp.sub(position).nor();
                    }
                    // When the 88 is also too steep, dropHS293Time is set to its maximum, which
                    // blocks all further glide bombs.
                    if (Math.abs(temp.y / temp.z) > 1f) {
                        //dont drop
                        dropHS293Time = Float.MAX_VALUE;
                        return;
                    }
                    /*Because there was found a viable AA, change the time*/
                    dropHS293Time = time + random.nextInt(5) + 5f;
                    // The next drop is scheduled 5–9 s later. The normalized direction is passed
                    // as the bomb's heading.
                    dropHS293(temp);
                }
            }
        }
    }

    private void handleBombs() {
        if (isVisible && canDropBombs) {
            // After the bomb on the 88, this zeppelin drops no more bombs.
            if (amountOfBombs > 0 && !hasDroppedOnEightyEight) {
                AntiAir[] aas = handler.getAntiAirs();
                if (lastBombTarget < 0) { // if not initialized
                    // Starting at the array length makes the first scan cover every slot.
                    lastBombTarget = aas.length;
                }
                /*Determine the next AA to drop a bomb on*/
                for (int i = lastBombTarget - 1; i >= 0; i--) {
                    if (aas[i] == null) {
                        continue;
                    }
                    // At most one bomb per update. The lower bound then moves down, so each AA
                    // slot is bombed once at most.
                    if (aas[i].positionChassis.z > position.z) {
                        dropBomb();
                        lastBombTarget = i;
                        break;
                    }
                }
                // The 88 is only targeted after slot 0 itself has been bombed.
                if (lastBombTarget == 0 && handler.getEightyEight().positionChassis.z < this.position.z) {
                    dropBomb();
                    // drop only once on the 88
                    this.hasDroppedOnEightyEight = true;
                }
            }
        }
    }

    private void dropHS293(Vector3 speed) {
        if (amountOfHS293 < 1) {
            return;
        }
        amountOfHS293--;
        // this.speed is the zeppelin's velocity. The parameter is the glide direction.
        handler.bombDropped(new HS293(animationProvider, position, this.speed, speed));
    }

    private void dropBomb() {
        if (amountOfBombs < 1) {
            return;
        }
        amountOfBombs--;
        handler.bombDropped(new Bomb(animationProvider, position, speed));
    }

    public boolean isVisible(Frustum frustum) {
        // Also latches hasBeenVisible, which update uses for removal.
        isVisible = frustum.boundsInFrustum(boundingBox);
        if (isVisible) {
            hasBeenVisible = true;
        }
        return isVisible;
    }

    private void explode(float delta) {
        // One burst per 4 units of hitbox depth, rounded up. For a depth of 18 this gives 5 bursts
        // at z offsets -8, -4, 0, 4, 8 (integer division of radii/2).
        int radii = (int) (Math.ceil(hitboxDepth / 4)), i;
        PoolableObject<ParticleEffect> red, yellow, smoke;
        Vector3 v = new Vector3();

        for (i = 0; i < radii; i++) {
            //Get the pooled particleEffects
            smoke = ObjectPool.getValue("effects/expSmoke.pfx", delta);
            yellow = ObjectPool.getValue("effects/expYellow.pfx", delta);
            red = ObjectPool.getValue("effects/expRed.pfx", delta);
            //Initialize them
            red.value.start();
            yellow.value.start();
            smoke.value.start();

            //Update their transformation Matrix
            red.value.setTransform(this.model.transform);
            yellow.value.setTransform(this.model.transform);
            smoke.value.setTransform(this.model.transform);

            // Gaussian jitter on x and y spreads the bursts along the hull.
            v.set((float) random.nextGaussian(),
                (float) random.nextGaussian(), (i - radii / 2) * 4);
            red.value.translate(v);
            yellow.value.translate(v);
            smoke.value.translate(v);

            //Finally add them to the animation await map
            animationProvider.addActiveParticleEffect(red);
            animationProvider.addActiveParticleEffect(yellow);
            animationProvider.addActiveParticleEffect(smoke);
        }
    }

    public void move(float delta) {
        // Vertical bobbing stays below 0.8 in magnitude, with a per-zeppelin period and phase.
        speed.set(speed.x, movementAmplitude * (float) Math.sin((time * timeMultiplier) + timeOffset), speed.z);
        if (position.y > 60 && speed.y > 0) {
            // Above 60 the zeppelin may only sink, never rise.
            speed.y = 0;
        } else if (position.y < 18) {
            // 18 is a hard floor. Position is clamped as well as the speed.
            speed.y = 0;
            position.y = 18;
        }
        // With speed.z exactly 0 nothing moves, including the vertical bob.
        if (speed.z > 0) {
            model.transform.translate(speed.x * delta, speed.y * delta, speed.z * delta);
            position = model.transform.getTranslation(position);
            // The model is turned 180° about Y, so local +z is world -z. The box therefore shifts
            // by -speed.z·delta to match the translated model.
            boundingBox.set(boundingBox.min.add(speed.x * delta, speed.y * delta, -speed.z * delta),
                    boundingBox.max.add(speed.x * delta, speed.y * delta, -speed.z * delta));
        } else if (speed.z < 0) {
            // For negative speed.z the model still moves forward by |speed.z|·delta.
            model.transform.translate(speed.x * delta, speed.y * delta, -speed.z * delta);
            position = model.transform.getTranslation(position);
            boundingBox.set(boundingBox.min.add(speed.x * delta, speed.y * delta, speed.z * delta),
                boundingBox.max.add(speed.x * delta, speed.y * delta, speed.z * delta));
        }
    }

    public void render(ModelBatch batch, Environment environment) {
        batch.render(model, environment);
    }

    /**
     * damages the zep if it is visible
     */
    public void damage(float amount) {
        // Off-screen zeppelins take no damage.
        if (isVisible) {
            health -= amount;
        }
    }

    /**
     * Marks the zeppelin as dead
     */
    public void setDead() {
        isDead = true;
    }

    /**
     * Implemented by whatever owns the zeppelins. It supplies targets and receives dropped bombs
     * and fired shots.
     */
    public interface ZeppelinHandler {
        public ArrayList<Zeppelin> getZeppelins();

        public void bombDropped(Bomb b);

        public void shotFired(PoolableObject<Shell> p);

        public EightyEight getEightyEight();

        public AntiAir[] getAntiAirs();
    }

}
