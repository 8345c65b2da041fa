/*
 * Covers touch handling for GUI elements and groups. A touch counts when it falls inside an
 * element's box, edges included, and only while the element is visible and enabled. A group passes
 * a touch to its first hit element in insertion order, and the group's visible and enabled states
 * govern its children.
 */
package com.callalix.zeppAssault.miscellaneous.gui;

import com.badlogic.gdx.graphics.Color;
import com.callalix.zeppAssault.Harness;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Touches come in screen coordinates, y down from the top of the 1080 pixel high screen. */
class TouchTest {
    @BeforeAll
    static void backend() {
        Harness.start();
    }

    @Test
    void anElementTakesTouchesOnItsEdgesOnlyWhileVisibleAndEnabled() {
        Button button = new Button(Color.RED, 100, 100, 200, 50);
        // With y at 100 and height 50, the button spans screen y 930 to 980 (1080 - 100 and 1080 -
        // 150). So (100, 980) is its bottom-left corner.
        assertTrue(button.performTouch(100, 980));
        assertTrue(button.performTouch(300, 930));
        // x 301 is one past the right edge at 300, and y 981 is one below the bottom.
        assertFalse(button.performTouch(301, 950));
        assertFalse(button.performTouch(150, 981));

        button.setVisible(false);
        assertFalse(button.performTouch(150, 950));
        button.setVisible(true);
        button.setEnabled(false);
        assertFalse(button.performTouch(150, 950));

        // A plain View takes no touches, even over the full screen.
        assertFalse(new View(Color.RED, 0, 0, 1920, 1080).performTouch(10, 10));
    }

    @Test
    void aGroupPassesATouchToItsFirstHitElementOnlyWhileVisibleAndEnabled() {
        List<String> touched = new ArrayList<>();
        Button first = new Button(Color.RED, 0, 0, 100, 100);
        first.setTouchAction((me, x, y) -> touched.add("first"));
        Button second = new Button(Color.RED, 50, 50, 100, 100);
        second.setTouchAction((me, x, y) -> touched.add("second"));
        ViewGroup group = new ViewGroup();
        group.addUIElement(first);
        group.addUIElement(second);

        // This maps to (75, 75), inside both buttons; only the first one added is called.
        assertTrue(group.performTouch(75, 1005));
        assertEquals(List.of("first"), touched);
        // This maps to (140, 140), inside only the second button.
        assertTrue(group.performTouch(140, 940));
        assertEquals(List.of("first", "second"), touched);

        group.setVisible(false);
        assertFalse(group.performTouch(75, 1005));
        group.setVisible(true);
        group.setEnabled(false);
        assertFalse(group.performTouch(75, 1005));
        Button late = new Button(Color.RED, 0, 0, 10, 10);
        // An element added while the group is disabled arrives disabled as well.
        group.addUIElement(late);
        assertFalse(late.isEnabled());

        group.setEnabled(true);
        // The children were visible, so toggling hides them, and the group finds no hit even
        // though it is visible and enabled.
        group.toggleVisibilityOfChildren();
        assertFalse(group.performTouch(75, 1005));
        assertEquals(2, touched.size());
    }
}
