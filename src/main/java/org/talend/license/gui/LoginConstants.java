/*
 * String constants for login; the default user prefills an empty user field.
 */
package org.talend.license.gui;

public class LoginConstants {

    public static final String DEFAULT_USER = "default.user@login.example"; //$NON-NLS-1$

    public static final String LOGON_DIALOG_ALWAYS_ASK_ME_AT_STARTUP = "logonDialog.alwaysAskMeAtStartUp";

}
