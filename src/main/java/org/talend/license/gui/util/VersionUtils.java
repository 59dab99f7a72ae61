package org.talend.license.gui.util;

import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Version;

/**
 * The version of this plug-in, sent to the licence server with each request.
 */
public class VersionUtils {

    private static Version getBundleVersion() {
        return Platform.getBundle("org.talend.license.gui").getVersion(); //$NON-NLS-1$
    }

    /**
     * Major, minor and micro, as in "1.0.0".
     */
    public static String getVersion() {
        Version version = getBundleVersion();
        return version.getMajor() + "." + version.getMinor() + "." + version.getMicro(); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * The full version with its qualifier.
     */
    public static String getInternalVersion() {
        return getBundleVersion().toString();
    }
}
