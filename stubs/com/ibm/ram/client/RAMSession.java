/*
 * Replacement for the asset repository client's session (see README.md), working on a local
 * folder given as a path or a file: URL. <folder>/<asset id>/<version>.properties holds that
 * asset version's name, state and dependencies (dependencies=<asset id>/<version>,...), and
 * <folder>/<asset id>/<version>/ holds its files.
 */
package com.ibm.ram.client;

import com.ibm.ram.common.data.SearchQuery;
import com.ibm.ram.common.data.SearchResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RAMSession {
    private static final Pattern CLAUSE = Pattern.compile("(\\w+):\\(((?:\\\\.|[^\\\\)])*)\\)");

    private final File folder;

    public RAMSession(String url, String user, String password) {
        folder = url.startsWith("file:") ? new File(URI.create(url)) : new File(url);
    }

    /**
     * Finds the asset versions that match every clause of the query text (id:(…), version:(…),
     * state:(…), with * as a wildcard and "\ " as an escaped space) and whose name holds every
     * free word, case-insensitively. A raw ramSearch:(…) query, with its $txt, markers, is read
     * the same way. The versions come in the folder's name order, or, sorted by the version
     * field, with their numeric parts compared as numbers.
     */
    public SearchResult getAssets(SearchQuery query) {
        String text = query.getQueryString().trim().replaceFirst("^ramSearch:\\((.*)\\)$", "$1").replace("$txt,", " ");
        File[] assetFolders = folder.listFiles(File::isDirectory);
        if (assetFolders == null) {
            throw new UncheckedIOException(new FileNotFoundException(String.format("No repository at %s", folder)));
        }
        Arrays.sort(assetFolders);
        List<RAMAsset> assets = new ArrayList<RAMAsset>();
        try {
            for (File assetFolder : assetFolders) {
                File[] files = assetFolder.listFiles((dir, name) -> name.endsWith(".properties"));
                Arrays.sort(files);
                for (File file : files) {
                    String version = file.getName().substring(0, file.getName().length() - ".properties".length());
                    Properties properties = load(assetFolder.getName(), version);
                    properties.setProperty("id", assetFolder.getName());
                    properties.setProperty("version", version);
                    if (matches(text, properties)) {
                        assets.add(new RAMAsset(version, properties.getProperty("state")));
                    }
                }
            }
        }
        catch (IOException e) {
            throw new UncheckedIOException(e);
        }

        Comparator<RAMAsset> byVersion = (a, b) -> compareVersions(a.getIdentification().getVersion(), b.getIdentification().getVersion());
        if (query.getSortByField() == RAMAssetQueryBuilder.SORT_BY_FIELD_VERSION) {
            assets.sort(query.isSortAscending() ? byVersion : byVersion.reversed());
        }
        int count = query.getMaxResults() < 0 ? assets.size() : Math.min(query.getMaxResults(), assets.size());
        RAMAssetSearchResult[] results = new RAMAssetSearchResult[count];
        for (int i = 0; i < count; i++) {
            results[i] = new RAMAssetSearchResult(assets.get(i));
        }
        return new SearchResult(results);
    }

    private static boolean matches(String text, Properties properties) {
        Matcher clause = CLAUSE.matcher(text);
        while (clause.find()) {
            String glob = clause.group(2).replaceAll("\\\\(.)", "$1").trim();
            Pattern pattern = Pattern.compile(Pattern.quote(glob).replace("*", "\\E.*\\Q"), Pattern.CASE_INSENSITIVE);
            if (!pattern.matcher(properties.getProperty(clause.group(1), "")).matches()) {
                return false;
            }
        }
        String name = properties.getProperty("name", "").toLowerCase();
        for (String word : CLAUSE.matcher(text).replaceAll(" ").trim().toLowerCase().split("\\s+")) {
            if (!name.contains(word)) {
                return false;
            }
        }
        return true;
    }

    private static int compareVersions(String a, String b) {
        String[] left = a.split("[._-]");
        String[] right = b.split("[._-]");
        for (int i = 0; i < Math.min(left.length, right.length); i++) {
            boolean numeric = left[i].matches("\\d+") && right[i].matches("\\d+");
            int order = numeric ? new BigInteger(left[i]).compareTo(new BigInteger(right[i])) : left[i].compareTo(right[i]);
            if (order != 0) {
                return order;
            }
        }
        return Integer.compare(left.length, right.length);
    }

    /**
     * The name, state and dependencies of one asset version; fails when the repository lacks it.
     */
    public Properties load(String id, String version) throws IOException {
        File file = new File(folder, id + "/" + version + ".properties");
        if (!file.isFile()) {
            throw new FileNotFoundException(String.format("Asset %s version %s is not in the repository", id, version));
        }
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        }
        return properties;
    }

    /**
     * The folder that holds the files of one asset version.
     */
    public File getFiles(String id, String version) {
        return new File(folder, id + "/" + version);
    }

    /**
     * Nothing stays open on a local folder.
     */
    public void release() {
    }

    public String getWebServerURL() {
        return folder.toURI().toString();
    }
}
