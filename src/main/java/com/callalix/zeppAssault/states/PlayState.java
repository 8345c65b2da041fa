/*
 * Runs one round of the 3D zeppelin defence game. It spawns zeppelins on a background thread,
 * advances the zeppelins, missiles, shells, bombs, anti-air units and particle effects each frame,
 * and draws the scene through a shadow pass, an offscreen framebuffer and a post-processing
 * shader. update first slides the camera from the menu pose to the game pose, then polls touch
 * input to aim the EightyEight and an optional second crosshair, then updates each object list
 * under a lock on that list and removes finished entries afterwards. Other objects add shells,
 * missiles, bombs and effects through the handler, provider and updater interfaces this class
 * implements. A round is won once every planned zeppelin has spawned and none remain, and lost
 * when lives reach zero or the EightyEight's update returns false.
 */
package com.callalix.zeppAssault.states;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.resolvers.InternalFileHandleResolver;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.attributes.BlendingAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.environment.DirectionalShadowLight;
import com.badlogic.gdx.graphics.g3d.particles.ParticleEffect;
import com.badlogic.gdx.graphics.g3d.particles.ParticleEffectLoader;
import com.badlogic.gdx.graphics.g3d.particles.ParticleSystem;
import com.badlogic.gdx.graphics.g3d.particles.batches.BillboardParticleBatch;
import com.badlogic.gdx.graphics.g3d.particles.batches.PointSpriteParticleBatch;
import com.badlogic.gdx.graphics.g3d.utils.DepthShaderProvider;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Plane;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.Ray;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.badlogic.gdx.utils.viewport.Viewport;
import com.callalix.zeppAssault.miscellaneous.Constants;
import com.callalix.zeppAssault.miscellaneous.Effects.AnimationProvider;
import com.callalix.zeppAssault.miscellaneous.ZepContainer;
import com.callalix.zeppAssault.miscellaneous.ZeppAssault;
import com.callalix.zeppAssault.miscellaneous.pools.ObjectPool;
import com.callalix.zeppAssault.miscellaneous.pools.PoolableObject;
import com.callalix.zeppAssault.screens.GameScreen;
import com.callalix.zeppAssault.sprites.AntiAir;
import com.callalix.zeppAssault.sprites.Bomb;
import com.callalix.zeppAssault.sprites.DeathRay;
import com.callalix.zeppAssault.sprites.EightyEight;
import com.callalix.zeppAssault.sprites.EightyEightSdkFz;
import com.callalix.zeppAssault.sprites.Feuerlilie;
import com.callalix.zeppAssault.sprites.Landscape;
import com.callalix.zeppAssault.sprites.Missile;
import com.callalix.zeppAssault.sprites.Ostwind;
import com.callalix.zeppAssault.sprites.Shell;
import com.callalix.zeppAssault.sprites.Zeppelin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Game state for one round; it is also handed to zeppelins, anti-air units and the EightyEight as
 * their handler, target provider and animation provider, so they read and append to the lists held
 * here.
 */
@SuppressWarnings("FieldCanBeLocal")
public class PlayState extends State implements InputProcessor, ZeppAssault.ObjectUpdater, AnimationProvider, Zeppelin.ZeppelinHandler, AntiAir.TargetProvider {

    /**
     * Slot spacing: slot i sits at the 88 spawn scaled by OFFSET - i * FACTOR.
     */
    public static final float ANTI_AIR_SPACING_FACTOR = 0.18f;
    /**
     * Worked spacing: slot 0 is scaled by 0.85, slot 1 by 0.67 and slot 7 by 0.85 - 7 * 0.18 =
     * -0.41, which places the last slot on the opposite side of the origin from the EightyEight
     * spawn.
     */
    public static final float ANTI_AIR_SPACING_OFFSET = 0.85f;

    /**
     * Static, so every PlayState shares the dimensions last passed to setScreenDimensions.
     */
    public static int screenWidth, screenHeight;
    private static final Random random = new Random();

    /**
     * Written by the spawner thread and read during update and render, so every access in this
     * class locks on the list itself.
     */
    public final ArrayList<Zeppelin> zeppelins = new ArrayList<>();
    public final ArrayList<PoolableObject<Shell>> shells = new ArrayList<>();

    /**
     * Entries are collected here while the live lists are walked by index and removed in one
     * removeAll afterwards, so removing never shifts the indices mid-loop.
     */
    public final ArrayList<Zeppelin> zeppelinsToDie = new ArrayList<>();
    public final ArrayList<PoolableObject<Shell>> shellsToDie = new ArrayList<>();

    /**
     * Counts the non-null slots in antiAirs; it drives the cost formulas, the full-array check in
     * addAntiAir and the hasAntiAirs guard.
     */
    private int amountOfAntiAirs = 0;
    /**
     * Fixed eight slots; a destroyed unit leaves a null that getNextFreeAntiAirIndex hands out
     * again.
     */
    public final AntiAir[] antiAirs = new AntiAir[8];

    public final ArrayList<Missile> missiles = new ArrayList<>();

    private ModelBatch modelBatch;
    public Landscape landscape;

    /**
     * Also used as a lock object, so aiming from handleInput, updating and rendering never overlap
     * on it.
     */
    public final EightyEight eightyEight = ZeppAssault.getEightyEight(this);
    public final ArrayList<Bomb> bombs = new ArrayList<>();
    private ArrayList<Bomb> bombsToDie = new ArrayList<>();
    private ArrayList<Missile> missilesToDie = new ArrayList<>();

    private Viewport viewport;
    private Stage stage;
    public AssetManager assets;

    /**
     * Seconds of unpaused play; it drives the camera glide, which ends after about 1.25 seconds.
     */
    public double passedTime = 0;
    public long iterations = 0;

    private DirectionalShadowLight shadowLight;
    private ModelBatch shadowBatch;

    private FrameBuffer fbo;
    private ShaderProgram shaderProg;

    public boolean hasBeenTouched = false;
    /**
     * World-space point on the plane x = 0 under the last tap that was not taken by the game
     * screen or the second crosshair.
     */
    public Vector3 targetVector = new Vector3(0, 0, 0);

    public ParticleSystem particleSystem;
    public ArrayList<PoolableObject<ParticleEffect>> runningParticleEffects = new ArrayList<>();
    public ArrayList<PoolableObject<ParticleEffect>> runningParticleEffectsToDelete = new ArrayList<>();

    public GameScreen gameScreen = new GameScreen(this);
    public float timeSinceArtySupport = 0;
    /**
     * Two minutes must pass after the previous barrage before startArtySupport fires again.
     */
    public float artySupportCoolDown = 120f; // in seconds
    public float money = Constants.Settings.cheatMoney;

    /**
     * Screen position of the last aiming tap, with y counted up from the bottom by subtracting
     * from 1080.
     */
    public Vector2 targetPos = new Vector2();

    private boolean isFirstUpdate = true;
    public boolean isCameraFinishedMoving = false;
    public int amountOfSpawnedZepps = 0;
    /**
     * Zeppelins planned for this round. Level 0 gives 35 + 0 + nextInt(1) = 35; level 10 gives 35
     * + 20 + nextInt(31), so 55 to 85; from level 15 the random part is capped at nextInt(45).
     */
    private int totalAmountOfZepps = 35 + ZeppAssault.getLevel() * 2 + random.nextInt(Math.min(45, ZeppAssault.getLevel() * 3 + 1));
    public int lives = 5;
    public boolean isGameEnded = false;

    /**
     * Set while at least one EightyEightSdkFz is placed; update then creates the second crosshair
     * and handleInput lets it be dragged.
     */
    public boolean hasNeedForAlternativeTarget = false;
    public Vector3 alternativeTarget = null;
    /**
     * When true, getAlternativeCrosshairPos returns the main target and the second crosshair
     * ignores touches.
     */
    public boolean bindAltCrosshairToCrosshair = false;
    public Vector2 alternativeTargetScreenCoords = null;
    /**
     * Running average of the frame time, halved toward each new dt; 0.016 followed by a 0.032
     * frame gives 0.024. The artillery thread uses it when pulling shells from the pool.
     */
    public float lastDt = 0f;

    /**
     * Plane through the origin with normal -X, so every tap is projected onto the world plane x =
     * 0.
     */
    private Plane touchInputOriginPlane = new Plane();
    private Ray touchInputIntersectingRay = new Ray();

    /**
     * Time wrapped into [0, 2π) and passed to the post-processing shader as u_time.
     */
    private float timeModTau = 0;
    /**
     * Ten 2D points and ten angles that DeathRay units fill during update and render passes to the
     * shader as u_points and u_angles.
     */
    private float[] points = new float[20];
    private float[] angles = new float[10];

    /**
     * True while a spawner thread is running, so resume and the first update do not start a second
     * one once one is active.
     */
    private AtomicBoolean isStartZeppThreadActive = new AtomicBoolean(false);
    /**
     * Makes sure the ad is requested once per round.
     */
    private boolean isLoadAdRequested = false;

    /**
     * Builds the rendering pipeline and loads every particle effect synchronously before the round
     * can start.
     */
    public PlayState(StateManager gsm) {
        super(gsm);
        setUpScreenContent();

        // Point (0,0,0) with normal (-1,0,0) defines the plane x = 0 that every touch ray is
        // intersected with.
        touchInputOriginPlane.set(new Vector3(0, 0, 0), new Vector3(-1, 0, 0));
    }

    /**
     * Creates the lit environment with a shadow-casting directional light, the stage, the particle
     * system, the landscape reference and the offscreen framebuffer plus shader used for the final
     * composite.
     */
    private void setUpScreenContent() {
        super.setCamToMenu();
        modelBatch = new ModelBatch();

        environment = new Environment();
        environment.set(new ColorAttribute(ColorAttribute.AmbientLight, .72f, .72f, .72f, 1f));
        // 512×512 shadow map covering a 370×370 area between depths 20 and 300, lit along (-120,
        // -300, 100) with the same grey as the ambient light.
        environment.add((shadowLight = new DirectionalShadowLight(512, 512, 370f, 370f, 20f, 300f)).set(.72f, .72f, .72f, -120f, -300f, 100f));
        environment.shadowMap = shadowLight;
        // Depth-only batch that writes the shadow map in render's first pass.
        shadowBatch = new ModelBatch(new DepthShaderProvider());

        viewport = new ScreenViewport(cam);
        stage = new Stage(viewport);

        super.setCamToMenu();

        initParticleEffects();
        initLandscape();

        // Framebuffer the size of the window with a depth attachment, so the 3D pass is
        // depth-tested before the shader composites it.
        fbo = new FrameBuffer(Pixmap.Format.RGBA8888, Gdx.graphics.getWidth(), Gdx.graphics.getHeight(), true);
        // With pedantic off, libGDX does not throw when a uniform set in render is missing from
        // the compiled shader.
        ShaderProgram.pedantic = false;
        shaderProg = new ShaderProgram(Gdx.files.internal("shaders/vertex.glsl").readString(), Gdx.files.internal("shaders/fragment.glsl").readString());
    }

    /**
     * Reuses the landscape held by the application-wide ZeppAssault class instead of building one
     * per round.
     */
    private void initLandscape() {
        landscape = ZeppAssault.landscape;
    }

    /**
     * Registers a point-sprite and a billboard batch on the shared particle system, both drawing
     * with this state's camera, then loads every effect file through a loader given those batches
     * so loaded effects render through them. finishLoading blocks until all are ready, so
     * getParticleEffect can be called as soon as this returns.
     */
    public void initParticleEffects() {
        assets = stateManager.assetManager;
        particleSystem = ParticleSystem.get();
        PointSpriteParticleBatch pointSpriteBatch = new PointSpriteParticleBatch();
        pointSpriteBatch.setCamera(cam);
        BillboardParticleBatch billBoardBatch = new BillboardParticleBatch();
        billBoardBatch.setCamera(cam);
        particleSystem.add(pointSpriteBatch);
        particleSystem.add(billBoardBatch);

        ParticleEffectLoader.ParticleEffectLoadParameter loadParam = new ParticleEffectLoader.ParticleEffectLoadParameter(particleSystem.getBatches());
        ParticleEffectLoader loader = new ParticleEffectLoader(new InternalFileHandleResolver());
        assets.setLoader(ParticleEffect.class, loader);
        assets.load("effects/expRed.pfx", ParticleEffect.class, loadParam);
        assets.load("effects/expYellow.pfx", ParticleEffect.class, loadParam);
        assets.load("effects/expSmoke.pfx", ParticleEffect.class, loadParam);
        assets.load("effects/muzzleFlashRed.pfx", ParticleEffect.class, loadParam);
        assets.load("effects/muzzleFlashYellow.pfx", ParticleEffect.class, loadParam);
        assets.load("effects/muzzleFlashSmoke.pfx", ParticleEffect.class, loadParam);
        assets.load("effects/muzzleFlashDiskRed.pfx", ParticleEffect.class, loadParam);
        assets.load("effects/muzzleFlashDiskYellow.pfx", ParticleEffect.class, loadParam);
        assets.load("effects/muzzleFlashDiskSmoke.pfx", ParticleEffect.class, loadParam);
        assets.load("effects/expRed40mm.pfx", ParticleEffect.class, loadParam);
        assets.load("effects/expYellow40mm.pfx", ParticleEffect.class, loadParam);
        assets.load("effects/expSmoke40mm.pfx", ParticleEffect.class, loadParam);
        assets.load("effects/muzzleFlashRed40mm.pfx", ParticleEffect.class, loadParam);
        assets.load("effects/muzzleFlashYellow40mm.pfx", ParticleEffect.class, loadParam);
        assets.load("effects/muzzleFlashSmoke40mm.pfx", ParticleEffect.class, loadParam);
        assets.load("effects/expRedBomb.pfx", ParticleEffect.class, loadParam);
        assets.load("effects/expYellowBomb.pfx", ParticleEffect.class, loadParam);
        assets.load("effects/expSmokeBomb.pfx", ParticleEffect.class, loadParam);
        assets.load("effects/tracer.pfx", ParticleEffect.class, loadParam);
        assets.load("effects/tracer.pfx", ParticleEffect.class, loadParam);
        assets.load("effects/bombExp.pfx", ParticleEffect.class, loadParam);
        assets.finishLoading();

        // Takes one red bomb explosion object from the pool and returns it at once, so the pool
        // already holds that object before play starts.
        ObjectPool.addObject(ObjectPool.getValue(AntiAir.ExplosionType.Bomb.red, 0f));
    }

    /**
     * Ends, resets and disposes both running effects and effects waiting for removal, then empties
     * both lists; detaching all effects from the shared system first stops it from drawing
     * disposed effects.
     */
    private void disposeParticleEffects() {
        particleSystem.removeAll();

        for(int i = 0; i < runningParticleEffects.size(); i++) {
            runningParticleEffects.get(i).value.end();
            runningParticleEffects.get(i).value.reset();
            runningParticleEffects.get(i).value.dispose();
        }

        for(int i = 0; i < runningParticleEffectsToDelete.size(); i++) {
            runningParticleEffectsToDelete.get(i).value.end();
            runningParticleEffectsToDelete.get(i).value.reset();
            runningParticleEffectsToDelete.get(i).value.dispose();
        }

        runningParticleEffectsToDelete.clear();
        runningParticleEffects.clear();
    }

    /**
     * Sets isGameEnded first so the spawner thread leaves its loop, then releases the GPU
     * resources, empties every object list, resets the anti-air buy timers and frees particle
     * effects.
     */
    @Override
    public void dispose() {
        isGameEnded = true;
        modelBatch.dispose();
        shadowLight.dispose();
        shadowBatch.dispose();
        stage.dispose();
        gameScreen.dispose();

        zeppelins.clear();
        shells.clear();
        missiles.clear();
        bombs.clear();
        bombsToDie.clear();
        missilesToDie.clear();
        zeppelinsToDie.clear();
        shellsToDie.clear();
        // Resets the shared buy timers so the next round starts with fresh cooldowns.
        AntiAir.AntiAirType.resetTime();
        disposeParticleEffects();

        shaderProg.dispose();
        fbo.dispose();
    }

    @Override
    public void pause() {
        // The spawner loop checks isPaused and exits, so pausing also stops spawning until resume.
        super.pause();
    }

    @Override
    public void resume() {
        super.resume();
        // Restarts the spawner stopped by pause; the active flag keeps it from doubling up when a
        // spawner is still running.
        startSpawningZepps();
    }

    /**
     * Starts a thread that copies the zeppelin types unlocked at the current level and then spawns
     * zeppelins one at a time until the planned total is reached. A restart after pause continues
     * from amountOfSpawnedZepps, so the round total is kept.
     */
    private void startSpawningZepps() {
        if(isStartZeppThreadActive.get()) {
            return;
        }

        // Background spawner: it picks a type by weight, adds it under the zeppelins lock and
        // sleeps, until the game ends, pauses or the spawn count reaches the total.
        new Thread(() -> {
            // Set inside the thread, so the flag stays false until the thread actually runs.
            isStartZeppThreadActive.set(true);
            int level = ZeppAssault.getLevel();

            Map<String, ZepContainer> map = ZeppAssault.getZeppelinContainers();
            Collection<ZepContainer> containers = map.values();
            LinkedList<ZepContainer> localList = new LinkedList<>();

            // Locks the shared map while copying the eligible containers, so the loop below works
            // on private copies and never holds the map's lock.
            synchronized (map) {
                for(ZepContainer zc : containers) {
                    if(level >= zc.fromLvl) {
                        localList.add(zc.copy());
                    }
                }
            }

            // Leaves the loop as soon as the round ends, the game pauses or the planned total has
            // spawned; the checks run once per spawn, so a pause takes effect after the current
            // sleep.
            while(!isGameEnded && !isPaused && amountOfSpawnedZepps < totalAmountOfZepps) {
                isStartZeppThreadActive.set(true);
                ZepContainer nextZepToSpawn = null;
                float summedUpChance = 0;

                // Sums the spawn chances of types whose fromLvl is not above the number already
                // spawned; those types form the pool for this pick.
                for (ZepContainer zc : localList) {
                    if(amountOfSpawnedZepps < zc.fromLvl) {
                        continue;
                    }

                    summedUpChance += zc.spawnChance;
                }

                // weighted random pick among the available zeppelin types
                float coin = random.nextFloat() * summedUpChance;
                // Walks the same filtered list in the same order; with chances 2 and 1 (sum 3) a
                // coin of 2.4 passes the first type at tmp = 2 and picks the second at tmp = 3.
                float tmp = 0;
                for (ZepContainer zc : localList) {
                    if(amountOfSpawnedZepps < zc.fromLvl) {
                        continue;
                    }

                    tmp += zc.spawnChance;
                    if(coin <= tmp) {
                        nextZepToSpawn = zc;
                        break;
                    }
                }

                // Because coin is below the sum and tmp reaches that sum on the last eligible
                // type, a null here means no type passed the filter.
                if(nextZepToSpawn == null) {
                    throw new IllegalArgumentException("should not be here");
                }

                // Locks the same list update and render iterate, so this add never lands
                // mid-iteration.
                synchronized (zeppelins) {
                    zeppelins.add(Zeppelin.getZeppelin(nextZepToSpawn, this, this));
                }

                amountOfSpawnedZepps++;

                try {
                    // Delay in ms is a random part below 2000 - fromLvl * 10 plus a base of
                    // max(700, 3000 - level * 40 - spawned * 5). At level 5 with fromLvl 0 after
                    // 10 spawns the base is 2750, so the wait is 2750 to 4749 ms; the base never
                    // drops under 700.
                    Thread.sleep(random.nextInt(2000 - nextZepToSpawn.fromLvl * 10) + Math.max(700, 3000 - level * 40 - amountOfSpawnedZepps * 5));
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            isStartZeppThreadActive.set(false);
        }).start();
    }

    @Override
    public void handleInput() {
        if(!isCameraFinishedMoving || !assets.isFinished()) {
            return;
        }

        if(Gdx.input.justTouched()) {
            hasBeenTouched = true;

            int x = Gdx.input.getX();
            int y = Gdx.input.getY();

            if(gameScreen.handleInput(x, y)) {
                return;
            }

            // Compares against the stored crosshair, which holds y counted from the bottom, so the
            // touch y is flipped by 1080 before measuring the distance.
            if(!bindAltCrosshairToCrosshair && hasNeedForAlternativeTarget && alternativeTargetScreenCoords != null && alternativeTargetScreenCoords.dst(x, 1080 - y) < 100) {
                alternativeTargetScreenCoords.set(x, y);
                // Unprojecting with z = 1 gives the far-plane point under the finger; the ray from
                // the camera through it is then cut with the plane x = 0 to get the world target.
                Vector3 targetPos = new Vector3(x, y, 1f);
                cam.unproject(targetPos); // retrieves the vector of the position in world space instead of screen position
                touchInputIntersectingRay.origin.set(cam.position.cpy());
                touchInputIntersectingRay.direction.set(targetPos.sub(cam.position));
                // Writes the hit straight into alternativeTarget, the object
                // getAlternativeCrosshairPos hands out, so units holding it see the new aim.
                Intersector.intersectRayPlane(touchInputIntersectingRay, touchInputOriginPlane, alternativeTarget);

                // Stored with y counted from the bottom, matching the distance test above and
                // targetPos.
                alternativeTargetScreenCoords.set(x, 1080 - y);
                return;
            }

            Vector3 targetPos = new Vector3(x, y, 1f);
            cam.unproject(targetPos); // retrieves the vector of the position in world space instead of screen position

            touchInputIntersectingRay.origin.set(cam.position.cpy());
            touchInputIntersectingRay.direction.set(targetPos.sub(cam.position));
            // The result goes into targetVector in place, so any holder of that vector sees the
            // new aim.
            Intersector.intersectRayPlane(touchInputIntersectingRay, touchInputOriginPlane, targetVector);

            this.targetPos.set(x, 1080 - y);

            // Locked on the EightyEight so aiming cannot interleave with its update or render.
            synchronized (eightyEight) {
                eightyEight.setTarget(targetVector);
            }
        } else if(Gdx.input.isTouched()) {
            int x = Gdx.input.getX();
            int y = Gdx.input.getY();

            // Same drag handling as for a new tap, so a held finger keeps moving the second
            // crosshair while it stays within 100 px.
            if(!bindAltCrosshairToCrosshair && hasNeedForAlternativeTarget && alternativeTargetScreenCoords != null && alternativeTargetScreenCoords.dst(x, 1080 - y) < 100) {
                alternativeTargetScreenCoords.set(x, y);
                Vector3 targetPos = new Vector3(x, y, 1f);
                cam.unproject(targetPos); // retrieves the vector of the position in world space instead of screen position
                touchInputIntersectingRay.origin.set(cam.position.cpy());
                touchInputIntersectingRay.direction.set(targetPos.sub(cam.position));
                Intersector.intersectRayPlane(touchInputIntersectingRay, touchInputOriginPlane, alternativeTarget);
                alternativeTargetScreenCoords.set(x, 1080 - y);
            }
        }
    }

    /**
     * Zeroes the shader's point and angle arrays before anti-air units refill them, so a destroyed
     * or stopped DeathRay leaves no stale data; when angles[0] is already zero the arrays are left
     * as they are.
     */
    private void resetPointsAndAngles() {
        if(angles[0] == 0) { // a zero first angle is taken to mean nothing is set
            return;
        }

        for (int i = 0; i < angles.length; i++) {
            angles[i] = 0;
        }

        for (int i = 0; i < points.length; i++) {
            points[i] = 0;
        }
    }

    @Override
    public void update(float dt) {
        if(isPaused || !assets.isFinished()) {
            return;
        }

        timeSinceArtySupport += dt;

        passedTime += dt;
        // Keeps a smoothed frame time for the artillery thread, which has no dt of its own.
        lastDt = (lastDt + dt) / 2;
        iterations++;

        timeModTau = (timeModTau + dt) % MathUtils.PI2;

        // Skipped on the first frame so the glide starts from the menu pose; after that, position
        // and look-at blend linearly from menu to game values by passedTime / 1.25, so at 0.625 s
        // they are halfway.
        if(!isFirstUpdate && !isCameraFinishedMoving) {
            cam.position.set(Constants.Camera.MENU_CAMERA_SPAWN.cpy().add(Constants.Camera.GAME_CAMERA_SPAWN.cpy().sub(Constants.Camera.MENU_CAMERA_SPAWN).scl((float)passedTime / 1.25f)));
            cam.lookAt(Constants.Camera.MENU_CAMERA_LOOK_AT.cpy().add(Constants.Camera.GAME_CAMERA_LOOK_AT.cpy().sub(Constants.Camera.MENU_CAMERA_LOOK_AT).scl((float)passedTime / 1.25f)));
            cam.up.set(Constants.Camera.CAM_UP_VECTOR);

            // Stops gliding once x reaches the game spawn x; the test assumes the glide moves
            // along increasing x.
            if(cam.position.x >= Constants.Camera.GAME_CAMERA_SPAWN.x) {
                isCameraFinishedMoving = true;
                super.setCamToGaming();
            }
        }

        if(isFirstUpdate) {
            startSpawningZepps();
        }

        // Requests an ad once, as soon as two lives are lost or the second-to-last zeppelin has
        // spawned.
        if(!isLoadAdRequested && (lives <= 3 || amountOfSpawnedZepps >= totalAmountOfZepps - 1)) {
            isLoadAdRequested = true;
            ZeppAssault.android.loadAd();
        }

        // Places a new second crosshair at screen (300, 300), projected onto the plane x = 0, the
        // first frame after an EightyEightSdkFz is bought.
        if(hasNeedForAlternativeTarget && alternativeTarget == null) {
            alternativeTargetScreenCoords = new Vector2();
            alternativeTarget = new Vector3();
            Vector3 targetPos = new Vector3(300, 300, 1f);
            cam.unproject(targetPos); // retrieves the vector of the position in world space instead of screen position
            touchInputIntersectingRay.origin.set(cam.position.cpy());
            touchInputIntersectingRay.direction.set(targetPos.sub(cam.position));
            Intersector.intersectRayPlane(touchInputIntersectingRay, touchInputOriginPlane, alternativeTarget);
            alternativeTargetScreenCoords.set(300, 1080 - 300);
        }

        handleInput();

        synchronized (zeppelins) {
            for (int i = 0; i < zeppelins.size(); i++) {
                // A false update ends the zeppelin: one that is crashing earns 1 money, any other
                // costs a life.
                if (!zeppelins.get(i).update(dt)) {
                    zeppelinsToDie.add(zeppelins.get(i));
                    zeppelins.get(i).setDead();
                    if (zeppelins.get(i).isCrashing) {
                        money += 1;
                    } else {
                        lives--;
                    }
                }
            }

            if (!zeppelinsToDie.isEmpty()) {
                zeppelins.removeAll(zeppelinsToDie);
                zeppelinsToDie.clear();
            }
        }

        synchronized (missiles) {
            for (int i = 0; i < missiles.size(); i++) {
                if (!missiles.get(i).update(dt)) {
                    missilesToDie.add(missiles.get(i));
                    // Exploding receives the live zeppelin list so the blast can hit zeppelins;
                    // the missile's removal waits until after the loop.
                    missiles.get(i).explode(zeppelins, dt);
                }
            }
            if (!missilesToDie.isEmpty()) {
                missiles.removeAll(missilesToDie);
                missilesToDie.clear();
            }
        }

        synchronized (shells) {
            for (int i = 0; i < shells.size(); i++) {
                if (!shells.get(i).value.update(dt)) {
                    shellsToDie.add(shells.get(i));
                    // Explodes against zeppelins, anti-air units and the EightyEight, then returns
                    // the shell to the pool; it stays in shellsToDie so the removeAll below still
                    // finds it.
                    shells.get(i).value.explode(zeppelins, antiAirs, eightyEight, dt);
                    ObjectPool.addObject(shells.get(i));
                }
            }

            if (!shellsToDie.isEmpty()) {
                shells.removeAll(shellsToDie);
                shellsToDie.clear();
            }
        }

        synchronized (bombs) {
            for (int i = 0; i < bombs.size(); i++) {
                if (!bombs.get(i).update(dt)) {
                    // Bomb blasts are checked against the same targets as shells, but bombs are
                    // not returned to the pool.
                    bombs.get(i).explode(zeppelins, antiAirs, eightyEight, dt);
                    bombsToDie.add(bombs.get(i));
                }
            }

            if (!bombsToDie.isEmpty()) {
                bombs.removeAll(bombsToDie);
                bombsToDie.clear();
            }
        }

        // Only while the round is running, so a lost EightyEight triggers the loss and camera
        // transition once.
        if(!isGameEnded) {
            synchronized (eightyEight) {
                if (!eightyEight.update(this, dt)) {
                    stateManager.gameLost("Watch your EightyEight!");
                    isGameEnded = true;
                    super.transitionCamToMenu(stateManager::setMenuState);
                }
            }
        }

        // Must run before the anti-air loop, because DeathRay units add their target data in that
        // loop.
        resetPointsAndAngles();
        if(hasAntiAirs()) {
            synchronized (antiAirs) {
                for (int i = 0; i < antiAirs.length; i++) {
                    if (antiAirs[i] != null) {
                        // A false update destroys the unit: it explodes, the game screen refreshes
                        // its buttons and the slot is freed.
                        if (!antiAirs[i].update(this, dt)) {
                            antiAirs[i].explode(dt);
                            gameScreen.invalidateBtns();

                            // Losing an EightyEightSdkFz keeps the second crosshair only if
                            // another EightyEightSdkFz remains; if it was the last anti-air unit
                            // at all, the crosshair is dropped without scanning.
                            if (antiAirs[i] instanceof EightyEightSdkFz) {
                                if (amountOfAntiAirs != 1) {
                                    antiAirs[i] = null;
                                    boolean hasNoNeedForAlternativeTarget = true;
                                    for (int j = 0; j < antiAirs.length; j++) {
                                        if (antiAirs[j] != null && antiAirs[j] instanceof EightyEightSdkFz) {
                                            hasNoNeedForAlternativeTarget = false;
                                            hasNeedForAlternativeTarget = true;
                                            break;
                                        }
                                    }

                                    if (hasNoNeedForAlternativeTarget) {
                                        hasNeedForAlternativeTarget = false;
                                        alternativeTarget = null;
                                        alternativeTargetScreenCoords = null;
                                    }
                                } else {
                                    hasNeedForAlternativeTarget = false;
                                    alternativeTarget = null;
                                    alternativeTargetScreenCoords = null;
                                }
                            }

                            antiAirs[i] = null;
                            amountOfAntiAirs--;
                        } else if (antiAirs[i] instanceof DeathRay) {
                            ((DeathRay) antiAirs[i]).addTargetData(cam, points, angles);
                        }
                    }
                }
            }
        }

        // Finished effects are collected first and detached after, so the list is never changed
        // while being walked.
        for(int i = 0; i < runningParticleEffects.size(); i++) {
            if(runningParticleEffects.get(i).value.isComplete()) {
                runningParticleEffectsToDelete.add(runningParticleEffects.get(i));
            }
        }

        if(!runningParticleEffectsToDelete.isEmpty()) {
            for(int i = 0; i < runningParticleEffectsToDelete.size(); i++) {
                particleSystem.remove(runningParticleEffectsToDelete.get(i).value);
                runningParticleEffectsToDelete.get(i).value.end();
                runningParticleEffectsToDelete.get(i).value.reset();
                // Ended and reset before returning to the pool, so the next user gets a fresh
                // effect.
                ObjectPool.addObject(runningParticleEffectsToDelete.get(i));
            }

            runningParticleEffects.removeAll(runningParticleEffectsToDelete);
            runningParticleEffectsToDelete.clear();
        }
        gameScreen.update(dt);

        // Win check: all planned zeppelins spawned and none still alive.
        if(amountOfSpawnedZepps >= totalAmountOfZepps && zeppelins.isEmpty() && !isGameEnded) {
            stateManager.gameWon(lives);
            isGameEnded = true;
            super.transitionCamToMenu(stateManager::setMenuState);
        }

        if(lives <= 0 && !isGameEnded) {
            stateManager.gameLost();
            isGameEnded = true;
            super.transitionCamToMenu(stateManager::setMenuState);
        }

        // After the round ends, keeps advancing the camera transition back to the menu.
        if(isGameEnded) {
            super.updateCam(dt);
        }

        // Cleared last, so the spawner and the skipped camera step happen on the first frame only.
        isFirstUpdate = false;
    }

    /**
     * Lets update and render skip the anti-air array and its lock when no unit is placed.
     */
    public boolean hasAntiAirs() {
        return amountOfAntiAirs > 0;
    }

    @Override
    public void render(SpriteBatch batch) {
        if(isPaused) {
            return;
        }
        isRendering = true;

        cam.update();

        // Centres the shadow camera on the origin, aimed along the main camera's direction.
        shadowLight.begin(Vector3.Zero, cam.direction);
        shadowBatch.begin(shadowLight.getCamera());
        render(shadowBatch);
        shadowBatch.end();
        shadowLight.end();

        fbo.begin();

        // Sizes the GL viewport to the back buffer, which can differ from the logical size on
        // high-density screens.
        Gdx.gl.glViewport(0, 0, Gdx.graphics.getBackBufferWidth(), Gdx.graphics.getBackBufferHeight());
        Gdx.gl.glClearColor(Constants.Camera.GL_CLEAR_COLOR.r, Constants.Camera.GL_CLEAR_COLOR.g, Constants.Camera.GL_CLEAR_COLOR.b, Constants.Camera.GL_CLEAR_COLOR.a);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);

        modelBatch.begin(cam);
        render(modelBatch);
        // Particles are updated and drawn here rather than in update, so their simulation follows
        // the render rate.
        particleSystem.update();
        particleSystem.begin();
        particleSystem.draw();
        particleSystem.end();
        // Hands the particle system to the model batch so particles are drawn into the framebuffer
        // with the scene.
        modelBatch.render(particleSystem);
        modelBatch.end();

        fbo.end();
        Texture fboTex = fbo.getColorBufferTexture();

        // The shader receives the wrapped time and the DeathRay points and angles gathered in
        // update.
        batch.setShader(shaderProg);
        shaderProg.begin();
        shaderProg.setUniformf("u_time", timeModTau);
        shaderProg.setUniformf("u_angle_tolerance", DeathRay.ANGLE_TOLERANCE);
        shaderProg.setUniform2fv("u_points[0]", points, 0, points.length);
        shaderProg.setUniform1fv("u_angles[0]", angles, 0, angles.length);
        batch.begin();
        fboTex.bind();
        // Draws the framebuffer texture over the rectangle from (-1, -1) with size 2, flipped in y
        // because framebuffer textures are stored bottom-up.
        batch.draw(fboTex, -1, -1, 2, 2, 0, 0, fbo.getWidth(), fbo.getHeight(), false, true);
        batch.end();
        shaderProg.end();
        batch.setShader(null);

        if(!isGameEnded && gameScreen != null) {
            gameScreen.render(0);
        }

        isRendering = false;
    }

    /**
     * Shared by the shadow pass and the main pass, so any object added here both casts shadows and
     * is drawn; only zeppelins are culled against the frustum.
     */
    private void render(ModelBatch batch) {

        landscape.render(batch, environment, cam.frustum);

        synchronized (zeppelins) {
            for (int i = 0; i < zeppelins.size(); i++) {
                Zeppelin zep = zeppelins.get(i);
                if (zep.isVisible(cam.frustum)) {
                    zep.render(batch, environment);
                }
            }
        }

        synchronized (shells) {
            for (int i = 0; i < shells.size(); i++) {
                shells.get(i).value.render(batch, environment);
            }
        }

        synchronized (eightyEight) {
            eightyEight.render(batch, environment);
        }

        synchronized (missiles) {
            for (int i = 0; i < missiles.size(); i++) {
                missiles.get(i).render(batch, environment);
            }
        }

        // Checks emptiness before locking to skip the lock on frames without bombs.
        if (!bombs.isEmpty()) {
            synchronized (bombs) {
                for (int i = 0; i < bombs.size(); i++) {
                    bombs.get(i).render(batch, environment);
                }
            }
        }

        if(hasAntiAirs()) {
            synchronized (antiAirs) {
                for (int i = 0; i < antiAirs.length; i++) {
                    if (antiAirs[i] != null) {
                        antiAirs[i].render(batch, environment);
                    }
                }
            }
        }
    }

    /**
     * Applies standard alpha blending at 0.9 opacity to the given material.
     */
    private static void applyBlending(Material material) {
        material.set(new BlendingAttribute(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA, 0.9f));
    }

    /**
     * None of the InputProcessor callbacks act, and all return false; touches are polled each
     * frame in handleInput instead.
     */
    @Override
    public boolean keyDown(int keycode) {
        return false;
    }

    @Override
    public boolean keyUp(int keycode) {
        return false;
    }

    @Override
    public boolean keyTyped(char character) {
        return false;
    }

    @Override
    public boolean touchDown(int screenX, int screenY, int pointer, int button) {
        return false;
    }

    @Override
    public boolean touchUp(int screenX, int screenY, int pointer, int button) {
        return false;
    }

    @Override
    public boolean touchDragged(int screenX, int screenY, int pointer) {
        return false;
    }

    @Override
    public boolean mouseMoved(int screenX, int screenY) {
        return false;
    }

    @Override
    public boolean scrolled(float amountX, float amountY) {
        return false;
    }

    /**
     * Writes the shared static fields, not per-instance state.
     */
    @Override
    public void setScreenDimensions(int width, int height) {
        PlayState.screenWidth = width;
        PlayState.screenHeight = height;
    }

    @Override
    public void addZeppelin(Zeppelin zep) {
        // Locks the list the same way update, render and the spawner thread do.
        synchronized (zeppelins) {
            this.zeppelins.add(zep);
        }
    }

    @Override
    public void addShell(PoolableObject<Shell> shell) {
        synchronized (shells) {
            this.shells.add(shell);
        }
    }

    @Override
    public void addMissile(Missile missile) {
        synchronized (missiles) {
            this.missiles.add(missile);
        }
    }

    @Override
    public AssetManager getAssetManager() {
        return this.stateManager.assetManager;
    }

    /**
     * Accepts a bare name, a name without extension or a full path; "expRed" becomes
     * "effects/expRed.pfx". Returns a copy, so each caller gets its own effect rather than the
     * loaded one.
     */
    @Override
    public ParticleEffect getParticleEffect(String path) {
        if(!path.endsWith(".pfx")) {
            path = path + ".pfx";
        }
        String fullPath = !path.startsWith("effects/") ? "effects/" + path : path;

        return stateManager.assetManager.get(fullPath, ParticleEffect.class).copy();
    }

    public ParticleSystem getParticleSystem() {
        return this.particleSystem;
    }

    /**
     * Registers the effect for drawing; update later detaches it and returns it to the pool once
     * it completes.
     */
    @Override
    public void addActiveParticleEffect(PoolableObject<ParticleEffect> object) {
        particleSystem.add(object.value);
        this.runningParticleEffects.add(object);
    }

    /**
     * Returns the live list rather than a copy; code in this class locks on it whenever it
     * iterates or changes it.
     */
    @Override
    public ArrayList<Zeppelin> getZeppelins() {
        return this.zeppelins;
    }

    @Override
    public AntiAir[] getAntiAirs() {
        return this.antiAirs;
    }

    @Override
    public void bombDropped(Bomb bomb) {
        this.bombs.add(bomb);
    }

    @Override
    public EightyEight getEightyEight() {
        return this.eightyEight;
    }

    /**
     * Same locking as addShell, so shells fired from any thread can be added while update walks
     * the list.
     */
    @Override
    public void shotFired(PoolableObject<Shell> shell) {
        synchronized (shells) {
            shells.add(shell);
        }
    }

    /**
     * Does nothing until the cooldown has passed. Otherwise it restarts the timer and spawns a
     * thread that drops 70 pooled artillery shells, 50 to 79 ms apart, so a barrage lasts about
     * 3.5 to 5.5 seconds.
     */
    public void startArtySupport() {
        if(timeSinceArtySupport > artySupportCoolDown) {
            timeSinceArtySupport = 0;
            new Thread() {
                @Override
                public void run() {
                    for(int i = 0; i < 70; i++) {
                        synchronized (shells) {
                            PoolableObject<Shell> shell = ObjectPool.getValue(Shell.ShellType.ArtySupport.name, lastDt);

                            // The height is 30 plus a Gaussian with standard deviation 11, the
                            // direction is (0, 0.10 + Gaussian * 0.15, 1.2) normalised, and the
                            // nextInt bound is -(z * 1.9) cast to int, which is positive only when
                            // the spawn z is negative.
                            shell.value.reset(PlayState.this, null, Shell.ShellType.ArtySupport, Constants.Spawn.EIGHTY_EIGHT_SPAWN.x, (float)(30 + random.nextGaussian() * 22.0 * 0.5), Constants.Spawn.EIGHTY_EIGHT_SPAWN.z * 1.5f, -(Constants.Spawn.EIGHTY_EIGHT_SPAWN.z + (random.nextInt((int)-(Constants.Spawn.EIGHTY_EIGHT_SPAWN.z * 1.9f)))), new Vector3(0, 0.10f + (float)random.nextGaussian() * 0.15f, 1.2f).nor());

                            // Added inside the same lock that update holds, so the shell never
                            // appears mid-iteration.
                            shells.add(shell);
                        }
                        try {
                            Thread.sleep(50 + random.nextInt(30));
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }.start();
        }
    }

    /**
     * Returns the first null slot, or -1 when all eight are taken; addAntiAir's count check runs
     * before this is used.
     */
    private int getNextFreeAntiAirIndex() {
        for (int i = 0; i < antiAirs.length; i++) {
            if (antiAirs[i] == null) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Places a unit of the given type in the first free slot when the array has room, the type's
     * cooldown has passed and there is enough money. The price is read before the count rises, so
     * with 3 units placed and a base cost of 10 the charge is 13.
     */
    public void addAntiAir(AntiAir.AntiAirType aa) {
        if(amountOfAntiAirs >= antiAirs.length) {
            return;
        }

        if(aa.equals(AntiAir.AntiAirType.Ostwind)) {
            if(AntiAir.AntiAirType.Ostwind.timeSinceLastBuy > AntiAir.AntiAirType.Ostwind.coolDownTime && money >= getOstwindCost()) {
                synchronized (antiAirs) {
                    final int index = getNextFreeAntiAirIndex();
                    money -= getOstwindCost();

                    // Position is the EightyEight spawn scaled by 0.85 - index * 0.18; slot 2 uses
                    // 0.49 of the spawn vector.
                    antiAirs[index] = new Ostwind(this, this, Constants.Spawn.EIGHTY_EIGHT_SPAWN.cpy().scl(ANTI_AIR_SPACING_OFFSET - index * ANTI_AIR_SPACING_FACTOR));
                    AntiAir.AntiAirType.Ostwind.timeSinceLastBuy = 0;
                    amountOfAntiAirs++;
                }
            }
        } else if(aa.equals(AntiAir.AntiAirType.Feuerlilie)) {
            if(AntiAir.AntiAirType.Feuerlilie.timeSinceLastBuy > AntiAir.AntiAirType.Feuerlilie.coolDownTime && money >= getFeuerlilieCost()) {
                synchronized (antiAirs) {
                    final int index = getNextFreeAntiAirIndex();
                    money -= getFeuerlilieCost();

                    antiAirs[index] = new Feuerlilie(this, this, Constants.Spawn.EIGHTY_EIGHT_SPAWN.cpy().scl(ANTI_AIR_SPACING_OFFSET - index * ANTI_AIR_SPACING_FACTOR));
                    AntiAir.AntiAirType.Feuerlilie.timeSinceLastBuy = 0;
                    amountOfAntiAirs++;
                }
            }
        } else if(aa.equals(AntiAir.AntiAirType.EightyEightSdKfz)) {
            if(AntiAir.AntiAirType.EightyEightSdKfz.timeSinceLastBuy > AntiAir.AntiAirType.EightyEightSdKfz.coolDownTime && money >= getEightyEightSdkFzCost()) {
                synchronized (antiAirs) {
                    final int index = getNextFreeAntiAirIndex();
                    money -= getEightyEightSdkFzCost();

                    antiAirs[index] = new EightyEightSdkFz(this, this, Constants.Spawn.EIGHTY_EIGHT_SPAWN.cpy().scl(ANTI_AIR_SPACING_OFFSET - index * ANTI_AIR_SPACING_FACTOR));
                    AntiAir.AntiAirType.EightyEightSdKfz.timeSinceLastBuy = 0;
                    amountOfAntiAirs++;
                    // Makes the next update create the second crosshair for this unit.
                    hasNeedForAlternativeTarget = true;
                }
            }
        } else if (aa.equals(AntiAir.AntiAirType.DeathRay)) {
            if(AntiAir.AntiAirType.DeathRay.timeSinceLastBuy > AntiAir.AntiAirType.DeathRay.coolDownTime && money >= getDeathrayCost()) {
                synchronized (antiAirs) {
                    final int index = getNextFreeAntiAirIndex();
                    money -= getDeathrayCost();

                    antiAirs[index] = new DeathRay(this, this, Constants.Spawn.EIGHTY_EIGHT_SPAWN.cpy().scl(ANTI_AIR_SPACING_OFFSET - index * ANTI_AIR_SPACING_FACTOR));
                    AntiAir.AntiAirType.DeathRay.timeSinceLastBuy = 0;
                    amountOfAntiAirs++;
                }
            }
        } else {
            // Reached only for an anti-air type without a branch above.
            throw new RuntimeException("AA not in added!");
        }
    }

    /**
     * Each unit already placed adds 1 to the base price, so every purchase raises all prices by
     * one.
     */
    public int getEightyEightSdkFzCost() {
        return AntiAir.AntiAirType.EightyEightSdKfz.baseCost + amountOfAntiAirs;
    }

    public int getOstwindCost() {
        return AntiAir.AntiAirType.Ostwind.baseCost + amountOfAntiAirs;
    }

    public int getFeuerlilieCost() {
        return AntiAir.AntiAirType.Feuerlilie.baseCost + amountOfAntiAirs;
    }

    public int getCurrentAmountOfAntiAirs() {
        return this.amountOfAntiAirs;
    }

    public int getDeathrayCost() {
        return AntiAir.AntiAirType.DeathRay.baseCost + amountOfAntiAirs;
    }

    /**
     * While bound, the second crosshair shares the main target; otherwise it is the separately
     * dragged point, which is null when no EightyEightSdkFz is placed.
     */
    @Override
    public Vector3 getAlternativeCrosshairPos() {
        if(bindAltCrosshairToCrosshair) {
            return this.targetVector;
        }
        return this.alternativeTarget;
    }

    /**
     * Same formula as the per-type getters, base cost plus the number of units placed, for any
     * type.
     */
    public int getCost(AntiAir.AntiAirType aaType) {
        return amountOfAntiAirs + aaType.baseCost;
    }
}
