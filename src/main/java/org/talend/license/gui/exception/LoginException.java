package org.talend.license.gui.exception;

/**
 * The server refused the login.
 */
public class LoginException extends Exception {

    private static final long serialVersionUID = 1L;

    public LoginException(String message) {
        super(message);
    }
}
