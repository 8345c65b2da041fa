/*
 * Checks the zeppelins' attacks. Bombs from a zeppelin above the guns destroy a weakened Ostwind
 * and then the EightyEight, which ends the battle with a warning toast. Glide zeppelins release
 * HS293 glide bombs, and gunships fire ZeppelinShell rounds that damage the EightyEight. A
 * gunship's private target field, read by reflection, moves from a destroyed Ostwind to the
 * EightyEight.
 */
package com.callalix.zeppAssault;

import com.callalix.zeppAssault.miscellaneous.ZeppAssault;
import com.callalix.zeppAssault.sprites.AntiAir;
import com.callalix.zeppAssault.sprites.GunZeppelin;
import com.callalix.zeppAssault.sprites.HS293;
import com.callalix.zeppAssault.sprites.Shell;
import com.callalix.zeppAssault.sprites.Zeppelin;
import com.callalix.zeppAssault.states.MenuState;
import com.callalix.zeppAssault.states.PlayState;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Field;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.verify;

class EnemyFireTest {
    /** A battle with an Ostwind bought into slot 0. */
    private static PlayState battleWithAnOstwind(ZeppAssault game) {
        PlayState play = Harness.startBattle(game);
        // Money 50 and a cleared buy cooldown let the Ostwind purchase succeed.
        play.money = 50;
        AntiAir.AntiAirType.Ostwind.timeSinceLastBuy = 100;
        play.addAntiAir(AntiAir.AntiAirType.Ostwind);
        return play;
    }

    @Test
    void bombsDestroyAnAntiAirAndThe88WhichEndsTheGame() {
        ZeppAssault game = Harness.newGame();
        PlayState play = battleWithAnOstwind(game);
        AntiAir ostwind = play.antiAirs[0];
        // One health each, so a single hit destroys them.
        ostwind.health = 1;
        play.eightyEight.health = 1;

        // Held still at height 30 and z -36, between the EightyEight spawn at z -40 and the
        // origin; two bombs are expected within 10 frames.
        Harness.placeZeppelin(play, "zeppelinNormal", -1.5f, 30, -36);
        Harness.renderUntil(game, 10, () -> play.bombs.size() == 2);
        Harness.renderUntil(game, 240, () -> play.antiAirs[0] == null);
        // A destroyed unit frees its slot and lowers the count of anti-airs.
        assertEquals(0, play.getCurrentAmountOfAntiAirs());
        assertTrue(ostwind.health <= 0);
        Harness.renderUntil(game, 5, () -> play.isGameEnded);
        // The loss of the EightyEight ends the battle with this toast.
        verify(Harness.platform).showToast("Watch your EightyEight!", 1);
        Harness.renderUntil(game, 120, () -> Harness.top(game) instanceof MenuState);
    }

    @Test
    void glideBombsAndGunZeppelinsAimAtTheGuns() {
        ZeppAssault game = Harness.newGame();
        PlayState play = Harness.startBattle(game);

        Zeppelin glider = Harness.placeZeppelin(play, "gliderNormal", -1.5f, 30, 40);
        // The timer is set ahead to 30 so that an HS293 appears within 10 frames.
        glider.time = 30;
        Harness.renderUntil(game, 10, () -> play.bombs.stream().anyMatch(b -> b instanceof HS293));

        // Built from its container and added directly, unlike placeZeppelin, so it keeps its spawn
        // position and only its motion along z is stopped.
        Zeppelin gunship = Zeppelin.getZeppelin(ZeppAssault.getZeppelinContainers().get("gunshipNormal"), play, play);
        gunship.speed.z = 0;
        play.addZeppelin(gunship);
        // Allows up to 1500 frames, 25 seconds, for the first gun round, then 600 more for a hit
        // on the EightyEight.
        Harness.renderUntil(game, 1500, () -> play.shells.stream().anyMatch(s -> s.value.type == Shell.ShellType.ZeppelinShell));
        Harness.renderUntil(game, 600, () -> play.eightyEight.health < play.eightyEight.startHealth);
    }

    @Test
    void aGunZeppelinTurnsToThe88OnceItsTargetIsDestroyed() throws ReflectiveOperationException {
        ZeppAssault game = Harness.newGame();
        PlayState play = battleWithAnOstwind(game);
        AntiAir ostwind = play.antiAirs[0];
        Zeppelin gunship = Zeppelin.getZeppelin(ZeppAssault.getZeppelinContainers().get("gunshipNormal"), play, play);
        gunship.speed.z = 0;
        play.addZeppelin(gunship);
        // target is private in GunZeppelin, so it is read by reflection.
        Field target = GunZeppelin.class.getDeclaredField("target");
        target.setAccessible(true);

        Harness.renderUntil(game, 10, () -> get(target, gunship) == ostwind);
        // At zero health the battle removes the Ostwind within the next frames.
        ostwind.health = 0;
        Harness.renderUntil(game, 10, () -> play.antiAirs[0] == null);
        Harness.renderUntil(game, 10, () -> get(target, gunship) == play.eightyEight);
    }

    /**
     * Wraps the checked exception so the lookup can sit inside a BooleanSupplier.
     */
    private static Object get(Field field, Object owner) {
        try {
            return field.get(owner);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
