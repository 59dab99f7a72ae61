/*
 * Checks that a key with no message comes back wrapped in "!!!", with or without arguments or a
 * bundle. It also checks that an apostrophe survives formatting with an argument.
 */
package org.talend.license.gui.i18n;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ListResourceBundle;
import java.util.ResourceBundle;

import org.junit.jupiter.api.Test;

class MessagesTest {

    @Test
    void aMissingKeyIsShownMarked() {
        assertEquals("!!!no.such.key!!!", Messages.getString("no.such.key"));
        assertEquals("!!!no.such.key!!!", Messages.getString("no.such.key", "argument"));
        assertEquals("!!!key!!!", MessagesCore.getString("key", null, (ResourceBundle) null));
    }

    @Test
    void anApostropheStaysInAPatternWithAnArgument() {
        ResourceBundle bundle = new ListResourceBundle() {

            @Override
            protected Object[][] getContents() {
                return new Object[][] { { "pattern", "don't {0}" } };
            }
        };
        // Plain MessageFormat would read the apostrophe as a quote and drop it; the result must
        // keep it.
        assertEquals("don't stop", MessagesCore.getString("pattern", bundle, "stop"));
        // Uses the real bundle, with 60 as the argument.
        assertEquals("The personal access token is invalid or has expired. Create a new one; it is valid for 60 days.",
                Messages.getString("LoginLicensePage.invalidPAT.message", 60));
    }
}
