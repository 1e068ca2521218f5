/*
 * Turns a category action id, taken from a popup menu item or a swipe button, into one step:
 * opening the category, starting a new entry for it, opening its editor, or asking before deleting
 * it. Each path starts activities through startActivityForResult on the given context, so the
 * context must be an Activity. The delete path also casts it to MainActivity.
 */
package de.torteria.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;

public class CategoryPopupMenuHandler {

    /**
     * Menu item ids are the same action ids handleCategory switches on.
     */
    static void handlePopupMenu(MenuItem item, Category cat, Context context, DateHelper helper, View view) {
        handleCategory(item.getItemId(), cat, context, helper, view);
    }

    /**
     * Ids other than the four handled here fall to default and are ignored.
     */
    static void handleCategory(int action, Category cat, Context context, DateHelper helper, View view) {


        switch (action) {
            // All started activities use request code REQ_CODE_REFRESH, so results arrive under a
            // single code.
            case R.id.menu_open: {
                Intent intent = new Intent(context, CategoryActivity.class);
                intent.putExtra("categoryUuid", cat.getUuid());
                // Date carries the helper's month start, the same extra that
                // ViewHolderItem.editCategory sends.
                intent.putExtra("Date", helper.getStartOfMonthWithoutOffset());
                ((Activity) context).startActivityForResult(intent, MainActivity.REQ_CODE_REFRESH);
                break;
            }

            case R.id.menu_new: {
                Intent intent = new Intent(context, EntryActivity.class);
                intent.putExtra("categoryUuid", cat.getUuid());
                // Besides the uuid, the new-entry screen gets the category's name under
                // categoryName.
                intent.putExtra("categoryName", cat.getCategory());
                ((Activity) context).startActivityForResult(intent, MainActivity.REQ_CODE_REFRESH);
                break;
            }
            case R.id.menu_edit: {
                editCategory(cat, context, view, helper);
                break;
            }
            case R.id.menu_delete:
                // The Runnable handed to MsgBox.ask deletes the category. The data source is
                // opened before the try and closed in finally, so it is released even if the
                // deletion or the restart throws. Such an error is only printed.
                MsgBox.ask(context, context.getString(R.string.delete_cat), context.getString(R.string.delete), context.getString(R.string.cancel), new Runnable() {

                    @Override
                    public void run() {
                        MyDataSource dataSource = new MyDataSource(context);
                        dataSource.open();
                        try {
                            dataSource.deleteCategory(cat);
                            Util.getInstance().setAccountModified(true, context);
                            ((MainActivity) context).restart();
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            dataSource.close();
                        }


                    }
                }, null);
                break;
            default:
                break;
        }
    }

    static void editCategory(Category category, Context context, View v, DateHelper helper) {
        Intent intent = new Intent(context, EditCategoryActivity.class);
        intent.putExtra("categoryUuid", category.getUuid());
        intent.putExtra("Date", helper.getStartOfMonthWithoutOffset());
        ((Activity) context).startActivityForResult(intent, MainActivity.REQ_CODE_REFRESH);


    }
}
