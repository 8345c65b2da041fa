package com.callalix.zeppAssault.miscellaneous;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Vector3;

/**
 * Scene layout, screen scaling, settings and the fixed labels. Zeppelins fly along negative z over
 * the plane x = 0, the game camera looks at that plane from +x.
 */
public class Constants {

    public static class Camera {
        public static final Vector3 GAME_CAMERA_SPAWN = new Vector3(90, 25, 35);
        public static final Vector3 GAME_CAMERA_LOOK_AT = new Vector3(0, 25, 35);
        public static final Vector3 MENU_CAMERA_SPAWN = new Vector3(18, 5, -28);
        public static final Vector3 MENU_CAMERA_LOOK_AT = new Vector3(0, 3, -28);
        public static final Vector3 UPGRADE_EIGHTYEIGHT_CAMERA_SPAWN = new Vector3(-6, 4, -28);
        public static final Vector3 UPGRADE_EIGHTYEIGHT_CAMERA_LOOK_AT = new Vector3(-6, 3, -43);
        public static final Vector3 CAM_UP_VECTOR = new Vector3(0, 1, 0);
        public static final Color GL_CLEAR_COLOR = new Color(0.53f, 0.75f, 0.92f, 1f);
    }

    public static class Spawn {
        public static final Vector3 EIGHTY_EIGHT_SPAWN = new Vector3(0, 0, -40);
    }

    /**
     * The screens are laid out for 1920x1080 and scaled by the window's size.
     */
    public static class Screen {
        public static final float SCALE_FACTOR_WIDTH = Gdx.graphics.getWidth() / 1920f;
        public static final float SCALE_FACTOR_HEIGHT = Gdx.graphics.getHeight() / 1080f;
    }

    public static class Settings {
        /** In-game money a battle starts with. */
        public static final float cheatMoney = 0;
    }

    public static class Strings {
        public static final String strUpgradePoints = "Money: ";
        public static final String strUnlock = "Unlock ";
        public static final String strUnlockCost = " for ";
        public static final String strBaseCost = "Price ";
        public static final String strSlash = "/";
        public static final String strReload = "Reload ";
        public static final String strDamage = "Damage ";
        public static final String strAccuracy = "Accuracy ";
    }
}
