/*
 * Draws and drives the in-game HUD over a PlayState: an expand button, a hidden panel of upgrade
 * and spawn buttons, a crosshair-binding toggle, money, lives and frame-time labels, and the
 * target crosshairs. The constructor builds all elements once. Each frame, update(dt) ticks the
 * panel's buttons, lights the expand button when more become ready, and applies any deferred panel
 * invalidation. render then draws everything through guiCam before drawing the Stage. handleInput
 * routes touches between the open panel and the buttons shown while it is closed. The screen reads
 * and writes PlayState fields directly.
 */
package com.callalix.zeppAssault.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.utils.viewport.FitViewport;
import com.badlogic.gdx.utils.viewport.Viewport;
import com.callalix.zeppAssault.miscellaneous.Constants;
import com.callalix.zeppAssault.miscellaneous.ZeppAssault;
import com.callalix.zeppAssault.miscellaneous.gui.Button;
import com.callalix.zeppAssault.miscellaneous.gui.TextView;
import com.callalix.zeppAssault.miscellaneous.gui.UIElement;
import com.callalix.zeppAssault.miscellaneous.gui.View;
import com.callalix.zeppAssault.miscellaneous.gui.ViewGroup;
import com.callalix.zeppAssault.sprites.AntiAir;
import com.callalix.zeppAssault.states.PlayState;

import java.util.Objects;

public class GameScreen implements Screen {

    /**
     * Only the label's initial text uses this prefix; render later sets the text with "dt: ".
     */
    private static final String strDt = "dt = ";
    private Texture altCrosshair;
    private Texture crosshair;


    private Button btnExpandGUI;
    private TextView txtMoney;
    private TextView txtLives;
    private TextView txtDt;
    public ViewGroup updatesPanel;

    /**
     * Incremented once per render call.
     */
    private int count = 0;

    private Button btnBindAltCrossHairToCrossHair = null;

    /**
     * Number of ready panel buttons seen on the previous update, used to detect a rise.
     */
    private int oldAttentions = 0;
    /**
     * Set by invalidateBtns and cleared by update, so invalidation runs at most once per update
     * call.
     */
    private boolean invalidateBtns = false;

    private PlayState playState;
    private final Viewport viewport;

    private Stage stage;
    private OrthographicCamera guiCam;
    private Viewport gamePort;

    private Texture badlogicTexture;

    public GameScreen(PlayState playState) {
        this.playState = playState;
        // The stage gets its own 1920x1080 viewport, separate from gamePort, which positions
        // guiCam.
        viewport = new FitViewport(1920, 1080, new OrthographicCamera());
        stage = new Stage(viewport, ZeppAssault.batch);

        guiCam =new OrthographicCamera();
        guiCam.setToOrtho(false, 1920, 1080);

        gamePort = new FitViewport(1920, 1080, guiCam);
        // Centers the GUI camera on the 1920x1080 world, at (960, 540), so batch coordinates run
        // from the bottom-left corner.
        guiCam.position.set(gamePort.getWorldWidth() / 2, gamePort.getWorldHeight() / 2, 0);

        badlogicTexture = new Texture("single_imgs/badlogic.png");

        initScreenContent();
    }

    private void initScreenContent() {

        (btnExpandGUI = new Button(
                new Texture("single_imgs/btn_show_upgrades_panel.png"),
                10 * Constants.Screen.SCALE_FACTOR_HEIGHT,
                10 * Constants.Screen.SCALE_FACTOR_HEIGHT,
                150 * Constants.Screen.SCALE_FACTOR_HEIGHT,
                150 * Constants.Screen.SCALE_FACTOR_HEIGHT
        )).setTouchAction((element, x, y) -> {
            // The lambda reads the updatesPanel field when touched, so assigning the panel after
            // this button is created still works.
            updatesPanel.setVisible(true);
            if (Objects.nonNull(btnBindAltCrossHairToCrossHair))
                btnBindAltCrossHairToCrossHair.setVisible(false);
            element.setVisible(false);
            ((Button)element).setGetAttention(false);
        });

        // The panel starts hidden; the expand button opens it, and the next touch through
        // handleInput closes it.
        updatesPanel = new ViewGroup();
        updatesPanel.setVisible(false);

        (btnBindAltCrossHairToCrossHair = new Button(
                new Texture("single_imgs/bind_alt_crosshair_to_crosshair.png"),
                190 * Constants.Screen.SCALE_FACTOR_HEIGHT,
                10 * Constants.Screen.SCALE_FACTOR_HEIGHT,
                150 * Constants.Screen.SCALE_FACTOR_HEIGHT,
                150 * Constants.Screen.SCALE_FACTOR_HEIGHT
        )).setTouchAction((element, x, y) -> playState.bindAltCrosshairToCrosshair ^= true);
        // Hidden until the panel has been opened and closed once; render draws it only while an
        // alternative target is needed.
        btnBindAltCrossHairToCrossHair.setVisible(false);

        // A translucent green strip, the full screen width and 300 scaled units high, backs the
        // panel's buttons.
        View view = new View(
                new Color(0, 0.3F, 0.015F, 0.7f),
                0, 0,
                Gdx.graphics.getWidth(), 300 * Constants.Screen.SCALE_FACTOR_HEIGHT
        );
        updatesPanel.addUIElement(view);

        float btnSize = 250 * Constants.Screen.SCALE_FACTOR_HEIGHT;
        float spacing = 20 * Constants.Screen.SCALE_FACTOR_HEIGHT;
        float offsetY = 20 * Constants.Screen.SCALE_FACTOR_HEIGHT;

        // Placed after five button widths: at scale 1 it starts at x = 20 + 5 * 250 = 1270.
        Button btnArtySupport = new Button(
                new Texture("single_imgs/btn_arty_support.png"),
                spacing + (5 * btnSize), offsetY, btnSize, btnSize);
        btnArtySupport.setTouchAction((element, x, y) -> playState.startArtySupport());
        // The percentage is recomputed each update from the cooldown: after 3 s of a 10 s cooldown
        // it is 1 - 0.3 = 0.7.
        btnArtySupport.setUpdateAction((element, delta) -> ((Button)element).setPercent(1 - playState.timeSinceArtySupport / playState.artySupportCoolDown));
        btnArtySupport.setPercent(0);

        // Receives this screen so the spawn buttons can request invalidateBtns.
        AntiAir.addSpawnBtns(updatesPanel, playState, this);

        updatesPanel.addUIElement(btnArtySupport);

        crosshair = new Texture("single_imgs/crosshair.png");
        altCrosshair = new Texture("single_imgs/alt_crosshair.png");

        txtMoney = new TextView(ZeppAssault.strMoney, 20 * Constants.Screen.SCALE_FACTOR_WIDTH, Gdx.graphics.getHeight() - 50 * Constants.Screen.SCALE_FACTOR_HEIGHT);
        txtMoney.setFontScale(0.35f);
        txtMoney.setTextLeft(0);

        txtLives = new TextView(ZeppAssault.strLives, Gdx.graphics.getWidth() - 20 * Constants.Screen.SCALE_FACTOR_WIDTH, Gdx.graphics.getHeight() - 50 * Constants.Screen.SCALE_FACTOR_HEIGHT);
        txtLives.setFontScale(0.35f);
        txtLives.setTextRight(0);

        txtDt = new TextView(strDt + playState.lastDt, Gdx.graphics.getWidth() / 2, Gdx.graphics.getHeight() - 30 * Constants.Screen.SCALE_FACTOR_HEIGHT);
        txtDt.setFontScale(0.18f);
        txtDt.setTextLeft(0);

        // Queues one invalidation, which the first update call performs once the panel's elements
        // are all added.
        invalidateBtns();
    }

    /**
     * Only Button elements of the panel are ticked; other elements, such as the background view,
     * are skipped.
     */
    public void update(float dt) {
        AntiAir.AntiAirType.update(dt);
        int curAttentions = 0;
        for (int i = 0; i < updatesPanel.elements.size(); i++) {
            UIElement element = updatesPanel.elements.get(i);

            if (element instanceof Button) {
                Button b = (Button) element;
                b.update(dt);
                if (b.isReady()) curAttentions++;
            }
        }

        // Attention is raised only when the ready count rises while the panel is closed. Going
        // from 1 to 2 ready buttons flags it; staying at 2 does not.
        if (curAttentions > oldAttentions && btnExpandGUI.isVisible()) {
            btnExpandGUI.setGetAttention(true);
        }
        // Stored every frame, so buttons that become ready while the panel is open do not flag the
        // expand button afterwards.
        oldAttentions = curAttentions;

        if (invalidateBtns) {
            updatesPanel.invalidate();
            invalidateBtns = false;
        }
    }

    @Override
    public void show() {

    }

    @Override
    public void render(float delta) {
        count++;

        // Blending is enabled so translucent textures, such as the panel background, mix with the
        // scene behind them.
        Gdx.graphics.getGL20().glEnable(GL20.GL_BLEND);
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);

        ZeppAssault.batch.setProjectionMatrix(guiCam.combined);
        ZeppAssault.batch.begin();

        btnExpandGUI.render(ZeppAssault.batch);
        updatesPanel.render(ZeppAssault.batch);

        if (playState.hasNeedForAlternativeTarget) {
            btnBindAltCrossHairToCrossHair.render(ZeppAssault.batch);
        }

        // The text is rebuilt every frame from PlayState, with money truncated to an int.
        txtMoney.setText(ZeppAssault.strMoney + (int) playState.money);
        txtMoney.render(ZeppAssault.batch);

        txtLives.setText(ZeppAssault.strLives + playState.lives);
        txtLives.render(ZeppAssault.batch);

        txtDt.setText("dt: " + playState.lastDt);
        txtDt.render(ZeppAssault.batch);

        //render crosshair
        if (playState.targetPos.x != 0 || playState.targetPos.y != 0) {
            float crosshairSize = 75 * Constants.Screen.SCALE_FACTOR_HEIGHT;
            // Centered on the target by subtracting half the size: at scale 1 a target at (500,
            // 300) is drawn from (462.5, 262.5).
            ZeppAssault.batch.draw(crosshair, playState.targetPos.x - crosshairSize / 2, playState.targetPos.y - crosshairSize / 2, crosshairSize, crosshairSize);
        }

        //render alt target
        if (playState.hasNeedForAlternativeTarget && !playState.bindAltCrosshairToCrosshair) {
            if (Objects.nonNull(playState.alternativeTargetScreenCoords)) {
                float altCrosshairSize = 70 * Constants.Screen.SCALE_FACTOR_HEIGHT;
                ZeppAssault.batch.draw(altCrosshair, playState.alternativeTargetScreenCoords.x - altCrosshairSize / 2, playState.alternativeTargetScreenCoords.y - altCrosshairSize / 2, altCrosshairSize, altCrosshairSize);
            }
        }

        ZeppAssault.batch.end();

        // The stage is drawn after the batch has ended, with the stage camera's projection.
        ZeppAssault.batch.setProjectionMatrix(stage.getCamera().combined);
        stage.draw();
    }

    public boolean handleInput(int x, int y) {
        // While the panel is open, any touch goes to the panel and then closes it, whether or not
        // a panel button was hit, and the touch counts as consumed.
        if (updatesPanel.isVisible()) {
            updatesPanel.performTouch(x, y);
            updatesPanel.setVisible(false);
            btnExpandGUI.setVisible(true);
            if (Objects.nonNull(btnBindAltCrossHairToCrossHair))
                btnBindAltCrossHairToCrossHair.setVisible(true);
            return true;
        } else {
            // With the panel closed, the expand button gets the touch first and the bind button,
            // which render draws only while an alternative target is needed, only if the expand
            // button declined it.
            if (btnExpandGUI.performTouch(x, y)) return true;
            if (Objects.nonNull(btnBindAltCrossHairToCrossHair) && playState.hasNeedForAlternativeTarget)
                if (btnBindAltCrossHairToCrossHair.performTouch(x, y)) return true;
        }

        // False tells the caller that no HUD element took the touch.
        return false;
    }

    @Override
    public void resize(int width, int height) {
        // Only gamePort, which holds guiCam, is updated here.
        gamePort.update(width, height);
    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }

    @Override
    public void hide() {

    }

    @Override
    public void dispose() {
        txtMoney.dispose();
        txtLives.dispose();
        txtDt.dispose();
        btnExpandGUI.dispose();
        btnBindAltCrossHairToCrossHair.dispose();
        crosshair.dispose();
        altCrosshair.dispose();
        badlogicTexture.dispose();
        stage.dispose();

        updatesPanel.dispose();
    }

    public void invalidateBtns() {
        // The invalidation is deferred to the next update call instead of running during the
        // caller's own work.
        invalidateBtns = true;
    }
}
