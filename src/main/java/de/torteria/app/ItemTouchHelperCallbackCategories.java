package de.torteria.app;

import android.graphics.Canvas;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.loopeer.itemtouchhelperextension.ItemTouchHelperExtension;

import java.util.ArrayList;

/**
 * Touch callback of the category list on the main screen (CategoryListAdapter). Swiping a category
 * to the left reveals its action buttons. After a long press a category can be dragged to another
 * place within its own section (expenses or income); the new order is saved when it is dropped.
 */
public class ItemTouchHelperCallbackCategories extends ItemTouchHelperExtension.Callback {

    /**
     * Position of the second header row, or 0 when there is only one section. The first header is
     * always at position 0.
     */
    private final int mHeaderPos;
    /**
     * Closed by its creator once the list is built, so it is opened for each save.
     */
    private final MyDataSource mDb;
    /**
     * The adapter's own list, so moving a row here moves it in the adapter too.
     */
    private final ArrayList<CategoryListItem> mItems;
    private final CategoryListAdapter mAdapter;
    private final boolean mAllowSwipe;
    /**
     * Section of the last move, or -1 when nothing was moved since the last save.
     */
    private int mMovedSection = -1;

    public ItemTouchHelperCallbackCategories(int headerPos, MyDataSource db, ArrayList<CategoryListItem> items, CategoryListAdapter adapter, boolean allowSwipe) {
        mHeaderPos = headerPos;
        mDb = db;
        mItems = items;
        mAdapter = adapter;
        mAllowSwipe = allowSwipe;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Header rows neither move nor swipe.
        if (!(viewHolder instanceof CategoryListAdapter.ViewHolderItem)) {
            return 0;
        }
        int dragFlags = UP | DOWN;
        RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        if (manager instanceof GridLayoutManager && ((GridLayoutManager) manager).getSpanCount() > 1) {
            dragFlags |= START | END;
        }
        return makeMovementFlags(dragFlags, mAllowSwipe ? START : 0);
    }

    /**
     * 1 for the rows after the second header, otherwise 0.
     */
    private int getSection(int position) {
        return (mHeaderPos > 0 && position > mHeaderPos) ? 1 : 0;
    }

    /**
     * Moves the dragged category to the target's place, but never onto a header or into the
     * other section.
     */
    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        int from = viewHolder.getAdapterPosition();
        int to = target.getAdapterPosition();
        if (!(target instanceof CategoryListAdapter.ViewHolderItem) || from == RecyclerView.NO_POSITION
                || to == RecyclerView.NO_POSITION || getSection(from) != getSection(to)) {
            return false;
        }
        mItems.add(to, mItems.remove(from));
        mAdapter.notifyItemMoved(from, to);
        mMovedSection = getSection(to);
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    }

    /**
     * A swipe moves only the row's content, at most by the width of the action buttons behind it;
     * a drag moves the whole row.
     */
    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        if (actionState == ItemTouchHelperExtension.ACTION_STATE_SWIPE && viewHolder instanceof CategoryListAdapter.ViewHolderItem) {
            CategoryListAdapter.ViewHolderItem holder = (CategoryListAdapter.ViewHolderItem) viewHolder;
            if (dX < -holder.getActionWidth()) {
                dX = -holder.getActionWidth();
            }
            holder.itemLayout.setTranslationX(dX);
            return;
        }
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }

    /**
     * Called when a drag has ended or a swiped row has closed. After a drag that moved the category
     * the order of its section is saved.
     */
    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        if (viewHolder instanceof CategoryListAdapter.ViewHolderItem) {
            ((CategoryListAdapter.ViewHolderItem) viewHolder).itemLayout.setTranslationX(0);
        }
        if (mMovedSection >= 0) {
            saveSortOrder(mMovedSection);
            mMovedSection = -1;
        }
    }

    /**
     * Numbers the categories of the section in their shown order. Only categories whose place
     * changed are written.
     */
    private void saveSortOrder(int section) {
        try {
            mDb.open();
            int sortOrder = 0;
            for (int i = 0; i < mItems.size(); i++) {
                CategoryListItem item = mItems.get(i);
                if (item.itemType != CategoryListItem.ITEM || getSection(i) != section) {
                    continue;
                }
                if (item.category.getSortOrder() != sortOrder) {
                    item.category.setSortOrder(sortOrder);
                    mDb.updateCategory(item.category, false);
                }
                sortOrder++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mDb.close();
        }
    }
}
