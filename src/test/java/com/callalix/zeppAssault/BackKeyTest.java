/*
 * Walks the back key through each screen by calling the platform's keyDown as the launcher's input
 * processor would. From upgrades it returns to the menu, in a battle it counts as a loss that
 * lowers the level by one and shows a toast, and in the menu it exits. The second test presses it
 * on the first rendered battle frame, before the camera has flown in.
 */
package com.callalix.zeppAssault;

import com.badlogic.gdx.Input;
import com.callalix.zeppAssault.miscellaneous.ZeppAssault;
import com.callalix.zeppAssault.states.MenuState;
import com.callalix.zeppAssault.states.PlayState;
import com.callalix.zeppAssault.states.UpgradeState;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;

class BackKeyTest {
    @Test
    void escapeLeavesUpgradesGivesUpABattleAndQuitsFromTheMenu() {
        ZeppAssault game = Harness.newGame();
        // Touches the upgrades entry in the menu; the following frames let the switch happen.
        Harness.touch(game, 600, 780);
        Harness.frames(game, 5);
        assertInstanceOf(UpgradeState.class, Harness.top(game));
        // keyDown returns true for Escape whatever the state.
        assertTrue(Harness.platform.keyDown(Input.Keys.ESCAPE));
        Harness.renderUntil(game, 120, () -> Harness.top(game) instanceof MenuState);

        // Starting at level 2 makes the loss visible as a drop to 1.
        ZeppAssault.setLevel(2);
        Harness.startBattle(game);
        Harness.platform.keyDown(Input.Keys.ESCAPE);
        assertEquals(1, ZeppAssault.getLevel());
        verify(Harness.platform).showToast("You lost the battle.", 1);
        Harness.renderUntil(game, 120, () -> Harness.top(game) instanceof MenuState);
        // Leaving a battle must not quit the application.
        verify(Harness.platform, never()).exitGame();

        Harness.platform.keyDown(Input.Keys.ESCAPE);
        verify(Harness.platform).exitGame();
    }

    @Test
    void escapeBeforeABattlesFirstUpdateStillGoesBackToTheMenu() {
        ZeppAssault game = Harness.newGame();
        // The same touch as Harness.startBattle, but Escape comes after one frame instead of after
        // the camera flight.
        Harness.touch(game, 600, 380);
        game.render();
        assertInstanceOf(PlayState.class, Harness.top(game));
        Harness.platform.keyDown(Input.Keys.ESCAPE);
        Harness.renderUntil(game, 120, () -> Harness.top(game) instanceof MenuState);
    }
}
