/*
 * Stand-in for the maker's licence decoder, which can't be had. It refuses every key: no key is made and no format
 * is invented here, so the licence checks that rest on it stay in force.
 */
package org.talend.commons.model;

public class TalendObject {

    public static final String REFUSED = "The licence key could not be decoded: this build has no licence decoder."; //$NON-NLS-1$

    public TalendObject(String licence) {
        throw new IllegalArgumentException(REFUSED);
    }

    public String getString(String path) {
        throw new IllegalStateException(REFUSED);
    }
}
