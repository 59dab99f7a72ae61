package org.talend.license.gui.util;

import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * The SSL settings for https licence servers: the JVM's trusted certificates and its hostname check.
 */
public class SSLUtils {

    private static final SSLUtils INSTANCE = new SSLUtils();

    /**
     * userDir is the installation folder that asks; the same settings serve every folder.
     */
    public static SSLUtils getInstance(String userDir) {
        return INSTANCE;
    }

    public SSLContext getSSLContext() throws NoSuchAlgorithmException {
        return SSLContext.getDefault();
    }

    public HostnameVerifier getHostnameVerifier() {
        return HttpsURLConnection.getDefaultHostnameVerifier();
    }
}
