/*
 * Lazily creates one shared factory that chooses which license login page to build. It returns a
 * cloud-option page or the plain license page, depending on the configuration. It can also build a
 * cloud login page, whose creation records in configuration-scope preferences that the SSO feature
 * has been shown.
 */
package org.talend.license.gui.ui.v2;

import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.swt.widgets.Composite;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;
import org.talend.commons.exception.ExceptionHandler;

public class LoginLicensePageFactory {

    private static final String FIRST_RUN_SSO_FEATURE = "LoginDialogV2.firstRunSSOFeature"; //$NON-NLS-1$

    private static LoginLicensePageFactory instance;

    private LoginLicensePageFactory() {
    }

    public static LoginLicensePageFactory getInstance() {
        if (instance == null) {
            instance = new LoginLicensePageFactory();
        }
        return instance;
    }

    public LoginLicensePage createLicensePage(Composite parent, LoginLicenseDialogV2 dialog, LicenseConfiguration licenseConfig,
            int style) {
        // LoginLicenseCloudPage is returned through the LoginLicensePage return type, so callers
        // need no cast.
        if (licenseConfig.showCloudOption()) {
            return new LoginLicenseCloudPage(parent, dialog, licenseConfig, style);
        } else {
            return new LoginLicensePage(parent, dialog, licenseConfig, style);
        }
    }

    public LoginLicensePage createLoginWithCloudPage(Composite parent, LoginLicenseDialogV2 dialog, LicenseConfiguration licenseConfig,
            int style) {
        // the first time this page is shown, remember that the SSO feature has been seen
        if (isFirstRunSSOFeature()) {
            saveFirstRunSSOFeature();
        }
        return new LoginWithCloudPage(parent, dialog, licenseConfig, style);
    }

    protected boolean isFirstRunSSOFeature() {
        Preferences node = new ConfigurationScope().getNode("org.eclipse.ui.ide"); //$NON-NLS-1$
        // Defaults to true when the key was never written, so a fresh configuration counts as a
        // first run until saveFirstRunSSOFeature stores false.
        return node.getBoolean(FIRST_RUN_SSO_FEATURE, true);
    }

    private void saveFirstRunSSOFeature() {
        Preferences node = new ConfigurationScope().getNode("org.eclipse.ui.ide"); //$NON-NLS-1$
        node.putBoolean(FIRST_RUN_SSO_FEATURE, false);
        try {
            // Flush writes the flag to the backing store, and a failure goes to ExceptionHandler
            // rather than being thrown, so page creation carries on.
            node.flush();
        } catch (BackingStoreException e) {
            ExceptionHandler.process(e);
        }
    }

}
