/*
 * Hosts five report pages in a ViewPager and drives the activity's shared TabLayout from them.
 * onCreateView shows the tab bar, tints it white for the DEFAULT and DARK themes, and raises the
 * app bar. It then attaches a pager adapter that builds each page on demand and links the tabs to
 * the pager. onDestroyView hides the tab bar again.
 */
package de.torteria.app;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

public class FragmentWithTabs extends Fragment {

    /**
     * Looked up in the hosting activity, not in this fragment's layout, so it outlives this view
     * and must be hidden when the view is destroyed.
     */
    TabLayout tabLayout = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_with_tabs, container, false);

        // Get the ViewPager
        ViewPager viewPager = (ViewPager) v.findViewById(R.id.viewPager);

        tabLayout = (TabLayout) getActivity().findViewById(R.id.tabLayout);

        if(ThemeSetter.getTheme(getActivity()) == ThemeSetter.Theme.DEFAULT ||
                ThemeSetter.getTheme(getActivity()) == ThemeSetter.Theme.DARK) {
            tabLayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.white));
            // Unselected tab text is translucent white and selected text is opaque white.
            tabLayout.setTabTextColors(0x88FFFFFF, getResources().getColor(R.color.white));
        }
        tabLayout.setVisibility(View.VISIBLE);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            getActivity().findViewById(R.id.appbar).setElevation(Util.computePixel(getActivity(),4));

        //Set the pager with an adapter
        viewPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {

            @Override
            public Fragment getItem(int position) {
                // Positions 0 to 4 must match getPageTitle and the count of 5 in getCount; any
                // other position yields null.
                switch (position) {
                    case 0:
                        return new FragmentOverview();
                    case 1:
                        return new FragmentReportCategories();
                    case 2:
                        return new FragmentReportAccounts();
                    case 3:
                        return new FragmentReportPersons();
                    case 4:
                        return new FragmentReportYear();
                }
                return null;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                switch (position) {
                    case 0:
                        return getString(R.string.overview);
                    case 1:
                        return getString(R.string.categories);
                    case 2:
                        return getString(R.string.report_accounts);
                    case 3:
                        return getString(R.string.persons);
                    case 4:
                        return getString(R.string.year_summary);

                }
                return null;
            }

            @Override
            public int getCount() {
                return 5;
            }
        });

        // Called after setAdapter so the tabs are created from the adapter's page titles.
        tabLayout.setupWithViewPager(viewPager);

        // The cast requires the hosting activity to be a MainActivity.
        Util.makeFloatingActionMenuInvisible((MainActivity)getActivity());

        return v;

    }

    @Override
    public void onDestroyView() {
        tabLayout.setVisibility(View.GONE);
        super.onDestroyView();
    }
}
