package com.ibm.ram.udeploy.repo.integration;

import com.ibm.ram.cli.Ram;
import com.ibm.ram.client.RAMAssetQueryBuilder;
import com.ibm.ram.client.RAMAssetSearchResult;
import com.ibm.ram.client.RAMSession;
import com.ibm.ram.common.data.AssetIdentification;
import com.ibm.ram.common.data.SearchQuery;
import com.ibm.ram.common.data.SearchResult;
import com.ibm.ram.internal.cli.command.ConfigCommand;
import com.ibm.ram.internal.cli.command.GetCommand;
import com.torrotix.commons.util.IO;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helper class that simplifies the interaction with RAM inside this plugin.
 */
public class RAMHelper {

    final String repo;
    final String user;
    final String password;
    final String uniqueId;
    final String versionPattern;
    final String query;
    final String state;

    private Map<String, File> tempDirs = new HashMap<String, File>();

    private RAMSession ramSession;


    public RAMHelper(String repo, String user, String password, String uniqueId, String versionPattern, String query, String state)
            throws IOException {
        if (repo.endsWith("/")) {
            repo = repo.substring(0, repo.length() - 1);
        }
        this.repo = repo;
        this.user = user;
        this.password = password;
        this.uniqueId = uniqueId;
        this.versionPattern = versionPattern;
        this.query = query;
        this.state = state;
    }

    /**
     * Search for a single version that matches the supplied criteria.
     *
     * @param revision The revision whose version is needed.
     */
    public String getVersion(String revision) throws IOException {

        String result = null;

        // convert filename globbing wildcard into regex for version comparison
        if (revision == null || revision.trim().length() == 0) {
            // A blank revision matches every version, so the first asset the search returns is
            // chosen.
            revision = ".*";
        }
        else {
            // Only "*" is turned into a wildcard, so "1.*" becomes "1..*". Other characters keep
            // their regex meaning, and an invalid pattern makes Pattern.compile throw.
            revision = revision.replace("*", ".*");
        }

        Pattern regex = Pattern.compile(revision);

        System.out.println(String.format("Searching for version like %s", revision));

        // Passing -1 leaves the result count unlimited. The first match in the server's order
        // wins.
        SearchResult searchResult = search(uniqueId, versionPattern, this.query, state, -1);

        if (searchResult != null) {
            RAMAssetSearchResult[] assets = (RAMAssetSearchResult[])searchResult.getAssetSearchResults();
            if (assets != null) {
                for (RAMAssetSearchResult r : assets) {
                    AssetIdentification assetId = r.getAsset().getIdentification();
                    // matches() must cover the whole version string, so "1.0" does not match
                    // "1.0.1".
                    Matcher matcher = regex.matcher(assetId.getVersion());
                    if (matcher.matches()) {
                        result = assetId.getVersion();
                        break;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Search for the last X number of versions that match the supplied criteria.
     *
     * @param count The number of versions to return.
     */
    public List<String> getLatestVersions(int count) throws IOException   {

        System.out.println(String.format("Searching for %d most recent version(s)", count));

        List<String> versions = new ArrayList<String>();
        // count is sent as the server's maximum result count. It is not applied to the list
        // afterwards.
        SearchResult searchResult = search(uniqueId, versionPattern, this.query, state, count);

        if (searchResult != null) {
            RAMAssetSearchResult[] assets = (RAMAssetSearchResult[])searchResult.getAssetSearchResults();
            if (assets != null) {
                for (RAMAssetSearchResult result : assets) {
                    AssetIdentification assetId = result.getAsset().getIdentification();
                    versions.add(assetId.getVersion());
                }
            }
        }
        return versions;
    }

    /**
     * The caller passes -1 for count when no result limit is wanted. A query that starts with
     * "ramSearch:(" is sent to the server as a raw search string. Any other query is treated as
     * plain text, and the id, version and state clauses are added to it.
     */
    SearchResult search(String id, String version, String queryString, String state, int count) {
        RAMAssetQueryBuilder queryBuilder = new RAMAssetQueryBuilder(getRAMSession());

        String   queryId = null;
        if (id != null && id.length() > 0) {
            // Spaces in the id are escaped with a backslash, so "my asset" becomes "my\ asset"
            // inside the id clause.
            id = id.replaceAll(" ", "\\\\ ");
            queryId = " id:(" + id + ") ";
        }
        String   queryVersion = null;
        if (version != null && version.length() > 0) {
            queryVersion = " version:(" + version + ") ";
        }
        String   queryState = null;
        if (state != null && state.length() > 0) {
            queryState = " state:(" + state + ") ";
        }

        SearchResult searchResult;
        // On this branch the state clause is never added. Only the id and version clauses are
        // injected into the query.
        if (queryString != null && queryString.startsWith("ramSearch:(")) {
            // if the query is a lucene search query then we must run a lucene search against the server
            System.out.println("Performing RAM search for versions");

            // if there are query parameters from one or more of the UI elements, build a RAM search query from that
            if (queryId != null || queryVersion != null) {
                // The id and version clauses are placed after a "$txt," marker before they are
                // injected.
                StringBuilder sb = new StringBuilder("$txt,");
                if (queryId != null) {
                    sb.append(queryId);
                }
                if (queryVersion != null) {
                    sb.append(queryVersion);
                }
                // Inject any parameters specified on the step.
                StringBuilder queryStringBuilder = new StringBuilder(queryString);
                // The clauses go in before the last ")". For example, "ramSearch:(x)" becomes
                // "ramSearch:(x$txt, id:(a) )".
                int insertIndex = queryString.lastIndexOf(")"); //$NON-NLS-1$
                if (insertIndex > -1) {
                    queryStringBuilder.insert(insertIndex, sb);
                }
                else {
                    // If for some reason we don't match the pattern, append the new parameters on the end.
                    queryStringBuilder.append(sb);
                }
                queryString = queryStringBuilder.toString();
            }

            SearchQuery searchQuery = new SearchQuery();
            searchQuery.setQueryString(queryString);
            searchQuery.setSortAscending(false);
            searchQuery.setSortByField(queryBuilder.SORT_BY_FIELD_VERSION);

            // -1 means no limit, so setMaxResults is skipped.
            if (count != -1) {
                searchQuery.setMaxResults(count);
            }

            // We are purposely bypassing the query builder here to execute the query String because a user manually entered
            // a query String containing what appeared to be a lucene search (ex. $txt, $state, etc.)
            searchResult = getRAMSession().getAssets(searchQuery);
        }
        else {
            // Best case, just a simple text search
            System.out.println("Attempting text search for versions since a query string was not provided...");

            StringBuilder queryStringBuilder = new StringBuilder();
            // A non-ramSearch query is used as free text, placed before the id, version and state
            // clauses.
            if (queryString != null) {
                queryStringBuilder.append(queryString);
            }
            if (queryId != null) {
                queryStringBuilder.append(queryId);
            }
            if (queryVersion != null) {
                queryStringBuilder.append(queryVersion);
            }
            if (queryState != null) {
                queryStringBuilder.append(queryState);
            }

            // use the queryBuilder as usual, we are guarenteed to be in a simple text search state
            queryBuilder.addQueryTextField(queryStringBuilder.toString());
            queryBuilder.setSortAscending(false);
            queryBuilder.setSortByField(queryBuilder.SORT_BY_FIELD_VERSION);

            if (count != -1) {
                queryBuilder.setMaxResults(count);
            }

            searchResult = getRAMSession().getAssets(queryBuilder);
        }

        return searchResult;
    }

    private File getTempDir(String version)
        throws IOException {

        File result = tempDirs.get(version);
        if (result == null) {
            // The name is a relative path, so the directory is created under the current working
            // directory. Its path is cached per version, so later calls for the same version reuse
            // it.
            result = new File(UUID.randomUUID().toString());
            IO.mkdirs(result);
            tempDirs.put(version, result);
        }
        return result;
    }

    /**
     * Download all files associated with the supplied version.
     */
    public File downloadFiles(String version,
                              boolean includeDependent)
        throws Exception {

        File tempDir = getTempDir(version);

        /*
         * Make sure the config is correct here.
         */
        String[] arguments = new String[] { "config", "-url", repo, "-u", user, "-p", password };
        System.out.println("Configuring RAM command");
        int configResult = Ram.execute(new ConfigCommand(arguments));
        if (configResult != 0) {
            // Having problem configuring the request, we should fail.
            throw new RuntimeException("Error configuring RAM command");
        }

        String[] getArgs;
        if (includeDependent) {
            System.out.println("Downloading files, incuding dependent...");
            getArgs = new String[] { "get", uniqueId, version, "-d", tempDir.getPath() };
        }
        else {
            System.out.println("Downloading files...");
            // "-n" is passed only when dependent assets are not wanted. The other argument order
            // is the same in both branches.
            getArgs = new String[] { "get", "-n", uniqueId, version, "-d", tempDir.getPath() };
        }

        int result = Ram.execute(new GetCommand(getArgs));
        if (result != 0) {
            throw new RuntimeException("Error downloading files");
        }

        System.out.println(String.format("Files downloaded to %s", tempDir.getName()));

        return tempDir;
    }

    private RAMSession getRAMSession() {
        // One session is created lazily and shared by all searches and getWebURL until release().
        if (ramSession == null) {
            ramSession = new RAMSession(repo, user, password);
        }
        return ramSession;
    }

    /**
     * Must be called when done or connections to RAM will stay open.
     */
    public void release() {
        if (ramSession != null) {
            ramSession.release();
        }
    }

    public String getState(String version) {
        String result = null;
        // With count 1 and no query or state filter, only the first asset returned for this id and
        // version is used for its state.
        SearchResult searchResult = search(uniqueId, version, null, null, 1);
        if (searchResult != null) {
            RAMAssetSearchResult[] assets = (RAMAssetSearchResult[])searchResult.getAssetSearchResults();
            if (assets != null && assets.length > 0) {
                result = assets[0].getAsset().getStateName();
            }
        }
        return result;
    }

    public String getWebURL() {
        return getRAMSession().getWebServerURL();
    }
}
