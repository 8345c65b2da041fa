/*
 * Builds and draws a 3D showroom of anti-aircraft units and one aircraft behind the upgrade UI.
 * The constructor takes the shared eightyEight and landscape, then setUpScreenContent creates the
 * unit models, lighting, batches, UI, frame buffer and shader, greys out locked units and starts a
 * camera move. Each update advances the camera once a short first frame has arrived, and shows the
 * UI only after the camera stops. Each render draws a shadow pass, then a colour pass into the
 * frame buffer, then blits that buffer through the shader and draws the UI on top. unlockAntiAir
 * rebuilds one unit, and moveCamBackAndExit removes the UI and sends the camera back to the menu.
 */
package com.callalix.zeppAssault.states;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.GL30;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.environment.DirectionalShadowLight;
import com.badlogic.gdx.graphics.g3d.particles.ParticleEffect;
import com.badlogic.gdx.graphics.g3d.utils.DepthShaderProvider;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Vector3;
import com.callalix.zeppAssault.miscellaneous.Constants;
import com.callalix.zeppAssault.miscellaneous.Effects.AnimationProvider;
import com.callalix.zeppAssault.miscellaneous.ZeppAssault;
import com.callalix.zeppAssault.miscellaneous.pools.PoolableObject;
import com.callalix.zeppAssault.screens.UpgradeScreen;
import com.callalix.zeppAssault.sprites.Aircraft;
import com.callalix.zeppAssault.sprites.AntiAir;
import com.callalix.zeppAssault.sprites.DeathRay;
import com.callalix.zeppAssault.sprites.EightyEight;
import com.callalix.zeppAssault.sprites.EightyEightSdkFz;
import com.callalix.zeppAssault.sprites.Feuerlilie;
import com.callalix.zeppAssault.sprites.Landscape;
import com.callalix.zeppAssault.sprites.Missile;
import com.callalix.zeppAssault.sprites.Ostwind;
import com.callalix.zeppAssault.sprites.Zeppelin;

import java.util.ArrayList;

public class UpgradeState extends State implements AnimationProvider, AntiAir.TargetProvider {

    // FBO for screen output
    private FrameBuffer fbo;
    private ShaderProgram shaderProg;

    // shadow and model batch rendering
    public ModelBatch modelBatch;
    private ModelBatch shadowBatch;
    private DirectionalShadowLight shadowLight;

    public final EightyEight eightyEight;
    public Ostwind ostwind;
    public Feuerlilie feuerlilie;
    public Missile missile;
    public EightyEightSdkFz eightyEightSdKfz;
    public DeathRay deathRay;
    public Aircraft fokker;

    /**
     * Each unit sits at the spawn point shifted along x by its enum ordinal times 15, so units
     * line up 15 units apart in enum order; for example, ordinal 2 gives an x offset of 30.
     */
    public Vector3 ostwindPos = Constants.Spawn.EIGHTY_EIGHT_SPAWN.cpy().add(AntiAir.AntiAirType.Ostwind.ordinal() * 15, 0, -2.6f);
    public Vector3 feuerliliePos = Constants.Spawn.EIGHTY_EIGHT_SPAWN.cpy().add(AntiAir.AntiAirType.Feuerlilie.ordinal() * 15, 0, -3.6f);
    public Vector3 eightyEightSdKfzPos = Constants.Spawn.EIGHTY_EIGHT_SPAWN.cpy().add(AntiAir.AntiAirType.EightyEightSdKfz.ordinal() * 15, 0, -3.6f);
    public Vector3 deathrayPos = Constants.Spawn.EIGHTY_EIGHT_SPAWN.cpy().add(AntiAir.AntiAirType.DeathRay.ordinal() * 15, 0, -3.6f);
    /**
     * The Fokker is placed from the SdKfz position, not the spawn: 2.5 further along x and 11 back
     * along z.
     */
    public Vector3 fokkerPos = eightyEightSdKfzPos.cpy().add(2.5f, 0, -11f);

    /**
     * These start at 1920 by 1080 and change only in setScreenDimensions; the frame buffer size
     * does not depend on them.
     */
    public int width = 1920;
    public int height = 1080;

    public Landscape landscape;

    public AssetManager assets;

    private UpgradeScreen upgradeScreen;

    /**
     * Holds the camera still until the first short frame arrives; see update.
     */
    private boolean isBeginningOfLifeTime = true;

    public UpgradeState(StateManager stateManager) {
        super(stateManager);
        // eightyEight is final and comes from ZeppAssault, so no make method rebuilds it and
        // dispose does not release it.
        eightyEight = ZeppAssault.getEightyEight(this);
        landscape = ZeppAssault.landscape;
        setUpScreenContent();
    }

    /** Sets the content for the screen related to the upgrade */
    private void setUpScreenContent() {

        super.setCamToMenu();

        // The units must exist before initInstances and render, which call methods on them and
        // synchronize on them; a null unit would throw there.
        makeDeathRay();
        makeEightyEightSdkfz();
        makeFeuerlilie();
        makeOstwind();
        makeFokker();

        modelBatch = new ModelBatch();
        environment = new Environment();
        environment.set(new ColorAttribute(ColorAttribute.AmbientLight, 0.71999997f, 0.71999997f, 0.71999997f, 1f));
        // The shadow map is 4096 by 4096 over a 370 by 370 area with depth range 20 to 300, lit
        // along direction (-120, -300, 100) at the same grey as the ambient light.
        environment.add((shadowLight = new DirectionalShadowLight(4096, 4096, 370f, 370f, 20f, 300f))
                .set(0.71999997f, 0.71999997f, 0.71999997f,  -120f, -300f, 100f));
        // Setting shadowMap lets modelBatch sample the depth written by the shadow pass.
        environment.shadowMap = shadowLight;
        shadowBatch = new ModelBatch(new DepthShaderProvider());

        // assets is set before the UpgradeScreen is built from this state, so getAssetManager
        // already returns it at that point.
        assets = stateManager.assetManager;

        upgradeScreen = new UpgradeScreen(this);

        // create a FBO to render into
        fbo = new FrameBuffer(Pixmap.Format.RGBA8888, Gdx.graphics.getWidth(), Gdx.graphics.getHeight(), true);

        // load shader, with the pedantic flag disabled so that data missing
        // from the shader code does not cause errors.
        ShaderProgram.pedantic = false;
        shaderProg = new ShaderProgram(Gdx.files.internal("shaders/vertex.glsl").readString(), Gdx.files.internal("shaders/fragment.glsl").readString());

        // This must run after the make calls, because it reads the unit fields they fill.
        initInstances();
        initLandscape();

        // The UI stays hidden until this transition sets isCameraFinishedMoving.
        super.transitionCamToUpgradeEightyEight();

    }

    private void initInstances() {

        // Locked types are drawn in their locked look; a locked Feuerlilie also greys its missile.
        if (!AntiAir.AntiAirType.Ostwind.isUnlocked) ostwind.displayAsLocked();
        if (!AntiAir.AntiAirType.EightyEightSdKfz.isUnlocked) eightyEightSdKfz.displayAsLocked();
        if (!AntiAir.AntiAirType.Feuerlilie.isUnlocked) {
            feuerlilie.displayAsLocked();
            missile.displayAsLocked();
        }
        if (!AntiAir.AntiAirType.DeathRay.isUnlocked) deathRay.displayAsLocked();

        deathRay.overrideTurretAddAngle(new Vector3(0, 0.5f, 0));
    }

    private void initLandscape() {
        // Reads the shared landscape again, so a landscape replaced since construction is picked
        // up.
        landscape = ZeppAssault.landscape;
    }

    @Override
    public void setScreenDimensions(int width, int height) {

        // This releases and rebuilds the whole scene and restarts the camera transition. The FBO
        // is sized from Gdx.graphics; the width and height given here are only stored.
        dispose();
        setUpScreenContent();

        this.width = width;
        this.height = height;
    }

    @Override
    public void handleInput() {

        // justTouched fires once per touch; the coordinates are raw screen pixels with y counted
        // from the top.
        if (Gdx.input.justTouched()) {
            int x = Gdx.input.getX();
            int y = Gdx.input.getY();

            // upgradeScreen is null once moveCamBackAndExit has run, so touches during the exit
            // move are ignored.
            if (upgradeScreen != null) {
                upgradeScreen.handleInput(x, y);
            }
        }
    }

    @Override
    public void update(float dt) {

        // While paused, the camera, input and UI visibility all stay frozen.
        if (isPaused) return;

        // The flag clears on the first frame with dt of 0.05 or less and then stays clear. For
        // example, frames of 0.3 s and then 0.2 s keep the camera still, and a 0.016 s frame
        // releases it. A NaN dt also clears the flag, because the comparison is false.
        if (!(dt > 0.05f) || !isBeginningOfLifeTime) isBeginningOfLifeTime = false;

        if (!isBeginningOfLifeTime) {
            super.updateCam(dt);
        }

        handleInput();

        // The UI follows the camera every frame, so it reappears whenever a camera move ends.
        if (upgradeScreen != null) upgradeScreen.setVisible(isCameraFinishedMoving);
    }

    @Override
    public void render(SpriteBatch batch) {

        this.isRendering = true;

        // The back buffer size can differ from the logical size on high-density displays, so the
        // viewport uses it directly.
        Gdx.gl.glViewport(0, 0, Gdx.graphics.getBackBufferWidth(), Gdx.graphics.getBackBufferHeight());

        Gdx.gl.glClearColor(0.2156f, 0.2156f, 0.8666f, 0);
        Gdx.gl.glClear(GL30.GL_COLOR_BUFFER_BIT | GL30.GL_DEPTH_BUFFER_BIT);

        cam.update();

        // Regenerate the shadow map
        shadowLight.begin(Vector3.Zero, cam.direction);
        // The shadow camera is centred on the origin along the view direction, and the landscape
        // is culled against the main camera frustum. The units are drawn in the same order as in
        // the colour pass.
        shadowBatch.begin(shadowLight.getCamera());
        landscape.render(shadowBatch, environment, cam.frustum);
        // Each model is drawn while holding its own monitor, so any code that synchronizes on the
        // same object waits for the draw to finish.
        synchronized (eightyEight) {
            eightyEight.render(shadowBatch, environment);
        }
        synchronized (ostwind) {
            ostwind.render(shadowBatch, environment);
        }
        synchronized (feuerlilie) {
            feuerlilie.render(shadowBatch, environment);
        }
        synchronized (missile) {
            missile.render(shadowBatch, environment);
        }
        synchronized (eightyEightSdKfz) {
            eightyEightSdKfz.render(shadowBatch, environment);
        }
        synchronized (deathRay) {
            deathRay.render(shadowBatch, environment);
        }
        synchronized (fokker) {
            fokker.render(shadowBatch, environment);
        }
        // The batch must end before the light, so its depth writes are flushed into the shadow
        // map.
        shadowBatch.end();
        shadowLight.end();

        // Draw the shadow-casted models onto an FBO
        fbo.begin();
        // The frame buffer was sized from Gdx.graphics when it was created, so the viewport is
        // reset to its size rather than kept at the back buffer size.
        Gdx.gl.glViewport(0, 0, fbo.getWidth(), fbo.getHeight());
        Gdx.gl.glCullFace(GL20.GL_BACK);
        Gdx.gl.glClearColor(Constants.Camera.GL_CLEAR_COLOR.r, Constants.Camera.GL_CLEAR_COLOR.g, Constants.Camera.GL_CLEAR_COLOR.b, Constants.Camera.GL_CLEAR_COLOR.a);
        Gdx.gl.glClear(GL30.GL_COLOR_BUFFER_BIT | GL30.GL_DEPTH_BUFFER_BIT);
        // The environment here carries shadowMap, so this pass receives the shadows produced
        // above.
        modelBatch.begin(cam);
        landscape.render(modelBatch, environment, cam.frustum);
        synchronized (eightyEight) {
            eightyEight.render(modelBatch, environment);
        }
        synchronized (ostwind) {
            ostwind.render(modelBatch, environment);
        }
        synchronized (feuerlilie) {
            feuerlilie.render(modelBatch, environment);
        }
        synchronized (missile) {
            missile.render(modelBatch, environment);
        }
        synchronized (eightyEightSdKfz) {
            eightyEightSdKfz.render(modelBatch, environment);
        }
        synchronized (deathRay) {
            deathRay.render(modelBatch, environment);
        }
        synchronized (fokker) {
            fokker.render(modelBatch, environment);
        }
        modelBatch.end();
        fbo.end();

        // Get texture from FBO
        Texture fboTexture = fbo.getColorBufferTexture();

        // The shader must be set before batch.begin for the batch to use it on this draw.
        batch.setShader(shaderProg);
        // Draw FBO texture to screen
        shaderProg.begin();
        batch.begin();
        fboTexture.bind();
        // The source region is the whole FBO. FBO color textures are stored bottom-up, hence flipY
        // is true.
        batch.draw(fboTexture, -1, -1, 2, 2, 0, 0, fbo.getWidth(), fbo.getHeight(), false, true);
        batch.end();
        shaderProg.end();
        // Restoring the default shader keeps later users of the shared batch from inheriting this
        // one.
        batch.setShader(null);

        // Draw the upgrade screen, aka the UI
        if (upgradeScreen != null) upgradeScreen.render(0f);

        this.isRendering = false;
    }

    @Override
    public void dispose() {
        // Releases the GL and model resources created in setUpScreenContent; the shared
        // eightyEight and landscape are not released here.
        modelBatch.dispose();
        ostwind.dispose();
        feuerlilie.dispose();
        shadowLight.dispose();
        shadowBatch.dispose();
        fokker.dispose();
        eightyEightSdKfz.dispose();
        deathRay.dispose();
        if (upgradeScreen != null) upgradeScreen.dispose();
        fbo.dispose();
        shaderProg.dispose();
    }

    @Override
    public AssetManager getAssetManager() {
        return assets;
    }

    public void moveCamBackAndExit() {

        // The UI is hidden, released and nulled first, so the null checks in handleInput, update
        // and render skip it during the camera move back.
        upgradeScreen.setVisible(false);
        upgradeScreen.dispose();
        upgradeScreen = null;

        // setMenuState is passed to the transition as its callback.
        super.transitionCamToMenu(stateManager::setMenuState);
    }

    @Override
    public ParticleEffect getParticleEffect(String particleName) {
        // This scene holds no particle effects, so callers always get null.
        return null;
    }

    @Override
    public void addActiveParticleEffect(PoolableObject<ParticleEffect> particleEffect) {

    }

    @Override
    public ArrayList<Zeppelin> getZeppelins() {
        // The showroom has no zeppelins, so units that ask for targets get null.
        return null;
    }

    @Override
    public Vector3 getAlternativeCrosshairPos() {
        return null;
    }

    public void makeFokker() {
        // Each make method releases the old instance before replacing it, so unlockAntiAir can
        // call it again on a live scene.
        if (fokker != null) fokker.dispose();
        fokker = new Aircraft(fokkerPos, Aircraft.AircraftType.Fokker_Dr_I);
    }

    public void makeOstwind() {
        if (ostwind != null) ostwind.dispose();
        ostwind = new Ostwind(this, this, ostwindPos);
        ostwind.overrideTurretAddAngle(new Vector3(0, 0.5f, 0));
    }

    public void makeFeuerlilie() {
        if (feuerlilie != null) feuerlilie.dispose();
        feuerlilie = new Feuerlilie(this, this, feuerliliePos);
        feuerlilie.overrideTurretAddAngle(new Vector3(0, 0.5f, 0));
        // The missile takes the Feuerlilie bullet spawn point, shifted along x by the Feuerlilie x
        // position only, then tilts 0.5 radians about Z.
        missile = new Missile(feuerlilie.bulletSpawnPosition.cpy().add(feuerliliePos.x, 0, 0));
        missile.model.transform.rotateRad(Vector3.Z, 0.5f);
    }

    public void makeEightyEightSdkfz() {
        if (eightyEightSdKfz != null) eightyEightSdKfz.dispose();
        eightyEightSdKfz = new EightyEightSdkFz(this, this, eightyEightSdKfzPos);
        eightyEightSdKfz.overrideTurretAddAngle(new Vector3(0, 0.5f, 0));
    }

    public void makeDeathRay() {
        if (deathRay != null) deathRay.dispose();
        deathRay = new DeathRay(this, this, deathrayPos);
        deathRay.overrideTurretAddAngle(new Vector3(0, 0.5f, 0));
    }

    /**
     * The rebuilt unit is never passed to displayAsLocked, so it appears unlocked whatever its
     * flag says. Types not matched here, such as the plain EightyEight, leave the scene unchanged.
     */
    public void unlockAntiAir(AntiAir.AntiAirType antiAirType) {

        if (antiAirType == AntiAir.AntiAirType.Ostwind) {
            makeOstwind();
        }
        else if (antiAirType == AntiAir.AntiAirType.Feuerlilie) {
            makeFeuerlilie();
        }
        else if (antiAirType == AntiAir.AntiAirType.DeathRay) {
            makeDeathRay();
        }
        else if (antiAirType == AntiAir.AntiAirType.EightyEightSdKfz) {
            makeEightyEightSdkfz();
        }
    }
}
