/*
 * getLogger builds a new Logger on every call, whatever class it is given.
 */
package io.core.log;

public class Logger {

    public static Logger getLogger(Class<?> cls) {
        return new Logger();
    }
}
