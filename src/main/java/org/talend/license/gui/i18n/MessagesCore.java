/*
 * Resolves localized message keys from a supplied resource bundle. When the bundle is null, the
 * key is absent or formatting fails, it falls back to the key wrapped in "!!!" markers. The
 * varargs overloads fetch the raw text first and then fill its MessageFormat placeholders with the
 * given values.
 */
package org.talend.license.gui.i18n;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public abstract class MessagesCore {

    public static final String KEY_NOT_FOUND_PREFIX = "!!!"; //$NON-NLS-1$

    public static final String KEY_NOT_FOUND_SUFFIX = "!!!"; //$NON-NLS-1$

    public static final String SINGLE_QUOTE = "'"; //$NON-NLS-1$

    public static final String SINGLE_QUOTE_MUTI = "''"; //$NON-NLS-1$

    public static String getString(final String key, String pluginId, ResourceBundle resourceBundle) {
        if (resourceBundle == null) {
            return KEY_NOT_FOUND_PREFIX + key + KEY_NOT_FOUND_SUFFIX;
        }
        try {
            return resourceBundle.getString(key); // $NON-NLS-1$
        } catch (MissingResourceException e) {
            return KEY_NOT_FOUND_PREFIX + key + KEY_NOT_FOUND_SUFFIX;
        }
    }

    public static String getString(String key, String pluginId, ResourceBundle resourceBundle, Object... vars) {
        try {
            // Every single quote is doubled before formatting so MessageFormat keeps apostrophes
            // as literal text instead of treating them as quoting; e.g. "Can't open {0}" with "x"
            // gives "Can't open x".
            return MessageFormat.format(getString(key, pluginId, resourceBundle).replaceAll(SINGLE_QUOTE, SINGLE_QUOTE_MUTI),
                    vars);
        } catch (Exception e) {
            return KEY_NOT_FOUND_PREFIX + key + KEY_NOT_FOUND_SUFFIX;
        }
    }

    public static String getString(String key, ResourceBundle resourceBundle, Object... vars) {
        return getString(key, null, resourceBundle, vars);
    }

    public static String getString(String key, ResourceBundle resourceBundle) {
        return getString(key, null, resourceBundle);
    }
}
