/*
 * Defines the shared behaviour of a player anti-air gun built from three libGDX model instances
 * (chassis, turret and barrel) and the static helpers that load those models and build the spawn
 * and upgrade buttons. Aiming works in steps: setTarget turns a target position into required
 * angles, turnTurret rotates the turret and barrel toward the required elevation at a limited rate
 * and reports alignment, updateReload counts time since the last shot, and isReadyToShoot combines
 * the two. shoot launches a pooled shell and starts a recoil that updateRecoil springs back. The
 * nested AntiAirType enum holds per-type stats and upgrade levels persisted through the Android
 * settings, and postConstructor must run before updateReload.
 */
package com.callalix.zeppAssault.sprites;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.particles.ParticleEffect;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector3;
import com.callalix.zeppAssault.miscellaneous.Constants;
import com.callalix.zeppAssault.miscellaneous.Effects.AnimationProvider;
import com.callalix.zeppAssault.miscellaneous.Upgrades;
import com.callalix.zeppAssault.miscellaneous.ZeppAssault;
import com.callalix.zeppAssault.miscellaneous.ZeppMaths;
import com.callalix.zeppAssault.miscellaneous.gui.Button;
import com.callalix.zeppAssault.miscellaneous.gui.TextView;
import com.callalix.zeppAssault.miscellaneous.gui.ViewGroup;
import com.callalix.zeppAssault.miscellaneous.pools.ObjectPool;
import com.callalix.zeppAssault.miscellaneous.pools.PoolableObject;
import com.callalix.zeppAssault.screens.GameScreen;
import com.callalix.zeppAssault.screens.UpgradeScreen;
import com.callalix.zeppAssault.states.PlayState;
import com.callalix.zeppAssault.states.UpgradeState;

import java.util.ArrayList;
import java.util.Map;
import java.util.NoSuchElementException;

import sun.reflect.generics.reflectiveObjects.NotImplementedException;

/**
 * Registers itself as the shooter of each shell it fires by passing this to the shell's reset;
 * shellExploded is left empty, so a burst causes no reaction here.
 */
public abstract class AntiAir implements Shell.Shooter{
    /**
     * The factor by which the gun's recoil is attenuated in every frame.
     */
    private static final float ATTENUATION_DECREASE_FACTOR = 0.95f;
    public ModelInstance chassis;
    public ModelInstance barrel;
    /**
     * Holds the horizontal bearing in x and the elevation in y, both in radians from atan2, with z
     * kept at 0. The constructor does not create it, so a subclass must assign it before
     * postConstructor copies it.
     */
    public Vector3 requiredTurretAngle;
    public ModelInstance turret;
    /**
     * Copied from the spawn constant so that moving this unit never alters the shared constant.
     */
    public Vector3 positionChassis;
    public Vector3 positionTurret;
    /**
     * Per-second translation applied to the barrel in its local frame while recoiling; shoot sets
     * it and updateRecoil integrates it.
     */
    public Vector3 gunRecoilVelocity;
    /**
     * Amount subtracted from the recoil velocity each frame; it shrinks by
     * ATTENUATION_DECREASE_FACTOR every frame, so the barrel decelerates and then swings back.
     */
    public Vector3 gunRecoilVelocityAttenuation;
    /**
     * Rest translation of the barrel, refreshed on each shot; updateRecoil measures how far the
     * barrel is from it to detect when the barrel has returned.
     */
    public Vector3 positionBarrel;
    /**
     * Per-axis sign (+1 or -1) of the recoil velocity at the moment of firing. A zero component
     * counts as +1. It is allocated in postConstructor.
     */
    public Vector3 gunRecoilSign;
    public float barrelMass;
    /**
     * Radians per second, because turnTurret limits each step to maxTurnRate * dt and dt is in
     * seconds.
     */
    public float maxTurnRate;
    /**
     * Copied from the type at construction, so reload upgrades bought later affect only anti-airs
     * created afterwards.
     */
    public float reloadTime;
    public Vector3 pivotPointTurret; // The pivot point around which the turret turns.
    public Vector3 pivotPointTurretNegative; // The negative pivot point around which the turret turns.
    /**
     * Divides the initial attenuation: a larger value gives a slower, longer recoil. With
     * reloadTime 2.1 the attenuation starts at 1/14.7 of the recoil velocity.
     */
    public float recoilFactor = 7f;
    public AnimationProvider anim;
    public float startHealth;
    public float health;
    /**
     * Highest elevation in radians, roughly 85.7 degrees. Targets above it make the turret turn
     * toward this limit and never report alignment.
     */
    public float MAX_TURRET_ANGLE_Y = 1.4959966f;
    /**
     * Elevation actually reached by the model, tracked in y; turnTurret moves it toward
     * requiredTurretAngle.y and rotates the transforms by the same amount.
     */
    public Vector3 currentTurretAngle;
    public float timeSinceFire = 0;
    /**
     * Recomputed every updateReload call. shoot resets only timeSinceFire, so this stays true
     * until the next updateReload.
     */
    public boolean isReloaded = false;
    /**
     * True from a shot until updateRecoil detects that the barrel has returned; turnTurret is
     * blocked while it is set.
     */
    public boolean isAttenuatingRecoil = false;
    public boolean isPostConstructorCalled = false;
    public boolean isGunAlignedOnTarget = false;
    /**
     * Barrel distance from its rest position on the previous frame after the velocity flipped.
     * shoot sets it to Float.MAX_VALUE so the first comparison always records a value instead of
     * ending the recoil.
     */
    public float oldDistance = -Float.MAX_VALUE;
    public boolean isDisplayingAsLocked = false;
    /**
     * Not assigned in this class; a subclass must set it before shoot, which uses it as the shell
     * origin and as the start of the direction to the target.
     */
    public Vector3 bulletSpawnPosition;
    public Vector3 target;
    public Vector3 directionToTarget;
    protected final Matrix4 empty = new Matrix4();
    protected Vector3 angleCorrectionOffset = new Vector3();
    protected Quaternion rotation = new Quaternion();
    /**
     * Barrel transform captured at the last shot. It stays null until the first shoot, and
     * updateRecoil only reads it while isAttenuatingRecoil is set, which only shoot enables.
     */
    protected Matrix4 initialMatrixWhenFired;

    public AntiAir(AntiAirType type, AnimationProvider anim) {
        // Looks models up by the per-type keys, such as "eightyeightchassis", which are the keys
        // loadFlak stores into the map it is given.
        chassis = new ModelInstance(ZeppAssault.getFlakModels().get(type.chassisKey));
        turret = new ModelInstance(ZeppAssault.getFlakModels().get(type.turretKey));
        barrel = new ModelInstance(ZeppAssault.getFlakModels().get(type.barrelKey));
        positionChassis = Constants.Spawn.EIGHTY_EIGHT_SPAWN.cpy();
        gunRecoilVelocity = new Vector3(0, 0, 0);
        gunRecoilVelocityAttenuation = new Vector3(0, 0, 0);
        // The starting rest position of the barrel; shoot overwrites it with the barrel
        // translation at each shot.
        positionBarrel = barrel.transform.getTranslation(new Vector3());
        barrelMass = type.barrelMass;
        maxTurnRate = type.maxTurnRate;
        reloadTime = type.reloadTime;
        this.anim = anim;
        health = startHealth = type.startHealth;
    }

    public static void loadFlak(Map map, AssetManager assetManager, AntiAirType type) {
        // For EightyEight this builds "models/flaks/eightyeight/", so the three files are
        // chassis.g3db, turret.g3db and barrel.g3db inside that folder.
        String dir = "models/flaks/" + type.name + "/";
        assetManager.load(dir + type.chassis + ".g3db", Model.class);
        assetManager.load(dir + type.turret + ".g3db", Model.class);
        assetManager.load(dir + type.barrel + ".g3db", Model.class);
        // Blocks until every queued asset is loaded, because the get calls below fail for assets
        // that are still loading.
        assetManager.finishLoading();
        Model tmpChassis = assetManager.get(dir + type.chassis + ".g3db", Model.class);
        Model tmpTurret = assetManager.get(dir + type.turret + ".g3db", Model.class);
        Model tmpBarrel = assetManager.get(dir + type.barrel + ".g3db", Model.class);
        // Strips the emissive colour from every material so the models are lit only by the scene
        // environment. The change is made on the shared Model, so all instances created from it
        // inherit it.
        for (Material material : tmpChassis.materials) {
            material.remove(ColorAttribute.Emissive); // Removes emissive from models.
        }
        for (Material material : tmpTurret.materials) {
            material.remove(ColorAttribute.Emissive); // Removes emissive from models.
        }
        for (Material material : tmpBarrel.materials) {
            material.remove(ColorAttribute.Emissive); // Removes emissive from models.
        }
        // Stores each model under name + part, the same key the constructor reads back.
        map.put(type.chassisKey, tmpChassis);
        map.put(type.turretKey, tmpTurret);
        map.put(type.barrelKey, tmpBarrel);
    }

    public static int addSpawnBtns(final ViewGroup viewGroup,
                                   final PlayState playState,
                                   final GameScreen gameScreen) {
        final AntiAirType[] types = AntiAirType.values();
        // Width and height both scale with the screen height, so the buttons stay square on any
        // aspect ratio.
        final float BTN_SPAWN_WIDTH = 250 * Constants.Screen.SCALE_FACTOR_HEIGHT;
        final float BTN_SPAWN_HEIGHT = 250 * Constants.Screen.SCALE_FACTOR_HEIGHT;
        final float BTN_SPAWN_Y = 20 * Constants.Screen.SCALE_FACTOR_HEIGHT;
        final float BTN_SPAWN_START_X = 20 * Constants.Screen.SCALE_FACTOR_WIDTH;
        Button button;
        int spawnBtnsAdded = 0;
        // Index 0 (EightyEight) gets no spawn button, and only unlocked types are added.
        for (int i = 1; i < types.length; ++i) { // Ignores the first case.
            if (types[i].isUnlocked) {
                ++spawnBtnsAdded;
                final int idx = i; // This is required for the lambda touch action.
                // The x position grows with the type index rather than with the count of buttons
                // added. With START_X = s, i = 1 gives x = s and i = 2 gives x = s + W + 20·scale,
                // so a locked type in between leaves an empty slot.
                button = types[i].getSpawnButton(
                        (i - 1) /* Skip the first case as mentioned */ * 20 * Constants.Screen.SCALE_FACTOR_HEIGHT + BTN_SPAWN_START_X + (i - 1 /* Skip the first case as mentioned */) * BTN_SPAWN_WIDTH,
                        BTN_SPAWN_Y,
                        BTN_SPAWN_WIDTH,
                        BTN_SPAWN_HEIGHT);
                // Invalidating first lets every button rerun its invalidate action after the
                // purchase so the displayed costs update.
                button.setTouchAction((uiElementThis, x, y) -> {
                    gameScreen.invalidateBtns();
                    playState.addAntiAir(types[idx]);
                });
                button.setTextCentered();
                button.setTextBottom();
                button.setFontScale(0.3f);
                button.drawTextBehindProgress(true);
                button.setInvalidateAction((uiElement) -> {
                    final Button buttonCost = (Button) uiElement;
                    int currentCost = playState.getCost(types[idx]);
                    buttonCost.setText(ZeppAssault.strCost + currentCost);
                });
                // Runs each frame: the button is struck through when the player cannot afford the
                // type or already has 8 or more anti-airs. The progress bar shows cooldown: with
                // coolDownTime 35 and 7 s since the last buy, the percent is 1 - 7/35 = 0.8.
                button.setUpdateAction((uiElement, dt) -> {
                    final Button buttonAntiAir = (Button) uiElement;
                    int currentCost = playState.getCost(types[idx]);
                    boolean val = currentCost > playState.money;
                    val |= playState.getCurrentAmountOfAntiAirs() >= 8;
                    buttonAntiAir.setDrawStrikeThrough(val);
                    buttonAntiAir.setPercent(1f - types[idx].timeSinceLastBuy / types[idx].coolDownTime);
                });
                viewGroup.addUIElement(button);
            }
        }
        // Counts only the buttons actually added, which the caller can use to size the row.
        return spawnBtnsAdded; // Skip first case as mentioned.
    }

    /**
     * Fills the three arrays in parallel, indexed by type ordinal; the arrays must not be longer
     * than the number of AntiAirType values, or values()[i] throws.
     */
    public static void getUpgradeViews(ViewGroup[] viewGroups, Vector3[] cameraSpawnPositions, Vector3[] cameraLookAtPositions, final UpgradeState upgradeState, final UpgradeScreen upgradeScreen) {
        Vector3 incPerAntiAir = new Vector3(15, 0, 0);
        Color color = new Color(0, 5, 0, 0.2f);
        for (int i = 0; i < viewGroups.length; ++i) {
            viewGroups[i] = AntiAirType.values()[i].getUpgradeUI(color, upgradeScreen, upgradeState);
            // Each type's camera is shifted 15 units along x per index, so index 2 looks from the
            // base spawn plus (30, 0, 0) at the base look-at point plus (30, 0, 0).
            cameraSpawnPositions[i] = incPerAntiAir.cpy().scl(i) // Displaces based on the type.
                    .add(Constants.Camera.UPGRADE_EIGHTYEIGHT_CAMERA_SPAWN); // Base position.
            cameraLookAtPositions[i] = incPerAntiAir.cpy().scl(i) // Displaces based on the type.
                    .add(Constants.Camera.UPGRADE_EIGHTYEIGHT_CAMERA_LOOK_AT); // Base position.
        }
    }

    /**
     * Does all initializations that are required but not possible to do in the constructor.
     * <p>
     * <b>Sub-classes should ensure that this method is called.</b>
     */
    public void postConstructor() {
        isPostConstructorCalled = true;
        gunRecoilSign = new Vector3();
        // Copies the required angle, so the turret starts with no angle left to turn; this is why
        // requiredTurretAngle must already be set.
        currentTurretAngle = requiredTurretAngle.cpy();
    }

    /**
     * Updates the shell reload.
     *
     * @param dt The time in seconds.
     */
    public void updateReload(float dt) {
        if (!isPostConstructorCalled) {
            throw new RuntimeException("postConstructor() not called!");
        }
        // Accumulates time and compares strictly: with reloadTime 0.65 and dt of 1/60, the 40th
        // frame reaches about 0.667 and marks the gun reloaded.
        isReloaded = (timeSinceFire += dt) > reloadTime;
    }

    /**
     * @return Whether the shell is ready for shooting. i.e., if the reload time has elapsed and the anti-air is aligned.
     */
    public boolean isReadyToShoot() {
        return isReloaded && isGunAlignedOnTarget;
    }

    /**
     * Sets the anti-air's target to the position passed. The angle required to fire at this target is also calculated.
     *
     * @param position The position of the target.
     */
    public void setTarget(Vector3 position) {
        // A null position leaves the previous target and angles unchanged.
        if (position != null) {
            target = position.cpy();
            // Offsets are measured from the turret pivot. The x angle is atan2(dz, dx) in the
            // ground plane, and the y angle is atan2(dy, dz), so a target 10 up and 10 ahead along
            // z gives atan2(10, 10) ≈ 0.785 rad, within MAX_TURRET_ANGLE_Y.
            this.requiredTurretAngle.set((float) Math.atan2((target.z - (positionTurret.z + pivotPointTurret.z)), (target.x - (positionTurret.x + pivotPointTurret.x))),
                    (float) Math.atan2(target.y - (positionTurret.y + pivotPointTurret.y), (target.z - (positionTurret.z + pivotPointTurret.z))),
                    0);
            // Subtracts only the pivot offset, not the turret position; shoot recomputes this
            // direction from bulletSpawnPosition before firing.
            directionToTarget = position.cpy().sub(pivotPointTurret);
        }
    }

    /**
     * Turns the turret towards the required angle, limited by the max turning rate.
     */
    public void turnTurret(float dt) {
        // Turning copies the turret transform onto the barrel, which would erase the recoil
        // offset, so aiming waits until the recoil has finished.
        if (isAttenuatingRecoil) { // if the gun is recoiling we don't turn.
            return;
        }
        float dx;
        // Only the elevation is driven here. The sign convention is current minus required,
        // clamped to ±maxTurnRate·dt. With current 0.5, required 0.8, maxTurnRate 0.3 and dt 1/60,
        // dx = -0.3 is clamped to -0.005 and the current elevation becomes 0.505.
        if (requiredTurretAngle.y > MAX_TURRET_ANGLE_Y) {
            dx = currentTurretAngle.y - MAX_TURRET_ANGLE_Y;
            if (dx > maxTurnRate * dt) {
                dx = maxTurnRate * dt;
            } else if (dx < -maxTurnRate * dt) {
                dx = -maxTurnRate * dt;
            }
            // Even when resting at the limit, a target above it is never reported as aligned, so
            // isReadyToShoot stays false.
            isGunAlignedOnTarget = false; // Cannot be aligned.
        } else {
            dx = currentTurretAngle.y - requiredTurretAngle.y;
            if (dx > maxTurnRate * dt) {
                dx = maxTurnRate * dt;
                isGunAlignedOnTarget = false;
            } else if (dx < -maxTurnRate * dt) {
                dx = -maxTurnRate * dt;
                isGunAlignedOnTarget = false;
            } else {
                // Currently, this cannot be calculated if the anti-air can't hit it at the current position.
                // Hence, it is always considered to be in line of sight.
                isGunAlignedOnTarget = true;
            }
        }
        // Translates to the pivot along local z, rotates about X and translates back, so the
        // turret pivots about its hinge instead of its origin; the negative pivot must mirror
        // pivotPointTurret.z for the model to return to place.
        turret.transform.translate(0, 0, pivotPointTurret.z).rotateRad(Vector3.X, dx).translate(0, 0, pivotPointTurretNegative.z);
        // The barrel takes the turret's full transform, so it follows the elevation exactly.
        barrel.transform.set(turret.transform);
        // Subtracting dx keeps the stored elevation in step with the rotation just applied.
        currentTurretAngle.add(0, -dx, 0);
    }
    /**
     * Passing dt = 1000 raises the clamp to maxTurnRate·1000, 300 rad for maxTurnRate 0.3, so the
     * turret snaps to the required elevation in one call, unless it is recoiling or the angle is
     * above the limit, where it snaps to the limit.
     */
    public void overrideTurretAddAngle(Vector3 required){
        requiredTurretAngle.set(required.cpy());
        turnTurret(1000f);
    }

    /**
     * Damps the recoil, i.e., elastically returns the gun to the initial position.
     */
    public void updateRecoil(float dt) {
        if (!isAttenuatingRecoil) {
            return;
        }
        // Matrix4.translate works in the barrel's local frame, so the recoil runs along the barrel
        // axis set by the current elevation.
        barrel.transform.translate(gunRecoilVelocity.x * dt, gunRecoilVelocity.y * dt, gunRecoilVelocity.z * dt);
        // Velocity falls by a shrinking amount each frame. With attenuation starting at v/14.7,
        // the total removed approaches 20 times that, about 1.36·v, so the velocity always changes
        // sign; for v = -10 this happens on the 26th frame, when 13.6·(1 - 0.95^n) first exceeds
        // 10.
        gunRecoilVelocity.sub(gunRecoilVelocityAttenuation);
        gunRecoilVelocityAttenuation.scl(ATTENUATION_DECREASE_FACTOR);
        // After the flip the barrel is moving back toward rest, and from here on its distance to
        // the rest position is tracked every frame.
        if (!ZeppMaths.isSameSign(gunRecoilSign, gunRecoilVelocity)) { // The velocity has flipped.
            Vector3 currentPositionOfBarrel = new Vector3();
            float newDistance = ZeppMaths.getDistance(barrel.transform.getTranslation(currentPositionOfBarrel), positionBarrel);
            // A rising distance means the barrel has passed its rest point, so the recoil stops.
            // Velocities are zeroed and the transform captured at firing is restored to undo any
            // small drift.
            if (newDistance > oldDistance) { // If the current distance is more than that of the previous time step.
                isAttenuatingRecoil = false;
                gunRecoilVelocity.set(0, 0, 0);
                gunRecoilVelocityAttenuation.set(0, 0, 0);
                // In case it is more than the decreased by an imperceptible amount.
                barrel.transform.set(initialMatrixWhenFired);
                // Reset high so the next shot's first flipped frame records a distance rather than
                // stopping at once.
                oldDistance = Float.MAX_VALUE;
            } else {
                oldDistance = newDistance;
            }
        }
    }

    public void shoot(final ZeppAssault.ObjectUpdater objectUpdater, Missile.MissileType type, float dt) {
        throw new NotImplementedException();
    }

    /**
     * Shoots a shell right from the position of the barrel, also does recoil.
     *
     * @param objectUpdater The updater the shell is added to.
     * @param type          The type of shell: {@link Shell.ShellType}.
     * @param dt            The time in seconds.
     */
    public void shoot(ZeppAssault.ObjectUpdater objectUpdater, Shell.ShellType type, float dt) {
        // Without a target no shell is fired and the reload timer keeps running.
        if (target == null) {
            return;
        }
        // Restarts the reload count, so isReloaded turns false on the next updateReload.
        timeSinceFire = 0;
        oldDistance = Float.MAX_VALUE;
        float angleY = this.currentTurretAngle.y;
        // The recoil direction uses the x component of currentTurretAngle; both angles are
        // normalized by ZeppMaths.normAngle before sin and cos.
        float angleZ = this.currentTurretAngle.x;
        angleY = ZeppMaths.normAngle(angleY);
        angleZ = ZeppMaths.normAngle(angleZ);
        // Momentum balance: shell plus half the propellant, times muzzle velocity, divided by
        // barrel mass. With v0 700, mass 10, propellant 4 and barrelMass 350, recoil = -700·12/350
        // = -24, a backward velocity.
        float recoil = -1f * type.v0 * (type.mass + type.propellantMass * 0.5f) / barrelMass;
        gunRecoilVelocity.set(0, (float) Math.sin(angleZ) * recoil, recoil * (float) Math.cos(angleZ));
        // Dividing by reloadTime·recoilFactor ties the recoil duration to the reload: a
        // slower-firing gun recoils more slowly.
        gunRecoilVelocityAttenuation.set(gunRecoilVelocity.cpy().scl(1f / (reloadTime * recoilFactor)));
        gunRecoilSign.set(gunRecoilVelocity.x >= 0 ? 1 : -1, gunRecoilVelocity.y >= 0 ? 1 : -1, gunRecoilVelocity.z >= 0 ? 1 : -1);
        // A shot during an unfinished recoil first restores the barrel's pose from the previous
        // shot, so the new rest pose captured below is not displaced.
        if (isAttenuatingRecoil) {
            barrel.transform.set(initialMatrixWhenFired);
        }
        isAttenuatingRecoil = true;
        // Writes the barrel's current translation into positionTurret, which setTarget later uses
        // as the turret origin.
        barrel.transform.getTranslation(positionTurret);
        // Captured only after the possible restore above, so this is the rest pose that
        // updateRecoil returns to.
        initialMatrixWhenFired = new Matrix4(barrel.transform);
        positionBarrel = barrel.transform.getTranslation(positionBarrel);
        directionToTarget = target.cpy().sub(bulletSpawnPosition);
        // Shells are pooled under their type name, so each ShellType needs its own pool.
        PoolableObject<Shell> shell = ObjectPool.getValue(type.name, dt);
        shell.value.reset(anim, this,
                type, bulletSpawnPosition.x, bulletSpawnPosition.y, bulletSpawnPosition.z, target.y, directionToTarget.cpy().nor());
        objectUpdater.addShell(shell);
        startMuzzleFLashAnimation(dt);
    }

    @Override
    public void shellExploded(Vector3 newPosition, Vector3 movementDirection) {
    }

    /**
     * Starts the animation for the barrel shot, like fire and smoke.
     *
     * @param dt The time in seconds.
     */
    public abstract void startMuzzleFLashAnimation(float dt);

    /**
     * Updates the anti-air.
     *
     * @param objectUpdater The {@link ZeppAssault.ObjectUpdater} from {@link PlayState}.
     * @param dt            The time in seconds.
     * @return Whether the anti-air has died and exploded.
     */
    public abstract boolean update(ZeppAssault.ObjectUpdater objectUpdater, float dt);

    /**
     * Draws the anti-air, including it's animations.
     *
     * @param modelBatch  The {@link ModelBatch} to use to render the anti-air.
     * @param environment The {@link Environment} to use for lighting the anti-air.
     */
    public abstract void render(ModelBatch modelBatch, Environment environment);

    /**
     * Cleans up the animations.
     */
    public abstract void dispose();

    /**
     * clear() discards every material attribute, including textures, and a single opaque black
     * diffuse is set, so the unit draws as a black silhouette. The original look is not kept
     * anywhere in this class.
     */
    public void displayAsLocked() {
        isDisplayingAsLocked = true;
        for (Material material : chassis.materials) {
            material.clear();
            material.set(ColorAttribute.createDiffuse(0.0f, 0.0f, 0.0f, 1.0f));
        }
        for (Material material : turret.materials) {
            material.clear();
            material.set(ColorAttribute.createDiffuse(0.0f, 0.0f, 0.0f, 1.0f));
        }
        for (Material material : barrel.materials) {
            material.clear();
            material.set(ColorAttribute.createDiffuse(0.0f, 0.0f, 0.0f, 1.0f));
        }
    }

    public void damage(float val) {
        // No clamping: a negative value raises health, and health can drop far below zero.
        this.health -= val;
    }

    protected boolean shouldDie() {
        // Exactly zero health already counts as dead.
        return (this.health <= 0);
    }

    public void explode(float dt) {
        // Always uses the Bomb explosion set, whatever the anti-air type; the three effect paths
        // double as pool keys.
        PoolableObject<ParticleEffect> explosionRed = ObjectPool.getValue(ExplosionType.Bomb.red, dt);
        PoolableObject<ParticleEffect> explosionYellow = ObjectPool.getValue(ExplosionType.Bomb.yellow, dt);
        PoolableObject<ParticleEffect> explosionSmoke = ObjectPool.getValue(ExplosionType.Bomb.smoke, dt);
        explosionRed.value.start();
        explosionYellow.value.start();
        explosionSmoke.value.start();
        // Each effect is placed at the chassis transform, and anim then owns it as an active
        // effect.
        explosionRed.value.setTransform(chassis.transform);
        explosionYellow.value.setTransform(chassis.transform);
        explosionSmoke.value.setTransform(chassis.transform);
        anim.addActiveParticleEffect(explosionRed);
        anim.addActiveParticleEffect(explosionYellow);
        anim.addActiveParticleEffect(explosionSmoke);
    }

    /**
     * Holds the three particle-effect files (red, yellow, smoke) of each explosion style; the
     * paths are used as ObjectPool keys.
     */
    public enum ExplosionType {
        EightyEight("effects/expRed.pfx", "effects/expYellow.pfx", "effects/expSmoke.pfx"),
        Flak40mm("effects/expRed40mm.pfx", "effects/expYellow40mm.pfx", "effects/expSmoke40mm.pfx"),
        Bomb("effects/bombExp.pfx", "effects/expYellowBomb.pfx", "effects/expSmokeBomb.pfx");


        public String red;
        public String yellow;
        public String smoke;

        ExplosionType(String red, String yellow, String smoke) {
            this.red = red;
            this.yellow = yellow;
            this.smoke = smoke;
        }
    }

    /**
     * A specification of the requirements of each anti-air type.
     */
    public enum AntiAirType {

        /**
         * Argument order: ammunition, id, display name, short name, barrelMass, maxTurnRate,
         * reloadTime, startHealth, coolDownTime, baseCost, unlockCost, then the flags damage,
         * reload, accuracy and price upgradeable. For EightyEight that gives reload 2.1 s, cost 0
         * and no price upgrade.
         */
        EightyEight(Shell.ShellType.EightEight,
                "eightyeight", "8.8cm Flak 37", "88",
                350f, 0.3f, 2.1f, 200f, 0f, 0, 0, true, true, true, false),
        Ostwind(Shell.ShellType.Ostwind,
                "ostwind", "Flakpanzer IV \"Ostwind\"", "Ostwind",
                100, 0.5f, .65f, 150f, 35f, 15, 5, true, true, false, true),
        Feuerlilie(Missile.MissileType.Feuerlilie,
                "feuerlilie", "F-55 \"Feuerlilie\"", "Feuerlilie",
                200f, 0.16f, 9f, 90f, 40f, 22, 9, true, true, false, true),
        EightyEightSdKfz(Shell.ShellType.EightEightSdKfz,
                "eightyeightsdkfz", "8.8cm Flak 37 on SdKfz. 9", "88Sdkfz",
                350f, 0.24f, 3.5f, 100f, 43f, 25, 9, true, true, true, true),
        /**
         * The death ray passes a DeathRayType as its Ammunition, with barrelMass and reloadTime 0.
         */
        DeathRay(com.callalix.zeppAssault.sprites.DeathRay.DeathRayType.DEATH_RAY,
                "deathray", "Deathray", "deathray", 0, 0.36f, 0f, 110, 45, 28, 11, true, false, false, true);
        /**
         * These suffixes form the settings keys, such as "ostwind_rel", so changing them stops
         * stored progress from loading.
         */
        private static final String UNDERSCORE = "_";
        public static final String UNLOCK = "unlock";
        public static final String UPGRADE_RELOAD = "rel";
        public static final String UPGRADE_ACCURACY = "acc";
        public static final String UPGRADE_DAMAGE = "dmg";
        public static final String UPGRADE_PRICE = "prc";
        /**
         * Lower-case id used in asset folders, model keys, settings keys and toString.
         */
        public String name;
        public String displayName;
        public String shortName;
        public String chassis;
        public String turret;
        public String barrel;
        /**
         * Each key is name + part, for example "ostwindturret"; loadFlak and the AntiAir
         * constructor must agree on it.
         */
        public String chassisKey;
        public String turretKey;
        public String barrelKey;
        public String btnSpawnName;
        public float barrelMass;
        public float maxTurnRate;
        /**
         * Mutable and shared: upgradeReload changes it on the enum constant itself, so all later
         * instances see the new value for the rest of the process.
         */
        public float reloadTime;
        public int baseCost;
        public int unlockCost;
        public float startHealth;
        public float coolDownTime;
        public boolean isAccuracyUpgradeable;
        public boolean isDamageUpgradeable;
        public boolean isPriceUpgradeable;
        public boolean isReloadUpgradeable;
        public boolean isUnlocked;
        /**
         * Per-type purchase cooldown clock, shared by every anti-air of that type, advanced by
         * update and cleared by resetTime.
         */
        public float timeSinceLastBuy = 0f;
        private Ammunition ammunition;
        /**
         * Levels start at 1 and are capped at 7 by isUpgradeAble; the stored setting is the level
         * after the upgrade.
         */
        private int reloadLvl = 1;
        private int accuracyLvl = 1;
        private int costLvl = 1;
        private int damageLvl = 1;

        AntiAirType(Ammunition ammunition, String name, String displayName, String shortName,
                    float barrelMass, float maxTurnRate, float reloadTime, float startHealth, float coolDownTime,
                    int baseCost, int unlockCost, boolean isDamageUpgradeable,
                    boolean isReloadUpgradeable, boolean isAccuracyUpgradeable, boolean isPriceUpgradeable) {
            this.ammunition = ammunition;
            this.name = name;
            this.displayName = displayName;
            this.shortName = shortName;
            this.chassis = "chassis";
            this.turret = "turret";
            this.barrel = "barrel";
            this.chassisKey = name + chassis;
            this.turretKey = name + turret;
            this.barrelKey = name + barrel;
            this.btnSpawnName = "single_imgs/btn_spawn_" + name + ".png";
            this.barrelMass = barrelMass;
            this.maxTurnRate = maxTurnRate;
            this.reloadTime = reloadTime;
            this.baseCost = baseCost;
            this.unlockCost = unlockCost;
            this.startHealth = startHealth;
            this.coolDownTime = coolDownTime;
            this.isAccuracyUpgradeable = isAccuracyUpgradeable;
            this.isDamageUpgradeable = isDamageUpgradeable;
            this.isPriceUpgradeable = isPriceUpgradeable;
            this.isReloadUpgradeable = isReloadUpgradeable;
        }

        /**
         * Must be called every frame for the spawn buttons' cooldown bars to progress.
         */
        public static void update(float dt) {
            for (int i = 0; i < values().length; ++i) {
                values()[i].timeSinceLastBuy += dt;
            }
        }

        /**
         * Index 0 is always unlocked. Each saved level is replayed as level - 1 upgrades, so a
         * stored level 4 runs initUpgrade three times. Upgrades add to the current state, so this
         * should run once per process or the effects stack.
         */
        public static void initUpgrades() {
            for (int i = 0; i < values().length; ++i) {
                if (i == 0 || ZeppAssault.android.getSetting(values()[i].getUpgradeString(UNLOCK), false)) {
                    values()[i].isUnlocked = true;
                    if (values()[i].isAccuracyUpgradeable) {
                        int accLvl = ZeppAssault.android.getSetting(values()[i].getUpgradeString(UPGRADE_ACCURACY), 1 /* base level */);
                        for (int j = 1 /* skip base level as mentioned */; j < accLvl; ++j) { // Upgrade required number of times till the current level is reached.
                            values()[i].initUpgrade(UPGRADE_ACCURACY);
                        }
                    }
                    if (values()[i].isDamageUpgradeable) {
                        int dmgLvl = ZeppAssault.android.getSetting(values()[i].getUpgradeString(UPGRADE_DAMAGE), 1 /* base level */);
                        for (int j = 1 /* skip base level as mentioned */; j < dmgLvl; ++j) { // Upgrade required number of times till the current level is reached.
                            values()[i].initUpgrade(UPGRADE_DAMAGE);
                        }
                    }
                    if (values()[i].isReloadUpgradeable) {
                        int relLvl = ZeppAssault.android.getSetting(values()[i].getUpgradeString(UPGRADE_RELOAD), 1 /* base level */);
                        for (int j = 1 /* skip base level as mentioned */; j < relLvl; ++j) { // Upgrade required number of times till the current level is reached.
                            values()[i].initUpgrade(UPGRADE_RELOAD);
                        }
                    }
                    if (values()[i].isPriceUpgradeable) {
                        int prcLvl = ZeppAssault.android.getSetting(values()[i].getUpgradeString(UPGRADE_PRICE), 1 /* base level */);
                        for (int j = 1 /* skip base level as mentioned */; j < prcLvl; ++j) { // Upgrade required number of times till the current level is reached.
                            values()[i].initUpgrade(UPGRADE_PRICE);
                        }
                    }
                }
            }
        }

        public static void resetTime() {
            for (int i = 0; i < values().length; ++i) {
                values()[i].timeSinceLastBuy = 0f;
            }
        }

        /**
         * Joins id and upgrade with an underscore, for example "eightyeight_acc".
         */
        public String getUpgradeString(String upgrade) {
            return name + UNDERSCORE + upgrade;
        }

        /**
         * Every upgrade costs 1 money and stops at level 7. Passing UNLOCK or any other key throws
         * NoSuchElementException.
         */
        public boolean isUpgradeAble(String upgrade) {
            if (!isUnlocked) {
                return false;
            }
            if (upgrade.equals(UPGRADE_ACCURACY)) {
                return accuracyLvl < 7 && ZeppAssault.getMoney() >= 1;
            } else if (upgrade.equals(UPGRADE_DAMAGE)) {
                return damageLvl < 7 && ZeppAssault.getMoney() >= 1;
            } else if (upgrade.equals(UPGRADE_RELOAD)) {
                return reloadLvl < 7 && ZeppAssault.getMoney() >= 1;
            } else if (upgrade.equals(UPGRADE_PRICE)) {
                return costLvl < 7 && ZeppAssault.getMoney() >= 1;
            } else {
                throw new NoSuchElementException(upgrade);
            }
        }

        /**
         * Applies an upgrade without spending money or saving, which is what replaying stored
         * levels at start-up needs.
         */
        public void initUpgrade(String upgrade) {
            if (upgrade.equals(UPGRADE_ACCURACY)) {
                ammunition.upgradeAccuracy();
                ++accuracyLvl;
            } else if (upgrade.equals(UPGRADE_DAMAGE)) {
                ammunition.upgradeDamage();
                ++damageLvl;
            } else if (upgrade.equals(UPGRADE_RELOAD)) {
                upgradeReload();
                ++reloadLvl;
            } else if (upgrade.equals(UPGRADE_PRICE)) {
                upgradeBaseCost();
                ++costLvl;
            } else {
                throw new NoSuchElementException(upgrade);
            }
        }

        /**
         * Unlike initUpgrade, this also saves the new level under the type's key, deducts 1 money
         * and saves the balance. Callers check isUpgradeAble first, since nothing here checks the
         * cap or the balance.
         */
        public void performUpgrade(String upgrade) {
            if (upgrade.equals(UPGRADE_ACCURACY)) {
                ammunition.upgradeAccuracy();
                ++accuracyLvl; // Increment the count.
                ZeppAssault.android.setSetting(getUpgradeString(upgrade), accuracyLvl);
                ZeppAssault.subMoney(1);
                Upgrades.saveMoney();
            } else if (upgrade.equals(UPGRADE_DAMAGE)) {
                ammunition.upgradeDamage();
                ++damageLvl; // Increment the count.
                ZeppAssault.android.setSetting(getUpgradeString(upgrade), damageLvl);
                ZeppAssault.subMoney(1);
                Upgrades.saveMoney();
            } else if (upgrade.equals(UPGRADE_RELOAD)) {
                upgradeReload();
                ++reloadLvl; // Increment the count.
                ZeppAssault.android.setSetting(getUpgradeString(upgrade), reloadLvl);
                ZeppAssault.subMoney(1);
                Upgrades.saveMoney();
            } else if (upgrade.equals(UPGRADE_PRICE)) {
                upgradeBaseCost();
                ++costLvl; // Increment the count.
                ZeppAssault.android.setSetting(getUpgradeString(upgrade), costLvl);
                ZeppAssault.subMoney(1);
                Upgrades.saveMoney();
            } else {
                throw new NoSuchElementException(upgrade);
            }
        }

        /**
         * An already unlocked type reports false, so the unlock button does nothing a second time.
         */
        public boolean isUnlockable() {
            if (isUnlocked) {
                return false;
            }
            return ZeppAssault.getMoney() >= unlockCost;
        }

        public void upgradeBaseCost() {
            // Each price upgrade lowers the base cost by 1: Ostwind's 15 becomes 9 after six
            // upgrades.
            --baseCost;
        }

        public void upgradeReload() {
            // Each reload upgrade multiplies the reload time by 0.9: after six upgrades 2.1 s
            // becomes about 1.12 s (0.9^6 ≈ 0.531).
            reloadTime *= 0.9f;
        }

        private void performUnlock() {
            this.isUnlocked = true;
            ZeppAssault.subMoney(unlockCost);
            // Only true is ever stored, so once saved the type loads as unlocked on every later
            // start.
            ZeppAssault.android.setSetting(getUpgradeString(UNLOCK), true /* these AntiAir's will always be unlocked, if they're unlocked, that is. */);
        }

        public Button getSpawnButton(float x, float y, float w, float h) {
            // Loads a new Texture from the spawn image path on every call.
            return new Button(new Texture(btnSpawnName), x, y, w, h);
        }

        @Override
        public String toString() {
            return name;
        }

        /**
         * The title and the upgrade buttons are always added, and the unlock button starts
         * invisible. A locked type calls toggleVisibilityOfChildren once here and once more after
         * a successful unlock, so the two calls pair up.
         */
        public ViewGroup getUpgradeUI(Color color, final UpgradeScreen upgradeScreen, final UpgradeState upgradeState) {
            final ViewGroup viewGroup = new ViewGroup(); // The view group that will ultimately be returned.
            viewGroup.addUIElement(getTxtTitle());
            if (isAccuracyUpgradeable) {
                viewGroup.addUIElement(getAccuracyBtn(color, upgradeScreen));
            }
            if (isDamageUpgradeable) {
                viewGroup.addUIElement(getDamageBtn(color, upgradeScreen));
            }
            if (isReloadUpgradeable) {
                viewGroup.addUIElement(getReloadBtn(color, upgradeScreen));
            }
            if (isPriceUpgradeable) {
                viewGroup.addUIElement(getPriceBtn(color, upgradeScreen));
            }
            viewGroup.addUIElement(getUnlockBtn(color, upgradeState, upgradeScreen, viewGroup));
            if (!isUnlocked) {
                viewGroup.toggleVisibilityOfChildren();
            }
            return viewGroup;
        }

        private Button getUnlockBtn(final Color color, final UpgradeState upgradeState, final UpgradeScreen upgradeScreen, final ViewGroup viewGroup) {
            Button button;
            // Placed 500 scaled units below the top edge, between the damage row at 400 and the
            // reload row at 600.
            button = new Button(color, 280 * Constants.Screen.SCALE_FACTOR_WIDTH, Gdx.graphics.getHeight() - 500 * Constants.Screen.SCALE_FACTOR_HEIGHT, 1360 * Constants.Screen.SCALE_FACTOR_HEIGHT, 300 * Constants.Screen.SCALE_FACTOR_HEIGHT);
            final AntiAirType thisOne = this;
            // Re-checks isUnlockable on every touch, so a press without enough money does nothing.
            button.setTouchAction((uiElementThis, x, y) -> {
                if (isUnlockable()) {
                    performUnlock(); // Unlocks the anti-air.
                    viewGroup.toggleVisibilityOfChildren(); // Show all the ui elements of this antiair.
                    upgradeState.unlockAntiAir(thisOne);
                    upgradeScreen.updateTxtMoney();
                }
            });
            button.setText(Constants.Strings.strUnlock + displayName + Constants.Strings.strUnlockCost + unlockCost);
            button.setTextCentered();
            button.setFontScale(.55f);
            button.setVisible(false);
            return button;
        }

        private TextView getTxtTitle() {
            TextView textView = new TextView(displayName, 250 * Constants.Screen.SCALE_FACTOR_WIDTH, Gdx.graphics.getHeight() - 190 * Constants.Screen.SCALE_FACTOR_HEIGHT, 1000f * Constants.Screen.SCALE_FACTOR_WIDTH, 100f * Constants.Screen.SCALE_FACTOR_HEIGHT);
            textView.setFontScale(.6f);
            textView.setTextCentered();
            return textView;
        }

        private Button getPriceBtn(final Color color, final UpgradeScreen upgradeScreen) {
            Button button;
            // Rows sit at fixed offsets from the top: damage at 400, reload at 600, accuracy at
            // 800 and price at 1000 scaled units.
            button = new Button(color, 280 * Constants.Screen.SCALE_FACTOR_WIDTH, Gdx.graphics.getHeight() - 1000 * Constants.Screen.SCALE_FACTOR_HEIGHT, 940 * Constants.Screen.SCALE_FACTOR_HEIGHT, 150 * Constants.Screen.SCALE_FACTOR_HEIGHT);
            button.setTouchAction((uiElementThis, x, y) -> {
                if (isUpgradeAble(UPGRADE_PRICE)) {
                    performUpgrade(UPGRADE_PRICE);
                    Button uiElementButton = ((Button) uiElementThis);
                    // The label is rebuilt after the upgrade so it shows the new level out of the
                    // cap of 7.
                    uiElementButton.setText(Constants.Strings.strBaseCost + costLvl + Constants.Strings.strSlash + "7");
                    upgradeScreen.updateTxtMoney();
                }
            });
            button.setText(Constants.Strings.strBaseCost + costLvl + Constants.Strings.strSlash + "7");
            button.setFontScale(.45f);
            button.setTextLeft(20f * Constants.Screen.SCALE_FACTOR_WIDTH);
            return button;
        }

        private Button getReloadBtn(final Color color, final UpgradeScreen upgradeScreen) {
            Button button;
            button = new Button(color, 280 * Constants.Screen.SCALE_FACTOR_WIDTH, Gdx.graphics.getHeight() - 600 * Constants.Screen.SCALE_FACTOR_HEIGHT, 940 * Constants.Screen.SCALE_FACTOR_HEIGHT, 150 * Constants.Screen.SCALE_FACTOR_HEIGHT);
            button.setTouchAction((uiElementThis, x, y) -> {
                if (isUpgradeAble(UPGRADE_RELOAD)) {
                    performUpgrade(UPGRADE_RELOAD);
                    Button uiElementButton = ((Button) uiElementThis);
                    // Reads reloadLvl after performUpgrade has incremented it, so the label shows
                    // the new level.
                    uiElementButton.setText(Constants.Strings.strReload + reloadLvl + Constants.Strings.strSlash + "7");
                    upgradeScreen.updateTxtMoney();
                }
            });
            button.setText(Constants.Strings.strReload + reloadLvl + Constants.Strings.strSlash + "7");
            button.setFontScale(.45f);
            button.setTextLeft(20f * Constants.Screen.SCALE_FACTOR_WIDTH);
            return button;
        }

        private Button getDamageBtn(final Color color, final UpgradeScreen upgradeScreen) {
            Button button;
            button = new Button(color, 280 * Constants.Screen.SCALE_FACTOR_WIDTH, Gdx.graphics.getHeight() - 400 * Constants.Screen.SCALE_FACTOR_HEIGHT, 940 * Constants.Screen.SCALE_FACTOR_HEIGHT, 150 * Constants.Screen.SCALE_FACTOR_HEIGHT);
            button.setTouchAction((uiElementThis, x, y) -> {
                if (isUpgradeAble(UPGRADE_DAMAGE)) {
                    performUpgrade(UPGRADE_DAMAGE);
                    Button uiElementButton = ((Button) uiElementThis);
                    // Only refreshed when the upgrade went through; a refused touch leaves the
                    // label as it was.
                    uiElementButton.setText(Constants.Strings.strDamage + damageLvl + Constants.Strings.strSlash + "7");
                    upgradeScreen.updateTxtMoney();
                }
            });
            button.setText(Constants.Strings.strDamage + damageLvl + Constants.Strings.strSlash + "7");
            button.setFontScale(.45f);
            button.setTextLeft(20f * Constants.Screen.SCALE_FACTOR_WIDTH);
            return button;
        }

        private Button getAccuracyBtn(final Color color, final UpgradeScreen upgradeScreen) {
            Button button;
            button = new Button(color, 280 * Constants.Screen.SCALE_FACTOR_WIDTH, Gdx.graphics.getHeight() - 800 * Constants.Screen.SCALE_FACTOR_HEIGHT, 940 * Constants.Screen.SCALE_FACTOR_HEIGHT, 150 * Constants.Screen.SCALE_FACTOR_HEIGHT);
            button.setTouchAction((uiElementThis, x, y) -> {
                if (isUpgradeAble(UPGRADE_ACCURACY)) {
                    performUpgrade(UPGRADE_ACCURACY);
                    Button uiElementButton = ((Button) uiElementThis);
                    // Reads accuracyLvl after performUpgrade has incremented it, so the label
                    // shows the new level.
                    uiElementButton.setText(Constants.Strings.strAccuracy + accuracyLvl + Constants.Strings.strSlash + "7");
                    upgradeScreen.updateTxtMoney();
                }
            });
            // The initial label uses the level already restored by initUpgrades, provided that has
            // run before the UI is built.
            button.setText(Constants.Strings.strAccuracy + accuracyLvl + Constants.Strings.strSlash + "7");
            button.setFontScale(.45f);
            button.setTextLeft(20f * Constants.Screen.SCALE_FACTOR_WIDTH);
            return button;
        }
    }

    /**
     * An interface for all entities that contain ammunition and hence can be upgraded.
     */
    public interface Ammunition {
        /**
         * Upgrades the damage of the required {@link Ammunition}.
         */
        void upgradeDamage();

        /**
         * Upgrades the accuracy of the required {@link Ammunition}.
         */
        void upgradeAccuracy();
    }

    /**
     * Declares the two queries a targeting user needs: the current zeppelin list and a fallback
     * crosshair position.
     */
    public interface TargetProvider {
        ArrayList<Zeppelin> getZeppelins();
        Vector3 getAlternativeCrosshairPos();
    }
}
