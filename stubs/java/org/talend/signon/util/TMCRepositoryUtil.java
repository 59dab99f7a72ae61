/*
 * Stand-in for the maker's sign-on helper: the page where a user of a cloud server creates a personal access
 * token, under that server's URL.
 */
package org.talend.signon.util;

import java.net.URI;

public class TMCRepositoryUtil {

    public static String getOnlineTokenURL(String serverUrl) throws Exception {
        URI server = new URI(serverUrl);
        if (server.getScheme() == null || server.getHost() == null) {
            throw new IllegalArgumentException("Not a server URL: " + serverUrl); //$NON-NLS-1$
        }
        return server.resolve("/#/profile/personal-access-tokens").toString(); //$NON-NLS-1$
    }
}
