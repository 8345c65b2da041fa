/*
 * Drives three anti-air units directly by calling update at 60 frames a second with a mocked
 * ObjectUpdater, outside the game loop, against a stationary visible zeppelin. Each test reads
 * what the unit hands the updater or does to the target: shell timing for the Ostwind, the
 * launched missile for the Feuerlilie, and health loss plus shader data for the DeathRay. The
 * @BeforeEach method starts a fresh game and battle, so each test gets its own PlayState.
 */
package com.callalix.zeppAssault;

import com.badlogic.gdx.math.Vector3;
import com.callalix.zeppAssault.miscellaneous.Constants;
import com.callalix.zeppAssault.miscellaneous.ZeppAssault;
import com.callalix.zeppAssault.sprites.DeathRay;
import com.callalix.zeppAssault.sprites.Feuerlilie;
import com.callalix.zeppAssault.sprites.Missile;
import com.callalix.zeppAssault.sprites.Ostwind;
import com.callalix.zeppAssault.sprites.Zeppelin;
import com.callalix.zeppAssault.states.PlayState;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.verify;

/** Each anti-air type fights its own way; the units run against a zeppelin held still in view. */
class AntiAirFightTest {
    /**
     * Matches the harness's 60 frames a second, so a frame count divided by 60 gives seconds.
     */
    private static final float DT = 1 / 60f;
    private PlayState play;
    private Zeppelin zeppelin;
    /**
     * Because the updater is mocked, nothing the units produce enters the battle; the tests only
     * observe the calls.
     */
    private final ZeppAssault.ObjectUpdater updater = mock(ZeppAssault.ObjectUpdater.class);

    @BeforeEach
    void battle() {
        play = Harness.startBattle(Harness.newGame());
    }

    private Vector3 slot(int index) {
        // Scales the EightyEight spawn (0, 0, -40) toward the origin: index 0 gives factor 0.85
        // and z -34, index 1 gives 0.67 and z -26.8.
        return Constants.Spawn.EIGHTY_EIGHT_SPAWN.cpy().scl(0.85f - index * 0.18f);
    }

    private void target(float y, float z) {
        zeppelin = Harness.placeZeppelin(play, "zeppelinNormal", -1.5f, y, z);
        // Set visible by hand; these tests never render a frame, so nothing else in them sets it.
        zeppelin.isVisible = true;
    }

    @Test
    void ostwindEmptiesItsEightRoundMagazineThenReloadsForThreeSeconds() {
        target(30, 10);
        Ostwind ostwind = new Ostwind(play, play, slot(0));
        List<Integer> shotFrames = new ArrayList<>();
        int[] frame = {0};
        // Records the frame index of each shell handed over; frame is a one-element array so the
        // lambda can read the loop's current count.
        doAnswer(inv -> shotFrames.add(frame[0])).when(updater).addShell(any());
        for (; frame[0] < 900; frame[0]++) ostwind.update(updater, DT);

        // 900 frames is 15 seconds, enough for one eight-round magazine, the three-second reload
        // and at least one more shot.
        assertTrue(shotFrames.size() >= 9, "shots: " + shotFrames);
        // Shots 0 to 7 form one magazine, each gap under one second.
        for (int i = 1; i < 8; i++) assertTrue(shotFrames.get(i) - shotFrames.get(i - 1) < 60);
        // The gap from shot 7 to shot 8 spans the reload, at least 180 frames.
        assertTrue(shotFrames.get(8) - shotFrames.get(7) >= 3 * 60);
    }

    @Test
    void feuerlilieLaunchesTheMissileFromItsRailAndTheMissileHomesIn() {
        target(30, 20);
        Feuerlilie feuerlilie = new Feuerlilie(play, play, slot(1));
        // No missile may appear in the first 8 seconds, and at least one must appear in the
        // following 10.
        for (int i = 0; i < 8 * 60; i++) feuerlilie.update(updater, DT);
        verify(updater, never()).addMissile(any());
        for (int i = 0; i < 10 * 60; i++) feuerlilie.update(updater, DT);
        ArgumentCaptor<Missile> launched = ArgumentCaptor.forClass(Missile.class);
        verify(updater, atLeastOnce()).addMissile(launched.capture());

        Missile missile = launched.getAllValues().get(0);
        int steps = 0;
        while (missile.update(DT)) assertTrue(++steps < 600);
        missile.explode(play.zeppelins, DT);
        // The blast of 100 reaches the zeppelin divided by 1.5, so about 66.67 health is lost.
        assertEquals(zeppelin.startHealth - 100 / 1.5f, zeppelin.health, 1e-3);
    }

    @Test
    void deathrayBurnsWhereItsRaysCrossAZeppelinAndFeedsTheBeamShader() {
        target(25, 0);
        DeathRay deathRay = new DeathRay(play, play, slot(0));
        for (int i = 0; i < 5 * 60; i++) deathRay.update(updater, DT);
        assertTrue(zeppelin.health < zeppelin.startHealth);

        // Room for 10 targets: two screen coordinates each in points and one angle each in angles.
        float[] points = new float[20];
        float[] angles = new float[10];
        deathRay.addTargetData(play.cam, points, angles);
        assertNotEquals(0, angles[0]);
        // The first point is a normalised screen position with both coordinates strictly between 0
        // and 1, and the second angle stays 0.
        assertTrue(points[0] > 0 && points[0] < 1 && points[1] > 0 && points[1] < 1);
        assertEquals(0, angles[1]);
    }
}
