/*
 * Drives the licence key dialog and the fetch dialog on a started platform, as a user would. The
 * first test types, drops and fetches a key, and checks the status text and the OK button. The
 * second cancels the dialog, and the third fills the fetch dialog's fields one by one against a
 * local licence server that refuses.
 */
package org.talend.license.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.talend.commons.model.TalendObject;

import licenceserver.LicenceServer;

class ConfigObjectDialogTest {

    /**
     * The platform must be running before any dialog opens; start() does nothing on later calls.
     */
    @BeforeAll
    static void platform() throws Exception {
        TestPlatform.start();
    }

    @Test
    void typedDroppedOrFetchedTextUpdatesTheStatusAndARefusedKeyKeepsOkDisabled() throws Exception {
        ConfigObjectDialog dialog = new ConfigObjectDialog(null);
        // Without blocking, open() returns at once, so the test can work on the live shell.
        dialog.setBlockOnOpen(false);
        dialog.open();
        Shell shell = dialog.getShell();
        Control ok = Ui.control(shell, "OK");
        assertNotNull(shell.getImage());
        assertTrue(Ui.texts(shell).contains("Type, paste, load or fetch a licence key."));
        assertFalse(ok.isEnabled());

        // The first StyledText in the shell holds the key.
        StyledText text = Ui.find(shell, StyledText.class, 0);
        text.setText("TYPED-KEY");
        assertEquals("TYPED-KEY", dialog.getlicenseText());
        // A typed key that the check refuses shows the refused status and keeps OK disabled.
        assertTrue(Ui.texts(shell).contains(TalendObject.REFUSED));
        assertFalse(ok.isEnabled());

        File key = File.createTempFile("licence", ".txt");
        Files.writeString(key.toPath(), "DROPPED-KEY\n");
        Ui.drop(text.getParent(), key);
        // The file's trailing newline does not end up in the text.
        assertEquals("DROPPED-KEY", text.getText());

        // No answer is given, so the fetch window the button opens is closed as soon as it shows;
        // its texts start with its title.
        List<String> windows = Ui.answer(() -> Ui.click(Ui.control(shell, "Fetch licence")));
        assertTrue(windows.get(0).startsWith("Fetch licence\nLicence server"), windows.get(0));
        // Closing the fetch window leaves the key as it was.
        assertEquals("DROPPED-KEY", dialog.getlicenseText());
        dialog.close();
    }

    @Test
    void openDialogAnswersFalseAfterCancel() {
        ConfigObjectDialog dialog = new ConfigObjectDialog(null);
        // Starts true, so the assertion proves that openDialog wrote false.
        boolean[] changed = { true };
        Ui.answer(() -> changed[0] = dialog.openDialog(), Ui.press("Cancel"));
        assertFalse(changed[0]);
    }

    @Test
    void theFetchDialogChecksEachFieldThenShowsTheServerRefusal() throws Exception {
        // Port 0 lets the system pick a free port.
        LicenceServer server = LicenceServer.start(0);
        FetchDialog fetch = new FetchDialog(null);
        fetch.setBlockOnOpen(false);
        fetch.open();
        Shell shell = fetch.getShell();
        Runnable ok = () -> Ui.click(Ui.control(shell, "OK"));
        // Field 0 is the user name, 1 the password and 2 the URL; each empty field gets its own
        // message, checked in that order.
        Ui.text(shell, 0).setText("");
        assertTrue(Ui.answer(ok).get(0).contains("The user name is empty."));
        Ui.text(shell, 0).setText("me");
        assertTrue(Ui.answer(ok).get(0).contains("The password is empty."));
        Ui.text(shell, 1).setText("pw");
        Ui.text(shell, 2).setText("");
        assertTrue(Ui.answer(ok).get(0).contains("The URL is empty."));
        Ui.text(shell, 2).setText("http://localhost:" + server.port() + "/licence");
        String refusal = Ui.answer(ok).get(0);
        assertTrue(refusal.contains(LicenceServer.REFUSAL), refusal);
        // A refused fetch leaves no result.
        assertNull(fetch.getResultString());
        fetch.close();
        server.stop();
    }
}
