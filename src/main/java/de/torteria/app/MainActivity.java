package de.torteria.app;

import android.Manifest;
import android.accounts.AccountManager;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.flask.floatingactionmenu.FloatingActionButton;
import com.flask.floatingactionmenu.FloatingActionMenu;
import com.flask.floatingactionmenu.FloatingActionToggleButton;
import com.flask.floatingactionmenu.OnFloatingActionMenuSelectedListener;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;
import com.google.api.services.drive.model.Permission;
import com.google.api.services.drive.model.PermissionList;

import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.lang.reflect.Field;
import java.net.URL;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MainActivity extends BaseActivity {
    /**
     * Title that the sync code searches for on Drive and gives to a newly uploaded sync file;
     * writeFile also receives it as the name of the local file it produces and returns that file's
     * path.
     */
    private static final String SYNC_FILE_NAME = "BBSync.bin";
    /**
     * Title of the Drive folder that getFolder finds, or creates when none exists, to hold the
     * mirrored images.
     */
    public static final String BB_IMAGES = "BBImages";
    /**
     * Intent extra that restart() sets to true on the relaunch intent.
     */
    private static final String SKIP_SYNC = "SkipSync";
    /**
     * Request codes checked in onActivityResult: a sign-in result is turned into a
     * GoogleSignInAccount, and a return from the entry or category editor, both started with
     * REQ_CODE_REFRESH, reloads the visible data.
     */
    public static final int REQ_CODE_SIGN_IN = 28;
    public static final int REQ_CODE_REFRESH = 27;
    /**
     * File name under which handleSignInAccount saves the downloaded profile picture through
     * Util.saveBitmap; setupDrawerNavigationView loads it back when no picture is cached in
     * memory.
     */
    private static final String PROFILE_PHOTO = "profile_photo.png";
    /**
     * Preference keys for the signed-in account: the e-mail under PREF_GOOGLE_ACCOUNT, which
     * doSync also uses to choose the Drive account and the account picker overwrites, and the
     * display name under PREF_GOOGLE_ACCOUNT_NAME.
     */
    private static final String PREF_GOOGLE_ACCOUNT = "pref_google_account";
    private static final String PREF_GOOGLE_ACCOUNT_NAME = "pref_google_account_name";

    private static final String AUTO_CONNECT = "auto_connect";
    private static final String AUTO_CONNECT_COUNT = "auto_connect_count";
    /**
     * Request codes that let onRequestPermissionsResult tell the full set (accounts plus storage),
     * which leads to sign-in when granted, from the storage-only request, which leads to a
     * restart.
     */
    private static final int PERMISSIONS_REQUEST_GET_ALL = 100;
    private static final int PERMISSIONS_REQUEST_GET_STORAGE = 101;

    /**
     * Preference keys for the last shown page, written in onPause and read in onResume: the bottom
     * navigation item id in bottom-navigation mode, the pager index in tab mode.
     */
    private static final String PREF_CURRENT_PAGE = "pref_current_page1";
    private static final String PREF_CURRENT_VIEWPAGE = "pref_current_page2";
    /**
     * Created lazily on the UI thread by showProgress and reused for every later progress message.
     */
    ProgressDialog mProgressDialog = null;
    /**
     * Set while a sync thread works so that a second sync() call returns at once; the thread's
     * finally block clears it.
     */
    private boolean syncRunning = false;

    /**
     * REQ_CODE_SETTINGS makes the activity restart on return so changed settings take effect;
     * REQUEST_ACCOUNT_PICKER and REQUEST_AUTHORIZATION drive the Drive account selection and
     * consent flow in onActivityResult.
     */
    public static final int REQ_CODE_SETTINGS = 25;
    static final int REQUEST_ACCOUNT_PICKER = 1;
    static final int REQUEST_AUTHORIZATION = 2;
    public static final int REQ_CODE_LOGIN = 26;
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Drive client built by doSync from mCredential and used by every Drive call in this class;
     * being static, the sync() started from an authorization result reuses the client built by the
     * earlier doSync.
     */
    private static Drive mService;
    /**
     * OAuth2 credential created in doSync; onActivityResult also uses it to offer the account
     * chooser when authorization is declined.
     */
    private GoogleAccountCredential mCredential;
    /**
     * Gates the fragment content: checkShowFragments sets it when categories exist and no database
     * migration is pending, and onCreate clears it when the consent check fails. Being static, a
     * true value outlives the activity instance, so after restart() the category check in
     * checkShowFragments is skipped.
     */
    private static boolean showFragments = false;
    private String mTitle;
    private ViewPager mViewPager;
    private DrawerLayout mDrawerLayout;
    private BottomNavigationView bottomNavigationView;
    /**
     * Read once in onCreate with true as default and not changed afterwards; it selects between
     * the bottom-navigation container showing one fragment at a time and the tabbed ViewPager, and
     * most view methods branch on it.
     */
    private boolean useBottomNav = false;
    /**
     * Fragment currently in the content container in bottom-navigation mode; setupFrameLayout sets
     * it to the entry list, switchFragment replaces it and refresh detaches and reattaches it. It
     * stays null in tab mode, where the instanceof checks on it are simply false.
     */
    private Fragment currentFragment = null;
    private NavigationView mNavigationView;
    /**
     * Cached profile data for the drawer header; null means not loaded yet, so the header falls
     * back to the preferences or the saved photo file, and signInToGoogle resets all three to
     * null.
     */
    private String mAccountName = null;
    private String mAccountMail = null;
    private Bitmap mAccountImage = null;
    /**
     * Decides whether consent allows the fragments to be shown and whether ad requests carry the
     * non-personalized flag.
     */
    private ConsentManager mConsentManager = new ConsentManager(this);
    /**
     * Non-null while a search filter is applied: composeSearchStringAndRefresh fills it,
     * closeSearchPane clears it, refreshAppbar hides both headers while it is set, and getSearch
     * exposes it.
     */
    private SearchCriteria mSearch = null;
    /**
     * Activity-wide data source used on the UI thread for dialogs and the search pane; opened in
     * onCreate and onResume and closed in onPause. Most worker threads open their own instances
     * instead.
     */
    private MyDataSource mDataSource;

    private MenuItem searchItem = null;
    private RelativeLayout searchPane;
    /**
     * Inflated search pane; a non-null value means the pane is open, which back handling, page
     * changes and bottom navigation use to decide whether to close it first.
     */
    private View theSearchView;
    /**
     * Holds the selected month; every month change goes through it followed by refresh(), and
     * getDateHelper lets other classes read it.
     */
    private DateHelper mDateHelper;
    private GoogleSignInClient mGoogleSignInClient = null;
    private FloatingActionMenu floatingActionMenu;
    /**
     * Set by the ad listener when the network ad loads; the delayed check in setupAdView reads it
     * to swap the in-house banner for the ad.
     */
    private boolean adLoaded;

    /**
     * Set in onCreate and onResume and cleared in onPause, so getTheMainActivity returns null
     * while the activity is paused or gone.
     */
    static private MainActivity theMainActivity = null;

    public static MainActivity getTheMainActivity() {
        return theMainActivity;
    }

    /**
     * Fetches the file's content through the Drive service's request factory, so the request
     * carries the credential, and returns the open response stream, which the caller must close.
     * Returns null when the file has no download URL or when the request throws an IOException,
     * which is printed first; updateExistingSyncFile treats that null as an error.
     */
    private static InputStream downloadFile(Drive service, File file) {
        if (file.getDownloadUrl() != null && file.getDownloadUrl().length() > 0) {
            try {
                HttpResponse resp = service.getRequestFactory().buildGetRequest(new GenericUrl(file.getDownloadUrl())).execute();
                return resp.getContent();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Images are synced from TorteRiaBook inside the public Pictures directory.
     */
    public static String getLocalImagePath() {
        // Only builds the path string; syncImages creates the directory before listing files
        // there.
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/TorteRiaBook";
    }

    /**
     * Static switch for the fragment gate, read when the next onCreate decides whether to build
     * the fragment container.
     */
    static public void setShowFragments(boolean show) {
        showFragments = show;
    }

    public DateHelper getDateHelper() {
        return mDateHelper;
    }

    public SearchCriteria getSearch() {
        return mSearch;
    }


    /**
     * Order matters here: the theme is applied before super.onCreate and setContentView so the
     * inflated layout uses it, the date helper and data source exist before any setup method runs,
     * checkShowFragments decides showFragments before the fragment container is built, and
     * setupBottomNavigation runs before setupFrameLayout because tab mode hides that bar.
     * Migrations near the end may call restart(), which finishes this instance while the rest of
     * onCreate still completes.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        theMainActivity = MainActivity.this;
        mDateHelper = new DateHelper(MainActivity.this);
        mDataSource = new MyDataSource(MainActivity.this);
        useBottomNav = PrefHelper.readPrefBool(MainActivity.this, "use_bottom_navigation", true);
        ThemeSetter.setTheme(MainActivity.this);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main_new);

        setupToolbar();
        setupDrawerLayout();
        setupDrawerNavigation();
        setupDate();
        setupFloatingActionMenu();

        // checkShowFragments uses its own data source; the shared one is opened only afterwards,
        // and cleanupMonthBudget then runs on it.
        checkShowFragments();
        mDataSource.open();
        mDataSource.cleanupMonthBudget();

        // A false result from the non-interactive consent check keeps the fragment content from
        // being built for this launch.
        if (!mConsentManager.checkConsentState(false)) {
            showFragments = false;
        }

        setupBottomNavigation();

        // doAutoConnect only fills the cached account name and mail from preferences.
        if (showFragments) {
            setupFrameLayout();
            doAutoConnect();
        }

        // These run in both modes; refreshAppbar reads currentFragment, which only
        // setupFrameLayout sets, and only in bottom-navigation mode.
        refreshAppbar();
        setupDrawerHeader();
        setupAdView();
        setupChangeLog();
        setupAlarm();
        setupCurrency();
        migrateStartBalance();
        setupMonthButtons();
        setupCardHeader();
        migrateOffset();

        // The sign-in client asks for profile and e-mail; signInToGoogle checks it for null
        // because it is built only at the very end of onCreate.
        mGoogleSignInClient = GoogleSignIn.getClient(this,
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestScopes(new Scope("profile"))
                        .requestProfile()
                        .requestEmail()
                        .build());
    }


    /**
     * One-time conversion of the stored offset from "pref_offset" (default 20) into
     * "pref_offset1". It runs while "pref_offset1" still reads as its fallback 100 and the old
     * value differs from 20: values above 20 lose 20 and the others gain 11, so 25 becomes 5 and 3
     * becomes 14. After writing, the activity restarts; when the old value is 20 nothing is
     * written and the check repeats on each launch without effect.
     */
    private void migrateOffset() {
        int defaultOffset = 20;
        int offset = PrefHelper.readPrefInt(this, "pref_offset",defaultOffset);
        if ((PrefHelper.readPrefInt(this, "pref_offset1",100) == 100) && offset != defaultOffset){
            if (offset > defaultOffset){
                offset-=defaultOffset;
            } else {
                offset+=11;
            }
            PrefHelper.writePref(this, "pref_offset1", Integer.toString(offset));
            restart();
        }
    }

    /**
     * On portrait phones sizes the six summary cards so two fit side by side and makes the
     * horizontal strip snap to a card boundary when a touch ends; other devices keep the layout
     * widths and free scrolling.
     */
    private void setupCardHeader() {
        final HorizontalScrollView horizontalScrollView = (HorizontalScrollView) findViewById(R.id.horizontal_scroll_view);
        if (Util.isPortraitPhone(this)) {
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            // Half the screen width minus 20 and 16 converted by computePixel; on a 1080px-wide
            // screen where those give 60 and 48 the card is 540 - 60 - 48 = 432px.
            final int cardWidth = (size.x / 2) - Util.computePixel(this, 20) - Util.computePixel(this, 16);
            horizontalScrollView.findViewById(R.id.card1).getLayoutParams().width = cardWidth;
            horizontalScrollView.findViewById(R.id.card2).getLayoutParams().width = cardWidth;
            horizontalScrollView.findViewById(R.id.card3).getLayoutParams().width = cardWidth;
            horizontalScrollView.findViewById(R.id.card4).getLayoutParams().width = cardWidth;
            horizontalScrollView.findViewById(R.id.card5).getLayoutParams().width = cardWidth;
            horizontalScrollView.findViewById(R.id.card6).getLayoutParams().width = cardWidth;

            horizontalScrollView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP ||
                            event.getAction() == MotionEvent.ACTION_CANCEL) {
                        int scrollX = horizontalScrollView.getScrollX();//get the current position.ScrollX
                        // Rounds the scroll position to the nearest card start: a step is the card
                        // width plus 9 converted, and half a step is added before the integer
                        // division truncates. With a 432px card and 27px extra the step is 459;
                        // scrollX 700 gives (700 + 229) / 459 = 2, so the strip settles at 918,
                        // the third card. Returning true consumes the release, so the scroll
                        // view's own fling does not follow the snap.
                        int actualWidth = cardWidth + Util.computePixel(MainActivity.this, 9);
                        int newPos = scrollX + (actualWidth / 2);
                        newPos = (newPos / actualWidth) * actualWidth;

                        horizontalScrollView.smoothScrollTo(newPos, 0);//Scroll to that position
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Both arrows move the shared month by one and then refresh the fragments and header; their
     * icons are tinted to the app bar text colour.
     */
    private void setupMonthButtons() {
        final ImageButton buttonPrev = (ImageButton) findViewById(R.id.prev_month);
        final ImageButton buttonNext = (ImageButton) findViewById(R.id.next_month);

        buttonPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDateHelper.prevMonth();
                refresh();
            }
        });

        buttonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDateHelper.nextMonth();
                refresh();
            }
        });

        colorImageButton(buttonPrev);
        colorImageButton(buttonNext);
    }

    /**
     * Wraps the drawable with DrawableCompat so the tint also applies on older API levels; a
     * button without a drawable is left as it is.
     */
    private void colorImageButton(ImageButton imageButton) {
        Drawable origDrawable = imageButton.getDrawable();
        if (origDrawable != null) {
            Drawable drawable = DrawableCompat.wrap(origDrawable);
            DrawableCompat.setTint(drawable, Util.getTextColorAppbar(MainActivity.this));
            imageButton.setImageDrawable(drawable);
        }
    }

    /**
     * The navigation view may be absent from the layout, in which case no drawer menu handling is
     * attached.
     */
    private void setupDrawerNavigation() {
        final NavigationView view = (NavigationView) findViewById(R.id.nav_view);
        if (view != null) {
            setupDrawerContent(view);
        }
    }

    /**
     * Clears the action bar title and tints the navigation icon with the app bar text colour; in
     * tab mode with the default or dark theme the tab indicator and selected tab text become white
     * and unselected tab text translucent white.
     */
    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");

        toolbar.setNavigationIcon(R.drawable.ic_menu_24dp);
        final Drawable menuDrawable = toolbar.getNavigationIcon();
        if (menuDrawable != null) {
            Drawable drawable = DrawableCompat.wrap(menuDrawable);
            DrawableCompat.setTint(drawable, Util.getTextColorAppbar(MainActivity.this));
            toolbar.setNavigationIcon(drawable);
        }

        if (!useBottomNav) {
            AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.appbar);
            if (ThemeSetter.getTheme(this) == ThemeSetter.Theme.DEFAULT || ThemeSetter.getTheme(this) == ThemeSetter.Theme.DARK) {
                final TabLayout tabLayout = (TabLayout) findViewById(R.id.tabLayout);
                tabLayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.white));
                tabLayout.setTabTextColors(0x88ffffff, getResources().getColor(R.color.white));
            }
        }
    }

    /**
     * Stores the currency of the default locale as an explicit preference when the preference,
     * read with that code as fallback, equals it; a differently stored currency is left alone.
     * When Currency.getInstance rejects the locale, "USD" is written only if the read returns
     * null.
     */
    private void setupCurrency() {
        String currencyCode = "USD";
        try {
            Currency currency = Currency.getInstance(Locale.getDefault());
            currencyCode = currency.getCurrencyCode();

            if (PrefHelper.readPref(MainActivity.this, "currency", currencyCode).equals(currencyCode)) {
                PrefHelper.writePref(MainActivity.this, "currency", currencyCode);
            }
        } catch (Exception e) {
            if (PrefHelper.readPref(MainActivity.this, "currency", currencyCode) == null) {
                PrefHelper.writePref(MainActivity.this, "currency", currencyCode);
            }
        }
    }

    /**
     * Shows the full change log when firstRun reports true; any failure is swallowed so startup
     * continues.
     */
    private void setupChangeLog() {
        try {
            ChangeLog changeLog = new ChangeLog(this);
            if (changeLog.firstRun()) {
                changeLog.getFullLogDialog().show();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Sets up the bottom bar, whose items each build a new fragment and pass it to switchFragment;
     * with the white and default themes unchecked items are grey and the checked one uses the
     * accent colour.
     */
    private void setupBottomNavigation() {
        bottomNavigationView = (BottomNavigationView) findViewById(R.id.bottom_navigation);

        if (ThemeSetter.getTheme(MainActivity.this) == ThemeSetter.Theme.WHITE || ThemeSetter.getTheme(MainActivity.this) == ThemeSetter.Theme.DEFAULT) {
            // The minus sign on state_checked marks a state that must be absent, so the first row
            // matches enabled unchecked items and the second enabled checked ones, in the same
            // order as the colours below.
            int[][] states = new int[][]{
                    new int[]{android.R.attr.state_enabled, -android.R.attr.state_checked}, // unchecked
                    new int[]{android.R.attr.state_enabled, android.R.attr.state_checked}  // checked
            };

            int[] colors = new int[]{
                    getResources().getColor(R.color.grey_700),
                    Util.getColorAccent(this)
            };

            bottomNavigationView.setItemIconTintList(new ColorStateList(states, colors));
            bottomNavigationView.setItemTextColor(new ColorStateList(states, colors));
        }

        bottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                // Leaving the entry list with the search pane open closes the pane first, which
                // also clears the filter.
                if ((theSearchView != null) && (item.getItemId() != R.id.menu_payments)) {
                    final RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.content_layout);
                    closeSearchPane(mainLayout);
                }

                // The reports item hides the floating action menu; the other three show it.
                switch (item.getItemId()) {
                    case R.id.menu_payments:
                        mTitle = getString(R.string.entry_settings);
                        FragmentSearch f = new FragmentSearch();
                        return switchFragment(true, f);
                    case R.id.menu_accounts:
                        mTitle = getString(R.string.report_accounts);
                        final FragmentAccounts fAccounts = new FragmentAccounts();
                        return switchFragment(true, fAccounts);
                    case R.id.menu_categories:
                        mTitle = getString(R.string.categories);
                        final FragmentMain fCategories = new FragmentMain();
                        return switchFragment(true, fCategories);
                    case R.id.menu_reports:
                        mTitle = getString(R.string.reports);
                        final FragmentWithTabs fReports = new FragmentWithTabs();
                        return switchFragment(false, fReports);
                }
                return true;
            }
        });
    }

    /**
     * Replaces the content only when the new fragment's class differs from the current one, so
     * reselecting a tab keeps the existing fragment and discards the new object. currentFragment
     * must already be non-null, which setupFrameLayout ensures in bottom-navigation mode. The
     * options menu is invalidated because onPrepareOptionsMenu picks its menu by fragment type;
     * the header is refreshed in every case and true is returned so the item shows as selected.
     */
    private boolean switchFragment(boolean showFAB, Fragment f) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        if (!currentFragment.getClass().equals(f.getClass())) {
            currentFragment = f;
            ft.replace(R.id.content, f);
            ft.commit();
            invalidateOptionsMenu();
            if (showFAB) {
                Util.makeFloatingActionMenuVisible(MainActivity.this);
            } else {
                Util.makeFloatingActionMenuInvisible(MainActivity.this);
            }
        }

        refreshAppbar();
        return true;
    }

    /**
     * In bottom-navigation mode hides the pager and tabs and puts a fresh entry list into the
     * content container as currentFragment; in tab mode hides the bottom bar and binds the tabs to
     * the pager built by setupViewPager.
     */
    private void setupFrameLayout() {
        mViewPager = (ViewPager) findViewById(R.id.viewPager);

        final TabLayout tabLayout = (TabLayout) findViewById(R.id.tabLayout);

        mViewPager = (ViewPager) findViewById(R.id.viewPager);
        final TabLayout tabLayout2 = (TabLayout) findViewById(R.id.tabLayout);
        if (useBottomNav) {
            mViewPager.setVisibility(View.GONE);
            tabLayout2.setVisibility(View.GONE);

            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            currentFragment = new FragmentSearch();
            ft.replace(R.id.content, currentFragment);
            ft.commit();
        } else {
            bottomNavigationView.setVisibility(View.GONE);
            tabLayout2.setVisibility(View.VISIBLE);
            setupViewPager(mViewPager);
            tabLayout2.setupWithViewPager(mViewPager);
        }
    }

    /**
     * One-time move of old per-month start balances into per-account MonthStart records, guarded
     * by the "migrate_start_balance" flag. Each non-zero start balance goes entirely to the
     * account named like the giro string, or to the first account when none is, and every other
     * account gets a zero record for that month; all records are marked as manually changed. For
     * example a balance of 500 in month M with accounts Cash and the giro account yields Cash 0
     * and giro 500 for M, and the old record becomes 0.
     */
    private void migrateStartBalance() {
        final String Migrate_start_balance = "migrate_start_balance";

        if (!PrefHelper.readPrefBool(this, Migrate_start_balance, true))
            return;

        MyDataSource dataSource = new MyDataSource(this);
        try {
            dataSource.open();

            ArrayList<StartBalance> allStartBalances = dataSource.getAllStartBalances();
            if (allStartBalances.size() > 0) {
                boolean containsGiro = false;
                ArrayList<Account> allAccounts = dataSource.getAllAccounts();
                for (Account account : allAccounts) {
                    if (account.getName().equals(getString(R.string.giro))) {
                        containsGiro = true;
                        break;
                    }
                }

                // Zero balances are skipped; since each handled balance is set to 0 below, a
                // repeated run finds nothing left to move.
                for (StartBalance balance : allStartBalances) {
                    if (balance == null || balance.getBalance() == 0)
                        continue;
                    for (Account account : allAccounts) {
                        MonthStart monthStart = dataSource.getMonthStart(account.getUuid(), balance.getMonth());
                        double balanceToSet = 0;
                        if (containsGiro) {
                            if (account.getName().equals(getString(R.string.giro)))
                                balanceToSet = balance.getBalance();
                        } else {
                            // Identity comparison with the first element of the same list, so in
                            // this branch only the first account receives the balance.
                            if (account == allAccounts.get(0))
                                balanceToSet = balance.getBalance();
                        }

                        // An existing record for the account and month is overwritten, otherwise a
                        // new one is created, so afterwards every account has a record for each
                        // migrated month.
                        if (monthStart != null) {
                            monthStart.setManuallyChanged(true);
                            monthStart.setBalance(balanceToSet);
                            dataSource.updateMonthStart(monthStart, false);
                        } else {
                            monthStart = new MonthStart();
                            monthStart.setManuallyChanged(true);
                            monthStart.setUuidAccount(account.getUuid());
                            monthStart.setBalance(balanceToSet);
                            monthStart.setMonth(balance.getMonth());
                            dataSource.createMonthStart(monthStart);
                        }
                    }
                    balance.setBalance(0.0);
                    dataSource.updateStartBalance(balance, false);
                }

                // Non-transfer entries without a category are deleted as part of the same
                // migration.
                ArrayList<Entry> allEntries = dataSource.getAllEntries();
                for (Entry entry : allEntries) {
                    if (entry.getIsTransfer() == 0) {
                        if (entry.getCategoryUuid() == null) {
                            dataSource.deleteEntry(entry);
                        }
                    }
                }

                // The flag is cleared before restart() so the relaunched activity skips this
                // migration; the finally block still closes the data source because restart() does
                // not end this method.
                PrefHelper.writePref(this, Migrate_start_balance, false);
                restart();
            }

            // With no start balances the flag is cleared too, so the lookup happens only once.
            PrefHelper.writePref(this, Migrate_start_balance, false);
        } finally {
            dataSource.close();
        }
    }

    FloatingActionMenu getFloatingActionMenu() {
        return floatingActionMenu;
    }

    /**
     * Connects the menu to its fading background and routes selections: choosing the toggle button
     * while it is on opens a new entry, and every other button runs its action and then toggles
     * the main button.
     */
    private void setupFloatingActionMenu() {
        final MyFadingBackgroundView fadingBackgroundView = (MyFadingBackgroundView) findViewById(R.id.fading);
        final FloatingActionMenu floatingActionMenu = (FloatingActionMenu) findViewById(R.id.fam);
        this.floatingActionMenu = floatingActionMenu;
        floatingActionMenu.setFadingBackgroundView(fadingBackgroundView);
        floatingActionMenu.setOnFloatingActionMenuSelectedListener(new OnFloatingActionMenuSelectedListener() {
            @Override
            public void onFloatingActionMenuSelected(FloatingActionButton fab) {
                if (fab instanceof FloatingActionToggleButton) {
                    if (((FloatingActionToggleButton) fab).isToggleOn()) {
                        makeEntry(false);
                    }
                } else {
                    final FloatingActionToggleButton fabToggle = (FloatingActionToggleButton) findViewById(R.id.fab_toggle);

                    switch (fab.getId()) {
                        case R.id.fab_transfer:
                            makeEntry(true);
                            break;
                        case R.id.fab_account:
                            makeAccount();
                            break;
                        case R.id.fab_category:
                            makeCategory();
                            break;
                        case R.id.fab_person:
                            makePerson();
                            break;
                    }
                    fabToggle.toggle();
                }
            }
        });
    }

    /**
     * Asks for a person's name and, when OK is pressed, stores the typed text as is in a new
     * PersonItem and refreshes the views.
     */
    private void makePerson() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        Util.setDialogTitle(dialogBuilder, getString(R.string.create_person), this);
        dialogBuilder.setMessage(R.string.enter_person_name);
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        input.setSelectAllOnFocus(true);
        input.setHint(R.string.person_name);
        // The second setView below replaces this one, so the field ends up inside the padded
        // layout built next.
        dialogBuilder.setView(input);

        final LinearLayout lin = new LinearLayout(this);
        lin.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int padding = Util.computePixel(this, 20);
        lin.setPadding(padding, 0, padding, 0);
        lin.addView(input, params);
        dialogBuilder.setView(lin);

        dialogBuilder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String value = input.getText().toString();

                        PersonItem personItem = new PersonItem();
                        personItem.setName(value);
                        mDataSource.createPerson(personItem);

                        refresh();
                    }
                }
        );
        dialogBuilder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                }
        );
        final AlertDialog dialog = dialogBuilder.create();
        // Requests the soft keyboard as soon as the dialog shows and pans the window instead of
        // resizing it.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        dialog.show();
    }

    /**
     * Same dialog pattern as makePerson, creating an Account with the typed name.
     */
    private void makeAccount() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage(R.string.enter_acc_name);

        Util.setDialogTitle(dialogBuilder, getString(R.string.create_acc), this);

        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        input.setSelectAllOnFocus(true);
        input.setHint(R.string.acc_name);
        dialogBuilder.setView(input);

        final LinearLayout lin = new LinearLayout(this);
        lin.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int padding = Util.computePixel(this, 20);
        lin.setPadding(padding, 0, padding, 0);
        lin.addView(input, params);
        dialogBuilder.setView(lin);

        dialogBuilder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Account account;
                        String value = input.getText().toString();
                        account = new Account();
                        account.setName(value);
                        mDataSource.createAccount(account);
                        refresh();
                    }
                }
        );
        dialogBuilder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                }
        );
        final AlertDialog dialog = dialogBuilder.create();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        dialog.show();
    }

    /**
     * Back first closes an open floating action menu, then an open search pane, and only then
     * performs the normal back action.
     */
    @Override
    public void onBackPressed() {
        FloatingActionMenu fam = (FloatingActionMenu) findViewById(R.id.fam);
        FloatingActionToggleButton fabToggle = (FloatingActionToggleButton) findViewById(R.id.fab_toggle);
        if (fabToggle.isToggleOn()) {
            fabToggle.toggle();
        } else {
            if (theSearchView != null) {
                RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.content_layout);
                closeSearchPane(mainLayout);
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Chooses and refills one of the two headers. The card header preference defaults to true when
     * the screen is at least 600dp tall, for example 1920px at density 3.0 is 640dp; it is then
     * switched off on landscape phones and when the database has no entries. While a search filter
     * is active both headers are hidden. Any exception is printed and leaves the header as it was.
     */
    public void refreshAppbar() {
        try {
            final DisplayMetrics metrics = getResources().getDisplayMetrics();
            int heightdp = (int) (metrics.heightPixels / metrics.density);

            boolean useCardHeader = PrefHelper.readWritePrefBool(MainActivity.this, "use_card_header", heightdp >= 600);
            if (Util.isLandscapePhone(MainActivity.this)){
                useCardHeader = false;
            }

            int dataCount = 0;

            // A separate data source counts the entries, independent of whether the shared one is
            // open.
            MyDataSource dataSource = new MyDataSource(this);
            try {
                dataSource.open();

                dataCount = dataSource.getAllEntries().size();
            } finally {
                dataSource.close();
            }


            // A database without entries always gets the compact header.
            if (dataCount == 0)
                useCardHeader = false;

            AppBarLayout abl = (AppBarLayout) findViewById(R.id.appbar);
            Toolbar tool = (Toolbar) findViewById(R.id.toolbar);

            int scrollRange = abl.getHeight();
            // The expanded state is read before the header's visibility changes and reapplied
            // without animation.
            boolean expanded = abl.getTop() == 0;

            if (mSearch != null){
                findViewById(R.id.old_balance).setVisibility(View.GONE);
                findViewById(R.id.cardHeader).setVisibility(View.GONE);
            } else {
                // The card header also needs bottom navigation with the entry list in front; every
                // other case uses the compact header.
                if (useCardHeader && useBottomNav && this.currentFragment instanceof FragmentSearch) {
                    findViewById(R.id.old_balance).setVisibility(View.GONE);
                    findViewById(R.id.cardHeader).setVisibility(View.VISIBLE);
                    refreshCardHeader();
                    abl.setExpanded(expanded, false);
                } else {
                    findViewById(R.id.old_balance).setVisibility(View.VISIBLE);
                    findViewById(R.id.cardHeader).setVisibility(View.GONE);
                    refreshOldHeader();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Computes the card header on a worker thread and posts the texts to the UI thread. Balances,
     * expenses, income and start balance are computed for the selected month and for the month
     * before with the same category list, and each trend is current minus previous. The thread
     * opens its own data source and closes it in finally; an exception is logged and leaves the
     * cards unchanged.
     */
    private void refreshCardHeader() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                MyDataSource dataSource = new MyDataSource(MainActivity.this);
                try {
                    DateHelper dateHelper = new DateHelper(MainActivity.this);
                    // A copy of the selected month, so stepping it back below leaves the shared
                    // mDateHelper untouched.
                    dateHelper.setFirstOfCurrentMonth(mDateHelper.getFirstOfMonthWithoutOffset());
                    dataSource.open();
                    NumberFormat numberFormat = Util.getCurrencyFormat(MainActivity.this);

                    ArrayList<Category> categories = dataSource.getAllCategories(dateHelper.getFirstOfMonthWithoutOffset());
                    Saldo saldo = new Saldo();
                    saldo.computeSaldo(dataSource, dateHelper, categories);
                    final String endOfMonth = numberFormat.format(saldo.getSaldoMonth());
                    final String today = numberFormat.format(saldo.getSaldoToday());
                    final String month = dateHelper.getMonthSpanString();
                    final String expenseMonth = numberFormat.format(saldo.getExpenseMonth());
                    final String expenseToday = numberFormat.format(saldo.getExpenseToday());
                    final String incomeMonth = numberFormat.format(saldo.getIncomeMonth());
                    final String incomeToday = numberFormat.format(saldo.getIncomeToday());
                    final double startBalance = Saldo.getStartSaldo(dataSource, dateHelper);
                    final String startSaldo = numberFormat.format(startBalance);

                    Saldo saldoLastMonth = new Saldo();
                    // From here the copy points to the previous month; the categories are still
                    // those of the selected month.
                    dateHelper.addMonth(-1);
                    saldoLastMonth.computeSaldo(dataSource, dateHelper, categories);
                    final String lastMonth = numberFormat.format(saldoLastMonth.getSaldoMonth());
                    final String todayInPrevMonth = numberFormat.format(saldoLastMonth.getSaldoToday());
                    final String expenseMonthInPrevMonth = numberFormat.format(saldoLastMonth.getExpenseMonth());
                    final String expenseTodayInPrevMonth = numberFormat.format(saldoLastMonth.getExpenseToday());
                    final String incomeMonthInPrevMonth = numberFormat.format(saldoLastMonth.getIncomeMonth());
                    final String incomeTodayInPrevMonth = numberFormat.format(saldoLastMonth.getIncomeToday());
                    final double startBalancePrev = Saldo.getStartSaldo(dataSource, dateHelper);
                    final String startSaldoPrev = numberFormat.format(startBalancePrev);

                    // A positive difference draws an upward trend: a balance of 1200 today against
                    // 1000 at the same point last month gives +200.
                    final double trendingUpToday = saldo.getSaldoToday() - saldoLastMonth.getSaldoToday();
                    final double trendingUpEndOfMonth = saldo.getSaldoMonth() - saldoLastMonth.getSaldoMonth();
                    final double trendingUpExpenseMonth = saldo.getExpenseMonth() - saldoLastMonth.getExpenseMonth();
                    final double trendingUpIncomeMonth = saldo.getIncomeMonth() - saldoLastMonth.getIncomeMonth();
                    final double trendingUpExpenseToday = saldo.getExpenseToday() - saldoLastMonth.getExpenseToday();
                    final double trendingUpIncomeToday = saldo.getIncomeToday() - saldoLastMonth.getIncomeToday();
                    final double trendingUpStartSaldo = startBalance - startBalancePrev;

                    dataSource.close();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {


                                final LinearLayout header = (LinearLayout) findViewById(R.id.cardHeader);

                                setupMainCardHeader(header, month, endOfMonth, lastMonth, trendingUpEndOfMonth, true);

                                View card1 = header.findViewById(R.id.card1);
                                View card2 = header.findViewById(R.id.card2);
                                View card3 = header.findViewById(R.id.card3);
                                View card4 = header.findViewById(R.id.card4);
                                View card5 = header.findViewById(R.id.card5);
                                View card6 = header.findViewById(R.id.card6);

                                String currentMonth = getResources().getString(R.string.current);
                                String prevMonth = getResources().getString(R.string.prev_month);
                                String expensesToDate = getResources().getString(R.string.expenses_until_today);
                                String incomeToDate = getResources().getString(R.string.income_until_today);
                                String saldoToDate = getResources().getString(R.string.balance_to_date);

                                // Outside the current month the "to date" labels name the matching
                                // day in the viewed month instead.
                                if (!mDateHelper.isCurrentMonth()) {
                                    DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
                                    saldoToDate = getString(R.string.balance) + " " + dateFormat.format(mDateHelper.getTodayInCurrentMonth());
                                    expensesToDate = getString(R.string.exp) + " " + dateFormat.format(mDateHelper.getTodayInCurrentMonth());
                                    incomeToDate = getString(R.string.inc) + " " + dateFormat.format(mDateHelper.getTodayInCurrentMonth());
                                }


                                setupCard(card1, saldoToDate, getResources().getString(R.string.prev_month),
                                        today, todayInPrevMonth, trendingUpToday, true);

                                // Expenses pass riseIsGood false, so growing expenses get the
                                // expense colour; balances, income and start balance pass true.
                                setupCard(card2, getResources().getString(R.string.expenses), getResources().getString(R.string.prev_month),
                                        expenseMonth, expenseMonthInPrevMonth, trendingUpExpenseMonth, false);

                                setupCard(card3, getResources().getString(R.string.earnings), getResources().getString(R.string.prev_month),
                                        incomeMonth, incomeMonthInPrevMonth, trendingUpIncomeMonth, true);

                                setupCard(card4, expensesToDate, getResources().getString(R.string.prev_month),
                                        expenseToday, expenseTodayInPrevMonth, trendingUpExpenseToday, false);

                                setupCard(card5, incomeToDate, getResources().getString(R.string.prev_month),
                                        incomeToday, incomeTodayInPrevMonth, trendingUpIncomeToday, true);

                                setupCard(card6, getResources().getString(R.string.edit_start_balance), getResources().getString(R.string.prev_month),
                                        startSaldo, startSaldoPrev, trendingUpStartSaldo, true);

                            } catch (Exception e) {
                                Log.e("TorteRia", e.getMessage());
                            }
                        }
                    });
                } catch (Exception e) {
                    Log.e("TorteRia", e.getMessage());
                } finally {
                    dataSource.close();
                }
            }
        }).start();
    }

    /**
     * Fills a card's main and comparison values and titles, then sets its trend icon.
     */
    private void setupCard(View theView, String title, String title2, String value, String value2, double trendingUp, boolean riseIsGood) {
        TextView tValue = (TextView) theView.findViewById(R.id.value);
        TextView tTitle = (TextView) theView.findViewById(R.id.title);
        TextView tValue2 = (TextView) theView.findViewById(R.id.value2);
        TextView tTitle2 = (TextView) theView.findViewById(R.id.title2);
        tValue.setText(value);
        tTitle.setText(title);
        tValue2.setText(value2);
        tTitle2.setText(title2);
        ImageView trendingImage = (ImageView) theView.findViewById(R.id.image);
        setTrend(trendingImage, trendingUp, riseIsGood);
    }

    /**
     * The month title and the trend icon are looked up in the whole activity rather than in the
     * header; the icon is recoloured with the app bar text colour after setTrend, which replaces
     * the income or expense colour.
     */
    private void setupMainCardHeader(LinearLayout header, String monthDetail, String valueEndMonth, String valuePrevMonth, double trendingUp, boolean riseIsGood) {
        TextView tMonth = (TextView) findViewById(R.id.month);
        tMonth.setText(mDateHelper.getMonthYearString());
        TextView tDetail = (TextView) header.findViewById(R.id.month_detail);
        tDetail.setText(monthDetail);
        TextView tEndMonth = (TextView) header.findViewById(R.id.value_end_month);
        tEndMonth.setText(valueEndMonth);
        TextView tPrevMonth = (TextView) header.findViewById(R.id.value_prev_month);
        tPrevMonth.setText(valuePrevMonth);

        ImageView trendingImage = (ImageView) findViewById(R.id.image_prev_month);
        setTrend(trendingImage, trendingUp, riseIsGood);
        trendingImage.setColorFilter(Util.getTextColorAppbar(MainActivity.this));
    }

    /**
     * Picks icon and colour from the sign of the change: above zero an upward icon, coloured as
     * income when a rise is good and as expense otherwise; below zero a downward icon with the
     * colours swapped; exactly zero, or NaN since both comparisons fail, a flat icon in the
     * primary text colour. For example +50 with riseIsGood false shows an upward icon in the
     * expense colour.
     */
    private void setTrend(ImageView trendingImage, double trendingUp, boolean riseIsGood) {
        int income = Util.getColorIncome(this);
        int expense = Util.getColorExpense(this);
        int neutral = Util.getTextColorPrimary(this);

        if (trendingUp > 0) {
            trendingImage.setImageResource(R.drawable.ic_trending_up_black_24dp);
            trendingImage.setColorFilter(riseIsGood ? income : expense);
        } else {
            if (trendingUp < 0) {
                trendingImage.setImageResource(R.drawable.ic_trending_down_black_24dp);
                trendingImage.setColorFilter(riseIsGood ? expense : income);
            } else {
                trendingImage.setImageResource(R.drawable.ic_trending_flat_black_24dp);
                trendingImage.setColorFilter(neutral);
            }
        }
    }

    /**
     * Computes the compact header on a worker thread from the shared month and posts the texts to
     * the UI thread. For the current month the second line is the current label with today's
     * balance; for another month it names the matching day in that month with the balance on that
     * day.
     */
    private void refreshOldHeader() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                MyDataSource dataSource = new MyDataSource(MainActivity.this);
                try {
                    dataSource.open();
                    ArrayList<Category> categories = dataSource.getAllCategories(mDateHelper.getFirstOfMonthWithoutOffset());
                    Saldo saldo = new Saldo();
                    NumberFormat numberFormat = Util.getCurrencyFormat(MainActivity.this);
                    saldo.computeSaldo(dataSource, mDateHelper, categories);
                    DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
                    final String booked = mDateHelper.isCurrentMonth() ? getString(R.string.current) + " " + numberFormat.format(saldo.getSaldoToday()) : getString(R.string.balance) + " " + dateFormat.format(mDateHelper.getTodayInCurrentMonth()) + " " + numberFormat.format(saldo.getSaldoToday());
                    final String balance = getString(R.string.month) + numberFormat.format(saldo.getSaldoMonth());
                    dataSource.close();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                TextView tv = (TextView) findViewById(R.id.date);
                                if (tv != null)
                                    tv.setText(mDateHelper.getMonthSpanString());
                                tv = (TextView) findViewById(R.id.balance);
                                tv.setText(balance);
                                tv = (TextView) findViewById(R.id.booked);
                                tv.setText(booked);

                                tv = (TextView) findViewById(R.id.month);
                                tv.setText(mDateHelper.getMonthYearString());
                            } catch (Exception e) {
                                Log.e("TorteRia", e.getMessage());
                            }
                        }
                    });
                } catch (Exception e) {
                    Log.e("TorteRia", e.getMessage());
                } finally {
                    dataSource.close();
                }
            }
        }).start();
    }

    /**
     * While the drawer slides the status bar is made transparent, and it returns to the primary
     * dark colour when the drawer closes.
     */
    private void setupDrawerLayout() {
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        DrawerLayout.DrawerListener listener = new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                ThemeSetter.setStatusBarTrans(MainActivity.this);
            }

            @Override
            public void onDrawerOpened(View drawerView) {

            }

            @Override
            public void onDrawerClosed(View drawerView) {
                ThemeSetter.setStatusBarColor(MainActivity.this, Util.getColorPrimaryDark(MainActivity.this));
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        };
        mDrawerLayout.setDrawerListener(listener);
    }

    /**
     * Fills the cached account name and e-mail from preferences only where they are still null,
     * with the no-account and select-account strings as fallbacks.
     */
    private void doAutoConnect() {
        if (mAccountName == null)
            mAccountName = PrefHelper.readPref(MainActivity.this, PREF_GOOGLE_ACCOUNT_NAME, getResources().getString(R.string.no_account));
        if (mAccountMail == null)
            mAccountMail = PrefHelper.readPref(MainActivity.this, PREF_GOOGLE_ACCOUNT, getResources().getString(R.string.sel_account));
    }

    /**
     * Decides whether the fragment content can be shown. With categories present it either starts
     * the database migration, which restarts the activity, or sets showFragments. With no
     * categories, as on a first start, it looks for Backup.bin in the app's folder on external
     * storage and asks whether to import it; without a backup it creates the default categories at
     * once, and showFragments stays false for this launch.
     */
    private void checkShowFragments() {
        MyDataSource dataSource = new MyDataSource(MainActivity.this);
        dataSource.open();
        ArrayList<Category> categories = dataSource.getAllCategories(new DateHelper(MainActivity.this).getFirstOfMonthWithoutOffset());
        if (!showFragments) {
            if (categories.size() > 0) {
                if (dataSource.migrationNecessary()) {
                    dataSource.close();
                    migrateDb();
                } else {
                    dataSource.close();
                    showFragments = true;
                }
            } else {
                boolean doInitCategories = true;
                // The permission request is asynchronous, so the canRead check below runs before
                // any answer; a grant restarts the activity through onRequestPermissionsResult,
                // which repeats this check.
                if (Util.isMarshmallow() && !checkStoragePermission()) {
                    requestStoragePermissions();
                }

                final java.io.File externalDir = Environment.getExternalStorageDirectory();
                if (externalDir.canRead()) {
                    final java.io.File outDir = new java.io.File(externalDir.getAbsolutePath() + "/TorteRiaBook");
                    // The folder is created even when no backup exists.
                    outDir.mkdirs();
                    final String filename = outDir.getAbsolutePath() + "/Backup.bin";
                    java.io.File file = new java.io.File(filename);
                    // Only a regular file counts as a backup.
                    if (file.exists() && !file.isDirectory()) {
                        // The data source is closed before asking because each answer opens its
                        // own: yes imports on a worker thread, no creates the default categories
                        // with a new instance.
                        dataSource.close();
                        MsgBox.ask(MainActivity.this, getString(R.string.backup_found), getString(R.string.yes), getString(R.string.no),
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        importBackup();
                                    }
                                },
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        MyDataSource dataSource = new MyDataSource(MainActivity.this);
                                        dataSource.open();
                                        dataSource.initCategories(MainActivity.this);
                                        dataSource.close();
                                    }
                                });
                        doInitCategories = false;
                    }
                }
                if (doInitCategories) {
                    dataSource.initCategories(MainActivity.this);
                    dataSource.close();
                }
            }
        } else {
            dataSource.close();
        }
    }

    /**
     * A "Date" extra in milliseconds selects its month directly. Otherwise the helper's month is
     * moved at most one step back and one step forward so that now falls inside it.
     */
    private void setupDate() {
        Date date = new Date();
        // 0 is the fallback when the extra is absent, so only positive times select a month.
        long newDate = getIntent().getLongExtra("Date", 0);
        if (newDate > 0) {
            date.setTime(newDate);
            mDateHelper.setFirstOfCurrentMonth(date);
        } else {
            if (mDateHelper.getFirstOfCurrentMonth().getTime() > date.getTime()) {
                mDateHelper.addMonth(-1);
            }
            if (mDateHelper.getEndOfMonthDate().getTime() < date.getTime()) {
                mDateHelper.addMonth(1);
            }
        }
    }

    /**
     * Positions above 2 are report pages and hide the floating action menu; every page change
     * rebuilds the options menu, and leaving the entry page closes an open search pane.
     */
    private void setupViewPagerListener(ViewPager viewPager) {
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                Util.makeFloatingActionMenuVisible(MainActivity.this);
                invalidateOptionsMenu();
                if (position > 2) {
                    Util.makeFloatingActionMenuInvisible(MainActivity.this);
                } else {
                    Util.makeFloatingActionMenuVisible(MainActivity.this);
                }

                if ((position > 0) && (theSearchView != null)) {
                    final RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.content_layout);
                    closeSearchPane(mainLayout);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Returns the number of grid columns for the entry list (true) or the category list (false). A
     * mode of "10" forces a list and "20" forces a grid; any other or missing value gives a list
     * on portrait phones. A grid has 3 columns on 10-inch tablets and 2 on phones and 7-inch
     * tablets; an unknown device size gets 2 in landscape and 1 in portrait. For example mode "20"
     * on a portrait phone gives 2; any exception gives 1.
     */
    public int getNumColumns(boolean forSearchFragment) {
        try {
            String deviceSize = getResources().getString(R.string.deviceSize);
            String mode = PrefHelper.readPref(MainActivity.this, forSearchFragment ? "pref_ent_mode" : "pref_cat_mode");
            if (mode == null)
                mode = "";

            // A forced grid skips the portrait-phone rule below; any other value may still turn
            // into a list there.
            boolean bListOnly = mode.equals("10");
            if (!mode.equals("20")) {
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT && deviceSize.equals("Phone")) {
                    bListOnly = true;
                }
            }
            if (bListOnly)
                return 1;

            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // Landscape
                if (deviceSize.equals("Phone")) {
                    return 2;
                }
                if (deviceSize.equals("7inchTablet")) {
                    return 2;
                }
                if (deviceSize.equals("10inchTablet")) {
                    return 3;
                }
                return 2;
            } else {
                if (deviceSize.equals("Phone")) {
                    return 2;
                }
                if (deviceSize.equals("7inchTablet")) {
                    return 2;
                }
                if (deviceSize.equals("10inchTablet")) {
                    return 3;
                }
            }
        } catch (Exception e) {
        }
        return 1;
    }

    /**
     * Flips the list or grid mode of the list on screen: in tab mode page 1 is categories and page
     * 0 entries; in bottom-navigation mode FragmentMain counts as categories and anything else as
     * entries. A grid is switched to "10" and a single column to "20", then the data is reloaded
     * and the menu icon redrawn.
     */
    public void toggleView() {
        int currentItem;
        if (!useBottomNav) {
            currentItem = mViewPager.getCurrentItem();
        } else {
            currentItem = (this.currentFragment instanceof FragmentMain) ? 1 : 0;
        }
        if (currentItem == 1) {
            boolean doSwitch = getNumColumns(false) != 1;
            if (doSwitch) {
                PrefHelper.writePref(MainActivity.this, "pref_cat_mode", "10");
            } else {
                PrefHelper.writePref(MainActivity.this, "pref_cat_mode", "20");
            }
            refresh();
        } else if (currentItem == 0) {
            boolean doSwitch = getNumColumns(true) != 1;
            if (doSwitch) {
                PrefHelper.writePref(MainActivity.this, "pref_ent_mode", "10");
            } else {
                PrefHelper.writePref(MainActivity.this, "pref_ent_mode", "20");
            }

            refresh();
        }
        invalidateOptionsMenu();
    }

    /**
     * Shows the module icon while the list has one column and the headline icon while it is a
     * grid, checking categories before entries.
     */
    private void handleToggleIcon(Menu menu) {
        MenuItem toggleItem = menu.findItem(R.id.menu_toggle_view);
        if (toggleItem != null) {
            if (this.currentFragment instanceof FragmentMain || (!useBottomNav && mViewPager.getCurrentItem() == 1)) {
                toggleItem.setIcon((getNumColumns(false) == 1) ? R.drawable.ic_outline_view_module_24px : R.drawable.ic_outline_view_headline_24px);
            } else {
                if (this.currentFragment instanceof FragmentSearch || (!useBottomNav && mViewPager.getCurrentItem() == 0)) {
                    toggleItem.setIcon((getNumColumns(true) == 1) ? R.drawable.ic_outline_view_module_24px : R.drawable.ic_outline_view_headline_24px);
                }
            }
        }
    }

    /**
     * The menu is cleared and rebuilt on every call, chosen by pager page or current fragment: the
     * entry list gets the search menu, the category list the toggle menu, bottom-navigation
     * reports the plain main menu and pager pages beyond 1 no items. Four icons are then tinted
     * through Util.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        if (!useBottomNav) {
            if (mViewPager.getCurrentItem() == 0) {
                getMenuInflater().inflate(R.menu.main_menu_search, menu);

                handleToggleIcon(menu);
            } else {
                if (mViewPager.getCurrentItem() == 1) {
                    getMenuInflater().inflate(R.menu.main_menu_toggle, menu);

                    handleToggleIcon(menu);
                }
            }
        } else {
            if (this.currentFragment instanceof FragmentMain) {
                getMenuInflater().inflate(R.menu.main_menu_toggle, menu);
                handleToggleIcon(menu);
            } else {
                if (this.currentFragment instanceof FragmentSearch) {
                    getMenuInflater().inflate(R.menu.main_menu_search, menu);
                    handleToggleIcon(menu);
                } else
                    getMenuInflater().inflate(R.menu.main_menu, menu);
            }
        }

        colorMenuIcon(menu, R.id.menu_prev_month);
        colorMenuIcon(menu, R.id.menu_next_month);
        colorMenuIcon(menu, R.id.menu_toggle_view);
        colorMenuIcon(menu, R.id.menu_search);

        return super.onPrepareOptionsMenu(menu);
    }

    private void colorMenuIcon(Menu menu, int id) {
        Util.colorMenuIcon(menu, id, this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Builds eight fixed pages whose order the rest of the class relies on: 0 entries, 1
     * categories, 2 accounts, 3 to 7 reports.
     */
    private void setupViewPager(ViewPager viewPager) {
        FragmentPagerAdapter adapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0:
                        return new FragmentSearch();
                    case 1:
                        return new FragmentMain();
                    case 2:
                        return new FragmentAccounts();
                    case 3:
                        return new FragmentOverview();
                    case 4:
                        return new FragmentReportCategories();
                    case 5:
                        return new FragmentReportAccounts();
                    case 6:
                        return new FragmentReportPersons();
                    case 7:
                        return new FragmentReportYear();
                }

                return null;
            }

            @Override
            public int getCount() {
                return 8;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                switch (position) {
                    case 0:
                        return getString(R.string.entry_settings);
                    case 1:
                        return getString(R.string.categories);
                    case 2:
                        return getString(R.string.report_accounts);
                    case 3:
                        return getString(R.string.reports) + " - " + getString(R.string.overview);
                    case 4:
                        return getString(R.string.reports) + " - " + getString(R.string.categories);
                    case 5:
                        return getString(R.string.reports) + " - " + getString(R.string.report_accounts);
                    case 6:
                        return getString(R.string.reports) + " - " + getString(R.string.persons);
                    case 7:
                        return getString(R.string.reports) + " - " + getString(R.string.year_summary);
                }
                return null;
            }

            // Reporting every page as changed makes notifyDataSetChanged in refresh() re-create
            // the page views rather than keep the current ones.
            @Override
            public int getItemPosition(Object object) {
                return POSITION_NONE;
            }
        };

        viewPager.setAdapter(adapter);

        setupViewPagerListener(viewPager);
    }

    /**
     * Redraws the data for the current month and filter. In bottom-navigation mode the current
     * fragment is detached and reattached with commitNow, which recreates its view synchronously;
     * in tab mode the pager adapter is notified. currentFragment must be non-null in
     * bottom-navigation mode.
     */
    public void refresh() {
        if (useBottomNav) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.detach(currentFragment).commitNow();
            fragmentManager.beginTransaction().attach(currentFragment).commitNow();
        } else {
            mViewPager.getAdapter().notifyDataSetChanged();
        }

        refreshAppbar();
    }

    /**
     * Month arrows shift the shared month by one and refresh; exceptions are shown in a message
     * box, preferring the localized message, and unhandled items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            switch (item.getItemId()) {
                case R.id.menu_prev_month:
                    mDateHelper.addMonth(-1);
                    refresh();
                    return true;
                case R.id.menu_next_month:
                    mDateHelper.addMonth(+1);
                    refresh();
                    return true;
                case R.id.menu_toggle_view:
                    toggleView();
                    return true;
                case R.id.menu_search:
                    showSearchPane();
                    return true;
                case android.R.id.home:
                    mDrawerLayout.openDrawer(GravityCompat.START);
                    return true;
            }
        } catch (Exception e) {
            if (e.getLocalizedMessage() != null)
                MsgBox.msg(this, e.getLocalizedMessage());
            else if (e.getMessage() != null)
                MsgBox.msg(this, e.getMessage());
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Wires the pane's close button so it runs closeSearchPane with the content layout.
     */
    private void setupSearchPane(View theView, final RelativeLayout mainLayout) {
        searchPane = (RelativeLayout) findViewById(R.id.searchPane);

        ImageButton imageButton = (ImageButton) findViewById(R.id.close);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeSearchPane(mainLayout);
            }
        });
    }

    /**
     * Hides the search pane, on Lollipop and later with a circular animation shrinking over 300 ms
     * towards the search icon and removing the pane when it ends, otherwise at once. The radius is
     * the hypotenuse of 300 and 600 converted by computePixel, 1341px when those give 600 and
     * 1200. theSearchView and mSearch are cleared before refresh(), so data and headers return
     * unfiltered.
     */
    private void closeSearchPane(final RelativeLayout mainLayout) {
        final RelativeLayout searchPane = (RelativeLayout) findViewById(R.id.searchPane);

        if (Util.isLollipop()) {
            View menuButton = findViewById(R.id.menu_search);
            int finalRadius = (int) Math.hypot(Util.computePixel(this, 300), Util.computePixel(this, 600));
            int[] location = new int[2];
            menuButton.getLocationInWindow(location);
            int cx = location[0] + Util.computePixel(this, 24);
            int cy = location[1];

            Animator anim =
                    ViewAnimationUtils.createCircularReveal(searchPane, cx, cy, finalRadius, 0);

            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);

                    searchPane.setVisibility(View.GONE);
                    mainLayout.removeView(searchPane);
                }
            });
            anim.setDuration(300);
            anim.start();
        } else {
            searchPane.setVisibility(View.GONE);
            mainLayout.removeView(theSearchView);
        }

        theSearchView = null;
        mSearch = null;

        refresh();
    }

    /**
     * Inflates the search pane into the content layout and prefills it: the date buttons show the
     * first and last day of the selected month, the search-all switch comes from its preference
     * and hides the dates when on, and chips are built for every category, account and person. The
     * chip lists are built in the same order as the data lists, which
     * composeSearchStringAndRefresh relies on by index.
     */
    private void showSearchPane() {
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        theSearchView = layoutInflater.inflate(R.layout.include_search_pane, null);

        final RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.content_layout);
        mainLayout.addView(theSearchView);

        final RelativeLayout searchPane = (RelativeLayout) findViewById(R.id.searchPane);
        final LinearLayout searchContent = (LinearLayout) findViewById(R.id.searchContent);
        final RelativeLayout searchHeader = (RelativeLayout) findViewById(R.id.searchHeader);

        final MaterialButton buttonSearch = (MaterialButton) findViewById(R.id.btnSearch);
        final Button buttonDateStart = (Button) findViewById(R.id.buttonDateStart);
        final Button buttonDateEnd = (Button) findViewById(R.id.buttonDateEnd);

        final AutoCompleteTextView etName = (AutoCompleteTextView) findViewById(R.id.editTextName);
        TextView etNote = (TextView) findViewById(R.id.editTextNote);

        Switch switchSearchAll = (Switch) findViewById(R.id.switchSearchAll);

        TextView textDate1 = (TextView) findViewById(R.id.textViewDateStart);
        TextView textDate2 = (TextView) findViewById(R.id.textViewDateEnd);

        final ArrayList<Category> categories = mDataSource.getAllCategories(mDateHelper.getFirstOfMonthWithoutOffset());
        final ArrayList<Account> accounts = mDataSource.getAllAccounts();
        final ArrayList<PersonItem> persons = mDataSource.getAllPersons();
        ArrayList<Chip> categoryChips = new ArrayList<>();
        final ArrayList<Chip> accountChips = new ArrayList<>();
        final ArrayList<Chip> personChips = new ArrayList<>();

        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
        Date date1 = mDateHelper.getFirstOfCurrentMonth();
        Date date2 = mDateHelper.getEndOfMonthDate();

        buttonDateStart.setText(dateFormat.format(date1));
        buttonDateEnd.setText(dateFormat.format(date2));

        boolean searchAllChecked = PrefHelper.readPrefBool(MainActivity.this, "pref_search_all", false);
        switchSearchAll.setChecked(searchAllChecked);
        findViewById(R.id.dateBoxes).setVisibility(searchAllChecked ? View.GONE : View.VISIBLE);

        buttonDateStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Util.showDateDialog(buttonDateStart, MainActivity.this);
            }
        });

        buttonDateEnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Util.showDateDialog(buttonDateEnd, MainActivity.this);
            }
        });

        switchSearchAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                findViewById(R.id.dateBoxes).setVisibility(isChecked ? View.GONE : View.VISIBLE);
            }
        });

        setupSearchPane(theSearchView, mainLayout);

        makeSearchPaneVisible(searchPane);
        setupSuggestedEntryNames(etName);
        setupSearchHeader(searchPane, searchContent, searchHeader, buttonSearch);

        setupCategories(categories, categoryChips);
        setupAccounts(accounts, accountChips);
        setupPersons(persons, personChips);

        buttonSearch.setVisibility(View.VISIBLE);
        searchContent.setVisibility(View.VISIBLE);

        buttonSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                composeSearchStringAndRefresh(searchPane, buttonSearch, searchContent, etName, etNote, persons, personChips,
                        accounts, accountChips, categories,
                        categoryChips, buttonDateStart, buttonDateEnd, switchSearchAll);
            }
        });

        textDate1.setText(getText(R.string.date) + " 1");
        textDate2.setText(getText(R.string.date) + " 2");
    }

    /**
     * Doubles each single quote so the text can sit inside an SQL string literal, then trims it: "
     * it's " becomes "it''s".
     */
    private String fixSearchString(String s) {
        return s.replace("'", "''").trim();
    }

    /**
     * Collapses the pane to a 56dp header and turns the inputs into an SQL condition in
     * mSearch.searchString: name and note must contain the typed text case-insensitively, and each
     * non-empty chip selection adds an IN list of uuids. Accounts match the entry's account or,
     * for transfers, the target account; with accounts A and B the text is "and (e.account_uuid in
     * ('A','B') or (e.is_transfer = 1 and e.account_uuid2 in ('A','B'))) ". Dates are parsed from
     * the button texts and widened to 00:00:00 and 23:59:59; a parse error shows a snackbar.
     */
    private void composeSearchStringAndRefresh(RelativeLayout searchPane, MaterialButton buttonSearch, LinearLayout searchContent,
                                               AutoCompleteTextView etName, TextView etNote,
                                               ArrayList<PersonItem> persons, ArrayList<Chip> personChips,
                                               ArrayList<Account> accounts, ArrayList<Chip> accountChips,
                                               ArrayList<Category> categories, ArrayList<Chip> categoryChips,
                                               Button buttonDateStart, Button buttonDateEnd, Switch switchSearchAll) {
        try {
            ViewGroup.LayoutParams params = searchPane.getLayoutParams();
            params.height = Util.computePixel(this, 56);
            searchPane.setLayoutParams(params);

            buttonSearch.setVisibility(View.GONE);
            searchContent.setVisibility(View.GONE);

            String entryName = etName.getText().toString();
            String entryNote = etNote.getText().toString();

            entryName = fixSearchString(entryName);
            entryNote = fixSearchString(entryNote);

            mSearch = new SearchCriteria();

            mSearch.searchString = "lower (e.name) like lower ('%" + entryName + "%') ";
            mSearch.searchString += "and lower (e.note) like lower ('%" + entryNote + "%') ";

            ArrayList<String> selectedPersons = new ArrayList<>();
            // Index i of the data list and of the chip list refer to the same item, as built in
            // showSearchPane.
            for (int i = 0; i < persons.size(); i++) {
                if (personChips.get(i).isChecked())
                    selectedPersons.add(persons.get(i).getUuid());
            }

            if (selectedPersons.size() > 0) {
                mSearch.searchString += "and e.person_uuid in (";
                for (int i = 0; i < selectedPersons.size(); i++) {
                    mSearch.searchString += "'" + selectedPersons.get(i) + "'";
                    if (i == selectedPersons.size() - 1) {
                        mSearch.searchString += ") ";
                    } else {
                        mSearch.searchString += ",";
                    }
                }
            }

            ArrayList<String> selectedAccounts = new ArrayList<>();
            for (int i = 0; i < accounts.size(); i++) {
                if (accountChips.get(i).isChecked())
                    selectedAccounts.add(accounts.get(i).getUuid());
            }

            if (selectedAccounts.size() > 0) {
                mSearch.searchString += "and (e.account_uuid in (";
                for (int i = 0; i < selectedAccounts.size(); i++) {
                    mSearch.searchString += "'" + selectedAccounts.get(i) + "'";
                    if (i == selectedAccounts.size() - 1) {
                        mSearch.searchString += ") ";
                    } else {
                        mSearch.searchString += ",";
                    }
                }
            }

            if (selectedAccounts.size() > 0) {
                mSearch.searchString += "or (e.is_transfer = 1 and e.account_uuid2 in (";
                for (int i = 0; i < selectedAccounts.size(); i++) {
                    mSearch.searchString += "'" + selectedAccounts.get(i) + "'";
                    if (i == selectedAccounts.size() - 1) {
                        mSearch.searchString += "))) ";
                    } else {
                        mSearch.searchString += ",";
                    }
                }
            }

            ArrayList<String> selectedCategories = new ArrayList<>();
            for (int i = 0; i < categories.size(); i++) {
                if (categoryChips.get(i).isChecked())
                    selectedCategories.add(categories.get(i).getUuid());
            }

            if (selectedCategories.size() > 0) {
                mSearch.searchString += "and e.category_uuid in (";
                for (int i = 0; i < selectedCategories.size(); i++) {
                    mSearch.searchString += "'" + selectedCategories.get(i) + "'";
                    if (i == selectedCategories.size() - 1) {
                        mSearch.searchString += ") ";
                    } else {
                        mSearch.searchString += ",";
                    }
                }
            }

            DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
            Date myDate = dateFormat.parse(buttonDateStart.getText().toString());
            Calendar c = Calendar.getInstance();
            c.setTime(myDate);
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            myDate = c.getTime();
            mSearch.dateStart = myDate.getTime();

            myDate = dateFormat.parse(buttonDateEnd.getText().toString());
            c.setTime(myDate);
            c.set(Calendar.HOUR_OF_DAY, 23);
            c.set(Calendar.MINUTE, 59);
            c.set(Calendar.SECOND, 59);
            myDate = c.getTime();
            mSearch.dateEnd = myDate.getTime();

            mSearch.searchAll = switchSearchAll.isChecked();
            // The search-all choice is remembered for the next time the pane opens.
            PrefHelper.writePref(MainActivity.this, "pref_search_all", mSearch.searchAll);

            refresh();
        } catch (Exception e) {
            showSnack(e.getMessage());
        }
    }

    /**
     * Tapping the collapsed header after a search expands the pane to full height and shows the
     * inputs again.
     */
    private void setupSearchHeader(final RelativeLayout searchPane, final LinearLayout searchContent, RelativeLayout searchHeader, final MaterialButton buttonSearch) {
        searchHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (buttonSearch.getVisibility() == View.GONE) {
                    setSearchPaneHeight(searchPane);
                    buttonSearch.setVisibility(View.VISIBLE);
                    searchContent.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Suggestions for the name field appear from the first typed character.
     */
    private void setupSuggestedEntryNames(AutoCompleteTextView etName) {
        ArrayList<String> suggestedNames = mDataSource.getSuggestedEntriesNames(this);

        ArrayAdapter<String> adapter =
                new ArrayAdapter<String>
                        (this, R.layout.dropdown_text, suggestedNames);
        etName.setAdapter(adapter);
        etName.setThreshold(1);
    }

    /**
     * Matches the pane's height to the main content's current height.
     */
    private void setSearchPaneHeight(RelativeLayout searchPane) {
        int mainViewHeight = findViewById(R.id.main_content).getHeight();
        ViewGroup.LayoutParams params = searchPane.getLayoutParams();
        params.height = mainViewHeight;
        searchPane.setLayoutParams(params);
    }

    /**
     * On Lollipop and later the pane grows from the search icon with a 300 ms circular reveal;
     * without that icon it is sized and shown without animation, and older versions only make it
     * visible.
     */
    private void makeSearchPaneVisible(final RelativeLayout searchPane) {
        if (Util.isLollipop()) {
            View menuButton = findViewById(R.id.menu_search);
            if (menuButton != null) {
                int[] location = new int[2];
                menuButton.getLocationInWindow(location);
                int cx = location[0] + Util.computePixel(this, 24);
                int cy = location[1];
                int finalRadius = (int) Math.hypot(Util.computePixel(this, 300), Util.computePixel(this, 600));

                Animator anim =
                        ViewAnimationUtils.createCircularReveal(searchPane, cx, cy, 0, finalRadius);

                setSearchPaneHeight(searchPane);
                searchPane.setVisibility(View.VISIBLE);
                anim.setDuration(300);
                anim.start();
            } else {
                setSearchPaneHeight(searchPane);
                searchPane.setVisibility(View.VISIBLE);
            }
        } else {
            searchPane.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rebuilds the category chips from scratch, clearing both the group and the list so repeated
     * calls do not accumulate; each chip is outlined in its category's colour.
     */
    private void setupCategories(ArrayList<Category> categories, ArrayList<Chip> categoryChips) {
        ChipGroup chipGroup = (ChipGroup) findViewById(R.id.chipGroupCategory);
        chipGroup.removeAllViews();
        categoryChips.clear();

        for (Category category : categories) {
            final Chip chip = new Chip(this);
            categoryChips.add(chip);
            chip.setText(category.getCategory());
            chip.setCheckable(true);
            chip.setChipStrokeWidth(Util.computePixel(this, 1));
            chip.setChipStrokeColor(new ColorStateList(new int[][]{new int[]{0}}, new int[]{(int) category.getColor()}));

            chipGroup.addView(chip);
        }
    }

    /**
     * Same as setupCategories for accounts, with outlines in the primary text colour.
     */
    private void setupAccounts(ArrayList<Account> accounts, ArrayList<Chip> accountChips) {
        ChipGroup chipGroup = (ChipGroup) findViewById(R.id.chipGroupAccount);
        chipGroup.removeAllViews();
        accountChips.clear();

        for (Account account : accounts) {
            final Chip chip = new Chip(this);
            accountChips.add(chip);
            chip.setText(account.getName());
            chip.setCheckable(true);
            chip.setChipStrokeWidth(Util.computePixel(this, 1));
            chip.setChipStrokeColor(new ColorStateList(new int[][]{new int[]{0}}, new int[]{Util.getTextColorPrimary(this)}));

            chipGroup.addView(chip);
        }
    }

    /**
     * Checks the first account chip whose text equals the given name; with no match nothing is
     * checked.
     */
    void selectAccountChip(String accountName) {
        ChipGroup chipGroup = (ChipGroup) findViewById(R.id.chipGroupAccount);

        for (int i = 0; i < chipGroup.getChildCount(); i++) {
            Chip chip = (Chip) chipGroup.getChildAt(i);
            if (chip.getText().equals(accountName)){
                chipGroup.check(chip.getId());
                break;
            }
        }
    }

    /**
     * Same pattern as setupAccounts for persons.
     */
    private void setupPersons(ArrayList<PersonItem> persons, ArrayList<Chip> personChips) {
        ChipGroup chipGroup = (ChipGroup) findViewById(R.id.chipGroupPerson);
        chipGroup.removeAllViews();
        personChips.clear();

        for (PersonItem person : persons) {
            final Chip chip = new Chip(this);
            personChips.add(chip);
            chip.setText(person.getName());
            chip.setCheckable(true);
            chip.setChipStrokeWidth(Util.computePixel(this, 1));
            chip.setChipStrokeColor(new ColorStateList(new int[][]{new int[]{0}}, new int[]{Util.getTextColorPrimary(this)}));

            chipGroup.addView(chip);
        }
    }

    /**
     * Opens a dialog whose four buttons store a sort order code in "pref_sort_order" (1 for the
     * desc button, 2 for asc, 3 for value, 4 for alphabetic), reload the data and close the
     * dialog.
     */
    public void sortList() {
        LayoutInflater li = LayoutInflater.from(this);
        View sortOrderView = li.inflate(R.layout.sort_order,
                null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setView(sortOrderView);
        alertDialogBuilder.setTitle(R.string.sort_entry_title);

        MaterialButton sortDesc = (MaterialButton) sortOrderView.findViewById(R.id.imageButtonSortDesc);
        MaterialButton sortAsc = (MaterialButton) sortOrderView.findViewById(R.id.imageButtonSortAsc);
        MaterialButton sortAlphabetic = (MaterialButton) sortOrderView.findViewById(R.id.imageButtonSortAlphabetic);
        MaterialButton sortValue = (MaterialButton) sortOrderView.findViewById(R.id.imageButtonSortValue);

        AlertDialog alertDialog = alertDialogBuilder.create();
        sortDesc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PrefHelper.writePref(MainActivity.this, "pref_sort_order", 1);
                refresh();
                alertDialog.cancel();
            }
        });

        sortAsc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PrefHelper.writePref(MainActivity.this, "pref_sort_order", 2);
                refresh();
                alertDialog.cancel();
            }
        });

        sortAlphabetic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PrefHelper.writePref(MainActivity.this, "pref_sort_order", 4);
                refresh();
                alertDialog.cancel();
            }
        });


        sortValue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PrefHelper.writePref(MainActivity.this, "pref_sort_order", 3);
                refresh();
                alertDialog.cancel();
            }
        });
        alertDialog.show();
    }

    /**
     * Handles drawer items and always closes the drawer afterwards. Actions that touch files or
     * accounts first check permissions and, when any is missing, only request them; a grant then
     * leads to a restart or to sign-in rather than to the chosen action, so the user picks it
     * again. Exceptions are printed and do not keep the drawer open.
     */
    private void setupDrawerContent(NavigationView navigationView) {
        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {
                        try {
                            switch (menuItem.getItemId()) {
                                case R.id.menu_select_month:
                                    selectMonth();
                                    break;
                                case R.id.menu_export:
                                    if (!checkStoragePermission()) {
                                        requestStoragePermissions();
                                    } else {
                                        exportBackup();
                                    }
                                    break;
                                case R.id.menu_import:
                                    if (!checkStoragePermission()) {
                                        requestStoragePermissions();
                                    } else {
                                        importBackup();
                                    }
                                    break;
                                case R.id.menu_settings:
                                    Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                                    startActivityForResult(intent, REQ_CODE_SETTINGS);
                                    break;
                                case R.id.menu_sync_all:
                                    if (!checkPermissions()) {
                                        requestPermissions();
                                    } else {
                                        doSync(true);
                                    }
                                    break;
                                case R.id.menu_html_export:
                                    if (!checkPermissions()) {
                                        requestPermissions();
                                    } else {
                                        MyDataSource dataSource = new MyDataSource(MainActivity.this);
                                        HtmlExporter htmlExport = new HtmlExporter(dataSource, mDateHelper, MainActivity.this);
                                        htmlExport.export();
                                    }
                                    break;
                                case R.id.menu_csv_export:
                                    if (!checkPermissions()) {
                                        requestPermissions();
                                    } else {
                                        csvExport(mDateHelper);
                                    }
                                    break;
                                case R.id.menu_change_log:
                                    ChangeLog changeLog = new ChangeLog(MainActivity.this);
                                    changeLog.getFullLogDialog().show();
                                    break;
                                case R.id.menu_faq:
                                    Intent intent2 = new Intent(MainActivity.this, HtmlActivity.class);
                                    intent2.putExtra("asset", getString(R.string.asset_faq));
                                    startActivity(intent2);
                                    break;
                                case R.id.menu_privacy_policy:
                                    mConsentManager.checkConsentState(true);
                                    break;
                                case R.id.menu_legal_info:
                                    Intent intent3 = new Intent(MainActivity.this, HtmlActivity.class);
                                    intent3.putExtra("asset", getString(R.string.asset_legal_info));
                                    startActivity(intent3);
                                    break;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        mDrawerLayout.closeDrawers();
                        return true;
                    }
                });
    }

    /**
     * Asks whether to export this year or this month; the first answer passes true.
     */
    private void csvExport(final DateHelper dateHelper) {
        MsgBox.ask(MainActivity.this, getString(R.string.q_csv_export), getString(R.string.this_year), getString(R.string.this_month), new Runnable() {
            @Override
            public void run() {
                doCsvExport(dateHelper, true);
            }
        }, new Runnable() {
            @Override
            public void run() {
                doCsvExport(dateHelper, false);
            }
        });
    }

    /**
     * Builds a CSV on a worker thread and offers it through the share chooser. Each entry becomes
     * a line of seven quoted fields separated by semicolons: category, name, date, value, account,
     * person and note; expense values are negated and all values use two decimals in the
     * configured locale, so an expense of 12.5 is "-12.50" in an English locale. Transfers follow
     * as extra lines with the transfer label and "from -> to" accounts. The file is
     * CSV_Export/Data.csv under the app's files directory.
     */
    public void doCsvExport(final DateHelper dateHelper, final boolean thisYear) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    MyDataSource dataSource = new MyDataSource(MainActivity.this);
                    dataSource.open();
                    String result = "";

                    ArrayList<Category> list = dataSource.getAllCategories(dateHelper.getFirstOfMonthWithoutOffset());
                    AccountMap accounts = new AccountMap(mDataSource);
                    PersonMap persons = new PersonMap(mDataSource);

                    for (Category category : list) {
                        ArrayList<Entry> entries = thisYear ?
                                dataSource.getThisYearsEntriesForCategory(category.getUuid(), dateHelper) :
                                dataSource.getThisMonthsEntriesForCategory(category.getUuid(), dateHelper);
                        for (Entry entry : entries) {
                            result += "\"" + category.getCategory() + "\";";
                            result += "\"" + entry.getName() + "\";";
                            DateFormat shortFormat = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
                            result += "\"" + shortFormat.format(entry.getDateInCurrentMonth()) + "\";";
                            NumberFormat nf = NumberFormat.getNumberInstance(getResources().getConfiguration().locale);
                            nf.setMinimumFractionDigits(2);
                            nf.setMaximumFractionDigits(2);
                            double value = entry.getValue();
                            if (category.getIsExpense() == 1)
                                value = -value;
                            result += "\"" + nf.format(value) + "\";";
                            result += "\"" + accounts.get(entry.getAccountUuid()) + "\";";
                            result += "\"" + persons.get(entry.getPersonUuid()) + "\";";
                            result += "\"" + entry.getNote() + "\";";
                            result += "\n";
                        }
                    }

                    ArrayList<Entry> entries = thisYear ? dataSource.getThisYearsEntries(dateHelper) : dataSource.getThisMonthsEntries(dateHelper);
                    for (Entry entry : entries) {
                        if (entry.getIsTransfer() == 1) {
                            result += "\"" + getString(R.string.transfer) + "\";";
                            result += "\"" + entry.getName() + "\";";
                            DateFormat shortFormat = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
                            result += "\"" + shortFormat.format(entry.getDateInCurrentMonth()) + "\";";
                            NumberFormat nf = NumberFormat.getNumberInstance(getResources().getConfiguration().locale);
                            nf.setMinimumFractionDigits(2);
                            nf.setMaximumFractionDigits(2);
                            result += "\"" + nf.format(entry.getValue()) + "\";";
                            result += "\"" + accounts.get(entry.getAccountUuid()) + " -> " + accounts.get(entry.getAccountUuid2()) + "\";";
                            result += "\"" + persons.get(entry.getPersonUuid()) + "\";";
                            result += "\"" + entry.getNote() + "\";";
                            result += "\n";
                        }
                    }

                    dataSource.close();

                    final java.io.File externalDir = getFilesDir();
                    String path = "";

                    if (externalDir.canWrite()) {
                        final java.io.File outDir = new java.io.File(externalDir.getAbsolutePath() + "/CSV_Export");
                        outDir.mkdirs();
                        final String filename = outDir + "/Data.csv";
                        path = filename;
                        try {
                            Writer out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filename), "UTF-8"));
                            // A leading byte order mark lets spreadsheet programs detect UTF-8.
                            out.write('\ufeff');
                            out.write(result);
                            out.close();
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    Uri uri = Uri.parse("file://" + path);

                    java.io.File intentFile = new java.io.File(path);
                    // A file in the private files directory is shared through the FileProvider
                    // content URI, and read and write access is granted both to every app that can
                    // handle the send intent and through the intent flags.
                    Uri csvUri = FileProvider.getUriForFile(
                            MainActivity.this,
                            getPackageName() + ".file.provider", intentFile);

                    Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                    intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "CSV Export");
                    intent.putExtra(android.content.Intent.EXTRA_TEXT, "CSV Export");

                    intent.putExtra(android.content.Intent.EXTRA_STREAM, csvUri);
                    intent.setType("text/html");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    PackageManager pm = getPackageManager();
                    List<ResolveInfo> resInfoList = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

                    for (ResolveInfo resolveInfo : resInfoList) {
                        String packageName = resolveInfo.activityInfo.packageName;
                        Log.d("CSV Export", "Granting permission to - " + packageName);
                        MainActivity.this.grantUriPermission(packageName, csvUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    }

                    Intent shareIntent = Intent.createChooser(intent, "Send to");
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    startActivity(shareIntent);
                } catch (Exception e) {
                    showEx(e);
                }
            }
        }).start();
    }

    /**
     * Shows a date picker reduced to month and year and, on OK, moves the shared month to the
     * picked date and refreshes. The day spinner is hidden twice, through a declared field of the
     * picker's class and through the system "day" view id; errors in the first attempt are shown,
     * in the second ignored.
     */
    void selectMonth() {
        LayoutInflater li = LayoutInflater.from(this);
        View monthPickerView = li.inflate(R.layout.month_picker,
                null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setView(monthPickerView);
        final DatePicker dpDate = (DatePicker) monthPickerView.findViewById(R.id.datePicker1);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            dpDate.setCalendarViewShown(false);
        }

        Util.setDialogTitle(alertDialogBuilder, getString(R.string.menu_select_month), this);

        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Calendar c = Calendar.getInstance();
                                // The time is fixed at 12:00; only year, month and day come from
                                // the picker.
                                c.set(dpDate.getYear(), dpDate.getMonth(), dpDate.getDayOfMonth(), 12, 0);
                                Date date = c.getTime();
                                mDateHelper.setFirstOfCurrentMonth(date);
                                refresh();
                            }
                        }
                )
                .setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        }
                );

        AlertDialog alertDialog = alertDialogBuilder.create();

        // Hide the day spinner so only month and year can be picked
        try {
            Field[] fields = dpDate.getClass().getDeclaredFields();
            for (Field field : fields) {
                Log.i("test", field.getName());
                // Either of the two field names identifies the day spinner.
                if ("mDaySpinner".equals(field.getName()) || "daySpinner".equals(field.getName())) {
                    field.setAccessible(true);
                    Object dayPicker = field.get(dpDate);
                    ((View) dayPicker).setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            if (e.getLocalizedMessage() != null)
                MsgBox.msg(this, e.getLocalizedMessage());
            else if (e.getMessage() != null)
                MsgBox.msg(this, e.getMessage());
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // getIdentifier returns 0 when no such id exists, which is checked below.
                int daySpinnerId = Resources.getSystem().getIdentifier("day", "id", "android");
                if (daySpinnerId != 0) {
                    View daySpinner = dpDate.findViewById(daySpinnerId);
                    if (daySpinner != null) {
                        daySpinner.setVisibility(View.GONE);
                    }
                }
            }
        } catch (Exception ex) {
        }
        alertDialog.show();
    }

    /**
     * Returns false when Play services are unavailable, showing a resolution dialog if the user
     * can fix the problem; an exception counts as available.
     */
    private boolean checkPlayServices() {
        try {
            GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
            int result = googleApiAvailability.isGooglePlayServicesAvailable(this);
            if (result != ConnectionResult.SUCCESS) {
                if (googleApiAvailability.isUserResolvableError(result)) {
                    googleApiAvailability.getErrorDialog(this, result,
                            PLAY_SERVICES_RESOLUTION_REQUEST).show();
                }
                return false;
            }
            return true;
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Relaunches the activity with its own intent and no animation; the current instance finishes
     * first, and the transition is suppressed for both the exit and the start. Worker threads call
     * it directly after sync, migration and import.
     */
    public void restart() {
        Intent intent = getIntent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra(SKIP_SYNC, true);
        finish();
        overridePendingTransition(0, 0);

        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    /**
     * Dispatches returned results. A picked account is stored and sync restarts from doSync; an
     * authorization grant retries sync() with the existing Drive client, while a refusal reopens
     * the account chooser. Settings cause a restart, editors a refresh, a sign-in result updates
     * the profile, and a failed login finishes the activity. Any throwable is swallowed.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        try {
            super.onActivityResult(requestCode, resultCode, data);
            switch (requestCode) {
                case REQUEST_ACCOUNT_PICKER:
                    if (resultCode == RESULT_OK && data != null && data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME) != null) {
                        PrefHelper.writePref(this, PREF_GOOGLE_ACCOUNT, data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
                        doSync(true);
                    }
                    break;
                case REQUEST_AUTHORIZATION:
                    if (resultCode == RESULT_OK) {
                        sync();
                    } else {
                        startActivityForResult(
                                mCredential.newChooseAccountIntent(),
                                REQUEST_ACCOUNT_PICKER);
                    }
                    break;
                case REQ_CODE_SETTINGS:
                    restart();
                    break;
                case REQ_CODE_REFRESH:
                    refresh();
                    break;
                case REQ_CODE_SIGN_IN:
                    Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                    try {
                        GoogleSignInAccount account = task.getResult(ApiException.class);
                        handleSignInAccount(account);
                    } catch (ApiException e) {
                        showSnack("signInResult:failed code=" + e.getStatusCode());
                    }
                    break;
                case REQ_CODE_LOGIN:
                    if (!Util.getInstance().isLoggedIn()) {
                        finish();
                    }
                    break;
            }
        } catch (Throwable th) {

        }
    }

    /**
     * On a worker thread stores the account's e-mail and "given family" name in the cache and
     * preferences, downloads the profile picture only when none is cached and saves it for later
     * launches, then refreshes the drawer header on the UI thread.
     */
    private void handleSignInAccount(GoogleSignInAccount account) throws IOException {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    mAccountMail = account.getEmail();
                    mAccountName = account.getGivenName() + " " + account.getFamilyName();

                    PrefHelper.writePref(MainActivity.this, PREF_GOOGLE_ACCOUNT, mAccountMail);
                    PrefHelper.writePref(MainActivity.this, PREF_GOOGLE_ACCOUNT_NAME, mAccountName);

                    if (mAccountImage == null) {
                        Uri photoURI = account.getPhotoUrl();
                        if (photoURI != null) {
                            URL url = new URL(photoURI.toString());
                            // The stream is closed by try-with-resources even when decoding
                            // throws.
                            try (InputStream in = url.openConnection().getInputStream()) {
                                mAccountImage = BitmapFactory.decodeStream(in);
                            }
                            // A failed decode leaves the image null, so nothing is saved and the
                            // next call tries again.
                            if (mAccountImage != null)
                                Util.saveBitmap(MainActivity.this, mAccountImage, PROFILE_PHOTO);
                        }
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                setupDrawerNavigationView();
                            } catch (Throwable th) {

                            }
                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Runs the Drive sync on a worker thread. The screen orientation is locked on API 18 and later
     * so a rotation does not recreate the activity while it runs. An existing sync file is merged
     * and re-uploaded (1) or a missing one created (0), and either result restarts the activity to
     * load the new data; -1 restores the orientation. A recoverable auth error starts the consent
     * screen under REQUEST_AUTHORIZATION, whose result retries this method.
     */
    private void sync() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Value the finally blocks restore if the thread leaves before the current
                // orientation is read.
                int originalOrientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED;
                try {
                    if (syncRunning)
                        return;

                    syncRunning = true;
                    originalOrientation = getRequestedOrientation();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);

                    int response = updateExistingSyncFile();
                    if (response == 0) {
                        writeNewSyncFile();
                    }
                    if (response != -1) {
                        restart();
                        syncRunning = false;
                    } else {
                        syncRunning = false;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                            setRequestedOrientation(originalOrientation);
                    }
                } catch (UserRecoverableAuthIOException e) {
                    try {
                        hideProgress();
                        syncRunning = false;
                        if (e.getIntent() != null) {
                            startActivityForResult(
                                    e.getIntent(),
                                    REQUEST_AUTHORIZATION);
                        }
                    } catch (Throwable th) {
                    } finally {
                        syncRunning = false;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                            setRequestedOrientation(originalOrientation);
                    }
                } catch (final IllegalArgumentException e) {

                    try {
                        hideProgress();
                        e.printStackTrace();
                        showEx(e);
                    } finally {
                        syncRunning = false;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                            setRequestedOrientation(originalOrientation);
                    }
                } catch (Exception e) {
                    try {
                        hideProgress();
                        e.printStackTrace();
                        showEx(e);
                    } finally {
                        syncRunning = false;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                            setRequestedOrientation(originalOrientation);
                    }
                } finally {
                    syncRunning = false;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                        setRequestedOrientation(originalOrientation);
                }
            }
        }).start();
    }

    /**
     * The root URL can be overridden with the "drive.rootUrl" system property; otherwise the
     * library default is used.
     */
    private Drive getDriveService(GoogleAccountCredential credential) {
        return new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential)
                .setRootUrl(System.getProperty("drive.rootUrl", Drive.DEFAULT_ROOT_URL))
                .build();
    }

    /**
     * Writes the local data into a sync file, uploads it as a new Drive file titled with
     * SYNC_FILE_NAME and stores the returned MD5 checksum in "md5_checksum".
     */
    private void writeNewSyncFile() throws IOException {
        showProgress(getString(R.string.writing_file));
        MyDataSource source = new MyDataSource(this);
        source.open();
        String path = source.writeFile(SYNC_FILE_NAME, MainActivity.this, mDateHelper, true);
        source.close();

        java.io.File fileContent = new java.io.File(path);
        FileContent mediaContent = new FileContent("application/binary", fileContent);
        File metadata = new File();
        metadata.setTitle(SYNC_FILE_NAME);
        metadata.setMimeType("application/binary");

        showProgress(getString(R.string.uploading_file));
        File file = mService.files().insert(metadata, mediaContent).execute();
        PrefHelper.writePref(this, "md5_checksum", file.getMd5Checksum());
        hideProgress();
        if (file != null) {
            showToast(getString(R.string.file_) + file.getOriginalFilename() + getString(R.string.saved_in_drive));
        }
    }

    /**
     * Can be called from any thread because the work is posted to the UI thread; the same dialog
     * is reused and keeps the screen on while shown.
     */
    public void showProgress(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mProgressDialog == null) {
                    mProgressDialog = new ProgressDialog(MainActivity.this);
                }
                mProgressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                mProgressDialog.setMessage(message);
                mProgressDialog.show();
            }
        });
    }

    /**
     * Also posted to the UI thread; dismissing before any dialog exists throws, and that is caught
     * here.
     */
    public void hideProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    mProgressDialog.dismiss();
                } catch (Exception e) {
                    if (e.getMessage() != null)
                        Log.e("TorteRia", e.getMessage());
                }
            }
        });
    }

    /**
     * Returns -1 when more than one sync file exists or a network error ends the sync (the caller
     * then neither creates a file nor restarts), 1 when the single file was merged and
     * re-uploaded, and 0 when none was found.
     */
    private int updateExistingSyncFile() throws IOException {
        // The query matches non-trashed files with exactly the sync title, and results are read
        // page by page.
        boolean fileFound = false;

        java.io.File fileContent;
        showProgress(getString(R.string.searching_sync_file));
        final String fileName = SYNC_FILE_NAME;
        Drive.Files.List request = mService.files().list().setQ("trashed = false and title='" + fileName + "'");
        FileList files = request.execute();
        File inputfile = null;

        // The merged file is written for the shared selected month.
        DateHelper dateHelper = mDateHelper;
        do {
            try {
                ArrayList<File> items = (ArrayList<File>) files.getItems();
                // Several files with the sync title stop the sync with a message, and none of them
                // is changed.
                if (items.size() > 1) {
                    hideProgress();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MsgBox.msg(MainActivity.this, getString(R.string.several_bbsync_bin_files));
                        }
                    });
                    return -1;
                }
                // With one match this body runs once: the remote file is read into a data source,
                // the data written back out and uploaded over the same Drive file id, and the new
                // MD5 stored.
                for (File file : items) {
                    inputfile = file;
                    MyDataSource source = new MyDataSource(this);
                    source.open();
                    showProgress(getString(R.string.downloading_file));
                    InputStream is = downloadFile(mService, file);
                    // Without the remote data the upload below would replace it with the local data alone.
                    if (is == null) throw new IOException(getString(R.string.unknown_error));
                    showProgress(getString(R.string.processing_file));
                    source.readFile(is);
                    is.close();
                    showProgress(getString(R.string.updating_file));
                    String path = source.writeFile(SYNC_FILE_NAME, MainActivity.this, dateHelper, true);
                    source.close();

                    fileContent = new java.io.File(path);
                    FileContent mediaContent = new FileContent("application/binary", fileContent);

                    showProgress(getString(R.string.uploading_file));
                    File updatedFile = mService.files().update(file.getId(), inputfile, mediaContent).execute();
                    hideProgress();

                    PrefHelper.writePref(this, "md5_checksum", updatedFile.getMd5Checksum());
                    if (updatedFile != null) {
                        fileFound = true;
                    }
                }
                // Pages are followed only while no file has been found. A hit ends the loop.
                if (!fileFound) {
                    request.setPageToken(files.getNextPageToken());
                    if (request.getPageToken() != null && request.getPageToken().length() > 0)
                        files = request.execute();
                } else {
                    request.setPageToken(null);
                }
            } catch (IOException e) {
                // A network error ends the sync with -1, so the caller writes no second sync file.
                showEx(e);
                hideProgress();
                syncRunning = false;
                return -1;
            }
        } while (request.getPageToken() != null && request.getPageToken().length() > 0);

        // Images are mirrored only after a sync file was updated.
        if (fileFound) {
            syncImages();
        }

        return fileFound ? 1 : 0;
    }

    /**
     * Reports an exception as a snackbar with the first non-empty of localized message, plain
     * message and a generic error text.
     */
    private void showEx(Exception e) {
        String loc = e.getLocalizedMessage();
        if (loc != null && loc.length() > 0)
            showToast(loc);
        else {
            String message = e.getMessage();
            if (message != null && message.length() > 0)
                showToast(message);
            else {
                showToast(getString(R.string.unknown_error));
            }
        }
    }

    /**
     * Both names end in the same snackbar helper.
     */
    public void showToast(String toast) {
        showSnack(toast);
    }

    public void showSnack(String toast) {
        Util.showSnack(this, toast, null, null);
    }

    /**
     * Posted to the UI thread, so workers can call it; the toast is centred.
     */
    public void showShortToast(final String toast) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast toast1 = Toast.makeText(MainActivity.this, toast, Toast.LENGTH_SHORT);
                toast1.setGravity(Gravity.CENTER, 0, 0);
                toast1.show();
            }
        });
    }

    /**
     * Mirrors images between the local image folder and every Drive image folder, only when
     * "sync_images" is on and Wi-Fi is connected. Uploads come first: a local file missing
     * remotely is uploaded, and one whose remote copy has another size and an older modification
     * time replaces it. Downloads follow: any remote file with no local file of the same name and
     * size is written into the folder. So a local 2000-byte a.png newer than a remote 1500-byte
     * one replaces it; if the remote is newer, the download pass overwrites the local copy. Errors
     * end the sync silently.
     */
    public void syncImages() {
        if (!PrefHelper.readPrefBool(MainActivity.this, "sync_images", false))
            return;

        final ConnectivityManager manager = (ConnectivityManager) MainActivity.this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        boolean connected = (network != null) && network.isConnected();

        if (connected) {
            java.io.File directory = new java.io.File(getLocalImagePath());
            directory.mkdirs();
            try {
                showProgress("Sync Images");
                java.io.File[] files = directory.listFiles();
                Log.d("Files", "Size: " + files.length);
                ArrayList<String> folderIds = getFolder();
                for (int i = 0; i < files.length; i++) {
                    Log.d("Files", "FileName:" + files[i].getName());
                    for (String folderId : folderIds) {
                        // Search for an existing file
                        FileList result = mService.files().list()
                                .setQ("'" + folderId + "' in parents and trashed = false and title='" + files[i].getName() + "'")
                                .execute();
                        ArrayList<File> items = (ArrayList<File>) result.getItems();
                        boolean fileExists = true;
                        if (items.size() == 0) {
                            fileExists = false;
                        } else {
                            File remoteFile = items.get(0);
                            // A remote file of the same size is treated as unchanged and left
                            // alone.
                            if (remoteFile.getFileSize() != files[i].length()) {
                                // Different file, replace if the local one is newer
                                DateTime dt = remoteFile.getModifiedDate();
                                if (dt.getValue() < files[i].lastModified()) {
                                    mService.files().delete(remoteFile.getId()).execute();
                                    fileExists = false;
                                }
                            }
                        }
                        if (!fileExists) {
                            showProgress(files[i].getName());
                            FileContent mediaContent = new FileContent("application/binary", files[i]);
                            File metadata = new File();
                            metadata.setTitle(files[i].getName());
                            metadata.setMimeType("application/binary");

                            List<ParentReference> parentReferences = new ArrayList<>();
                            // The parent reference places the uploaded image inside the folder.
                            parentReferences.add(new ParentReference().setId(folderId));
                            metadata.setParents(parentReferences);
                            File remoteFile = mService.files().insert(metadata, mediaContent).execute();
                        }
                    }
                }

                for (String folderId : folderIds) {
                    FileList result = mService.files().list()
                            .setQ("'" + folderId + "' in parents and trashed = false")
                            .execute();
                    ArrayList<File> items = (ArrayList<File>) result.getItems();
                    for (File remoteFile : items) {
                        boolean fileExists = false;
                        for (int i = 0; i < files.length; i++) {
                            java.io.File localFile = files[i];
                            // A remote file with the same name but another size does not count as
                            // present, so it is downloaded over the local one.
                            if (remoteFile.getOriginalFilename().equals(localFile.getName())) {
                                if (remoteFile.getFileSize() == localFile.length()) {
                                    fileExists = true;
                                    break;
                                }
                            }
                        }
                        if (!fileExists) {
                            java.io.File targetFile = new java.io.File(directory, remoteFile.getOriginalFilename());
                            // Names that would leave the image folder are skipped.
                            if (!isInsideDirectory(directory, targetFile)) {
                                continue;
                            }
                            showProgress(remoteFile.getOriginalFilename());
                            try (InputStream is = downloadFile(mService, remoteFile);
                                 OutputStream out = new FileOutputStream(targetFile)) {
                                // 100 KiB copy buffer.
                                byte[] buf = new byte[100 * 1024];
                                int len;
                                while ((len = is.read(buf)) != -1) {
                                    out.write(buf, 0, len);
                                }
                                out.flush();
                                out.close();
                            }
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Both paths are made canonical first, so ".." parts and symbolic links are resolved before
     * the comparison. With base /x/TorteRiaBook, the name "../a.png" resolves to /x/a.png and is
     * rejected. The added separator also rejects /x/TorteRiaBookOther/a.png and the directory
     * itself.
     */
    private static boolean isInsideDirectory(java.io.File directory, java.io.File file) throws IOException {
        String base = directory.getCanonicalPath();
        String target = file.getCanonicalPath();
        return target.startsWith(base + java.io.File.separator);
    }

    /**
     * Returns the ids of all non-trashed folders titled BB_IMAGES, creating one when none exists;
     * each folder, new or found, is shared with the same users as the sync file through
     * setPermissions.
     */
    private ArrayList<String> getFolder() throws IOException {
        FileList result = mService.files().list()
                .setQ("trashed = false and mimeType = 'application/vnd.google-apps.folder' and title='" + BB_IMAGES + "'")
                .execute();
        ArrayList<File> items = (ArrayList<File>) result.getItems();
        ArrayList<String> folderIds = new ArrayList<>();
        if (items.size() == 0) {
            File metadata = new File();
            metadata.setTitle(BB_IMAGES);
            metadata.setDescription("Images from TorteRiaBook");
            metadata.setMimeType("application/vnd.google-apps.folder");
            File folder = mService.files().insert(metadata).execute();
            String id = folder.getId();
            setPermissions(id);
            folderIds.add(id);
        } else {
            for (File remoteFile : items) {
                String id = remoteFile.getId();
                setPermissions(id);
                folderIds.add(id);
            }
        }

        return folderIds;
    }

    /**
     * Lists the permissions of the sync file; with several files the last one listed wins, and
     * with none the result is null.
     */
    ArrayList<com.google.api.services.drive.model.Permission> getPermissions() throws IOException {
        FileList result = mService.files().list().setQ("trashed = false and title='" + SYNC_FILE_NAME + "'").execute();
        ArrayList<File> items = (ArrayList<File>) result.getItems();
        ArrayList<Permission> permissions = null;
        for (File remoteFile : items) {
            PermissionList list = mService.permissions().list(remoteFile.getId()).execute();
            permissions = (ArrayList<Permission>) list.getItems();
        }

        return permissions;
    }

    /**
     * For each permission on the sync file, grants the same e-mail address writer access to
     * fileID, without notification e-mails.
     */
    void setPermissions(String fileID) throws IOException {
        ArrayList<Permission> permissions = getPermissions();

        for (Permission permission : permissions) {
            Permission domainPermission = new Permission();
            domainPermission.setValue(permission.getEmailAddress());
            domainPermission.setType("user");
            domainPermission.setRole("writer");
            mService.permissions().insert(fileID, domainPermission).setSendNotificationEmails(false).execute();
        }
    }

    /**
     * Builds a credential limited to the DRIVE_FILE scope and, when the stored account is
     * accepted, creates the Drive client and starts sync(). With no stored account, or one the
     * credential does not accept, the account chooser opens; its result stores the choice and
     * calls back into this method.
     */
    public void doSync(boolean useSyncBin) {
        mCredential = GoogleAccountCredential.usingOAuth2(
                this, Arrays.asList(DriveScopes.DRIVE_FILE));

        String account = PrefHelper.readPref(this, PREF_GOOGLE_ACCOUNT);
        if (account != null && account.length() > 0) {
            mCredential.setSelectedAccountName(account);
            if (mCredential.getSelectedAccountName() == null) {
                startActivityForResult(
                        mCredential.newChooseAccountIntent(),
                        REQUEST_ACCOUNT_PICKER);
            } else {
                mService = getDriveService(mCredential);
                sync();
            }
        } else {
            startActivityForResult(
                    mCredential.newChooseAccountIntent(),
                    REQUEST_ACCOUNT_PICKER);
        }
    }

    /**
     * Loads the banner ad with an in-house banner as fallback. Requests carry "npa" as "1" when
     * consent allows only non-personalized ads and "0" otherwise. A failed load hides the ad and
     * shows the in-house banner; a successful one sets adLoaded, and a worker thread waits 10
     * seconds before switching to the ad if it has loaded by then. The floating menu margin is
     * sized before the first draw and again after each load result.
     */
    private void setupAdView() {
        final RelativeLayout inHouseAd = (RelativeLayout) findViewById(R.id.inHouseAd);
        setupInhouseAdClickListener(inHouseAd);

        final AdView adView = (AdView) this.findViewById(R.id.adView);

        Bundle extras = new Bundle();
        if (mConsentManager.getConsentState() == ConsentManager.ConsentState.SHOW_NON_PERSONALIZED_ADS) {
            extras.putString("npa", "1");
        } else {
            extras.putString("npa", "0");
        }

        // Requests from the listed test devices receive test ads.
        AdRequest adRequest = new AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                .addTestDevice("AF363E039E47D168552A6AB115C26EA3")
                .addTestDevice("TEST_DEVICE_ID")
                .addTestDevice("98B2B55E0CEC0EF40E7437E9C6869CAA")
                .addTestDevice("E17060CC41F4962633624650A95ECBA5")
                .addTestDevice("3F346588BC6DB8FD77EE1953632A9E0C")

                .addTestDevice("A7B421F980F4B1013690DF36D54C2174")
                .addTestDevice("E68708734D476DB3049A61328E942F7C")
                .addTestDevice("64E073DBB58DDE0598DDE7B1829948F3")
                .build();

        adView.loadAd(adRequest);

        // Reset before the listener is attached, so the delayed check sees only this load.
        adLoaded = false;
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adLoaded = true;
                doHandleAdViewSize(inHouseAd, adView);
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                adView.setVisibility(View.INVISIBLE);
                inHouseAd.setVisibility(View.VISIBLE);
                doHandleAdViewSize(inHouseAd, adView);
            }
        });

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // 10000 ms wait before the check below.
                    Thread.sleep(10000);
                } catch (Exception ex) {

                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (adLoaded) {
                            inHouseAd.setVisibility(View.GONE);
                            adView.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        }).start();

        runJustBeforeBeingDrawn(adView, new Runnable() {
            @Override
            public void run() {
                doHandleAdViewSize(inHouseAd, adView);
            }
        });
    }

    /**
     * Lifts the floating action menu above the ad and the bottom bar and matches the in-house
     * banner to the ad's height. A measured height of 0 falls back to 50, and the bar counts 56 in
     * bottom-navigation mode, both through computePixel; where that doubles its argument the
     * bottom margin is 100 + 112 + 16 = 228px.
     */
    private void doHandleAdViewSize(RelativeLayout inHouseAd, AdView adView) {
        int adViewHeight = 0;
        int bottomBarHeight = 0;

        adView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        adViewHeight = adView.getMeasuredHeight();

        if (useBottomNav) {
            bottomBarHeight = Util.computePixel(this, 56);
        }

        if (adViewHeight == 0) {
            adViewHeight = Util.computePixel(this, 50);
        }
        adjustFabHeight(adViewHeight, bottomBarHeight);
        adjustInhouseAdHeight(inHouseAd, adViewHeight);
    }

    private void adjustInhouseAdHeight(RelativeLayout inHouseAd, int adViewHeight) {
        RelativeLayout.LayoutParams lpInhouseAd = (RelativeLayout.LayoutParams) inHouseAd.getLayoutParams();
        lpInhouseAd.height = adViewHeight;
        inHouseAd.setLayoutParams(lpInhouseAd);
    }

    /**
     * Runs the task once, just before the view's next draw when layout sizes are known; the
     * listener removes itself first and returns true so drawing goes ahead.
     */
    public static void runJustBeforeBeingDrawn(final View view, final Runnable runnable) {
        final ViewTreeObserver.OnPreDrawListener preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                view.getViewTreeObserver().removeOnPreDrawListener(this);
                runnable.run();
                return true;
            }
        };

        view.getViewTreeObserver().addOnPreDrawListener(preDrawListener);
    }

    /**
     * One-shot global layout variant of the same resize: it runs after the next layout pass and
     * then unregisters itself.
     */
    private void handleAdviewSize(final RelativeLayout inHouseAd, final AdView adView) {
        ViewTreeObserver vto = adView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                doHandleAdViewSize(inHouseAd, adView);

                adView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });

    }

    /**
     * Changes the margins on the menu's existing layout params object; they take effect at the
     * next layout.
     */
    private void adjustFabHeight(int adViewHeight, int bottomBarHeight) {
        FloatingActionMenu fam = (FloatingActionMenu) findViewById(R.id.fam);
        ViewGroup.MarginLayoutParams params = ((ViewGroup.MarginLayoutParams) fam.getLayoutParams());
        params.setMargins(0, 0, 0, adViewHeight + bottomBarHeight + Util.computePixel(this, 8));
    }

    /**
     * Each focus change gives the in-house banner a new gradient from white to the accent colour;
     * the orientation set last, left to right, overrides the one passed to the constructor.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        final RelativeLayout inHouseAd = (RelativeLayout) findViewById(R.id.inHouseAd);

        GradientDrawable gd = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{getResources().getColor(R.color.white), Util.getColorAccent(this)});
        gd.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        gd.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
        inHouseAd.setBackground(gd);
    }

    /**
     * A tap on the in-house banner opens its store page through an ACTION_VIEW intent.
     */
    private void setupInhouseAdClickListener(RelativeLayout inHouseAd) {
        inHouseAd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("https://play.google.com/store/apps/details?id=de.torteria.adfree"));
                startActivity(i);
            }
        });
    }

    /**
     * Runs the database migration on a worker thread if it is still needed, with a progress
     * dialog, then in every case hides the dialog, returns orientation to the sensor and restarts
     * the activity so the startup checks run again.
     */
    void migrateDb() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    MyDataSource dataSource = new MyDataSource(MainActivity.this);
                    dataSource.open();
                    if (dataSource.migrationNecessary()) {
                        showProgress("Database Update");
                        dataSource.doMigration(MainActivity.this);
                    }
                    dataSource.close();
                } finally {
                    hideProgress();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    restart();
                }
            }
        }).start();
    }

    /**
     * Reads Backup.bin from TorteRiaBook on external storage. readFileAlways loads it and the
     * future balances are recomputed without forcing. The activity restarts even after a failure,
     * which has already been shown to the user.
     */
    private void importBackup() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final java.io.File externalDir = Environment.getExternalStorageDirectory();
                    if (externalDir.canRead()) {
                        final java.io.File outDir = new java.io.File(externalDir.getAbsolutePath() + "/TorteRiaBook");
                        outDir.mkdirs();
                        final String filename = outDir.getAbsolutePath() + "/Backup.bin";

                        // A missing Backup.bin makes this throw FileNotFoundException.
                        InputStream is = new FileInputStream(filename);
                        MyDataSource source = new MyDataSource(MainActivity.this);
                        source.open();

                        showProgress("Import...");
                        source.readFileAlways(is);
                        updateFutureBalances(source, false);
                        is.close();

                        source.close();
                    }
                } catch (Exception ex) {
                    showEx(ex);
                } finally {
                    hideProgress();
                    restart();
                }
            }
        }).start();
    }

    /**
     * Recalculates the automatic future balances from the data source's start date; force is
     * passed through unchanged.
     */
    private void updateFutureBalances(MyDataSource source, boolean force) {
        DateHelper dateHelper = new DateHelper(this);
        MyDataSource.updateFutureBalances(this, source.getStartDateForAutoBalance(), force);
    }

    /**
     * Writes Backup.bin into the app's folder on external storage on a worker thread, but only
     * when at least one category has an entry; an empty database produces no file and no message.
     * The resulting path is shown, and any error appears as a snackbar.
     */
    private void exportBackup() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final java.io.File externalDir = Environment.getExternalStorageDirectory();
                    if (externalDir.canRead()) {
                        final java.io.File outDir = new java.io.File(externalDir.getAbsolutePath() + "/TorteRiaBook");
                        outDir.mkdirs();

                        showProgress("Export...");
                        MyDataSource source = new MyDataSource(MainActivity.this);
                        source.open();

                        DateHelper dateHelper = new DateHelper(MainActivity.this);
                        ArrayList<Category> categories = source.getAllCategories(dateHelper.getFirstOfMonthWithoutOffset());

                        boolean empty = true;
                        for (Category category : categories) {
                            ArrayList<Entry> entries = source.getAllEntriesForCategory(category.getUuid());
                            if (entries.size() > 0) {
                                empty = false;
                                break;
                            }
                        }

                        if (!empty) {
                            String path = source.writeFile(outDir.getAbsolutePath() + "/Backup.bin", MainActivity.this, mDateHelper, false);
                            showToast("Data sucessfully exported to " + path);
                        }

                        source.close();
                    }
                } catch (Exception ex) {
                    showEx(ex);
                } finally {
                    hideProgress();
                }
            }
        }).start();
    }

    /**
     * Signs out first and clears the cached profile so the sign-in intent offers account selection
     * again; the result arrives in onActivityResult under REQ_CODE_SIGN_IN.
     */
    private void signInToGoogle() {
        try {
            if (mGoogleSignInClient != null) {
                mGoogleSignInClient.signOut();

                mAccountMail = null;
                mAccountName = null;
                mAccountImage = null;


                startActivityForResult(mGoogleSignInClient.getSignInIntent(), REQ_CODE_SIGN_IN);
            }
        } catch (Exception ex) {
            showSnack(ex.getMessage());
        }
    }

    /**
     * True before Marshmallow, where permissions are granted at install; otherwise true only when
     * account access and both storage permissions are granted.
     */
    private boolean checkPermissions() {
        if (!Util.isMarshmallow())
            return true;

        boolean ret = false;
        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS);
        if (result == PackageManager.PERMISSION_GRANTED) {
            result = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
            if (result == PackageManager.PERMISSION_GRANTED) {
                result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (result == PackageManager.PERMISSION_GRANTED) {
                    ret = true;
                }
            }
        }

        return ret;
    }

    /**
     * Requests only when something is missing; the answer arrives in onRequestPermissionsResult.
     */
    private void requestPermissions() {
        if (checkPermissions())
            return;

        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.GET_ACCOUNTS, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_GET_ALL);
    }

    /**
     * Same rule as checkPermissions with only the two storage permissions.
     */
    private boolean checkStoragePermission() {
        if (!Util.isMarshmallow())
            return true;

        boolean ret = false;
        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        if (result == PackageManager.PERMISSION_GRANTED) {
            result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (result == PackageManager.PERMISSION_GRANTED) {
                ret = true;
            }
        }

        return ret;
    }

    private void requestStoragePermissions() {
        if (checkStoragePermission())
            return;

        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_GET_STORAGE);

    }

    /**
     * Only the first result is checked: account access for the full set, which then starts
     * sign-in, and write storage for the storage request, which restarts so the startup backup
     * check runs again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_GET_ALL:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        signInToGoogle();
                    } else {
                        showToast(getString(R.string.perm_denied));
                    }
                }
                break;
            case PERMISSIONS_REQUEST_GET_STORAGE:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        restart();
                    } else {
                        showToast(getString(R.string.perm_denied));
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Shows the rating prompt when due, checks Play services and, when an account is already
     * signed in, refreshes the cached profile in the background; errors are printed.
     */
    @Override
    protected void onStart() {
        try {
            RateThisApp.onStart(this);
            RateThisApp.showRateDialogIfNeeded(this);
            super.onStart();
            checkPlayServices();
            GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);

            if (account != null) {
                handleSignInAccount(account);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Fills the drawer header once, after the navigation view's first layout; the listener removes
     * itself.
     */
    private void setupDrawerHeader() {
        mNavigationView = (NavigationView) mDrawerLayout.findViewById(R.id.nav_view);

        mNavigationView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                mNavigationView.removeOnLayoutChangeListener(this);
                setupDrawerNavigationView();
            }
        });
    }

    /**
     * Passing the resources lets the drawable use the display density.
     */
    private void setBackgroundV16Plus(View header, Bitmap image) {
        header.setBackground(new BitmapDrawable(getResources(), image));
    }

    private void setBackgroundV16Minus(View header, Bitmap image) {
        header.setBackgroundDrawable(new BitmapDrawable(image));
    }

    /**
     * Shows name and e-mail, taken from the cache or preferences with fallback strings, and the
     * cached or saved profile photo; tapping the header checks permissions, signs in and closes
     * the drawer. Errors are ignored.
     */
    private void setupDrawerNavigationView() {
        try {
            TextView tv = (TextView) mNavigationView.findViewById(R.id.name);
            TextView tvMail = (TextView) mNavigationView.findViewById(R.id.mail);

            if (mAccountName == null)
                mAccountName = PrefHelper.readPref(MainActivity.this, PREF_GOOGLE_ACCOUNT_NAME, getResources().getString(R.string.no_account));
            if (mAccountMail == null)
                mAccountMail = PrefHelper.readPref(MainActivity.this, PREF_GOOGLE_ACCOUNT, getResources().getString(R.string.sel_account));

            tv.setText(mAccountName);
            tvMail.setText(mAccountMail);

            if (mAccountImage == null)
                mAccountImage = Util.loadBitmap(MainActivity.this, PROFILE_PHOTO);

            if (mAccountImage != null) {
                ImageView imageView = (ImageView) mNavigationView.findViewById(R.id.imageProfile);
                imageView.setImageBitmap(mAccountImage);

            }

            // Sign In
            View header = mNavigationView.findViewById(R.id.layoutDrawerHeader);
            mNavigationView.findViewById(R.id.layoutDrawerHeader).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!checkPermissions()) {
                        requestPermissions();
                    } else {
                        signInToGoogle();
                    }
                    mDrawerLayout.closeDrawers();
                }
            });
        } catch (Exception e) {

        }
    }

    /**
     * Turns off the first help hint and opens the category editor; the refresh request code
     * reloads data on return.
     */
    void makeCategory() {
        PrefHelper.writePref(this, "pref_show_help_1", false);
        Intent intent = new Intent(MainActivity.this, EditCategoryActivity.class);
        startActivityForResult(intent, REQ_CODE_REFRESH);
    }

    /**
     * Opens the entry editor, as a transfer when asked, after Util.showAd has run; the same task
     * is given for both callbacks and posts to the UI thread, so it works whichever thread calls
     * it.
     */
    void makeEntry(boolean doTransfer) {
        final Intent myIntent = new Intent(MainActivity.this,
                EntryActivity.class);
        // The month start without offset is passed as the editor's date.
        myIntent.putExtra("Date", mDateHelper.getStartOfMonthWithoutOffset());
        if (doTransfer)
            myIntent.putExtra("MakeTransfer", true);

        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                PrefHelper.writePref(MainActivity.this, "pref_show_help_2", false);
                                startActivityForResult(myIntent, REQ_CODE_REFRESH);
                            } catch (Exception ex) {

                            }
                        }
                    });
                } catch (Exception ex) {

                }
            }
        };

        Util.showAd(this, r, r);
    }

    /**
     * Clears the static handle, saves the current page, pauses the ad and closes the shared data
     * source; errors are ignored so super.onPause still runs.
     */
    @Override
    public void onPause() {
        try {
            theMainActivity = null;
            if (!useBottomNav) {
                PrefHelper.writePref(MainActivity.this, PREF_CURRENT_VIEWPAGE, mViewPager.getCurrentItem());
            } else {
                PrefHelper.writePref(MainActivity.this, PREF_CURRENT_PAGE, bottomNavigationView.getSelectedItemId());
            }
            AdView ad = (AdView) findViewById(R.id.adView);
            if (ad != null)
                ad.pause();

            mDataSource.close();
        } catch (Exception e) {
        }
        super.onPause();
    }

    /**
     * Reapplies the theme, resumes the ad, reopens the shared data source and restores the saved
     * page. In tab mode the floating menu follows the page listener's rule and is hidden on report
     * pages; in bottom-navigation mode selecting the saved item runs the bar's listener, which
     * switches to the matching fragment.
     */
    @Override
    public void onResume() {
        theMainActivity = MainActivity.this;

        ThemeSetter.setTheme(MainActivity.this);

        super.onResume();
        AdView ad = (AdView) findViewById(R.id.adView);
        if (ad != null)
            ad.resume();
        try {
            int resultCode = GooglePlayServicesUtil
                    .isGooglePlayServicesAvailable(getApplicationContext());

            if (resultCode != ConnectionResult.SUCCESS) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this, 1);
            }

            mDataSource.open();

            if (!useBottomNav) {
                int pos = PrefHelper.readPrefInt(MainActivity.this, PREF_CURRENT_VIEWPAGE, 0);
                // Only a differing position is applied, so an unchanged pager is left alone.
                if (mViewPager.getCurrentItem() != pos) {
                    mViewPager.setCurrentItem(pos);
                    if (pos > 2) {
                        Util.makeFloatingActionMenuInvisible(MainActivity.this);
                    } else {
                        Util.makeFloatingActionMenuVisible(MainActivity.this);
                    }
                }
            } else {
                int selectedItemId = PrefHelper.readPrefInt(MainActivity.this, PREF_CURRENT_PAGE, 0);
                bottomNavigationView.setSelectedItemId(selectedItemId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks both alarm receivers to set up their alarms on each onCreate.
     */
    public void setupAlarm() {
        AlarmReceiver2.setupAlarm(MainActivity.this);
        AlarmReceiver.setupAlarm(MainActivity.this);
    }

    /**
     * Jumps to the entry list, opens the search pane and preselects the chip of the named account;
     * errors are printed.
     */
    public void searchAccountEntries(String name) {
        try {
            if (!useBottomNav) {
                mViewPager.setCurrentItem(0);
            } else {
                bottomNavigationView.setSelectedItemId(R.id.menu_payments);
            }

            showSearchPane();
            selectAccountChip(name);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void transferBalance() {
    }

    /**
     * Pager adapter backed by two parallel lists, so addFragment adds a fragment and its title
     * together to keep their indexes aligned; every item is reported as changed when the data set
     * changes.
     */
    static class Adapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragments = new ArrayList<>();
        private final List<String> mFragmentTitles = new ArrayList<>();

        public Adapter(FragmentManager fm) {
            super(fm);
        }

        public void addFragment(Fragment fragment, String title) {
            mFragments.add(fragment);
            mFragmentTitles.add(title);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitles.get(position);
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }
}
