/*
 * Replacement for the asset repository's get command (see README.md):
 * {"get", ["-n"], ID, VERSION, "-d", DIR} copies the asset version's files into DIR and, without
 * -n, the files of each asset version it depends on into DIR/<that asset's id>.
 */
package com.ibm.ram.internal.cli.command;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

public class GetCommand implements Callable<Integer> {
    private final List<String> args;

    public GetCommand(String[] args) {
        this.args = new ArrayList<String>(Arrays.asList(args));
    }

    public Integer call() throws IOException {
        boolean dependencies = !args.remove("-n");
        get(args.get(1), args.get(2), new File(args.get(args.indexOf("-d") + 1)), dependencies);
        return 0;
    }

    private void get(String id, String version, File dir, boolean dependencies) throws IOException {
        Properties asset = ConfigCommand.repository.load(id, version);
        File files = ConfigCommand.repository.getFiles(id, version);
        if (files.isDirectory()) {
            copy(files, dir);
        }
        if (dependencies) {
            for (String dependency : asset.getProperty("dependencies", "").split(",")) {
                int slash = dependency.lastIndexOf('/');
                if (slash > 0) {
                    String dependencyId = dependency.substring(0, slash).trim();
                    get(dependencyId, dependency.substring(slash + 1).trim(), new File(dir, dependencyId), true);
                }
            }
        }
    }

    private static void copy(File from, File to) throws IOException {
        if (from.isDirectory()) {
            Files.createDirectories(to.toPath());
            for (String name : from.list()) {
                copy(new File(from, name), new File(to, name));
            }
        }
        else {
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
        }
    }
}
