package com.callalix.zeppAssault.states;

import com.callalix.zeppAssault.Harness;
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
        states.update(1 / 60f);
        PlayState play = assertInstanceOf(PlayState.class, states.peek());
        assertEquals(0, play.passedTime);
        states.update(1 / 60f);
        assertTrue(play.passedTime > 0);
        play.isGameEnded = true;
    }
}
