/*
 * Feeds a RecyclerView from a list of CategoryListItem rows, drawing each row as a separator, a
 * header or a category item according to its itemType. onCreateViewHolder picks the item layout
 * from two constructor flags: portrait phone chooses a grid tile over a list row, and allowSwipe
 * chooses swipe action buttons over an overflow popup. onBindViewHolder copies the row's
 * preformatted fields into the matching holder. Tapping an item opens the category through
 * ViewHolderItem.editCategory. The swipe buttons and popup entries pass an action id and the row's
 * category to CategoryPopupMenuHandler. The swipe path needs setItemTouchHelperExtension before
 * any button is tapped, and the popup path runs the save-state callback before each action.
 */
package de.torteria.app;

import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.loopeer.itemtouchhelperextension.Extension;
import com.loopeer.itemtouchhelperextension.ItemTouchHelperExtension;

import java.util.ArrayList;

class CategoryListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type codes. getItemViewType returns CategoryListItem.itemType unchanged, so these must
     * keep the same values as the constants in CategoryListItem.
     */
    public final static int SEPARATOR = 0;
    public final static int ITEM = 1;
    public final static int HEADER = 2;

    private final Context context;
    private final DateHelper mDateHelper;
    private ItemTouchHelperCallbackCategories mItemTouchHelperCallbackCategories;
    private ItemTouchHelperExtension mItemTouchHelperExtension;
    /**
     * Records which item layout onCreateViewHolder last inflated: true for list layouts with
     * separate label views, false for grid layouts. bindHolder reads it to choose how sum and
     * budget text are laid out. The layout depends only on constructor flags, so every item holder
     * shares one value.
     */
    private boolean mListItemLayout = true;

    private Runnable runnableSaveState;
    /**
     * Set while an overflow popup is open so taps on any overflow button are ignored. It is
     * cleared when a menu entry is chosen or the popup is dismissed.
     */
    private boolean contextMenuActive = false;

    private ArrayList<CategoryListItem> listItems;
    private final TypedValue mTypedValue = new TypedValue();
    private boolean mUseLargeTiles = false;
    private int mColumns = 1;
    private boolean mPortraitPhone = false;
    /**
     * True gives items swipe action buttons; false gives them an overflow button that opens a
     * popup menu instead.
     */
    boolean mAllowSwipe = true;
    public CategoryListAdapter(Context context, ArrayList<CategoryListItem> listItems, DateHelper dateHelper, boolean portraitPhone, boolean allowSwipe, int mColumns, Runnable runnableSaveState) {
        this.context = context;
        this.mDateHelper = dateHelper;
        this.listItems = listItems;
        this.mColumns = mColumns;
        this.runnableSaveState = runnableSaveState;
        mPortraitPhone = portraitPhone;
        mAllowSwipe = allowSwipe;
    }

    public void setItemTouchHelperCallbackCategories(ItemTouchHelperCallbackCategories mItemTouchHelperCallbackCategories) {
        this.mItemTouchHelperCallbackCategories = mItemTouchHelperCallbackCategories;
    }

    public void setItemTouchHelperExtension(ItemTouchHelperExtension mItemTouchHelperExtension) {
        this.mItemTouchHelperExtension = mItemTouchHelperExtension;
    }

    /**
     * Replaces the backing list without notifying the RecyclerView, so callers must issue a notify
     * call afterwards for the change to show.
     */
    public void setListItems(ArrayList<CategoryListItem> listItems){
        this.listItems = listItems;
    }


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

        @Override
        public String toString() {
            return super.toString() + " '" + mTextView.getText();
        }
    }

    public static class ViewHolderHeader extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mTextView1;
        public final TextView mTextView2;
        public final TextView mTextView3;
        public final TextView mTextView4;

        public ViewHolderHeader(View view) {
            super(view);
            mView = view;
            mTextView1 = view.findViewById(R.id.textViewHeader1);
            mTextView2 = view.findViewById(R.id.textViewHeader2);
            mTextView3 = view.findViewById(R.id.textViewHeader3);
            mTextView4 = view.findViewById(R.id.textViewHeader4);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mTextView1.getText();
        }
    }

    /**
     * Holds a category row and implements the swipe library's Extension, so the row can slide
     * aside to expose the delete, new and edit buttons.
     */
    public static class ViewHolderItem extends RecyclerView.ViewHolder implements Extension {
        public TextView textName;
        public TextView textSum;
        public TextView textBudget;
        public TextView textTotalLabel;
        public TextView textBudgetLabel;
        public TextView textType;
        public ProgressBar progressBar;
        public View itemLayout;
        public ImageView circleImage;
        public ImageView overFlowImage;
        /**
         * Set on each bind, so click handlers created earlier act on whatever row this recycled
         * holder currently shows.
         */
        public CategoryListItem boundListItem;
        public final View mView;
        public int position;

        View mActionContainer;
        View mActionViewDelete;
        View mActionViewNew;
        View mActionViewEdit;

        /**
         * Width of the action container, which the swipe helper uses as the distance the row may
         * slide open.
         */
        public float getActionWidth() {
            return mActionContainer.getWidth();
        }


        /**
         * The view's context must be a MainActivity, or the cast fails; request code
         * REQ_CODE_REFRESH is the same one CategoryPopupMenuHandler uses.
         */
        public void editCategory(View v){
            MainActivity activity = (MainActivity) v.getContext();
            Intent intent = new Intent(activity, CategoryActivity.class);
            intent.putExtra("Date",activity.getDateHelper().getStartOfMonthWithoutOffset());
            intent.putExtra("categoryUuid", boundListItem.category.getUuid());
            activity.startActivityForResult(intent, MainActivity.REQ_CODE_REFRESH);
        }


        public ViewHolderItem(View view) {
            super(view);
            mView = view;

            textName = (TextView) view.findViewById(R.id.textViewName);
            textSum = (TextView) view.findViewById(R.id.textViewSum);
            textBudget = (TextView) view.findViewById(R.id.textViewBudget);
            textTotalLabel = (TextView) view.findViewById(R.id.textViewTotalLabel);
            textBudgetLabel = (TextView) view.findViewById(R.id.textViewBudgetLabel);
            progressBar = (ProgressBar) view.findViewById(R.id.progressBar1);
            itemLayout = view.findViewById(R.id.itemLayout);
            circleImage = (ImageView) view.findViewById(R.id.circle);
            overFlowImage = (ImageView) view.findViewById(R.id.buttonMenu);

            mActionContainer
                    = view.findViewById(R.id.view_list_repo_action_container);
            // itemView is the same view that was passed to super, so these lookups search the same
            // tree as the ones above.
            mActionViewDelete = itemView.findViewById(R.id.view_list_repo_action_delete);
            mActionViewNew = itemView.findViewById(R.id.view_list_repo_action_new);
            mActionViewEdit = itemView.findViewById(R.id.view_list_repo_action_edit);
        }
    }


    @Override
    public int getItemCount() {
        return listItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Returns the row's stored type directly. Any value other than SEPARATOR, ITEM or HEADER
        // makes onCreateViewHolder return null.
        return listItems.get(position).itemType;
    }

    /**
     * Separator and header rows keep CategoryListItem's default null category, so this returns
     * null at those positions.
     */
    public Category getItem(int position) {
        return listItems.get(position).category;
    }



    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        switch (viewType) {
            case ITEM:
                View view = null;

                // Layout choice: swipe off on a portrait phone gives the grid tile with menu, and
                // swipe off elsewhere gives the list row with menu. Swipe on gives the plain grid
                // tile on a portrait phone and the plain list row elsewhere.
                int layoutID = -1;
                if (!mAllowSwipe) {
                    if (mPortraitPhone) {
                        layoutID = R.layout.category_grid_item_with_menu;
                        mListItemLayout = false;
                    } else {
                        layoutID = R.layout.category_list_item_with_menu;
                        mListItemLayout = true;
                    }
                } else {
                    if (mPortraitPhone) {
                        layoutID = R.layout.category_grid_item;
                        mListItemLayout = false;
                    } else {
                        layoutID = R.layout.category_list_item;
                        mListItemLayout = true;
                    }
                }
                // Inflating with attachToRoot false lets RecyclerView add the view itself while
                // the parent's layout params still apply.
                view = LayoutInflater.from(parent.getContext()).inflate(layoutID, parent, false);
                return new ViewHolderItem(view);
            // The view variable declared under ITEM stays in scope for the whole switch and is
            // reused here.
            case SEPARATOR:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.separator, parent, false);
                return new ViewHolderSeparator(view);
            case HEADER:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.main_header, parent, false);
                return new ViewHolderHeader(view);
            default:
                break;
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

        // Each cast matches the holder onCreateViewHolder built for the same itemType. A row whose
        // type changes without a notify call would meet a holder of the wrong class.
        CategoryListItem listItem = listItems.get(position);
        if (listItem.itemType == SEPARATOR) {
            bindHolder((ViewHolderSeparator) viewHolder, position);
        } else if (listItem.itemType == ITEM) {
            bindHolder((ViewHolderItem) viewHolder, position);
        } else if (listItem.itemType == HEADER) {
            bindHolder((ViewHolderHeader) viewHolder, position);
        }
    }

    private void bindHolder(ViewHolderSeparator viewHolder, int position) {
        CategoryListItem listItem = listItems.get(position);
        viewHolder.mTextView.setText(listItem.name);
        viewHolder.mTextViewTotal.setText(listItem.sum);

    }

    private void bindHolder(ViewHolderHeader viewHolder, int position) {
        CategoryListItem listItem = listItems.get(position);
        viewHolder.mTextView1.setText(listItem.header1);
        viewHolder.mTextView2.setText(listItem.header2);
        viewHolder.mTextView3.setText(listItem.header3);
        viewHolder.mTextView4.setText(listItem.header4);


    }

    private void bindHolder(final ViewHolderItem viewHolder, int position) {

        final CategoryListItem listItem = listItems.get(position);
        // A TextView runs marquee ellipsizing only while selected, so this lets long names scroll
        // when the layout uses marquee.
        viewHolder.textName.setSelected(true);
        viewHolder.textName.setText(listItem.name);
        viewHolder.textSum.setTextColor(listItem.sumTextColor);
        // List rows have their own label views, while grid tiles fold each label into its value.
        // For example, totalLabel "Total" and sum "12.50" become "Total: 12.50".
        if (mListItemLayout) {
            viewHolder.textTotalLabel.setText(listItem.totalLabel);
            viewHolder.textBudgetLabel.setVisibility(listItem.visibilityBudget);
            viewHolder.textSum.setText(listItem.sum);
            viewHolder.textBudget.setText(listItem.budget);
        } else {
            viewHolder.textSum.setText(listItem.totalLabel + ": " + listItem.sum);
            viewHolder.textBudget.setText(listItem.budgetLabel + ": " + listItem.budget);
        }
        // One visibility value shows or hides the progress bar and the budget text together.
        viewHolder.progressBar.setVisibility(listItem.visibilityBudget);
        viewHolder.textBudget.setVisibility(listItem.visibilityBudget);
        // Max is set before progress because ProgressBar clamps progress to the current max. If
        // the order were reversed, a recycled bar with max 50 would cut a new progress of 80 down
        // to 50.
        viewHolder.progressBar.setMax(listItem.progressMax);
        // ProgressBar skips setProgress calls that repeat its current value. Resetting to 0 first
        // makes the next call a real change whenever the new progress is nonzero.
        viewHolder.progressBar.setProgress(0);
        viewHolder.progressBar.setProgress(listItem.progress);
        viewHolder.boundListItem = listItem;
        final ImageView overFlowImage = viewHolder.overFlowImage;
        viewHolder.position = position;
        viewHolder.circleImage.setImageDrawable(listItem.textDrawable);

        // Both itemLayout and the root mView open the category on tap, so the whole row acts as
        // one touch target.
        viewHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewHolder.editCategory(v);
            }
        });
        // Swipe action buttons get listeners only in swipe mode. Each carries the action id that
        // CategoryPopupMenuHandler.handleCategory switches on.
        if (mAllowSwipe){
            viewHolder.mActionViewDelete.setOnClickListener(createHandler(viewHolder,R.id.menu_delete));
            viewHolder.mActionViewNew.setOnClickListener(createHandler(viewHolder,R.id.menu_new));
            viewHolder.mActionViewEdit.setOnClickListener(createHandler(viewHolder,R.id.menu_edit));
        }

        if (!mAllowSwipe) {
            viewHolder.overFlowImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // While a popup is open, a repeated tap does nothing, so only one popup can
                    // exist at a time.
                    if (!contextMenuActive) {
                        contextMenuActive = true;
                        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                        vibrator.vibrate(25);
                        // The popup is anchored to this row's overflow button and filled from
                        // main_list_menu, whose item ids are passed on as action ids.
                        PopupMenu contextMenu = new PopupMenu(context, overFlowImage);
                        MenuInflater inflater = contextMenu.getMenuInflater();
                        inflater.inflate(R.menu.main_list_menu, contextMenu.getMenu());
                        contextMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                // The save callback runs first because the handler may start
                                // another activity, or delete the category and restart
                                // MainActivity.
                                runnableSaveState.run();
                                CategoryPopupMenuHandler.handlePopupMenu(item, listItem.category, context, mDateHelper, v);
                                contextMenuActive = false;
                                return true;
                            }
                        });
                        // Dismissing without a choice also clears the flag; without this, every
                        // later overflow tap would be ignored.
                        contextMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {

                            @Override
                            public void onDismiss(PopupMenu menu) {
                                contextMenuActive = false;
                            }
                        });
                        contextMenu.show();
                    }
                }
            });
        }
        viewHolder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewHolder.editCategory(v);




            }
        });
    }

    /**
     * The listener reads viewHolder.boundListItem at click time, not when it is built, then closes
     * the open swipe row. mItemTouchHelperExtension must be set before the first click, or
     * closeOpened fails with a NullPointerException.
     */
    public View.OnClickListener createHandler(final ViewHolderItem viewHolder, final int action){
        return new View.OnClickListener() {
            public void onClick(View v) {
                CategoryPopupMenuHandler.handleCategory(
                        action, viewHolder.boundListItem.category, context, mDateHelper, v);
                mItemTouchHelperExtension.closeOpened();
            }
        };
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids shift when rows are inserted or removed above.
        return position;
    }
}
