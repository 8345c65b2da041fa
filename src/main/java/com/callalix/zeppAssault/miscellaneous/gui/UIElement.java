/*
 * Base for on-screen widgets. It holds the position and size in bottom-left-origin coordinates,
 * the visible and enabled flags, and optional callbacks for per-frame updates, invalidation and
 * touches. `performTouch` hit-tests through `isTouched` and calls the touch callback. Subclasses
 * provide rendering and disposal.
 */
package com.callalix.zeppAssault.miscellaneous.gui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Disposable;

public abstract class UIElement implements Disposable {
    private UpdateAction updateAction;
    private InvalidateAction invalidateAction;
    private TouchAction action;
    protected boolean isVisible = true;
    protected boolean isEnabled = true;

    public Vector2 position;
    public Vector2 size;

    public UIElement(float x, float y, float width, float height) {
        this.position = new Vector2(x, y);
        this.size = new Vector2(width, height);
    }

    public static BitmapFont getDefaultFont() {
        // Each call loads a new BitmapFont, which the caller must dispose.
        return new BitmapFont(Gdx.files.internal("fonts/elite.fnt"));
    }

    public boolean isVisible() {
        return isVisible;
    }

    public void setVisible(boolean visible) {
        isVisible = visible;
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public void setEnabled(boolean enabled) {
        isEnabled = enabled;
    }

    public void setUpdateAction(UpdateAction updateAction) {
        this.updateAction = updateAction;
    }

    /**
     * Does nothing when no update action is set. `delta` is passed through unchanged.
     */
    public void update(float delta) {
        if (updateAction != null)
            updateAction.update(this, delta);
    }

    public boolean isTouched(int screenX, int screenY) {
        if (!isVisible)
            return false;

        // Converts the top-origin screen y into the bottom-origin drawing space. For example, on a
        // 720-high screen a touch at y=700 becomes y=20. Edges count as inside.
        screenY = Gdx.graphics.getHeight() - screenY;

        return isEnabled && isVisible && ((screenX >= position.x && screenX <= position.x + size.x) && (screenY >= position.y && screenY <= position.y + size.y));
    }

    public void setTouchAction(TouchAction action) {
        this.action = action;
    }

    public void setInvalidateAction(InvalidateAction invalidateAction) {
        this.invalidateAction = invalidateAction;
    }

    public void invalidate() {
        if (invalidateAction != null)
            invalidateAction.invalidate(this);
    }

    /**
     * Returns true for a hit even when no touch action is set, so the touch is still consumed.
     */
    public boolean performTouch(int screenX, int screenY) {
        if (isVisible && isEnabled && isTouched(screenX, screenY)) {
            if (action != null)
                action.onTouch(this, screenX, screenY);
            return true;
        }

        return false;
    }

    @Override
    public abstract void dispose();

    public abstract void render(SpriteBatch batch);

    public interface TouchAction {
        void onTouch(UIElement me, int screenX, int screenY);
    }

    public interface UpdateAction {
        void update(UIElement me, float delta);
    }

    public interface InvalidateAction {
        void invalidate(UIElement me);
    }
}
