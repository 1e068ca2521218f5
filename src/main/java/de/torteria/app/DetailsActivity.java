/*
 * Read-only screen for one entry, identified by the categoryUuid, entryUuid, "Date" and
 * "entryDateInThisMonth" intent extras. onCreate sets up the theme, DateHelper, layout and
 * toolbar. onResume reopens the data source, loads the category and entry, and fills every view,
 * applying the category colour to the toolbar, status bar and floating button. The floating button
 * passes the same extras to EntryActivity for editing. The options menu hands move, clone and
 * delete to EntryPopupMenuHandler with a callback that closes this screen.
 */
package de.torteria.app;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Locale;

import net.opacapp.multilinecollapsingtoolbar.CollapsingToolbarLayout;

public class DetailsActivity extends BaseActivity {

    private MyDataSource datasource;
    private String categoryUuid;
    private String entryUuid;
    private DateHelper mDateHelper;
    static final int REQUEST_IMAGE_CAPTURE = 1;
    private final long REPEAT_DELAY = 50;

    public void onClick(View v) {

    }

    private final EditText etValue = null;

    /**
     * The occurrence date shown by onResume. onOptionsItemSelected reapplies it to a freshly
     * loaded entry, so menu actions see the same date. It is set in the constructor, so it is
     * never null.
     */
    Date entryDate;

    public DetailsActivity() {
        super();
        entryDate = new Date();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The theme is applied before super.onCreate and setContentView, so the inflated layout
        // uses it.
        ThemeSetter.setTheme(this);
        mDateHelper = new DateHelper(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_details);
        datasource = new MyDataSource(this);
        datasource.open();
        
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        CollapsingToolbarLayout collapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        // Placeholder title; onResume replaces it with the entry name.
        collapsingToolbarLayout.setTitle(" ");
        

    }
    
    private void setImageBm(ImageView imageView, final String photoPath, String id) 
    {
        // The file's last-modified time is the cache signature, so replacing the photo at the same
        // path changes the key and forces a reload.
        Glide.with(this).load(photoPath).signature(new StringSignature(id))
                .into(imageView);// setting of url isn't working if image has changed but id and filename are the same

        imageView.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent();
                intent.setAction(android.content.Intent.ACTION_VIEW);
                // Opens the photo in an external viewer through a file URI with a generic image
                // type.
                Uri uri = Uri.parse("file://" + photoPath);
                intent.setDataAndType(uri, "image/*");
                startActivity(intent);
            }
        });
    }
    
    @Override
    protected void onResume()
    {
        // Reopens what onPause closed; everything below reads from it.
        datasource.open();

        Intent i = getIntent();
        categoryUuid = i.getStringExtra("categoryUuid");
        entryUuid = i.getStringExtra("entryUuid");
        Category category = null;
        // Without a categoryUuid extra, category stays null: the fallback colour is kept and the
        // category text is left unset.
        if(categoryUuid!=null) {
            category = datasource.getCategory(categoryUuid, mDateHelper.getFirstOfMonthWithoutOffset());
        }
        int color = 0xFF448AFF;

        if (category!=null) {
            TextView text_cat = (TextView) findViewById(R.id.textCat);
            text_cat.setText(category.getCategory());
            color = (int) category.getColor();
        }

        Date firstOfMonth = new Date();
        // A missing extra defaults to 0. setFirstOfCurrentMonth maps any moment in a calendar
        // month to that month's span start.
        firstOfMonth.setTime(i.getLongExtra("Date", 0));
        mDateHelper.setFirstOfCurrentMonth(firstOfMonth);

        Entry ent = datasource.getEntry(entryUuid);
        // For transfers, the category and repeat rows are hidden, and the account row lists both
        // accounts further down.
        if (ent.getIsTransfer() == 1) {
            findViewById(R.id.ivCat).setVisibility(View.GONE);
            findViewById(R.id.textCat).setVisibility(View.GONE);
            findViewById(R.id.ivRepeats).setVisibility(View.GONE);
            findViewById(R.id.textRepeats).setVisibility(View.GONE);
        }

        // The occurrence date passed in is attached to the entry, so the date text below and the
        // edit button's extra both use it.
        entryDate.setTime(i.getLongExtra("entryDateInThisMonth", 0));
        ent.setDateInCurrentMonth(entryDate);

        getSupportActionBar().setTitle(ent.getName());
        CollapsingToolbarLayout collapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        collapsingToolbarLayout.setTitle(ent.getName());

        collapsingToolbarLayout.setContentScrimColor(color);
        collapsingToolbarLayout.setBackgroundColor(color);
        ThemeSetter.setStatusBarColor(this, Util.getDarkerColor(color));

        File imgFile = Util.createImgFile(entryUuid);
        ImageView imageView = (ImageView) findViewById(R.id.backdrop);
        // With a stored photo, that photo becomes the backdrop. Otherwise the backdrop is cleared
        // and the action bar is filled with the category colour.
        if (imgFile.exists()) {
            setImageBm(imageView, imgFile.getAbsolutePath(), Long.toString(imgFile.lastModified()));
        } else {
            imageView.setImageResource(R.color.transparent);
            getSupportActionBar().setBackgroundDrawable(new IcsColorDrawable(color));
        }
        
        final FloatingActionButton myFab = (FloatingActionButton) findViewById(R.id.fab);
        myFab.setBackgroundTintList(ColorStateList.valueOf(Util.getDarkerColor(color)));
        final Category cat = category;
        myFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent myIntent;
                myIntent = new Intent(DetailsActivity.this, EntryActivity.class);
                myIntent.putExtra("categoryUuid", ent.getCategoryUuid());
                if(cat!=null) {
                    myIntent.putExtra("categoryName", cat.getCategory());
                }

                myIntent.putExtra("entryUuid", ent.getUuid());
                // "Date" is sent as day 1 of the selected month; a receiver that calls
                // setFirstOfCurrentMonth, as this screen does, reapplies the offset.
                myIntent.putExtra("Date", mDateHelper.getStartOfMonthWithoutOffset());
                myIntent.putExtra("entryDateInThisMonth", ent.getDateInCurrentMonth().getTime());
                
                startActivity(myIntent);
                // Finishing as the editor opens keeps this screen off the back stack.
                finishWithoutTransition();
            }
        });
        
        TextView text_value = (TextView) findViewById(R.id.textValue);
        TextView text_date = (TextView) findViewById(R.id.textDate);
        TextView text_account = (TextView) findViewById(R.id.textAccount);
        TextView text_person = (TextView) findViewById(R.id.textPerson);
        TextView text_repeats = (TextView) findViewById(R.id.textRepeats);
        TextView text_note = (TextView) findViewById(R.id.textNote);
        ImageView image_note = (ImageView) findViewById(R.id.ivNote);
        NumberFormat formatter = Util.getCurrencyFormat(this);
        DateFormat df = DateFormat.getDateInstance(DateFormat.FULL, Locale.getDefault());
        text_value.setText(formatter.format(ent.getValue()));
        text_date.setText(df.format(ent.getDateInCurrentMonth()));

        AccountMap accountMap = new AccountMap(datasource);
        PersonMap personMap = new PersonMap(datasource);
        // Names come from maps built over the data source. A transfer shows "first -> second"
        // using the second account uuid.
        String strAccountName = accountMap.get(ent.getAccountUuid()).getName();
        if (ent.getIsTransfer() == 1) {
            strAccountName += " -> " + accountMap.get(ent.getAccountUuid2()).getName();
        }
        text_account.setText(strAccountName);
        text_person.setText(personMap.get(ent.getPersonUuid()).getName()); 


        // The note row is shown only for a non-empty note, which requires getNote() to be
        // non-null.
        if (ent.getNote().length() > 0) {
            text_note.setVisibility(View.VISIBLE);
            image_note.setVisibility(View.VISIBLE);
            text_note.setText(ent.getNote());
        } else {
            text_note.setVisibility(View.GONE);
            image_note.setVisibility(View.GONE);
        }

        if (ent.isRecurring() == false) {
            text_repeats.setText(getString(R.string.one_time_payment));
        } else {
            String strRepeat;
            // Interval 1 uses the plain monthly or weekly label, and any other interval builds
            // "every N" text. Interval type 0 means months, and any other type means weeks.
            // Example: interval 3 with type 1 gives repeats_every + " 3 " + weeks.
            if (ent.getInterval() == 1) {

                if (ent.getIntervalType() == 0) {
                    strRepeat = getString(R.string.repeats_monthly);
                } else {// repeat weekly
                    strRepeat = getString(R.string.repeats_weekly);
                }
            } else {
                strRepeat = getString(R.string.repeats_every) + " ";
                strRepeat +=  ent.getInterval() + " ";
                if (ent.getIntervalType() == 0) {
                    strRepeat += getString(R.string.months);
                } else {// repeat weekly
                    strRepeat += getString(R.string.weeks);
                }

            }
            text_repeats.setText(strRepeat);
        }
    // Called after the views are filled; the framework requires it before onResume returns.
    super.onResume();
    }

    @Override
    protected void onPause()
    {
        // Closes the source opened in onCreate and onResume; further reads need onResume to run
        // again.
        datasource.close();
        super.onPause();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // If loading the entry throws, no menu is inflated and true is returned, leaving an empty
        // menu.
        try {
            Entry ent = datasource.getEntry(entryUuid);

            if (ent.getIsTransfer() == 1) {
                getMenuInflater().inflate(R.menu.activity_details_transfer, menu);
            } else {
                getMenuInflater().inflate(R.menu.activity_details, menu);
            }

            return super.onCreateOptionsMenu(menu);
        } catch (Exception e) {
            return true;
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        Entry ent = datasource.getEntry(entryUuid);
        ent.setDateInCurrentMonth(entryDate);

        switch (id) {
            case android.R.id.home:
                // On API 21 and later, finishAfterTransition plays the reverse activity
                // transition; older versions simply finish.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    finishAfterTransition();
                } else {
                    finish();
                }
            break;
            case R.id.menu_move:
                // Move, clone and delete all delegate with the item id and a Runnable that closes
                // this screen without animation.
                EntryPopupMenuHandler.handleEntry(id, ent, this, mDateHelper, new Runnable() {
                    @Override
                    public void run() {
                        finishWithoutTransition();
                    }
                });
                break;
            case R.id.menu_clone:
                EntryPopupMenuHandler.handleEntry(id, ent, this, mDateHelper, new Runnable() {
                    @Override
                    public void run() {
                        finishWithoutTransition();
                    }
                });
                break;
            case R.id.menu_delete:
                EntryPopupMenuHandler.handleEntry(id, ent, this, mDateHelper, new Runnable() {
                    @Override
                    public void run() {
                        finishWithoutTransition();
                    }
                });
                break;
        }
        // Returns true for every item, including ones not handled above, so nothing reaches the
        // default handling.
        return true;
    }
}
