/*
 * Shows the main menu: a play button, an upgrades button, a money label at the bottom and a
 * credits line at the top, with their texts taken from ZeppAssault.getString by index. The
 * constructor sets up a 1920x1080 camera, viewport and stage, then builds the elements once. The
 * money text is built at construction time, so it does not change while this screen instance
 * exists. render draws the elements through guiCam and then the stage, and handleInput offers each
 * touch to both buttons, which call back into MenuState.
 */
package com.callalix.zeppAssault.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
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
import com.callalix.zeppAssault.states.MenuState;

public class MenuScreen implements Screen {

    private Button btnPlay;
    private Button btnUpgrades;
    private TextView txtMoney;
    private TextView txtCredits;

    private MenuState menuState;

    private OrthographicCamera guiCam;
    private Viewport gamePort;
    private Stage stage;

    public MenuScreen(MenuState menuState) {
        this.menuState = menuState;

        guiCam =new OrthographicCamera();
        // guiCam is also the stage's camera, through gamePort, so both drawing passes share one
        // projection.
        guiCam.setToOrtho(false, 1920, 1080);

        gamePort = new FitViewport(1920, 1080, guiCam);
        stage = new Stage(gamePort, ZeppAssault.batch);
        // Centers the camera on the world, at (960, 540), so element positions are measured from
        // the bottom-left corner.
        guiCam.position.set(gamePort.getWorldWidth() / 2, gamePort.getWorldHeight() / 2, 0);

        initScreenContent();
    }

    private void initScreenContent() {

        (btnPlay = new Button(
                new Texture("single_imgs/btn_menu.png"),
                300 * Constants.Screen.SCALE_FACTOR_WIDTH,
                600 * Constants.Screen.SCALE_FACTOR_HEIGHT,
                600 * Constants.Screen.SCALE_FACTOR_WIDTH,
                200 * Constants.Screen.SCALE_FACTOR_HEIGHT
        )).setTouchAction((element, x, y) -> menuState.startPlay());
        btnPlay.setTextCentered();
        btnPlay.setText(ZeppAssault.getString(0));
        btnPlay.setFontScale(0.6f);

        (btnUpgrades = new Button(
                new Texture("single_imgs/btn_menu.png"),
                300 * Constants.Screen.SCALE_FACTOR_WIDTH,
                200 * Constants.Screen.SCALE_FACTOR_HEIGHT,
                600 * Constants.Screen.SCALE_FACTOR_WIDTH,
                200 * Constants.Screen.SCALE_FACTOR_HEIGHT
        )).setTouchAction((element, x, y) -> menuState.startUpgradeEightyEight());
        btnUpgrades.setTextCentered();
        btnUpgrades.setText(ZeppAssault.getString(1));
        btnUpgrades.setFontScale(0.6f);

        // The label spans the full screen width, with its text centered.
        txtMoney = new TextView(ZeppAssault.getString(8) + ZeppAssault.getString(3) + ZeppAssault.getMoney(), 0, 10 * Constants.Screen.SCALE_FACTOR_HEIGHT, Gdx.graphics.getWidth(), 60 * Constants.Screen.SCALE_FACTOR_HEIGHT);
        txtMoney.setTextCentered();
        txtMoney.setFontScale(0.4f);

        // Placed 50 scaled units below the top edge and spanning the full width.
        txtCredits = new TextView(ZeppAssault.getString(16), 0, Gdx.graphics.getHeight() - 50 * Constants.Screen.SCALE_FACTOR_HEIGHT, Gdx.graphics.getWidth(), 60 * Constants.Screen.SCALE_FACTOR_HEIGHT);
        txtCredits.setTextCentered();
        txtCredits.setFontScale(0.26f);
    }

    @Override
    public void show() {

    }

    @Override
    public void render(float delta) {

        // Blending is enabled so textures with alpha are mixed with what is behind them.
        Gdx.graphics.getGL20().glEnable(GL20.GL_BLEND);
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);

        ZeppAssault.batch.setProjectionMatrix(guiCam.combined);
        ZeppAssault.batch.begin();

        btnPlay.render(ZeppAssault.batch);
        btnUpgrades.render(ZeppAssault.batch);

        txtMoney.render(ZeppAssault.batch);
        txtCredits.render(ZeppAssault.batch);

        ZeppAssault.batch.end();

        // The stage is drawn after the batch has ended, with the stage camera's projection.
        ZeppAssault.batch.setProjectionMatrix(stage.getCamera().combined);
        stage.draw();
    }

    @Override
    public void dispose() {
        // The stage is disposed first, then each button and label.
        stage.dispose();

        btnUpgrades.dispose();
        btnPlay.dispose();
        txtMoney.dispose();
        txtCredits.dispose();
    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }

    @Override
    public void resize(int width, int height) {

    }

    @Override
    public void hide() {

    }

    /**
     * Each touch is offered to both buttons in turn, and each button checks the point itself.
     * Their return values are ignored, so this method reports nothing back to its caller.
     */
    public void handleInput(int x, int y) {
        btnPlay.performTouch(x, y);
        btnUpgrades.performTouch(x, y);
    }
}
