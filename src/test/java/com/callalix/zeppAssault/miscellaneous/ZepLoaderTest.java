/*
 * Loads zeppelin property files by type name. It checks both the values read from a valid file and
 * the exception messages for invalid ones.
 */
package com.callalix.zeppAssault.miscellaneous;

import com.badlogic.gdx.assets.AssetManager;
import com.callalix.zeppAssault.Harness;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ZepLoaderTest {
    @BeforeAll
    static void backend() {
        Harness.start();
    }

    /**
     * Runs a load that is expected to fail and returns its message, so each test can match the
     * text of the refusal.
     */
    private static String refusal(String type) {
        return assertThrows(RuntimeException.class, () -> ZepLoader.load(new AssetManager(), type, ZepContainer.ZepStrength.Normal)).getMessage();
    }

    @Test
    void readsAPropertyFileAndRefusesABadOneWithItsMessage() {
        ZepContainer gunship = ZepLoader.load(new AssetManager(), "gunship", ZepContainer.ZepStrength.Normal);
        assertTrue(gunship.canShoot);
        assertNotNull(gunship.gun);
        // A delta of 0 requires the exact value read from the file.
        assertEquals(25, gunship.gunDamage, 0);
        assertEquals(4, gunship.fromLvl);
        assertEquals(1.5f, gunship.spawnChance, 0);

        // The file loaded as "misnamed" declares the name other, and the message quotes both
        // names.
        assertEquals("Error in .prp file: Name \"misnamed\" does not match the actual name \"other\"", refusal("misnamed"));
    }

    @Test
    void refusesAMissingSpeedBombsWithoutAnAmountAndAnUnsetFromLvl() {
        // Matched by substring, so only the stated reason is pinned down.
        assertTrue(refusal("nospeed").contains("speed is not set"));
        assertTrue(refusal("bomber").contains("can drop bombs but amountOfBombs is 0"));
        assertTrue(refusal("nolevel").contains("fromLvl not set"));
    }
}
