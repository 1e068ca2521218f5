/*
 * Carries out the actions on an entry's popup menu: edit, clone, move to another category and
 * delete. handleEntry picks the action from the menu item id. Edit and clone build an intent in
 * editEntry and open the entry screen through Util.showAd. Move shows a list of categories, and
 * delete asks for confirmation before removing anything; for a recurring entry it also asks
 * whether to remove the series from this occurrence on or only this occurrence. Each method that
 * touches the database creates its own MyDataSource, closes it in a finally block and prints
 * exceptions instead of passing them on.
 */
package de.torteria.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class EntryPopupMenuHandler {

	/**
	 * Builds the intent for the entry screen. It opens EntryActivity when cloning or
	 * updateRecurringEntry is set and DetailsActivity otherwise, and it always carries the entry's
	 * category, uuid and occurrence date in the current month. The context is cast to Activity
	 * outside any try block at the showAd call, so callers must pass an Activity.
	 */
	public static void editEntry(final Entry entry, Category category, DateHelper dateHelper, final Context context, boolean cloning, boolean updateRecurringEntry)
    {
		final Intent myIntent;
		
		if (cloning || updateRecurringEntry) {
			myIntent= new Intent(context, EntryActivity.class);
		} else {
			myIntent= new Intent(context, DetailsActivity.class);      			
		}
        
        myIntent.putExtra("categoryUuid", entry.getCategoryUuid());
        
        
        // A null category leaves out the categoryName extra instead of failing.
        if (category != null) {
        	myIntent.putExtra("categoryName", category.getCategory());
        } 

        myIntent.putExtra("entryUuid", entry.getUuid());
        myIntent.putExtra("entryDateInThisMonth", entry.getDateInCurrentMonth().getTime());
        
        myIntent.putExtra("Date", dateHelper.getStartOfMonthWithoutOffset());
        

        // For a clone, the Date extra set just above is replaced with the month start from a new
        // DateHelper built from the context rather than from the one passed in. The entry's fields
        // are added as extras so the new entry is filled from them.
        if (cloning) {
        	myIntent.putExtra("clone", true);
            myIntent.putExtra("Date", new DateHelper(context).getStartOfMonthWithoutOffset());
            myIntent.putExtra("endDate", entry.getEndDate());
            myIntent.putExtra("interval", entry.getInterval());
            myIntent.putExtra("name", entry.getName());
            myIntent.putExtra("recurring", entry.isRecurring());
            myIntent.putExtra("personUuid", entry.getPersonUuid());
            myIntent.putExtra("accountUuid", entry.getAccountUuid());
            myIntent.putExtra("fatherUuid", entry.getFatherUuid());
            myIntent.putExtra("value", entry.getValue());
            myIntent.putExtra("intervalType", entry.getIntervalType());
            myIntent.putExtra("note", entry.getNote());
            
        }

        // Both runnables start the same intent, so the entry screen opens the same way whichever
        // one is run. The request code REQ_CODE_REFRESH must match the caller's result handling.
        Runnable showEntry = new Runnable() 
    	{
    		public void run() 
    		{
    			try {

	    			((Activity)context).runOnUiThread(new Runnable()   	       		
	        		{
		    				    // The start is posted to the UI thread, so it works from whatever
		    				    // thread showAd runs the runnable on.
		    				    @SuppressWarnings("deprecation")
								public void run()
				    				    {
		    						try {
		    			   	       		((Activity)context).startActivityForResult(myIntent, MainActivity.REQ_CODE_REFRESH);
		    						} catch (Exception ex) {
		    							// dont care
		    						}
				    				    }
				    });
    			} catch (Exception ex) {
    				// dont care
    			}
    		}
    	};
		Runnable showEntryFallback = new Runnable() 
    	{
    		public void run() 
    		{
    			try {

	    			((Activity)context).runOnUiThread(new Runnable()   	       		
	        		{
		    				    @SuppressWarnings("deprecation")
								public void run()
				    				    {
		    						try {
		    			   	       		((Activity)context).startActivityForResult(myIntent, MainActivity.REQ_CODE_REFRESH);
		    						} catch (Exception ex) {
		    							// dont care
		    						}
				    				    }
				    });
    			} catch (Exception ex) {
    				// dont care
    			}
    		}
    	};
    	
    	Util.showAd((Activity)context, showEntry, showEntryFallback);
    }

	/**
	 * Shows a dialog listing the current month's categories. Picking one gives the entry that
	 * category's uuid, saves it, refreshes the caller, marks the account as modified and shows the
	 * new category name in a toast.
	 */
	public static void move(final Entry ent, final Context context, final Runnable runnableRefresh)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		
	    Util.setDialogTitle(builder, context.getString(R.string.move_to), context);
	    
	    final DateHelper dateHelper = new DateHelper(context);
	    final MyDataSource dataSource = new MyDataSource(context);
	    
        final Dialog dialog;

        	try {
        		dataSource.open();
        		
        		final ArrayList<Category> cats = dataSource.getAllCategories(dateHelper.getFirstOfMonthWithoutOffset());
        		// catsStrings is built in the same order as cats, so a list position indexes both
        		// lists.
        		ArrayList<String> catsStrings = new ArrayList<String>();
        		for (Category c:cats) {
        			catsStrings.add(c.getCategory());
        		}
        		
        		ListView view = new ListView(context);
        		view.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, android.R.id.text1, catsStrings));

        	    builder.setView(view); 
        		
        		dialog = builder.create();
        		
        		view.setOnItemClickListener(new AdapterView.OnItemClickListener()
        		{
        			
        			@Override
        			public void onItemClick(AdapterView<?> parent, View itemView, int position,
        					long id) {
        				try {
        					// The data source is opened again here because the finally block below
        					// closed it as soon as the dialog was shown, before any click.
        					dataSource.open();
        					ent.setCategoryUuid(cats.get(position).getUuid());
		        			dataSource.updateEntry(ent, false);
		        			dialog.dismiss();
		        			runnableRefresh.run();
		        			Util.getInstance().setAccountModified(true, context);
		        			Toast.makeText(context, context.getString(R.string.entry_moved_to)+cats.get(position).getCategory(), Toast.LENGTH_LONG).show();
        				} catch (Exception ex) {
        					ex.printStackTrace();
        				} finally {
        					dataSource.close();
        				}
        			}
        		});
				dialog.show();		
        		
			} catch (Exception e) {
				e.printStackTrace();
			} finally	{
				dataSource.close();
			}
	}
	
	/**
	 * Passes only the menu item's id on to handleEntry, which does all the work.
	 */
	public static void handlePopupMenu(MenuItem item, Entry ent, Context context, DateHelper dateHelper, Runnable runnableRefresh)
	{
		EntryPopupMenuHandler.handleEntry(item.getItemId(), ent, context, dateHelper, runnableRefresh);
	}
	
	/**
	 * The data source opened here serves only the category lookups for edit and clone. Move and
	 * the delete callbacks run later, from dialogs, after the finally block has closed it, so they
	 * open their own.
	 */
	public static void handleEntry(int itemId, final Entry ent, final Context context, final DateHelper dateHelper, final Runnable runnableRefresh)
	{
		
		final MyDataSource dataSource = new MyDataSource(context);
		
		
		
		try
		{
			dataSource.open();
				
		
		switch (itemId) {
		case R.id.menu_edit:
		        	Category category = dataSource.getCategory(ent.getCategoryUuid(), dateHelper.getFirstOfMonthWithoutOffset());
		        	editEntry(ent, category, dateHelper, context, false, true);

			break;
		case R.id.menu_clone:
        	Category cloneCategory = dataSource.getCategory(ent.getCategoryUuid(), dateHelper.getFirstOfMonthWithoutOffset());
        	// The copy's uuid is cleared, so the entryUuid extra that editEntry sends is null
        	// instead of the original's uuid.
        	Entry newEnt = new Entry(ent);
        	newEnt.setUuid(null);
        	EntryPopupMenuHandler.editEntry(newEnt, cloneCategory, dateHelper, context, true, false);
        	if (runnableRefresh != null) {
        		runnableRefresh.run();
        	}
			break;
		case R.id.menu_move:
			move(ent, context, runnableRefresh);
			break;
		case R.id.menu_delete:
	        // Nothing is deleted until the user confirms. A recurring entry then goes on to the
	        // second question in deleteRecurringEntry.
	        MsgBox.ask(context, context.getString(R.string.delete_entry), context.getString(R.string.delete), context.getString(R.string.cancel), new Runnable() {
				public void run() {
					if (ent.isRecurring()) {
						EntryPopupMenuHandler.deleteRecurringEntry(context, ent, dateHelper, runnableRefresh);
					} else {
						EntryPopupMenuHandler.deleteSingleEntry(context, ent, dateHelper, runnableRefresh);
					}
            			Util.getInstance().setAccountModified(true, context);
            	    	}}, null);
			
			break;
		default:
			break;
		}
		
		} catch (Exception e) {
			e.printStackTrace();
		} finally	{
			dataSource.close();
		}
	}	
	/**
	 * Removes a non-recurring entry and recomputes balances from its date onward. The date is read
	 * before the delete call, while the entry is still whole.
	 */
	private static void deleteSingleEntry(Context context, Entry entry, DateHelper dateHelper, Runnable runnableRefresh)
	{
		MyDataSource dataSource = new MyDataSource(context);
		try
		{
			Date originalDate = entry.getDate();
			dataSource.open();
			dataSource.deleteEntry(entry);
			
			MyDataSource.updateFutureBalances(context, originalDate, true);
			
			runnableRefresh.run();
				
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			dataSource.close();
		}	
	}
	/**
	 * Asks whether to delete this and future occurrences (deleteSeries) or only this one
	 * (deleteSingle). Both compare the selected occurrence with the series start, after both dates
	 * pass through DateHelper.setToLastMinute, to decide between deleting the whole entry and
	 * cutting its end date.
	 */
	private static void deleteRecurringEntry(final Context context, final Entry ent, final DateHelper dateHelper, final Runnable runnableRefresh)
	{
        Runnable deleteSeries = new Runnable() {
			public void run() {
				

				// futureStart is the selected occurrence and startDate the first occurrence of the
				// series. They are equal only when the first occurrence was chosen.
				Date futureStart = DateHelper.setToLastMinute(ent.getDateInCurrentMonth());
				Date startDate = DateHelper.setToLastMinute(ent.getDate());
				
				MyDataSource dataSource = new MyDataSource(context);

				try {
					dataSource.open();
					
					if (futureStart.getTime() == startDate.getTime())
					{
						// selected occurrence is the first one of the series. Simply delete entry.
						dataSource.deleteEntry(ent);
					}
					else
					{
						// end the series before the selected occurrence
						
						Calendar calEndDate = Calendar.getInstance();
						calEndDate.setTime(ent.getDateInCurrentMonth());

						// if its monthly shift to month before, or if its weekly, shift to week before
						if (ent.getIntervalType() == 0)
						{
							// intervalType 0 steps back one month and any other value steps back
							// one week, whatever the entry's interval is. For example, picking the
							// Mar 15 occurrence of a monthly series gives an end date of Feb 15.
							calEndDate.add(Calendar.MONTH, -1);	
						} else {
							calEndDate.add(Calendar.WEEK_OF_YEAR, -1);	
						}
						
						ent.setEndDate(calEndDate.getTime());	

						dataSource.updateEntry(ent, false);
					}

					// Balances are recomputed from the selected occurrence, the first date whose
					// amounts changed.
					MyDataSource.updateFutureBalances(context, futureStart, true);
					
					runnableRefresh.run();
					
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					dataSource.close();
				}
			}
        };

        Runnable deleteSingle = new Runnable() {
        	public void run()
        	{
				MyDataSource dataSource = new MyDataSource(context);
				try {
					

					dataSource.open();
					// first is a fresh copy from the database. It becomes the remainder of the
					// series after the skipped occurrence, keeping the stored end date and
					// interval.
					Entry first = dataSource.getEntry(ent.getUuid());
					
					Date futureStart = DateHelper.setToLastMinute(ent.getDateInCurrentMonth());
					Date startDate = DateHelper.setToLastMinute(ent.getDate());
					Date oldEndDate = DateHelper.setToLastMinute(ent.getEndDate());
					
					// Example: a monthly series with interval 1 runs Jan 15 to Jun 15, and Mar 15
					// is selected. Mar 15 is before Jun 15, so the new start is Apr 15. Apr 15 is
					// not after Jun 15, so a new entry Apr 15 to Jun 15 is created. The original
					// is then cut to end Feb 15, which leaves only Mar 15 missing.
					if (futureStart.getTime() < oldEndDate.getTime()) {
						// continue the series with a new entry starting one interval after the selected occurrence
						Calendar calNewStart = Calendar.getInstance();
						calNewStart.setTime(ent.getDateInCurrentMonth());
						
						if (ent.getIntervalType() == 0)
						{
							calNewStart.add(Calendar.MONTH, first.getInterval());	
						} else {
							calNewStart.add(Calendar.WEEK_OF_YEAR, first.getInterval());	
						}
						
						first.setDate(calNewStart.getTime());	
						first.setUuid(null);
						// When the next occurrence would fall after the old end date, the selected
						// occurrence was the last one, and no continuation is created.
						if (calNewStart.getTimeInMillis() <= oldEndDate.getTime())
							dataSource.createEntry(first);
					}
					
					if (futureStart.getTime() == startDate.getTime())
					{
						// selected occurrence is the first one of the series. Simply delete entry.
						dataSource.deleteEntry(ent);
					}
					else
					{
						// end the original series before the selected occurrence
						
						Calendar calEndDate = Calendar.getInstance();
						calEndDate.setTime(ent.getDateInCurrentMonth());

						// if its monthly shift to month before, or if its weekly, shift to week before
						if (ent.getIntervalType() == 0)
						{
							calEndDate.add(Calendar.MONTH, -1);	
						} else {
							calEndDate.add(Calendar.WEEK_OF_YEAR, -1);	
						}
						
						ent.setEndDate(calEndDate.getTime());	

						dataSource.updateEntry(ent, false);
					}
					MyDataSource.updateFutureBalances(context, futureStart, true);

					runnableRefresh.run();
					
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					dataSource.close();
				}
        	}
        };    			
        


        // The positive button deletes this and future occurrences and the negative button deletes
        // only this one. Both runnables refresh the caller when they finish.
        MsgBox.ask(context, context.getString(R.string.delete_series), context.getString(R.string.this_and_future), context.getString(R.string.delete_only_this), deleteSeries, deleteSingle);
        	
			
		}
}
