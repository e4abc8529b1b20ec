/*
 * Replacement for an asset version as the asset repository client returns it (see README.md).
 */
package com.ibm.ram.client;

import com.ibm.ram.common.data.AssetIdentification;

public class RAMAsset {
    private final AssetIdentification identification;
    private final String stateName;

    public RAMAsset(String version, String stateName) {
        this.identification = new AssetIdentification(version);
        this.stateName = stateName;
    }

    public AssetIdentification getIdentification() {
        return identification;
    }

    public String getStateName() {
        return stateName;
    }
}
