/*
 * Checks one aim-and-fire round in a battle. A touch sets the crosshair and the EightyEight takes
 * it as its target. Its shells kill a one-health balloon for one unit of money, and a zeppelin
 * moved far down negative z is removed as escaped at the cost of one life.
 */
package com.callalix.zeppAssault;

import com.badlogic.gdx.math.Vector3;
import com.callalix.zeppAssault.miscellaneous.ZeppAssault;
import com.callalix.zeppAssault.sprites.Zeppelin;
import com.callalix.zeppAssault.states.PlayState;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AimAndFireTest {

    @Test
    void aTouchAimsThe88WhoseShellsBringAZeppelinDownWhileAnEscapeCostsALife() {
        ZeppAssault game = Harness.newGame();
        PlayState play = Harness.startBattle(game);
        Zeppelin target = Harness.placeZeppelin(play, "balloonNormal", -1.5f, 20, -25);
        target.health = 1;
        Zeppelin escaping = Harness.placeZeppelin(play, "zeppelinNormal", -1.5f, 40, 30);
        game.render();

        Vector3 screen = play.cam.project(new Vector3(0, 20, -25));
        // project returns y measured up from the bottom, while touches are measured down from the
        // top, so the height is flipped with 1080 - y.
        Harness.touch(game, Math.round(screen.x), Math.round(1080 - screen.y));
        assertEquals(0, play.targetVector.x, 1e-3);
        assertEquals(20, play.targetVector.y, 0.1);
        assertEquals(-25, play.targetVector.z, 0.1);
        assertEquals(Math.round(screen.x), play.targetPos.x, 1e-3);
        assertTrue(play.eightyEight.target.epsilonEquals(play.targetVector, 1e-3f));

        // Waits first for a shell to exist and then for the target to die, so each stage has its
        // own bound.
        Harness.renderUntil(game, 600, () -> !play.shells.isEmpty());
        Harness.renderUntil(game, 300, () -> target.isDead);
        assertEquals(1, play.money, 0);
        assertEquals(5, play.lives);

        // At z -600 the zeppelin counts as escaped, not crashing, so isCrashing stays false and
        // lives fall from 5 to 4.
        escaping.model.transform.setToTranslation(-1.5f, 40, -600);
        escaping.calculateBoundingBox();
        Harness.frames(game, 3);
        assertTrue(escaping.isDead);
        assertFalse(escaping.isCrashing);
        assertEquals(4, play.lives);
    }
}
