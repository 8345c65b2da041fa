/*
 * Renders GUI elements with a real sprite batch. A button rendered with a progress overlay and
 * then with a strike-through must leave its strike-through renderer on the batch's projection. A
 * text view must accept a font scale before any text is set.
 */
package com.callalix.zeppAssault.miscellaneous.gui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.callalix.zeppAssault.Harness;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Field;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;

class GuiRenderTest {
    @BeforeAll
    static void backend() {
        Harness.start();
    }

    @Test
    void aStrikeThroughDrawnAfterTheProgressOverlayUsesTheBatchProjection() throws ReflectiveOperationException {
        Button button = new Button(Color.RED, 100, 100, 200, 50);
        SpriteBatch batch = new SpriteBatch();
        // A custom projection, so a renderer that kept a different matrix shows up in the
        // comparison.
        batch.getProjectionMatrix().setToOrtho2D(0, 0, 960, 540);
        button.setPercent(0.5f);
        batch.begin();
        // The first render, at 50 percent, draws the overlay; the second also draws the
        // strike-through.
        button.render(batch);
        button.setDrawStrikeThrough(true);
        button.render(batch);
        batch.end();

        // The renderer is a private field, so reflection reads it to compare the matrices.
        Field strikeThrough = Button.class.getDeclaredField("strikeThrough");
        strikeThrough.setAccessible(true);
        assertArrayEquals(batch.getProjectionMatrix().val, ((ShapeRenderer) strikeThrough.get(button)).getProjectionMatrix().val);
    }

    @Test
    void aTextViewTakesAFontScaleBeforeItsText() {
        assertDoesNotThrow(() -> new TextView(Color.BLACK, 0, 0, 100, 50).setFontScale(0.5f));
    }
}
