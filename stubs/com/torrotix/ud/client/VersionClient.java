/*
 * Plain stand-in for the deploy server's version client (see README.md), on the folder that
 * ComponentClient describes: <folder>/<component>/<version id>.properties holds the version's
 * name, description and whether its import finished; <folder>/<component>/<version id>/ its files.
 */
package com.torrotix.ud.client;

import com.torrotix.commons.util.IO;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.UUID;

public class VersionClient {
    private final File folder;

    public VersionClient(URI url, String user, String password) {
        folder = new File(url);
    }

    /**
     * Creates a version of the component and gives its id.
     */
    public UUID createVersion(String component, String name, String description, boolean importing) throws IOException {
        UUID id = UUID.randomUUID();
        Properties version = new Properties();
        version.setProperty("name", name);
        version.setProperty("description", description);
        version.setProperty("importing", String.valueOf(importing));
        IO.mkdirs(new File(folder, component));
        store(component, id.toString(), version);
        return id;
    }

    /**
     * Copies the files under dir/base into the version, with their execute bits when
     * saveExecuteBits is set. This stand-in takes every file: includes, excludes, charset and
     * extensions are the server's to apply.
     */
    public void addVersionFiles(String component, String versionId, File dir, String base, String[] includes, String[] excludes,
                                boolean saveExecuteBits, boolean verbose, Charset charset, String[] extensions) throws IOException {
        copy(new File(dir, base), new File(folder, component + "/" + versionId), saveExecuteBits, verbose);
    }

    private static void copy(File from, File to, boolean saveExecuteBits, boolean verbose) throws IOException {
        if (from.isDirectory()) {
            IO.mkdirs(to);
            for (String name : from.list()) {
                copy(new File(from, name), new File(to, name), saveExecuteBits, verbose);
            }
            return;
        }
        Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        to.setExecutable(saveExecuteBits && from.canExecute(), false);
        if (verbose) {
            System.out.println(String.format("Added %s", to));
        }
    }

    /**
     * Records that the version's import finished.
     */
    public void markImportFinished(String component, String versionId) throws IOException {
        Properties version = ComponentClient.load(new File(folder, component + "/" + versionId + ".properties"));
        version.setProperty("importFinished", "true");
        store(component, versionId, version);
    }

    /**
     * Removes the version, with its files, from whichever component holds it.
     */
    public void deleteVersion(UUID id) throws IOException {
        File[] components = folder.listFiles(File::isDirectory);
        for (File component : components == null ? new File[0] : components) {
            for (File file : new File[] { new File(component, id + ".properties"), new File(component, id.toString()) }) {
                if (file.exists()) {
                    IO.delete(file);
                }
            }
        }
    }

    private void store(String component, String versionId, Properties version) throws IOException {
        try (OutputStream out = new FileOutputStream(new File(folder, component + "/" + versionId + ".properties"))) {
            version.store(out, null);
        }
    }
}
