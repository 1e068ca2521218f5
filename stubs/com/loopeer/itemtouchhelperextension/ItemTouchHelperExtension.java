// Stand-in for com.loopeer.itemtouchhelperextension.ItemTouchHelperExtension: a horizontal swipe on a row (a holder that
// is an Extension) moves its content aside, through the callback's onChildDraw, by at most getActionWidth() to the
// left and so reveals the row's action buttons. On release the row settles open or closed; it is never removed. One
// row is open at a time: touching another row, scrolling or closeOpened() closes it. Drag after a long press is left
// to androidx's ItemTouchHelper, which calls the callback's onMove.
package com.loopeer.itemtouchhelperextension;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.LinkedHashMap;
import java.util.Map;

public class ItemTouchHelperExtension extends RecyclerView.ItemDecoration implements RecyclerView.OnItemTouchListener {
    public static final int UP = ItemTouchHelper.UP;
    public static final int DOWN = ItemTouchHelper.DOWN;
    public static final int LEFT = ItemTouchHelper.LEFT;
    public static final int RIGHT = ItemTouchHelper.RIGHT;
    public static final int START = ItemTouchHelper.START;
    public static final int END = ItemTouchHelper.END;
    public static final int ACTION_STATE_IDLE = ItemTouchHelper.ACTION_STATE_IDLE;
    public static final int ACTION_STATE_SWIPE = ItemTouchHelper.ACTION_STATE_SWIPE;
    public static final int ACTION_STATE_DRAG = ItemTouchHelper.ACTION_STATE_DRAG;

    /** The callback has the surface of androidx's ItemTouchHelper.Callback. */
    public abstract static class Callback extends ItemTouchHelper.Callback {
        public static final int UP = ItemTouchHelper.UP;
        public static final int DOWN = ItemTouchHelper.DOWN;
        public static final int LEFT = ItemTouchHelper.LEFT;
        public static final int RIGHT = ItemTouchHelper.RIGHT;
        public static final int START = ItemTouchHelper.START;
        public static final int END = ItemTouchHelper.END;
    }

    private final Callback mCallback;
    private final ItemTouchHelper mDragHelper;
    private RecyclerView mRecyclerView;
    private int mTouchSlop;

    // Rows moved aside and their offsets: the open row (or the one under the finger) and rows
    // still closing.
    private final Map<RecyclerView.ViewHolder, Float> mOffsets = new LinkedHashMap<RecyclerView.ViewHolder, Float>();
    private RecyclerView.ViewHolder mOpened;
    private RecyclerView.ViewHolder mDown;
    private boolean mSwiping;
    private float mDownX, mDownY, mStartOffset;

    public ItemTouchHelperExtension(Callback callback) {
        mCallback = callback;
        // Only the drag part of the callback goes to ItemTouchHelper; swipes are handled here.
        mDragHelper = new ItemTouchHelper(new ItemTouchHelper.Callback() {
            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                int dragFlags = (mCallback.getMovementFlags(recyclerView, viewHolder) >> (8 * ACTION_STATE_DRAG)) & 0xFF;
                return makeMovementFlags(dragFlags, 0);
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                    RecyclerView.ViewHolder target) {
                return mCallback.onMove(recyclerView, viewHolder, target);
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            }

            @Override
            public boolean isLongPressDragEnabled() {
                return mCallback.isLongPressDragEnabled();
            }

            @Override
            public boolean isItemViewSwipeEnabled() {
                return false;
            }

            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                mCallback.onSelectedChanged(viewHolder, actionState);
            }

            @Override
            public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                mCallback.clearView(recyclerView, viewHolder);
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                    float dX, float dY, int actionState, boolean isCurrentlyActive) {
                mCallback.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }
        });
    }

    /** A null list detaches the helper from the list it was attached to. */
    public void attachToRecyclerView(RecyclerView recyclerView) {
        if (recyclerView == null) {
            mDragHelper.attachToRecyclerView(null);
            mRecyclerView.removeItemDecoration(this);
            mRecyclerView.removeOnItemTouchListener(this);
            mRecyclerView.removeOnScrollListener(mScrollListener);
            return;
        }
        mRecyclerView = recyclerView;
        mTouchSlop = ViewConfiguration.get(recyclerView.getContext()).getScaledTouchSlop();
        // The drag helper's touch listener goes first, so its long-press detector sees the moves
        // that start a swipe and gives up.
        mDragHelper.attachToRecyclerView(recyclerView);
        recyclerView.addItemDecoration(this);
        recyclerView.addOnItemTouchListener(this);
        recyclerView.addOnScrollListener(mScrollListener);
    }

    private final RecyclerView.OnScrollListener mScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            if (newState == RecyclerView.SCROLL_STATE_DRAGGING)
                closeOpened();
        }
    };

    /** Moves the open row's content back. */
    public void closeOpened() {
        if (mOpened == null)
            return;
        RecyclerView.ViewHolder holder = mOpened;
        mOpened = null;
        mSwiping = false;
        settle(holder, 0);
    }

    private boolean canSwipe(RecyclerView.ViewHolder holder) {
        return holder instanceof Extension && mCallback.isItemViewSwipeEnabled()
                && ((mCallback.getMovementFlags(mRecyclerView, holder) >> (8 * ACTION_STATE_SWIPE)) & 0xFF) != 0;
    }

    private void settle(final RecyclerView.ViewHolder holder, final float target) {
        Float from = mOffsets.get(holder);
        if (from == null)
            return;
        ValueAnimator animator = ValueAnimator.ofFloat(from, target);
        animator.setDuration(200);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // A row taken up by the finger again follows the finger.
                if (mSwiping && holder == mOpened)
                    return;
                mOffsets.put(holder, (Float) animation.getAnimatedValue());
                mRecyclerView.invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (target == 0 && holder != mOpened && mOffsets.remove(holder) != null) {
                    mCallback.clearView(mRecyclerView, holder);
                    mRecyclerView.invalidate();
                }
            }
        });
        animator.start();
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = e.getX();
                mDownY = e.getY();
                View child = rv.findChildViewUnder(mDownX, mDownY);
                mDown = child == null ? null : rv.getChildViewHolder(child);
                if (mOpened != null && mOpened != mDown)
                    closeOpened();
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = e.getX() - mDownX;
                float dy = e.getY() - mDownY;
                // A closed row opens to the left only; the open row may also be pushed back.
                if (mDown != null && Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy)
                        && (dx < 0 || mDown == mOpened) && canSwipe(mDown)) {
                    mOpened = mDown;
                    Float offset = mOffsets.get(mDown);
                    mStartOffset = offset == null ? 0 : offset;
                    mOffsets.put(mDown, mStartOffset);
                    mSwiping = true;
                    rv.getParent().requestDisallowInterceptTouchEvent(true);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDown = null;
                break;
        }
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        if (!mSwiping)
            return;
        float width = ((Extension) mOpened).getActionWidth();
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                float offset = mStartOffset + e.getX() - mDownX;
                mOffsets.put(mOpened, Math.max(-width, Math.min(0, offset)));
                rv.invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                RecyclerView.ViewHolder holder = mOpened;
                boolean open = width > 0 && mOffsets.get(holder) < -width / 2;
                mSwiping = false;
                mDown = null;
                if (!open)
                    mOpened = null;
                settle(holder, open ? -width : 0);
                break;
        }
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        for (Map.Entry<RecyclerView.ViewHolder, Float> row : mOffsets.entrySet())
            mCallback.onChildDraw(c, parent, row.getKey(), row.getValue(), 0, ACTION_STATE_SWIPE,
                    mSwiping && row.getKey() == mOpened);
    }
}
