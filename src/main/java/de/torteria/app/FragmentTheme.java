/*
 * Builds a theme preview page for a theme dialog. onCreateView inflates a mock screen with a
 * notification bar, an app bar, a content area and a floating button, then colors them for the
 * given ThemeSetter.Theme. setupColors first collects the first color of every primary and accent
 * style into two lists, and these lists back two color spinners created in code. Picking an accent
 * recolors the button, picking a primary recolors both bars, and each choice is passed to the
 * owning ThemeDialog as a style index. The primary spinner exists only for the DEFAULT and DARK
 * themes; the other themes use fixed bar colors.
 */
package de.torteria.app;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

public class FragmentTheme extends Fragment {

    /**
     * Dialog that receives the chosen style indices; only the two-argument constructor sets it.
     */
    private ThemeDialog mThemeDialog = null;

    private EditCategoryActivity.CustomSpinnerAdapter mSpinnerAdapter1;
    private EditCategoryActivity.CustomSpinnerAdapter mSpinnerAdapter2;
    private int mIndex1 = 0;
    private int mIndex2 = 0;
    private Integer[] m_colors;

    /**
     * Primary style colors in style order, so a list position equals a style index; setupColors
     * fills it and mSpinnerAdapter1 shows it.
     */
    private ArrayList<Integer> mColors1 = new ArrayList<>();
    private ArrayList<Integer> mColors2 = new ArrayList<>();

    ThemeSetter.Theme mTheme;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them; this one
     * leaves mThemeDialog and mTheme unset.
     */
    public FragmentTheme() {

    }

    public FragmentTheme(ThemeDialog parent, ThemeSetter.Theme theme) {
        mThemeDialog = parent;
        mTheme = theme;
    }

    public ThemeSetter.Theme getTheme() {
        return mTheme;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View v = inflater.inflate(R.layout.theme, container, false);
        // Any exception during setup is printed, and the method then returns null instead of a
        // view.
        try {
            // Appbar, Navigationbar, ...
            final LinearLayout layoutNotifBar = (LinearLayout) v.findViewById(R.id.layout_notif_bar);
            final LinearLayout layoutAppBar = (LinearLayout) v.findViewById(R.id.layout_app_bar);
            // Background
            LinearLayout layoutContent = (LinearLayout) v.findViewById(R.id.layout_content);
            // Buttons
            final FloatingActionButton fab = (FloatingActionButton) v.findViewById(R.id.fab);

            // Colors must be loaded before the spinners are set up, because their adapters wrap
            // mColors1 and mColors2.
            setupColors();
            setupSpinner1(v, layoutNotifBar, layoutAppBar);
            setupSpinner2(v, fab);

            // AMOLED, WHITE and BLUE fix all three areas here; DEFAULT and DARK set only the
            // content background and leave the bars to the primary spinner's selection.
            switch (mTheme) {
                case BLUE:
                    layoutNotifBar.setBackgroundColor(getResources().getColor(R.color.twtrDarkBlue));
                    layoutAppBar.setBackgroundColor(getResources().getColor(R.color.twtrBlue));
                    layoutContent.setBackgroundColor(getResources().getColor(R.color.twtrBlue));
                    break;
                case WHITE:
                    layoutNotifBar.setBackgroundColor(getResources().getColor(R.color.colorCardWhite));
                    layoutAppBar.setBackgroundColor(getResources().getColor(R.color.colorCardWhite));
                    layoutContent.setBackgroundColor(getResources().getColor(R.color.colorCardWhite));
                    break;
                case AMOLED:
                    layoutNotifBar.setBackgroundColor(getResources().getColor(R.color.black));
                    layoutAppBar.setBackgroundColor(getResources().getColor(R.color.black));
                    layoutContent.setBackgroundColor(getResources().getColor(R.color.black));
                    break;
                case DEFAULT:
                    layoutContent.setBackgroundColor(getResources().getColor(R.color.colorCardWhite));
                    break;
                case DARK:
                    layoutContent.setBackgroundColor(getResources().getColor(R.color.colorCardBlack));
                    break;
            }

            return v;
        } catch(Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private void setupColors() {
        // Filling only when empty keeps a second onCreateView on the same fragment from appending
        // the styles twice.
        if(mColors1.size() == 0) {
            List<ThemeSetter.Style> stylesPrimary = ThemeSetter.getStylesPrimary(getContext());
            for(ThemeSetter.Style style : stylesPrimary) {
                mColors1.add(style.getColor1());
            }
        }

        if(mColors2.size() == 0) {
            List<ThemeSetter.Style> stylesAccent = ThemeSetter.getStylesAccent(getContext());
            for(ThemeSetter.Style style : stylesAccent) {
                mColors2.add(style.getColor1());
            }
        }
    }

    private void setupSpinner2(View v, final FloatingActionButton fab) {
        mSpinnerAdapter2 = new EditCategoryActivity.CustomSpinnerAdapter(getActivity(), mColors2);

        mSpinnerAdapter2.setDropDownViewResource(R.layout.spinner_item);
        Spinner spinner = new Spinner(getActivity());

        LinearLayout layoutSpinner = (LinearLayout)v.findViewById(R.id.layoutSpinner2);
        layoutSpinner.addView(spinner);
        spinner.setAdapter(mSpinnerAdapter2);
        // Selections, including the one made by setSelection at the end of this method, reach the
        // dialog through this listener.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
                // Positions outside the accent style list are ignored; the list is fetched again
                // from ThemeSetter rather than taken from mColors2.
                if(position < 0 || position >= ThemeSetter.getStylesAccent(getContext()).size())
                    return;

                try {
                    mIndex2 = position;
                    ThemeSetter.Style style = ThemeSetter.getStylesAccent(getContext()).get(mIndex2);
                    fab.setBackgroundTintList(ColorStateList.valueOf(style.getColor1()));
                    mThemeDialog.setIndexStyleAccent(mIndex2);
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        // The saved accent index is turned into its color and then into a spinner position. Each
        // match overrides the previous one, so with colors [red, blue, red] and a stored red
        // style, position 2 ends up selected. The stored index must lie within the accent list;
        // otherwise get throws and onCreateView returns null.
        int pref = PrefHelper.readPrefInt(getContext(), "pref_material_style_accent3", 0);
        int storedColor = ThemeSetter.getStylesAccent(getContext()).get(pref).getColor1();
        for(int i = 0; i < mColors2.size(); i++) {
            // An Integer is compared with an int here, so the list value is unboxed and compared
            // by value.
            if(mColors2.get(i) == storedColor)
                spinner.setSelection(i);
        }
    }

    private void setupSpinner1(View v, final LinearLayout layoutNotifBar, final LinearLayout layoutAppBar) {
        // For these themes the primary controls are made INVISIBLE, which keeps their layout
        // space, and no primary spinner or adapter is created.
        if(mTheme == ThemeSetter.Theme.AMOLED || mTheme == ThemeSetter.Theme.WHITE || mTheme == ThemeSetter.Theme.BLUE) {
            v.findViewById(R.id.primaryColor).setVisibility(View.INVISIBLE);
            v.findViewById(R.id.boxPrimaryColor).setVisibility(View.INVISIBLE);
            return;
        }

        mSpinnerAdapter1 = new EditCategoryActivity.CustomSpinnerAdapter(getActivity(), mColors1);
        mSpinnerAdapter1.setDropDownViewResource(R.layout.spinner_item);

        Spinner spinner = new Spinner(getActivity());

        LinearLayout layoutSpinner = (LinearLayout)v.findViewById(R.id.layoutSpinner1);
        layoutSpinner.addView(spinner);
        spinner.setAdapter(mSpinnerAdapter1);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
                try {
                    if(position < 0 || position >= ThemeSetter.getStylesPrimary(getContext()).size())
                        return;

                    mIndex1 = position;
                    ThemeSetter.Style style=ThemeSetter.getStylesPrimary(getContext()).get(mIndex1);
                    // Primary styles carry two colors: color1 tints the app bar and color2 tints
                    // the notification bar.
                    layoutAppBar.setBackgroundColor(style.getColor1());
                    layoutNotifBar.setBackgroundColor(style.getColor2());
                    mThemeDialog.setIndexStylePrimary(mIndex1);
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        // Same mapping from stored index to spinner position as for the accent spinner, using the
        // primary style preference.
        int pref = PrefHelper.readPrefInt(getContext(), "pref_material_style_primary3", 0);
        int storedColor = ThemeSetter.getStylesPrimary(getContext()).get(pref).getColor1();
        for(int i = 0; i < mColors1.size(); i++) {
            if(mColors1.get(i) == storedColor)
                spinner.setSelection(i);
        }
    }
}
