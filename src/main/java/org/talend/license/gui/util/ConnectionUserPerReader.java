/*
 * Keeps a list of connection beans and a separately saved "last" bean in one properties file. Each
 * save reloads the whole file, replaces only the keys under its own prefix and rewrites the file,
 * so saving the list keeps the last bean and the other way round. Each bean field becomes one key
 * under the prefix, and each dynamic field one key under the prefix plus "dynamic.". Null values
 * are left out, so they read back as null.
 */
package org.talend.license.gui.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map.Entry;
import java.util.Properties;

import org.eclipse.core.runtime.Platform;
import org.talend.commons.exception.ExceptionHandler;
import org.talend.license.gui.object.ConnectionBean;

/**
 * Reads and saves the server connections, and the one used last, in connection_user.properties in the
 * configuration area. Connection n is kept under the keys "connection.n.*", the last one under "last.*".
 */
public class ConnectionUserPerReader {

    /**
     * The index and a dot follow it, as in "connection.0.name"; that dot after the index keeps
     * "connection.1." from matching the keys of "connection.10.".
     */
    private static final String CONNECTION = "connection."; //$NON-NLS-1$

    private static final String LAST = "last."; //$NON-NLS-1$

    /**
     * Comes after a bean's prefix; the rest of the key is the dynamic field's name, e.g.
     * "connection.0.dynamic.url" holds the field "url".
     */
    private static final String DYNAMIC = "dynamic."; //$NON-NLS-1$

    private static ConnectionUserPerReader instance;

    /**
     * Synchronized lazy creation, so concurrent first calls share one instance; the instance holds
     * no state and every call re-reads the file.
     */
    public static synchronized ConnectionUserPerReader getInstance() {
        if (instance == null) {
            instance = new ConnectionUserPerReader();
        }
        return instance;
    }

    /**
     * Resolved anew on each call from the URL path of the configuration location.
     */
    private File getFile() {
        return new File(Platform.getConfigurationLocation().getURL().getPath(), "connection_user.properties"); //$NON-NLS-1$
    }

    public List<ConnectionBean> readConnections() {
        Properties stored = load();
        List<ConnectionBean> connections = new ArrayList<ConnectionBean>();
        // Indexes are read from 0 upward and stop at the first one with no name key, so a gap ends
        // the list: with names saved only for 0 and 2, one bean comes back. A bean saved with a
        // null name is never read back, nor is any bean after it.
        for (int i = 0; stored.containsKey(CONNECTION + i + ".name"); i++) { //$NON-NLS-1$
            connections.add(read(stored, CONNECTION + i + '.'));
        }
        return connections;
    }

    public void saveConnections(List<ConnectionBean> connections) {
        Properties stored = load();
        // Drops every old connection key first, so saving 2 beans after 5 leaves no entries 2 to 4
        // behind.
        stored.keySet().removeIf(key -> key.toString().startsWith(CONNECTION));
        for (int i = 0; i < connections.size(); i++) {
            write(stored, CONNECTION + i + '.', connections.get(i));
        }
        store(stored);
    }

    public void saveLastConnectionBean(ConnectionBean bean) {
        Properties stored = load();
        // Old "last." keys go first, so a field that is now null does not keep its earlier value.
        stored.keySet().removeIf(key -> key.toString().startsWith(LAST));
        write(stored, LAST, bean);
        store(stored);
    }

    private static ConnectionBean read(Properties stored, String prefix) {
        ConnectionBean bean = new ConnectionBean();
        bean.setName(stored.getProperty(prefix + "name")); //$NON-NLS-1$
        bean.setRepositoryId(stored.getProperty(prefix + "repositoryId")); //$NON-NLS-1$
        bean.setUser(stored.getProperty(prefix + "user")); //$NON-NLS-1$
        bean.setPassword(stored.getProperty(prefix + "password")); //$NON-NLS-1$
        bean.setWorkSpace(stored.getProperty(prefix + "workSpace")); //$NON-NLS-1$
        // A missing key parses as false.
        bean.setComplete(Boolean.parseBoolean(stored.getProperty(prefix + "complete"))); //$NON-NLS-1$
        bean.setToken(Boolean.parseBoolean(stored.getProperty(prefix + "token"))); //$NON-NLS-1$
        // Scans every key for the dynamic prefix; the field name is whatever follows it.
        for (String key : stored.stringPropertyNames()) {
            if (key.startsWith(prefix + DYNAMIC)) {
                bean.getDynamicFields().put(key.substring((prefix + DYNAMIC).length()), stored.getProperty(key));
            }
        }
        return bean;
    }

    private static void write(Properties stored, String prefix, ConnectionBean bean) {
        put(stored, prefix + "name", bean.getName()); //$NON-NLS-1$
        put(stored, prefix + "repositoryId", bean.getRepositoryId()); //$NON-NLS-1$
        put(stored, prefix + "user", bean.getUser()); //$NON-NLS-1$
        put(stored, prefix + "password", bean.getPassword()); //$NON-NLS-1$
        put(stored, prefix + "workSpace", bean.getWorkSpace()); //$NON-NLS-1$
        // Booleans are always written, as "true" or "false".
        put(stored, prefix + "complete", String.valueOf(bean.isComplete())); //$NON-NLS-1$
        put(stored, prefix + "token", String.valueOf(bean.isToken())); //$NON-NLS-1$
        for (Entry<String, String> field : bean.getDynamicFields().entrySet()) {
            put(stored, prefix + DYNAMIC + field.getKey(), field.getValue());
        }
    }

    private static void put(Properties stored, String key, String value) {
        // Properties is a Hashtable and rejects null values, so null fields are skipped and read
        // back as null.
        if (value != null) {
            stored.setProperty(key, value);
        }
    }

    private Properties load() {
        Properties stored = new Properties();
        // A missing file gives empty properties; a read error goes to the exception handler, and
        // whatever was loaded is returned.
        if (getFile().isFile()) {
            try (InputStream in = new FileInputStream(getFile())) {
                stored.load(in);
            } catch (IOException e) {
                ExceptionHandler.process(e);
            }
        }
        return stored;
    }

    private void store(Properties stored) {
        // Rewrites the whole file; a write error goes to the exception handler and is not thrown
        // to the caller.
        try (OutputStream out = new FileOutputStream(getFile())) {
            stored.store(out, null);
        } catch (IOException e) {
            ExceptionHandler.process(e);
        }
    }
}
