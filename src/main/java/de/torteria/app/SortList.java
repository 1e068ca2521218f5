/*
 * Orders budget entries in the style chosen at construction: by date in the current month newest
 * or oldest first, by value largest first, or by name ignoring case. Equal dates or values fall
 * back to the name.
 */
package de.torteria.app;

import java.util.Comparator;

public class SortList implements Comparator<Entry> {
	private final DateHelper dh;
	private int sortStyle = SORT_STYLE_DATE_LASTFIRST;

	public static final int SORT_STYLE_DATE_LASTFIRST = 1;
	public static final int SORT_STYLE_DATE_FIRSTFIRST = 2;
	public static final int SORT_STYLE_VALUE = 3;
	public static final int SORT_STYLE_ALPHABETIC = 4;
	public static final int SORT_STYLE_LAST = 5;

	public SortList(DateHelper dh, int sortStyle) {
		this.dh = dh;
		this.sortStyle = sortStyle;
	}

	@Override
	public int compare(Entry lhs, Entry rhs) {
		long diff = 0;
		switch (sortStyle) {
		case SORT_STYLE_DATE_LASTFIRST:
			// Millisecond times are subtracted as longs and only the sign is used, so an entry on
			// the 20th sorts before one on the 5th.
			diff = lhs.getDateInCurrentMonth().getTime()
					- rhs.getDateInCurrentMonth().getTime();

			if (diff > 0) {

				// for date sorting we show the last dates first
				return -1;
			} else if (diff < 0) {

				return 1;
			} else {

				// sort by name now.
				return lhs.getName().compareToIgnoreCase(rhs.getName());
			}
		case SORT_STYLE_DATE_FIRSTFIRST:
			diff = lhs.getDateInCurrentMonth().getTime()
					- rhs.getDateInCurrentMonth().getTime();

			if (diff > 0) {
				return 1;
			} else if (diff < 0) {
				return -1;
			} else {
				// sort by name now.
				return lhs.getName().compareToIgnoreCase(rhs.getName());
			}
		case SORT_STYLE_ALPHABETIC:
			return lhs.getName().compareToIgnoreCase(rhs.getName());
		case SORT_STYLE_VALUE:
			// Only the sign counts: 50.0 against 20.0 gives 30 and returns -1, putting larger
			// values first.
			double diffD = lhs.getValue() - rhs.getValue();

			if (diffD < 0) {
				return 1;
			} else if (diffD > 0) {
				return -1;
			} else {
				// sort by name now.
				return lhs.getName().compareToIgnoreCase(rhs.getName());
			}
		}

		// Reached for SORT_STYLE_LAST or any other value, so such a comparator treats all entries
		// as equal.
		return 0;
	}

}
