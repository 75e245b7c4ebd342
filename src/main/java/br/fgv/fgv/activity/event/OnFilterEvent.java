/*
 * Holds the catalogue query fixed at construction: name, application ids, filter ids, paid flags
 * and two ordering flags. The getters hand back the stored arrays themselves.
 */
package br.fgv.fgv.activity.event;

/**
 * Search, sort and filter criteria for the catalogue list.
 */
public class OnFilterEvent {

    private String mName;
    private String[] mTypes;
    private String[] mFilters;
    private Integer[] mPublicationPaidArray;
    /**
     * When both flags are false, no ordering is chosen; the drawer's clear button posts exactly
     * that.
     */
    private boolean mByDate;
    private boolean mAlphabetic;

    public OnFilterEvent(String name, String[] types, String[] filters, Integer[] publicationPaidArray,
                         boolean byDate, boolean alphabetic) {
        mName = name;
        // Only types gets a default, so a null filters or publicationPaidArray is stored and
        // returned as null.
        mTypes = types != null ? types : new String[0];
        mFilters = filters;
        mPublicationPaidArray = publicationPaidArray;
        mByDate = byDate;
        mAlphabetic = alphabetic;
    }

    public String getName() {
        return mName;
    }

    /**
     * @return the application ids; never null
     */
    public String[] getTypes() {
        return mTypes;
    }

    public String[] getFilters() {
        return mFilters;
    }

    public Integer[] getPublicationPaidArray() {
        return mPublicationPaidArray;
    }

    public boolean isByDate() {
        return mByDate;
    }

    public boolean isAlphabetic() {
        return mAlphabetic;
    }
}
