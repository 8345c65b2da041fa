/*
 * Checks that when the platform reports French and there is no internal French language file, the
 * string table still gives the English texts, including the cached money label.
 */
package com.callalix.zeppAssault;

import com.badlogic.gdx.Gdx;
import com.callalix.zeppAssault.miscellaneous.ZeppAssault;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class LanguageTest {
    @Test
    void stringsFallBackToEnglishWhenTheSystemLanguageHasNoFile() {
        Harness.newGame();
        assertEquals("French", Harness.platform.getLanguage());
        assertFalse(Gdx.files.internal("language/French.lan").exists());
        assertEquals("Play", ZeppAssault.getString(0));
        assertEquals("Upgrades", ZeppAssault.getString(1));
        assertEquals("Money: ", ZeppAssault.strMoney);
        // Index 5 must be exactly one space, not an empty string.
        assertEquals(" ", ZeppAssault.getString(5));
    }
}
