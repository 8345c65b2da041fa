/*
 * Keeps a list of UI elements and forwards render, update, invalidate, dispose and touch calls to
 * them in insertion order. Group-level visible and enabled flags gate rendering and touch
 * dispatch. `setEnabled` pushes its value to every child, while `isEnabled` recomputes the group
 * flag from the children.
 */
package com.callalix.zeppAssault.miscellaneous.gui;

import com.badlogic.gdx.graphics.g2d.SpriteBatch;

import java.util.ArrayList;

public class ViewGroup {
    public ArrayList<UIElement> elements = new ArrayList<>();
    private boolean isEnabled = true;
    private boolean isVisible = true;

    /**
     * A new element takes the group's current enabled state, overriding whatever it had.
     */
    public void addUIElement(UIElement uiElement) {
        uiElement.setEnabled(isEnabled);
        elements.add(uiElement);
    }

    public void addUIElement(UIElement[] uiElements) {
        for (int i = 0; i < uiElements.length; i++) {
            uiElements[i].setEnabled(isEnabled);
            elements.add(uiElements[i]);
        }
    }

    public void dispose() {
        // Disposes the elements and then empties the list, so the group can be reused.
        elements.forEach(UIElement::dispose);
        elements.clear();
    }

    public boolean isVisible() {
        return isVisible;
    }

    public void setVisible(boolean visible) {
        isVisible = visible;
    }

    public boolean isEnabled() {
        // Recomputes the stored flag as true if any child is enabled. An empty group yields false,
        // and `performTouch` then ignores touches until `setEnabled(true)` is called.
        isEnabled = false;
        for (UIElement uiElement : elements)
            isEnabled |= uiElement.isEnabled();

        return isEnabled;
    }

    public void setEnabled(boolean enabled) {
        isEnabled = enabled;
        elements.forEach(element -> element.setEnabled(enabled));
    }

    public void toggleVisibility() {
        isVisible = !isVisible;
    }

    /**
     * Flips each child separately, so children that differed stay opposite to each other.
     */
    public void toggleVisibilityOfChildren() {
        for (UIElement element : elements)
            element.setVisible(!element.isVisible());
    }

    public boolean performTouch(int screenX, int screenY) {
        // The first element in list order that consumes the touch stops the search, so
        // earlier-added elements win overlapping hits.
        if (isVisible && isEnabled)
            for (UIElement element : elements)
                if (element.performTouch(screenX, screenY))
                    return true;

        return false;
    }

    public void render(SpriteBatch batch) {
        if (!isVisible)
            return;

        // Later elements draw over earlier ones, the reverse of the touch priority above.
        elements.forEach(view -> view.render(batch));
    }

    public void invalidate() {
        elements.forEach(UIElement::invalidate);
    }

    public void update(float delta) {
        elements.forEach(element -> element.update(delta));
    }

    @Override
    public String toString() {
        String str = "ViewGroup {\n";
        for (UIElement element : elements)
            str += "\t" + element.toString() + "\n";
        return str + "}";
    }
}
