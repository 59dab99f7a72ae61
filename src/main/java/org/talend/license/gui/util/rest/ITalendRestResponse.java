/*
 * Read-only view of an HTTP reply: its status code, reason phrase and body text, each of which may
 * throw RestException.
 */
package org.talend.license.gui.util.rest;

import org.talend.license.gui.exception.RestException;

public interface ITalendRestResponse {

    public int getServerCode() throws RestException;

    public String getServerMessage() throws RestException;

    public String getResponseText() throws RestException;

}
