package com.callalix.zeppAssault;

import com.callalix.zeppAssault.miscellaneous.ZeppAssault;
import com.callalix.zeppAssault.states.MenuState;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

class StartTest {
    @Test
    void createLoadsTheAssetsAndShowsTheMenu() {
        ZeppAssault game = Harness.newGame();
        Harness.frames(game, 3);

        MenuState menu = assertInstanceOf(MenuState.class, Harness.top(game));
        assertFalse(menu.landscape.currentTrees.isEmpty());
        assertEquals(5, ZeppAssault.getZeppelinContainers().size());
        assertEquals("Play", ZeppAssault.getString(0));
    }
}
