/*
 * Holds the search text, an all-items flag and a date range for a search.
 */
package de.torteria.app;

public class SearchCriteria {

    public String searchString;
    public boolean searchAll;
    public long dateStart;
    public long dateEnd;

}
