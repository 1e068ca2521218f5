/*
 * Turns a flat list of EntryListItem rows into a RecyclerView with four kinds of row, chosen by
 * each row's itemType: separators, month headers, a search header with sort and layout-toggle
 * buttons, and entry rows. onCreateViewHolder inflates a layout for the view type, and
 * onBindViewHolder hands each holder to the bindHolder overload for that type. When swiping is
 * allowed, entry rows have swipe actions that close through the ItemTouchHelperExtension, so
 * setItemTouchHelperExtension must be called before any action is clicked. When swiping is off,
 * rows use an overflow popup menu instead. Both paths go through EntryPopupMenuHandler and then
 * the refresh runnable.
 */
package de.torteria.app;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.os.Vibrator;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.loopeer.itemtouchhelperextension.Extension;
import com.loopeer.itemtouchhelperextension.ItemTouchHelperExtension;

import java.util.ArrayList;

class EntryListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * These view type codes mirror the ones in EntryListItem, because getItemViewType and
     * onBindViewHolder read them straight from each row's itemType, so the two sets must stay
     * equal.
     */
    public static final int SEPARATOR = 0;
    public static final int ITEM = 1;
    public static final int HEADER = 2;
    public static final int HEADER2 = 3;

    /**
     * The caller's list is kept by reference and never changed here, so a caller that edits it
     * must notify the adapter itself.
     */
    private final ArrayList<EntryListItem> listItems;
    private final Context context;
    private final DateHelper mDateHelper;
    /**
     * This flag is static, so it is shared by every adapter instance; once it is set after a hint
     * animation starts, later binds skip the hint.
     */
    static boolean hintShown = false;
    /**
     * This runs after a swipe action or popup menu item has changed an entry; popup callbacks post
     * it to the UI thread first.
     */
    private final Runnable refreshRunnable;
    /**
     * It stays null until setItemTouchHelperExtension is called, yet the swipe action listeners
     * dereference it on every click.
     */
    private ItemTouchHelperExtension mItemTouchHelperExtension;
    /**
     * It blocks a second overflow popup while one is open, and is cleared by an item click or by
     * dismissing the popup.
     */
    private boolean contextMenuActive = false;
    private int mBackground = 0;
    private final TypedValue mTypedValue = new TypedValue();
    private int mColumns = 1;
    private boolean mCategoryList = false;
    /**
     * When true, entry rows use the grid layouts instead of the list layouts.
     */
    private boolean mPortraitPhone = false;
    /**
     * True gives swipe action rows; false gives layouts with an overflow menu button.
     */
    boolean mAllowSwipe = true;

    public int getColumns() {
        return mColumns;
    }

    public void setColumns(int cols) {
        mColumns = cols;
    }

    public EntryListAdapter(Context context, ArrayList<EntryListItem> listItems, DateHelper dateHelper, boolean categoryList, Runnable refreshRunnable, boolean portraitPhone, boolean allowSwipe) {
        super();
        this.context = context;
        this.mDateHelper = dateHelper;
        mCategoryList = categoryList;
        this.listItems = listItems;
        this.refreshRunnable = refreshRunnable;
        this.mPortraitPhone = portraitPhone;
        this.mAllowSwipe = allowSwipe;
    }

    public void setItemTouchHelperExtension(ItemTouchHelperExtension itemTouchHelperExtension) {
        mItemTouchHelperExtension = itemTouchHelperExtension;
    }

    /**
     * Positions serve as ids, so a row's id changes whenever rows before it are inserted or
     * removed.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Returns the row's Entry, which stays null for rows whose entry was never set, such as
     * headers built with the defaults.
     */
    public Object getItem(int position) {
        return listItems.get(position).entry;
    }

    public int getCount() {
        return listItems.size();
    }

    @Override
    public int getItemCount() {
        return listItems.size();
    }

    public int getViewTypeCount() {
        return 5;
    }

    @Override
    public int getItemViewType(int position) {
        return listItems.get(position).itemType;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        switch (viewType) {
            case ITEM: {
                int layout;
                // With swiping off, the "with_menu" layouts are used. For example, allowSwipe
                // false and portraitPhone true gives entry_grid_item_with_menu.
                if (!mAllowSwipe)
                    layout = mPortraitPhone ? R.layout.entry_grid_item_with_menu : R.layout.entry_list_item_with_menu;
                else
                    layout = mPortraitPhone ? R.layout.entry_grid_item : R.layout.entry_list_item;
                view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
                return new EntryViewHolder(view);
            }
            case SEPARATOR: {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.separator, parent, false);
                return new ViewHolderSeparator(view);
            }
            case HEADER: {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.header, parent, false);
                return new ViewHolderHeader(view);
            }
            case HEADER2: {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_header, parent, false);
                return new ViewHolderHeader2(view);
            }
        }
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Casting by the row's own itemType matches the type getItemViewType reported, so the
        // holder class built in onCreateViewHolder agrees with the cast.
        EntryListItem li = listItems.get(position);
        switch (li.itemType) {
            case SEPARATOR:
                bindHolder((ViewHolderSeparator) holder, position);
                break;
            case ITEM:
                bindHolder((EntryViewHolder) holder, position);
                break;
            case HEADER:
                bindHolder((ViewHolderHeader) holder, position);
                break;
            case HEADER2:
                bindHolder((ViewHolderHeader2) holder, position);
                break;
        }
    }

    /**
     * Fills a separator with the row's name and its preformatted amount string.
     */
    private void bindHolder(ViewHolderSeparator holder, int position) {
        EntryListItem li = listItems.get(position);
        holder.mTextView.setText(li.name);
        holder.mTextViewTotal.setText(li.amount);
    }

    /**
     * The header background is tinted per row from headerColor, on top of the month, total and
     * budget texts.
     */
    private void bindHolder(ViewHolderHeader holder, int position) {
        EntryListItem li = listItems.get(position);
        holder.mTextViewBudget.setText(li.txtBudget);
        holder.mTextViewMonth.setText(li.txtMonth);
        holder.mTextViewTotal.setText(li.txtTotal);
        holder.mView.setBackgroundColor(li.headerColor);
    }

    /**
     * Both buttons call back into MainActivity, so the context passed to the constructor must be a
     * MainActivity here.
     */
    private void bindHolder(ViewHolderHeader2 holder, int position) {
        EntryListItem li = listItems.get(position);
        holder.mTextViewTotal.setText(li.txtTotal);
        holder.mTextViewTotalLabel.setText(li.txtTotalLabel);
        holder.imageButtonSort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) context).sortList();
            }
        });
        holder.imageButtonToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) context).toggleView();
            }
        });
        int columns = ((MainActivity) context).getNumColumns(true);

        // With one column the module icon is shown; with more columns, the headline icon.
        boolean isSingleColumn = (columns == 1);
        int iconId = R.drawable.ic_outline_view_module_24px;
        if (!isSingleColumn)
            iconId = R.drawable.ic_outline_view_headline_24px;
        holder.imageButtonToggle.setImageResource(iconId);

    }

    private void bindHolder(EntryViewHolder holder, int position) {
        // The holder keeps the current row, and the click listeners read holder.li when clicked,
        // so a recycled holder acts on the row it was last bound to.
        holder.li = listItems.get(position);
        // A TextView must be selected before marquee ellipsizing will scroll its text.
        holder.textName.setSelected(true);
        holder.textName.setText(holder.li.name);
        holder.textAmount.setText(holder.li.amount);
        // In category lists the amount keeps the layout's own text color.
        if (!mCategoryList)
            holder.textAmount.setTextColor(holder.li.amountTextColor);
        holder.textAccount.setText(holder.li.account);
        holder.textCategory.setText(holder.li.category);
        // INVISIBLE rather than GONE keeps the icon's space, so rows stay aligned.
        if (holder.li.isRecurring) {
            holder.iconImage.setVisibility(View.VISIBLE);
        } else {
            holder.iconImage.setVisibility(View.INVISIBLE);
        }
        // Holders are reused, so both image views are set on every bind: the photo replaces the
        // letter drawable whenever the row has a bitmap.
        if (holder.li.image != null) {
            holder.circleImage.setVisibility(View.INVISIBLE);
            holder.photoImage.setVisibility(View.VISIBLE);
            holder.photoImage.setImageBitmap(holder.li.image);
        } else {
            holder.photoImage.setVisibility(View.INVISIBLE);
            holder.circleImage.setVisibility(View.VISIBLE);
            holder.circleImage.setImageDrawable(holder.li.textDrawable);
        }

        if (mAllowSwipe) {
            showSwipeHint(holder, position);
            // Each swipe action passes the same menu id that the popup uses to the handler, then
            // closes the opened swipe row.
            holder.mActionViewDelete
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            EntryPopupMenuHandler.handleEntry(
                                    R.id.menu_delete,
                                    holder.li.entry, context,
                                    mDateHelper, refreshRunnable);
                            mItemTouchHelperExtension.closeOpened();
                        }
                    });

            holder.mActionViewEdit
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            EntryPopupMenuHandler.handleEntry(R.id.menu_edit, holder.li.entry, context,
                                    mDateHelper, refreshRunnable);
                            mItemTouchHelperExtension.closeOpened();
                        }
                    });

            holder.mActionViewClone
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            EntryPopupMenuHandler.handleEntry(R.id.menu_clone, holder.li.entry, context,
                                    mDateHelper, refreshRunnable);
                            mItemTouchHelperExtension.closeOpened();
                        }
                    });
            holder.mActionViewMove
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            EntryPopupMenuHandler.handleEntry(R.id.menu_move, holder.li.entry, context,
                                    mDateHelper, refreshRunnable);
                            mItemTouchHelperExtension.closeOpened();
                        }
                    });
            // Visibility is set in both branches because a recycled holder may still hold hidden
            // actions from a transfer row.
            if (holder.li.isTransfer) {
                holder.mActionViewClone.setVisibility(View.INVISIBLE);
                holder.mActionViewMove.setVisibility(View.INVISIBLE);
            } else {
                holder.mActionViewClone.setVisibility(View.VISIBLE);
                holder.mActionViewMove.setVisibility(View.VISIBLE);
            }
        }
        holder.position = position;

        // Listen for clicks on the overflow menu
        if (!mAllowSwipe)
            holder.overFlowImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Ignores taps while a popup from this adapter is already showing.
                    if (contextMenuActive)
                        return;

                    contextMenuActive = true;
                    Vibrator vibrator = ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE));
                    // Vibrates for 25 milliseconds as touch feedback before the menu opens.
                    vibrator.vibrate(25);
                    // Create and show popup menu
                    PopupMenu popup = new PopupMenu(context, holder.overFlowImage);
                    // Transfer rows get their own menu resource; all other entries get the regular
                    // entry menu.
                    if (!holder.li.isTransfer)
                        popup.getMenuInflater().inflate(R.menu.entry_list_menu, popup.getMenu());
                    else
                        popup.getMenuInflater().inflate(R.menu.transfer_list_menu, popup.getMenu());
                    final Activity activity = (Activity) context;
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // The refresh is posted through runOnUiThread, so refreshRunnable runs
                            // on the UI thread whichever thread invokes this callback.
                            EntryPopupMenuHandler.handlePopupMenu(item, holder.li.entry, context, mDateHelper, new Runnable() {
                                @Override
                                public void run() {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            refreshRunnable.run();
                                        }
                                    });
                                }
                            });
                            contextMenuActive = false;
                            return true;
                        }
                    });
                    popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
                        @Override
                        public void onDismiss(PopupMenu menu) {
                            contextMenuActive = false;
                        }
                    });
                    popup.show();
                }
            });
        // Tapping the row body opens the entry editor with the row's entry and category; the two
        // false flags are passed unchanged to editEntry.
        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EntryPopupMenuHandler.editEntry(holder.li.entry, holder.li.cat,
                        mDateHelper, context, false, false);
            }
        });

    }

    /**
     * Plays a one-time nudge showing that the row can be swiped. It runs only if no hint has
     * played yet, the "pref_show_swipe_hint" preference is on (default true), and the row is at
     * adapter position 2.
     */
    private void showSwipeHint(EntryViewHolder holder, int position) {
        if (hintShown)
            return;
        if (!PrefHelper.readPrefBool(context, "pref_show_swipe_hint", true))
            return;
        if (position != 2)
            return;
        // The background thread only waits 500 ms before posting the animation, which gives the
        // row time to be laid out so the action container has a width.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                ((Activity) context).runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            // For an action container 300 px wide, d is 150: the content slides to
                            // 150 over 0–500 ms, to -150 over 500–1500 ms, then back to 0 over
                            // 1500–2000 ms. With width 0 the row does not move.
                            float d = holder.getActionWidth() / 2f;
                            ObjectAnimator animator = ObjectAnimator.ofFloat(holder.mContentView, "translationX", d);
                            animator.setDuration(500);
                            animator.start();

                            animator = ObjectAnimator.ofFloat(holder.mContentView, "translationX", -d);
                            // All three animators start at once; the start delays of 500 and 1500
                            // ms chain them one after another.
                            animator.setStartDelay(500);
                            animator.setDuration(1000);
                            animator.start();

                            animator = ObjectAnimator.ofFloat(holder.mContentView, "translationX", 0);
                            animator.setStartDelay(1500);
                            animator.setDuration(500);
                            animator.start();
                            hintShown = true;
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });

            }
        }).start();
    }

    /**
     * Holds the name and total views of a separator row; toString adds the name for debugging.
     */
    public static class ViewHolderSeparator extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mTextView;
        public final TextView mTextViewTotal;

        public ViewHolderSeparator(View view) {
            super(view);
            mView = view;
            mTextView = view.findViewById(R.id.textViewName);
            mTextViewTotal = view.findViewById(R.id.textViewTotal);
        }

        @NonNull
        @Override
        public String toString() {
            return super.toString() + " '" + mTextView.getText();
        }
    }

    /**
     * Holds the month, total and budget views of a header row, plus the root view that bindHolder
     * tints.
     */
    public static class ViewHolderHeader extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mTextViewMonth;
        public final TextView mTextViewTotal;
        public final TextView mTextViewBudget;

        public ViewHolderHeader(View view) {
            super(view);
            mView = view;
            mTextViewMonth = view.findViewById(R.id.textViewMonth);
            mTextViewTotal = view.findViewById(R.id.textViewTotal);
            mTextViewBudget = view.findViewById(R.id.textViewBudget);
        }

        @NonNull
        @Override
        public String toString() {
            return super.toString() + " '" + mTextViewMonth.getText();
        }
    }

    /**
     * Holds the total, its label and the sort and toggle buttons of the search header row.
     */
    public static class ViewHolderHeader2 extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mTextViewTotalLabel;
        public final TextView mTextViewTotal;
        public final ImageButton imageButtonSort;
        public final ImageButton imageButtonToggle;

        public ViewHolderHeader2(View view) {
            super(view);
            mView = view;
            mTextViewTotalLabel = view.findViewById(R.id.textViewTotalLabel);
            mTextViewTotal = view.findViewById(R.id.textViewTotal);
            imageButtonSort = view.findViewById(R.id.sort);
            imageButtonToggle = view.findViewById(R.id.toggle_view);
        }

        @NonNull
        @Override
        public String toString() {
            return super.toString() + " '" + mTextViewTotal.getText();
        }
    }

    /**
     * Implementing Extension lets the swipe helper ask getActionWidth how far to open the row.
     */
    public class EntryViewHolder extends RecyclerView.ViewHolder implements Extension {
        public EntryListItem li;
        public TextView textName;
        public TextView textAmount;
        public TextView textAccount;
        public TextView textCategory;
        public View itemLayout;
        public ImageView circleImage;
        public ImageView iconImage;
        public ImageView overFlowImage;
        public int position;
        public CircularImageView photoImage;
        View mContentView;
        View mActionContainer;
        View mActionViewDelete;
        View mActionViewClone;
        View mActionViewEdit;
        View mActionViewMove;

        @Override
        public float getActionWidth() {
            // Returns 0 when the inflated layout has no action container.
            return mActionContainer != null ? mActionContainer.getWidth() : 0;
        }


        public EntryViewHolder(View view) {
            super(view);
            textName = view.findViewById(R.id.textViewName);
            textAmount = view.findViewById(R.id.textViewSum);
            textAccount = view.findViewById(R.id.textViewAccount);
            textCategory = view.findViewById(R.id.textViewCategory);
            itemLayout = view.findViewById(R.id.itemLayout);
            circleImage = view.findViewById(R.id.categoryImage);
            iconImage = view.findViewById(R.id.recurring);
            overFlowImage = view.findViewById(R.id.buttonMenu);
            photoImage = view.findViewById(R.id.photoImage);
            // The content view is the same itemLayout that is tapped to edit, and it is what the
            // swipe hint animates.
            mContentView = view.findViewById(R.id.itemLayout);
            mActionContainer = view.findViewById(R.id.view_list_repo_action_container);
            mActionViewDelete = itemView.findViewById(R.id.view_list_repo_action_delete);
            mActionViewClone = itemView.findViewById(R.id.view_list_repo_action_clone);
            mActionViewEdit = itemView.findViewById(R.id.view_list_repo_action_edit);
            mActionViewMove = itemView.findViewById(R.id.view_list_repo_action_move);
        }
    }
}
