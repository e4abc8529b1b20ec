/*
 * Runs ImportVersion end to end against the sample repository folder and the folder AH_WEB_URL
 * names, which plays the deploy server. Each test builds its input with input(), runs execute and
 * then reads back what reached the server folder through versions(). versions() maps each version
 * name to its stored properties plus a "files" entry for the version's file folder, and file()
 * resolves a path inside that folder. Each test uses its own component name, so all tests share
 * the server folder, which is cleared once before the class, without seeing one another's
 * versions.
 */
package com.torrotix.air.plugin.command;

import com.ibm.ram.udeploy.repo.integration.RAMHelper;
import com.torrotix.commons.util.IO;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Runs the Import Version step as the agent does, on the sample repository in stubs/sample, with
 * the deploy server stand-in's folder that AH_WEB_URL names (set in pom.xml).
 */
public class ImportVersionTest {
    private static final String REPOSITORY = System.getProperty("basedir") + "/stubs/sample/repository";
    /**
     * AH_WEB_URL must be an absolute file: URI, since new File(URI) takes no other kind; without
     * it the class fails to initialise and no test runs.
     */
    private static final File SERVER = new File(URI.create(System.getenv("AH_WEB_URL")));

    /**
     * Gives each test a fresh folder that is removed afterwards; only
     * aFailureAfterCreatingRemovesTheVersion builds a repository in it.
     */
    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    /**
     * Runs once before all tests and wipes what earlier runs left, so versions() and the file
     * count in aSecondRunCreatesNoDuplicate see only this run's versions.
     */
    @BeforeClass
    public static void clearServer() throws IOException {
        if (SERVER.exists()) {
            IO.delete(SERVER);
        }
    }

    /**
     * Base input with latestBuildCount 5 and isUseVFS true; the trailing arguments must come as
     * name/value pairs that add or override entries, e.g. input("x", "latestBuildCount", "2")
     * lowers the count to 2.
     */
    private static Properties input(String component, String... properties) {
        Properties input = new Properties();
        input.setProperty("repositoryUrl", REPOSITORY);
        input.setProperty("user", "deployer");
        input.setProperty("password", "secret");
        input.setProperty("uniqueId", "shop-web");
        input.setProperty("latestBuildCount", "5");
        input.setProperty("isUseVFS", "true");
        input.setProperty("componentName", component);
        // Steps by two so properties[i] is a name and properties[i + 1] its value.
        for (int i = 0; i < properties.length; i += 2) {
            input.setProperty(properties[i], properties[i + 1]);
        }
        return input;
    }

    /**
     * For tests that check only the result code and the server folder; the output properties are
     * dropped.
     */
    private static int run(Properties input) {
        return new ImportVersion(input, new Properties()).execute();
    }

    /** The component's versions on the deploy server stand-in, by name. */
    private static Map<String, Properties> versions(String component) throws IOException {
        // A TreeMap orders names as strings, so "1.10" sorts before "1.9" and "2.0"; the expected
        // lists in the assertions are written in that order, not version order.
        Map<String, Properties> versions = new TreeMap<String, Properties>();
        // listFiles gives null when the component folder does not exist (nothing was imported),
        // and the fallback below turns that into an empty map.
        File[] files = new File(SERVER, component).listFiles((dir, name) -> name.endsWith(".properties"));
        for (File file : files == null ? new File[0] : files) {
            Properties version = new Properties();
            try (InputStream in = new FileInputStream(file)) {
                version.load(in);
            }
            // The .properties path without its suffix is SERVER/<component>/<version id>, the
            // folder that holds that version's files.
            version.setProperty("files", file.getPath().replace(".properties", ""));
            // Keyed by name, so two versions with one name would collapse into one entry; that is
            // why aSecondRunCreatesNoDuplicate counts files instead.
            versions.put(version.getProperty("name"), version);
        }
        return versions;
    }

    /**
     * A version that was not imported makes get return null, so the test fails with a
     * NullPointerException rather than an assertion.
     */
    private static File file(String component, String version, String path) throws IOException {
        return new File(versions(component).get(version).getProperty("files"), path);
    }

    @Test
    public void importsTheLatestVersionsWithTheirFiles() throws IOException {
        Properties output = new Properties();
        // A count of 2 keeps the two newest versions, 1.10 and 2.0, and drops 1.9, so 1.10 must
        // rank above 1.9 as numbers and not as strings.
        assertEquals(0, new ImportVersion(input("latest", "latestBuildCount", "2"), output).execute());

        Map<String, Properties> versions = versions("latest");
        assertEquals(Arrays.asList("1.10", "2.0"), Arrays.asList(versions.keySet().toArray()));
        assertEquals("true", versions.get("2.0").getProperty("importFinished"));
        assertEquals("true", versions.get("1.10").getProperty("importFinished"));
        assertTrue(file("latest", "2.0", "app.txt").isFile());
        assertTrue(file("latest", "1.10", "deploy.sh").isFile());
        // The VersionID output is the server id of version 1.10, the part of the path that names
        // its files folder SERVER/latest/<id>.
        assertEquals(versions.get("1.10").getProperty("files"), new File(SERVER, "latest/" + output.getProperty("VersionID")).getPath());
    }

    @Test
    public void versionPatternAndStateNarrowTheSearch() throws IOException {
        // The pattern 1.* takes 1.9 and 1.10 and leaves 2.0 out.
        assertEquals(0, run(input("pattern", "versionPattern", "1.*")));
        assertEquals(Arrays.asList("1.10", "1.9"), Arrays.asList(versions("pattern").keySet().toArray()));

        // Only 1.9 has the state Approved in the sample.
        assertEquals(0, run(input("state", "state", "Approved")));
        assertEquals(Arrays.asList("1.9"), Arrays.asList(versions("state").keySet().toArray()));
    }

    @Test
    public void importsOnlyTheSpecificVersion() throws IOException {
        // Even with a wildcard, specificVersion imports a single version: 1.10 of the 1.* matches.
        assertEquals(0, run(input("specific", "specificVersion", "1.*")));
        assertEquals(Arrays.asList("1.10"), Arrays.asList(versions("specific").keySet().toArray()));
    }

    @Test
    public void aSpecificVersionTheRepositoryLacksFailsAndCreatesNothing() throws IOException {
        // A version the repository lacks gives result 1 before anything reaches the server.
        assertEquals(1, run(input("lacking", "specificVersion", "9.9")));
        assertTrue(versions("lacking").isEmpty());
    }

    @Test
    public void aSecondRunCreatesNoDuplicate() throws IOException {
        assertEquals(0, run(input("again", "latestBuildCount", "2")));
        assertEquals(0, run(input("again", "latestBuildCount", "2")));
        // Two runs with the same input must leave exactly two version files, not four.
        assertEquals(2, new File(SERVER, "again").listFiles((dir, name) -> name.endsWith(".properties")).length);
    }

    @Test
    public void withoutVfsTheVersionIsFinishedWithNoFiles() throws IOException {
        // Without VFS the version is still created and marked finished, but its files folder (the
        // empty path resolves to the folder itself) never appears.
        assertEquals(0, run(input("novfs", "specificVersion", "2.0", "isUseVFS", "false")));
        assertEquals("true", versions("novfs").get("2.0").getProperty("importFinished"));
        assertFalse(file("novfs", "2.0", "").exists());
    }

    @Test
    public void includeDependentBringsOrLeavesTheDependencysFiles() throws IOException {
        // With dependencies included, the files of the version that 2.0 depends on land in a
        // shop-lib subfolder of 2.0's files.
        assertEquals(0, run(input("dependent", "specificVersion", "2.0", "includeDependent", "true")));
        assertTrue(file("dependent", "2.0", "shop-lib/lib.txt").isFile());

        assertEquals(0, run(input("independent", "specificVersion", "2.0", "includeDependent", "false")));
        assertTrue(file("independent", "2.0", "app.txt").isFile());
        assertFalse(file("independent", "2.0", "shop-lib").exists());
    }

    @Test
    public void saveFileExecuteBitsKeepsTheExecuteBit() throws IOException {
        // The execute bit of deploy.sh survives only when saveFileExecuteBits is true; with false
        // the copy is left not executable.
        assertEquals(0, run(input("executable", "specificVersion", "1.10", "saveFileExecuteBits", "true")));
        assertTrue(file("executable", "1.10", "deploy.sh").canExecute());

        assertEquals(0, run(input("plain", "specificVersion", "1.10", "saveFileExecuteBits", "false")));
        assertFalse(file("plain", "1.10", "deploy.sh").canExecute());
    }

    @Test
    public void aFailureAfterCreatingRemovesTheVersion() throws IOException {
        // Builds a repository whose only version, broken/1.0, has no files and depends on
        // absent/1.0, which does not exist, so fetching the dependency fails.
        File repository = temporaryFolder.newFolder();
        Files.createDirectories(new File(repository, "broken/1.0").toPath());
        Files.write(new File(repository, "broken/1.0.properties").toPath(), "dependencies=absent/1.0\n".getBytes());

        // The failure comes after the version was created, so result 1 together with an empty
        // component shows the version was removed again.
        assertEquals(1, run(input("broken", "repositoryUrl", repository.getPath(), "uniqueId", "broken", "includeDependent", "true")));
        assertTrue(versions("broken").isEmpty());
    }

    @Test
    public void theQueryTakesFreeWordsAndTheRawFormWithInjectedClauses() throws IOException {
        // A free word is matched case-insensitively against version names; in the sample only
        // 2.0's name holds it.
        assertEquals(0, run(input("words", "query", "NIGHTLY")));
        assertEquals(Arrays.asList("2.0"), Arrays.asList(versions("words").keySet().toArray()));

        // A raw ramSearch:(…) query still gets the versionPattern clause added, so it narrows to
        // 1.9 and 1.10.
        assertEquals(0, run(input("raw", "query", "ramSearch:(shop)", "versionPattern", "1.*")));
        assertEquals(Arrays.asList("1.10", "1.9"), Arrays.asList(versions("raw").keySet().toArray()));

        // On the raw form, a latestBuildCount of 1 still keeps only the newest version, 2.0.
        assertEquals(0, run(input("rawlatest", "query", "ramSearch:(shop)", "latestBuildCount", "1")));
        assertEquals(Arrays.asList("2.0"), Arrays.asList(versions("rawlatest").keySet().toArray()));
    }

    @Test
    public void getStateGivesTheVersionsState() throws IOException {
        // Calls RAMHelper directly, with no deploy server involved, and releases it once the state
        // has been read.
        RAMHelper helper = new RAMHelper(REPOSITORY, "deployer", "secret", "shop-web", "*", null, null);
        assertEquals("Retired", helper.getState("1.10"));
        helper.release();
    }

    @Test
    public void aMissingLatestBuildCountFails() throws IOException {
        // Starts from the base input and then removes the count, since input() always sets one.
        Properties input = input("nocount");
        input.remove("latestBuildCount");
        // Without latestBuildCount the step gives 1 and creates nothing.
        assertEquals(1, run(input));
        assertTrue(versions("nocount").isEmpty());
    }
}
