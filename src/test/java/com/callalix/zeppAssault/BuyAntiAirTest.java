/*
 * Buys anti-air through the battle's spawn panel with every type unlocked, checking money, slots,
 * the per-type buy cooldown and the price rising after a purchase. Buying an EightyEightSdKfz adds
 * a second crosshair. Touches near that crosshair move it, and the bind button, which exists only
 * with it, ties it to the main target vector.
 */
package com.callalix.zeppAssault;

import com.callalix.zeppAssault.miscellaneous.ZeppAssault;
import com.callalix.zeppAssault.miscellaneous.gui.Button;
import com.callalix.zeppAssault.sprites.AntiAir.AntiAirType;
import com.callalix.zeppAssault.sprites.EightyEightSdkFz;
import com.callalix.zeppAssault.sprites.Ostwind;
import com.callalix.zeppAssault.states.PlayState;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BuyAntiAirTest {
    /**
     * Screen y of the spawn buttons, measured from the top as touches are.
     */
    private static final int SPAWN_Y = 935;

    private static void buy(ZeppAssault game, int x) {
        Harness.touch(game, 85, 995); // the expand button opens the panel
        Harness.touch(game, x, SPAWN_Y);
    }

    @Test
    void theSpawnButtonsBuyIntoTheNextSlotAndTakeTheMoney() {
        ZeppAssault game = Harness.newGame();
        for (AntiAirType type : AntiAirType.values()) type.isUnlocked = true;
        PlayState play = Harness.startBattle(game);
        // With every type unlocked the panel holds six elements.
        assertEquals(6, play.gameScreen.updatesPanel.elements.size());
        Harness.touch(game, 85, 995); // opens the panel
        Harness.touch(game, 1000, 500); // closes it
        // Later the same spot is the bind button; with no second crosshair it is an ordinary
        // aiming touch.
        Harness.touch(game, 265, 995); // no bind button without a second crosshair: this aims
        assertFalse(play.bindAltCrosshairToCrosshair);
        play.money = 20;
        // Clears the Ostwind's buy cooldown so the first purchase is allowed.
        AntiAirType.Ostwind.timeSinceLastBuy = 100;

        buy(game, 145);
        assertInstanceOf(Ostwind.class, play.antiAirs[0]);
        // The Ostwind cost 15 (20 - 15 = 5), and the next one is priced at 16.
        assertEquals(5, play.money, 0);
        assertEquals(16, play.getCost(AntiAirType.Ostwind));
        game.render();
        Button ostwindButton = (Button) play.gameScreen.updatesPanel.elements.get(1);
        // After a render, the button of the type just bought is struck through while its cooldown
        // runs.
        assertTrue(ostwindButton.drawStrikeThrough);

        play.money = 100;
        buy(game, 145); // still cooling down
        // While cooling down, neither a slot nor any money is used.
        assertNull(play.antiAirs[1]);
        assertEquals(100, play.money, 0);

        AntiAirType.EightyEightSdKfz.timeSinceLastBuy = 100;
        buy(game, 685);
        assertInstanceOf(EightyEightSdkFz.class, play.antiAirs[1]);
        // The EightyEightSdKfz costs 26 and fills the next free slot, index 1.
        assertEquals(100 - 26, play.money, 0);
        game.render();
        assertEquals(0, play.alternativeTarget.x, 1e-3);
        // The new crosshair starts on the plane x = 0 at screen x 300.
        assertEquals(300, play.alternativeTargetScreenCoords.x, 0);

        Harness.touch(game, 340, 320); // within 100 px of the second crosshair: moves it
        assertEquals(340, play.alternativeTargetScreenCoords.x, 0);
        // Until bound, the alternative position is a separate vector from targetVector.
        assertFalse(play.getAlternativeCrosshairPos() == play.targetVector);
        Harness.touch(game, 265, 995); // the bind button
        assertTrue(play.bindAltCrosshairToCrosshair);
        assertSame(play.targetVector, play.getAlternativeCrosshairPos());
    }
}
