/*
 * Imports RAM asset versions into a deploy server component, returning 0 on success and 1 on
 * failure. The public integrate reads the input properties, builds version and component clients
 * from environment settings and a RAMHelper for the repository, then picks either the one RAM
 * version matching specificVersion or the latest latestBuildCount versions. Each chosen version
 * goes through the private integrate, which skips names the component already has; otherwise it
 * creates the version, optionally uploads the downloaded RAM files, and marks the import finished.
 * The RAM session is released in a finally block, and outputProperties receives the created
 * version's ID.
 */
package com.ibm.ram.udeploy.repo.integration;

import com.torrotix.air.plugin.command.PluginExecutionException;
import com.torrotix.commons.util.IO;
import com.torrotix.ud.client.ComponentClient;
import com.torrotix.ud.client.VersionClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

/**
 * This object manages the pull integration process.
 */
public class RAMIntegrator {
    ////////////////////////////////////////////////////////////////////////////
    // Fields
    ////////////////////////////////////////////////////////////////////////////

    private Properties inputProperties;

    /**
     * Receives VersionID for each version created; when several versions are imported in one run,
     * the last one overwrites the earlier values.
     */
    private Properties outputProperties;

    ////////////////////////////////////////////////////////////////////////////
    // Constructors
    ////////////////////////////////////////////////////////////////////////////

    public RAMIntegrator(Properties inputProperties, Properties outputProperties) {
        this.inputProperties  = inputProperties;
        this.outputProperties = outputProperties;
    }

    ////////////////////////////////////////////////////////////////////////////
    // Instance methods
    ////////////////////////////////////////////////////////////////////////////

    public int integrate() {
        // Exit code, changed to 1 when any exception reaches the outer catch.
        int result = 0;
        RAMHelper ramClient = null;
        try {
            String repoUrl = inputProperties.getProperty("repositoryUrl");
            String RAMUsername = inputProperties.getProperty("user");
            String RAMPassword = inputProperties.getProperty("password");
            String uniqueId    = inputProperties.getProperty("uniqueId");
            String versionPattern = inputProperties.getProperty("versionPattern");
            String state    = inputProperties.getProperty("state");
            String query    = inputProperties.getProperty("query");

            // Parsed even when specificVersion is set, so a missing or non-numeric value throws
            // NumberFormatException and the run fails with result 1.
            Integer latestBuildCount = Integer.valueOf(inputProperties.getProperty("latestBuildCount"));
            String revision  = inputProperties.getProperty("specificVersion");
            String username = "PasswordIsAuthToken";
            // The server login puts the AUTH_TOKEN environment value into a JSON token, paired
            // with the fixed username above.
            String password = String.format("{\"token\": \"%s\"}", System.getenv("AUTH_TOKEN"));
            String webUrl = System.getenv("AH_WEB_URL");
            URI url = new URI(webUrl);

            // A blank pattern becomes "*", which RAMHelper.search turns into the clause "
            // version:(*) ".
            if (versionPattern == null || versionPattern.trim().equals("")) {
                versionPattern = "*";
            }

            VersionClient versionClient = new VersionClient( url, username, password );
            ComponentClient componentClient = new ComponentClient( url, username, password );
            ramClient = new RAMHelper(repoUrl, RAMUsername, RAMPassword, uniqueId, versionPattern, query, state);

            // getVersion turns the glob into a regex (for example "1.*" becomes "1.." plus ".*")
            // and returns the first match in the search order, which is sorted by version
            // descending, so "1.4" is chosen over "1.2".
            if (revision != null && revision.trim().length() > 0) {
                String ramVersion = ramClient.getVersion(revision);

                // will be null if version does not exist
                if (ramVersion == null) {
                    throw new PluginExecutionException(String.format("RAM does not contain the version %s", revision));
                }

                integrate(ramVersion, ramClient, componentClient, versionClient);
            }
            else {
                // will be empty if no versions exist
                List<String> versions = ramClient.getLatestVersions(latestBuildCount);
                // Versions are handled in the order RAM returns them; a failure in one aborts the
                // rest, because the private integrate rethrows.
                for (String version : versions) {
                    integrate(version, ramClient, componentClient, versionClient);
                }

                if (versions.size() < 1) {
                    System.out.println("Did not find any versions in RAM.");
                }
            }
        }
        catch (Exception e) {
            // any failure while looking up or creating versions
            System.err.println(String.format("Error Creating New Version: %s", e.getMessage()));
            result = 1;
        }
        finally {
            // ramClient is still null if a failure happened before it was constructed, for example
            // on a bad latestBuildCount.
            if (ramClient != null) {
                ramClient.release();
            }
        }

        return result;
    }

    private void integrate(String ramVersion, RAMHelper ramClient, ComponentClient componentClient, VersionClient versionClient) throws Exception {
        File tempDir = null;
        // Boolean.valueOf gives false for a missing property or any value other than "true" (case
        // ignored).
        boolean isUseVFS = Boolean.valueOf(inputProperties.getProperty("isUseVFS"));
        boolean preserveExecutePermissions = Boolean.valueOf(inputProperties.getProperty("saveFileExecuteBits"));
        boolean includeDependent = Boolean.valueOf(inputProperties.getProperty("includeDependent"));
        String componentName = inputProperties.getProperty("componentName");

        String[] includes = {"**/*"};
        String[] excludes = {};

        // get the default encoding the agent will use when it copies content to target fs
        Properties agentProps = new Properties();
        // Needs AGENT_HOME to point at an agent install; if the file is missing, this version
        // fails before anything is created on the server.
        try (FileInputStream agentPropsStream = new FileInputStream( new File( System.getenv( "AGENT_HOME" ), "conf/agent/installed.properties" ) )) {
            agentProps.load( agentPropsStream );
        }
        // May be null when the property is absent; the null charset is then passed through to
        // addVersionFiles unchanged.
        String charsetName = agentProps.getProperty( "system.default.encoding" );

        String extensionString = inputProperties.getProperty("extensions");
        String[] extensions = new String[0];
        if (extensionString != null) {
            // " jar, war" becomes ["jar", "war"]; an empty property yields a single empty string,
            // not an empty array.
            extensions = extensionString.split(",");
            for (int i = 0; i < extensions.length; i++) {
                extensions[i] = extensions[i].trim();
            }
        }

        Charset charset = null;
        if (charsetName != null) {
            charset = Charset.forName( charsetName );
        }

        String versionId  = null;
        try {
            List<String> versions = componentClient.getComponentVersions(componentName, false);
            // The duplicate check is an exact string match between the RAM version name and the
            // component's existing version names.
            boolean hasVersion = versions.contains(ramVersion);

            System.out.println("Version from RAM: " + ramVersion);
            if (!hasVersion) {
                System.out.println("Creating new version");
                versionId = versionClient.createVersion( componentName, ramVersion, " ", true ).toString();
                outputProperties.setProperty("VersionID", versionId);

                if (isUseVFS) {
                    System.out.println("Uploading files to VFS");
                    // Files are fetched from RAM only when VFS is selected; RAMHelper configures
                    // the RAM command line and downloads into a per-version directory.
                    tempDir = ramClient.downloadFiles(ramVersion, includeDependent);

                    versionClient.addVersionFiles( componentName, versionId, tempDir, "", includes, excludes, preserveExecutePermissions, true, charset, extensions );
                    System.out.println("Upload complete.");
                }
                else {
                    System.out.println(String.format("Not uploading version %s to VFS because using VFS was not selected.", versionId));
                }

                // Called in both the VFS and non-VFS paths, so a new version is always marked
                // finished unless an earlier step threw.
                versionClient.markImportFinished(componentName, versionId);
            }
            else {
                System.out.println(String.format("UCD already contains version %s. A duplicate will not be created.", ramVersion));
            }
        }
        catch (Exception e) {
            System.err.println(String.format("Error creating a new version: %s", e.getMessage()));

            // log the error and stack trace
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            System.err.println(sw.toString());

            // versionId is set only after createVersion succeeds, so this deletes a half-imported
            // version; failures before creation have nothing to remove.
            if (versionId != null) {
                versionClient.deleteVersion(UUID.fromString(versionId));
            }
            // Rethrowing makes the outer integrate report result 1.
            throw e; // abort at the first error
        }
        finally {
            try {
                // Runs on success and on failure. Delete errors are only logged, so they do not
                // hide the outcome of the import.
                if (tempDir != null && tempDir.exists()) {
                    IO.delete(tempDir);
                }
            }
            catch (IOException ex) {
                System.err.println(String.format("Unable to delete download directory: %s", ex.getMessage()));
            }
        }
    }
}
