/*
 * Starts battles and checks spawning. The camera begins at the game spawn position. The first
 * zeppelin is a level-0 type that moves towards negative z within a height band. Across repeated
 * battles at level 10, the first zeppelin is still a level-0 type. A balloon spawned while another
 * zeppelin is present starts thirty units further out.
 */
package com.callalix.zeppAssault;

import com.callalix.zeppAssault.miscellaneous.Constants;
import com.callalix.zeppAssault.miscellaneous.ZeppAssault;
import com.callalix.zeppAssault.states.PlayState;
import com.callalix.zeppAssault.sprites.Zeppelin;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PlayTest {
    @Test
    void playFliesTheCameraInAndSpawnsZeppelinsThatFlyTowardsTheGun() throws InterruptedException {
        ZeppAssault game = Harness.newGame();
        ZeppAssault.setLevel(0);
        PlayState play = Harness.startBattle(game);

        assertEquals(Constants.Camera.GAME_CAMERA_SPAWN, play.cam.position);
        Harness.waitFor(5000, () -> !play.zeppelins.isEmpty());
        Zeppelin zeppelin = play.zeppelins.get(0);
        assertEquals(0, zeppelin.container.fromLvl);
        float z = zeppelin.position.z;
        Harness.frames(game, 60);
        assertTrue(zeppelin.position.z < z - 1, "flies towards negative z");
        // Allows heights from 18 to 63; the upper bound is written as 60 plus a margin of 3.
        assertTrue(zeppelin.position.y >= 18 && zeppelin.position.y <= 60 + 3);
    }

    @Test
    void theSpawnerOnlyDrawsTypesWhoseFromLvlIsReached() throws InterruptedException {
        ZeppAssault game = Harness.newGame();
        // Level 10 allows every type, but a type also waits for fromLvl zeppelins to have spawned,
        // so the first one of a game is always a type from level 0.
        ZeppAssault.setLevel(10);
        for (int i = 0; i < 8; i++) {
            PlayState play = Harness.startBattle(game);
            Harness.waitFor(5000, () -> !play.zeppelins.isEmpty());
            assertEquals(0, play.zeppelins.get(0).container.fromLvl);
            // Leaves by the back action and renders at most 200 frames until PlayState is no
            // longer on top, so the next loop builds a fresh battle.
            game.onBackPressed();
            Harness.renderUntil(game, 200, () -> !(Harness.top(game) instanceof PlayState));
            // Set again before each new battle so that every pass runs at level 10, whatever the
            // previous battle left behind.
            ZeppAssault.setLevel(10);
        }
    }

    @Test
    void aBalloonSpawnedBesideOtherZeppelinsStartsThirtyFurtherAlong() {
        PlayState play = Harness.startBattle(Harness.newGame());
        Harness.placeZeppelin(play, "zeppelinNormal", -1.5f, 30, -100);
        // The balloon is built while a zeppelin stands at z -100, so its spawn range is shifted.
        Zeppelin balloon = Zeppelin.getZeppelin(ZeppAssault.getZeppelinContainers().get("balloonNormal"), play, play);
        float depth = balloon.boundingBox.getDepth();
        // The expected range is 31..50, plus 30, plus one and a half depths. For example, with a
        // depth of 2 it would be 64..83.
        assertTrue(balloon.position.z >= 31 + 30 + 1.5f * depth && balloon.position.z <= 50 + 30 + 1.5f * depth, "z " + balloon.position.z);
    }
}
