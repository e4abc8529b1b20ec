/*
 * Replacement for the asset repository client's asset identification (see README.md).
 */
package com.ibm.ram.common.data;

public class AssetIdentification {
    private final String version;

    public AssetIdentification(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }
}
