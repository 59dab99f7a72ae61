package org.talend.license.gui.exception;

/**
 * A failed REST request. The HTTP status is attached when the server answered.
 */
public class RestException extends Exception {

    private static final long serialVersionUID = 1L;

    private int httpCode;

    public RestException(String message) {
        super(message);
    }

    public RestException(Throwable cause) {
        super(cause);
    }

    public RestException(String message, Throwable cause) {
        super(message, cause);
    }

    public void setHttpCode(int httpCode) {
        this.httpCode = httpCode;
    }
}
