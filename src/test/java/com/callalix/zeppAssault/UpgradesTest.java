/*
 * Walks the upgrades screen with screen-coordinate touches. It opens the screen from the menu,
 * buys an accuracy upgrade for the 88, moves to the Ostwind and unlocks it, steps back past the
 * first type so it wraps to the last, and closes to the menu. Each purchase is checked in the
 * money, in the changed shell or type value, and in the saved settings.
 */
package com.callalix.zeppAssault;

import com.badlogic.gdx.math.Vector3;
import com.callalix.zeppAssault.miscellaneous.Constants;
import com.callalix.zeppAssault.miscellaneous.ZeppAssault;
import com.callalix.zeppAssault.sprites.AntiAir.AntiAirType;
import com.callalix.zeppAssault.sprites.Shell;
import com.callalix.zeppAssault.states.MenuState;
import com.callalix.zeppAssault.states.UpgradeState;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class UpgradesTest {
    /**
     * Shared with settleAt, which waits on the upgrade state's camera.
     */
    private ZeppAssault game;
    private UpgradeState upgrades;

    /** Renders until the camera stands at the given upgrade view and the buttons show. */
    private void settleAt(int view) {
        // Each view sits 15 units further along x than the 88 camera spawn. For example, view 2 is
        // the spawn plus (30, 0, 0).
        Vector3 camera = Constants.Camera.UPGRADE_EIGHTYEIGHT_CAMERA_SPAWN.cpy().add(15 * view, 0, 0);
        Harness.renderUntil(game, 120, () -> upgrades.cam.position.epsilonEquals(camera, 1e-3f));
        // One more render after the camera arrives, because the wait ends on the very frame of
        // arrival.
        game.render();
    }

    @Test
    void theUpgradesScreenSpendsMoneyOnUpgradesAndUnlocksAndWrapsThroughTheTypes() {
        game = Harness.newGame();
        ZeppAssault.setMoney(10);
        // This menu touch opens the upgrades; the next render makes that state the top.
        Harness.touch(game, 600, 780);
        game.render();
        upgrades = (UpgradeState) Harness.top(game);
        settleAt(0);

        float margin = Shell.ShellType.EightEight.expAltMargin;
        Harness.touch(game, 700, 725); // 88: accuracy
        assertEquals(9, ZeppAssault.getMoney());
        // The upgrade cost 1 and scales expAltMargin by 0.87. The saved level goes from 1 to 2.
        assertEquals(margin * 0.87f, Shell.ShellType.EightEight.expAltMargin, 1e-5);
        assertEquals(2, Harness.platform.getSetting("eightyeight_acc", 1));
        assertEquals(9, Harness.platform.getSetting("money", -1));

        Harness.touch(game, 1835, 600); // next: the locked Ostwind, drawn black
        settleAt(1);
        assertTrue(upgrades.ostwind.isDisplayingAsLocked);
        Harness.touch(game, 900, 350); // unlock
        assertTrue(AntiAirType.Ostwind.isUnlocked);
        assertFalse(upgrades.ostwind.isDisplayingAsLocked);
        // Unlocking cost 5, taking money from 9 to 4.
        assertEquals(4, ZeppAssault.getMoney());
        assertTrue(Harness.platform.getSetting("ostwind_unlock", false));

        Harness.touch(game, 85, 600); // previous: back to the 88
        settleAt(0);
        // Pressing previous again at view 0 wraps to the view of the last type.
        Harness.touch(game, 85, 600); // previous wraps to the last type
        settleAt(AntiAirType.values().length - 1);

        Harness.touch(game, 110, 110); // close
        Harness.renderUntil(game, 120, () -> Harness.top(game) instanceof MenuState);
    }
}
