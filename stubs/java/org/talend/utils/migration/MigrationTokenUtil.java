/*
 * Stand-in for the maker's migration-token reader, which can't be had. It refuses every token: no token format is
 * invented here.
 */
package org.talend.utils.migration;

import java.util.Date;
import java.util.Map;

public class MigrationTokenUtil {

    /**
     * The company and expiry date that a token grants; null for a token that can't be read, which is every token.
     */
    public static Map<String, Date> getMigrationTokenTime(String token) {
        return null;
    }
}
