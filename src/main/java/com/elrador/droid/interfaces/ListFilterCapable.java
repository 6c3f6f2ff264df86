package com.elrador.droid.interfaces;

/**
 * A list that can be filtered by file category. The Filter menu item is offered while
 * isFilterAllowed() is true and opens the filter dialog.
 */
public interface ListFilterCapable {
    public boolean isFilterAllowed();

    public void showFilterDialog();

    /**
     * fileCategoryOrdinal is the ordinal of a FileCategory; on true shows that category, false
     * hides it.
     */
    public void onFilterChanged(int fileCategoryOrdinal, boolean on);
}
