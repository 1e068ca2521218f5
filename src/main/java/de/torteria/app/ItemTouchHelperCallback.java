package de.torteria.app;

import android.app.Activity;
import android.graphics.Canvas;

import androidx.recyclerview.widget.RecyclerView;

import com.loopeer.itemtouchhelperextension.ItemTouchHelperExtension;

/**
 * Swipe callback of the entry lists (EntryListAdapter): swiping an entry row to the left moves its
 * content aside and reveals the row's action buttons. Rows are neither dismissed nor dragged.
 */
public class ItemTouchHelperCallback extends ItemTouchHelperExtension.Callback {

    private final boolean mAllowSwipe;

    /**
     * allowSwipe is the "use_bottom_navigation" preference the adapter also gets; without it the
     * rows have an overflow menu instead and nothing moves.
     */
    public ItemTouchHelperCallback(Activity activity, boolean allowSwipe) {
        mAllowSwipe = allowSwipe;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Separator and header rows never move.
        if (!mAllowSwipe || !(viewHolder instanceof EntryListAdapter.EntryViewHolder)) {
            return 0;
        }
        return makeMovementFlags(0, START);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    }

    /**
     * Moves the row's content, not the whole row, so the action buttons behind it stay in place.
     * It moves at most the width of the action buttons.
     */
    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        if (viewHolder instanceof EntryListAdapter.EntryViewHolder) {
            EntryListAdapter.EntryViewHolder holder = (EntryListAdapter.EntryViewHolder) viewHolder;
            if (dX < -holder.getActionWidth()) {
                dX = -holder.getActionWidth();
            }
            holder.mContentView.setTranslationX(dX);
            return;
        }
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }

    /**
     * Called when a row has closed; puts its content fully back in place.
     */
    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        if (viewHolder instanceof EntryListAdapter.EntryViewHolder) {
            ((EntryListAdapter.EntryViewHolder) viewHolder).mContentView.setTranslationX(0);
        }
    }
}
