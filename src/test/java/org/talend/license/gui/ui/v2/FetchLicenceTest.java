package org.talend.license.gui.ui.v2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.talend.license.gui.TestPlatform;
import org.talend.license.gui.Ui;

import licenceserver.LicenceServer;

class FetchLicenceTest {

    /**
     * Shared by every test in the class. It is started before the first test and stopped after the
     * last.
     */
    static LicenceServer server;

    /**
     * Set by page() in each test. close() relies on every test having called page() before it
     * ends.
     */
    LoginLicenseDialogV2 dialog;

    @BeforeAll
    static void start() throws Exception {
        TestPlatform.start();
        // Port 0 lets the system pick a free port, which url() reads back through port().
        server = LicenceServer.start(0);
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    @AfterEach
    void close() {
        dialog.close();
    }

    static String url() {
        return "http://localhost:" + server.port() + "/licence";
    }

    /**
     * The casts here and in the cloud tests assume that the first page of a freshly opened dialog
     * is a LoginLicensePage, or a LoginLicenseCloudPage when cloud is true.
     */
    LoginLicensePage page(boolean cloud) {
        dialog = ApplicationTest.openDialog(cloud);
        return (LoginLicensePage) dialog.getCurrentPage();
    }

    @SafeVarargs
    static List<String> test(LoginLicensePage page, String url, Consumer<Shell>... answers) {
        page.serverURLText.setText(url);
        page.passwordText.setText("secret");
        // Fills in the URL and a password, then clicks Test. Any answers go to the windows that
        // the click opens.
        return Ui.answer(() -> Ui.click(page.testButton), answers);
    }

    @Test
    void theServerRefusalReachesTheUserAndTheLicenceStaysAsItWas() {
        LoginLicensePage page = page(false);
        List<String> windows = test(page, url());
        assertTrue(windows.get(0).contains("The server refused the request: " + LicenceServer.REFUSAL + " (code 401)"),
                windows.get(0));
        assertEquals("", page.licenseString);
        assertFalse(page.finishButton.isEnabled());
    }

    @Test
    void theServletClientShowsTheServletRefusal() {
        // This property makes the page use the servlet client, whose LOGINERROR: reply is shown
        // with REFUSAL on its own line before the OK button's text. The finally block clears the
        // property so that later tests use the REST client again.
        System.setProperty("internal.studio.client.type", "tacServlet");
        try {
            List<String> windows = test(page(false), url());
            assertTrue(windows.get(0).endsWith("\n" + LicenceServer.REFUSAL + "\nOK\n"), windows.get(0));
        } finally {
            System.clearProperty("internal.studio.client.type");
        }
    }

    @Test
    void anUnreachableServerAsksToRetryThenCannotConnect() throws Exception {
        int closedPort;
        // The socket binds a free port and closes it at once, which leaves a port with no
        // listener, so the request fails with ConnectException.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        LoginLicensePage page = page(false);
        String unreachable = "http://localhost:" + closedPort + "/licence";
        // Pressing Cancel on the failure window gives up, which adds the "Cannot connect" window,
        // so two windows open in all.
        List<String> windows = test(page, unreachable, Ui.press("Cancel"));
        assertEquals(2, windows.size());
        assertTrue(windows.get(0).contains("The request failed: java.net.ConnectException"), windows.get(0));
        assertTrue(windows.get(1).contains("Cannot connect to the server."), windows.get(1));

        page.serverURLText.setText(unreachable);
        // Pressing Retry repeats the request, so a second failure window (index 1) opens before
        // Cancel leads to the "Cannot connect" window, three windows in all.
        windows = Ui.answer(() -> Ui.click(page.testButton), Ui.press("Retry"), Ui.press("Cancel"));
        assertEquals(3, windows.size());
        assertTrue(windows.get(1).contains("The request failed: java.net.ConnectException"), windows.get(1));
    }

    @Test
    void aCloudServerTakesATokenThatTheServerRefuses() {
        LoginLicenseCloudPage page = (LoginLicenseCloudPage) page(true);
        List<?> servers = (List<?>) page.serverComboViewer.getInput();
        // The entry at index 7 is one that hides login and password and shows a token field, as
        // the asserts below check.
        page.serverComboViewer.setSelection(new StructuredSelection(servers.get(7)));
        assertFalse(page.loginText.isVisible());
        assertFalse(page.passwordText.isVisible());
        assertTrue(page.tokenText.isVisible());
        page.serverURLText.setText(url());
        page.tokenText.setText("token");
        // No answers are passed, since the refusal of the token opens only the message window. The
        // text shown is the page's own invalid-token message, not the server's REFUSAL.
        List<String> windows = Ui.answer(() -> Ui.click(page.tokenFetchButton));
        assertTrue(windows.get(0).contains("The personal access token is invalid or has expired. Create a new one; it is "
                + "valid for 60 days."), windows.get(0));
    }

    @Test
    void theCloudPageKeepsTheCustomUrlLowersTheLoginAndReportsABadTokenPage() {
        LoginLicenseCloudPage page = (LoginLicenseCloudPage) page(true);
        List<?> servers = (List<?>) page.serverComboViewer.getInput();
        page.serverComboViewer.setSelection(new StructuredSelection(servers.get(7)));
        assertTrue(page.serverURLText.getEditable());
        page.serverURLText.setText("http://custom.example/");
        // Choosing entry 1 puts in that entry's fixed URL and makes the field read-only. Going
        // back to entry 7 later restores the URL that was typed earlier.
        page.serverComboViewer.setSelection(new StructuredSelection(servers.get(1)));
        assertEquals("http://localhost:8090/cloud/us", page.serverURLText.getText());
        assertFalse(page.serverURLText.getEditable());
        page.loginText.setText("User@Company.COM");
        // The login is lowercased as it is set.
        assertEquals("user@company.com", page.loginText.getText());
        page.serverComboViewer.setSelection(new StructuredSelection(servers.get(7)));
        assertEquals("http://custom.example/", page.serverURLText.getText());

        // An empty URL has no scheme or host, so no token page address can be built and the page
        // reports that it can't open the page.
        page.serverURLText.setText("");
        List<String> windows = Ui.answer(() -> Ui.click(page.tokenBrowseButton));
        assertTrue(windows.get(0).contains("The page for personal access tokens could not be opened."), windows.get(0));
    }
}
