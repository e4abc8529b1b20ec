/*
 * Connects two property files to one ImportVersion run. main loads the first argument's file into
 * a Properties set and hands it to execute together with an empty set that execute fills. It then
 * writes that filled set to the second argument's file and ends the JVM with execute's code as the
 * exit status.
 */
import com.torrotix.air.plugin.command.ImportVersion;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Does the agent's part for the Import Version step: reads the input properties from IN, runs
 * the step, writes the output properties to OUT and exits with the step's result.
 * Run with: java -cp target/classes example/ImportVersionExample.java IN OUT
 */
public class ImportVersionExample {
    public static void main(String[] args) throws Exception {
        Properties inputProperties = new Properties();
        try (InputStream in = new FileInputStream(args[0])) {
            inputProperties.load(in);
        }
        Properties outputProperties = new Properties();

        // The output file is written whatever code comes back, so a failing run (the tests see 1)
        // still leaves its output properties behind.
        int result = new ImportVersion(inputProperties, outputProperties).execute();

        try (OutputStream out = new FileOutputStream(args[1])) {
            // A null comment makes store write only its timestamp header line ahead of the
            // entries.
            outputProperties.store(out, null);
        }
        System.exit(result);
    }
}
