/*
 * Helpers for configuration-scope and workbench preferences. reset clears a "do not show" flag on
 * an updates node so that its wizard appears again, and isAlwaysAskAtStartup reads whether the
 * login dialog should be shown at each startup.
 */
package org.talend.license.gui.util;

import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.osgi.service.prefs.BackingStoreException;
import org.talend.license.gui.LoginConstants;

public class ConfigurationUtil {

    public static void reset() {
        ConfigurationScope configurationScope = new ConfigurationScope();
        IEclipsePreferences updatesNode = configurationScope.getNode("org.talend.updates"); //$NON-NLS-1$
        // Setting the flag to false re-enables the wizard, and flush writes it to the backing
        // store at once rather than at shutdown.
        if (updatesNode != null) {
            updatesNode.putBoolean("do.not.show.wizard", false); //$NON-NLS-1$
            try {
                updatesNode.flush();
            } catch (BackingStoreException e) {
                // A flush failure is only shown to the user in an error dialog and the in-memory
                // value is kept, so the change may not survive a restart.
                MessageDialog.openError(Display.getDefault().getActiveShell(), "error", e.getMessage()); //$NON-NLS-1$
            }
        }
    }


    public static boolean isAlwaysAskAtStartup() {
        return PlatformUI.getPreferenceStore().getBoolean(LoginConstants.LOGON_DIALOG_ALWAYS_ASK_ME_AT_STARTUP);
    }
}
