/*
 * Replacement for one hit of the asset repository client's search (see README.md).
 */
package com.ibm.ram.client;

public class RAMAssetSearchResult {
    private final RAMAsset asset;

    public RAMAssetSearchResult(RAMAsset asset) {
        this.asset = asset;
    }

    public RAMAsset getAsset() {
        return asset;
    }
}
