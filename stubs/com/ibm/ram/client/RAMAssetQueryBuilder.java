/*
 * Replacement for the asset repository client's query builder (see README.md): a search query
 * whose text is built from text fields.
 */
package com.ibm.ram.client;

import com.ibm.ram.common.data.SearchQuery;

public class RAMAssetQueryBuilder extends SearchQuery {
    public static final int SORT_BY_FIELD_VERSION = 1;

    public RAMAssetQueryBuilder(RAMSession session) {
    }

    /**
     * Adds text, clauses or free words, to the query.
     */
    public void addQueryTextField(String text) {
        setQueryString(getQueryString() + " " + text);
    }
}
