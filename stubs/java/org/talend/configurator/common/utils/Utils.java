/*
 * Stand-in for the maker's configuration helper: where the licence and the settings live in the configuration
 * area of the running Eclipse application.
 */
package org.talend.configurator.common.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.Properties;

import org.eclipse.core.runtime.Platform;

public class Utils {

    /**
     * The stored licence key.
     */
    public static File getObjectFile() {
        return new File(Platform.getConfigurationLocation().getURL().getPath(), "license"); //$NON-NLS-1$
    }

    /**
     * The configuration area's config.ini, whose entries the platform reads as system properties at start.
     */
    public static File getConfigFile() throws URISyntaxException {
        return new File(new File(Platform.getConfigurationLocation().getURL().toURI()), "config.ini"); //$NON-NLS-1$
    }

    /**
     * The entries of config.ini, or null when there is none.
     */
    public static Properties getConfigSettings() {
        try (InputStream in = new FileInputStream(getConfigFile())) {
            Properties settings = new Properties();
            settings.load(in);
            return settings;
        } catch (IOException | URISyntaxException e) {
            return null;
        }
    }

    /**
     * The licence key: the file's first line, or null for an empty file.
     */
    public static String readLicenseFileContent(File file) throws IOException {
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            return reader.readLine();
        }
    }

    /**
     * The setting -DpoweredByTalend=true; false when unset.
     */
    public static boolean isPoweredByTalend() {
        return Boolean.getBoolean("poweredByTalend"); //$NON-NLS-1$
    }
}
