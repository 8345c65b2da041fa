/*
 * Places three balloons at set distances from a blast point. It checks that bombs and missiles
 * hurt by distance, capped at their full damage, and explode only once. It also checks that bombs
 * fall under gravity with drag that grows with the square of the speed, and that a glide bomb can
 * dive.
 */
package com.callalix.zeppAssault.sprites;

import com.badlogic.gdx.math.Vector3;
import com.callalix.zeppAssault.Harness;
import com.callalix.zeppAssault.states.PlayState;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class BombAndMissileTest {
    private static final float DT = 1 / 60f;
    private PlayState play;
    /**
     * Passed to explode as the zeppelins that can be hit.
     */
    private ArrayList<Zeppelin> near;
    /** Balloons are 5 units wide: one around the blast, one 0.5 and one 10 from it. */
    private Zeppelin inside, close, far;

    @BeforeEach
    void battle() {
        play = Harness.startBattle(Harness.newGame());
        inside = Harness.placeZeppelin(play, "balloonNormal", 0, 30, 0);
        // A centre 3 from the blast, with a half-width of 2.5, puts the near face 0.5 away.
        close = Harness.placeZeppelin(play, "balloonNormal", 0, 30, 2.5f + 0.5f);
        // A centre at -12.5 puts its nearest face 10 away.
        far = Harness.placeZeppelin(play, "balloonNormal", 0, 30, -2.5f - 10);
        near = new ArrayList<>(List.of(inside, close, far));
        for (Zeppelin zeppelin : near) {
            zeppelin.isVisible = true;
            // Made visible and given 1000 health, so the damage can be read straight off the
            // health.
            zeppelin.health = 1000;
        }
    }

    @Test
    void aBombHurtsByDistanceCappedAtItsDamageAndExplodesOnce() {
        Bomb bomb = new Bomb(play, new Vector3(0, 30, 0), new Vector3());
        bomb.explode(near, play.antiAirs, play.eightyEight, DT);
        // The second call must deal no further damage.
        bomb.explode(near, play.antiAirs, play.eightyEight, DT);

        // Inside the box the damage is 190/1.5. At 0.5 the formula gives 190/(1.5·0.5) ≈ 253,
        // above the cap, so 190 is taken. At 10 it is 190/15.
        assertEquals(1000 - 190 / 1.5f, inside.health, 1e-3);
        assertEquals(1000 - 190, close.health, 1e-3);
        assertEquals(1000 - 190 / 15f, far.health, 1e-3);
        // The gun is hurt by the same formula, using the distance to its bullet spawn position.
        float toGun = new Vector3(0, 30, 0).dst(play.eightyEight.bulletSpawnPosition);
        assertEquals(190 / (1.5f * toGun), play.eightyEight.startHealth - play.eightyEight.health, 1e-3);
    }

    @Test
    void bombsFallAndSlowDownByTheFrameTimeAndAGlideBombCanDiveStraightDown() {
        Bomb bomb = new Bomb(play, new Vector3(0, 30, 0), new Vector3(0, 0, 200));
        bomb.update(DT);
        // After one frame of 1/60 s, the vertical speed is -9.80665/60 ≈ -0.163. The z speed loses
        // cw·200² per second, times the frame time.
        assertEquals(-9.80665f * DT, bomb.speed.y, 1e-4);
        assertEquals(200 - 200 * 200 * Bomb.BombType.Bomb.cw * DT, bomb.speed.z, 1e-3);

        HS293 glideBomb = new HS293(play, new Vector3(0, 30, 0), new Vector3(0, 0, -2), new Vector3(0, -1, 0));
        glideBomb.update(DT);
        // Diving at speed 2, drag of cw·2² opposes gravity's pull, so the downward speed grows
        // more slowly than under gravity alone.
        assertEquals(-2 - (9.80665f - 2 * 2 * Bomb.BombType.HS293.cw) * DT, glideBomb.speed.y, 1e-4);
    }

    @Test
    void aMissileHurtsByDistanceCappedAtItsDamageAndExplodesOnce() {
        Missile missile = new Missile(play, play, new Vector3(0, 30, 0), inside);
        missile.explode(near, DT);
        missile.explode(near, DT);

        float damage = Missile.MissileType.Feuerlilie.damage;
        // The missile uses the same distance rule and cap, with its own type's damage.
        assertEquals(1000 - damage / 1.5f, inside.health, 1e-3);
        assertEquals(1000 - damage, close.health, 1e-3);
        assertEquals(1000 - damage / 15f, far.health, 1e-3);
    }
}
