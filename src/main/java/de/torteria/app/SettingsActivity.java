/*
 * Hosts the settings screen: a settings fragment fills the content area, and the options menu
 * offers wiping all data, restoring deleted categories and a debug summary. Each menu action opens
 * its own MyDataSource and closes it when done. Restoring a category clears its deleted flag and
 * also undeletes every entry that points to it, stamping them with the current time as their
 * change time.
 */
package de.torteria.app;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Date;

public class SettingsActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so the activity's views are created with it.
        ThemeSetter.setThemeWithActionbar(this);
        super.onCreate(savedInstanceState);

        // The fragment replaces android.R.id.content, the activity's root content area, so no
        // layout file is inflated.
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new SettingsFragment())
                .commit();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.menu_settings);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_settings, menu);

        return true;
    }

    /**
     * Relaunches this activity with its own intent; the zero transitions around finish and the
     * no-animation flag suppress both the closing and the opening animation.
     */
    public void refresh() {
        // restart this activity without animation
        Intent intent = getIntent();
        overridePendingTransition(0, 0);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        finish();
        overridePendingTransition(0, 0);
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.delete_everything: {
                MsgBox.ask(this, getString(R.string.question_delete_everything),
                        getString(android.R.string.ok), getString(android.R.string.cancel),
                        new Runnable() {
                            @Override
                            public void run() {
                                MyDataSource datasource;
                                datasource = new MyDataSource(SettingsActivity.this);

                                datasource.open();
                                datasource.deleteEverything();
                                // finish only schedules the end of the activity, so closing the
                                // data source after it still happens inside this Runnable.
                                MainActivity.setShowFragments(false);
                                finish();
                                datasource.close();

                            }
                        }, null);
            }

            break;

            case R.id.recover_category: {

                MyDataSource datasource;
                datasource = new MyDataSource(this);

                try {
                    datasource.open();
                    final ArrayList<Category> deletedCategories = datasource.getDeletedCategories();

                    // Shows one toast per deleted category name before the dialog opens; with
                    // several categories the toasts queue one after another.
                    for (int i = 0; i < deletedCategories.size(); i++)
                        Util.showToast(this, deletedCategories.get(i).getCategory());


                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    Util.setDialogTitle(builder, getString(R.string.recover_category), this);
                    ArrayList<String> categoryNames = new ArrayList<String>();
                    for (Category c : deletedCategories) {
                        categoryNames.add(c.getCategory());
                    }

                    final ListView myDialogList = new ListView(SettingsActivity.this);

                    myDialogList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, android.R.id.text1, categoryNames));
                    builder.setView(myDialogList);

                    // The dialog is created before the listener is set so the listener can dismiss
                    // it.
                    final Dialog myDialog = builder.create();

                    // The listener reopens this data source because the outer finally closes it as
                    // soon as show() returns, long before any item is clicked.
                    final MyDataSource finalDatasource = datasource;
                    myDialogList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View viewClicked, int position, long id) {

                            Date date = null;
                            try {
                                date = new Date();
                                finalDatasource.open();

                                // position indexes deletedCategories directly, which works because
                                // categoryNames was built from that list in the same order.
                                Category cat = deletedCategories.get(position);
                                cat.setDeleted(false);
                                finalDatasource.updateCategory(cat, false);

                                ContentValues values = new ContentValues();
                                values.put(MySQLiteHelper.COLUMN_ENTRY_DELETED, 0);
                                values.put(MySQLiteHelper.COLUMN_ENTRY_CHANGED, date.getTime());
                                // Undeletes every entry of this category, including ones deleted
                                // on their own earlier; changed gets the current time in
                                // milliseconds.
                                finalDatasource.update(MySQLiteHelper.TABLE_ENTRIES, values, MySQLiteHelper.COLUMN_ENTRY_CATEGORY_UUID + " = ?", new String[]{cat.getUuid()});

                                // Reached only when every step succeeded; after an exception the
                                // dialog stays open.
                                myDialog.dismiss();

                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                finalDatasource.close();
                            }
                        }
                    });
                    myDialog.show();

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    datasource.close();
                }

            }
            break;
            case R.id.test_rest_interface: {
                testRestInterface();
                break;
            }
            case R.id.debug_info: {
                MyDataSource datasource;
                datasource = new MyDataSource(this);

                datasource.open();
                Toast.makeText(SettingsActivity.this, datasource.createDebugString(), Toast.LENGTH_LONG).show();
                datasource.close();
                break;
            }
            case android.R.id.home: {
                finish();
                break;
            }
            default: {
            }

        }
        // Returning true for every item, including unknown ids, marks each menu selection as
        // handled here.
        return true;
    }


    void testRestInterface() {
    }
}
