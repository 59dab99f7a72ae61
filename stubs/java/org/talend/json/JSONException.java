/*
 * Stand-in for the maker's JSON library, which can't be had: the JSON work is handed on to org.json.
 */
package org.talend.json;

public class JSONException extends Exception {

    private static final long serialVersionUID = 1L;

    public JSONException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
