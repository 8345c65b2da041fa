/*
 * Draws the main menu: a shadowed 3D scene of the shared landscape and eightyEight behind the menu
 * interface. setUpScreenContent sets up the lights, the two model batches, an offscreen frame
 * buffer sized to the window and a post-processing shader. setScreenDimensions releases all of
 * these and builds them again. Each render first draws depth into the shadow light, then draws the
 * lit scene into the frame buffer, and then copies that buffer to the screen through the shader
 * before the MenuScreen is drawn on top. Touches are passed to MenuScreen, which can ask
 * StateManager for the play or upgrade state.
 */
package com.callalix.zeppAssault.states;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.GL20;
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
import com.callalix.zeppAssault.screens.MenuScreen;
import com.callalix.zeppAssault.sprites.EightyEight;
import com.callalix.zeppAssault.sprites.Landscape;

public class MenuState extends State implements AnimationProvider
{
	/**
	 * Fetched once, when the state is built, with this state passed in. Both render passes draw it
	 * while holding its monitor, so code that locks the same object cannot change it partway
	 * through a pass.
	 */
	public final EightyEight eightyEight = ZeppAssault.getEightyEight(this);

	public AssetManager assets;

	public Landscape landscape;

	/**
	 * Start at 1920x1080 and are replaced only by setScreenDimensions. Rendering takes its sizes
	 * from the frame buffer, not from these fields.
	 */
	public int width = 1920, height = 1080;

	@SuppressWarnings("unused")
	private boolean loading;

	private MenuScreen menuScreen;

	/**
	 * Has a depth attachment and the Gdx.graphics size at the time of setup, so it only follows a
	 * resize once setScreenDimensions rebuilds it.
	 */
	private FrameBuffer fbo;
	private ShaderProgram shaderProg;

	private ModelBatch shadowBatch;
	public ModelBatch modelBatch;

	/**
	 * Its shadow map is 4096x4096 texels and covers a 370x370 area between depths 20 and 300.
	 */
	private DirectionalShadowLight shadowLight;

	public MenuState(StateManager stateManager)
	{
		super(stateManager);

		setUpScreenContent();
	}

	/**
	 * Runs after the superclass constructor because it needs stateManager.assetManager. MenuScreen
	 * is built after assets and landscape are assigned.
	 */
	private void setUpScreenContent()
	{
		super.setCamToMenu();

		modelBatch = new ModelBatch();

		environment = new Environment();
		environment.set(new ColorAttribute(ColorAttribute.AmbientLight, 0.72f, 0.72f, 0.72f, 1f));

		// Create the directional light and set the transform for it

		// A directional light that can cast shadows
		shadowLight = new DirectionalShadowLight(4096, 4096, 370f, 370f, 20f, 300f);
		// The light is grey at 0.72 and points along (-120, -300, 100). Setting shadowMap makes
		// the main pass sample this light's depth map.
		environment.add(shadowLight.set(0.72f, 0.72f, 0.72f, -120f, -300f, 100f));
		environment.shadowMap = shadowLight;

		// Create the shadow batch
		shadowBatch = new ModelBatch(new DepthShaderProvider());

		super.setCamToMenu();

		assets = stateManager.assetManager;

		initInstances();
		initLandscape();

		menuScreen = new MenuScreen(this);

		// Rendering targets
		fbo = new FrameBuffer(Pixmap.Format.RGBA8888, Gdx.graphics.getWidth(), Gdx.graphics.getHeight(), true);


		// With pedantic off, setting a uniform the shader lacks does not throw.
		ShaderProgram.pedantic = false;
		shaderProg = new ShaderProgram(Gdx.files.internal("shaders/vertex.glsl").readString(), Gdx.files.internal("shaders/fragment.glsl").readString());

	}

	private void initLandscape()
	{
		// Shared from ZeppAssault rather than created here, so dispose leaves it alive.
		landscape = ZeppAssault.landscape;
	}

	@Override
	public void setScreenDimensions(int width, int height)
	{
		// Releases the light, batches, screen, buffer and shader, then rebuilds them and the camera
		// at the current Gdx.graphics size; width and height are only stored.
		dispose();
		setUpScreenContent();
		this.width = width;
		this.height = height;
	}

	@Override
	public void handleInput()
	{
		// True only on the frame a touch begins. The coordinates are window pixels with y counted
		// from the top.
		if (Gdx.input.justTouched())
		{
			int x = Gdx.input.getX();
			int y = Gdx.input.getY();

			menuScreen.handleInput(x, y);
		}
	}

	@Override
	public void update(float dt)
	{
		// While paused, touches are not read at all.
		if (isPaused)
		{
			return;
		}

		handleInput();
	}

	@Override
	public void render(SpriteBatch sb)
	{
		if (isPaused)
		{
			return;
		}

		isRendering = true;

		cam.update();

		// Shadows //
		// Must be before offscreen buffer

		shadowLight.begin(Vector3.Zero, cam.direction);
		shadowBatch.begin(shadowLight.getCamera());

		// Render the shadows
		landscape.render(shadowBatch, environment, cam.frustum);
		synchronized (eightyEight)
		{
			eightyEight.render(shadowBatch, environment);
		}

		shadowBatch.end();
		shadowLight.end();

		// Render the main game to an offscreen buffer
		fbo.begin();
		// The viewport is set to the buffer's own size so the whole target is filled.
		Gdx.gl.glViewport(0, 0, fbo.getWidth(), fbo.getHeight());
		Gdx.gl.glCullFace(GL20.GL_BACK);
		Gdx.gl.glClearColor(Constants.Camera.GL_CLEAR_COLOR.r, Constants.Camera.GL_CLEAR_COLOR.g, Constants.Camera.GL_CLEAR_COLOR.b, Constants.Camera.GL_CLEAR_COLOR.a);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);

		modelBatch.begin(cam);
		landscape.render(modelBatch, environment, cam.frustum);
		synchronized (eightyEight)
		{
			eightyEight.render(modelBatch, environment);
		}
		modelBatch.end();

		fbo.end();

		// Render the offscreen buffer to the screen
		Texture texture = fbo.getColorBufferTexture();

		sb.setShader(shaderProg);
		shaderProg.begin();
		sb.begin();
		texture.bind();
		// A 2x2 quad at (-1, -1) shows the whole buffer. flipY is set because a frame buffer's
		// colour texture is stored bottom-up.
		sb.draw(texture, -1, -1, 2, 2, 0, 0, fbo.getWidth(), fbo.getHeight(), false, true);
		sb.end();
		shaderProg.end();
		// The default shader is restored so later users of the batch are not affected.
		sb.setShader(null);

		// HUD & menu
		if (menuScreen != null)
		{
			// Drawn after the scene quad so the menu sits on top of it.
			menuScreen.render(0);
		}

		isRendering = false;
	}

	@Override
	public void dispose()
	{
		// Frees the six objects that setUpScreenContent creates. The landscape, eightyEight and
		// environment are left alone.
		modelBatch.dispose();
		shadowLight.dispose();
		shadowBatch.dispose();
		menuScreen.dispose();
		fbo.dispose();
		shaderProg.dispose();
	}

	@Override
	public AssetManager getAssetManager()
	{
		return assets;
	}

	@Override
	public void addActiveParticleEffect(PoolableObject<ParticleEffect> particleEffect) {
		// Do nothing
	}

	/**
	 * The menu uses no particle effects, so every name returns null.
	 */
	@Override
	public ParticleEffect getParticleEffect(String name)
	{
		return null;
	}

	private void initInstances()
	{

	}

	/**
	 * Only queues the new state. StateManager swaps it in on its next update, and that swap
	 * disposes this state.
	 */
	public void startPlay()
	{
		stateManager.setPlayState();
	}

	public void startUpgradeEightyEight()
	{
		stateManager.setUpgradeEightyEightState();
	}
}
