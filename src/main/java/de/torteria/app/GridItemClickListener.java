package de.torteria.app;

import android.view.View;

/**
 * Used for the GridView if a user clicks on the item layout.
 *
 */
public interface GridItemClickListener {
    /**
     * Receives the clicked view, its grid position and its dbId.
     */
    void onGridItemClicked(View view, int position, long dbId);
}
