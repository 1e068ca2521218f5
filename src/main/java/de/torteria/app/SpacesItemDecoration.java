package de.torteria.app;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Leaves a gap of space pixels below every row, and in grids also beside every cell, so the
 * background shows through as separator lines.
 */
public class SpacesItemDecoration extends RecyclerView.ItemDecoration {
    private final int space;
    private final boolean singleColumn;

    public SpacesItemDecoration(int space, boolean singleColumn) {
        this.space = space;
        this.singleColumn = singleColumn;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.bottom = space;
        if (!singleColumn) {
            outRect.left = space;
            outRect.right = space;
        }
    }
}
