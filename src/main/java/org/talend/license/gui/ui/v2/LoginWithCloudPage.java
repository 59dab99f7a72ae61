package org.talend.license.gui.ui.v2;

import org.eclipse.swt.widgets.Composite;

/**
 * The cloud licence page under the name that LoginLicensePageFactory.createLoginWithCloudPage gives it.
 */
public class LoginWithCloudPage extends LoginLicenseCloudPage {

    public LoginWithCloudPage(Composite parent, LoginLicenseDialogV2 dialog, LicenseConfiguration licenseConfig, int style) {
        super(parent, dialog, licenseConfig, style);
    }
}
