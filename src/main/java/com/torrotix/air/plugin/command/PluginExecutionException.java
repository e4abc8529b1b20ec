/*
 * A checked exception that carries only a message, so methods throwing it must declare it and
 * callers must handle it.
 */
package com.torrotix.air.plugin.command;

public class PluginExecutionException extends Exception {
    private static final long serialVersionUID = 6059273594076959800L;

    public PluginExecutionException(String errMsg) {
        super(errMsg);
    }
}
