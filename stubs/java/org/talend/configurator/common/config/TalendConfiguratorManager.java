/*
 * Stand-in for the maker's reader of a decoded licence. Its TalendObject never decodes a key, so none of these
 * members is reached; each refuses as the decoder does.
 */
package org.talend.configurator.common.config;

import org.talend.commons.model.TalendObject;

public class TalendConfiguratorManager {

    public TalendConfiguratorManager(TalendObject licence) {
        throw new IllegalArgumentException(TalendObject.REFUSED);
    }

    public String getDateValue() {
        throw new IllegalStateException(TalendObject.REFUSED);
    }

    public boolean isExpired() {
        throw new IllegalStateException(TalendObject.REFUSED);
    }

    public boolean isVersionCorrect() {
        throw new IllegalStateException(TalendObject.REFUSED);
    }

    public String getCompanyName() {
        throw new IllegalStateException(TalendObject.REFUSED);
    }
}
