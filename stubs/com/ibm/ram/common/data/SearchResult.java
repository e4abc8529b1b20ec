/*
 * Replacement for the asset repository client's search result (see README.md).
 */
package com.ibm.ram.common.data;

public class SearchResult {
    private final Object[] assetSearchResults;

    public SearchResult(Object[] assetSearchResults) {
        this.assetSearchResults = assetSearchResults;
    }

    /**
     * The matching asset versions, in the order the query asked for.
     */
    public Object[] getAssetSearchResults() {
        return assetSearchResults;
    }
}
