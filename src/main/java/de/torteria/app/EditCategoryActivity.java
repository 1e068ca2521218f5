/*
 * Lets the user create a category or edit one, with its name, whether it is an expense or income,
 * a color picked from a spinner, and for expenses a budget for one month. onCreate opens the data
 * source and fills the color list. If the intent carries a "categoryUuid", it loads that category
 * and, for expenses, the month budget for the month taken from the "Date" extra. The spinner
 * listener stores the picked color in a static field that save() reads. save(), started from the
 * menu, updates or creates the category and writes a month budget only when the value changed,
 * then finishes.
 */
package de.torteria.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class EditCategoryActivity extends BaseActivity {
	/**
	 * Opened in onCreate and again in onResume and closed in onPause; every read and write in this
	 * activity goes through it.
	 */
	private MyDataSource datasource;
	private EditText categoryName;
	private EditText budget;
	private RadioButton typExpense;
	private DateHelper dateHelper;
	private CustomSpinnerAdapter spinnerAdapter;
	/**
	 * Static, so it is shared by all instances; onCreate clears and refills it so entries do not
	 * pile up across launches.
	 */
	private static ArrayList<Integer> colors = new ArrayList<Integer>();
	/**
	 * Last color picked in the spinner; save() stores it on the category, whether new or edited.
	 */
	private static int color = 0;
	private String categoryUuid;
	/**
	 * Budget shown when the screen opened, either the category budget or the month budget that
	 * overrides it; save() compares against it.
	 */
	private double prevBudget = 0;
	
	/**
	 * Tries three parsers in turn: the app currency format, then the German-locale number format
	 * after turning dots into commas, then Double.parseDouble. Input none of them accepts yields
	 * 0.0, so an empty field saves a zero budget.
	 */
	private double getValueFromEditText(EditText editText) {
		NumberFormat format = Util.getCurrencyFormat(this);
		String s = editText.getText().toString();
		Number number = null;
		try {
			number = format.parse(s);
		} catch (ParseException e) {
			try{
				s=s.replace(".", ",");
				number = NumberFormat.getInstance(new Locale("de")).parse(s);
			} catch (ParseException e2) {
				try {
					number = Double.parseDouble(s);
				} catch (NumberFormatException ex) {
					number = 0.0;
				}
			} 			
		}
		return number.doubleValue();		
	}

	/**
	 * Negative values are shown as 0; formatted with the default-locale integer format.
	 */
	private void setValueToEditText(EditText editText, int value) {
		if (value < 0)
			value = 0;
		editText.setText(NumberFormat.getIntegerInstance().format(value));
	}

	/**
	 * Negative values are clamped to 0 before currency formatting, so -5.0 is displayed as a
	 * formatted zero.
	 */
	private void setValueToEditText(EditText editText, double value) {
		if (value < 0)
			value = 0;
		editText.setText(Util.getCurrencyFormat(this).format(value));
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    
		// The theme has to be applied before super.onCreate and setContentView so the inflated
		// views pick it up.
		ThemeSetter.setThemeWithActionbar(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_category);

		this.datasource = new MyDataSource(this);
		this.datasource.open();

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(""); // No Title

		colors.clear();
		colors.addAll(ColorGenerator.DEFAULT.getColors());		

		spinnerAdapter = new CustomSpinnerAdapter(this,colors);
		spinnerAdapter.setDropDownViewResource(R.layout.spinner_item);

		// The spinner is built in code and placed inside the layoutSpinner container instead of
		// being declared in the layout.
		Spinner spinner = new Spinner(this);
		LinearLayout ll = (LinearLayout) findViewById(R.id.layoutSpinner);
		ll.addView(spinner);

		spinner.setAdapter(spinnerAdapter);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

		  @Override
		  public void onItemSelected(AdapterView<?> parent, View view, int position,
		    long id) {
		   EditCategoryActivity.color = colors.get(position);
		  }

		  @Override
		  public void onNothingSelected(AdapterView<?> parent) {

		  }
		 });
		
		 categoryName = (EditText) findViewById(R.id.editTextCat);
		 budget = (EditText) findViewById(R.id.editTextBudget);

		 typExpense = (RadioButton) findViewById(R.id.radioTypExpense);
		 final TextView tvBudget = (TextView) findViewById(R.id.textView4);
		 
		 // Hides the budget field, its label and its box whenever the expense button is unchecked.
		 // The listener runs only on a change of state, so the layout decides the initial
		 // visibility.
		 typExpense.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		        @Override
		        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		           if(!isChecked)
		            {
		            	budget.setVisibility(View.GONE);
		            	tvBudget.setVisibility(View.GONE);
		            	findViewById(R.id.boxBudget).setVisibility(View.GONE);
		            } else {
		            	budget.setVisibility(View.VISIBLE);
		            	tvBudget.setVisibility(View.VISIBLE);
		            	findViewById(R.id.boxBudget).setVisibility(View.VISIBLE);
		            }
		        }
		    });
		    
		Intent i = getIntent();

		Date currentDate = new Date();
		// "Date" is read in milliseconds; without the extra it defaults to 0, the epoch.
		currentDate.setTime(i.getLongExtra("Date", 0));

		this.dateHelper = new DateHelper(this);
		// The first of this month is the key for loading the category and its month budget here
		// and in save().
		this.dateHelper.setFirstOfCurrentMonth(currentDate);

		categoryUuid = i.getStringExtra("categoryUuid");

		// A non-empty uuid means edit mode; otherwise a new category is being created.
		if (categoryUuid != null && !categoryUuid.isEmpty()) {
			
			Category category = this.datasource.getCategory(categoryUuid,this.dateHelper.getFirstOfMonthWithoutOffset());
			this.setValueToEditText(budget, category.getBudget());
			this.categoryName.setText(category.getCategory());
			prevBudget = category.getBudget();
			// For expenses a stored month budget replaces the category budget in the field and in
			// prevBudget; with no stored row the category budget stays.
			if(category.getIsExpense()==1) {

				MonthBudget monthBudget = this.datasource.getMonthBudget(category.getUuid(), this.dateHelper.getFirstOfMonthWithoutOffset());

				if(monthBudget != null){
					this.setValueToEditText(budget, monthBudget.getBudget());
					prevBudget = monthBudget.getBudget();		
				}			
			}
			// Spinner Color: Set index (look which color has the entry)
			for(int x=0; x<colors.size();x++) {				
				// Picks the palette index holding the category color; if no entry matches, the
				// spinner keeps its default position.
				if(colors.get(x) == category.getColor()) {
					spinner.setSelection(x);					
				}			
			}			
			// Same view as the field typExpense; setting it to false fires the listener above and
			// hides the budget controls.
			RadioButton typExpense = (RadioButton) findViewById(R.id.radioTypExpense);
			RadioButton typIncome = (RadioButton) findViewById(R.id.radioTypIncome);
			typExpense.setChecked(category.getIsExpense()!=0);
			typIncome.setChecked(category.getIsExpense()==0);

			
		} else {
			// New categories start with a random palette color preselected, and the listener
			// copies it into color.
			int randomColor = ColorGenerator.DEFAULT.getRandomColor();
			for(int x=0; x<colors.size();x++) {				
				if(colors.get(x) == randomColor) {
					spinner.setSelection(x);					
				}			
			}
			getSupportActionBar().setTitle("");

		}
	}

	@Override
	protected void onResume() {
		// Reopens the data source that onPause closed.
		datasource.open();
		super.onResume();
	}

	@Override
	protected void onPause() {
		datasource.close();
		super.onPause();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// If inflating the menu fails, the error is swallowed and true is returned, so the
		// activity keeps running without the save item.
		try {
			// Inflate the menu; this adds items to the action bar if it is present.		
			MenuInflater menuInflater = getMenuInflater();
			menuInflater.inflate(R.menu.activity_entry, menu);
			return super.onCreateOptionsMenu(menu);
		} catch (Exception e) {			
			return true;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
		case android.R.id.home:
			this.finish();
			break;
		case R.id.menu_save:
			save();
			break;
		default:
			break;
		}
		// Every item counts as handled, including ones not matched above.
		return true;
	}

	/**
	 * Shows the localized message, else the plain message, else the generic unknown-error string.
	 */
	private void showEx(Exception e) {
		String msg = e.getLocalizedMessage();
		if (msg != null && msg.length() > 0)
			showToast(msg);
		else {
			msg = e.getMessage();
			if (msg != null && msg.length() > 0)
				showToast(msg);
			else
				showToast(this.getString(R.string.unknown_error));
		}
	}

	private void save() {
		
		try {
			// Parsed before branching because both paths use it: as the initial budget of a new
			// category or as the month budget of an edited one.
			Double budgetVal = getValueFromEditText(budget);

			if (categoryUuid != null && !categoryUuid.isEmpty()) {

				Category category = this.datasource.getCategory(categoryUuid,dateHelper.getFirstOfMonthWithoutOffset());
				category.setCategory(categoryName.getText().toString());
				// In edit mode only name, type and color are written to the category; the budget
				// goes into a month budget row below.
				category.setIsExpense(typExpense.isChecked()?1:0);

				category.setColor(color);				
				this.datasource.updateCategory(category,false);
				
				// Writes only for expenses whose value changed. Example: prevBudget 100 and input
				// 120 writes a row; input 100 writes nothing.
				if(category.getIsExpense() == 1 && prevBudget != budgetVal){
					MonthBudget monthBudget = new MonthBudget();
					monthBudget.setBudget(budgetVal);
					monthBudget.setUuidCat(categoryUuid);
					monthBudget.setMonth(this.dateHelper.getFirstOfMonthWithoutOffset());
					monthBudget.setChanged(new Date());
					// Looks up an existing row for the same category and month to decide between
					// insert and update.
					MonthBudget monthBudgetOld = this.datasource.getMonthBudget(monthBudget.getUuidCat(), monthBudget.getMonth());
					
					if(monthBudgetOld == null) {						
						this.datasource.createMonthBudget(monthBudget);						
					} else { //Update
						monthBudget.setMonth(monthBudgetOld.getMonth());
						this.datasource.updateMonthBudget(monthBudget, false);
					}
				}
				
			} else {
				// A new category gets name, expense flag (1 or 0), the parsed budget, the picked
				// color and 0 as the last argument.
				this.datasource.createCategory(new Category(categoryName.getText().toString(),typExpense.isChecked()?1:0,budgetVal,color,0));
			}

			//okay, category created or updated, return to main activity
			Util.getInstance().setAccountModified(true, this);
			finish(); 
		} catch (Exception e) {
			// Any failure while parsing or storing is shown as a toast and the activity stays
			// open.
			showEx(e);
		}
	}
	
	public void showToast(final String toast)
    {
        // Posted to the UI thread so callers on any thread can show a toast.
        runOnUiThread(new Runnable() {
            public void run()
            {
                Toast t = Toast.makeText(EditCategoryActivity.this, toast, Toast.LENGTH_LONG);
                t.setGravity(Gravity.CENTER, 0, 0);
                t.show();
            }
        });
    }
	
	  /**
	   * Returns the parsed integer, or 0 after showing the parse error as a toast.
	   */
	  private int parseNumber(String newValue) {	
		  try {
		      return Integer.parseInt(newValue);
		  } catch (NumberFormatException ex) {
			  if(ex.getLocalizedMessage() != null) {
				  showToast(ex.getLocalizedMessage());	        
			  }else if(ex.getMessage() != null){
				showToast(ex.getMessage());
			  }
		  }
	   
	    return 0;
	 }
	  
	  /**
	   * Renders each palette color as a TextView with no text whose background is that color, both
	   * in the closed spinner and in its dropdown.
	   */
	  public static class CustomSpinnerAdapter extends ArrayAdapter<Integer> implements SpinnerAdapter {
		  private final Context context;
		  private final List<Integer> mColors;
				  
			  public CustomSpinnerAdapter(Context context, List<Integer> colors) {
				  super(context, R.layout.spinner_item, colors);
				  this.context = context;
				  mColors = colors;
			  }
			  
			  @Override
			  public View getDropDownView(int position, View dropdownView, ViewGroup parent) {
			    super.getDropDownView(position, dropdownView, parent);
			    TextView colorSquare = (TextView) dropdownView;

			    // Inflates a new square when there is no view to reuse; the context is cast to
			    // Activity, so the adapter must be created with one.
			    if (colorSquare == null) {
			  	  LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			  	  colorSquare = (TextView) inflater.inflate(R.layout.spinner_item, null);			          
			  	  colorSquare.setBackgroundColor(mColors.get(position));
			  	  colorSquare.setText("");
			    } else {
			  	  // A reused view is only recolored, since the square has no text.
			  	  colorSquare.setBackgroundColor(mColors.get(position));
			  	  colorSquare.setText("");
			    }
			      
			    return colorSquare;
			  }
			  
			  @Override
			  public View getView(int position, View view, ViewGroup parent) {
			    TextView colorSquare = (TextView) view;

			    if (colorSquare == null) {
			  	  LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			  	  colorSquare = (TextView) inflater.inflate(R.layout.spinner_item, null);			          
			  	  colorSquare.setBackgroundColor(mColors.get(position));
			  	  colorSquare.setText("");
			    } else {
			  	  colorSquare.setBackgroundColor(mColors.get(position));
			  	  colorSquare.setText("");
			    }
			    return colorSquare;
			  }
			  
			  @Override
			  public int getCount() {
			  	return mColors.size();
			  }
			  
			  @Override
			  public Integer getItem(int i) {
			  	return mColors.get(i);
			  }

			  @Override
			  public long getItemId(int i) {
			  	// The position doubles as the id, which is what hasStableIds reports as stable.
			  	return i;
			  }

			  @Override
			  public int getItemViewType(int position) {
			  	return 0;
			  }

			  @Override
			  public int getViewTypeCount() {
			  	return 1;
			  }

			  @Override
			  public boolean hasStableIds() {
			  	return true;
			  }

			  @Override
			  public boolean isEmpty() {
			  	return mColors.isEmpty();
			  }
			  
			  @Override
			  public void registerDataSetObserver(DataSetObserver observer) {
			  }

			  @Override
			  public void unregisterDataSetObserver(DataSetObserver observer) {
			  }
			}
}
