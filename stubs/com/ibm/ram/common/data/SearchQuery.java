/*
 * Replacement for the asset repository client's search query (see README.md): the query text,
 * the field and order to sort by and the most results to return.
 */
package com.ibm.ram.common.data;

public class SearchQuery {
    private String queryString = "";
    private boolean sortAscending = true;
    private int sortByField = -1;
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
     * Sorts the results by this field; with none set they come in the repository's order.
     */
    public void setSortByField(int sortByField) {
        this.sortByField = sortByField;
    }

    public int getSortByField() {
        return sortByField;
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
