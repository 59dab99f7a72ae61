/*
 * Builds a page with three radio buttons for the proxy mode and, for each type in TYPES, a group
 * of host, port, user and password fields. On creation, the mode and fields are filled from the
 * proxy service. On OK, the fields are written back into the service's IProxyData objects, and
 * then the system and enabled flags and the data are set. The four field arrays are indexed in
 * step with TYPES, so index 0 is HTTP and index 1 is HTTPS throughout.
 */
package org.talend.license.gui.ui.network.proxy;

import org.eclipse.core.internal.net.ProxyManager;
import org.eclipse.core.net.proxy.IProxyData;
import org.eclipse.core.net.proxy.IProxyService;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.talend.license.gui.i18n.Messages;

/**
 * The proxy settings of the platform's proxy service: direct, manual or native, and for manual the HTTP and HTTPS
 * proxies. The service keeps them in the configuration area and sets the http(s).proxy* system properties that
 * RestUtil.loadAuthenticator reads. It needs no running workbench.
 */
@SuppressWarnings("restriction")
public class ProxyPreferencePage extends PreferencePage {

    /**
     * This order fixes the index used by all four field arrays and by the read and write loops.
     */
    private static final String[] TYPES = { IProxyData.HTTP_PROXY_TYPE, IProxyData.HTTPS_PROXY_TYPE };

    private Button directButton;

    private Button manualButton;

    private Button nativeButton;

    private final Text[] hosts = new Text[TYPES.length];

    private final Text[] ports = new Text[TYPES.length];

    private final Text[] users = new Text[TYPES.length];

    private final Text[] passwords = new Text[TYPES.length];

    private IProxyService getProxyService() {
        return ProxyManager.getProxyManager();
    }

    @Override
    protected Control createContents(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(new GridLayout(1, false));
        directButton = createRadio(composite, "ProxyPreferencePage.direct"); //$NON-NLS-1$
        manualButton = createRadio(composite, "ProxyPreferencePage.manual"); //$NON-NLS-1$
        nativeButton = createRadio(composite, "ProxyPreferencePage.native"); //$NON-NLS-1$
        for (int i = 0; i < TYPES.length; i++) {
            Group group = new Group(composite, SWT.NONE);
            group.setText(TYPES[i]);
            group.setLayout(new GridLayout(2, false));
            GridDataFactory.fillDefaults().grab(true, false).applyTo(group);
            hosts[i] = createField(group, "ProxyPreferencePage.host", SWT.BORDER); //$NON-NLS-1$
            ports[i] = createField(group, "ProxyPreferencePage.port", SWT.BORDER); //$NON-NLS-1$
            users[i] = createField(group, "ProxyPreferencePage.user", SWT.BORDER); //$NON-NLS-1$
            passwords[i] = createField(group, "ProxyPreferencePage.password", SWT.BORDER | SWT.PASSWORD); //$NON-NLS-1$
        }
        IProxyService service = getProxyService();
        // Maps the service's two flags onto three modes. Proxies enabled with system proxies off
        // is manual; both on is native; proxies off is direct, whatever the system flag says.
        showMode(service.isProxiesEnabled() && !service.isSystemProxiesEnabled(),
                service.isProxiesEnabled() && service.isSystemProxiesEnabled());
        for (int i = 0; i < TYPES.length; i++) {
            IProxyData data = service.getProxyData(TYPES[i]);
            hosts[i].setText(valueOf(data.getHost()));
            // A port below zero means none is set, and it is shown as an empty field.
            ports[i].setText(data.getPort() < 0 ? "" : String.valueOf(data.getPort())); //$NON-NLS-1$
            users[i].setText(valueOf(data.getUserId()));
            passwords[i].setText(valueOf(data.getPassword()));
        }
        return composite;
    }

    private Button createRadio(Composite parent, String key) {
        Button radio = new Button(parent, SWT.RADIO);
        radio.setText(Messages.getString(key));
        radio.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                updateFieldsEnabled();
            }
        });
        return radio;
    }

    private Text createField(Composite parent, String key, int style) {
        new Label(parent, SWT.NONE).setText(Messages.getString(key));
        Text text = new Text(parent, style);
        GridDataFactory.fillDefaults().grab(true, false).applyTo(text);
        return text;
    }

    private void showMode(boolean manual, boolean nativeProxies) {
        manualButton.setSelection(manual);
        nativeButton.setSelection(nativeProxies);
        // Exactly one radio ends up selected, because the callers here never pass manual and
        // native both true.
        directButton.setSelection(!manual && !nativeProxies);
        updateFieldsEnabled();
    }

    /**
     * Only the manual mode uses the fields, so every field in both groups is enabled just while
     * the manual radio is selected.
     */
    private void updateFieldsEnabled() {
        for (Text[] fields : new Text[][] { hosts, ports, users, passwords }) {
            for (Text field : fields) {
                field.setEnabled(manualButton.getSelection());
            }
        }
    }

    private static String valueOf(String value) {
        return value == null ? "" : value; //$NON-NLS-1$
    }

    /**
     * Blank or whitespace-only input is stored as null, so the service gets no value rather than
     * an empty one.
     */
    private static String orNull(Text text) {
        String value = text.getText().trim();
        return value.isEmpty() ? null : value;
    }

    @Override
    public boolean performOk() {
        IProxyService service = getProxyService();
        IProxyData[] data = new IProxyData[TYPES.length];
        for (int i = 0; i < TYPES.length; i++) {
            data[i] = service.getProxyData(TYPES[i]);
            data[i].setHost(orNull(hosts[i]));
            String port = ports[i].getText().trim();
            // Only one to five digits are parsed as a port. Anything else, such as an empty field
            // or "80a", becomes -1, which the page shows again as an empty field.
            data[i].setPort(port.matches("\\d{1,5}") ? Integer.parseInt(port) : -1); //$NON-NLS-1$
            data[i].setUserid(orNull(users[i]));
            data[i].setPassword(orNull(passwords[i]));
        }
        try {
            // Maps the mode back: native sets the system flag, and any radio except direct enables
            // proxies, so manual means enabled with system proxies off.
            service.setSystemProxiesEnabled(nativeButton.getSelection());
            service.setProxiesEnabled(!directButton.getSelection());
            service.setProxyData(data);
        } catch (CoreException e) {
            // Returning false keeps the preference dialog open, showing the service's message.
            setErrorMessage(e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * The platform's defaults: the system's proxy settings, no manual proxy.
     */
    @Override
    protected void performDefaults() {
        // Resets only the widgets; nothing reaches the service until OK.
        showMode(false, true);
        for (Text[] fields : new Text[][] { hosts, ports, users, passwords }) {
            for (Text field : fields) {
                field.setText(""); //$NON-NLS-1$
            }
        }
        super.performDefaults();
    }
}
