/*
 * Fires pooled shells in a battle and flies each one until update returns false. It checks how
 * each shell type decides when to detonate, and how explosion damage to zeppelins and to the gun
 * depends on distance and on the shell's age.
 */
package com.callalix.zeppAssault.sprites;

import com.badlogic.gdx.math.Vector3;
import com.callalix.zeppAssault.Harness;
import com.callalix.zeppAssault.miscellaneous.pools.ObjectPool;
import com.callalix.zeppAssault.states.PlayState;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ShellTest {
    private static final float DT = 1 / 60f;
    private PlayState play;

    @BeforeEach
    void battle() {
        play = Harness.startBattle(Harness.newGame());
    }

    private Shell fire(Shell.ShellType type, float x, float y, float z, float altitude, Vector3 direction) {
        // Takes a shell from the pool under the type's name and resets it in place.
        Shell shell = ObjectPool.<Shell>getValue(type.name, DT).value;
        // nor() normalises the caller's vector in place, so each caller passes a fresh vector.
        shell.reset(play, null, type, x, y, z, altitude, direction.nor());
        shell.detonationAltitude = altitude;
        return shell;
    }

    private static void fly(Shell shell) {
        // The loop fails if a shell is still flying after 1000 frames, about 16.7 seconds at 60
        // fps.
        int steps = 0;
        while (shell.update(DT)) assertTrue(++steps < 1000);
    }

    @Test
    void eachTypeDetonatesOnItsOwnRule() {
        Shell rising = fire(Shell.ShellType.EightEight, 0, 1, 0, 20, new Vector3(0, 1, 0.2f));
        fly(rising);
        // A rising 88 shell detonates once it is above its altitude, while still climbing.
        assertTrue(rising.position.y > 20 && rising.speed.y > 0);

        Shell flat = fire(Shell.ShellType.EightEight, 0, 1, 0, 50, new Vector3(0, 0.2f, 1));
        fly(flat);
        // Fired shallow towards a height of 50, the shell stops below that height.
        assertTrue(flat.position.y < 50, "ends at the top of its arc");

        Shell falling = fire(Shell.ShellType.ZeppelinShell, 0, 30, 0, 2, new Vector3(0, -1, -1));
        fly(falling);
        // The zeppelin shell, fired downwards, detonates at or below its altitude.
        assertTrue(falling.position.y <= 2);

        Shell arty = fire(Shell.ShellType.ArtySupport, 0, 30, -60, 10, new Vector3(0, 0.1f, 1.2f));
        fly(arty);
        // Fired from z -60, the artillery shell ends past 10 in both z and height.
        assertTrue(arty.position.z > 10 && arty.position.y > 10);
    }

    @Test
    void damageFallsOffWithTheDistanceToTheHullCappedAtTheShellDamage() {
        Shell shell = fire(Shell.ShellType.EightEight, 0, 30, 0, 30, new Vector3(0, 1, 0));
        // Age 1 puts the shell past the muzzle so that it may burst.
        shell.age = 1;
        float[] distances = {-1, 0.3f, 2}; // inside the box, 0.3 and 2 from its face
        // The cap is 50. Inside the box the damage is 50/1.5. At 0.3 the formula gives
        // 50/(1.5·0.3) ≈ 111, so the cap of 50 applies. At 2 it is 50/3.
        float[] expected = {50 / 1.5f, 50, 50 / 3f};
        for (int i = 0; i < distances.length; i++) {
            // A new balloon each round, so earlier damage does not carry over.
            Zeppelin balloon = Harness.placeZeppelin(play, "balloonNormal", 0, 30, 0);
            balloon.isVisible = true;
            float health = balloon.health;
            shell.reset(play, null, Shell.ShellType.EightEight, 0, 30, balloon.boundingBox.max.z + distances[i], 30, new Vector3(0, 1, 0));
            shell.age = 1;
            shell.explode(new ArrayList<>(List.of(balloon)), play.antiAirs, play.eightyEight, DT);
            assertEquals(expected[i], health - balloon.health, 1e-3);
        }
        // None of the 88 shell blasts touched the gun.
        assertEquals(play.eightyEight.startHealth, play.eightyEight.health);

        Zeppelin early = Harness.placeZeppelin(play, "balloonNormal", 0, 30, 0);
        early.isVisible = true;
        Shell young = fire(Shell.ShellType.EightEight, 0, 30, 0, 30, new Vector3(0, 1, 0));
        // A freshly fired shell has age 0, and its explosion deals nothing.
        young.explode(new ArrayList<>(List.of(early)), play.antiAirs, play.eightyEight, DT);
        assertEquals(early.startHealth, early.health, "no burst right at the muzzle");

        // The shell is 2 units along z from the point (0, 1.31, -42.43). The gun is hurt by 40/3,
        // which is 40 over 1.5 times a distance of 2.
        Shell enemy = fire(Shell.ShellType.ZeppelinShell, 0, 1.31f, -42.43f + 2, 2, new Vector3(0, -1, 0));
        enemy.age = 1;
        enemy.explode(new ArrayList<>(), play.antiAirs, play.eightyEight, DT);
        assertEquals(40 / 3f, play.eightyEight.startHealth - play.eightyEight.health, 1e-3);
    }
}
