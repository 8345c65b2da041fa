/*
 * Checks the ZeppMaths helpers: normalising angles into the range from -π exclusive to π
 * inclusive, comparing vector signs where zero agrees with either sign, and closeness tests that
 * fail when the distance equals the limit.
 */
package com.callalix.zeppAssault.miscellaneous;

import com.badlogic.gdx.math.Vector3;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ZeppMathsTest {
    @Test
    void normAngleMapsIntoMinusPiExclusiveToPiInclusive() {
        assertEquals(-ZeppMaths.PI / 2, ZeppMaths.normAngle(3 * ZeppMaths.PI / 2), 1e-5);
        assertEquals(ZeppMaths.PI / 2, ZeppMaths.normAngle(-3 * ZeppMaths.PI / 2), 1e-5);
        // -π is outside the half-open range, so it maps to +π.
        assertEquals(ZeppMaths.PI, ZeppMaths.normAngle(-ZeppMaths.PI), 1e-5);
        assertEquals(ZeppMaths.PI, ZeppMaths.normAngle((double) ZeppMaths.PI), 1e-5);
        // The 4π is removed, leaving 1. The tolerance is wider because the float sum 1 + 4π loses
        // precision.
        assertEquals(1f, ZeppMaths.normAngle(1f + 4 * ZeppMaths.PI), 1e-4);
    }

    @Test
    void zeroCountsAsEitherSignAndCloseIsStrict() {
        assertTrue(ZeppMaths.isSameSign(new Vector3(0, 1, 0), new Vector3(-3, 1, 0)));
        assertTrue(ZeppMaths.isSameSign(new Vector3(-1, -1, -1), new Vector3(-2, 0, -5)));
        assertFalse(ZeppMaths.isSameSign(new Vector3(1, 1, 1), new Vector3(1, 1, -1)));

        // The points are exactly 5 apart, so a limit of 5 fails: the comparison is strict.
        assertFalse(ZeppMaths.isClose(new Vector3(0, 0, 0), new Vector3(3, 4, 0), 5));
        // A limit of -5.001 still accepts the distance of 5.
        assertTrue(ZeppMaths.isClose(new Vector3(0, 0, 0), new Vector3(3, 4, 0), -5.001f));
        assertFalse(ZeppMaths.isClose(1f, 2f, 1f));
    }
}
