/*
 * Opens the preference dialog from the licence dialog's link. It checks that the timeout and proxy
 * pages save their values, and that requests and proxy authentication then use them. Each test
 * reaches its page through networkSettings, which answers the preference window via Ui.answer. The
 * platform starts once per JVM, so its configuration area is shared by the tests of one run.
 */
package org.talend.license.gui.ui.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.Authenticator.RequestorType;
import java.net.PasswordAuthentication;
import java.net.ServerSocket;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Consumer;

import org.eclipse.core.internal.net.ProxyManager;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.preference.IPreferenceNode;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Composite;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.talend.license.gui.TestPlatform;
import org.talend.license.gui.Ui;
import org.talend.license.gui.exception.RestException;
import org.talend.license.gui.ui.network.proxy.LoginProxyPreferencePage;
import org.talend.license.gui.ui.v2.LicenseConfiguration;
import org.talend.license.gui.ui.v2.LoginLicenseDialogV2;
import org.talend.license.gui.util.rest.RestUtil;

/**
 * Needed for the internal ProxyManager class.
 */
@SuppressWarnings("restriction")
class NetworkSettingsTest {

    /**
     * Kept so the dialog opened by networkSettings is closed after each test, even one that fails.
     */
    LoginLicenseDialogV2 dialog;

    @BeforeAll
    static void platform() throws Exception {
        TestPlatform.start();
    }

    @AfterEach
    void close() {
        if (dialog != null) {
            dialog.close();
        }
    }

    /**
     * Opens the network settings from the licence page's link, fills the page of that node, then Apply and Close.
     */
    List<String> networkSettings(String node, Consumer<Composite> fill) {
        // Opened without blocking, so open() returns and the link can be clicked.
        dialog = new LoginLicenseDialogV2(null, new LicenseConfiguration());
        dialog.setBlockOnOpen(false);
        dialog.open();
        return Ui.answer(() -> Ui.click(Ui.control(dialog.getShell(), "Network settings")), shell -> {
            // The preference dialog is reached through the new shell's data.
            PreferenceDialog preferences = (PreferenceDialog) shell.getData();
            IPreferenceNode page = preferences.getPreferenceManager().find(node);
            // Selecting the node shows its page, so the page's control exists before fill runs.
            preferences.getTreeViewer().setSelection(new StructuredSelection(page));
            fill.accept((Composite) page.getPage().getControl());
            Ui.click(Ui.control(shell, "Apply and Close"));
        });
    }

    @Test
    void theTimeoutsSetOnTheirPageAreSavedAndUsedByEveryRequest() throws Exception {
        networkSettings("timeoutPage", page -> {
            // Text 0 is the connection timeout and 1 the read timeout, as the asserts below show.
            Ui.text(page, 0).setText("7");
            Ui.text(page, 1).setText("1");
        });
        assertEquals(7, NetworkConfiguration.getInstance().getConnectionTimeout());
        assertEquals(1, NetworkConfiguration.getInstance().getReadTimeout());
        // The read timeout must also be in the plug-in's preference file under the configuration
        // area.
        Properties saved = new Properties();
        try (InputStream in = new FileInputStream(new File(Platform.getConfigurationLocation().getURL().getPath(),
                ".settings/org.talend.license.gui.prefs"))) {
            saved.load(in);
        }
        assertEquals("1", saved.getProperty(NetworkConfiguration.READ_TIMEOUT));

        // A server socket that never answers: the system accepts connections, but nothing is sent
        // back, so the read timeout of 1 runs out.
        try (ServerSocket late = new ServerSocket(0)) {
            String url = "http://localhost:" + late.getLocalPort() + "/licence";
            // The request must throw a RestException with the timeout message and open a window
            // showing the exception; that window is cancelled.
            List<String> windows = Ui.answer(() -> assertEquals("The server did not answer in time. Check the network "
                    + "settings.", assertThrows(RestException.class, () -> RestUtil.request(url, null,
                            (Map<String, Object>) null, RestUtil.RequestType.GET)).getMessage()), Ui.press("Cancel"));
            assertTrue(windows.get(0).contains("java.net.SocketTimeoutException: Read timed out"), windows.get(0));
        }
    }

    /**
     * Asks the default Authenticator for proxy credentials for that host on port 3128.
     */
    static PasswordAuthentication askProxy(String host) {
        return Authenticator.requestPasswordAuthentication(host, null, 3128, "http", "", "basic", null,
                RequestorType.PROXY);
    }

    @Test
    void aManualHttpProxyReachesTheSystemPropertiesAndOnlyTheProxyGetsItsCredentials() {
        networkSettings("proxyPage", page -> {
            // Selects manual mode; texts 0 to 3 are then host, port, user and password.
            Ui.click(Ui.control(page, "Manual proxy"));
            Ui.text(page, 0).setText("proxy.local");
            Ui.text(page, 1).setText("3128");
            Ui.text(page, 2).setText("me");
            Ui.text(page, 3).setText("pw");
        });
        // The page must write host and port to the JVM's http proxy properties.
        assertEquals("proxy.local", System.getProperty("http.proxyHost"));
        assertEquals("3128", System.getProperty("http.proxyPort"));
        PasswordAuthentication credentials = askProxy("proxy.local");
        assertEquals("me", credentials.getUserName());
        assertEquals("pw", new String(credentials.getPassword()));
        // Any other host gets no credentials.
        assertNull(askProxy("licence.server"));
    }

    @Test
    void okOnAProxyPageThatWasNeverShownChangesNothing() {
        // State is taken first; performOk on a page whose controls were never created must succeed
        // and leave that state as it was.
        boolean enabled = ProxyManager.getProxyManager().isProxiesEnabled();
        String host = System.getProperty("http.proxyHost");
        assertTrue(new LoginProxyPreferencePage().performOk());
        assertEquals(enabled, ProxyManager.getProxyManager().isProxiesEnabled());
        assertEquals(host, System.getProperty("http.proxyHost"));
    }
}
