/*
 * Puts two integer editors on the store shared with NetworkConfiguration, one editor per timeout
 * key. The field-editor page loads their values from that store and writes them back on OK.
 */
package org.talend.license.gui.ui.network;

import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.talend.license.gui.i18n.Messages;

/**
 * Edits the connection and read timeouts of NetworkConfiguration; OK saves them in the configuration area.
 */
public class LoginNetworkPreferencePage extends FieldEditorPreferencePage {

    public LoginNetworkPreferencePage() {
        super(GRID);
        // Because the editors save through this shared store, a value saved here is what
        // getConnectionTimeout and getReadTimeout return on their next call.
        setPreferenceStore(NetworkConfiguration.getInstance().getPreferenceStore());
    }

    @Override
    protected void createFieldEditors() {
        addField(new IntegerFieldEditor(NetworkConfiguration.CONNECTION_TIMEOUT,
                Messages.getString("LoginNetworkPreferencePage.connectionTimeout"), getFieldEditorParent())); //$NON-NLS-1$
        addField(new IntegerFieldEditor(NetworkConfiguration.READ_TIMEOUT,
                Messages.getString("LoginNetworkPreferencePage.readTimeout"), getFieldEditorParent())); //$NON-NLS-1$
    }
}
