/*
 * Stand-in for the maker's error reporter: the error goes to the log (standard error).
 */
package org.talend.commons.exception;

public class ExceptionHandler {

    public static void process(Throwable e) {
        e.printStackTrace();
    }
}
