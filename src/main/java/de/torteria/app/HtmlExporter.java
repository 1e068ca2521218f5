/*
 * Builds an HTML report of the current month and sends it to other apps. export runs everything on
 * a new thread: readRaw loads template fragments from raw resources, and replaceString fills their
 * #placeholders with HTML-escaped values. The pieces are concatenated into income categories,
 * expense categories and transfers. The page is written to Html_Export/Data.html under the app's
 * files directory, exposed through a FileProvider content URI, and sent with ACTION_SEND after
 * read and write permission is granted to each matching app. Exceptions in the export close the
 * data source and are reported through Util.showEx.
 */
package de.torteria.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Exports the entries of the current month as an HTML file and shares it.
 *
 */
public class HtmlExporter {

    /**
     * Opened at the start of the export and closed before the file is written.
     */
    private final MyDataSource mDataSource;
    private final DateHelper mDateHelper;
    private final Context mContext;

    /**
     * @param dataSource Holds some information about the categories and entries
     * @param dateHelper Holds some information about the date
     * @param context Context used for resources and sharing
     */
    public HtmlExporter(MyDataSource dataSource, DateHelper dateHelper, Context context) {
        mDataSource = dataSource;
        mDateHelper = dateHelper;
        mContext = context;
    }

    /**
     * @param str The template text
     * @param find A placeholder like "#variable"
     * @param replacement Some text used to replace the placeholder, HTML-escaped first
     * @return The formatted string
     */
    String replaceString(String str, String find, String replacement) {
        // Html.escapeHtml exists only from Jelly Bean on, so older versions fall back to
        // TextUtils.htmlEncode; either way a name such as "A&B" becomes "A&amp;B" and cannot break
        // the markup.
        replacement = android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? Html.escapeHtml(replacement) : TextUtils.htmlEncode(replacement);
        // String.replace substitutes every occurrence of find, not just the first.
        return str.replace(find, replacement);
    }

    /**
     * Starts a new Thread which will write a HTML String
     */
    public void export() {

        // Start lengthy operation in a background thread
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    String html = readRaw(R.raw.export_header);
                    // Applied to the page header alone, before any category markup is appended.
                    html = replaceString(html,"#month", mDateHelper.getMonthYearString());

                    html += "<h1>";
                    html += mContext.getString(R.string.inc);
                    html += "</h1>";

                    mDataSource.open();

                    // Categories are loaded once for the first of the month and reused for the
                    // balance, income and expense sections.
                    ArrayList<Category> categories = mDataSource.getAllCategories(mDateHelper.getFirstOfMonthWithoutOffset());
                    AccountMap accMap = new AccountMap(mDataSource);
                    PersonMap personMap = new PersonMap(mDataSource);
                    NumberFormat nf = Util.getCurrencyFormat(mContext);
                    DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());

                    // for balance of categories
                    Saldo saldo = new Saldo();
                    // The month's totals come from Saldo and fill the header's overall, booked,
                    // income and expense placeholders.
                    saldo.computeSaldo(mDataSource, mDateHelper, categories);
                    html = replaceString(html, "#overall_total", nf.format(saldo.getSaldoMonth()));
                    html = replaceString(html,"#booked", nf.format(saldo.getSaldoToday()));
                    html = replaceString(html,"#income", nf.format(saldo.getIncomeMonth()));
                    html = replaceString(html,"#expense", nf.format(saldo.getExpenseMonth()));

                    for(Category cat : categories) {
                        // Categories with isExpense 0 form the income section; the same loop runs
                        // again below for the value 1.
                        if(cat.getIsExpense() == 0) {
                            String header = readRaw(R.raw.export_header_cat);

                            header = replaceString(header,"#budget", nf.format(cat.getBudget()));
                            header = replaceString(header,"#category", cat.getCategory());

                            html += header;

                            ArrayList<Entry> entries = mDataSource.getThisMonthsEntriesForCategory(cat.getUuid(), mDateHelper);
                            Collections.sort(entries, new SortList(mDateHelper, SortList.SORT_STYLE_DATE_FIRSTFIRST));

                            double total = 0;
                            for(Entry entry : entries) {

                                // The template is re-read for every entry, so each copy starts
                                // with unfilled placeholders.
                                String entryStr = readRaw(R.raw.export_entry);
                                entryStr = replaceString(entryStr,"#name", entry.getName());
                                entryStr = replaceString(entryStr,"#value", nf.format(entry.getValue()));
                                entryStr = replaceString(entryStr,"#date", df.format(entry.getDateInCurrentMonth()));
                                // Person and account names come from maps built once before the
                                // loops, not from a data source query per entry.
                                entryStr = replaceString(entryStr,"#person", personMap.get(entry.getPersonUuid()).getName());
                                entryStr = replaceString(entryStr,"#account", accMap.get(entry.getAccountUuid()).getName());
                                entryStr = replaceString(entryStr,"#note", entry.getNote());
                                html += entryStr;

                                // Raw double values are summed and formatted once; entries of 10.0
                                // and 5.5 give a total formatted from 15.5.
                                total += entry.getValue();
                            }

                            // Runs on the whole document, so any #total still left in html is
                            // filled with this category's sum; earlier headers are already filled,
                            // which leaves the header just appended.
                            html = replaceString(html,"#total", nf.format(total));
                            html += readRaw(R.raw.export_end_cat);
                        }
                    }

                    html += "<h1>";
                    html += mContext.getString(R.string.exp);
                    html += "</h1>";

                    for(Category cat : categories) {
                        // Expense section, built the same way as the income loop above.
                        if(cat.getIsExpense() == 1) {
                            String header = readRaw(R.raw.export_header_cat);

                            header = replaceString(header,"#budget", nf.format(cat.getBudget()));
                            header = replaceString(header,"#category", cat.getCategory());

                            html += header;

                            ArrayList<Entry> entries = mDataSource.getThisMonthsEntriesForCategory(cat.getUuid(), mDateHelper);
                            Collections.sort(entries, new SortList(mDateHelper, SortList.SORT_STYLE_DATE_FIRSTFIRST));

                            double total = 0;
                            for(Entry entry : entries) {

                                String entryStr = readRaw(R.raw.export_entry);
                                entryStr = replaceString(entryStr,"#name", entry.getName());
                                entryStr = replaceString(entryStr,"#value", nf.format(entry.getValue()));
                                entryStr = replaceString(entryStr,"#date", df.format(entry.getDateInCurrentMonth()));
                                entryStr = replaceString(entryStr,"#person", personMap.get(entry.getPersonUuid()).getName());
                                entryStr = replaceString(entryStr,"#account", accMap.get(entry.getAccountUuid()).getName());
                                entryStr = replaceString(entryStr,"#note", entry.getNote());
                                html += entryStr;

                                total += entry.getValue();
                            }

                            html = replaceString(html,"#total", nf.format(total));
                            html += readRaw(R.raw.export_end_cat);
                        }
                    }

                    html += "<h1>";
                    html += mContext.getString(R.string.transfer);
                    html += "</h1>";

                    String header = readRaw(R.raw.export_header_cat);

                    // Transfers have no budget or category total, so both placeholders are emptied
                    // on the header itself.
                    header = replaceString(header,"#budget", "");
                    header = replaceString(header,"#total", "");
                    header = replaceString(header,"#category", mContext.getString(R.string.transfer));

                    html += header;

                    // Every entry of the month is scanned, and only those flagged as transfers are
                    // listed, regardless of category.
                    ArrayList<Entry> entries = mDataSource.getThisMonthsEntries(mDateHelper);
                    for(Entry entry : entries) {

                        if(entry.getIsTransfer() == 1) {
                            String entryStr = readRaw(R.raw.export_entry);
                            entryStr = replaceString(entryStr,"#name", entry.getName());
                            entryStr = replaceString(entryStr,"#value", nf.format(entry.getValue()));
                            entryStr = replaceString(entryStr,"#date", df.format(entry.getDateInCurrentMonth()));
                            entryStr = replaceString(entryStr,"#person", personMap.get(entry.getPersonUuid()).getName());
                            // Shows source and target account, for example "Cash -> Bank";
                            // replaceString escapes the arrow to "-&gt;", which displays as "->".
                            entryStr = replaceString(entryStr,"#account", accMap.get(entry.getAccountUuid()).getName() + " -> "
                                    + accMap.get(entry.getAccountUuid2()).getName());
                            entryStr = replaceString(entryStr,"#note", entry.getNote());
                            html += entryStr;
                        }
                    }

                    html += readRaw(R.raw.export_end);

                    // Closed before the slow file and share steps; the outer catch closes it as
                    // well on failure.
                    mDataSource.close();

                    // Write file
                    File rootFile = mContext.getFilesDir();
                    File file = new File("");
                    // The file is written only when the files directory is writable.
                    if(rootFile.canWrite()) {
                        file = new File(rootFile.getAbsolutePath() + "/Html_Export");
                        file.mkdirs();
                        file = new File(file + "/Data.html");

                        // Actually write file to disk
                        try {
                            // OutputStreamWriter without a charset argument encodes with the
                            // platform default charset.
                            Writer out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file)));
                            try {
                                out.write(html);
                            } finally {
                                out.close();
                            }
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            // Not-found and other I/O errors are rethrown to the outer catch,
                            // which reports them; an unsupported encoding is only printed.
                            throw e;
                        } catch (IOException e) {
                            e.printStackTrace();
                            throw e;
                        }
                    }

                    // Grant URI permission:
                    Uri contentUri = FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".file.provider", file);

                    try {
                        // Create Open File Intent:
                        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                        // Extra Stuff
                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "HTML Export");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, "HTML Export");
                        // The Output
                        shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                        // MIME-Type
                        shareIntent.setType("text/html");

                        // Each app that can handle the send intent gets read and write access to
                        // the URI, since a receiver cannot open the app's private file without it.
                        List<ResolveInfo> resInfoList = mContext.getPackageManager().queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
                        for (ResolveInfo resolveInfo : resInfoList) {
                            String packageName = resolveInfo.activityInfo.packageName;
                            Log.d("CSV Export", "Granting permission to - " + packageName);
                            mContext.grantUriPermission(packageName, contentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        }
                        mContext.startActivity(shareIntent);
                    } catch (Exception e) {
                        Util.showEx(mContext, e);
                    }

                } catch (Exception e) {
                    mDataSource.close();
                    Util.showEx(mContext, e);
                }
            }
        }).start();

    }

    /**
     * Reads a raw resource line by line, trims each line and joins the lines with no separator, so
     * "  <tr>" and "  <td>#name</td>" become "<tr><td>#name</td>". Returns null if reading fails.
     */
    protected String readRaw(int id) {
        try {
            String result = new String();
            InputStream inputStream = mContext.getResources().openRawResource(id);
            BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
            String line = null;
            while ((line = in.readLine()) != null) {
                result += line.trim();
            }
            in.close();
            return result;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }



}
