/*
 * Runs the form that creates or edits one entry with an amount, date, category, account, person,
 * optional recurrence, transfer target and photo. Every onResume rebuilds the form from the
 * launching intent's extras, the stored entry and saved preferences, so the photo flows write
 * entryUuid back into that intent before leaving. Spinner and switch listeners keep chosen uuids
 * and the interval type in fields that save() reads to build and store the Entry. Editing a stored
 * recurring entry asks whether to change later occurrences too or only this one, splitting the
 * series. The amount is typed on an in-layout calculator keypad.
 */
package de.torteria.app;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.button.MaterialButton;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@SuppressWarnings("ALL")
public class EntryActivity extends BaseActivity {

	/**
	 * Milliseconds between steps while a ± button is held; each RepetitiveUpdater reposts a new
	 * one with this delay, so lowering it speeds up auto-repeat.
	 */
	final private long REPEAT_DELAY = 50;
	/**
	 * Request codes handed to startActivityForResult; onActivityResult compares requestCode
	 * against each to tell a camera result from a gallery pick, so the two must stay distinct.
	 */
	final static int REQUEST_IMAGE_CAPTURE = 1;
	final static int SELECT_PICTURE_FROM_GALLERY = 2;

	/**
	 * Categories for the current month, loaded on each setupCategorySpinner call; the same list
	 * backs mCategorySpinnerAdapter, so spinner positions index straight into it.
	 */
	private ArrayList<Category> mCategories;
	/**
	 * Recurrence unit as a spinner position: 0 is months, 1 is weeks, matching the array order in
	 * setupIntervalSpinner. The spinner listener writes it; save, saveThisAndFuture and
	 * saveOnlyThis read it.
	 */
	private int intervalType = 0;
	private ProgressDialog mProgressDialog;
	private Spinner mCategorySpinner;
	private CustomSpinnerAdapter mCategorySpinnerAdapter;
	private Spinner mAccountSpinner;
	private AccountSpinnerAdapter mAccountSpinnerAdapter;
	private Spinner mPersonSpinner;
	private Spinner mIntervalSpinner;
	private PersonSpinnerAdapter mPersonSpinnerAdapter;
    private Spinner mAccountSpinner2;
    private AccountSpinnerAdapter mAccountSpinnerAdapter2;
    /**
     * The string "0" is the no-selection value: setupPersonButton and setupAccountButton test for
     * it to pick the menu variant for creating only. onResume overwrites these from the stored
     * entry, the clone extras or preferences.
     */
    private String personUuid = "0";
    private String accountUuid = "0";
    private String accountUuid2 = "0";

	/**
	 * Decodes the picture stored for an entry uuid. Returns null when Util.createImgFile gives
	 * null, when opening fails, or when BitmapFactory cannot decode the data; exceptions are only
	 * printed. The stream is closed in finally whatever happens.
	 */
	public static Bitmap loadImageFile(String uuid) {
		File file = Util.createImgFile(uuid);
		if (file == null) return (null);
        Bitmap bitmap = null;
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);
            bitmap = BitmapFactory.decodeStream(inputStream);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                e.printStackTrace();
                }
            }
        }
        return bitmap;
	}

	/**
	 * Auto-repeat step for the held ± buttons. It is posted on repeatUpdateHandler, created with
	 * the activity on the main thread, so it may touch the EditText directly; the four flags it
	 * reads are set by the long-click listeners and cleared by the touch listeners in
	 * setupUpDownButton.
	 */
	class RepetitiveUpdater implements Runnable {

		private EditText editValue = null;
		
		public RepetitiveUpdater(EditText editValue) {
			this.editValue = editValue;
		}
		
		@Override
		public void run() {
			// Only the first flag that is set gets served. Each run posts a fresh updater every
			// REPEAT_DELAY (50 ms, so 20 steps a second) until the touch listener clears the flag
			// on ACTION_UP or ACTION_CANCEL. With the 0.01 buttons that is 0.20 per second.
			if (autoIncrement1) {
				increment1(editValue);
				repeatUpdateHandler.postDelayed(new RepetitiveUpdater(editValue), REPEAT_DELAY);
			} else if (autoDecrement1) {
				decrement1(editValue);
				repeatUpdateHandler.postDelayed(new RepetitiveUpdater(editValue), REPEAT_DELAY);
			} else if (autoIncrement2) {
				increment2(editValue);
				repeatUpdateHandler.postDelayed(new RepetitiveUpdater(editValue), REPEAT_DELAY);
			} else if (autoDecrement2) {
				decrement2(editValue);
				repeatUpdateHandler.postDelayed(new RepetitiveUpdater(editValue), REPEAT_DELAY);
			}
		}
	}

	/**
	 * Integer overload, chosen only for int arguments; it uses the locale's grouping, so 1234 in a
	 * US locale becomes "1,234". Double arguments go to the currency overload further down
	 * instead.
	 */
	private void setValueToEditText(EditText edit, int value) {
		edit.setText(NumberFormat.getIntegerInstance().format(value));
	}

    /**
     * Adds one to the parsed value. Because ++value is a double, the call goes to the currency
     * overload, so "12.50" becomes 13.5, written by that overload's format.
     */
    public void increment1(EditText editValue) {
        double value = Util.getValueFromEditText(editValue, this);
        setValueToEditText(editValue, ++value);
    }


    /**
     * Subtracts one with no lower bound, so 0 turns into -1; like increment1 it writes through the
     * currency overload.
     */
    public void decrement1(EditText editValue) {
        double value = Util.getValueFromEditText(editValue, this);
        setValueToEditText(editValue, --value);
    }

    /**
     * Steps by 0.01 in double arithmetic; the currency format rounds the sum when written, so 12.5
     * shows as 12.51 after one step if that format keeps two decimals.
     */
    public void increment2(EditText editValue) {
        double value = Util.getValueFromEditText(editValue, this);
        setValueToEditText(editValue, value + 0.01);
    }


    public void decrement2(EditText editValue) {
        double value = Util.getValueFromEditText(editValue, this);
        setValueToEditText(editValue, value - 0.01);
    }

	/**
	 * Absolute path of the entry's picture file, set by createImageFile; onActivityResult uses it
	 * as the camera's output and as the copy target for a gallery pick.
	 */
	private String mCurrentPhotoPath;
	private View mKeyboardView;
	private TextView tvKeyboardValue;
	private TextView tvKeyboardOperation;
	/**
	 * Shared by the person and account buttons: while one popup is open a tap on either button is
	 * ignored. Cleared when an item is chosen or the popup is dismissed.
	 */
	protected boolean contextMenuActive = false;
	/**
	 * Auto-repeat flags, one per ± button: its long-click listener sets it and its touch listener
	 * clears it on release or cancel.
	 */
	private boolean autoIncrement1 = false;
	private boolean autoDecrement1 = false;
	private boolean autoIncrement2 = false;
	private boolean autoDecrement2 = false;
	/**
	 * True when the intent carried fromReminder; close() then always finishes after
	 * Util.showAdImmediately, even when the caller asked to stay open.
	 */
	private boolean fromReminder;
	/**
	 * Occurrence date the user opened, set in onResume only for stored entries, which are also the
	 * only ones that can reach saveThisAndFuture and saveOnlyThis.
	 */
	private Date originalDate = null;
	private AutoCompleteTextView etName = null;
	private TextView etNote = null;
	private EditText etValue = null;
	private String categoryUuid = "";
	/**
	 * Uuid of the entry being edited; null or empty means a new one. save replaces it with the
	 * created entry's uuid and saveThisAndFuture with the new series part's uuid, so a later photo
	 * save attaches to that row.
	 */
	private String entryUuid = "";
	private Button dateButton = null;
	private Button repeatDateButton = null;
	/**
	 * Runs the auto-repeat loop; built at field initialisation on the main thread, so posted
	 * runnables run there.
	 */
	private final Handler repeatUpdateHandler = new Handler();
	/**
	 * Opened in onCreate and onResume, closed in onPause; the queries in listeners and dialogs
	 * assume the activity is between a resume and the next pause.
	 */
	private MyDataSource datasource;
	DateHelper mDateHelper;

	/**
	 * Only prepares theme, date helper and data source; all form wiring is in onResume, so it
	 * reruns whenever the activity returns, for example from the camera or gallery.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate and setContentView so that the inflated views
		// and the action bar pick it up.
		ThemeSetter.setThemeWithActionbar(this);
		mDateHelper = new DateHelper(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_entry);
		datasource = new MyDataSource(this);
		datasource.open();

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(" ");

		// Remembered for close(): a reminder-launched form always finishes through the ad path,
		// whatever the closing flag says.
		fromReminder = getIntent().getBooleanExtra("fromReminder", false);
		if (fromReminder) {
			Util.preLoadAd(this);
		}
	}

  /**
   * Only the base behaviour; the data source is already closed in onPause.
   */
  protected void onDestroy() {
      super.onDestroy();
  }

   /**
    * On API 14 and 15 only, waits 500 ms on a worker thread, then on the UI thread flips the
    * switch away from checked and back. Both flips change the state, so the listener from
    * setupRecurringItems runs twice and the recurrence rows end up matching checked. On other API
    * levels it does nothing.
    */
   private void android40Hack(final Switch sw, final boolean checked) {
    if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH || android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
    new Thread(){
      public void run(){
        try {
          Thread.sleep(500);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
        // Both setChecked calls run on the UI thread because they fire the listener that changes
        // view visibility.
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            if (!checked) {
              sw.setChecked(true);
              sw.setChecked(false);
            } else  {
              sw.setChecked(false);
              sw.setChecked(true);
            }
          }
        });
      }
    }.start();
  }
  
  @Override
  protected void onPause() {
	  // Closed before super.onPause; onResume reopens it before any query.
	  datasource.close();
	  super.onPause();
  }
  
  /**
   * No extra state is kept; views restored here are refilled by onResume, which runs afterwards
   * and reads the intent and the database again.
   */
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
	  super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
	  super.onSaveInstanceState(outState);
  }
 
  @Override
  protected void onResume() {
	  // Reopened before super.onResume and before every query below, pairing with the close in
	  // onPause.
	  datasource.open();
	  
	  super.onResume();
	  
	  Intent intent = getIntent();
	  
	  // Read on every resume, so extras put into the intent with getIntent().putExtra by the photo
	  // flows take effect when the activity comes back.
	  categoryUuid = intent.getStringExtra("categoryUuid");
	  String categoryName = intent.getStringExtra("categoryName");
	  entryUuid = intent.getStringExtra("entryUuid");
      // Opens the form as a transfer between two accounts; a stored entry with its transfer flag
      // set also switches this on below.
      makeTransfer = intent.getBooleanExtra("MakeTransfer", false);

	  Category category = null;
	  
	  // A given categoryUuid must name a stored category: its colour is read at once to tint the
	  // status bar a shade darker.
	  if (categoryUuid != null) {
		  category = datasource.getCategory(categoryUuid, mDateHelper.getFirstOfMonthWithoutOffset());
		  ThemeSetter.setStatusBarColor(this, Util.getDarkerColor((int)category.getColor()));
	  }
	     
      // A positive Date extra replaces the helper's first-of-month; 0 or a missing extra keeps it.
      // The result is stored in the helper before getTodayInCurrentMonth is asked for the default
      // date.
      Date firstOfMonth = mDateHelper.getFirstOfMonthWithoutOffset();
	  long firstOfMonthTime = intent.getLongExtra("Date", 0);  	      
  		  
	  if (firstOfMonthTime > 0) { 
		  firstOfMonth.setTime(firstOfMonthTime);
	  }
  		
	  mDateHelper.setFirstOfCurrentMonth(firstOfMonth);

	  etName = (AutoCompleteTextView) findViewById(R.id.editTextName);
	  etValue = (EditText) findViewById(R.id.editTextActValue);
	  etNote = (EditText) findViewById(R.id.editTextNote);

      // Needs etValue from the lookup above, since the keypad listeners are attached to it.
      setupKeyboard();
      // Keeps the system keyboard hidden when the window gets focus; the value is typed on the
      // keypad, and hideCustomKeyboard(true) opens the system keyboard for the name field
      // explicitly.
      getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
      
		dateButton = (Button)findViewById( R.id.buttonDate );
		repeatDateButton = (Button)findViewById( R.id.buttonRepeatDate );
		EditText editTextRepeats = (EditText) findViewById( R.id.editTextRepeats );
		ImageButton buttonEditAcc = (ImageButton) findViewById( R.id.buttonEditAcc );
		ImageButton buttonEditPerson = (ImageButton) findViewById( R.id.buttonEditPerson);
		ImageButton buttonPM = (ImageButton) findViewById( R.id.buttonPlusMinus );
		ImageButton buttonPho = (ImageButton) findViewById( R.id.buttonPhoto );

		// The four ± buttons share one preference, default false; setupPlusButton flips all of
		// them and writes the new value back.
		boolean showPM = PrefHelper.readPrefBool(this, "show_plus_minus", false);
      
		Button buttonPlus1 = (Button) findViewById( R.id.Plus1 );
		Button buttonPlus2 = (Button) findViewById( R.id.Plus2 );
		Button buttonMinus1 = (Button) findViewById( R.id.Minus1 );
		Button buttonMinus2 = (Button) findViewById( R.id.Minus2 );
	
		buttonPlus1.setVisibility(showPM ? View.VISIBLE : View.GONE);
		buttonPlus2.setVisibility(showPM ? View.VISIBLE : View.GONE);
		buttonMinus1.setVisibility(showPM ? View.VISIBLE : View.GONE);
		buttonMinus2.setVisibility(showPM ? View.VISIBLE : View.GONE);
	  
		setupPlusButton(buttonPM, buttonPlus1, buttonPlus2, buttonMinus1, buttonMinus2);
		setupAccountButton(buttonEditAcc);
		setupPersonButton(buttonEditPerson);
		setupPhotoButtons(buttonPho);

		// The name is set in layers and the last one wins: category name, then the stored entry's
		// name, then the clone's name, then the transfer label.
		if (categoryName != null) {
			etName.setText(categoryName);
		}
		
	  	setupSuggestedEntryNames();
		
	  	// default date is today in current month
	    DateFormat formatDateObj = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
	
	    // Defaults before any entry is loaded: the date button shows today mapped into the month
	    // chosen above, the repeat-until button the real current date plus five years.
	    Date dateTimeToday = mDateHelper.getTodayInCurrentMonth();
	    
	    // default repeat date is in five years
	    Calendar cal = Calendar.getInstance();
	    cal.add(Calendar.YEAR, 5);
	      
	    String datestr = formatDateObj.format(dateTimeToday);
	    dateButton.setText(datestr);
	    
	    datestr = formatDateObj.format(cal.getTime());
	    repeatDateButton.setText(datestr);

	    String uuid = entryUuid;
	    Entry entry = null;
	    boolean recurring = false;

      // Stored entry: its fields override the defaults. getEntry's result is used without a null
      // check, so the uuid must name an existing row.
      if (uuid != null && uuid.length() > 0) {
        entry = datasource.getEntry(uuid);

        // A stored transfer forces transfer mode even when the intent did not ask for it.
        if (entry.getIsTransfer() == 1) {
          makeTransfer = true;
          accountUuid2 = entry.getAccountUuid2();
        }

        Date dateInCurrentMonth = new Date();
        // This is the occurrence the user opened; if the extra is missing (a new entry saved for
        // its photo) it is the stored date.
        // originalDate keeps it so that saveThisAndFuture and saveOnlyThis know which occurrence
        // was edited.
        long timeInMonth = intent.getLongExtra("entryDateInThisMonth", entry.getDate().getTime());
        dateInCurrentMonth.setTime(timeInMonth);
        entry.setDateInCurrentMonth(dateInCurrentMonth);

        originalDate = dateInCurrentMonth;

        datestr = formatDateObj.format(entry.getDateInCurrentMonth());
        dateButton.setText(datestr);
        etName.setText(entry.getName());
        etNote.setText(entry.getNote());
        setValueToEditText(etValue, entry.getValue());

		// The stored entry's account, person and interval type replace anything remembered in
		// preferences; the spinners set up later select these.
		accountUuid = entry.getAccountUuid();
		personUuid = entry.getPersonUuid();
		intervalType = entry.getIntervalType();

		// Only recurring entries show their own end date and interval; for others the five-year
		// default stays on the hidden repeat-until button.
		if (entry.isRecurring()) {
          recurring = true;
          Date endDate = entry.getEndDate();

          DateFormat formatDateObj2 = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
          String buttondate = formatDateObj2.format(endDate);
          repeatDateButton.setText(buttondate);
          setValueToEditText(editTextRepeats, entry.getInterval());
        }
      } else {
        // read last used account (default)
        accountUuid = PrefHelper.readPref(this, "account_uuid", accountUuid);
        // For a new entry the second account falls back to the first account's remembered value,
        // so without a stored account_uuid2 both spinners start on the same account.
        accountUuid2 = PrefHelper.readPref(this, "account_uuid2", accountUuid);
        // Outside transfers the per-category choice wins. The key is built by string
        // concatenation, so a null categoryUuid reads the key ending in "null".
        if (!makeTransfer) accountUuid = PrefHelper.readPref(this, "account_uuid_" + categoryUuid, accountUuid);
        personUuid = PrefHelper.readPref(this, "person_uuid",personUuid);
      }

		// Clone mode copies fields from extras on top of what was loaded. The endDate extra is
		// cast to Date and formatted at once, so callers must supply it; missing interval and
		// intervalType extras fall back to 1, which the interval spinner shows as weeks.
		if (intent.getBooleanExtra("clone", false)) {
			getSupportActionBar().setTitle(R.string.menu_clone);
			etName.setText(intent.getStringExtra("name"));
			setValueToEditText(etValue, intent.getDoubleExtra("value", 0));
			recurring = intent.getBooleanExtra("recurring", false);
			personUuid = intent.getStringExtra("personUuid");
			accountUuid = intent.getStringExtra("accountUuid");
	    	String endDate = formatDateObj.format((Date)intent.getSerializableExtra("endDate"));
	    	repeatDateButton.setText(endDate);
		    int interval = intent.getIntExtra("interval", 1);
		    intervalType = intent.getIntExtra("intervalType", 1);
		    setValueToEditText(editTextRepeats, interval);
		    etNote.setText(intent.getStringExtra("note"));
		}

		// Wired after the value field has its final text; the handlers read and write etValue.
		setupUpDownButton(buttonPlus1, buttonPlus2, buttonMinus1, buttonMinus2);

      // save parses the date back from this button's text with the same MEDIUM default-locale
      // format, so the visible text is the only place the chosen date is kept.
      dateButton.setOnClickListener( new View.OnClickListener() {
        public void onClick( View v ) {
          Util.showDateDialog(dateButton, EntryActivity.this);
        }});

      repeatDateButton.setOnClickListener( new View.OnClickListener() {
        public void onClick( View v ) {
		  Util.showDateDialog(repeatDateButton, EntryActivity.this);
        }});

	// hide view if not recurring
	if (!recurring) {
	  findViewById(R.id.editTextRepeats).setVisibility(View.GONE);
	  findViewById(R.id.textViewRepeat1).setVisibility(View.GONE);
		  findViewById(R.id.spinnerIntervalType).setVisibility(View.GONE);
	  findViewById(R.id.textViewRepeat3).setVisibility(View.GONE);
	  findViewById(R.id.buttonRepeatDate).setVisibility(View.GONE);
	  findViewById(R.id.boxRepeatsEvery).setVisibility(View.GONE);
	  findViewById(R.id.boxRepeatsUntil).setVisibility(View.GONE);
	}

	// Order matters: the account spinner uses accountUuid as loaded above, and the category
	// spinner comes after it because its selection listener may reload accountUuid and rebuild the
	// account spinner.
	final Switch recurringSwitch = (Switch) findViewById(R.id.switch1);
	setupRecurringItems(recurring, recurringSwitch);
	setupAccountSpinner();
    setupAccountSpinner2();
    setupPersonSpinner();
    TextView tvCat = (TextView) findViewById(R.id.textViewCategoryLabel);
    setupCategorySpinner(category, tvCat);
    setupIntervalSpinner();

    // The action bar takes the category colour; without a category only the white theme gets the
    // accent colour and a darker status bar.
    if (category != null) {
		getSupportActionBar().setBackgroundDrawable(new IcsColorDrawable((int) category.getColor()));
	} else {
		if (ThemeSetter.getTheme(this) == ThemeSetter.Theme.WHITE) {
			getSupportActionBar().setBackgroundDrawable(new IcsColorDrawable(Util.getColorAccent(this)));
			ThemeSetter.setStatusBarColor(this, Util.getDarkerColor(Util.getColorAccent(this)));
		}
	}

	// Runs after setupCategorySpinner's requestFocus, so the value field ends with focus; its
	// focus listener from setupKeyboard then opens the keypad, leaving the form ready for the
	// amount.
	etValue.requestFocus();

      // Passes the final recurring state so that on API 14 and 15 the switch and rows are
      // reapplied after half a second.
      android40Hack(recurringSwitch, recurring);
		
		// Transfer mode hides category and photo controls and labels the two account rows;
		// otherwise the second account rows are hidden. Visibility alone is set here: save reads
		// makeTransfer, not the views.
		if (makeTransfer) {
			
			findViewById(R.id.boxCategory).setVisibility(View.GONE);
			mCategorySpinner.setVisibility(View.GONE);
			etName.setText(R.string.transfer);
			findViewById(R.id.textViewPhoto).setVisibility(View.GONE);
			findViewById(R.id.buttonDeletePhoto).setVisibility(View.GONE);
			findViewById(R.id.buttonPhoto).setVisibility(View.GONE);
			findViewById(R.id.buttonEditAcc).setVisibility(View.GONE);

			findViewById(R.id.boxFoto).setVisibility(View.GONE);
			
			TextView tv1 = (TextView) findViewById(R.id.textViewAccount);
			TextView tv2 = (TextView) findViewById(R.id.textViewAccount2);

			tv1.setText(getString(R.string.account) + " 1");
			tv2.setText(getString(R.string.account) + " 2");
		} else {
            findViewById(R.id.boxAccount2).setVisibility(View.GONE);
            findViewById(R.id.textViewAccount2).setVisibility(View.GONE);
            findViewById(R.id.spinnerAccount2).setVisibility(View.GONE);
		}
                         
  }

    /**
     * Offers months at position 0 and weeks at 1; positions are stored directly as intervalType,
     * so the array order must not change.
     */
    private void setupIntervalSpinner() {
		String[] arraySpinner = new String[] {
				getString(R.string.months), getString(R.string.weeks)
		};
	    mIntervalSpinner = (Spinner) findViewById(R.id.spinnerIntervalType);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, arraySpinner);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mIntervalSpinner.setAdapter(adapter);
		
		mIntervalSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
			    intervalType = position;
			}
			
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});

	// Selects the loaded or cloned intervalType; the listener attached above keeps the field in
	// step with later choices.
	mIntervalSpinner.setSelection(intervalType);
}

/**
 * New Entry allows to choose any category
 */
  private void setupCategorySpinner(Category category, TextView tvCat) {
    // Loads categories for the current month. With none found it shows a toast and calls finish,
    // which does not return from this method, so the adapter and spinner below are still built on
    // the empty list.
    mCategories = datasource.getAllCategories(mDateHelper.getFirstOfMonthWithoutOffset());
    if (mCategories.size() == 0) {
      showToast(getString(R.string.no_categories_found));
      finish();
    }

    mCategorySpinnerAdapter = new CustomSpinnerAdapter(this, mCategories);
    
    mCategorySpinnerAdapter.setDropDownViewResource(R.layout.category_spinner_item);

    mCategorySpinner = (Spinner) findViewById(R.id.spinnerCategory);
    mCategorySpinner.setAdapter(mCategorySpinnerAdapter);
    mCategorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
    	public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
    		try {
			    // replace entry's name by the category's name if it still holds the old category's name
                Category oldCat = datasource.getCategory(categoryUuid, mDateHelper.getFirstOfMonthWithoutOffset());
    			Category cat = mCategorySpinnerAdapter.getItem( position );
                // Updated before the comparisons below, so the later oldCat test compares the
                // previous uuid with the new one.
                categoryUuid = cat.getUuid();
			    String s = etName.getText().toString();

                // Example: old category Food, name Food, picking Rent gives Rent; a name the user
                // typed, such as Pizza, is kept. Without an old category only an empty name is
                // filled.
                if (oldCat != null) {
                    if (oldCat.getCategory().equals(s)) {
                        etName.setText(cat.getCategory());
                    }
                } else {
                    if (s == null || s.isEmpty()) {
                        etName.setText(cat.getCategory());
                    }
                }
    				    						
    			// Tinting happens only above API 15; the colour is read as a long and cast to an
    			// ARGB int.
    			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
    				getSupportActionBar().setBackgroundDrawable(new IcsColorDrawable((int)cat.getColor()));
    				ThemeSetter.setStatusBarColor(EntryActivity.this, Util.getDarkerColor((int)cat.getColor()));
    			}
    				
    			// Remembered so the next new entry without a given category preselects this one.
    			PrefHelper.writePref(EntryActivity.this, "last_category", cat.getUuid());

                
				// Only when the category really changed does the remembered per-category account
				// replace accountUuid; the account spinner is rebuilt either way to show the
				// current value.
				if (oldCat == null || !oldCat.getUuid().equals(categoryUuid))
					accountUuid = PrefHelper.readPref(EntryActivity.this, "account_uuid_"+categoryUuid, accountUuid);
	    		setupAccountSpinner();
  			} catch (Exception ex) {
  				ex.printStackTrace();
  			}
    	  }
    	  
	      public void onNothingSelected(AdapterView<?> arg0) {

	      }

    	});


        // Initial selection: the caller's category, otherwise the last one chosen; if neither
        // matches a row the spinner stays on its first item.
        int i = 0;

        // if category given in parameters, set categories spinner
        if (category != null) {
            // find the category with uuid equal to category.getUuid()
            for (i = 0; i < mCategories.size(); i++) {
                if (mCategories.get(i).getUuid().equals(category.getUuid())) {
                    mCategorySpinner.setSelection(i);
                    break;
                }
            }

            // category is fixed by the caller, so we can hide the category spinner
            findViewById(R.id.boxCategory).setVisibility(View.GONE);
            mCategorySpinner.setVisibility(View.GONE);
            tvCat.setVisibility(View.GONE);
        } else {
            String lastCategory = PrefHelper.readPref(this, "last_category", "");

            for (i = 0; i < mCategories.size(); i++) {
                if (mCategories.get(i).getUuid().equals(lastCategory)) {
                    mCategorySpinner.setSelection(i);
                    break;
                }
            }
            // Takes focus only in the free-choice case; onResume later moves focus on to the value
            // field.
            mCategorySpinner.requestFocus();
        }
    }

    /**
     * Builds a fresh adapter from the stored persons and selects the row matching personUuid; with
     * no match the spinner keeps position 0.
     */
    private void setupPersonSpinner() {
        ArrayList<PersonItem> persons = datasource.getAllPersons();
        mPersonSpinnerAdapter = new EntryActivity.PersonSpinnerAdapter(this, persons);
        mPersonSpinnerAdapter.setDropDownViewResource( R.layout.my_spinner_item );
        mPersonSpinner = (Spinner) findViewById(R.id.spinnerPerson);
        mPersonSpinner.setAdapter(mPersonSpinnerAdapter);

        // set last used person
        for (int i = 0; i < persons.size(); i++)
        {
            if (persons.get( i ).getUuid().equals( personUuid ))
            {
                mPersonSpinner.setSelection( i );
                break;
            }
        }

        // Attached after setSelection, so personUuid follows the selections the spinner reports
        // from here on.
        mPersonSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                PersonItem person = mPersonSpinnerAdapter.getItem(position);
                personUuid = person.getUuid();
            }

            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
    }

    /**
     * Same as setupAccountSpinner but for the transfer's second account, driven by accountUuid2;
     * it is built even outside transfer mode, where its rows are hidden.
     */
    private void setupAccountSpinner2() {
        ArrayList<Account> accounts = datasource.getAllAccounts();
        mAccountSpinnerAdapter2 = new EntryActivity.AccountSpinnerAdapter(this, accounts );
        mAccountSpinnerAdapter2.setDropDownViewResource( R.layout.my_spinner_item );
        mAccountSpinner2 = (Spinner) findViewById(R.id.spinnerAccount2);
        mAccountSpinner2.setAdapter(mAccountSpinnerAdapter2);

        // set last used account
        for (int i = 0; i < accounts.size(); i++)
        {
            if (accounts.get( i ).getUuid().equals( accountUuid2 ))
            {
                mAccountSpinner2.setSelection( i );
                break;
            }
        }

        mAccountSpinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                Account account = mAccountSpinnerAdapter2.getItem(position);
                accountUuid2 = account.getUuid();
            }

            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
    }

    /**
     * Rebuilt from scratch on every call, including from the category listener, so the selection
     * reflects the current accountUuid.
     */
    private void setupAccountSpinner() {
      ArrayList<Account> accounts = datasource.getAllAccounts();
      mAccountSpinnerAdapter = new EntryActivity.AccountSpinnerAdapter(this, accounts );
      mAccountSpinnerAdapter.setDropDownViewResource( R.layout.my_spinner_item );
      mAccountSpinner = (Spinner) findViewById(R.id.spinnerAccount);
      mAccountSpinner.setAdapter(mAccountSpinnerAdapter);

      // set last used account
      for (int i = 0; i < accounts.size(); i++)
      {
    	  if (accounts.get( i ).getUuid().equals( accountUuid ))
    	  {
    		  mAccountSpinner.setSelection( i );
    		  break;
    	  }
      }
      
      mAccountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
    	  public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
    		  Account account = mAccountSpinnerAdapter.getItem(position);
    	      accountUuid = account.getUuid();
    	  }

    	  public void onNothingSelected(AdapterView<?> arg0) {

    	  }
      });
}

  /**
   * The listener is attached before setChecked(true), so restoring a recurring entry fires it and
   * shows the recurrence rows; it reads sw.isChecked(), which equals the isChecked argument here.
   */
  private void setupRecurringItems(boolean recurring, final Switch sw) {
        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          int visibility = sw.isChecked() ? View.VISIBLE : View.GONE;
          findViewById(R.id.editTextRepeats).setVisibility(visibility);
          findViewById(R.id.textViewRepeat1).setVisibility(visibility);
          findViewById(R.id.spinnerIntervalType).setVisibility(visibility);
          findViewById(R.id.textViewRepeat3).setVisibility(visibility);
          findViewById(R.id.buttonRepeatDate).setVisibility(visibility);
          findViewById(R.id.boxRepeatsEvery).setVisibility(visibility);
          findViewById(R.id.boxRepeatsUntil).setVisibility(visibility);
        }
        });

        if (recurring) {
          sw.setChecked(true);
        }
    }

  /**
   * Each ± button gets three listeners: a tap does one step, a long press starts
   * RepetitiveUpdater, and the touch listener stops it on release or cancel. All of them act on
   * etValue.
   */
  private void setupUpDownButton(Button buttonPlus1, Button buttonPlus2, Button buttonMinus1, Button buttonMinus2) {
        buttonPlus1.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick( View v ) {
            increment1(etValue);
          }
        });

        buttonPlus1.setOnLongClickListener(new View.OnLongClickListener() {
          @Override
          public boolean onLongClick( View v ) {
            autoIncrement1 = true;
            repeatUpdateHandler.post( new EntryActivity.RepetitiveUpdater(etValue) );
            // Returning false leaves the long press unconsumed, so the View also delivers a click
            // on release and a held button ends with one extra step.
            return false;
        }});

        // Returns false so the button still gets the event for its own press state, click and
        // long-click detection; the flag is only cleared here, never set.
        buttonPlus1.setOnTouchListener(new View.OnTouchListener() {
          @Override
          public boolean onTouch( View v, MotionEvent event ) {
            if( (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) && autoIncrement1 ){
              autoIncrement1 = false;
          }
          return false;
        }});

        buttonPlus2.setOnClickListener(new View.OnClickListener() {
        @Override
          public void onClick( View v ) {
            increment2(etValue);
          }
        });

          buttonPlus2.setOnLongClickListener(new View.OnLongClickListener() {
          @Override
          public boolean onLongClick( View v ) {
            autoIncrement2 = true;
            repeatUpdateHandler.post( new EntryActivity.RepetitiveUpdater(etValue) );
            return false;
          }});

          buttonPlus2.setOnTouchListener(new View.OnTouchListener() {
          @Override
          public boolean onTouch( View v, MotionEvent event ) {
            if( (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) && autoIncrement2 ){
              autoIncrement2 = false;
            }
          return false;
        }});

        buttonMinus1.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick( View v ) {
            decrement1(etValue);
          }
        });

        buttonMinus1.setOnLongClickListener(new View.OnLongClickListener() {
          @Override
          public boolean onLongClick( View v ) {
            autoDecrement1 = true;
            repeatUpdateHandler.post( new EntryActivity.RepetitiveUpdater(etValue) );
            return false;
        }});

        buttonMinus1.setOnTouchListener(new View.OnTouchListener() {
          @Override
          public boolean onTouch( View v, MotionEvent event ) {
            if( (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) && autoDecrement1 ){
              autoDecrement1 = false;
          }
          return false;
        }});

        buttonMinus2.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick( View v ) {
            decrement2(etValue);
          }
        });

        buttonMinus2.setOnLongClickListener(new View.OnLongClickListener() {
          @Override
          public boolean onLongClick( View v ) {
            autoDecrement2 = true;
            repeatUpdateHandler.post( new EntryActivity.RepetitiveUpdater(etValue) );
            return false;
        }});

        buttonMinus2.setOnTouchListener(new View.OnTouchListener() {
          @Override
          public boolean onTouch( View v, MotionEvent event ) {
            if( (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) && autoDecrement2 ){
              autoDecrement2 = false;
          }
          return false;
        }});
       
  }

  /**
   * Suggestions come from datasource.getSuggestedEntriesNames; a threshold of 1 opens the list
   * after the first typed character.
   */
  private void setupSuggestedEntryNames() {
    ArrayList<String> result = datasource.getSuggestedEntriesNames( this );

    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.dropdown_text, result);
    etName.setAdapter( adapter );
    etName.setThreshold(1);
  }

  private void setupPhotoButtons(ImageButton buttonPho) {
		final ImageButton headButton = buttonPho; 
		// Without any camera the photo button is disabled, which also blocks viewing a picture and
		// choosing one from the gallery, since both go through this button.
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
			headButton.setEnabled(false);
		}

		// Whether a picture exists is decided once here from entryUuid; the thumbnail is decoded
		// on a worker thread, and setImageBm posts the result to the UI thread.
		final File file = Util.createImgFile(entryUuid);
		final boolean imageIsExisting = (file != null) && file.exists();
		if (imageIsExisting) {
			new Thread(new Runnable() {
				public void run() {
					setImageBm(headButton, file.getAbsolutePath());
				}
			}).start();
		}
		final Button buttonDeletePhoto = (Button) findViewById( R.id.buttonDeletePhoto );
		if (!imageIsExisting) {
			buttonDeletePhoto.setVisibility(View.GONE);
		} else {
			// After confirmation removes both the picture and its thumb_ file, each also from the
			// media store by path, then restores the camera icon and hides this button.
			buttonDeletePhoto.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { 
			    	MsgBox.ask(EntryActivity.this, getString(R.string.del_photo), getString(android.R.string.yes), getString(android.R.string.no), new Runnable() {
			    	public void run() {
			    		try {
			    			if (entryUuid != null) {
			    				File file = Util.createImgFile(entryUuid);
			    				if ((file != null) && file.exists()) {
			    					file.delete();
			    					deleteFromDatabase(EntryActivity.this, file);
			    				}
			    				
			    				file = Util.createImgFile("thumb_"+entryUuid);
			    				if ((file != null) && file.exists()) {
			    					file.delete();
			    					deleteFromDatabase(EntryActivity.this, file);
			    				}			    				
			    			}
			    			
							headButton.setImageResource(R.drawable.ic_photo_camera_24dp);
							buttonDeletePhoto.setVisibility(View.GONE);
			    		} catch (Exception ex) {
			    			ex.printStackTrace();
			    		}	
			    	}
			    }, null);
			}});
		}
				
		// With a picture the tap opens it in a viewer; without one a dialog offers camera or
		// gallery, and both paths first save the entry.
		if (headButton != null) headButton.setOnClickListener(new View.OnClickListener() {
		// show large image in gallery
		public void onClick(View v) {
			if (imageIsExisting) {
		   		showImage();
			} else {
				Runnable cmdAlt1 = new Runnable() { public void run() { getPhotoFromCamera(); }};
				Runnable cmdAlt2 = new Runnable() { public void run() { getPhotoFromGallery(); }};

				MsgBox.ask(EntryActivity.this, getString(R.string.add_photo), getString(R.string.camera), getString( R.string.gallery ), cmdAlt1, cmdAlt2);
			}}});    	
  	}

  	/**
  	 * The menu depends on whether a person is selected: "0" gets the variant meant for creating
  	 * only, any other uuid the full menu whose items handlePersonPopupMenu routes.
  	 */
  	private void setupPersonButton(ImageButton buttonEditPerson) {
    	final ImageButton buttonPerson  =buttonEditPerson;
    	
	buttonPerson.setOnClickListener(new View.OnClickListener() {
	      public void onClick( View v ) {
	    	  // Stops a second popup while one is open; the flag is shared with the account
	    	  // button.
	    	  if (contextMenuActive) return;
	    	  contextMenuActive = true;
	    	  
	    	  PopupMenu popup = new PopupMenu(EntryActivity.this, buttonPerson);
              if (personUuid.equals("0")) {
                  popup.getMenuInflater().inflate(R.menu.person_menu_new, popup.getMenu());
              } else {
                  popup.getMenuInflater().inflate(R.menu.person_menu, popup.getMenu());
              }
              popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                  public boolean onMenuItemClick(MenuItem item) {
                	  handlePersonPopupMenu(item);
                      contextMenuActive = false;
                      return true;
                  }
              });
	    	  popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
	    	      public void onDismiss(PopupMenu menu) {
	    	    	  contextMenuActive = false;
	    	      }
	    	  });

	          popup.show();
	      }
	    });
  	}

    private void setupAccountButton(ImageButton buttonEditAcc) {
      final ImageButton buttonAcc  =buttonEditAcc;
    	
      buttonAcc.setOnClickListener(new View.OnClickListener() {
        public void onClick( View v ) {
    	  if (contextMenuActive) return;
    	  contextMenuActive = true;
    	  
          PopupMenu popup = new PopupMenu(EntryActivity.this, buttonAcc);
          // Same rule as the person button, keyed on accountUuid and routed through
          // handleAccountPopupMenu.
          if (accountUuid.equals("0")) {
        	popup.getMenuInflater().inflate(R.menu.account_menu_new, popup.getMenu());
          } else {
            popup.getMenuInflater().inflate(R.menu.account_menu, popup.getMenu());
          }
          popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
          public boolean onMenuItemClick(MenuItem item) {
            handleAccountPopupMenu(item);
            contextMenuActive = false;
            return true;
          }
          });
	    	  popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
	    	      public void onDismiss(PopupMenu menu) {
	    	    	  contextMenuActive = false;
	    	      }
	    	  });

          popup.show();
        }});
  	}
    
  	/**
  	 * The first button's visibility stands for all four: the tap flips them together and stores
  	 * the new state under show_plus_minus, which onResume reads next time.
  	 */
  	private void setupPlusButton(ImageButton buttonPM, final Button buttonPlus1, final Button buttonPlus2, final Button buttonMinus1, final Button buttonMinus2) {
		buttonPM.setOnClickListener(new View.OnClickListener() {
		    public void onClick( View v ) {
		    	boolean visible = (buttonPlus1.getVisibility() == View.VISIBLE);
		  	    buttonPlus1.setVisibility( visible ? View.GONE : View.VISIBLE );
		  	    buttonPlus2.setVisibility( visible ? View.GONE : View.VISIBLE );
		  	    buttonMinus1.setVisibility( visible ? View.GONE : View.VISIBLE );
		  	    buttonMinus2.setVisibility( visible ? View.GONE : View.VISIBLE );
		  	    PrefHelper.writePref(EntryActivity.this, "show_plus_minus", !visible);
		  	  }});
    }

      	//   *******************************************************************************************************************
	//  Custom Keyboard
	//   *******************************************************************************************************************

	/* hides the custom keyboard and moves the focus away from the value */
	private void hideCustomKeyboard( boolean initFocus ) {
		// Hidden before focus moves below, so the value field's focus listener finds the keypad
		// already gone and does not call this method again.
		mKeyboardView.setVisibility( View.GONE );
		animate(R.anim.keyboard_hide);
		mKeyboardView.setEnabled(false);
		
		// OK moves the user on to the name field with the system keyboard; back and focus loss
		// park focus on the dummy layout instead.
		if (initFocus) {
			etName.requestFocus();
			InputMethodManager imm = (InputMethodManager) getSystemService( Context.INPUT_METHOD_SERVICE );
			imm.showSoftInput(etName, 0);
		} else {
  	  LinearLayout ll = (LinearLayout) findViewById( R.id.dummy );
  	  ll.requestFocus();
		}
		
		// Drops any pending operation and first operand, so an unfinished calculation is lost when
		// the keypad closes.
		tvKeyboardOperation.setText("");
		tvKeyboardValue.setText("");

        // Resets the bottom padding to the top padding, undoing the keypad-height padding from
        // showCustomKeyboard.
        View itemLayout = findViewById(R.id.itemLayout);
    	int padding = itemLayout.getPaddingTop();
        itemLayout.setPadding(padding, padding, padding, padding);
		
		// Rewrites the typed text through Util.getValueFromEditText and the currency overload, so
		// the field leaves the keypad in the format used elsewhere.
		normalizeValue();
	}
	
	private void animate(int animationId) {
		// 0 means no animation; the animation runs on the keypad view itself.
		if (animationId == 0) return;
		Animation animation = AnimationUtils.loadAnimation(mKeyboardView.getContext(), animationId);
		mKeyboardView.startAnimation( animation );
	}

	private void normalizeValue() {
		double d = Util.getValueFromEditText(etValue, EntryActivity.this);
		setValueToEditText(etValue, d);
	}

	/* writes the value in currency format without grouping */
	private void setValueToEditText(EditText etValue, double d) {
		NumberFormat nf = Util.getCurrencyFormat(this);
		nf.setGroupingUsed(false);
		etValue.setText(nf.format(d));
	}
	   
  /**
   * save(true) stores the form first so a new entry gets its uuid while the activity stays open;
   * entryUuid is then put into the activity's own intent, which onActivityResult and onResume read
   * when the picker returns.
   */
  private void getPhotoFromGallery() {
      save(true);
      
	  Intent intent = new Intent();
      intent.setType("image/*");
      intent.setAction(Intent.ACTION_GET_CONTENT);
      // put entry Uuid so we can identify the onResultCall
      getIntent().putExtra("entryUuid", entryUuid);
      startActivityForResult(Intent.createChooser(intent, "Select Picture"), SELECT_PICTURE_FROM_GALLERY);
  }
    
  /**
   * Returns a file path for a picked image, or null; onActivityResult copies from a non-null path
   * and otherwise decodes the picture through the content resolver.
   */
  public String getPath(Uri uri) {
      if (uri == null) {
          return null;
      }
      // this will only work for images selected from gallery
      String[] projection = { MediaStore.Images.Media.DATA };
      // Resolves a content uri to a file path through the media store DATA column. A null cursor
      // falls back to the uri's own path; a cursor without that column or row gives null, so the
      // image is read through the content resolver.
      Cursor cursor = managedQuery(uri, projection, null, null, null);
      if (cursor != null) {
          int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
          return column_index >= 0 && cursor.moveToFirst() ? cursor.getString(column_index) : null;
      }
      return uri.getPath();
  }

	/**
	 * Same order as the gallery path: save first to fix the uuid, then ask a camera app to write
	 * straight into the entry's picture file given as EXTRA_OUTPUT. If no app resolves the intent
	 * nothing happens, and any exception ends the method silently.
	 */
	private void getPhotoFromCamera() {
	try {
		save(true);
		
    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    
    if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
    	// Create the File where the photo should go
        File photoFile = createImageFile(entryUuid);
	    Uri uri = Uri.fromFile(photoFile);
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // put entry Uuid so we can identify the onResultCall
        getIntent().putExtra("entryUuid", entryUuid);
        startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
        
    }
	} catch (Exception ex) {
		
	}
 }

/**
 * Hides the system keyboard using the focused view's window token, so some view must have focus;
 * then opens the entry's picture file in whatever app handles ACTION_VIEW for images.
 */
private void showImage() {
	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);

	File imageFile = Util.createImgFile(entryUuid);
	if (imageFile==null) return;
	
	Intent intentUrl = new Intent();
	intentUrl.setAction(Intent.ACTION_VIEW);
	intentUrl.setDataAndType(Uri.parse("file://"+imageFile.getAbsolutePath()), "image/*");
	intentUrl.putExtra("entryUuid", entryUuid);
	startActivity(intentUrl);
}

	/**
	 * Every menu item is forced into the action bar; if inflation throws, true is still returned
	 * so the menu is shown without items.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	  // Inflate the menu; this adds items to the action bar if it is present.
		try {
		    getMenuInflater().inflate(R.menu.activity_entry, menu);
            for (int i = 0; i < menu.size(); i++) {
                menu.getItem(i).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
		    return super.onCreateOptionsMenu(menu);
		} catch (Exception ex) {
			return true;
		}
  }

   /**
    * Save passes closing false, so a plain save finishes the activity once stored; the home arrow
    * finishes without saving. Every item is reported as handled.
    */
   @Override
	  public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
		switch (item.getItemId()) {
		  case R.id.menu_save:
			save(false);
			break;
	    case android.R.id.home:
	      finish();
	      break;
	    }    	   	
 	    return true;
	}

	/**
	 * Picks the first non-empty of the localised and the plain message and falls back to a generic
	 * error string, so the user always sees some text.
	 */
	private void showEx(Exception ex) {
		String message = ex.getLocalizedMessage();
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		} else {
			message = ex.getMessage();
			if ((message != null) && (message.length() > 0)) {
				showToast(message);
			} else {
				showToast(getString(R.string.unknown_error));
			}
		}
	}

	/**
	 * closing true means keep the activity open (the photo flows), false lets close() finish it.
	 * Builds the Entry from the listener-set fields and the form, then creates or updates it;
	 * stored recurring entries go through a dialog instead.
	 */
	private void save(boolean closing) {
        
	try {	   
        Entry entry = new Entry();
        Date date = new Date();
		String uuid = entryUuid;

		// A stored entry is reloaded so fields the form does not set here, such as its interval
		// and end date, keep their stored values.
		if ((uuid != null) && (uuid.length() != 0)) {
			entry = datasource.getEntry(uuid);
          }
			
			// The selections are remembered before the entry is built, so the next new entry
			// starts with them even if this save throws.
			PrefHelper.writePref(this, "account_uuid_" + categoryUuid, accountUuid);
			PrefHelper.writePref(this, "account_uuid", accountUuid);
            PrefHelper.writePref(this, "account_uuid2", accountUuid2);
			PrefHelper.writePref(this, "person_uuid", personUuid);
	            
           	try {
	            DateFormat formatDateObj = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
	        	
	            // Combines the day on the date button with the current hour, minute and second;
	            // picking a day at 14:05:09 stores that day at 14:05:09. On a parse failure the
	            // toast is shown and the date stays the current moment.
	            date = formatDateObj.parse(dateButton.getText().toString());
	            Calendar cal1 = Calendar.getInstance();
	            cal1.setTime(date);	            
	            Calendar cal2 = Calendar.getInstance();
	            cal1.set(Calendar.HOUR_OF_DAY, cal2.get(Calendar.HOUR_OF_DAY));
	            cal1.set(Calendar.MINUTE, cal2.get(Calendar.MINUTE));	            
	            cal1.set(Calendar.SECOND, cal2.get(Calendar.SECOND));
	            date = cal1.getTime();
           	} catch (ParseException ex) {
				showEx(ex);
           		ex.printStackTrace();
       		}
			entry.setDate(date);

			entry.setName(etName.getText().toString());
			entry.setNote(etNote.getText().toString());
			
			entry.setValue(Util.getValueFromEditText(etValue, this));
			entry.setCategoryUuid(categoryUuid);
			entry.setAccountUuid(accountUuid);
	        entry.setPersonUuid(personUuid);
			entry.setIntervalType(intervalType);
			
			Switch sw = (Switch) findViewById(R.id.switch1);
			boolean isRecurring = sw.isChecked();
			
			// Unchecking the switch clears recurrence; checking it only takes effect below for new
			// entries and in the dialog paths for stored ones.
			if (!isRecurring) {
			  entry.setRecurring(false);
			}

            // Transfer flag and second account are set only when makeTransfer is true; they are
            // never cleared here.
            if (makeTransfer) {
                entry.setIsTransfer(1);
                entry.setAccountUuid2(accountUuid2);
            }
			if ((uuid == null) || (uuid.length() == 0)) { 	// new entry
			if (isRecurring) {
  	          entry.setRecurring(true);
  	          // An empty or unparsable repeat count becomes 0 in parseNumber and then 1 here; an
  	          // unparsable end date becomes 0, the epoch.
  	          entry.setInterval(Math.max(parseNumber(((EditText)findViewById( R.id.editTextRepeats )).getText().toString()), 1));
  	          long d = parseDate(((Button)findViewById( R.id.buttonRepeatDate )).getText().toString());
  	          Date endDate = new Date();
  	          endDate.setTime(d);
  	          entry.setEndDate(endDate);

			}
			datasource.createEntry(entry);

            // Flags accounts as changed before balances are recomputed from the entry's date
            // onward.
            Util.getInstance().setAccountModified(true, this);

			// createEntry leaves the new uuid on the entry; keeping it lets a following photo save
			// update this row instead of creating another.
			entryUuid = entry.getUuid();
			
			MyDataSource.updateFutureBalances(this, entry.getDate(), true);
 
			} else {
                Util.getInstance().setAccountModified(true, this);
		        if (!isRecurring) {
		          entry.setUuid(uuid);
		          // A stored single entry is updated under its old uuid with the new field values.
		          datasource.updateEntry(entry, false);
		          MyDataSource.updateFutureBalances(this, entry.getDate(), true);
                } else {
                    // Captured for the dialog callbacks, which run after save has returned.
                    final Entry en = entry;
                    final Date dt = date;
                    final boolean closingFinal = closing;
                    // the dialog callbacks take care of closing
                    closing = true;
                    // Two buttons: the first changes the series from this occurrence on, the
                    // second only this occurrence. Each callback gets the caller's original
                    // closing value.
                    MsgBox.ask(this,
                            getString(R.string.save_changes),
                            getString(R.string.save_this_and_future),
                            getString(R.string.save_only_this),
                            new Runnable() {
                                @Override
                                public void run() {
                                    saveThisAndFuture(en, dt, closingFinal);
                                }
                            }, new Runnable() {
                                @Override
                                public void run() {
                                    saveOnlyThis(en, dt, closingFinal);
                                }
                            });
                    // The return still runs finally; with closing now true, close finishes at once
                    // only when the form came from a reminder.
                    return;
                }
			}	
				
	    } catch (Exception ex) {
				showEx(ex);
	    } finally {
			// Runs on every path, including after an exception, so a failed save with closing
			// false still finishes the activity after the toast.
			close(closing);
		}
	}

    /**
     * Applies the edit to the occurrence the user opened and every later one. Reads repeat count
     * and end date from the form, then compares the series start with originalDate to decide
     * between updating the whole series and splitting it.
     */
    private void saveThisAndFuture(Entry entry, Date date, boolean closing) {
        EditText etRep = (EditText) findViewById(R.id.editTextRepeats);
        String repStr = etRep.getText().toString();
        // 0 for unparsable text, raised to 1 where it is stored.
        int repeats = parseNumber(repStr);
        String dateStr = ((Button)findViewById( R.id.buttonRepeatDate )).getText().toString();
        long d = parseDate(dateStr);
        Date endDate = new Date();
        endDate.setTime(d);

        // Loaded fresh to get the stored series start, since entry already carries the edited
        // date.
        Entry loadedEntry = datasource.getEntry(entry.getUuid());
        Date loadedEntryDate = loadedEntry.getDate();
        loadedEntryDate = DateHelper.setToLastMinute(loadedEntryDate);

        Date originalEntryDate = originalDate;
        originalEntryDate =  DateHelper.setToLastMinute(originalEntryDate);

        // Both dates passed through the same DateHelper.setToLastMinute call, so equality means
        // the opened occurrence is the first of the series.
        if (loadedEntryDate.getTime() == originalEntryDate.getTime()) {
            // started at the beginning of the series
            // we only have to update the entry
            entry.setFatherUuid(entry.getUuid());
            // With its father uuid equal to its own uuid the row stands as an unsplit series;
            // interval, unit and end come from the form.
            entry.setRecurring(true);
            entry.setInterval(Math.max(repeats, 1));
            entry.setEndDate(endDate);
            entry.setIntervalType(intervalType);
            datasource.updateEntry(entry, false);
        } else {
            // started in the middle of the series
            Entry oldEntry = datasource.getEntry(entry.getUuid());
            // the old series ends one interval before the new date
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            // The unit is the old series' own interval type (0 months, otherwise weeks), whatever
            // the interval count, and the old series keeps it. For a monthly entry edited on 15
            // March, the old series ends on 15 February.
            calendar.add(oldEntry.getIntervalType() == 0 ? Calendar.MONTH : Calendar.WEEK_OF_YEAR, -1);
            oldEntry.setEndDate(calendar.getTime());
            datasource.updateEntry(oldEntry, false);

            // the second part of the series starts now
            entry.setUuid(null);
            // The new part links to the old part through its father uuid and gets its own uuid
            // from createEntry, which then becomes entryUuid for later photo saves.
            entry.setFatherUuid(oldEntry.getUuid());
            entry.setRecurring(true);
            entry.setInterval(Math.max(repeats, 1));
            entry.setIntervalType(intervalType);
            entry.setEndDate(endDate);
            datasource.createEntry(entry);
            entryUuid = entry.getUuid();
        }

        // Balances are recomputed from the edited date; the activity finishes only when the
        // original save call wanted it closed.
        MyDataSource.updateFutureBalances(this, date, true);
        if (!closing) finish();
    }

    /**
     * Detaches the opened occurrence into a one-occurrence series and recreates what is left
     * before and after it as new rows. Two separate copies of the stored row are loaded because
     * each leftover part becomes its own record.
     */
    private void saveOnlyThis(Entry entry, Date date, boolean closing) {
        EditText etRep = (EditText) findViewById(R.id.editTextRepeats);

        String dateStr = ((Button)findViewById( R.id.buttonRepeatDate )).getText().toString();
        long d = parseDate(dateStr);
        Date endDate = new Date();
        endDate.setTime(d);

        Entry origEntry = datasource.getEntry(entry.getUuid());
        Entry oldEntry2 = datasource.getEntry(entry.getUuid());

        // this occurrence becomes a single entry
        entry.setFatherUuid(entry.getUuid());
        // Start and end are both the edited date, so this row covers one occurrence though it
        // stays marked recurring.
        entry.setRecurring(true);
        entry.setDate(date);
        entry.setIntervalType(intervalType);
        entry.setEndDate(date);
        datasource.updateEntry(entry, false);

        // Stored start and end are compared with the opened occurrence, while the new parts are
        // placed around the edited date.
        Date loadedEntryDate = DateHelper.setToLastMinute(origEntry.getDate());
        Date loadedEntryEndDate = DateHelper.setToLastMinute(origEntry.getEndDate());

        Date originalEntryDate = originalDate;
        originalEntryDate =  DateHelper.setToLastMinute(originalEntryDate);


        // A series that started before the opened occurrence keeps its head: a copy with the old
        // start that ends one unit before the edited date, the unit following the edited entry's
        // interval type.
        if (loadedEntryDate.getTime() < originalEntryDate.getTime()) {
            // insert first part of what was left over
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            cal.add(entry.getIntervalType() == 0 ? Calendar.MONTH : Calendar.WEEK_OF_YEAR, -1);
            oldEntry2.setEndDate(cal.getTime());
            oldEntry2.setUuid(null);
            datasource.createEntry(oldEntry2);
        }

        // A series that ran past the opened occurrence keeps its tail: a copy starting interval
        // units after the edited date. With months and an interval of 2, the tail starts two
        // months later while the head ends one month before.
        if (loadedEntryEndDate.getTime() > originalEntryDate.getTime()) {
            // insert second part of what was left over
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            cal.add(entry.getIntervalType() == 0 ? Calendar.MONTH : Calendar.WEEK_OF_YEAR, origEntry.getInterval());

            origEntry.setDate(cal.getTime());
            origEntry.setUuid(null);
            datasource.createEntry(origEntry);
        }

        MyDataSource.updateFutureBalances(this, date, true);
        // Unlike saveThisAndFuture this goes through close, so a reminder-launched form also
        // finishes here.
        close(closing);
    }

	/**
	 * Reminder-launched forms always finish after the ad; otherwise the activity finishes only
	 * when closing is false.
	 */
	private void close(boolean closing) {
      if (fromReminder) {
        Util.showAdImmediately();
        finish();
      } else if (!closing) finish();    	
	}

	/**
	 * Posts to the UI thread, so callers on worker threads can use it; the toast is long and
	 * centred.
	 */
	public void showToast(final String message)
	{
	    runOnUiThread(new Runnable() {
	        public void run() {
	            Toast toast = Toast.makeText(EntryActivity.this, message, Toast.LENGTH_LONG);
	            toast.setGravity(Gravity.CENTER, 0, 0);
	            toast.show();
	        }
	    });
	}

	/**
	 * Parses a plain integer; anything else, including empty text or surrounding spaces, shows the
	 * exception message and yields 0.
	 */
	private int parseNumber(String repStr) {
		try {
		    return Integer.parseInt(repStr);
		} catch (NumberFormatException ex) {
      String message = ex.getLocalizedMessage();
      if (message != null) {
		      showToast(message);
      } else {
        message = ex.getMessage();
        if (message != null) {
        	showToast(message);
        }
      }			
		}
	return 0;
	}

	/**
	 * Each call creates a new dialog and keeps only the latest in mProgressDialog; hideProgress
	 * dismisses that one.
	 */
	public void showProgress(final String message) {
	  
      runOnUiThread(new Runnable() {
		@Override
		public void run() {
			mProgressDialog = new ProgressDialog(EntryActivity.this);
	        mProgressDialog.setMessage(message); 
	        mProgressDialog.show();				
		} });
    }
    
	/**
	 * Any failure while dismissing, such as no dialog having been shown, is logged when it has a
	 * message and otherwise ignored.
	 */
	public void hideProgress() {
		runOnUiThread(new Runnable() {
		@Override
		public void run() {
      try {
			  mProgressDialog.dismiss(); 
      }
      catch ( Exception ex )
      {
    	  String message = ex.getMessage();
          if (message != null) {
        	 Log.e("TorteRia", message);
          }
      }

		}});
	}

	/**
	 * Parses with the same MEDIUM default-locale format the date buttons are filled with; on
	 * failure shows the message and returns 0.
	 */
	private long parseDate(String datestr) {
		try {
			DateFormat formatDateObj = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
			Date d = formatDateObj.parse( datestr );
			
         return d.getTime();		
		} catch (ParseException ex) {
		  String message = ex.getLocalizedMessage();
		  if (message != null) {
		    showToast(message);
		  } else {
		    message = ex.getMessage();
		    if (message != null) {
		    	showToast(message);
		    }
		  }			
		}
		return 0;
	}
	/**
	 * Routes the account popup's create, edit and delete items; other ids are ignored.
	 */
	private void handleAccountPopupMenu(MenuItem item) {
		switch (item.getItemId()) {
		  case R.id.menu_new:
		  		createAccount();

		  	     break;
		  case R.id.menu_edit:
			updateAccount();
		  	  	 break;
		  case R.id.menu_delete:
		  		deleteAccount();
		  	     break;
		}
		
	}

	private void handlePersonPopupMenu(MenuItem item) {
		switch (item.getItemId()) {
	  case R.id.menu_new:
	      createPerson();
	  	  break;
    case R.id.menu_edit:
      updatePerson();
      break;
	  case R.id.menu_delete:
	  		deletePerson();
	  	     	break;
		}
	}

	/**
	 * After confirmation deletes the account named by accountUuid and installs a new adapter; the
	 * spinner keeps its selection listener, which updates accountUuid when a row is selected.
	 */
	private void deleteAccount() {
		Runnable cmdOK = new Runnable() {
		@Override
		public void run() {
		try {
				// Looked up through AccountMap; any failure in lookup, delete or reload is only
				// printed.
				Account account = new AccountMap(datasource).get(accountUuid);  	

				datasource.deleteAccount(account);

				ArrayList<Account> accounts = datasource.getAllAccounts();
				 mAccountSpinnerAdapter = new EntryActivity.AccountSpinnerAdapter(EntryActivity.this, accounts);


				mAccountSpinner.setAdapter(mAccountSpinnerAdapter);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		}};
		
		MsgBox.ask(EntryActivity.this, getString(R.string.del_account), getString(android.R.string.yes), getString(android.R.string.no), cmdOK, null);
	}

	/**
	 * Same as deleteAccount for the person named by personUuid.
	 */
	private void deletePerson() {
		Runnable cmdOK = new Runnable() {
		@Override
		public void run() {
		try {
				PersonItem person = new PersonMap(datasource).get(personUuid);
				
				datasource.deletePerson(person);
				
				ArrayList<PersonItem> persons = datasource.getAllPersons();
				mPersonSpinnerAdapter = new PersonSpinnerAdapter(EntryActivity.this, persons);
															
				mPersonSpinner.setAdapter(mPersonSpinnerAdapter);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		}};
		
		MsgBox.ask(EntryActivity.this, getString(R.string.del_person), getString(android.R.string.yes), getString(android.R.string.no), cmdOK, null);
	}

    /**
     * Asks for a name and creates an account with it, empty names included, then installs a
     * rebuilt account spinner adapter.
     */
    private void createAccount() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        Util.setDialogTitle(alert, getString( R.string.create_acc ), this);
        alert.setMessage( R.string.enter_acc_name );
        final EditText input = new EditText(this);
        input.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        input.setSelectAllOnFocus( true );
        input.setHint( R.string.acc_name );
        // Replaced by the padded layout below; the builder keeps the last view set, so the input
        // shows inside side padding of Util.computePixel(this, 20).
        alert.setView(input);

        LinearLayout linear = new LinearLayout(this);
        linear.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        int pixels = Util.computePixel(this, 20);
        linear.setPadding(pixels, 0, pixels, 0);

        linear.addView(input, lp);

        alert.setView(linear);

        alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
                String s = input.getText().toString();
                Account account = new Account();
                account.setName(s);
                datasource.createAccount(account);

           		ArrayList<Account> accounts = datasource.getAllAccounts();
           		
		           mAccountSpinnerAdapter = new EntryActivity.AccountSpinnerAdapter(EntryActivity.this, accounts);

				   mAccountSpinner.setAdapter(mAccountSpinnerAdapter);
           	}});

        alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {}});
            
        AlertDialog dlg = alert.create();
        // Opens the system keyboard with the dialog even though the window hides it by default.
        dlg.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dlg.show();
    }

	/**
	 * The account is looked up when the dialog is built, so accountUuid must name a stored
	 * account; the OK handler renames that same object and stores it.
	 */
	private void updateAccount() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        Util.setDialogTitle(alert, getString( R.string.edit_acc ), this);

        alert.setMessage( R.string.change_acc_name );
	          
        final EditText input = new EditText(this);

        input.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        input.setSelectAllOnFocus(true);
  	    input.setHint( R.string.acc_name );
	    final Account acc = new AccountMap(datasource).get(accountUuid);

	        input.setText(acc.getName());

        alert.setView(input);

        LinearLayout linear = new LinearLayout(this);
        linear.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        int pixels = Util.computePixel(this, 20);
        linear.setPadding(pixels, 0, pixels, 0);

        linear.addView(input, lp);

        alert.setView(linear);
	          
        alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
                String s = input.getText().toString();
                acc.setName(s);
                datasource.updateAccount(acc, false);
                ArrayList<Account> accounts = datasource.getAllAccounts();

	        	mAccountSpinnerAdapter = new EntryActivity.AccountSpinnerAdapter(EntryActivity.this, accounts );

	    	    mAccountSpinner.setAdapter(mAccountSpinnerAdapter);
        	}});

        alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {}});
            
        AlertDialog dlg = alert.create();
        dlg.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dlg.show();
    }

	/**
	 * Mirrors createAccount for persons and rebuilds the person spinner adapter.
	 */
	private void createPerson() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        Util.setDialogTitle(alert, getString(R.string.create_person), this);

        alert.setMessage(R.string.enter_person_name);
        final EditText input = new EditText(this);
        input.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        input.setSelectAllOnFocus(true);
        input.setHint( R.string.person_name );
        alert.setView(input);

        LinearLayout linear = new LinearLayout(this);
        linear.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        int pixels = Util.computePixel(this, 20);
        linear.setPadding(pixels, 0, pixels, 0);

        linear.addView(input, lp);

        alert.setView(linear);
        
        alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
              String s = input.getText().toString();
              PersonItem person = new PersonItem();
              person.setName(s);
              datasource.createPerson(person);

         		ArrayList<PersonItem> persons = datasource.getAllPersons();
			      mPersonSpinnerAdapter = new EntryActivity.PersonSpinnerAdapter(EntryActivity.this, persons );

			   mPersonSpinner.setAdapter(mPersonSpinnerAdapter);
        }});

        alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {}});
            
        AlertDialog dlg = alert.create();
        dlg.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dlg.show();
    }

    private void updatePerson() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        Util.setDialogTitle(alert, getString(R.string.edit_person), this);

        alert.setMessage(R.string.change_person_name);
        final EditText input = new EditText(this);

        input.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        input.setHint( R.string.person_name );
        input.setSelectAllOnFocus(true);
        // Like updateAccount, personUuid must name a stored person when the dialog opens.
        final PersonItem person = new PersonMap(datasource).get(personUuid);

        input.setText( person.getName());
        alert.setView(input);

        LinearLayout linear = new LinearLayout(this);
        linear.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        int pixels = Util.computePixel(this, 20);
        linear.setPadding(pixels, 0, pixels, 0);

        linear.addView(input, lp);

        alert.setView(linear);

        alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String s = input.getText().toString();
                person.setName(s);
                datasource.updatePerson(person, false);
                ArrayList<PersonItem> persons = datasource.getAllPersons();

                mPersonSpinnerAdapter = new EntryActivity.PersonSpinnerAdapter(EntryActivity.this, persons);

                mPersonSpinner.setAdapter(mPersonSpinnerAdapter);
            }});

        alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {}});

        AlertDialog dlg = alert.create();
        dlg.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dlg.show();
    }

  /**
   * Runs before onResume rebuilds the form. entryUuid is restored from the activity's own intent,
   * where the photo flows put it before launching.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	 try {
      	final ImageButton headButton = (ImageButton) findViewById( R.id.buttonPhoto );
      	entryUuid = getIntent().getStringExtra("entryUuid");

        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {
      	    // Only recomputes mCurrentPhotoPath for this entry; the camera app already wrote the
      	    // file there.
      	    createImageFile(entryUuid);
            setImageBm(headButton, mCurrentPhotoPath);
        } else if (requestCode == SELECT_PICTURE_FROM_GALLERY && resultCode == RESULT_OK) {
            // Get the Image from data
            Uri uri = data.getData();
            // A resolvable path is copied into the entry's picture file; otherwise the content uri
            // is decoded and saved there as a bitmap.
            String path = getPath(uri);        	    
        	    
            createImageFile(entryUuid);
        	    
            if (path != null) Util.copyFile(path, mCurrentPhotoPath);
            else Util.saveBitmap(this, getBitmapFromUri(uri), mCurrentPhotoPath);

            setImageBm(headButton, mCurrentPhotoPath);
        }
	    // Runs for every request and result code, including cancellations, unless an earlier step
	    // threw.
	    Util.getInstance().setTimestampToNow();
	  } catch (Exception ex) {
          ex.printStackTrace();
      }

      // Called after handling so the base class still sees every result.
      super.onActivityResult(requestCode, resultCode, data);
   }
 
  /**
   * Opens the uri read-only through the content resolver and decodes it; an IOException from
   * opening goes to the caller's catch.
   */
  private Bitmap getBitmapFromUri(Uri uri) throws IOException {
      ParcelFileDescriptor parcelFileDescriptor =
	         getContentResolver().openFileDescriptor(uri, "r");
      FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
      Bitmap image = BitmapFactory.decodeFileDescriptor(fileDescriptor);
      parcelFileDescriptor.close();
      return image;
   }
   
   	/**
   	 * mCurrentPhotoPath only changes when a file is returned, so a null keeps the previous path.
   	 */
   	private File createImageFile(String entryUuid) throws IOException {
	    	File file = Util.createImgFile(entryUuid);

	    	if (file != null) mCurrentPhotoPath = file.getAbsolutePath();
   	    return file;
   	}

	/**
	 * Decodes a photo scaled to the button and sets it on the UI thread, so it may be called from
	 * a worker thread as setupPhotoButtons does.
	 */
	private void setImageBm(final ImageButton headButton, String currentPhotoPath) {
		 try {
	 		// Get the dimensions of the bitmap
	       BitmapFactory.Options bmOptions = new BitmapFactory.Options();
	       // First pass reads only the dimensions into outWidth and outHeight, with no pixels
	       // allocated.
	       bmOptions.inJustDecodeBounds = true;
      	final int width = headButton.getWidth();
      	final int height = headButton.getHeight();

  		  BitmapFactory.decodeFile(currentPhotoPath, bmOptions);
	       final int photoW = bmOptions.outWidth;
	       final int photoH = bmOptions.outHeight;

        // Determine how much to scale down the image
	       int scaleFactor = 3;

	       // Before the button is laid out its size is 0 and the default 3 stays. Example: a
	       // 4000x3000 photo on a 200x150 button gives min(20, 20) = 20, which BitmapFactory
	       // rounds down to a power of two, 16; ratios below 0.5 round to 0, which it treats as 1.
	       if (photoW > 0 && width > 0 && photoH > 0 && height > 0) 
          scaleFactor = Math.min(Math.round((float)photoW / width), Math.round((float)photoH / height));
	       
	       // Decode the image file into a Bitmap sized to fill the view
	       bmOptions.inJustDecodeBounds = false;
	       bmOptions.inSampleSize = scaleFactor;
	       bmOptions.inPurgeable = true;
	       
	       final Bitmap bitmap = BitmapFactory.decodeFile(currentPhotoPath, bmOptions);
				runOnUiThread(new Runnable() {
				public void run() {
				try {
					  headButton.setImageBitmap(bitmap);
				} catch (Exception ex) {
					ex.printStackTrace();
				} } });			  
     } catch (Exception ex) {
				  ex.printStackTrace();
		  }
	}

	/**
	 * The first back press only closes the keypad; the next one leaves through close(false)
	 * without saving.
	 */
	@Override
	public void onBackPressed() {
	  if( isCustomKeyboardVisible() ) {
	    hideCustomKeyboard(false);
	  } else {
	    close(false);
	  }
	}
	
	 /**
	  * Needs mKeyboardView from setupKeyboard, which onResume calls before any listener can ask.
	  */
	 public boolean isCustomKeyboardVisible() {
		    return mKeyboardView.getVisibility() == View.VISIBLE;
	}

	/**
	 * Removes media store rows on the external image volume whose DATA column matches the file
	 * path used as a LIKE pattern.
	 */
	public void deleteFromDatabase(Context context, File file) {
		Uri contentUri = MediaStore.Images.Media.getContentUri("external");
		context.getContentResolver().delete(contentUri, MediaStore.Images.Media.DATA + " LIKE ?", new String[] { file.getPath() });
	}

	/**
	 * Set from the MakeTransfer extra on every resume and forced true for stored transfers;
	 * decides the hidden views in onResume and the transfer fields in save.
	 */
	private boolean makeTransfer = false;

  /**
   * Shows account names in both the closed spinner and its dropdown using my_spinner_item.
   * Observer registration is a no-op, so notifyDataSetChanged would not refresh the spinner; the
   * activity installs a new adapter after each change instead.
   */
  public class AccountSpinnerAdapter extends ArrayAdapter<Account> implements SpinnerAdapter {
    private final Context context;
    private final ArrayList<Account> accounts;

    public AccountSpinnerAdapter(Context context, ArrayList<Account> objects) {
      super(context, R.layout.my_spinner_item, objects);
      this.context = context;
      this.accounts = objects;
    }

    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        super.getDropDownView(position, convertView, parent);	   
        Account account = accounts.get(position);

        if (convertView == null) {
          LayoutInflater dInf = getLayoutInflater();
          convertView = dInf.inflate(R.layout.my_spinner_item, null);
        }
        TextView textView = (TextView) convertView;
        textView.setText(account.getName());

        return convertView;
    }
     
    public View getView(int position, View convertView, ViewGroup parent) {
    	Account account = accounts.get(position);
        if (convertView == null) {
          LayoutInflater dInf = getLayoutInflater();
          convertView = dInf.inflate(R.layout.my_spinner_item, null);
      	}
       	TextView textView = (TextView) convertView;
      	textView.setText(account.getName());
      	return convertView;
      }

    @Override
    public int getCount() {
      return accounts.size();
    }

    @Override
    public Account getItem( int position ) {
      return accounts.get( position );
    }

    @Override
    public boolean isEmpty() {
      return accounts.isEmpty();
    }

    @Override
    public long getItemId( int position ) {
      // Ids are positions, so they stay stable only while the list is unchanged, which holds
      // because the activity replaces the list rather than editing it.
      return position;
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
    public void registerDataSetObserver(DataSetObserver observer) {}

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {}
    }
  
 /**
  * Same pattern as AccountSpinnerAdapter, showing person names.
  */
 public class PersonSpinnerAdapter extends ArrayAdapter<PersonItem> implements SpinnerAdapter {
	   private final Context context;
	   private final ArrayList<PersonItem> persons;

     public PersonSpinnerAdapter(Context context,
                                 ArrayList<PersonItem> objects) {
       super(context, R.layout.my_spinner_item, objects);
       this.context = context;
       this.persons = objects;
     }

    public View getDropDownView(int position, View convertView, ViewGroup parent) {
		   super.getDropDownView(position, convertView, parent);
        PersonItem person = persons.get(position);

        if (convertView == null) {
          LayoutInflater dInf = getLayoutInflater();
          convertView = dInf.inflate(R.layout.my_spinner_item, null);
        }
        TextView textView = (TextView) convertView;
        textView.setText(person.getName());
 	   
      return convertView;
     }

    public View getView(int position, View convertView, ViewGroup parent) {
    		PersonItem person = persons.get(position);
        if (convertView == null) {
          LayoutInflater dInf = getLayoutInflater();
          convertView = dInf.inflate(R.layout.my_spinner_item, null);
        }
       	TextView textView = (TextView) convertView;
      	textView.setText(person.getName());
         return convertView;
    }

    @Override
    public int getCount() {
      return persons.size();
    }

    @Override
    public PersonItem getItem( int position ) {
      return persons.get( position );
    }

    @Override
    public boolean isEmpty() {
      return persons.isEmpty();
    }

    @Override
    public long getItemId( int position ) {
      return position;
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
    public void registerDataSetObserver(DataSetObserver observer) {}

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {}

  }

 /**
  * Category rows show the name in white on the category's own colour, in the closed spinner too,
  * since getView delegates to getDropDownView.
  */
 public class CustomSpinnerAdapter extends ArrayAdapter<Category> implements SpinnerAdapter {
   private final List<Category> cats;

   public CustomSpinnerAdapter(final Context context, List<Category> categories) {
     super(context, R.layout.spinner_item, categories );
     this.cats = categories;
   }

   @Override
   public int getCount() {
     return cats.size();
   }

   @Override
   public View getDropDownView(int position, View convertView, ViewGroup parent){
    	 super.getDropDownView(position, convertView, parent);
	     // A null convertView casts without error and is then replaced by a freshly inflated row.
	     TextView textView = (TextView) convertView;

	     if (convertView == null) {
	      LayoutInflater dInf = getLayoutInflater();
        textView = (TextView) dInf.inflate(R.layout.category_spinner_item, null);
	     	  }

      textView.setBackgroundColor( (int)cats.get(position).getColor() );
	     textView.setText(cats.get(position).getCategory());
       textView.setTextColor(Color.WHITE);

	     return textView;
	     
     }
     
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
	     return this.getDropDownView(position, convertView, parent);
    }
    
    @Override
    public Category getItem( int position ) {
     return cats.get( position );
   }

   @Override
   public boolean isEmpty() {
     return cats.isEmpty();
   }

   @Override
   public long getItemId( int position ) {
     return position;
   }

   /**
    * No-op like the other adapters, so the spinner only changes when a new adapter is set.
    */
   @Override
   public void registerDataSetObserver(DataSetObserver observer) {}

   @Override
   public void unregisterDataSetObserver(DataSetObserver observer) {}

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

 }

 //*************************************************** CUSTOM KEYBOARD

 		void setupKeyboard() {
		  // The keypad is a view inside the layout; its visibility is the only record of whether
		  // it is open.
		  mKeyboardView = findViewById(R.id.calc);
	
		  // Gaining focus opens the keypad; any other focus change while it is open, including
		  // losing focus, closes it without moving focus to the name field.
		  etValue.setOnFocusChangeListener( new View.OnFocusChangeListener() {
		    public void onFocusChange( View v, boolean hasFocus ) {
		    	if( hasFocus && !isCustomKeyboardVisible() ) {
		    		showCustomKeyboard();
		    	} else if( isCustomKeyboardVisible() ) {
		    		hideCustomKeyboard(false);
		    	}
		    }});

		  // Disable standard keyboard hard way
		  etValue.setOnTouchListener( new View.OnTouchListener() {
		    @Override
		    public boolean onTouch( View v, MotionEvent event ) {
          InputMethodManager imm = (InputMethodManager) getSystemService( Context.INPUT_METHOD_SERVICE );
          // Every touch dismisses the system keyboard first, since tapping an EditText would
          // otherwise open it.
          imm.hideSoftInputFromWindow(etValue.getWindowToken(), 0);

		      if( !isCustomKeyboardVisible() ) showCustomKeyboard();

			  EditText edittext = (EditText) v;
			  int inType = edittext.getInputType();       // Backup the input type
		      edittext.setInputType(android.text.InputType.TYPE_NULL); // Disable standard keyboard
		      edittext.onTouchEvent(event);             // Call native handler
		      edittext.setInputType(inType);            // Restore input type
		      return true; // Consume touch event
		    }});

		  etValue.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			    // Returns false so editor actions get their default handling.
			    return false;
			  }});

		  // Numeric buttons 0 .. 9
		  int[] numericButtonIds = { R.id.button0, R.id.button1,
				  R.id.button2, R.id.button3, R.id.button4, R.id.button5,
				  R.id.button6, R.id.button7, R.id.button8, R.id.button9};
		  // Button i in the array enters digit i, so the id order must stay 0 to 9.
		  for( int i = 0; i < numericButtonIds.length; i++ ) {
		    final int digit = i;
		    final MaterialButton button = (MaterialButton) findViewById(numericButtonIds[i]);
		      button.setOnClickListener( new View.OnClickListener() {
		        @Override public void onClick( View v ) {
		    	handleNumberButton( digit );
		    }});
		  }

		  // Operation buttons
		  MaterialButton button = ((MaterialButton)findViewById( R.id.buttonOK ));
		  button.setOnClickListener(new View.OnClickListener() {
		  	public void onClick(View v) {
                  handleOkButton();
              }});
		  Util.colorButton(button, this);

		  button = ((MaterialButton)findViewById( R.id.buttonKomma ));
		  // Labelled with the locale's decimal separator, the same character handleNumberButton
		  // and handleKommaButton test for.
		  button.setText(getKomma());
		  button.setOnClickListener(new View.OnClickListener() {
		  	public void onClick(View v) {
		  		handleKommaButton(); }});

		  button = ((MaterialButton)findViewById( R.id.buttonDel ));
		  button.setOnClickListener(new View.OnClickListener() {
			  	public void onClick(View v) {
			  		handleDelButton(); }});
		  Util.colorButton(button, this);

		  button = ((MaterialButton)findViewById( R.id.buttonPlus ));
		  button.setOnClickListener(new View.OnClickListener() {
			  	public void onClick(View v) {
			  		handleOpButton("+"); }});

		  button = ((MaterialButton)findViewById( R.id.buttonMinus ));
		  button.setOnClickListener(new View.OnClickListener() {
			  	public void onClick(View v) {
			  		handleOpButton("-"); }});

		  button = ((MaterialButton)findViewById( R.id.buttonMal ));
		  button.setOnClickListener(new View.OnClickListener() {
			  	public void onClick(View v) {
			  		handleOpButton("*"); }});

		  button = ((MaterialButton)findViewById( R.id.buttonDurch ));
		  button.setOnClickListener(new View.OnClickListener() {
			  	public void onClick(View v) {
			  		handleOpButton("/"); }});

		  tvKeyboardValue = ((TextView)findViewById( R.id.tvKeyboardValue ));
		  tvKeyboardOperation = ((TextView)findViewById( R.id.tvKeyboardOperation ));
		}

		/**
		 * Appends a digit at the end, ignoring the cursor position, and moves the cursor to the
		 * end.
		 */
		private void handleNumberButton( int digit ) {
		String s = etValue.getText().toString();
		
		// at most two digits after the decimal separator
		if (s.contains(getKomma())) { 
			int n = s.length();
			// Blocks a third decimal: the separator sits three from the end when two digits follow
			// it. "1.23" has length 4 and "." at index 1, so a further digit is ignored; "1.2"
			// becomes "1.25".
			if (n > 3) if (s.substring(n-3, n - 2).equals(getKomma())) return;
		}
      s += Integer.toString(digit);

		etValue.setText(s);
		etValue.setSelection( etValue.length() );
	}

	/**
	 * Built from a new DecimalFormat each call, which uses the default locale; a German locale,
	 * for example, gives a comma.
	 */
	private String getKomma() {
		DecimalFormat decimalFormat= new DecimalFormat();    
		DecimalFormatSymbols symbols=decimalFormat.getDecimalFormatSymbols();          
		char separator = symbols.getDecimalSeparator();
		
		return Character.toString(separator);
	}
		/**
		 * Adds the separator once; on an empty field it writes "0" first, so the value starts as
		 * "0." with the locale's separator.
		 */
		private void handleKommaButton() {
			String s = etValue.getText().toString();
			if (s.contains(getKomma())) return;

			if (s.length()==0) s+="0";
			s += getKomma();

			etValue.setText(s);
			etValue.setSelection( etValue.length() );
		}

		/**
		 * Applies the pending operation: the first operand and the operator wait in the two keypad
		 * text views, the second operand is the current field. Example: 5, +, 3 then OK writes 8.
		 * With no operator nothing changes.
		 */
		private void performOp() {
			String op = tvKeyboardOperation.getText().toString();
			if (op.length() > 0) {
				double op1 = Util.getValueFromTextView(tvKeyboardValue, this);
				double op2 = Util.getValueFromEditText(etValue, this);

				switch (op) {
						case "+":
							setValueToEditText(etValue, op1 + op2);
							break;
						case "-":
							setValueToEditText(etValue, op1 - op2);
							break;
						case "*":
							setValueToEditText(etValue, op1 * op2);
							break;
						case "/":
							// Division by zero becomes division by one, so 8 / 0 gives 8.
							if (op2 == 0) op2 = 1;
							setValueToEditText(etValue, op1 / op2);
							break;
				};
			}
		}

		/**
		 * Finishes any pending operation, then closes the keypad and moves on to the name field
		 * with the system keyboard.
		 */
		private void handleOkButton() {
			performOp();
			hideCustomKeyboard(true);
		}
		  
		/**
		 * Deletes the last character; a one-character field becomes empty. Pressing it on an
		 * already empty field also cancels the pending operation and first operand.
		 */
		private void handleDelButton() {
		    String s = etValue.getText().toString();
		    int n = s.length();

		    if (n > 1) {
		      s = s.substring(0, s.length() - 1);
		      etValue.setText(s);
		      etValue.setSelection( etValue.length() );
		    } else {
		    	etValue.setText("");
		    }

		    if (n == 0) {
		    	tvKeyboardOperation.setText("");
				tvKeyboardValue.setText("");
		    }
		}

		  /**
		   * Records the operator for the next operand. The current value is read before performOp,
		   * so a chain such as 5 + 3 - shows 8 as the new first operand with - pending, and clears
		   * the field.
		   */
		  private void handleOpButton( String op ) {
			double value = Util.getValueFromEditText(etValue, this);
			performOp();
			    if (value != 0) {
					tvKeyboardValue.setText(etValue.getText().toString());
					tvKeyboardOperation.setText(op);
					etValue.setText("");
		    }
			    // On an empty or zero field with no first operand, minus starts a negative number
			    // by writing "-"; the other operators then do nothing.
			    if (value == 0) {
					if (Util.getValueFromTextView(tvKeyboardValue, this) == 0)
						if (op.equals("-")) {
							etValue.setText("-");
							etValue.setSelection(1);
						}
				}
		}

		/* shows the custom keyboard to enter the value */
		  private void showCustomKeyboard() {
			// The system keyboard is hidden first; after 110 ms on a worker thread the keypad is
			// shown on the UI thread.
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(etValue.getWindowToken(), 0);

		    new Thread(new Runnable() {
		        public void run() {
		            try {
		                Thread.sleep(110);
		            } catch (InterruptedException ie) {
		               
		            }
		            runOnUiThread(new Runnable() {
		                public void run() {
		            	mKeyboardView.setVisibility( View.VISIBLE );
		            	animate(R.anim.keyboard_show);
		            	mKeyboardView.setEnabled(true);
				    	// Rewrites the amount for typing: no grouping, at most two decimals,
				    	// locale separators, and 0 shown as empty so the first digit replaces it.
				    	// 12.5 stays "12.5".
				    	double d = Util.getValueFromEditText(etValue, EntryActivity.this);
				    	NumberFormat nf = NumberFormat.getNumberInstance();
				    	nf.setGroupingUsed(false);
				    	nf.setMaximumFractionDigits(2);
				    	String text = nf.format(d);
				    	if (text.equals("0")) {
				    		text = "";
				    	} 
				    	etValue.setText(text);
				    	etValue.setSelection(etValue.getText().toString().length());

		            	// make room for the keyboard once its height is known
		            	new Thread(new Runnable() {
		    		        public void run() {
		    		            try {
		    		                Thread.sleep(150);
		    		            } catch (InterruptedException ie) {
		    		               
		    		            }
		    		            runOnUiThread(new Runnable() {
		    		                public void run() {
		                	
		    		                	// Bottom padding becomes the keypad's measured height
		    		                	// while the other sides keep the top padding, so the form
		    		                	// can scroll clear of it; hideCustomKeyboard puts it back.
		    		                	View itemLayout = findViewById(R.id.itemLayout);
		    		    		    	int padding = itemLayout.getPaddingTop();

		                	    		int h = mKeyboardView.getHeight();
		    		                	itemLayout.setPadding(padding, padding, padding, h);		    		    		    	
		    		                	Log.e("HEIGHT", Integer.toString(h));
		    		                }});
		                }
		            }).start();	            	
		                }});
		        }
		    }).start();
		  }
		
		public void onClick(View v) {
		}
}
