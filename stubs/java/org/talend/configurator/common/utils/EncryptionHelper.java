/*
 * Stand-in for the maker's encoding helper: Basic credentials are Base64, handed on to the JDK.
 */
package org.talend.configurator.common.utils;

import java.util.Base64;

public class EncryptionHelper {

    public static String encode64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }
}
