/*
 * Stand-in for the maker's JSON library, which can't be had: the JSON work is handed on to org.json.
 */
package org.talend.json;

public class JSONArray {

    private final org.json.JSONArray json = new org.json.JSONArray();

    @Override
    public String toString() {
        return json.toString();
    }
}
