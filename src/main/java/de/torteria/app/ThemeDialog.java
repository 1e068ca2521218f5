/*
 * Shows a full-screen dialog in which the user swipes between five theme pages and confirms with
 * OK. Each page is a FragmentTheme built by the nested adapter and handed this dialog, so the
 * primary and accent indices can be pushed in through the two setters. OK stores the current page
 * position as the theme, along with both indices, under the keys ThemeSetter reads back; Cancel
 * only dismisses. The pager opens on the page of the theme already stored.
 */
package de.torteria.app;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class ThemeDialog extends DialogFragment {

    public void close(){
    }

    /**
     * Index into ThemeSetter.getStylesPrimary. It is written unchanged on OK, so it stays 0 if no
     * page calls the setter first.
     */
    private int indexStylePrimary;

    /**
     * Index into ThemeSetter.getStylesAccent. Like the primary index, it is 0 until set.
     */
    private int indexStyleAccent;

    public void setIndexStyleAccent(int indexStyleAccent) {
        this.indexStyleAccent = indexStyleAccent;
    }

    public void setIndexStylePrimary(int indexStylePrimary) {
        this.indexStylePrimary = indexStylePrimary;
    }


    private Button mButtonNext;

    public Button getButtonNext() {
        return mButtonNext;
    }

    private SectionsPagerAdapter sectionsPagerAdapter;
    private ViewPager viewPager;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The title feature is requested on the dialog as it is created, before the fragment's
        // view becomes its content, because Android rejects feature requests once content is set.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        return dialog;
    }


    /**
     * Repeats the full-screen size after the dialog is shown and makes the window background
     * transparent, so only the inflated layout's own background is drawn. getDialog is null when
     * the fragment is used without a dialog, hence the check.
     */
    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.theme_dialog, container);

        // The pages are children of this fragment, so they go through the child fragment manager.
        sectionsPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager(), this);

        viewPager = (ViewPager) view.findViewById(R.id.pager);

        viewPager.setAdapter(sectionsPagerAdapter);
        viewPager.addOnPageChangeListener(sectionsPagerAdapter);

        Button buttonCancel = (Button) view.findViewById(R.id.buttonCancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getDialog().dismiss();
            }
        });
        Button buttonOk = (Button) view.findViewById(R.id.buttonOk);
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The pager position becomes the stored theme, and ThemeSetter.getTheme turns it
                // back into a Theme by ordinal, so the page order must match the enum order.
                PrefHelper.writePref(getContext(), "pref_material_theme3", viewPager.getCurrentItem());
                PrefHelper.writePref(getContext(), "pref_material_style_primary3", indexStylePrimary);
                PrefHelper.writePref(getContext(), "pref_material_style_accent3", indexStyleAccent);
                getDialog().dismiss();
            }
        });

        // With nothing stored, the default 0 opens the Light page.
        int theme = PrefHelper.readPrefInt(getContext(), "pref_material_theme3", 0);
        viewPager.setCurrentItem(theme);

        // Side padding lets the neighbouring pages peek in
        int padding = Util.computePixel(getActivity(), 50);
        // Without turning off clipping, the neighbouring pages would be cut off at the padding
        // edge.
        viewPager.setClipToPadding(false);
        viewPager.setPadding(padding, 0, padding, 0);

        return view;
    }


    public class SectionsPagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {
        ThemeDialog mDialog =null;

        public SectionsPagerAdapter(FragmentManager fm, ThemeDialog dialog) {
            super(fm);
            mDialog = dialog;
        }

        /**
         * Positions 0 to 4 follow the declaration order of ThemeSetter.Theme, and the title switch
         * below must stay in step with it. Any other position yields null.
         */
        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            if (position == 0) {

                return new FragmentTheme(ThemeDialog.this, ThemeSetter.Theme.DEFAULT);
            }
            if (position == 1) {
                return new FragmentTheme(ThemeDialog.this, ThemeSetter.Theme.DARK);
            }
            if (position == 2) {
                return new FragmentTheme(ThemeDialog.this, ThemeSetter.Theme.WHITE);
            }
            if (position == 3) {
                return new FragmentTheme(ThemeDialog.this, ThemeSetter.Theme.AMOLED);
            }
            if (position == 4) {
                return new FragmentTheme(ThemeDialog.this, ThemeSetter.Theme.BLUE);
            }
            return null;
        }

        @Override
        public int getCount() {
            return 5;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return "Light";
                case 1:
                    return "Dark";
                case 2:
                    return "White";
                case 3:
                    return "Amoled";
                case 4:
                    return "Blue";
            }

            return null;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }


}
