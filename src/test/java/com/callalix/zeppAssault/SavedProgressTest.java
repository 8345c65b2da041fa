/*
 * Writes settings through a separate desktop platform instance, then starts a new game. It checks
 * that money, level, the Ostwind unlock, and the damage and reload upgrade levels are read back
 * and applied to the shared type values.
 */
package com.callalix.zeppAssault;

import com.callalix.zeppAssault.desktop.DesktopPlatform;
import com.callalix.zeppAssault.miscellaneous.ZeppAssault;
import com.callalix.zeppAssault.sprites.AntiAir.AntiAirType;
import com.callalix.zeppAssault.sprites.Shell;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SavedProgressTest {
    @Test
    void aNewGameRestoresMoneyLevelUnlocksAndUpgradeLevelsFromTheSettings() {
        Harness.start();
        DesktopPlatform previousRun = new DesktopPlatform();
        previousRun.setSetting("money", 12);
        previousRun.setSetting("level", 3);
        previousRun.setSetting("ostwind_unlock", true);
        previousRun.setSetting("ostwind_dmg", 3);
        previousRun.setSetting("eightyeight_rel", 2);
        // Read before the new game starts, because loading changes this enum field in place.
        float ostwindDamage = Shell.ShellType.Ostwind.damage;

        Harness.newGame();

        assertEquals(12, ZeppAssault.getMoney());
        assertEquals(3, ZeppAssault.getLevel());
        assertTrue(AntiAirType.Ostwind.isUnlocked);
        assertFalse(AntiAirType.Feuerlilie.isUnlocked);
        // Damage level 3 is two steps above level 1, each multiplying by 1.15. Reload level 2 is
        // one step of 0.9 applied to 2.1.
        assertEquals(ostwindDamage * 1.15f * 1.15f, Shell.ShellType.Ostwind.damage, 1e-4);
        assertEquals(2.1f * 0.9f, AntiAirType.EightyEight.reloadTime, 1e-5);
    }
}
