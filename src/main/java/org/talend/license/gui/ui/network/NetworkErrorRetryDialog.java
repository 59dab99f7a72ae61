package org.talend.license.gui.ui.network;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;
import org.talend.license.gui.i18n.Messages;

/**
 * Shows a network error and asks whether to send the request again: button 0 retries, button 1 gives up.
 */
public class NetworkErrorRetryDialog extends MessageDialog {

    public NetworkErrorRetryDialog(Shell parentShell, Throwable error) {
        super(parentShell, Messages.getString("NetworkErrorRetryDialog.title"), null, //$NON-NLS-1$
                Messages.getString("NetworkErrorRetryDialog.message", String.valueOf(error)), ERROR, 0, //$NON-NLS-1$
                IDialogConstants.RETRY_LABEL, IDialogConstants.CANCEL_LABEL);
    }
}
