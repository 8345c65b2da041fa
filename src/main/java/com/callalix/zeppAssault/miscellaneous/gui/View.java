/*
 * A plain filled rectangle widget. It never reports a touch, so `performTouch` always returns
 * false for it.
 */
package com.callalix.zeppAssault.miscellaneous.gui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;

public class View extends UIElement {
    public Color color;
    protected ShapeRenderer renderer;
    protected boolean isMatrixSet = false;

    /**
     * Draws a solid filled rectangle at the element's bounds. The colour is handed to the shape
     * renderer once, at construction.
     */
    public View(Color color, float x, float y, float width, float height) {
        super(x, y, width, height);
        renderer = new ShapeRenderer();
        this.color = color;
        renderer.setColor(color);
    }

    /**
     * Overriding this turns `performTouch` into a no-op, so touches pass to later elements in a
     * group.
     */
    @Override
    public boolean isTouched(int screenX, int screenY) {
        return false;
    }

    @Override
    public void dispose() {
        if (renderer != null)
            renderer.dispose();
    }

    @Override
    public void render(SpriteBatch batch) {
        if (!isVisible)
            return;

        batch.end();

        // Alpha blending is enabled so colours with alpha below 1 let underlying content show
        // through.
        Gdx.gl.glEnable(GL20.GL_BLEND);
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);

        // The projection is copied once, on the first render. Later batch projection changes do
        // not reach the renderer.
        if (!isMatrixSet) {
            renderer.setProjectionMatrix(batch.getProjectionMatrix());
            isMatrixSet = true;
        }

        renderer.begin(ShapeRenderer.ShapeType.Filled);
        renderer.rect(position.x, position.y, size.x, size.y);
        renderer.end();

        batch.begin();
    }
}
