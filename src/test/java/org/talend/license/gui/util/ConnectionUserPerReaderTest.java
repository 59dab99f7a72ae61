/*
 * Saves two connections and a last connection through the singleton reader, then checks that the
 * fields survive a read and that a later save replaces the earlier list.
 */
package org.talend.license.gui.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.talend.license.gui.TestPlatform;
import org.talend.license.gui.object.ConnectionBean;

class ConnectionUserPerReaderTest {

    @Test
    void savedConnectionsAreReadBackAndTheLastOneIsKeptApart() throws Exception {
        TestPlatform.start();
        ConnectionUserPerReader reader = ConnectionUserPerReader.getInstance();
        ConnectionBean remote = ConnectionBean.getDefaultRemoteConnectionBean();
        remote.setUser("me");
        remote.setPassword("pw");
        remote.setComplete(true);
        remote.getDynamicFields().put("url", "http://localhost:8090/licence");
        ConnectionBean cloud = ConnectionBean.getDefaultCloudEUConnectionBean();
        cloud.setToken(true);
        reader.saveConnections(List.of(remote, cloud));
        // The last connection is saved on its own, and the two-entry read below shows that it is
        // not added to the saved list.
        reader.saveLastConnectionBean(cloud);

        List<ConnectionBean> read = reader.readConnections();
        assertEquals(2, read.size());
        // The default remote bean's repository id is "remote". The user, password, completeness,
        // token flag and dynamic "url" field all come back as saved.
        assertEquals("remote", read.get(0).getRepositoryId());
        assertEquals("me", read.get(0).getUser());
        assertEquals("pw", read.get(0).getPassword());
        assertTrue(read.get(0).isComplete());
        assertEquals("http://localhost:8090/licence", read.get(0).getDynamicFields().get("url"));
        assertEquals("cloud_eu", read.get(1).getName());
        assertTrue(read.get(1).isToken());

        // Saving a one-entry list leaves one entry, so a save replaces the stored list instead of
        // appending to it.
        reader.saveConnections(List.of(cloud));
        assertEquals(1, reader.readConnections().size());
    }
}
