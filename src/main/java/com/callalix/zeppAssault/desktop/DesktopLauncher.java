package com.callalix.zeppAssault.desktop;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.callalix.zeppAssault.miscellaneous.ZeppAssault;

/**
 * Opens the 1920x1080 window the screens are laid out for. Run it with the assets folder as the
 * working directory.
 */
public class DesktopLauncher {
    public static void main(String[] args) {
        Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
        config.setTitle("zeppAssault");
        config.setWindowedMode(1920, 1080);
        config.setResizable(false);
        final DesktopPlatform platform = new DesktopPlatform();
        new Lwjgl3Application(platform.game = new ZeppAssault(platform) {
            @Override
            public void create() {
                super.create();
                Gdx.input.setInputProcessor(platform);
            }
        }, config);
    }
}
