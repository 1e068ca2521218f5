/*
 * Shows, for the current month, how expense and income entries split across persons, as two pie
 * charts with up to ten labelled rows each, and lists persons so they can be renamed or deleted.
 * Both onResume and refresh run loadList, which hides the rows and reads entries, categories and
 * persons on a worker thread. It groups entry values per person name through
 * addEntryToChartItemList, then posts one runnable to the UI thread that fills the rows, replaces
 * both charts and rebuilds the person list. Rename and delete write through a data source of their
 * own and then call refresh, so each change redraws the whole screen.
 */
package de.torteria.app;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;

public class FragmentReportPersons extends FragmentInfoBase {
	/**
	 * Ten slice colors; the length also caps how many persons each chart and row list shows. Slots
	 * 0 and 1 are overwritten on every load, and because the array is static, every instance sees
	 * that change.
	 */
	private static int[] COLORS = new int[] { 0xFFF44336, 0xFF4CAF50, 0xFF9C27B0, 0xFF673AB7,
			0xFF2196F3, 0xFFFF9800, 0xFF3F51B5, 0xFF009688,
			0xFFFFEB3B, 0xFFCDDC39 };
	private static PointStyle[] STYLES = new PointStyle[] { PointStyle.CIRCLE,
			PointStyle.DIAMOND, PointStyle.TRIANGLE, PointStyle.SQUARE };

	private GraphicalView mChartViewExpensesDistribution;
	private final CategorySeries mSeriesExpensesDistribution = new CategorySeries(
			"");
	private final DefaultRenderer mRendererExpensesDistribution = new DefaultRenderer();

	private GraphicalView mChartViewIncomeDistribution;
	private final CategorySeries mSeriesIncomeDistribution = new CategorySeries(
			"");
	private final DefaultRenderer mRendererIncomeDistribution = new DefaultRenderer();

	/**
	 * Row views for labels and percentages, indexed 0 to 9 in step with the sorted item lists. All
	 * four arrays need at least COLORS.length ids, because the UI loop indexes them up to that
	 * length.
	 */
	private final int[] textExpCats = new int[] { R.id.textExp1, R.id.textExp2,
			R.id.textExp3, R.id.textExp4, R.id.textExp5, R.id.textExp6,
			R.id.textExp7, R.id.textExp8, R.id.textExp9, R.id.textExp10 };
	private final int[] textExpPerc = new int[] { R.id.textExpPerc1,
			R.id.textExpPerc2, R.id.textExpPerc3, R.id.textExpPerc4,
			R.id.textExpPerc5, R.id.textExpPerc6, R.id.textExpPerc7,
			R.id.textExpPerc8, R.id.textExpPerc9, R.id.textExpPerc10 };
	private final int[] textIncCats = new int[] { R.id.textInc1, R.id.textInc2,
			R.id.textInc3, R.id.textInc4, R.id.textInc5, R.id.textInc6,
			R.id.textInc7, R.id.textInc8, R.id.textInc9, R.id.textInc10 };
	private final int[] textIncPerc = new int[] { R.id.textIncPerc1,
			R.id.textIncPerc2, R.id.textIncPerc3, R.id.textIncPerc4,
			R.id.textIncPerc5, R.id.textIncPerc6, R.id.textIncPerc7,
			R.id.textIncPerc8, R.id.textIncPerc9, R.id.textIncPerc10 };

	/**
	 * Must run on the main thread, since it touches views before starting the worker; theView is
	 * captured and used again when the results are posted back.
	 */
	private void loadList(final View theView) {
		// The first two persons added to either list take these two colors, because new items take
		// COLORS at the list's size.
		COLORS[0] = Util.getColorIncome(this.getContext());
		COLORS[1] = Util.getColorExpense(this.getContext());

		// Hide all ten rows first, so rows left over from a longer earlier load vanish; the UI
		// pass shows only the rows it fills.
		for (int i = 0; i < 10; ++i) {
			theView.findViewById(this.textExpCats[i]).setVisibility(View.GONE);
			theView.findViewById(this.textIncCats[i]).setVisibility(View.GONE);
			theView.findViewById(this.textExpPerc[i]).setVisibility(View.GONE);
			theView.findViewById(this.textIncPerc[i]).setVisibility(View.GONE);
		}

		// Converts 18 dp to pixels for the current display, rounded to a whole pixel.
		mLegendFontSize = Math.round(TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 18.0F,
				getResources().getDisplayMetrics()));

		// Database reads run off the main thread; every view change is posted back through
		// runOnUiThread.
		Thread workerThread = new Thread(new Runnable() {
			@Override
			public void run() {

				MyDataSource datasource = MyDataSource
						.createOpenInstance(getActivity());

				try {
					// Each load fills series and renderers of its own, so a chart on screen never sees
					// them change while this thread runs.
					final CategorySeries seriesExpensesDistribution = new CategorySeries("");
					final DefaultRenderer rendererExpensesDistribution = new DefaultRenderer();
					final CategorySeries seriesIncomeDistribution = new CategorySeries("");
					final DefaultRenderer rendererIncomeDistribution = new DefaultRenderer();
					setupRenderer(rendererExpensesDistribution, seriesExpensesDistribution);
					setupRenderer(rendererIncomeDistribution, seriesIncomeDistribution);
					// PersonMap resolves each entry's person UUID to the person whose name becomes
					// the slice label.
					final PersonMap persons = new PersonMap(datasource);
					ArrayList<Entry> entries = datasource
							.getThisMonthsEntries(mDateHelper);
					final ArrayList<Category> categories = datasource
							.getAllCategories(mDateHelper
									.getFirstOfMonthWithoutOffset());

					final ArrayList<ChartItem> incomeItems = new ArrayList<>();
					final ArrayList<ChartItem> expenseItems = new ArrayList<>();

					double sumExp = 0;
					double sumInc = 0;

					// Each entry is matched to its category by UUID, and the category's isExpense
					// flag picks the list. Entries with no category UUID, or with a UUID not among
					// this month's categories, are left out of charts and sums. An entry is
					// counted once for every category in the list that carries its UUID.
					for (Entry e : entries) {
						for (Category c : categories) {
							if (e.getCategoryUuid() != null) {
								if (e.getCategoryUuid().equals(c.getUuid())) {
									if (c.getIsExpense() == 1) {
										addEntryToChartItemList(expenseItems,
												e, persons);
										sumExp += e.getValue();
									} else {
										addEntryToChartItemList(incomeItems, e,
												persons);
										sumInc += e.getValue();
									}
								}
							}
						}
					}
					Collections.sort(expenseItems);
					Collections.sort(incomeItems);
					// At most COLORS.length slices go into each chart. Items past the tenth are
					// dropped from the chart, but their values stay in sumExp and sumInc, so the
					// shown percentages can add up to less than 100.
					int i = 0;
					for (ChartItem item : expenseItems) {
						if (i == COLORS.length) {
							break;
						}
						++i;
						seriesExpensesDistribution.add(item.label,
								item.value);
						SimpleSeriesRenderer renderer = new SimpleSeriesRenderer();
						renderer.setColor(item.color);
						rendererExpensesDistribution.addSeriesRenderer(renderer);
					}
					i = 0;
					for (ChartItem item : incomeItems) {
						if (i == COLORS.length) {
							break;
						}
						++i;
						seriesIncomeDistribution.add(item.label,
								item.value);
						SimpleSeriesRenderer renderer = new SimpleSeriesRenderer();
						renderer.setColor(item.color);
						rendererIncomeDistribution.addSeriesRenderer(renderer);
					}
					// Read here so the UI runnable needs no database; the data source is closed in
					// the finally below while the posted runnable still runs on its own collected
					// lists.
					final ArrayList<PersonItem> personItems = datasource
							.getAllPersons();

					// Copies made because sumExp and sumInc change in the loop above and so cannot
					// be captured by the inner runnable.
					final double finalSumExp = sumExp;
					final double finalSumInc = sumInc;

					getActivity().runOnUiThread(new Runnable() {

						public void run() {
							try {
								// Fills row i of each side only when that side has an item i, so
								// the two sides can show different counts.
								for (int i = 0; i < COLORS.length; ++i) {
									if (i < expenseItems.size()) {

										ChartItem item = expenseItems.get(i);

										TextView txt = (TextView) theView
												.findViewById(FragmentReportPersons.this.textExpCats[i]);
										TextView perc = (TextView) theView
												.findViewById(FragmentReportPersons.this.textExpPerc[i]);
										txt.setText(item.label);
										txt.setTextColor(item.color);
										// Selecting the label lets a long name scroll if the
										// layout marks it as marquee.
										txt.setSelected(true);

										perc.setText(item
												.getPercent(finalSumExp));
										perc.setTextColor(item.color);

										txt.setVisibility(View.VISIBLE);
										perc.setVisibility(View.VISIBLE);
									}

									if (i < incomeItems.size()) {
										ChartItem item = incomeItems.get(i);

										TextView txt = (TextView) theView
												.findViewById(FragmentReportPersons.this.textIncCats[i]);
										TextView perc = (TextView) theView
												.findViewById(FragmentReportPersons.this.textIncPerc[i]);
										txt.setText(item.label);
										txt.setTextColor(item.color);
										txt.setSelected(true);
										perc.setText(item
												.getPercent(finalSumInc));
										perc.setTextColor(item.color);

										txt.setVisibility(View.VISIBLE);
										perc.setVisibility(View.VISIBLE);
									}
								}
								LinearLayout chartArea = (LinearLayout) theView
										.findViewById(R.id.chart);
								// Old chart views are removed first, so a reload replaces the
								// chart instead of stacking a second one.
								chartArea.removeAllViews();

								mChartViewExpensesDistribution = ChartFactory
										.getPieChartView(
												FragmentReportPersons.this
														.getActivity(),
												seriesExpensesDistribution,
												rendererExpensesDistribution);

								chartArea
										.addView(
												FragmentReportPersons.this.mChartViewExpensesDistribution,
												new ViewGroup.LayoutParams(
														ViewGroup.LayoutParams.MATCH_PARENT,
														ViewGroup.LayoutParams.MATCH_PARENT));

								chartArea = (LinearLayout) theView
										.findViewById(R.id.chart2);
								chartArea.removeAllViews();

								mChartViewIncomeDistribution = ChartFactory
										.getPieChartView(
												FragmentReportPersons.this
														.getActivity(),
												seriesIncomeDistribution,
												rendererIncomeDistribution);

								chartArea
										.addView(
												FragmentReportPersons.this.mChartViewIncomeDistribution,
												new ViewGroup.LayoutParams(
														ViewGroup.LayoutParams.MATCH_PARENT,
														ViewGroup.LayoutParams.MATCH_PARENT));

								final LinearLayout personArea = (LinearLayout) theView
										.findViewById(R.id.persons);
								// The list is rebuilt from scratch on each load, along with its
								// click handlers.
								personArea.removeAllViews();

								final LayoutInflater inflater = (LayoutInflater) getActivity()
										.getSystemService(
												Context.LAYOUT_INFLATER_SERVICE);

								for (PersonItem p : personItems) {
									// Persons whose UUID is "0" get no row, so they cannot be
									// renamed or deleted from this screen.
									if (p.getUuid().equals("0")){
										continue;
									}
									// Inflated without a parent and then added to personArea,
									// which supplies the layout.
									final View personItem = inflater.inflate(
											R.layout.person_item, null);
									TextView pTV = (TextView) personItem
											.findViewById(R.id.textViewPersonName);
									pTV.setText(p.getName());
									personArea.addView(personItem);

									personItem
											.setOnClickListener(new View.OnClickListener() {

												@Override
												public void onClick(View v) {
													updatePerson(p.getUuid(),
															p.getName());
												}
											});

									ImageButton delBtn = (ImageButton) personItem
											.findViewById(R.id.buttonDeletePerson);

									delBtn.setOnClickListener(new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											// The runnable is handed to MsgBox.ask together with
											// the yes and no labels; the null is passed for the
											// other action.
											MsgBox.ask(
													getActivity(),
													getString(R.string.del_person),
													getString(android.R.string.yes),
													getString(android.R.string.no),
													new Runnable() {

														@Override
														public void run() {
															// A separate data source is opened and closed around
															// the delete, because the worker's data source is
															// already closed. refresh then redraws charts and
															// list without the person.
															MyDataSource ds = new MyDataSource(
																	getActivity());
															try {
																ds.open();
																ds.deletePerson(p);
																refresh();
															} catch (Exception e) {
																e.printStackTrace();
															} finally {
																ds.close();
															}

														}
													}, null);
										}
									});

								}

							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});

				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					datasource.close();
				}
			}
		});
		workerThread.start();
	}

	/**
	 * Adds the entry's value to the item whose label equals the person's name, or appends a new
	 * item. Grouping goes by name, so two persons with the same name share one slice. A new item's
	 * color is COLORS[size % 10]: the first person gets slot 0, the second slot 1, and an eleventh
	 * would wrap to slot 0. Colors are fixed here, before the lists are sorted.
	 */
	private void addEntryToChartItemList(ArrayList<ChartItem> itemList,
			Entry entry, PersonMap persons) {
		PersonItem person = persons.get(entry.getPersonUuid());
		boolean added = false;

		for (ChartItem item : itemList) {
			if (item.label.equals(person.getName())) {
				added = true;
				item.value += entry.getValue();
				break;
			}
		}
		if (added == false) {
			ChartItem newItem = new ChartItem(person.getName(),
					entry.getValue(), COLORS[itemList.size() % COLORS.length]);
			itemList.add(newItem);
		}
	}

	/**
	 * Opens a dialog prefilled with the current name. OK saves a PersonItem carrying only this
	 * UUID and the typed text, then reloads the screen; cancel changes nothing.
	 */
	private void updatePerson(final String personUuid,
			final String currentName) {
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

		Util.setDialogTitle(alert,
				getActivity().getString(R.string.edit_person), getActivity());

		alert.setMessage(R.string.change_person_name);

		final EditText input = new EditText(getActivity());
		input.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		input.setHint(R.string.person_name);
		// With select-all on focus, the prefilled name is replaced by whatever is typed first.
		input.setSelectAllOnFocus(true);
		input.setText(currentName);
		alert.setView(input);

		// The second setView below replaces the bare input with this wrapper, which gives the
		// field equal padding left and right, sized by Util.computePixel from 20.
		LinearLayout dialogLayout = new LinearLayout(getActivity());
		dialogLayout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams inputLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		int padding = Util.computePixel(getActivity(), 20);
		dialogLayout.setPadding(padding, 0, padding, 0);
		dialogLayout.addView(input, inputLayoutParams);

		alert.setView(dialogLayout);

		alert.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						MyDataSource datasource = new MyDataSource(
								getActivity());
						try {
							datasource.open();
							String newName = input.getText().toString();

							PersonItem item = new PersonItem();
							item.setUuid(personUuid);
							item.setName(newName);

							datasource.updatePerson(item, false);
							refresh();

						} finally {
							datasource.close();
						}
					}
				});

		alert.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Canceled.
					}
				});

		AlertDialog popup = alert.create();
		// Asks for the soft keyboard to show as soon as the dialog opens.
		popup.getWindow()
				.setSoftInputMode(
						android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		popup.show();

	}

	/**
	 * Gives the fragment a DateHelper of its own, set to the start of the month held by the
	 * activity's helper; loadList uses it to pick this month's entries and categories.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		MainActivity parent = (MainActivity) getActivity();

		mDateHelper = new DateHelper(getActivity());
		Date d = new Date();
		d.setTime(parent.getDateHelper().getStartOfMonthWithoutOffset());
		mDateHelper.setFirstOfCurrentMonth(d);

		super.onCreate(savedInstanceState);
		View rootView = inflater.inflate(R.layout.fragment_report_persons,
				container, false);
		setHasOptionsMenu(true);

		return rootView;
	}

	@Override
	public void onResume() {
		// Any exception thrown while starting the load is dropped here; errors inside the worker
		// are printed by the worker itself.
		try {
			loadList(getView());
		} catch (Exception e) {
		}
		super.onResume();
	}

	/**
	 * Reloads charts, rows and person list; rename and delete call this after writing.
	 */
	public void refresh() {
		// loadList fills new series of its own for each load; these fields are only emptied.
		this.mSeriesExpensesDistribution.clear();
		this.mSeriesIncomeDistribution.clear();
		loadList(this.getView());
	}
}
