/*
 * Checks the artillery support button. It does nothing during its cooldown, and once
 * timeSinceArtySupport is past it, a touch resets the timer and exactly 70 ArtySupport shells
 * arrive. The shells are added by work on another thread, so the test waits in real time instead
 * of rendering.
 */
package com.callalix.zeppAssault;

import com.callalix.zeppAssault.miscellaneous.ZeppAssault;
import com.callalix.zeppAssault.sprites.Shell;
import com.callalix.zeppAssault.states.PlayState;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ArtySupportTest {
    private static void touchArtyButton(ZeppAssault game) {
        Harness.touch(game, 85, 995); // the expand button opens the panel
        // The arty button in the opened panel, on the row of the spawn buttons.
        Harness.touch(game, 1395, 935);
    }

    @Test
    void theButtonFiresA70ShellBarrageOnceItsCooldownHasPassed() throws InterruptedException {
        ZeppAssault game = Harness.newGame();
        PlayState play = Harness.startBattle(game);

        touchArtyButton(game);
        Thread.sleep(300);
        assertTrue(play.shells.isEmpty(), "still cooling down");

        // Jumps the timer past the cooldown instead of waiting it out.
        play.timeSinceArtySupport = 121;
        touchArtyButton(game);
        assertTrue(play.timeSinceArtySupport < 1);
        Harness.waitFor(15000, () -> play.shells.size() == 70);
        assertTrue(play.shells.stream().allMatch(s -> s.value.type == Shell.ShellType.ArtySupport));
        // Waits a little longer to check that no shell beyond the 70 follows.
        Thread.sleep(200);
        assertEquals(70, play.shells.size());
    }
}
