/*
 * Checks anti-air purchases and placement. Upgrades run from level 1 to 7 for one money each, need
 * enough money and an unlocked type, and reject unknown kinds. In battle, the Ostwind costs one
 * more for each unit placed, and eight slots line up along z. A ninth purchase is refused without
 * charge, and a destroyed unit frees its slot and lowers the cost.
 */
package com.callalix.zeppAssault.sprites;

import com.callalix.zeppAssault.Harness;
import com.callalix.zeppAssault.miscellaneous.ZeppAssault;
import com.callalix.zeppAssault.sprites.AntiAir.AntiAirType;
import com.callalix.zeppAssault.states.PlayState;
import org.junit.jupiter.api.Test;

import java.util.NoSuchElementException;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AntiAirTypeTest {
    @Test
    void upgradesStopAtLevelSevenNeedMoneyAndAnUnlockedType() {
        Harness.newGame();
        AntiAirType gun = AntiAirType.EightyEight;
        ZeppAssault.setMoney(10);
        // Six upgrades take damage from level 1 to 7, spending 6 of the 10 money.
        for (int level = 1; level < 7; level++) {
            assertTrue(gun.isUpgradeAble(AntiAirType.UPGRADE_DAMAGE));
            gun.performUpgrade(AntiAirType.UPGRADE_DAMAGE);
        }
        assertFalse(gun.isUpgradeAble(AntiAirType.UPGRADE_DAMAGE));
        assertEquals(4, ZeppAssault.getMoney());
        assertEquals(7, Harness.platform.getSetting("eightyeight_dmg", 1));
        // An unknown upgrade kind throws instead of returning false.
        assertThrows(NoSuchElementException.class, () -> gun.isUpgradeAble("speed"));

        ZeppAssault.setMoney(0);
        assertFalse(gun.isUpgradeAble(AntiAirType.UPGRADE_RELOAD));

        // One below the unlock cost, the locked type can be neither upgraded nor unlocked.
        ZeppAssault.setMoney(AntiAirType.DeathRay.unlockCost - 1);
        assertFalse(AntiAirType.DeathRay.isUpgradeAble(AntiAirType.UPGRADE_PRICE));
        assertFalse(AntiAirType.DeathRay.isUnlockable());
        ZeppAssault.setMoney(AntiAirType.DeathRay.unlockCost);
        assertTrue(AntiAirType.DeathRay.isUnlockable());
        // The 88 has already been upgraded and so is unlocked; it cannot be unlocked again.
        assertFalse(gun.isUnlockable());
    }

    @Test
    void costGrowsWithEveryUnitPlacedAndEightSlotsAreTheLimit() {
        PlayState play = Harness.startBattle(Harness.newGame());
        play.money = 1000;
        int base = AntiAirType.Ostwind.baseCost;
        // Lowers the base cost by one, which getCost reflects.
        AntiAirType.Ostwind.upgradeBaseCost();
        assertEquals(base - 1, play.getCost(AntiAirType.Ostwind));
        for (int placed = 0; placed < 8; placed++) {
            assertEquals(base - 1 + placed, play.getOstwindCost());
            // A large value so that a recent buy does not hold back this purchase.
            AntiAirType.Ostwind.timeSinceLastBuy = 100;
            play.addAntiAir(AntiAirType.Ostwind);
            // Slots start at z -34 and step by 7.2, so the eighth sits at -34 + 7 * 7.2 = 16.4.
            assertEquals(-34 + placed * 7.2f, play.antiAirs[placed].positionChassis.z, 1e-3);
        }
        float money = play.money;
        AntiAirType.Ostwind.timeSinceLastBuy = 100;
        play.addAntiAir(AntiAirType.Ostwind);
        // With all eight slots taken, the ninth purchase leaves the money untouched.
        assertEquals(money, play.money);
        assertEquals(8, play.getCurrentAmountOfAntiAirs());

        play.antiAirs[3].health = 0;
        // One update clears the dead unit from slot 3, and the cost falls back to seven placed.
        play.update(1 / 60f);
        assertNull(play.antiAirs[3]);
        assertEquals(7, play.getCurrentAmountOfAntiAirs());
        assertEquals(base - 1 + 7, play.getOstwindCost());
    }
}
