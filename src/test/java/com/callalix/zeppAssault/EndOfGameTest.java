/*
 * Plays battles to their end by setting PlayState fields directly and checks the results. A win
 * raises the level by one and pays 2 money with all 5 lives, 1 otherwise, saves both to the
 * settings, and shows the win toast and an ad. A loss lowers the level by one, never below 0.
 */
package com.callalix.zeppAssault;

import com.callalix.zeppAssault.miscellaneous.ZeppAssault;
import com.callalix.zeppAssault.states.MenuState;
import com.callalix.zeppAssault.states.PlayState;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.verify;

class EndOfGameTest {
    /** Plays to the end: every zeppelin spawned and none left, with the given lives. */
    private static void win(ZeppAssault game, int lives) {
        PlayState play = Harness.startBattle(game);
        play.lives = lives;
        // Marks the spawner as exhausted, so together with an empty list the next frame ends the
        // battle as won.
        play.amountOfSpawnedZepps = Integer.MAX_VALUE;
        // Cleared while holding the list's monitor, so it is not emptied in the middle of a block
        // synchronized on it.
        synchronized (play.zeppelins) {
            play.zeppelins.clear();
        }
        game.render();
        assertTrue(play.isGameEnded);
        Harness.renderUntil(game, 120, () -> Harness.top(game) instanceof MenuState);
    }

    @Test
    void aWonGameRaisesTheLevelAndPaysTwoWithFiveLivesElseOne() {
        ZeppAssault game = Harness.newGame();
        ZeppAssault.setLevel(0);
        ZeppAssault.setMoney(0);

        win(game, 5);
        assertEquals(1, ZeppAssault.getLevel());
        // With five lives the win pays 2: 0 + 2.
        assertEquals(2, ZeppAssault.getMoney());
        verify(Harness.platform).showToast("You won the battle!", 1);
        verify(Harness.platform, atLeastOnce()).displayAd();

        win(game, 4);
        assertEquals(2, ZeppAssault.getLevel());
        // With four lives the win pays 1, so money goes 2 + 1 = 3 and the level goes from 1 to 2.
        assertEquals(3, ZeppAssault.getMoney());
        // Read back through the platform with a default of -1, so a key that was never saved fails
        // the check.
        assertEquals(2, Harness.platform.getSetting("level", -1));
        assertEquals(3, Harness.platform.getSetting("money", -1));
    }

    @Test
    void aLostGameLowersTheLevelButNotBelowZero() {
        ZeppAssault game = Harness.newGame();
        // From level 1 a loss gives 0, and from 0 it stays at 0.
        for (int start : new int[]{1, 0}) {
            ZeppAssault.setLevel(start);
            PlayState play = Harness.startBattle(game);
            // No lives left ends the battle as lost on the next frame.
            play.lives = 0;
            game.render();
            assertTrue(play.isGameEnded);
            assertEquals(0, ZeppAssault.getLevel());
            Harness.renderUntil(game, 120, () -> Harness.top(game) instanceof MenuState);
        }
        verify(Harness.platform, atLeastOnce()).showToast("You lost the battle.", 1);
    }
}
