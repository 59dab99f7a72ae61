/*
 * Tests the local licence paths of the login page: a dropped key file, a key stored in the
 * configuration area, the migration token and the naming of saved connections. The TalendObject
 * stub refuses every key, so any non-empty key ends with TalendObject.REFUSED in the message area
 * and a disabled Finish button. A test can write files and then call page() again to see how a
 * fresh dialog reads them at start. The AfterEach deletes the stored licence and config.ini so
 * that tests don't see each other's files.
 */
package org.talend.license.gui.ui.v2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.talend.commons.model.TalendObject;
import org.talend.configurator.common.utils.Utils;
import org.talend.license.gui.TestPlatform;
import org.talend.license.gui.Ui;
import org.talend.license.gui.object.ConnectionBean;

class LocalLicenceTest {

    LoginLicenseDialogV2 dialog;

    @BeforeAll
    static void platform() throws Exception {
        TestPlatform.start();
    }

    @AfterEach
    void close() throws Exception {
        dialog.close();
        // deleteIfExists, because most tests never write one or both of these files.
        Files.deleteIfExists(Utils.getObjectFile().toPath());
        Files.deleteIfExists(Utils.getConfigFile().toPath());
    }

    LoginLicensePage page() {
        // Closing the earlier dialog lets a test reopen the page after writing files, so that the
        // stored files are read again.
        if (dialog != null) {
            dialog.close();
        }
        dialog = ApplicationTest.openDialog(false);
        return (LoginLicensePage) dialog.getCurrentPage();
    }

    static StyledText message(LoginLicensePage page) {
        // The message is taken to be the first child of navigateArea. The cast fails if that
        // layout changes.
        return (StyledText) page.navigateArea.getChildren()[0];
    }

    @Test
    void aDroppedFileIsRefusedInTheMessageAreaAndAnEmptyOneNeedsALicence() throws Exception {
        LoginLicensePage page = page();
        File key = File.createTempFile("licence", ".txt");
        Files.writeString(key.toPath(), "SOME-KEY\nsecond line\n");
        Ui.drop(page, key);
        // Only the file's first line becomes the key; "second line" is dropped.
        assertEquals("SOME-KEY", page.licenseString);
        assertEquals(TalendObject.REFUSED, message(page).getText());
        StyleRange range = message(page).getStyleRanges()[0];
        // One style range covers the whole refusal text, in WHITE_COLOR.
        assertEquals(LoginLicenseDialogV2.WHITE_COLOR, range.foreground);
        assertEquals(TalendObject.REFUSED.length(), range.length);
        assertFalse(page.finishButton.isEnabled());

        Files.writeString(key.toPath(), "");
        Ui.drop(page, key);
        // An empty file has no first line, so readLine gives null and the page asks for a licence
        // instead of refusing a key.
        assertEquals("A licence is needed.", message(page).getText());
        assertFalse(page.finishButton.isEnabled());
    }

    @Test
    void aStoredLicenceIsCheckedAtStartAndNoneShowsNoMessage() throws Exception {
        LoginLicensePage page = page();
        assertEquals("", page.licenseString);
        assertEquals("", message(page).getText());

        Files.writeString(Utils.getObjectFile().toPath(), "STORED-KEY\n");
        page = page();
        assertEquals("STORED-KEY", page.licenseString);
        assertEquals(TalendObject.REFUSED, message(page).getText());
        assertFalse(page.finishButton.isEnabled());
    }

    @Test
    void theMigrationTokenNeedsALicenceAndAStoredTokenIsShownRefused() throws Exception {
        // The force_import_unsupported_job entry of config.ini holds the stored token, which the
        // prompt shows under its question.
        Files.writeString(Utils.getConfigFile().toPath(), "force_import_unsupported_job=stored-token\n");
        LoginLicensePage page = page();
        assertFalse(page.expiredTokenLabel.isVisible());
        // One-element arrays carry values out of the lambda, whose captured locals must be
        // effectively final. okEnabled starts as true, so the assert fails if the answer never
        // ran.
        String[] empty = new String[1];
        boolean[] okEnabled = { true };
        List<String> windows = Ui.answer(() -> Ui.click(page.migrationToken), shell -> {
            Text token = Ui.text(shell, 0);
            // A blank token counts as empty: the error text appears and OK is disabled until real
            // text is typed.
            token.setText(" ");
            empty[0] = Ui.texts(shell);
            okEnabled[0] = Ui.control(shell, "OK").isEnabled();
            token.setText("new-token");
            Ui.click(Ui.control(shell, "OK"));
        });
        assertTrue(windows.get(0).contains("Enter the migration token:\nstored-token"), windows.get(0));
        assertTrue(empty[0].contains("The migration token is empty."), empty[0]);
        assertFalse(okEnabled[0]);
        // The new token is refused because no licence is loaded, which opens a second window.
        assertTrue(windows.get(1).contains("Load a licence before you set a migration token."), windows.get(1));

        Files.writeString(Utils.getObjectFile().toPath(), "STORED-KEY\n");
        // config.ini from above is still in place, so with a stored key the page checks the stored
        // token at start. The MigrationTokenUtil stub reads no token, so the label reports it
        // invalid.
        LoginLicensePage licensed = page();
        assertTrue(licensed.expiredTokenLabel.isVisible());
        assertEquals("Migration token invalid", licensed.expiredTokenLabel.getText());
    }

    @Test
    void aSavedConnectionTakesTheNextFreeName() {
        LoginLicensePage page = page();
        ConnectionBean bean = ConnectionBean.getDefaultRemoteConnectionBean();
        // "remote" is free in the first set, so the name stays "remote". In the second set
        // "remote" and "remote1" are taken, so the lowest free suffix, 2, is chosen even though
        // "remote3" exists.
        page.checkConnectionBeanName(bean, Set.of("cloud_us"));
        assertEquals("remote", bean.getName());
        page.checkConnectionBeanName(bean, Set.of("remote", "remote1", "remote3"));
        assertEquals("remote2", bean.getName());
    }
}
