// Stand-in for AChartEngine's org.achartengine.model.CategorySeries: an ordered list of (label, value).
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class CategorySeries {
    private final String mTitle;
    private final List<String> mCategories = new ArrayList<String>();
    private final List<Double> mValues = new ArrayList<Double>();

    public CategorySeries(String title) {
        mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }

    // The reports fill and clear a series on worker threads while its chart may draw, so the
    // list is read and written under the series' lock.
    public synchronized void add(String category, double value) {
        mCategories.add(category);
        mValues.add(value);
    }

    public synchronized void clear() {
        mCategories.clear();
        mValues.clear();
    }

    public synchronized int getItemCount() {
        return mValues.size();
    }

    public synchronized String getCategory(int index) {
        return mCategories.get(index);
    }

    public synchronized double getValue(int index) {
        return mValues.get(index);
    }
}
