/*
 * Checks the licence dialog: the application's start path, the cloud page and its server list, and
 * the page factory's first-run flag. It also checks the licence configuration's defaults when its
 * keys are absent. The dialogs run on the platform that TestPlatform starts once per JVM.
 */
package org.talend.license.gui.ui.v2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.talend.license.gui.Application;
import org.talend.license.gui.TestPlatform;
import org.talend.license.gui.Ui;

class ApplicationTest {

    @BeforeAll
    static void platform() throws Exception {
        TestPlatform.start();
    }

    /**
     * Forces the configuration's cloud option either way; the dialog opens without blocking.
     */
    static LoginLicenseDialogV2 openDialog(boolean cloud) {
        LicenseConfiguration config = new LicenseConfiguration() {

            @Override
            public boolean showCloudOption() {
                return cloud;
            }
        };
        LoginLicenseDialogV2 dialog = new LoginLicenseDialogV2(null, config);
        dialog.setBlockOnOpen(false);
        dialog.open();
        return dialog;
    }

    @Test
    void theApplicationOpensTheLicencePageTitledFromTheConfigurationAndEndsWhenItCloses() throws Exception {
        AtomicReference<Object> page = new AtomicReference<>();
        AtomicReference<Object> exit = new AtomicReference<>();
        // start blocks until the licence window closes; the answer records the page shown and then
        // closes the window, which ends start.
        List<String> windows = Ui.answer(() -> {
            try {
                // start is called with a null context.
                exit.set(new Application().start(null));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, shell -> {
            page.set(((LoginLicenseDialogV2) shell.getData()).getCurrentPage());
            shell.close();
        });
        // Closing the window must end the application with EXIT_OK.
        assertEquals(IApplication.EXIT_OK, exit.get());
        assertEquals(LoginLicensePage.class, page.get().getClass());
        // The title "Licence" comes first, then the page text.
        assertTrue(windows.get(0).startsWith("Licence\nChoose how to get your licence"), windows.get(0));
        assertTrue(windows.get(0).contains("Fetch the licence from a server\nLogin:\nsecurity@company.com"));
        // "!!!" would mark a message key that has no text.
        assertFalse(windows.get(0).contains("!!!"));
    }

    @Test
    void theCloudOptionShowsTheCloudPageWithEveryServer() {
        LoginLicenseDialogV2 dialog = openDialog(true);
        LoginLicenseCloudPage page = assertInstanceOf(LoginLicenseCloudPage.class, dialog.getCurrentPage());
        String texts = Ui.texts(dialog.getShell());
        // Every server option, in this order, one per line from the combo's items.
        assertTrue(texts.contains("Administration server\nCloud US\nCloud Europe\nCloud Asia Pacific\nCloud Australia\n"
                + "Cloud US West\nCloud Singapore\nCloud (custom URL)"), texts);
        // With login chosen, the login field shows and the token field is hidden.
        assertTrue(page.loginText.isVisible());
        assertFalse(page.tokenText.isVisible());
        assertFalse(texts.contains("!!!"));
        dialog.close();
    }

    @Test
    void theCloudPageFactoryRemembersItsFirstRunInTheConfigurationScope() throws Exception {
        LoginLicensePageFactory factory = LoginLicensePageFactory.getInstance();
        // True in this run's fresh configuration area.
        assertTrue(factory.isFirstRunSSOFeature());
        LoginLicenseDialogV2 dialog = openDialog(false);
        Shell shell = dialog.getShell();
        assertInstanceOf(LoginWithCloudPage.class,
                factory.createLoginWithCloudPage(shell, dialog, new LicenseConfiguration(), SWT.NONE));
        // Creating the page stores the flag as false in the configuration scope node.
        assertFalse(ConfigurationScope.INSTANCE.getNode("org.eclipse.ui.ide").getBoolean("LoginDialogV2.firstRunSSOFeature", true));
        assertFalse(factory.isFirstRunSSOFeature());
        dialog.close();
    }

    @Test
    void absentKeysGiveTheConfigurationDefaults() throws Exception {
        LicenseConfiguration config = new LicenseConfiguration();
        assertEquals("Licence", config.getDialogTitle());
        // Replaces the private properties with an empty set, so every key is absent.
        Field properties = LicenseConfiguration.class.getDeclaredField("config");
        properties.setAccessible(true);
        properties.set(config, new Properties());
        // With no keys the title is null, while the URLs are empty strings.
        assertNull(config.getDialogTitle());
        assertFalse(config.showCloudOption());
        assertEquals("", config.getCloudUSUrl());
        assertEquals("", config.getCloudCustomUrl());
    }
}
