/*
 * Shows a license page that gets license text either from a remote server, using a login, password
 * and server URL with a test button, or from a local file chosen by browsing or dropped onto the
 * page, and then validates it. The candidate text lives in licenseString. The Next button is
 * enabled only when validateLicense accepts that text. Pressing it hands the text to the owning
 * dialog and, when the license came from a successful remote fetch, stores the connection details
 * as a connection bean. The remote credentials are snapshotted into fields by fetchLicense and
 * cleared again unless that fetch succeeded. A separate migration-token link checks a token
 * against the company named in the current license and, if it passes, writes the token to the
 * configuration file and a system property.
 */
package org.talend.license.gui.ui.v2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.preference.PreferenceNode;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Text;
import org.talend.commons.model.TalendObject;
import org.talend.configurator.common.config.TalendConfiguratorManager;
import org.talend.license.gui.util.rest.Client;
import org.talend.license.gui.util.rest.RestUtil;
import org.talend.configurator.common.utils.Utils;
import org.talend.license.gui.util.VersionUtils;
import org.talend.json.JSONException;
import org.talend.json.JSONObject;
import org.talend.license.gui.exception.LoginException;
import org.talend.license.gui.exception.PersistenceException;
import org.talend.license.gui.i18n.Messages;
import org.talend.license.gui.object.ConnectionBean;
import org.talend.license.gui.ui.network.LoginNetworkPreferencePage;
import org.talend.license.gui.ui.network.proxy.LoginProxyPreferencePage;
import org.talend.license.gui.util.ConfigurationUtil;
import org.talend.license.gui.util.ConnectionUserPerReader;
import org.talend.license.gui.util.ServletUtil;
import org.talend.utils.migration.MigrationTokenUtil;

/**
 * Page shown inside the second-version license dialog. The widgets are built in instantiateControl
 * and placed by layoutControl with FormLayout attachments. The text fields below hold the state
 * that the listeners in addListeners read and update.
 */
@SuppressWarnings("restriction")
public class LoginLicensePage extends AbstractLoginActionPage {

    protected static final int STATUS_IMAGE_HIGHT = 38;

    protected static final int STATUS_IMAGE_WIDTH = 38;

    /**
     * JSON key that holds an error text, used both for the REST reply checked in fetchLicense and
     * for the servlet reply checked in getJsonObject.
     */
    private static final String ERROR = "error";

    /**
     * Name of a JVM system property. When it is true, the remote option is disabled and the
     * network settings link is never created.
     */
    private static final String DISABLE_TAC_LICENSE = "talend.hide.tacLicense"; //$NON-NLS-1$

    /**
     * The same key names the token both in the configuration settings file and in the system
     * property that is set after a successful token check.
     */
    private static final String MIGRATION_TOKENKEY = "force_import_unsupported_job"; //$NON-NLS-1$

    /**
     * Used by setExpiredDateText for a license that has not expired.
     */
    private static final Color COLOR_BLACK = new Color(null, 0, 0, 0);

    /**
     * Used for an expired license date and for the text of the token-status label.
     */
    private static final Color COLOR_RED = new Color(null, 240, 0, 0);

    protected Label title;

    protected Button remotely;

    protected Composite remotelyArea;

    protected CLabel loginLabel;

    protected Text loginText;

    protected CLabel passwordLabel;

    protected Text passwordText;

    protected Button testButton;

    protected CLabel serverUrlLabel;

    protected Text serverURLText;

    protected Button locallyButton;

    protected Button browse;

    protected Link networkSettingsLabel;

    protected Link migrationToken;

    protected Label expiredDateLabel;

    /**
     * Shows why the stored or entered migration token was rejected. It is hidden whenever the
     * token checks out or there is no license to check it against.
     */
    protected Label expiredTokenLabel;

    /**
     * Holds the expiry date of the current license. setExpiredDateText leaves it unchanged when
     * licenseString does not parse.
     */
    protected Label expiredDateText;

    /**
     * The license text that init read from disk, or "" when there was no file. The finish handler
     * compares it with licenseString to report whether the license changed.
     */
    protected String initialLicenceString;

    /**
     * The current candidate license text. It is replaced by browsing, by a file drop or by a
     * remote fetch, and is null when a file read failed.
     */
    protected String licenseString;

    /**
     * username, password and serverURL form a snapshot taken when the test button is pressed.
     * fetchLicense clears all three unless the fetch produced a valid license, and
     * setConnectionBean reads them when Next saves the connection.
     */
    protected String username;

    protected String password;

    protected String serverURL;

    /**
     * Set only by validateLicense(true) on a valid license. Every validation first resets it, so
     * any later local file or failed fetch turns it off again.
     */
    protected boolean isFetchLicenseFromTACSuccess;

    public LoginLicensePage(Composite parent, LoginLicenseDialogV2 dialog, LicenseConfiguration licenseConfig, int style) {
        super(parent, dialog, licenseConfig, style);
    }

    @Override
    public void preCreateControl() {

    }

    /**
     * Builds the page widgets. Unlike the remote fields, the token-status label depends on
     * licenseString, because its visibility comes from checking the configured token against the
     * current license.
     */
    @Override
    public void instantiateControl(Composite container) {
        title = new Label(container, SWT.WRAP);
        title.setForeground(backgroundBtnColor);
        title.setBackground(backgroundRadioColor);
        title.setFont(LoginLicenseDialogV2.fixedFont);
        title.setText(Messages.getString("LoginLicensePage.title.descriptionWithCloud")); //$NON-NLS-1$

        createRemotely(container);

        locallyButton = new Button(container, SWT.RADIO);
        locallyButton.setFont(LoginLicenseDialogV2.fixedFont);
        locallyButton.setBackground(backgroundRadioColor);
        locallyButton.setForeground(backgroundBtnColor);
        locallyButton.setText(Messages.getString("LoginLicensePage.locally.v2")); //$NON-NLS-1$
        browse = new Button(container, SWT.NONE);
        browse.setFont(LoginLicenseDialogV2.fixedFont);
        browse.setBackground(backgroundRadioColor);
        browse.setForeground(backgroundBtnColor);
        browse.setText(Messages.getString("LoginLicensePage.browse")); //$NON-NLS-1$

        migrationToken = new Link(container, SWT.NONE);
        migrationToken.setFont(LoginLicenseDialogV2.fixedFont);
        migrationToken.setBackground(backgroundRadioColor);
        migrationToken.setText("<a>" + Messages.getString("LoginLicensePage.migrationtoken.text") + "</a>"); //$NON-NLS-1$ //$NON-NLS-2$
        expiredTokenLabel = new Label(container, SWT.NONE);
        expiredTokenLabel.setForeground(LoginLicensePage.COLOR_RED);
        expiredTokenLabel.setText(Messages.getString("LoginLicensePage.migrationtoken.expiredToken")); //$NON-NLS-1$
        expiredTokenLabel.setVisible(false);
        // A stored token is checked at build time. -1, -2 and -3 each pick a message, and the
        // label is shown for any result other than 1.
        if (Utils.getConfigSettings() != null) {
            String tokenProperty = Utils.getConfigSettings().getProperty(LoginLicensePage.MIGRATION_TOKENKEY);
            if (tokenProperty != null && tokenProperty.trim().length() != 0) {
                int checkToken = this.checkToken(tokenProperty);
                if (checkToken == -1) {
                    expiredTokenLabel.setText(Messages.getString("LoginLicensePage.migrationtoken.expiredToken")); //$NON-NLS-1$
                } else if (checkToken == -2) {
                    expiredTokenLabel.setText(Messages.getString("LoginLicensePage.migrationtoken.expiredTokenErrorCompanyName")); //$NON-NLS-1$
                } else if (checkToken == -3) {
                    expiredTokenLabel.setText(Messages.getString("LoginLicensePage.migrationtoken.expiredTokenExpired")); //$NON-NLS-1$
                }
                expiredTokenLabel.setVisible(1 != checkToken);
            }
        }

        // With no license, getConfiguratorManager returns null, so checkToken would compare the
        // token's company with null and report -2. The label is hidden in that case instead.
        if (licenseString == null || licenseString.length() == 0) {
            expiredTokenLabel.setVisible(false);
        }

        // When the remote option is hidden this link stays null, and both layoutControl and
        // addListeners test for that before using it.
        if (!isHideTACLicense()) {
            networkSettingsLabel = new Link(container, SWT.NONE);
            networkSettingsLabel.setFont(LoginLicenseDialogV2.fixedFont);
            networkSettingsLabel.setBackground(backgroundRadioColor);
            networkSettingsLabel.setText("<a>" + Messages.getString("LoginProjectPage.networkSettings") + "</a>"); //$NON-NLS-1$ //$NON-NLS-2$
        }

        // The navigator area also adds the expiry widgets, and the finish button is relabelled as
        // "next" once that area exists.
        instantiateNavigatorArea(container);
        finishButton.setText(Messages.getString("LoginLicensePage.next")); //$NON-NLS-1$

    }

    /**
     * Builds the remote radio and its child composite, which holds the login, password and server
     * URL fields and the test button. The child composite gets its own FormLayout in
     * layoutControl.
     */
    protected void createRemotely(Composite container) {
        remotely = new Button(container, SWT.RADIO);
        remotely.setFont(LoginLicenseDialogV2.fixedFont);
        remotely.setBackground(backgroundRadioColor);
        remotely.setForeground(backgroundBtnColor);
        remotely.setText(Messages.getString("LoginLicensePage.remotely.v2")); //$NON-NLS-1$

        remotelyArea = new Composite(container, SWT.NONE);
        loginLabel = new CLabel(remotelyArea, SWT.RIGHT);
        loginLabel.setFont(LoginLicenseDialogV2.fixedFont);
        loginLabel.setForeground(backgroundBtnColor);
        loginLabel.setText(Messages.getString("LoginLicensePage.login")); //$NON-NLS-1$
        loginText = new Text(remotelyArea, SWT.BORDER);
        loginText.setBackground(backgroundRadioColor);
        loginText.setForeground(backgroundBtnColor);
        loginText.setFont(LoginLicenseDialogV2.fixedFont);
        // start from a default account instead of the last connection's account
        String userNameDefault = "security@company.com"; //$NON-NLS-1$
        loginText.setText(userNameDefault);
        loginText.setToolTipText(userNameDefault);
        passwordLabel = new CLabel(remotelyArea, SWT.RIGHT);
        passwordLabel.setFont(LoginLicenseDialogV2.fixedFont);
        passwordLabel.setForeground(backgroundBtnColor);
        passwordLabel.setText(Messages.getString("LoginLicensePage.password")); //$NON-NLS-1$
        // SWT.PASSWORD masks the typed characters. fetchLicense reads this field as the password
        // or, when the login field is hidden, as an access token.
        passwordText = new Text(remotelyArea, SWT.BORDER | SWT.PASSWORD);
        passwordText.setBackground(backgroundRadioColor);
        passwordText.setForeground(backgroundBtnColor);
        passwordText.setFont(LoginLicenseDialogV2.fixedFont);
        serverUrlLabel = new CLabel(remotelyArea, SWT.RIGHT);
        serverUrlLabel.setFont(LoginLicenseDialogV2.fixedFont);
        serverUrlLabel.setForeground(backgroundBtnColor);
        serverUrlLabel.setBackground(backgroundRadioColor);
        serverUrlLabel.setText(Messages.getString("LoginLicensePage.serverURL")); //$NON-NLS-1$
        serverURLText = new Text(remotelyArea, SWT.BORDER);
        serverURLText.setBackground(backgroundRadioColor);
        serverURLText.setForeground(backgroundBtnColor);
        serverURLText.setFont(LoginLicenseDialogV2.fixedFont);
        // start from the default server url instead of the last connection's url
        String urlDefault = getTACDefaultUrl();
        serverURLText.setText(urlDefault);
        serverURLText.setToolTipText(urlDefault);
        testButton = new Button(remotelyArea, SWT.NONE);
        testButton.setFont(LoginLicenseDialogV2.fixedFont);
        testButton.setForeground(backgroundBtnColor);
        testButton.setBackground(backgroundRadioColor);
        testButton.setText(Messages.getString("LoginLicensePage.test")); //$NON-NLS-1$
        testButton.setToolTipText(Messages.getString("LoginLicensePage.test.tooltip")); //$NON-NLS-1$
    }

    /**
     * Adds the license-expiry label and value to the navigator area. The value is filled right
     * away from whatever licenseString holds at this point.
     */
    @Override
    protected void instantiateNavigatorArea(Composite container) {
        super.instantiateNavigatorArea(container);

        expiredDateLabel = new Label(navigateArea, SWT.NONE);
        expiredDateLabel.setForeground(backgroundBtnColor);
        expiredDateLabel.setText(Messages.getString("ConfigObjectDialog.licenseExpirationLabel"));//$NON-NLS-1$
        expiredDateText = new Label(navigateArea, SWT.NONE);
        setExpiredDateText();
    }

    /**
     * The controls are chained from top to bottom: title, remote radio, remote composite, then the
     * local radio and browse button. The token link, the status label and the expiry widgets are
     * anchored to the navigator area.
     */
    @Override
    protected void layoutControl() {
        super.layoutNavigatorArea();
        FormData formData = new FormData();
        formData.top = new FormAttachment(0, 0);
        formData.left = new FormAttachment(0, 0);
        formData.right = new FormAttachment(100, 0);
        title.setLayoutData(formData);

        formData = new FormData();
        formData.top = new FormAttachment(title, TAB_VERTICAL_PADDING_LEVEL_1, SWT.BOTTOM);
        formData.left = new FormAttachment(title, TAB_HORIZONTAL_PADDING_LEVEL_1, SWT.LEFT);
        remotely.setLayoutData(formData);

        formData = new FormData();
        formData.top = new FormAttachment(remotely, TAB_VERTICAL_PADDING_LEVEL_1, SWT.BOTTOM);
        formData.right = new FormAttachment(100, -1 * TAB_HORIZONTAL_PADDING_LEVEL_2);
        formData.left = new FormAttachment(0, 0);
        remotelyArea.setLayoutData(formData);
        remotelyArea.setLayout(new FormLayout());
        layoutRemotely();

        // The browse button sits to the right of the local radio's measured width. For example, a
        // radio 120 px wide gives a left edge of 120 plus level-2 padding from the remote radio's
        // left, and the right edge adds the button's computed width. The bottom edge is the top
        // offset plus the button height plus 2.
        Point locallyButtonSize = locallyButton.computeSize(SWT.DEFAULT, SWT.DEFAULT);
        Point browseButtonSize = LoginLicenseDialogV2.getNewButtonSize(browse);
        int browseButtonX = locallyButtonSize.x + TAB_HORIZONTAL_PADDING_LEVEL_2;
        formData = new FormData();
        formData.top = new FormAttachment(remotelyArea, TAB_VERTICAL_PADDING_LEVEL_1, SWT.BOTTOM);
        formData.left = new FormAttachment(remotely, browseButtonX, SWT.LEFT);
        formData.right = new FormAttachment(remotely, browseButtonX + browseButtonSize.x, SWT.LEFT);
        formData.bottom = new FormAttachment(remotelyArea, TAB_VERTICAL_PADDING_LEVEL_1 + browseButtonSize.y + 2, SWT.BOTTOM);
        browse.setLayoutData(formData);

        formData = new FormData();
        // The local radio is centred vertically on the browse button rather than on its own top,
        // so the two line up whatever height the button ends up with.
        formData.top = new FormAttachment(browse, 0, SWT.CENTER);
        formData.left = new FormAttachment(remotely, 0, SWT.LEFT);
        locallyButton.setLayoutData(formData);

        // The token link and its status label sit just above the navigator area, with the label
        // placed directly right of the link.
        formData = new FormData();
        formData.bottom = new FormAttachment(navigateArea, -TAB_VERTICAL_PADDING_LEVEL_1, SWT.TOP);
        formData.left = new FormAttachment(navigateArea, TAB_HORIZONTAL_PADDING_LEVEL_1, SWT.LEFT);
        migrationToken.setLayoutData(formData);
        formData = new FormData();
        formData.bottom = new FormAttachment(navigateArea, -TAB_VERTICAL_PADDING_LEVEL_1, SWT.TOP);
        formData.left = new FormAttachment(migrationToken, TAB_VERTICAL_PADDING_LEVEL_1, SWT.RIGHT);
        expiredTokenLabel.setLayoutData(formData);

        // Both expiry widgets sit 13 px below the separator line, with the date value to the right
        // of its caption.
        formData = new FormData();
        formData.top = new FormAttachment(navigatorSeperatorLine, 13, SWT.BOTTOM);
        formData.left = new FormAttachment(0, 0);
        expiredDateLabel.setLayoutData(formData);
        formData = new FormData();
        formData.top = new FormAttachment(navigatorSeperatorLine, 13, SWT.BOTTOM);
        formData.left = new FormAttachment(expiredDateLabel, TAB_HORIZONTAL_PADDING_LEVEL_2, SWT.RIGHT);
        expiredDateText.setLayoutData(formData);

        if (networkSettingsLabel != null) {
            formData = new FormData();
            formData.top = new FormAttachment(migrationToken, 0, SWT.CENTER);
            formData.right = new FormAttachment(navigateArea, -1 * TAB_HORIZONTAL_PADDING_LEVEL_1, SWT.RIGHT);
            networkSettingsLabel.setLayoutData(formData);
        }

    }

    /**
     * Inside the remote composite the text fields run from 25% of the width to the right edge.
     * Every label's right edge is tied to the login label, so all the labels end in one column.
     */
    protected void layoutRemotely() {
        FormData formData;
        formData = new FormData();
        formData.top = new FormAttachment(0, 0);
        formData.right = new FormAttachment(100, 0);
        formData.left = new FormAttachment(25, 0);
        loginText.setLayoutData(formData);
        formData = new FormData();
        formData.top = new FormAttachment(loginText, 0, SWT.CENTER);
        formData.left = new FormAttachment(0, TAB_HORIZONTAL_PADDING_LEVEL_2);
        formData.right = new FormAttachment(loginText, -1 * TAB_HORIZONTAL_PADDING_LEVEL_2, SWT.LEFT);
        formData.bottom = new FormAttachment(loginText, 0, SWT.CENTER);
        loginLabel.setLayoutData(formData);

        formData = new FormData();
        formData.top = new FormAttachment(loginText, TAB_VERTICAL_PADDING_LEVEL_2, SWT.BOTTOM);
        formData.left = new FormAttachment(loginText, 0, SWT.LEFT);
        formData.right = new FormAttachment(loginText, 0, SWT.RIGHT);
        passwordText.setLayoutData(formData);

        formData = new FormData();
        formData.top = new FormAttachment(passwordText, 0, SWT.CENTER);
        formData.bottom = new FormAttachment(passwordText, 0, SWT.CENTER);
        formData.right = new FormAttachment(loginLabel, 0, SWT.RIGHT);
        passwordLabel.setLayoutData(formData);

        formData = new FormData();
        formData.top = new FormAttachment(passwordText, TAB_VERTICAL_PADDING_LEVEL_2, SWT.BOTTOM);
        formData.right = new FormAttachment(loginText, 0, SWT.RIGHT);
        // The test button takes its computed width at the right edge, and the URL field fills the
        // space between the field column's left edge and the button.
        formData.left = new FormAttachment(loginText, -1 * LoginLicenseDialogV2.getNewButtonSize(testButton).x, SWT.RIGHT);
        testButton.setLayoutData(formData);

        formData = new FormData();
        formData.top = new FormAttachment(testButton, 0, SWT.CENTER);
        formData.left = new FormAttachment(loginText, 0, SWT.LEFT);
        formData.right = new FormAttachment(testButton, -1 * TAB_HORIZONTAL_PADDING_LEVEL_2, SWT.LEFT);
        formData.bottom = new FormAttachment(testButton, 0, SWT.CENTER);
        serverURLText.setLayoutData(formData);

        formData = new FormData();
        formData.top = new FormAttachment(testButton, 0, SWT.CENTER);
        formData.right = new FormAttachment(loginLabel, 0, SWT.RIGHT);
        formData.bottom = new FormAttachment(testButton, 0, SWT.CENTER);
        serverUrlLabel.setLayoutData(formData);
    }

    /**
     * Resets the fetch flag and loads the license from the object file, if there is one. When
     * reading fails, readFileContent shows an error and returns null, so both fields can be null.
     */
    @Override
    public void init() throws Throwable {
        super.init();
        this.isFetchLicenseFromTACSuccess = false;
        File licenseFile = Utils.getObjectFile();
        if (licenseFile.isFile() && licenseFile.exists()) {
            initialLicenceString = readFileContent(licenseFile);
            licenseString = initialLicenceString;
        } else {
            initialLicenceString = ""; //$NON-NLS-1$
            licenseString = initialLicenceString;
        }


    }

    /**
     * Runs once the widgets exist. It hides the always-ask checkbox and picks remote mode by
     * default, or local mode when the hide property is set. The closing validation passes false
     * for showLicenseNeeded so that an empty license produces no error message at startup.
     */
    @Override
    public void afterCreateControl() {
        this.alwaysAsk.setVisible(false);
        // The previous button is hidden unless the product reports itself as powered by the
        // platform vendor.
        if(!org.talend.configurator.common.utils.Utils.isPoweredByTalend()) {
            this.previousButton.setVisible(false);
        }
        boolean selectRemote = true;
        if (isHideTACLicense()) {
            selectRemote = false;
            remotely.setEnabled(false);
        }
        remotely.setSelection(selectRemote);
        refreshUIRemotelyAreaEnable(selectRemote);
        locallyButton.setSelection(!selectRemote);
        refreshUILocallyAreaEnable(!selectRemote);
        validateLicense(false, false);
    }

    @Override
    public void refreshUIData() {
    }

    @Override
    public void check() {
    }

    /**
     * Wires the widget events. Text changes only update tooltips. Test, browse and file drop each
     * replace licenseString and revalidate, and Next finishes the dialog.
     */
    @Override
    public void addListeners() {
        if (previousButton != null) {
            previousButton.addSelectionListener(new SelectionAdapter() {

                @Override
                public void widgetSelected(SelectionEvent e) {
                    try {
                        gotoPreviousPage();
                    } catch (Throwable e1) {
                        e1.printStackTrace();
                    }
                }

            });
        }

        loginText.addModifyListener(new ModifyListener() {

            @Override
            public void modifyText(ModifyEvent e) {
                onLoginTextChanged();
            }
        });

        serverURLText.addModifyListener(new ModifyListener() {

            @Override
            public void modifyText(ModifyEvent e) {
                serverURLText.setToolTipText(serverURLText.getText());
            }
        });
        testButton.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                fetchLicense();
            }

        });

        // Parses the license again before closing. If the parse or saving the connection throws,
        // the handler returns and the dialog stays open. The connection is saved only when the
        // license came from a successful remote fetch.
        finishButton.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                try{
                    new TalendObject(licenseString);
                    if (isFetchLicenseFromTACSuccess) {
                        saveConnectionBean();
                    }
                }catch(Throwable exception){
                    return;
                }
                // Here, "changed" means the text differs from what init read from disk. A file
                // identical to the stored one yields false.
                loginDialog.isLicenseChangedSuccessfully = !isLicenseSameAsBefore();
                loginDialog.licenseText = licenseString;
                loginDialog.okPressed();
            }

        });

        browse.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                // Both "*" and "*.*" filters are offered. open() returns null when the user
                // cancels, and that case is ignored.
                FileDialog dilaog = new FileDialog(getShell());
                dilaog.setText(getShell().getText());
                dilaog.setFilterExtensions(new String[] { "*", "*.*" }); //$NON-NLS-1$ //$NON-NLS-2$
                String file = dilaog.open();
                if (file != null && !file.isEmpty()) {
                    licenseString = readFileContent(new File(file));
                    // The one-argument validateLicense passes isFromRemote as false, so picking a
                    // file after a fetch clears the fetch flag and no connection will be saved.
                    validateLicense(false);
                    setExpiredDateText();
                }
            }

        });

        // SWT sends selection events to both the radio being selected and the one being cleared.
        // So each listener only tracks its own button, and the two areas switch together.
        remotely.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                if (remotely.getSelection()) {
                    refreshUIRemotelyAreaEnable(true);
                } else {
                    refreshUIRemotelyAreaEnable(false);
                }
            }

        });

        locallyButton.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                if (locallyButton.getSelection()) {
                    refreshUILocallyAreaEnable(true);
                } else {
                    refreshUILocallyAreaEnable(false);
                }
            }

        });
        // Opens an input dialog seeded with the stored token, or "" if there is none. The
        // validator rejects blank input, so OK cannot be pressed with an empty value.
        migrationToken.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                String oldValue = null;

                Properties configSettings = Utils.getConfigSettings();
                if (configSettings != null) {
                    oldValue = configSettings.getProperty(LoginLicensePage.MIGRATION_TOKENKEY);
                }
                oldValue = (oldValue != null) ? oldValue : ""; //$NON-NLS-1$ 

                String dialogMessage =Messages.getString("LoginLicensePage.migrationtoken.inputMessage"); //$NON-NLS-1$
                InputDialog inputDialog = new InputDialog(migrationToken.getShell(), Messages
                  .getString("LoginLicensePage.migrationtoken.text"), dialogMessage, //$NON-NLS-1$

                  oldValue, new IInputValidator() {

                      @Override
                      public String isValid(String newText) {
                          if (newText.trim().length() == 0) {
                              return Messages.getString("LoginLicensePage.migrationtoken.emptyMessage"); //$NON-NLS-1$
                          }
                          return null;
                      }
                  });

                if (inputDialog.open() == Window.OK) {
                    String value = inputDialog.getValue();

                    // Acts only on a non-blank value and loaded configuration settings. Otherwise
                    // control falls through to the failure dialog at the end.
                    if (value != null && configSettings != null && value.trim().length() > 0) {
                        try {

                            // A null manager means there is no parseable license, so there is no
                            // company to check the token against.
                            TalendConfiguratorManager manager = getConfiguratorManager();
                            if (manager == null) {
                                MessageDialog.openInformation(migrationToken.getShell(), Messages
                                  .getString("LoginLicensePage.migrationtoken.failure"),
                                  Messages.getString("LoginLicensePage.migrationtoken.licenseEmptyFailureMessage"));
                                return;
                            }
                            int checkToken = LoginLicensePage.this.checkToken(value);

                            // For a valid token, the status label is hidden, the token is put into
                            // the settings and the system property, the settings file is
                            // rewritten, success is reported, and the handler returns.
                            if (checkToken == 1) {
                                expiredTokenLabel.setVisible(false);
                                configSettings.setProperty(LoginLicensePage.MIGRATION_TOKENKEY, value);
                                System.setProperty(LoginLicensePage.MIGRATION_TOKENKEY, value);

                                FileOutputStream fout;
                                fout = new FileOutputStream(Utils.getConfigFile());
                                configSettings.store(fout, "#Configuration File"); //$NON-NLS-1$
                                fout.flush();
                                fout.close();

                                MessageDialog.openInformation(migrationToken.getShell(), Messages
                                  .getString("LoginLicensePage.migrationtoken.success"),
                                  Messages.getString("LoginLicensePage.migrationtoken.successMessage")); //$NON-NLS-1$
                                return;
                            }
                            // For a rejected token, the code picks the label text and shows the
                            // label, then carries on to the failure dialog below. If writing the
                            // file throws, the empty catch blocks also lead there, although the
                            // settings and system property have already been updated by then.
                            if (checkToken == -1) {

                                expiredTokenLabel.setText(Messages.getString("LoginLicensePage.migrationtoken.expiredToken")); //$NON-NLS-1$
                            } else if (checkToken == -2) {

                                expiredTokenLabel.setText(Messages.getString("LoginLicensePage.migrationtoken.expiredTokenErrorCompanyName")); //$NON-NLS-1$
                            } else if (checkToken == -3) {
                                expiredTokenLabel.setText(Messages.getString("LoginLicensePage.migrationtoken.expiredTokenExpired")); //$NON-NLS-1$
                            }
                            expiredTokenLabel.setVisible(true);

                        } catch (URISyntaxException e1) {
                        } catch (IOException e1) {
                        }

                    }
                    // Reached for every outcome after OK except a valid token and a missing
                    // license. Cancelling the input dialog skips it.
                    MessageDialog.openInformation(migrationToken.getShell(), Messages
                      .getString("LoginLicensePage.migrationtoken.failure"), //$NON-NLS-1$
                      Messages.getString("LoginLicensePage.migrationtoken.failureMessage")); //$NON-NLS-1$
                }
            }
        });

        if (networkSettingsLabel != null) {
            networkSettingsLabel.addSelectionListener(new SelectionAdapter() {

                @Override
                public void widgetSelected(SelectionEvent e) {
                    onNetworkSettingsClicked();
                }

            });
        }

        // Lets a license file be dropped anywhere on the page. Only a drop of exactly one readable
        // regular file is used, and any exception during reading is ignored.
        DropTarget dropTarget = new DropTarget(this, DND.DROP_DEFAULT | DND.DROP_COPY | DND.DROP_MOVE | DND.DROP_LINK);
        dropTarget.setTransfer(new Transfer[] { FileTransfer.getInstance() });
        dropTarget.addDropListener(new DropTargetAdapter() {

            @Override
            public void drop(DropTargetEvent event) {
                if (event.data instanceof String[]) {
                    String[] selectFiles = (String[]) event.data;
                    if (selectFiles.length == 1) {
                        try {
                            File file = new File(selectFiles[0]);
                            if (file.isFile() && file.canRead()) {
                                licenseString = readFileContent(file);
                                validateLicense(false);
                                setExpiredDateText();
                                return;
                            }
                        } catch (Exception exception) {
                        }
                    }
                }
            }
        });
    }

    /**
     * 1 , right ,"The Token is correct". -1 the token is invalid or cannot be checked. -2 the token can not be
     * authorized for current company. -3 the token is expired.
     */
    private int checkToken(String value) {
        if (value != null && value.trim().length() > 0) {
            // A null map means the token could not be read, which gives -1.
            Map<String, Date> migrationTokenTime = MigrationTokenUtil.getMigrationTokenTime(value);
            if (migrationTokenTime == null) {
                return -1;
            }

            String companyNameInToken = null;
            Date dateInToken = null;

            // The map is expected to hold one company with its date. If it held more, the entry
            // visited last would be used.
            for (String companyName : migrationTokenTime.keySet()) {
                companyNameInToken = companyName;
                dateInToken = migrationTokenTime.get(companyName);
            }

            // The company to match comes from the license currently in licenseString. It stays
            // null when there is no parseable license.
            TalendConfiguratorManager manager = getConfiguratorManager();
            String companyNameInLicense = null;
            Date currentDate = new Date();
            if (manager != null) {
                companyNameInLicense = manager.getCompanyName();
            }

            // For example, with token company "A" and license company "A", a date after now gives
            // 1 and a date before now gives -3. With token company "B", the result is -2 whatever
            // the date. A matching company with a null date gives -1, and so does a date equal to
            // now, since it is neither after nor before.
            if (companyNameInToken != null && !companyNameInToken.isEmpty()
              && companyNameInToken.equals(companyNameInLicense)) {
                if (dateInToken != null && dateInToken.after(currentDate)) {
                    return 1;
                }
            }
            if (companyNameInToken != null && !companyNameInToken.isEmpty() && !companyNameInToken.equals(companyNameInLicense)) {
                return -2;
            }
            if (dateInToken != null && dateInToken.before(currentDate)) {
                return -3;
            }

            return -1;

        }
        return -1;
    }

    /**
     * Hook that subclasses can override. Here it only mirrors the login text into the tooltip.
     */
    protected void onLoginTextChanged() {
        loginText.setToolTipText(loginText.getText());
    }

    /**
     * Reads the stored connection list, merges the fetched connection into it, and writes the
     * whole list back.
     */
    protected void saveConnectionBean() {
        List<ConnectionBean> connectionBeanList = ConnectionUserPerReader.getInstance().readConnections();
        configConnectionBean(connectionBeanList);
        ConnectionUserPerReader.getInstance().saveConnections(connectionBeanList);
    }

    /**
     * setConnectionBean fills the new bean and renames it before the search. An existing complete
     * bean with the same repository id, user, password, workspace and "url" field is reused
     * instead of adding a duplicate.
     */
    private void configConnectionBean(List<ConnectionBean> connectionBeanList) {
        ConnectionBean newBean = createConnectionBean();
        setConnectionBean(newBean, connectionBeanList);
        boolean alreadyExist = false;
        if (!connectionBeanList.isEmpty()) {
            Iterator<ConnectionBean> iterator = connectionBeanList.iterator();
            while (iterator.hasNext()) {
                ConnectionBean connBean = iterator.next();
                if (connBean.isComplete()) {
                    if (newBean.getRepositoryId().equals(connBean.getRepositoryId())
                      && newBean.getUser().equals(connBean.getUser()) && newBean.getPassword().equals(connBean.getPassword())
                      && newBean.getWorkSpace().equals(connBean.getWorkSpace())
                      && newBean.getDynamicFields().get("url").equals(connBean.getDynamicFields().get("url"))) {
                        alreadyExist = true;
                        newBean = connBean;
                        break;
                    }
                }
            }
        }
        if (!alreadyExist) {
            connectionBeanList.add(newBean);
        }
        // The bean stored as the last connection is the reused one when a match was found,
        // otherwise the new one.
        if (ConfigurationUtil.isAlwaysAskAtStartup()) {
            ConnectionUserPerReader.getInstance().saveLastConnectionBean(newBean);
        }
    }

    /**
     * Copies the snapshot taken by fetchLicense into the bean, marks it complete and sets the
     * current workspace. Its name is then made unique among the existing beans.
     */
    protected void setConnectionBean(ConnectionBean bean, List<ConnectionBean> connectionBeanList) {
        bean.setUser(username);
        bean.setPassword(password);
        bean.setComplete(true);
        bean.getDynamicFields().put("url", serverURL);//$NON-NLS-1$
        bean.setWorkSpace(getRecentWorkSpace());
        Set<String> beanNames = getConnectionBeanNamesFromList(connectionBeanList);
        checkConnectionBeanName(bean, beanNames);
    }

    /**
     * Appends an increasing counter until the name is free. For example, with "X" and "X1" taken,
     * origin "X" tries "X", then "X1", then settles on "X2". The prefix increment means the first
     * suffix tried is 1.
     */
    protected void checkConnectionBeanName(ConnectionBean bean, Set<String> beanNames) {
        String originName = bean.getName();
        String newName = originName;
        int i = 0;
        while (beanNames.contains(newName)) {
            newName = originName + ++i;
        }
        bean.setName(newName);
    }

    protected Set<String> getConnectionBeanNamesFromList(List<ConnectionBean> connectionBeanList) {
        Set<String> beanNames = new HashSet<String>();
        for (ConnectionBean connectionBean : connectionBeanList) {
            beanNames.add(connectionBean.getName());
        }
        return beanNames;

    }

    /**
     * Overridable source of the bean to fill. By default it is the platform's default remote OEM
     * connection.
     */
    protected ConnectionBean createConnectionBean() {
        return ConnectionBean.getDefaultOemRemoteConnectionBean();
    }

    /**
     * Switches every remote field and the test button on or off. When enabling, it makes the test
     * button the shell's default, so Enter starts a fetch.
     */
    protected void refreshUIRemotelyAreaEnable(boolean isEnable) {
        loginLabel.setEnabled(isEnable);
        loginText.setEnabled(isEnable);
        if (passwordLabel != null && !passwordLabel.isDisposed()) {
            passwordLabel.setEnabled(isEnable);
        }
        passwordText.setEnabled(isEnable);
        refreshUIRemotelyServerOptionEnable(isEnable);

        // The URL field's colours are set again each time its enabled state changes.
        serverURLText.setEnabled(isEnable);
        serverURLText.setForeground(backgroundBtnColor);
        serverURLText.setBackground(backgroundRadioColor);
        testButton.setEnabled(isEnable);
        if (isEnable) {
            testButton.getShell().setDefaultButton(testButton);
        }
    }

    protected void refreshUIRemotelyServerOptionEnable(boolean enable) {
        serverUrlLabel.setEnabled(enable);
        serverUrlLabel.setBackground(backgroundRadioColor);
        serverUrlLabel.setForeground(backgroundBtnColor);
    }

    /**
     * The counterpart for local mode: enabling makes browse the shell's default button.
     */
    protected void refreshUILocallyAreaEnable(boolean isEnable) {
        browse.setEnabled(isEnable);
        if (isEnable) {
            browse.getShell().setDefaultButton(browse);
        }
    }

    @Override
    public Object getCheckedErrors() {
        return null;
    }

    /**
     * Turns the workspace instance-location URL into a platform file path.
     */
    protected String getRecentWorkSpace() {
        return new Path(Platform.getInstanceLocation().getURL().getPath()).toFile().getPath();
    }

    /**
     * Snapshots the three remote fields, so later calls such as getLicenseKey and
     * setConnectionBean use these values rather than the live widgets.
     */
    protected void updateRemoteConnectionInfo() {
        this.username = this.loginText.getText();
        this.password = this.passwordText.getText();
        this.serverURL = this.serverURLText.getText();
    }

    /**
     * Takes the snapshot, optionally checks an access token, asks the server for a key, and
     * validates it as a remote license. The finally block runs even after the early returns, so
     * every failed attempt clears the snapshot and the flag.
     */
    protected void fetchLicense() {
        updateRemoteConnectionInfo();

        try {
            // with the login field hidden, the password field holds a personal access token
            if (!(loginText.isVisible())) {
                if (!getClient().validatePAT(password, serverURL)) {
                    MessageDialog.openError(this.getShell(), this.getShell().getText(),
                      Messages.getString("LoginLicensePage.invalidPAT.message", Integer.valueOf(60)));
                    return;
                }
            }

            // Only the REST path can return an object carrying the error key. The servlet path
            // turns such a reply into a PersistenceException inside getJsonObject.
            JSONObject object = getLicenseKey(username, password);
            if (object.has(ERROR)) {
                MessageDialog.openError(this.getShell(), this.getShell().getText(), (String) object.get(ERROR));
                return;
            }
            // The license text joins the two reply fields with an underscore. For example,
            // customerName "C" and licenseKey "K1" give "C_K1".
            licenseString = (String) object.get("customerName") + "_" + (String) object.get("licenseKey");
            this.validateLicense(true);
            setExpiredDateText();
        } catch (Exception e) {
            // Uses the exception's own message, or a generic fetch-failure text when that message
            // is null or blank.
            String message = e.getMessage();
            if(message == null || message.trim().isEmpty()) {
                message = Messages.getString("LoginLicensePage.fetchLicense.failed");
            }
            e.printStackTrace();
            MessageDialog.openError(this.getShell(), this.getShell().getText(), message);
            return;
        } finally {
            if (!this.isFetchLicenseFromTACSuccess) {
                this.clearRemoteConnectionInfo();
            }
        }
    }

    protected void clearRemoteConnectionInfo() {
        username = null;
        password = null;
        serverURL = null;
        this.isFetchLicenseFromTACSuccess = false;
    }

    /**
     * A new Client is created on each call, so the token check and the key request use separate
     * instances.
     */
    protected Client getClient() throws PersistenceException, LoginException {
        return new Client();
    }

    /**
     * RestUtil.useRestApi chooses the path. REST calls the client with the snapshot URL and wraps
     * any exception, while the servlet path builds a request URL from the method name, the product
     * version and the credentials.
     */
    private JSONObject getLicenseKey(String user, String password) throws PersistenceException, LoginException {
        JSONObject jsonObject = null;
        boolean useRest = RestUtil.useRestApi();
        if (useRest) {
            try {
                jsonObject = getClient().getLicenseKey(serverURL, user, password);
            } catch (Exception e) {
                throw new PersistenceException(e);
            }
        } else {
            String url = ServletUtil.computeUrlForGetLicense("getLicenseKey", VersionUtils.getVersion(), user, password);
            jsonObject = getJsonObject(url);
        }
        return jsonObject;
    }

    /**
     * Converts a JSON parse failure, or a reply that carries the error key, into a
     * PersistenceException, so callers only ever receive a usable object.
     */
    private JSONObject getJsonObject(String url) throws PersistenceException, LoginException {
        try {
            JSONObject jsonObject = ServletUtil.deserializeJsonObject(getText(url));
            if (jsonObject.has(ERROR)) {
                throw new PersistenceException((String) jsonObject.get(ERROR));
            }
            return jsonObject;
        } catch (JSONException e) {
            throw new PersistenceException(e);
        }
    }

    /**
     * Fetches the reply from the snapshot server URL and passes it through the general and login
     * error handlers before handleResponse extracts the returned text.
     */
    private String getText(String url) throws PersistenceException, LoginException {
        String content = ServletUtil.getContent(serverURL, url);
        ServletUtil.handleError(content);
        ServletUtil.handleLoginError(content);
        return ServletUtil.handleResponse(content);
    }

    /**
     * Variant that reports an empty license as "license needed".
     */
    protected boolean validateLicense(boolean isFromRemote) {
        return this.validateLicense(isFromRemote, true);
    }

    /**
     * Disables Next and clears the fetch flag first, so every failing path leaves them off. The
     * message is built in three styled parts: the caption, the product name and edition, and the
     * status.
     */
    protected boolean validateLicense(boolean isFromRemote, boolean showLicenseNeeded) {
        boolean validateResult = false;
        this.finishButton.setEnabled(false);
        this.isFetchLicenseFromTACSuccess = false;
        if (licenseString == null || licenseString.isEmpty()) {
            if (showLicenseNeeded) {
                errorManager.setErrMessage(Messages.getString("LoginLicensePage.licenseNeeded")); //$NON-NLS-1$
            }
            return validateResult;
        }

        String message = "";
        List<StyleRange> styleRangeList = new ArrayList<StyleRange>();
        int endIndex = 0;
        try {
            TalendObject talendObject = new TalendObject(licenseString);
            TalendConfiguratorManager manager = new TalendConfiguratorManager(talendObject);

            // Worked example: a caption of 8 characters plus a space gives startIndex 9 and a
            // first range 0..9. Product "P" and edition "E" bring endIndex to 13, so the second
            // range starts at 9 with length 4, and the final range runs from 13 to the end of the
            // status text.
            message = Messages.getString("ConfigObjectDialog.LicenseInfo.v2") + " "; //$NON-NLS-1$ //$NON-NLS-2$
            int startIndex = message.length();
            StyleRange styleRange = new StyleRange();
            styleRangeList.add(styleRange);
            styleRange.font = LoginLicenseDialogV2.errorFont;
            styleRange.foreground = LoginLicenseDialogV2.WHITE_COLOR;
            styleRange.start = 0;
            styleRange.length = startIndex;

            String product = talendObject.getString("products/productName"); //$NON-NLS-1$
            if (product != null && !product.trim().isEmpty()) {
                message += product + " "; //$NON-NLS-1$
            }

            product = talendObject.getString("products/productEdition"); //$NON-NLS-1$
            if (product != null && !product.trim().isEmpty()) {
                message += product + " "; //$NON-NLS-1$
            }
            endIndex = message.length();
            styleRange = new StyleRange();
            styleRangeList.add(styleRange);
            styleRange.font = LoginLicenseDialogV2.errorFontBorder;
            styleRange.foreground = LoginLicenseDialogV2.WHITE_COLOR;
            styleRange.start = startIndex;
            styleRange.length = endIndex - startIndex;

            // Expiry is tested before version, so an expired license of the wrong version reports
            // only that it has expired.
            if (manager.isExpired()) {
                message += Messages.getString("ConfigObjectDialog.hasExpired"); //$NON-NLS-1$
            } else if (!manager.isVersionCorrect()) {
                message += Messages.getString("ConfigObjectDialog.notCorrect"); //$NON-NLS-1$
            } else {
                validateResult = true;
                message += Messages.getString("ConfigObjectDialog.lblMessage2"); //$NON-NLS-1$
            }
        } catch (Throwable e) {
            if (e instanceof InvocationTargetException && ((InvocationTargetException) e).getTargetException() != null) {
                message = ((InvocationTargetException) e).getTargetException().getMessage();
            } else {
                message = e.getMessage();
            }
        }
        StyleRange styleRange = new StyleRange();
        styleRangeList.add(styleRange);
        styleRange.font = LoginLicenseDialogV2.errorFont;
        styleRange.foreground = LoginLicenseDialogV2.WHITE_COLOR;
        styleRange.start = endIndex;
        styleRange.length = message.length() - endIndex;

        // A valid license shows an info message and makes Next the enabled default button. Only a
        // remote source marks the fetch as successful.
        if (validateResult) {
            errorManager.setInfoMessage(message, styleRangeList);
            LoginLicensePage.this.finishButton.setEnabled(true);
            LoginLicensePage.this.finishButton.getShell().setDefaultButton(LoginLicensePage.this.finishButton);
            if (isFromRemote) {
                this.isFetchLicenseFromTACSuccess = true;
            }
        } else {
            errorManager.setErrMessage(message, styleRangeList);
        }

        return validateResult;
    }

    /**
     * Parses the license again to show its expiry date in red when expired, or black otherwise.
     * With no parseable license it returns early and leaves the previous text in place. The parent
     * is laid out again because the label's width changes with the text.
     */
    private void setExpiredDateText() {
        TalendConfiguratorManager manager = getConfiguratorManager();
        if (manager == null) {
            return;
        }
        String expiredDate = manager.getDateValue();
        if (expiredDate == null) {
            expiredDate = ""; //$NON-NLS-1$
        }
        if (manager.isExpired()) {
            expiredDateText.setForeground(COLOR_RED);
        } else {
            expiredDateText.setForeground(COLOR_BLACK);
        }
        expiredDateText.setText(expiredDate);

        expiredDateText.getParent().layout();
    }

    /**
     * Returns null for a null or empty license string, or one that does not parse (validateLicense shows why). Each
     * call parses the license again.
     */
    private TalendConfiguratorManager getConfiguratorManager() {
        if (licenseString != null && !licenseString.equals("")) { //$NON-NLS-1$
            try {
                TalendObject talendObject = new TalendObject(licenseString);
                return new TalendConfiguratorManager(talendObject);
            } catch (RuntimeException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * On failure, shows the error in a dialog and returns null. validateLicense then treats that
     * null as a missing license.
     */
    private String readFileContent(File file) {
        String fileContent = null;
        try {
            fileContent = Utils.readLicenseFileContent(file);
        } catch (Exception e) {
            showError(e);
        }
        return fileContent;
    }

    protected String getTACDefaultUrl() {
        return Messages.getString("FetchDialog.urlDefault4OEM");
    }

    protected boolean isLicenseSameAsBefore() {
        return initialLicenceString.equals(licenseString);
    }

    /**
     * Boolean.getBoolean is true only when the named system property is set to "true", ignoring
     * case.
     */
    private static boolean isHideTACLicense() {
        return Boolean.getBoolean(DISABLE_TAC_LICENSE);
    }

    /**
     * Shows the wrapped cause's message when given an InvocationTargetException, so the dialog
     * names the real error.
     */
    private void showError(Throwable e) {
        String message = null;
        if (e instanceof InvocationTargetException && ((InvocationTargetException) e).getTargetException() != null) {
            message = ((InvocationTargetException) e).getTargetException().getMessage();
        } else {
            message = e.getMessage();
        }
        MessageDialog.openError(Display.getDefault().getActiveShell(), getShell().getText(), message);
    }

    /**
     * Opens a preference dialog with proxy and timeout pages in a fresh preference manager. Only
     * OK reloads the REST authenticator, and cancelling leaves it as it was.
     */
    private void onNetworkSettingsClicked() {
        PreferenceDialog pd = new PreferenceDialog(Display.getDefault().getActiveShell(), new PreferenceManager());

        LoginProxyPreferencePage prefPage = new LoginProxyPreferencePage();
        prefPage.setTitle(Messages.getString("LoginProxyPreferencePage.proxy.title"));//$NON-NLS-1$
        pd.getPreferenceManager().addToRoot(new PreferenceNode("proxyPage", prefPage)); //$NON-NLS-1$

        LoginNetworkPreferencePage networkPage = new LoginNetworkPreferencePage();
        networkPage.setTitle(Messages.getString("LoginProxyPreferencePage.timeout.title"));//$NON-NLS-1$
        pd.getPreferenceManager().addToRoot(new PreferenceNode("timeoutPage", networkPage)); //$NON-NLS-1$

        int open = pd.open();
        if (open == Window.OK) {
            RestUtil.loadAuthenticator();
        }
    }

}
