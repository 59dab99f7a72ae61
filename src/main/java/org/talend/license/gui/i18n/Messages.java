/*
 * Looks up texts by key in one resource bundle that is loaded once, when the class initialises.
 * Each lookup passes that bundle to the inherited MessagesCore helper, and the second overload
 * also passes format arguments.
 */
package org.talend.license.gui.i18n;

import java.util.ResourceBundle;

/**
 * The plug-in's texts, read from messages.properties beside this class.
 */
public class Messages extends MessagesCore {

    private static final String BUNDLE_NAME = "org.talend.license.gui.i18n.messages"; //$NON-NLS-1$

    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

    public static String getString(String key) {
        return getString(key, RESOURCE_BUNDLE);
    }

    public static String getString(String key, Object... args) {
        return getString(key, RESOURCE_BUNDLE, args);
    }
}
