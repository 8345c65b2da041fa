/*
 * Drives a battle through a pause and a resume. While paused, rendered frames leave the play clock
 * and a zeppelin's position unchanged, and the spawner stops adding zeppelins. After the resume,
 * both the clock and spawning go on. Showing an ad pauses the play state, and closing the ad
 * resumes it.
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

class PauseResumeTest {
    @Test
    void pauseFreezesTheBattleAndStopsSpawningUntilResume() throws InterruptedException {
        ZeppAssault game = Harness.newGame();
        PlayState play = Harness.startBattle(game);
        Harness.waitFor(5000, () -> !play.zeppelins.isEmpty());
        Zeppelin zeppelin = play.zeppelins.get(0);

        game.pause();
        double time = play.passedTime;
        // Copied so that the later comparison checks two values; comparing the vector to itself
        // would always pass.
        Vector3 position = zeppelin.position.cpy();
        Harness.frames(game, 30);
        assertEquals(time, play.passedTime);
        assertEquals(position, zeppelin.position);
        // The spawner sleeps at most 5 s between zeppelins and then sees the pause.
        Thread.sleep(5500);
        // Sampled only after the spawner has had time to see the pause, then compared again half a
        // second later.
        int spawned = play.amountOfSpawnedZepps;
        Thread.sleep(500);
        assertEquals(spawned, play.amountOfSpawnedZepps);

        game.resume();
        // Waits at most one second for a new spawn, which shows the spawner wakes soon after the
        // resume.
        Harness.waitFor(1000, () -> play.amountOfSpawnedZepps > spawned);
        Harness.frames(game, 10);
        assertTrue(play.passedTime > time);

        game.onAdShow();
        assertTrue(play.isPaused);
        Harness.platform.displayAd(); // the blank ad closes at once and resumes the game
        assertFalse(play.isPaused);
    }
}
