/*
 * Replacement for the asset repository's config command (see README.md):
 * {"config", "-url", URL, "-u", USER, "-p", PASSWORD} keeps the repository for the commands after it.
 */
package com.ibm.ram.internal.cli.command;

import com.ibm.ram.client.RAMSession;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

public class ConfigCommand implements Callable<Integer> {
    static RAMSession repository;

    private final List<String> args;

    public ConfigCommand(String[] args) {
        this.args = Arrays.asList(args);
    }

    public Integer call() {
        repository = new RAMSession(option("-url"), option("-u"), option("-p"));
        return 0;
    }

    private String option(String name) {
        return args.get(args.indexOf(name) + 1);
    }
}
