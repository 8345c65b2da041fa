/*
 * Checks start-up: after a few frames the menu is on top with trees in its landscape, five
 * zeppelin containers are loaded, and strings resolve. It also checks that the landscape draws
 * trees according to the camera frustum, so turning the view changes how many instances reach the
 * batch.
 */
package com.callalix.zeppAssault;

import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.callalix.zeppAssault.miscellaneous.ZeppAssault;
import com.callalix.zeppAssault.states.MenuState;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.atLeast;
import static org.mockito.Mockito.clearInvocations;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;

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

    @Test
    void theTreesDrawnFollowTheCamera() {
        Harness.newGame();
        // The mock records render calls without drawing, so the test can count the instances
        // passed to it.
        ModelBatch batch = mock(ModelBatch.class);
        PerspectiveCamera cam = new PerspectiveCamera(67, 1920, 1080);
        cam.far = 1500;
        cam.position.set(45, 100, -185);
        // With z as up, the camera looks along +y from 100 units high.
        cam.up.set(0, 0, 1);
        cam.direction.set(0, 1, 0);
        cam.update();
        ZeppAssault.landscape.render(batch, new Environment(), cam.frustum);
        // Looking along +y, exactly one instance is inside the frustum.
        verify(batch, times(1)).render(any(ModelInstance.class), any(Environment.class));

        // Drops the counts from the first render so that the second check sees only the new view.
        clearInvocations(batch);
        cam.direction.set(0, -1, 0);
        cam.update();
        ZeppAssault.landscape.render(batch, new Environment(), cam.frustum);
        // Turning to -y brings at least two instances into view, so the drawn set follows the
        // frustum and is not fixed.
        verify(batch, atLeast(2)).render(any(ModelInstance.class), any(Environment.class));
    }
}
