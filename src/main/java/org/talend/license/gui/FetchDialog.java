/*
 * A small dialog that asks for user name, password and server URL, then fetches a license key from
 * that server. Depending on RestUtil, the request goes either through the REST client or through a
 * servlet URL built by ServletUtil. Success yields a "customerName_licenseKey" string, and the
 * caller reads it, together with the entered values, after OK. The entered values are kept in
 * static fields, so they are shared by every instance and are filled in again the next time the
 * dialog opens.
 */
package org.talend.license.gui;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.talend.license.gui.util.rest.Client;
import org.talend.license.gui.util.rest.RestUtil;
import org.talend.license.gui.util.VersionUtils;
import org.talend.json.JSONException;
import org.talend.json.JSONObject;
import org.talend.license.gui.exception.LoginException;
import org.talend.license.gui.exception.PersistenceException;
import org.talend.license.gui.i18n.Messages;
import org.talend.license.gui.util.ServletUtil;

public class FetchDialog extends Dialog {

    private Text usernameText;

    private Text passwordText;

    private Text urlText;

    private Button okButton;

    private String resultString;

    /**
     * Static, so the values outlive one dialog and prefill the next. The getters return these
     * shared values, not per-instance ones.
     */
    private static String username;

    private static String password;

    private static String adminUrl;

    /**
     * The JSON key whose presence marks a failed request.
     */
    private static final String ERROR = "error";

    protected FetchDialog(Shell parentShell) {
        super(parentShell);
    }

    /**
     * Replace, if needed, the default label of the dialog window.
     */
    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText(Messages.getString("FetchDialog.shellText2"));
    }

    /**
     * Assign the appropriate names or styles to the OK and Cancel buttons
     */
    @Override
    protected void createButtonsForButtonBar(Composite parent) {

        okButton = createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);

    }

    /**
     * Creates the user name, password and URL fields.
     */
    @Override
    protected Control createDialogArea(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(new GridLayout());
        GridData data = new GridData(GridData.FILL_BOTH);
        composite.setLayoutData(data);
        applyDialogFont(composite);

        Group group = new Group(composite, SWT.NONE);
        GridLayout layout = new GridLayout(2, false);
        group.setLayout(layout);
        data = new GridData(GridData.FILL_BOTH);
        group.setLayoutData(data);
        group.setText(Messages.getString("FetchDialog.groupText2"));

        new Label(group, SWT.NONE).setText(Messages.getString("FetchDialog.userName"));

        usernameText = new Text(group, SWT.BORDER);
        GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
        gridData.widthHint = 250;
        usernameText.setLayoutData(gridData);
        // With no remembered value, the user field falls back to the default user and the URL
        // field to a localized default; the password starts empty.
        if (username != null) {
            usernameText.setText(username);
        } else {
            usernameText.setText(LoginConstants.DEFAULT_USER);
        }

        new Label(group, SWT.NONE).setText(Messages.getString("FetchDialog.password"));

        passwordText = new Text(group, SWT.BORDER);
        passwordText.setEchoChar('*');
        // Reuses the same GridData as the user field, so all three fields share the 250-pixel
        // width hint.
        passwordText.setLayoutData(gridData);
        if (password != null) {
            passwordText.setText(password);
        }

        new Label(group, SWT.NONE).setText(Messages.getString("FetchDialog.url"));

        urlText = new Text(group, SWT.BORDER);
        urlText.setLayoutData(gridData);
        if (adminUrl != null) {
            urlText.setText(adminUrl);
        } else {
            urlText.setText(Messages.getString("FetchDialog.urlDefault"));
        }

        return composite;
    }

    /*
     * Remembers the entered values for the next time the dialog is opened.
     */
    @Override
    protected void cancelPressed() {
        // Cancel also remembers what was typed, so reopening the dialog shows it again.
        username = usernameText.getText();
        password = passwordText.getText();
        adminUrl = urlText.getText();
        super.cancelPressed();
    }

    /*
     * Checks the input and fetches the license key from the server.
     */
    @Override
    protected void okPressed() {

        // Each empty field is reported on its own, in the order user, password, URL, and the
        // dialog stays open. The URL is checked untrimmed and stored trimmed.
        if (usernameText.getText().equals("")) {
            MessageDialog.openError(getShell(), getShell().getText(), Messages.getString("FetchDialog.usernameEmpty"));
            return;
        }
        if (passwordText.getText().equals("")) {
            MessageDialog.openError(getShell(), getShell().getText(), Messages.getString("FetchDialog.passwordEmpty"));
            return;
        }
        if (urlText.getText().equals("")) {
            MessageDialog.openError(getShell(), getShell().getText(), Messages.getString("FetchDialog.urlEmpty"));
            return;
        }
        username = usernameText.getText();
        password = passwordText.getText();
        adminUrl = urlText.getText().trim();

        try {
            JSONObject object = getLicenseKey(username, password);
            // A reply carrying an "error" key shows that text and keeps the dialog open.
            // Otherwise, for example, customer "Shop" and key "K123" give "Shop_K123".
            if (object.has(ERROR)) {
                MessageDialog.openError(getShell(), getShell().getText(), (String) object.get(ERROR));
                return;
            } else {
                resultString = (String) object.get("customerName") + "_" + (String) object.get("licenseKey");
            }

        } catch (Exception e) {
            // Any failure, including a missing field or a non-string value in the reply, is shown
            // by its message and leaves the dialog open.
            MessageDialog.openError(getShell(), getShell().getText(), e.getMessage());
            return;
        }
        super.okPressed();
    }

    /**
     * Uses the REST client when RestUtil allows it, and turns any client failure into a
     * PersistenceException carrying its message. Otherwise it builds a servlet URL from the action
     * name, the internal version and the credentials.
     */
    private JSONObject getLicenseKey(String user, String password) throws PersistenceException, LoginException {
        JSONObject jsonObject = null;
        boolean useRest = RestUtil.useRestApi();

        if (useRest) {
            try {
                Client rest = new Client();

                jsonObject = rest.getLicenseKey(adminUrl, user, password);

            } catch (Exception e) {
                throw new PersistenceException(e.getLocalizedMessage());
            }

        } else {
            String url = ServletUtil.computeUrlForGetLicense("getLicenseKey", VersionUtils.getInternalVersion(), user,
                    password);
            jsonObject = getJsonObject(url);
        }

        return jsonObject;
    }

    private JSONObject getJsonObject(String url) throws PersistenceException, LoginException {
        try {
            JSONObject jsonObject = ServletUtil.deserializeJsonObject(getText(url));
            // On the servlet path an error reply becomes an exception here, so it reaches
            // okPressed through the catch and not through its error-key check.
            if (jsonObject.has(ERROR)) {
                throw new PersistenceException((String) jsonObject.get(ERROR));
            }

            return jsonObject;
        } catch (JSONException e) {
            throw new PersistenceException(e);
        }
    }

    private String getText(String url) throws PersistenceException, LoginException {
        // Fetches the raw reply from the admin URL and passes it through the error and login
        // checks before handleResponse extracts the text that gets parsed as JSON.
        String content = ServletUtil.getContent(adminUrl, url);
        ServletUtil.handleError(content);
        ServletUtil.handleLoginError(content);
        return ServletUtil.handleResponse(content);
    }

    public String getResultString() {
        return resultString;
    }

    public void setResultString(String resultString) {
        this.resultString = resultString;
    }

    public String getUser() {
        return username;
    }

    public String getPass() {
        return password;
    }

    public String getUrl() {
        return adminUrl;
    }

}
