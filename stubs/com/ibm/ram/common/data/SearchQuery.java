/*
 * Replacement for the asset repository client's search query (see README.md): the query text,
 * the sort order of versions and the most results to return.
 */
package com.ibm.ram.common.data;

public class SearchQuery {
    private String queryString = "";
    private boolean sortAscending = true;
    private int maxResults = -1;

    public void setQueryString(String queryString) {
        this.queryString = queryString;
    }

    public String getQueryString() {
        return queryString;
    }

    public void setSortAscending(boolean sortAscending) {
        this.sortAscending = sortAscending;
    }

    public boolean isSortAscending() {
        return sortAscending;
    }

    /**
     * Limits the results to the first maxResults; a negative value leaves them unlimited.
     */
    public void setMaxResults(int maxResults) {
        this.maxResults = maxResults;
    }

    public int getMaxResults() {
        return maxResults;
    }
}
