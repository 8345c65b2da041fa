/*
 * Checks the state manager's deferred switch. Requesting the play state leaves the menu on top
 * until the next update, which installs the play state without advancing it. It also checks that a
 * camera move runs its callback once when it ends, and that a later move without a callback does
 * not run it again.
 */
package com.callalix.zeppAssault.states;

import com.callalix.zeppAssault.Harness;
import com.callalix.zeppAssault.miscellaneous.Constants;
import com.callalix.zeppAssault.miscellaneous.ZeppAssault;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StateManagerTest {
    @Test
    void aRequestedStateReplacesTheTopOnTheNextUpdateWithoutUpdatingThatFrame() {
        ZeppAssault game = Harness.newGame();
        StateManager states = Harness.stateManager(game);
        State menu = states.peek();

        states.setPlayState();
        assertSame(menu, states.peek());
        // This update only swaps the states, so passedTime stays 0 until the following update.
        states.update(1 / 60f);
        PlayState play = assertInstanceOf(PlayState.class, states.peek());
        assertEquals(0, play.passedTime);
        states.update(1 / 60f);
        assertTrue(play.passedTime > 0);
        play.isGameEnded = true;
    }

    @Test
    void aCameraMoveCallsItsCallbackOnceWhenItEnds() {
        State menu = Harness.stateManager(Harness.newGame()).peek();
        int[] calls = {0};
        // Starting at the game spawn gives the camera a distance to travel back to the menu view.
        menu.cam.position.set(Constants.Camera.GAME_CAMERA_SPAWN);
        menu.transitionCamToMenu(() -> calls[0]++);
        for (int i = 0; i < 60; i++) menu.updateCam(1 / 60f);
        // Sixty frames are enough to finish the move, and the callback ran exactly once.
        assertEquals(1, calls[0]);

        // The second move has no callback, so finishing it must not call the first one again.
        menu.transitionCam(Constants.Camera.GAME_CAMERA_SPAWN, Constants.Camera.GAME_CAMERA_LOOK_AT);
        for (int i = 0; i < 60; i++) menu.updateCam(1 / 60f);
        assertTrue(menu.isCameraFinishedMoving);
        assertEquals(1, calls[0]);
    }
}
