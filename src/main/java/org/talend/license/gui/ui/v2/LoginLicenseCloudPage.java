/*
 * Builds the remote-login part of a license login page, where the user picks one entry from a
 * read-only combo of servers: one editable non-cloud server, six fixed cloud regions and one
 * editable custom cloud entry. Picking an entry runs onServerChanged, which sets up the URL field
 * and swaps the login/password/test controls for the token/browse/fetch controls. It then re-lays
 * out the area with one of two FormLayout arrangements. The selected Server is shared, mutable
 * state: the URL field's modify listener writes edits back into it, and updateRemoteConnectionInfo
 * keeps a clone in succeedServer that createConnectionBean later maps by id to a default
 * connection bean. Cloud entries authenticate with a token that takes the password's place, and
 * the other entry authenticates with user and password.
 */
package org.talend.license.gui.ui.v2;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.talend.license.gui.util.rest.Client;
import org.talend.license.gui.exception.LoginException;
import org.talend.license.gui.exception.PersistenceException;
import org.talend.license.gui.i18n.Messages;
import org.talend.license.gui.object.ConnectionBean;
import org.talend.signon.util.TMCRepositoryUtil;

/**
 * Remote-login page variant that adds server selection and token login to the inherited
 * user/password controls and reuses the inherited fields (serverURLText, loginText, passwordText,
 * testButton, username, password, serverURL).
 */
public class LoginLicenseCloudPage extends LoginLicensePage {

    /**
     * Read-only combo whose input is the list of Server entries built in instantiateControl; its
     * current selection decides cloud or non-cloud behaviour everywhere in this class.
     */
    protected ComboViewer serverComboViewer;

    /**
     * Snapshot of the entry selected when connection info was last updated; it is null before that
     * and after clearRemoteConnectionInfo, and createConnectionBean then falls back to the remote
     * default.
     */
    protected Server succeedServer;

    protected CLabel tokenLabel;

    protected Text tokenText;

    protected Button tokenBrowseButton;

    protected Button tokenFetchButton;

    /**
     * Id of the entry last applied by onServerChanged. It is set only after onLoginTextChanged
     * runs there, so during a switch the comparison in onLoginTextChanged still sees the previous
     * id.
     */
    private String originalServer;

    /**
     * One selectable server. The combo holds these same instances, so URL edits stored through
     * setServerUrl persist per entry while the page lives.
     */
    private class Server {

        private String serverId;

        private String serverName;

        private String serverUrl;

        /**
         * Defaults to editable, which instantiateControl relies on: it sets each URL first and
         * only then locks read-only entries, since setServerUrl would throw once editable is
         * false.
         */
        private boolean serverUrlEditable = true;

        private boolean showUrl = true;

        private boolean isCloud = false;

        public String getServerId() {
            return serverId;
        }

        public void setServerId(String serverId) {
            this.serverId = serverId;
        }

        public String getServerName() {
            return serverName;
        }

        public void setServerName(String serverName) {
            this.serverName = serverName;
        }

        public String getServerUrl() {
            return serverUrl;
        }

        /**
         * Only editable servers accept a new URL; read-only ones throw rather than ignore
         * the call.
         */
        public void setServerUrl(String serverUrl) {
            if (isServerUrlEditable()) {
                this.serverUrl = serverUrl;
            } else {
                throw new IllegalArgumentException("server url is readonly!");
            }
        }

        public boolean isServerUrlEditable() {
            return serverUrlEditable;
        }

        public void setServerUrlEditable(boolean serverUrlEditable) {
            this.serverUrlEditable = serverUrlEditable;
        }

        public boolean isShowUrl() {
            return showUrl;
        }

        public void setShowUrl(boolean showUrl) {
            this.showUrl = showUrl;
        }

        public boolean isCloud() {
            return isCloud;
        }

        public void setCloud(boolean isCloud) {
            this.isCloud = isCloud;
        }

        /**
         * Copies all six fields directly rather than through setServerUrl, so read-only entries
         * clone without throwing, and the copy no longer follows later edits to the live entry.
         */
        @Override
        public Server clone() {
            Server cloned = new Server();
            cloned.serverId = this.serverId;
            cloned.serverName = this.serverName;
            cloned.serverUrl = this.serverUrl;
            cloned.serverUrlEditable = this.serverUrlEditable;
            cloned.showUrl = this.showUrl;
            cloned.isCloud = this.isCloud;
            return cloned;
        }

    }

    public LoginLicenseCloudPage(Composite parent, LoginLicenseDialogV2 dialog, LicenseConfiguration licenseConfig, int style) {
        super(parent, dialog, licenseConfig, style);
    }

    /**
     * Creates the remote widgets without layout data; their positions come later from
     * layoutTacRemotely or layoutTicCloud, chosen by the selected server.
     */
    @Override
    protected void createRemotely(Composite container) {
        remotely = new Button(container, SWT.RADIO);
        remotely.setFont(LoginLicenseDialogV2.fixedFont);
        remotely.setBackground(backgroundRadioColor);
        remotely.setForeground(backgroundBtnColor);
        remotely.setText(Messages.getString("LoginLicensePage.remotely.v2")); //$NON-NLS-1$

        remotelyArea = new Composite(container, SWT.NONE);
        // READ_ONLY limits the user to the listed entries; items are the Server objects, shown by
        // name through ServerLabelProvider.
        serverComboViewer = new ComboViewer(new CCombo(remotelyArea, SWT.BORDER | SWT.READ_ONLY));
        serverComboViewer.getControl().setFont(LoginLicenseDialogV2.fixedFont);
        serverComboViewer.getControl().setBackground(backgroundRadioColor);
        serverComboViewer.getControl().setForeground(backgroundBtnColor);
        serverComboViewer.setContentProvider(ArrayContentProvider.getInstance());
        serverComboViewer.setLabelProvider(new ServerLabelProvider());

        serverURLText = new Text(remotelyArea, SWT.BORDER);
        serverURLText.setFont(LoginLicenseDialogV2.fixedFont);
        serverURLText.setBackground(backgroundRadioColor);
        serverURLText.setForeground(backgroundBtnColor);
        // Same message key that getTACDefaultUrl returns, so the initial text matches the
        // non-cloud entry's default URL.
        String urlDefault = Messages.getString("FetchDialog.urlDefault"); //$NON-NLS-1$
        serverURLText.setText(urlDefault);
        serverURLText.setToolTipText(urlDefault);

        loginLabel = new CLabel(remotelyArea, SWT.RIGHT);
        loginLabel.setFont(LoginLicenseDialogV2.fixedFont);
        loginLabel.setForeground(backgroundBtnColor);
        loginLabel.setBackground(backgroundRadioColor);
        loginLabel.setText(Messages.getString("LoginLicensePage.login")); //$NON-NLS-1$

        loginText = new Text(remotelyArea, SWT.BORDER);
        loginText.setBackground(backgroundRadioColor);
        loginText.setForeground(backgroundBtnColor);
        loginText.setFont(LoginLicenseDialogV2.fixedFont);
        // Preset login text, also used as the field's tooltip.
        String userNameDefault = "security@company.com"; //$NON-NLS-1$
        loginText.setText(userNameDefault);
        loginText.setToolTipText(userNameDefault);

        tokenLabel = new CLabel(remotelyArea, SWT.RIGHT);
        tokenLabel.setBackground(backgroundRadioColor);
        tokenLabel.setForeground(backgroundBtnColor);
        tokenLabel.setFont(LoginLicenseDialogV2.fixedFont);
        tokenLabel.setText(Messages.getString("LoginLicensePage.token")); //$NON-NLS-1$

        // PASSWORD style masks the token as it is typed, like the password field below.
        tokenText = new Text(remotelyArea, SWT.BORDER | SWT.PASSWORD);
        tokenText.setBackground(backgroundRadioColor);
        tokenText.setForeground(backgroundBtnColor);
        tokenText.setFont(LoginLicenseDialogV2.fixedFont);

        tokenBrowseButton = new Button(remotelyArea, SWT.NONE);
        tokenBrowseButton.setFont(LoginLicenseDialogV2.fixedFont);
        tokenBrowseButton.setBackground(backgroundRadioColor);
        tokenBrowseButton.setForeground(backgroundBtnColor);
        tokenBrowseButton.setText(Messages.getString("LoginLicensePage.token.browse")); //$NON-NLS-1$
        tokenBrowseButton.setToolTipText(Messages.getString("LoginLicensePage.token.browse.tooltip")); //$NON-NLS-1$

        tokenFetchButton = new Button(remotelyArea, SWT.NONE);
        tokenFetchButton.setFont(LoginLicenseDialogV2.fixedFont);
        tokenFetchButton.setBackground(backgroundRadioColor);
        tokenFetchButton.setForeground(backgroundBtnColor);
        tokenFetchButton.setText(Messages.getString("LoginLicensePage.token.fetch")); //$NON-NLS-1$
        tokenFetchButton.setToolTipText(Messages.getString("LoginLicensePage.token.fetch.tooltip")); //$NON-NLS-1$

        passwordLabel = new CLabel(remotelyArea, SWT.RIGHT);
        passwordLabel.setFont(LoginLicenseDialogV2.fixedFont);
        passwordLabel.setForeground(backgroundBtnColor);
        passwordLabel.setBackground(backgroundRadioColor);
        passwordLabel.setText(Messages.getString("LoginLicensePage.password")); //$NON-NLS-1$

        passwordText = new Text(remotelyArea, SWT.BORDER | SWT.PASSWORD);
        passwordText.setBackground(backgroundRadioColor);
        passwordText.setForeground(backgroundBtnColor);
        passwordText.setFont(LoginLicenseDialogV2.fixedFont);

        testButton = new Button(remotelyArea, SWT.NONE);
        testButton.setFont(LoginLicenseDialogV2.fixedFont);
        testButton.setBackground(backgroundRadioColor);
        testButton.setForeground(backgroundBtnColor);
        testButton.setText(Messages.getString("LoginLicensePage.test")); //$NON-NLS-1$
        testButton.setToolTipText(Messages.getString("LoginLicensePage.test.tooltip")); //$NON-NLS-1$

    }

    /**
     * Builds the server entries after the base controls exist, loads them into the combo and
     * applies the first entry so the URL field and layout match it from the start.
     */
    @Override
    public void instantiateControl(Composite container) {
        super.instantiateControl(container);

        LicenseConfiguration licenseConfiguration = getLicenseConfiguration();

        // Id "remote" matches none of the cloud ids in createConnectionBean, so a connection made
        // with this entry gets the default remote bean.
        Server tac = new Server();
        tac.setShowUrl(true);
        tac.setServerId("remote");
        tac.setServerName(Messages.getString("LoginLicensePage.serverURL.tac"));
        tac.setServerUrl(getTACDefaultUrl());
        tac.setServerUrlEditable(true);
        tac.setCloud(false);

        Server cloudUS = new Server();
        cloudUS.setShowUrl(false);
        cloudUS.setServerId("cloud_us");
        cloudUS.setServerName(Messages.getString("LoginLicensePage.serverURL.cloud.aws_us"));
        // URL is set while the entry is still editable, then locked on the next line; reversing
        // the two calls would make setServerUrl throw.
        cloudUS.setServerUrl(licenseConfiguration.getCloudUSUrl());
        cloudUS.setServerUrlEditable(false);
        cloudUS.setCloud(true);

        Server cloudEU = new Server();
        cloudEU.setShowUrl(false);
        cloudEU.setServerId("cloud_eu");
        cloudEU.setServerName(Messages.getString("LoginLicensePage.serverURL.cloud.aws_eu"));
        cloudEU.setServerUrl(licenseConfiguration.getCloudEUUrl());
        cloudEU.setServerUrlEditable(false);
        cloudEU.setCloud(true);

        Server cloudAPAC = new Server();
        cloudAPAC.setShowUrl(false);
        cloudAPAC.setServerId("cloud_apac");
        cloudAPAC.setServerName(Messages.getString("LoginLicensePage.serverURL.cloud.aws_apac"));
        cloudAPAC.setServerUrl(licenseConfiguration.getCloudAPACUrl());
        cloudAPAC.setServerUrlEditable(false);
        cloudAPAC.setCloud(true);

        Server cloudUSWest = new Server();
        cloudUSWest.setShowUrl(false);
        cloudUSWest.setServerId("cloud_us_west");
        cloudUSWest.setServerName(Messages.getString("LoginLicensePage.serverURL.cloud.us_west"));
        cloudUSWest.setServerUrl(licenseConfiguration.getCloudUSWestUrl());
        cloudUSWest.setServerUrlEditable(false);
        cloudUSWest.setCloud(true);

        Server cloudAUS = new Server();
        cloudAUS.setShowUrl(false);
        cloudAUS.setServerId("cloud_aus");
        cloudAUS.setServerName(Messages.getString("LoginLicensePage.serverURL.cloud.aus"));
        cloudAUS.setServerUrl(licenseConfiguration.getCloudAUSUrl());
        cloudAUS.setServerUrlEditable(false);
        cloudAUS.setCloud(true);

        Server cloudSG = new Server();
        cloudSG.setShowUrl(false);
        cloudSG.setServerId("cloud_sg");
        cloudSG.setServerName(Messages.getString("LoginLicensePage.serverURL.cloud.sg"));
        cloudSG.setServerUrl(licenseConfiguration.getCloudSGUrl());
        cloudSG.setServerUrlEditable(false);
        cloudSG.setCloud(true);

        // The custom cloud entry is the only cloud entry whose URL is shown and editable; it still
        // authenticates by token because isCloud is true.
        Server cloudCustom = new Server();
        cloudCustom.setShowUrl(true);
        cloudCustom.setServerId("cloud_custom");
        cloudCustom.setServerName(Messages.getString("LoginLicensePage.serverURL.cloud.cloud_custom"));
        cloudCustom.setServerUrl(licenseConfiguration.getCloudCustomUrl());
        cloudCustom.setServerUrlEditable(true);
        cloudCustom.setCloud(true);

        // List order is the combo order; the Australia entry is placed before the US West entry
        // even though it is built after it.
        List<Server> serverList = new ArrayList<>();
        serverList.add(tac);
        serverList.add(cloudUS);
        serverList.add(cloudEU);
        serverList.add(cloudAPAC);
        serverList.add(cloudAUS);
        serverList.add(cloudUSWest);
        serverList.add(cloudSG);
        serverList.add(cloudCustom);
        
        serverComboViewer.setInput(serverList);
        // onServerChanged is then called directly so the URL field, control visibility and layout
        // are applied for the initial entry without depending on any listener.
        serverComboViewer.setSelection(new StructuredSelection(tac));
        onServerChanged(tac);
    }

    /**
     * Picks the cloud or non-cloud arrangement, then lays out the area and its parent so the
     * changed height of the area also moves the controls around it.
     */
    @Override
    protected void layoutRemotely() {

        if (getSelectedServer().isCloud()) {
            layoutTicCloud();
        } else {
            layoutTacRemotely();
        }

        remotelyArea.layout();
        remotelyArea.getParent().layout();
    }

    /**
     * Non-cloud rows: combo and URL field on the first row, login field below from 25% of the
     * width, then the password field ending just left of the test button at the right edge. The
     * login field's right edge follows the password field's, so both fields end in line; each
     * label sits right-aligned just left of its field.
     */
    private void layoutTacRemotely() {

        FormData formData;

        formData = new FormData();
        formData.top = new FormAttachment(serverURLText, 0, SWT.TOP);
        formData.bottom = new FormAttachment(serverURLText, 0, SWT.BOTTOM);
        // Double first-level padding indents the combo; its top and bottom follow the URL field so
        // both share one row height.
        formData.left = new FormAttachment(0, TAB_HORIZONTAL_PADDING_LEVEL_1 + TAB_HORIZONTAL_PADDING_LEVEL_1);
        serverComboViewer.getControl().setLayoutData(formData);

        formData = new FormData();
        formData.top = new FormAttachment(0, 0);
        formData.left = new FormAttachment(serverComboViewer.getControl(), TAB_HORIZONTAL_PADDING_LEVEL_2, SWT.RIGHT);
        formData.right = new FormAttachment(100, 0);
        serverURLText.setLayoutData(formData);

        formData = new FormData();
        formData.top = new FormAttachment(serverURLText, TAB_VERTICAL_PADDING_LEVEL_2, SWT.BOTTOM);
        formData.left = new FormAttachment(25, 0);
        formData.right = new FormAttachment(passwordText, 0, SWT.RIGHT);
        loginText.setLayoutData(formData);

        formData = new FormData();
        formData.top = new FormAttachment(loginText, 0, SWT.CENTER);
        formData.left = new FormAttachment(0, TAB_HORIZONTAL_PADDING_LEVEL_2);
        formData.right = new FormAttachment(loginText, 0 - TAB_HORIZONTAL_PADDING_LEVEL_2, SWT.LEFT);
        formData.bottom = new FormAttachment(loginText, 0, SWT.CENTER);
        loginLabel.setLayoutData(formData);

        formData = new FormData();
        formData.top = new FormAttachment(loginText, TAB_VERTICAL_PADDING_LEVEL_2, SWT.BOTTOM);
        formData.right = new FormAttachment(100, 0);
        formData.width = LoginLicenseDialogV2.getNewButtonSize(testButton).x;
        testButton.setLayoutData(formData);

        formData = new FormData();
        formData.top = new FormAttachment(testButton, 0, SWT.CENTER);
        formData.left = new FormAttachment(loginText, 0, SWT.LEFT);
        formData.right = new FormAttachment(testButton, 0 - TAB_HORIZONTAL_PADDING_LEVEL_2, SWT.LEFT);
        passwordText.setLayoutData(formData);

        formData = new FormData();
        formData.top = new FormAttachment(passwordText, 0, SWT.CENTER);
        formData.right = new FormAttachment(loginLabel, 0, SWT.RIGHT);
        passwordLabel.setLayoutData(formData);
    }

    /**
     * Cloud rows: the same combo and URL row, then one row with the token field from 18% of the
     * width, the browse button and the fetch button at the right edge. Login, password and test
     * controls keep their old layout data but are hidden by updateTokenPasswordPart.
     */
    private void layoutTicCloud() {

        FormData formData;
        formData = new FormData();
        formData.top = new FormAttachment(serverURLText, 0, SWT.TOP);
        formData.bottom = new FormAttachment(serverURLText, 0, SWT.BOTTOM);
        formData.left = new FormAttachment(0, TAB_HORIZONTAL_PADDING_LEVEL_1 + TAB_HORIZONTAL_PADDING_LEVEL_1);
        serverComboViewer.getControl().setLayoutData(formData);

        formData = new FormData();
        formData.top = new FormAttachment(0, 0);
        formData.left = new FormAttachment(serverComboViewer.getControl(), TAB_HORIZONTAL_PADDING_LEVEL_2, SWT.RIGHT);
        formData.right = new FormAttachment(100, 0);
        serverURLText.setLayoutData(formData);

        formData = new FormData();
        // Ten extra pixels above the token row compared with the login row of the non-cloud
        // arrangement.
        formData.top = new FormAttachment(serverURLText, TAB_VERTICAL_PADDING_LEVEL_2 + 10, SWT.BOTTOM);
        formData.right = new FormAttachment(100, 0);
        formData.width = LoginLicenseDialogV2.getNewButtonSize(tokenFetchButton).x;
        tokenFetchButton.setLayoutData(formData);

        formData = new FormData();
        formData.top = new FormAttachment(tokenFetchButton, 0, SWT.CENTER);
        formData.right = new FormAttachment(tokenFetchButton, 0 - TAB_HORIZONTAL_PADDING_LEVEL_2, SWT.LEFT);
        tokenBrowseButton.setLayoutData(formData);

        formData = new FormData();
        formData.top = new FormAttachment(tokenBrowseButton, 0, SWT.CENTER);
        formData.left = new FormAttachment(18, 0);
        formData.right = new FormAttachment(tokenBrowseButton, 0 - TAB_HORIZONTAL_PADDING_LEVEL_2, SWT.LEFT);
        tokenText.setLayoutData(formData);

        formData = new FormData();
        formData.top = new FormAttachment(tokenText, 0, SWT.CENTER);
        formData.left = new FormAttachment(0, TAB_HORIZONTAL_PADDING_LEVEL_2);
        formData.right = new FormAttachment(tokenText, 0 - TAB_HORIZONTAL_PADDING_LEVEL_2, SWT.LEFT);
        tokenLabel.setLayoutData(formData);
    }

    /**
     * Extends the base enable/disable to the token controls and the server combo. When enabled,
     * the fetch button becomes the shell's default button, so Enter fetches, until a server change
     * hands that role to the test button.
     */
    @Override
    protected void refreshUIRemotelyAreaEnable(boolean isEnable) {

        super.refreshUIRemotelyAreaEnable(isEnable);
        tokenText.setEnabled(isEnable);
        tokenBrowseButton.setEnabled(isEnable);
        refreshUIRemotelyServerOptionEnable(isEnable);
        tokenFetchButton.setEnabled(isEnable);

        if (isEnable) {
            tokenFetchButton.getShell().setDefaultButton(tokenFetchButton);
        }
    }

    @Override
    protected void refreshUIRemotelyServerOptionEnable(boolean enable) {
        serverComboViewer.getControl().setEnabled(enable);
    }

    /**
     * Returns the combo's first selected element, or null when nothing is selected.
     */
    protected Server getSelectedServer() {
        IStructuredSelection selection = (IStructuredSelection) serverComboViewer.getSelection();
        return (Server) selection.getFirstElement();
    }

    /**
     * Fills the bean from the inherited username, password and serverURL fields; for a cloud entry
     * the password holds the token copied in updateRemoteConnectionInfo, and the token flag is
     * set. The bean's name is then checked against the names already in the list.
     */
    @Override
    protected void setConnectionBean(ConnectionBean bean, final List<ConnectionBean> connectionBeanList) {
        bean.setUser(username);
        bean.setPassword(password);
        bean.setComplete(true);
        bean.setToken(isCloud());
        bean.getDynamicFields().put("url", serverURL);
        bean.setWorkSpace(getRecentWorkSpace());

        Set<String> beanNames = getConnectionBeanNamesFromList(connectionBeanList);

        checkConnectionBeanName(bean, beanNames);
    }

    /**
     * Maps the saved entry id to a default bean, e.g. after a successful update with the EU entry
     * selected, succeedServer has id "cloud_eu" and the EU default bean is returned. A null
     * snapshot or the "remote" id reaches the final branch.
     */
    @Override
    protected ConnectionBean createConnectionBean() {
        ConnectionBean connectionBean = null;

        String serverId = null;
        if (succeedServer != null) {
            serverId = succeedServer.getServerId();
        }

        if ("cloud_us".equals(serverId)) {
            connectionBean = ConnectionBean.getDefaultCloudUSConnectionBean();
        } else if ("cloud_eu".equals(serverId)) {
            connectionBean = ConnectionBean.getDefaultCloudEUConnectionBean();
        } else if ("cloud_apac".equals(serverId)) {
            connectionBean = ConnectionBean.getDefaultCloudAPACConnectionBean();
        } else if ("cloud_us_west".equals(serverId)) {
            connectionBean = ConnectionBean.getDefaultCloudUSWestConnectionBean();
        } else if ("cloud_aus".equals(serverId)) {
            connectionBean = ConnectionBean.getDefaultCloudAUSConnectionBean();
        } else if ("cloud_sg".equals(serverId)) {
            connectionBean = ConnectionBean.getDefaultCloudSGConnectionBean();
        } else if ("cloud_custom".equals(serverId)) {
            connectionBean = ConnectionBean.getDefaultCloudCustomConnectionBean();
        } else {
            connectionBean = ConnectionBean.getDefaultRemoteConnectionBean();
        }

        return connectionBean;

    }

    /**
     * Runs the base update first, then freezes a copy of the selected entry and, for cloud
     * entries, replaces the password with the token text so later steps send the token in the
     * password field.
     */
    @Override
    protected void updateRemoteConnectionInfo() {
        super.updateRemoteConnectionInfo();
        succeedServer = getSelectedServer().clone();

        if (isCloud()) {
            password = tokenText.getText();
        }
    }

    /**
     * Chooses the authorization type from the entry selected at call time: token for cloud
     * entries, user and password otherwise.
     */
    @Override
    protected Client getClient() throws PersistenceException, LoginException {
        Client client = new Client();
        if (isCloud()) {
            client.setAuthorizationType(Client.AuthorizationType.token);
        } else {
            client.setAuthorizationType(Client.AuthorizationType.userPassword);
        }
        return client;
    }

    /**
     * Also drops the saved entry so a later createConnectionBean returns the remote default bean.
     */
    @Override
    protected void clearRemoteConnectionInfo() {
        super.clearRemoteConnectionInfo();
        succeedServer = null;
    }

    @Override
    protected String getTACDefaultUrl() {
        return Messages.getString("FetchDialog.urlDefault");
    }

    /**
     * Registers the server-change, URL-edit, browse and fetch listeners on top of the base
     * listeners; the widgets from createRemotely must already exist.
     */
    @Override
    public void addListeners() {
        super.addListeners();

        this.serverComboViewer.addSelectionChangedListener(new ISelectionChangedListener() {

            @Override
            public void selectionChanged(SelectionChangedEvent event) {
                // After applying the new entry, focus goes to the password field and the test
                // button becomes the default button, replacing the fetch button set in
                // refreshUIRemotelyAreaEnable.
                onServerChanged(getSelectedServer());
                passwordText.forceFocus();
                passwordText.getShell().setDefaultButton(testButton);
            }

        });

        // Writes typed URLs back into the selected entry so each editable entry keeps its own URL
        // when the user switches away and back.
        this.serverURLText.addModifyListener(new ModifyListener() {

            @Override
            public void modifyText(ModifyEvent e) {
                Server server = getSelectedServer();
                // setText in onServerChanged also fires this listener; the check skips read-only
                // entries, whose setServerUrl would throw.
                if (server.isServerUrlEditable()) {
                    server.setServerUrl(serverURLText.getText());
                }
            }
        });

        // Derives the token page URL from the selected entry's URL through TMCRepositoryUtil and
        // opens it with the system's associated program. Any exception is printed and reported in
        // an error dialog titled like the shell.
        tokenBrowseButton.addSelectionListener(new SelectionAdapter() {

            public void widgetSelected(SelectionEvent e) {
                try {
                    String tokenUrl = TMCRepositoryUtil.getOnlineTokenURL(getSelectedServer().getServerUrl());
                    openBrower(tokenUrl);
                } catch (Exception e1) {
                    e1.printStackTrace();
                    MessageDialog.openError(getShell(), getShell().getText(),
                            Messages.getString("LoginLicensePage.getTokenUrl.failed"));
                }
            }

        });

        tokenFetchButton.addSelectionListener(new SelectionAdapter() {

            public void widgetSelected(SelectionEvent e) {
                fetchLicense();
            }

        });

    }

    /**
     * Cloud only when an entry is selected and marked cloud; with no selection the page behaves as
     * non-cloud.
     */
    private boolean isCloud() {
        Server selectedServer = getSelectedServer();
        if (selectedServer != null && selectedServer.isCloud()) {
            return true;
        }

        return false;
    }

    /**
     * Order matters: setting the text fires the URL modify listener, onLoginTextChanged swaps the
     * control set while originalServer still holds the previous id, layoutRemotely then arranges
     * the now-visible controls, and only last is the new id recorded.
     */
    protected void onServerChanged(final Server server) {
        serverURLText.setEditable(server.isServerUrlEditable());
        serverURLText.setVisible(server.isShowUrl());
        serverURLText.setText(server.getServerUrl());
        onLoginTextChanged();
        layoutRemotely();
        originalServer = server.getServerId();
    }

    /**
     * For cloud entries the login text is forced to lowercase and the caret or selection is
     * restored, e.g. "User@Host" becomes "user@host" with the cursor left where it was. Then the
     * token or password controls are shown for the current entry before the base handling runs.
     */
    @Override
    protected void onLoginTextChanged() {
        Server selectedServer = getSelectedServer();
        if (isCloud()) {
            String username = loginText.getText();
            String usernameInLowercase = username.toLowerCase();
            if (!username.equals(usernameInLowercase)) {
                Point selection = loginText.getSelection();
                loginText.setText(usernameInLowercase);
                loginText.setSelection(selection);
            }
        }

        updateTokenPasswordPart(isCloud(), !selectedServer.getServerId().equals(originalServer));

        super.onLoginTextChanged();
    }

    /**
     * Shows the token label, field and both token buttons for cloud entries and hides the login,
     * password and test controls; non-cloud entries get the reverse.
     */
    private void updateTokenPasswordPart(boolean isCloud, boolean isServerChanged) {

        hideControl(tokenLabel, !isCloud, true);
        hideControl(tokenText, !isCloud, true);
        hideControl(tokenBrowseButton, !isCloud, true);
        hideControl(tokenFetchButton, !isCloud, true);

        hideControl(loginLabel, isCloud, true);
        hideControl(loginText, isCloud, true);

        hideControl(passwordLabel, isCloud, true);
        hideControl(passwordText, isCloud, true);

        hideControl(testButton, isCloud, true);

    }

    /**
     * Layout data must be FormData or null, or the cast throws; the parent is re-laid out only
     * when layout data is present and autoLayout is true.
     */
    private void hideControl(Control control, boolean hide, boolean autoLayout) {
        control.setVisible(!hide);
        FormData layoutData = (FormData) control.getLayoutData();
        if (layoutData != null && autoLayout) {
            control.getParent().layout();
        }
    }

    /**
     * Opens the URL with the operating system's associated program, normally the default browser.
     */
    private void openBrower(String url) {
        Program.launch(url);
    }

    /**
     * Shows each Server by its name; any other element falls back to LabelProvider's default text.
     */
    private class ServerLabelProvider extends LabelProvider {

        @Override
        public String getText(Object element) {
            if (element instanceof Server) {
                return ((Server) element).getServerName();
            }
            return super.getText(element);
        }

    }
}
