/*
 * Builds a 2D upgrade overlay on a fixed 1920×1080 camera: a money label, a close button, next and
 * previous buttons, and one ViewGroup per AntiAir type. The constructor sets up the camera,
 * viewport and stage, then initScreenContent has AntiAir.getUpgradeViews fill the views together
 * with matching camera position and look-at arrays. currentView indexes all three arrays. The next
 * and previous buttons wrap it around, ask the UpgradeState to move its camera to the matching
 * entry, and show only that view. render and handleInput do nothing until setVisible(true), and
 * the money label changes only when updateTxtMoney is called.
 */
package com.callalix.zeppAssault.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.utils.viewport.FitViewport;
import com.badlogic.gdx.utils.viewport.Viewport;
import com.callalix.zeppAssault.miscellaneous.Constants;
import com.callalix.zeppAssault.miscellaneous.ZeppAssault;
import com.callalix.zeppAssault.miscellaneous.gui.Button;
import com.callalix.zeppAssault.miscellaneous.gui.TextView;
import com.callalix.zeppAssault.miscellaneous.gui.ViewGroup;
import com.callalix.zeppAssault.sprites.AntiAir;
import com.callalix.zeppAssault.states.UpgradeState;

public class UpgradeScreen implements Screen {
    private UpgradeState upgradeState;
    private OrthographicCamera guiCam;
    private Viewport gamePort;
    private Stage stage;
    private boolean isVisible = false;

    private TextView txtMoney;
    private Button btnClose;
    private Button btnUpgradeNext;
    private Button btnUpgradePrevious;
    private ViewGroup[] views = new ViewGroup[AntiAir.AntiAirType.values().length];
    private Vector3[] camPos = new Vector3[AntiAir.AntiAirType.values().length];
    private Vector3[] camLookAt = new Vector3[AntiAir.AntiAirType.values().length];

    private int currentView;

    public UpgradeScreen(UpgradeState upgradeState) {
        this.upgradeState = upgradeState;
        this.guiCam = new OrthographicCamera();
        this.guiCam.setToOrtho(false, 1920f, 1080f);
        gamePort = new FitViewport(1920f, 1080f, guiCam);
        this.stage = new Stage(gamePort, ZeppAssault.batch);
        // Puts the camera at the world centre, (960, 540), so the virtual world runs from the
        // lower-left corner at (0, 0).
        guiCam.position.set(gamePort.getWorldWidth() / 2, gamePort.getWorldHeight() / 2, 0);

        initScreenContent();
    }

    private void goToNextUpgrade() {
        // Wraps forward: with 3 views, index 2 becomes 0.
        if (currentView + 1 >= views.length) currentView = 0;
        else currentView++;
        moveCamToCurrent();
    }

    private void moveCamToCurrent() {
        upgradeState.transitionCam(camPos[currentView], camLookAt[currentView]);
    }

    private void goToPrevUpgrade() {
        // Wraps backward: index 0 becomes views.length - 1.
        if (currentView - 1 < 0) currentView = views.length - 1;
        else currentView--;
        moveCamToCurrent();
    }

    /**
     * Shows only the view at the given index and hides the rest, the same rule as
     * setAllViewsButCurrentInvisible but for any index.
     */
    private void setAllViewsInvisible(int excluding) {
        for (int i = 0; i < views.length; i++)
            views[i].setVisible(i == excluding);
    }

    private void setAllViewsButCurrentInvisible() {
        for (int i = 0; i < views.length; i++)
            views[i].setVisible(i == currentView);
    }

    private void initScreenContent() {
        //call the constructor to create defaults
        for (int i = 0; i < views.length; i++)
            views[i] = new ViewGroup();

        // Spans the full screen width near the bottom and shows the points label followed by the
        // money value read at construction.
        txtMoney = new TextView(Constants.Strings.strUpgradePoints + ZeppAssault.getMoney(), 0,
                10 * Constants.Screen.SCALE_FACTOR_HEIGHT, Gdx.graphics.getWidth(), 60 * Constants.Screen.SCALE_FACTOR_HEIGHT);
        txtMoney.setTextCentered();
        txtMoney.setFontScale(.4f);

        // Sits in the top-left corner, 10 units from the left edge and 210 down from the top, as a
        // 200×200 square scaled by the height factor on both sides.
        btnClose = new Button(new Texture("single_imgs/btn_close.png"), 10 * Constants.Screen.SCALE_FACTOR_WIDTH,
                Gdx.graphics.getHeight() - 210 * Constants.Screen.SCALE_FACTOR_HEIGHT,
                200 * Constants.Screen.SCALE_FACTOR_HEIGHT, 200 * Constants.Screen.SCALE_FACTOR_HEIGHT);

        // Closing is handed to the state, which moves the camera back and leaves the screen.
        btnClose.setTouchAction((element, x, y) -> upgradeState.moveCamBackAndExit());

        final int OFFSET_X_NEXT = 160;
        final int OFFSET_X_PREV = 10;

        // Right edge: starting 160 units from the right with a width of 150 leaves a 10-unit
        // margin, mirroring the previous button's 10-unit offset on the left.
        btnUpgradeNext = new Button(new Texture("single_imgs/btn_next.png"),
                Gdx.graphics.getWidth() - OFFSET_X_NEXT * Constants.Screen.SCALE_FACTOR_WIDTH,
                60 * Constants.Screen.SCALE_FACTOR_HEIGHT, 150 * Constants.Screen.SCALE_FACTOR_WIDTH, 770 * Constants.Screen.SCALE_FACTOR_HEIGHT);
        // The index changes before the views are hidden, so the view left visible matches the
        // camera target just requested.
        btnUpgradeNext.setTouchAction((element, x, y) -> {
            goToNextUpgrade();
            setAllViewsButCurrentInvisible();
        });
        btnUpgradePrevious = new Button(new Texture("single_imgs/btn_back.png"),
                OFFSET_X_PREV * Constants.Screen.SCALE_FACTOR_WIDTH, 60 * Constants.Screen.SCALE_FACTOR_HEIGHT,
                150 * Constants.Screen.SCALE_FACTOR_WIDTH, 770 * Constants.Screen.SCALE_FACTOR_HEIGHT);

        btnUpgradePrevious.setTouchAction((element, x, y) -> {
            goToPrevUpgrade();
            setAllViewsButCurrentInvisible();
        });


        // The views must already exist here, because this call receives the three arrays to fill
        // per AntiAir type, along with the state and this screen.
        AntiAir.getUpgradeViews(views, camPos, camLookAt, upgradeState, this);

        //initially hide all views but the first
        for (int i = 1; i < views.length; i++)
            views[i].setVisible(false);
    }

    @Override
    public void render(float delta) {
        // Visibility is changed only through setVisible.
        if (!isVisible) return;
        // Alpha blending lets translucent GUI textures blend with whatever was drawn before.
        Gdx.graphics.getGL20().glEnable(GL20.GL_BLEND);
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        // The batch is shared through ZeppAssault, so it is switched to this GUI camera every
        // frame before drawing.
        ZeppAssault.batch.setProjectionMatrix(guiCam.combined);
        ZeppAssault.batch.begin();
        txtMoney.render(ZeppAssault.batch);
        btnClose.render(ZeppAssault.batch);
        btnUpgradeNext.render(ZeppAssault.batch);
        btnUpgradePrevious.render(ZeppAssault.batch);

        for (int i = 0; i < views.length; i++)
            views[i].render(ZeppAssault.batch);
        ZeppAssault.batch.end();
        // Switches the shared batch back to the stage camera before the stage draws.
        ZeppAssault.batch.setProjectionMatrix(stage.getCamera().combined);
        stage.draw();
    }

    @Override
    public void resize(int width, int height) {

    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }

    @Override
    public void show() {

    }

    @Override
    public void hide() {

    }

    /**
     * Gates both render and handleInput.
     */
    public void setVisible(boolean visible) {
        this.isVisible = visible;
    }

    @Override
    public void dispose() {
        btnUpgradeNext.dispose();
        btnUpgradePrevious.dispose();
        btnClose.dispose();
        txtMoney.dispose();
        for (int i = 0; i < views.length; i++)
            views[i].dispose();
        stage.dispose();
    }

    /**
     * Views get the touch first, then close, previous and next. The first performTouch that
     * returns true consumes the touch, so overlapping elements never both react.
     */
    public void handleInput(int x, int y) {
        if (!isVisible) return;
        for (int i = 0; i < views.length; i++)
            if (views[i].performTouch(x, y)) return;

        if (btnClose.performTouch(x, y)) return;
        if (btnUpgradePrevious.performTouch(x, y)) return;
        if (btnUpgradeNext.performTouch(x, y)) return;
    }

    /**
     * Rebuilds the label the same way as the constructor, since the text is not tied to the money
     * value.
     */
    public void updateTxtMoney() {
        txtMoney.setText(Constants.Strings.strUpgradePoints + ZeppAssault.getMoney());
    }
}
