package com.callalix.zeppAssault.miscellaneous;

import com.callalix.zeppAssault.sprites.AntiAir;

/**
 * Keeps money, level and the anti-air upgrades in the platform's settings.
 */
public class Upgrades {
    private static final String MONEY = "money";
    private static final String LEVEL = "level";

    public static void saveMoney(int money) {
        ZeppAssault.android.setSetting(MONEY, money);
    }

    public static void saveMoney() {
        saveMoney(ZeppAssault.getMoney());
    }

    public static void saveLevel(int level) {
        ZeppAssault.android.setSetting(LEVEL, level);
    }

    /**
     * Restores the saved money, level, unlocks and upgrade levels.
     */
    public static void initUpgrades() {
        ZeppAssault.setMoney(ZeppAssault.android.getSetting(MONEY, 0));
        ZeppAssault.setLevel(ZeppAssault.android.getSetting(LEVEL, 0));
        AntiAir.AntiAirType.initUpgrades();
    }
}
