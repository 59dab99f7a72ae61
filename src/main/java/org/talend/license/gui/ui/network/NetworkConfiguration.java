/*
 * Keeps the two timeouts in one lazily made instance backed by a configuration-scope preference
 * store. The getters read the store on every call, so values saved by the preference page take
 * effect on the next read.
 */
package org.talend.license.gui.ui.network;

import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

/**
 * The connection and read timeouts of every request, in seconds, kept in the configuration area.
 */
public class NetworkConfiguration {

    public static final String CONNECTION_TIMEOUT = "network.connectionTimeout"; //$NON-NLS-1$

    public static final String READ_TIMEOUT = "network.readTimeout"; //$NON-NLS-1$

    private static NetworkConfiguration instance;

    private final ScopedPreferenceStore store = new ScopedPreferenceStore(ConfigurationScope.INSTANCE,
            "org.talend.license.gui"); //$NON-NLS-1$

    private NetworkConfiguration() {
        // The defaults, 30 and 60, apply while nothing is saved under a key; getInt returns them
        // in that case.
        store.setDefault(CONNECTION_TIMEOUT, 30);
        store.setDefault(READ_TIMEOUT, 60);
    }

    /**
     * synchronized so that two threads asking at once cannot create two instances with separate
     * stores.
     */
    public static synchronized NetworkConfiguration getInstance() {
        if (instance == null) {
            instance = new NetworkConfiguration();
        }
        return instance;
    }

    public IPreferenceStore getPreferenceStore() {
        return store;
    }

    public int getConnectionTimeout() {
        return store.getInt(CONNECTION_TIMEOUT);
    }

    public int getReadTimeout() {
        return store.getInt(READ_TIMEOUT);
    }
}
