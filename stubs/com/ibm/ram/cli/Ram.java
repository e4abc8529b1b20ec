/*
 * Replacement for the asset repository's command line (see README.md): runs one command.
 */
package com.ibm.ram.cli;

import java.util.concurrent.Callable;

public class Ram {

    /**
     * Runs the command and gives its status: 0 on success, 1 when it fails.
     */
    public static int execute(Callable<Integer> command) {
        try {
            return command.call();
        }
        catch (Exception e) {
            System.err.println(String.format("RAM command failed: %s", e.getMessage()));
            return 1;
        }
    }
}
