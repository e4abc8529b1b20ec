/*
 * Plain stand-in for the deploy server's component client (see README.md). The server itself is
 * not rebuilt: each component's versions are kept in the folder that its URI names (a file: URL),
 * as <folder>/<component>/<version id>.properties with the version's files in
 * <folder>/<component>/<version id>/.
 */
package com.torrotix.ud.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class ComponentClient {
    private final File folder;

    public ComponentClient(URI url, String user, String password) {
        folder = new File(url);
    }

    /**
     * The names of the component's versions; this stand-in keeps no inactive ones.
     */
    public List<String> getComponentVersions(String component, boolean inactive) throws IOException {
        List<String> names = new ArrayList<String>();
        File[] files = new File(folder, component).listFiles((dir, name) -> name.endsWith(".properties"));
        for (File file : files == null ? new File[0] : files) {
            names.add(load(file).getProperty("name"));
        }
        return names;
    }

    static Properties load(File file) throws IOException {
        Properties version = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            version.load(in);
        }
        return version;
    }
}
