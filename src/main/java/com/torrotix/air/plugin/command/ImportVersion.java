/*
 * Runs an import by passing the caller's input and output property sets to a new RAMIntegrator,
 * created fresh on each execute call.
 */
package com.torrotix.air.plugin.command;

import com.ibm.ram.udeploy.repo.integration.RAMIntegrator;

import java.util.Properties;

public class ImportVersion {
    private Properties inputProperties;
    private Properties outputProperties;
    
    public ImportVersion(Properties inProps, Properties outProps) {
        inputProperties = inProps;
        outputProperties = outProps;
    }

    public int execute() {
        RAMIntegrator ramIntegrator = new RAMIntegrator(inputProperties, outputProperties);
        
        // The integrate result is returned unchanged as this command's status value.
        return ramIntegrator.integrate();
    }
}
