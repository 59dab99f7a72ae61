/*
 * Holds one saved licence-server connection as plain mutable fields plus a map of extra named
 * values. Each static factory builds a bean whose name and repository id are the same fixed id
 * string. User, password, workspace and both flags start unset, and callers fill them in through
 * the setters.
 */
package org.talend.license.gui.object;

import java.util.HashMap;
import java.util.Map;

/**
 * A saved connection to a licence server: which server (repository id), who logged in, and where (the url dynamic
 * field).
 */
public class ConnectionBean {

    private String name;

    private String repositoryId;

    private String user;

    private String password;

    private String workSpace;

    private boolean complete;

    private boolean token;

    /**
     * The map is created with the bean and never replaced. The getter hands out this same live map
     * rather than a copy, so callers add and read extra values through it directly.
     */
    private final Map<String, String> dynamicFields = new HashMap<String, String>();

    /**
     * Sets both name and repository id to the given id, so a fresh bean's display name equals its
     * id until setName changes it.
     */
    private static ConnectionBean create(String repositoryId) {
        ConnectionBean bean = new ConnectionBean();
        bean.setName(repositoryId);
        bean.setRepositoryId(repositoryId);
        return bean;
    }

    /**
     * Each default factory returns a new instance on every call, so changing one bean never alters
     * another built by the same factory.
     */
    public static ConnectionBean getDefaultRemoteConnectionBean() {
        return create("remote"); //$NON-NLS-1$
    }

    /**
     * Builds the same bean as the plain remote factory, with id remote; this variant has no
     * separate id.
     */
    public static ConnectionBean getDefaultOemRemoteConnectionBean() {
        return getDefaultRemoteConnectionBean();
    }

    public static ConnectionBean getDefaultCloudUSConnectionBean() {
        return create("cloud_us"); //$NON-NLS-1$
    }

    public static ConnectionBean getDefaultCloudEUConnectionBean() {
        return create("cloud_eu"); //$NON-NLS-1$
    }

    public static ConnectionBean getDefaultCloudAPACConnectionBean() {
        return create("cloud_apac"); //$NON-NLS-1$
    }

    public static ConnectionBean getDefaultCloudUSWestConnectionBean() {
        return create("cloud_us_west"); //$NON-NLS-1$
    }

    public static ConnectionBean getDefaultCloudAUSConnectionBean() {
        return create("cloud_aus"); //$NON-NLS-1$
    }

    public static ConnectionBean getDefaultCloudSGConnectionBean() {
        return create("cloud_sg"); //$NON-NLS-1$
    }

    public static ConnectionBean getDefaultCloudCustomConnectionBean() {
        return create("cloud_custom"); //$NON-NLS-1$
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRepositoryId() {
        return repositoryId;
    }

    public void setRepositoryId(String repositoryId) {
        this.repositoryId = repositoryId;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getWorkSpace() {
        return workSpace;
    }

    public void setWorkSpace(String workSpace) {
        this.workSpace = workSpace;
    }

    public boolean isComplete() {
        return complete;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    /**
     * True when the password holds a personal access token.
     */
    public boolean isToken() {
        return token;
    }

    public void setToken(boolean token) {
        this.token = token;
    }

    public Map<String, String> getDynamicFields() {
        return dynamicFields;
    }
}
