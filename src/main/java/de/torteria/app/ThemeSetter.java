/*
 * Themes an activity from stored preferences. It picks a base theme resource by the stored Theme,
 * the kind of activity and whether an action bar is wanted, then layers style overlays on that
 * base in a fixed order: theme overlay, optional primary color, accent color. The primary and
 * accent choices are indices into two static Style lists. These lists are filled lazily and shared
 * for the life of the process, and ThemeDialog writes into the same preference keys. Two helpers
 * also color or make translucent the status bar on Lollipop and later.
 */
package de.torteria.app;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

import java.util.ArrayList;

public class ThemeSetter {

    /**
     * Filled on the first call to getStylesPrimary and never cleared, so every later caller gets
     * the same list, with colors resolved from the first context passed.
     */
    static ArrayList<Style> mStylesPrimary = new ArrayList<>();

    /**
     * Lazily filled once, like mStylesPrimary.
     */
    static ArrayList<Style> mStylesAccent = new ArrayList<>();


    /**
     * The 22 entries are added in a fixed order, and stored primary indices address them by
     * position. Valid indices are 0 to 21, and inserting or reordering entries changes what an
     * existing index selects. Each Style pairs an overlay style with two resolved color ints.
     */
    public static ArrayList<Style> getStylesPrimary(Context context) {

        if (mStylesPrimary.isEmpty()) {

            mStylesPrimary.add(new Style(R.style.PrimaryMyBlue, context.getResources().getColor(R.color.myBlue), context.getResources().getColor(R.color.myDarkBlue)));
            mStylesPrimary.add(new Style(R.style.PrimaryMyTeal, context.getResources().getColor(R.color.teal), context.getResources().getColor(R.color.tealDark)));
            mStylesPrimary.add(new Style(R.style.PrimaryMyTealLight, context.getResources().getColor(R.color.tealLight), context.getResources().getColor(R.color.teal)));

            mStylesPrimary.add(new Style(R.style.PrimaryDark, context.getResources().getColor(R.color.grey_800), context.getResources().getColor(R.color.grey_900)));
            mStylesPrimary.add(new Style(R.style.PrimaryDark2, context.getResources().getColor(R.color.grey_900), context.getResources().getColor(R.color.colorCardBlack)));

            mStylesPrimary.add(new Style(R.style.PrimaryRed, context.getResources().getColor(R.color.red_700), context.getResources().getColor(R.color.red_900)));

            mStylesPrimary.add(new Style(R.style.Primarypink, context.getResources().getColor(R.color.pink_700), context.getResources().getColor(R.color.pink_900)));
            mStylesPrimary.add(new Style(R.style.PrimaryPurple, context.getResources().getColor(R.color.purple_700), context.getResources().getColor(R.color.purple_900)));
            mStylesPrimary.add(new Style(R.style.Primarydeep_purple, context.getResources().getColor(R.color.deep_purple_700), context.getResources().getColor(R.color.deep_purple_900)));
            mStylesPrimary.add(new Style(R.style.Primaryindigo, context.getResources().getColor(R.color.indigo_700), context.getResources().getColor(R.color.indigo_900)));
            mStylesPrimary.add(new Style(R.style.PrimaryBlue, context.getResources().getColor(R.color.blue_700), context.getResources().getColor(R.color.blue_900)));
            mStylesPrimary.add(new Style(R.style.Primarylight_blue, context.getResources().getColor(R.color.light_blue_700), context.getResources().getColor(R.color.light_blue_900)));
            mStylesPrimary.add(new Style(R.style.Primarycyan, context.getResources().getColor(R.color.cyan_700), context.getResources().getColor(R.color.cyan_900)));
            mStylesPrimary.add(new Style(R.style.Primaryteal, context.getResources().getColor(R.color.teal_700), context.getResources().getColor(R.color.teal_900)));
            mStylesPrimary.add(new Style(R.style.PrimaryGreen, context.getResources().getColor(R.color.green_700), context.getResources().getColor(R.color.green_900)));
            mStylesPrimary.add(new Style(R.style.Primarylight_green, context.getResources().getColor(R.color.light_green_700), context.getResources().getColor(R.color.light_green_900)));
            mStylesPrimary.add(new Style(R.style.Primarylime, context.getResources().getColor(R.color.lime_700), context.getResources().getColor(R.color.lime_900)));
            mStylesPrimary.add(new Style(R.style.Primaryyellow, context.getResources().getColor(R.color.yellow_700), context.getResources().getColor(R.color.yellow_900)));
            mStylesPrimary.add(new Style(R.style.Primaryorange, context.getResources().getColor(R.color.orange_700), context.getResources().getColor(R.color.orange_900)));
            mStylesPrimary.add(new Style(R.style.Primarydeep_orange, context.getResources().getColor(R.color.deep_orange_700), context.getResources().getColor(R.color.deep_orange_900)));
            mStylesPrimary.add(new Style(R.style.Primarybrown, context.getResources().getColor(R.color.brown_700), context.getResources().getColor(R.color.brown_900)));

            mStylesPrimary.add(new Style(R.style.PrimaryBlueGrey, context.getResources().getColor(R.color.blue_grey_700), context.getResources().getColor(R.color.blue_grey_900)));
        }

        return mStylesPrimary;
    }

    /**
     * Builds 20 entries, so stored accent indices must lie in 0 to 19. Accent entries carry one
     * color and set color2 to 0.
     */
    public static ArrayList<Style> getStylesAccent(Context context) {

        if (mStylesAccent.isEmpty()) {
            mStylesAccent.add(new Style(R.style.AccentMyBlue, context.getResources().getColor(R.color.myBlue), 0));
            mStylesAccent.add(new Style(R.style.AccentMyTeak, context.getResources().getColor(R.color.teal), 0));
            mStylesAccent.add(new Style(R.style.AccentMyTealLight, context.getResources().getColor(R.color.tealLight), 0));
            mStylesAccent.add(new Style(R.style.AccentRed, context.getResources().getColor(R.color.red_600), 0));

            mStylesAccent.add(new Style(R.style.Accentpink, context.getResources().getColor(R.color.pink_600), 0));
            mStylesAccent.add(new Style(R.style.AccentPurple, context.getResources().getColor(R.color.purple_600), 0));
            mStylesAccent.add(new Style(R.style.Accentdeep_purple, context.getResources().getColor(R.color.deep_purple_600), 0));
            mStylesAccent.add(new Style(R.style.Accentindigo, context.getResources().getColor(R.color.indigo_600), 0));
            mStylesAccent.add(new Style(R.style.AccentBlue, context.getResources().getColor(R.color.blue_600), 0));
            mStylesAccent.add(new Style(R.style.Accentlight_blue, context.getResources().getColor(R.color.light_blue_600), 0));
            mStylesAccent.add(new Style(R.style.Accentcyan, context.getResources().getColor(R.color.cyan_600), 0));
            mStylesAccent.add(new Style(R.style.Accentteal, context.getResources().getColor(R.color.teal_600), 0));
            mStylesAccent.add(new Style(R.style.AccentGreen, context.getResources().getColor(R.color.green_600), 0));
            mStylesAccent.add(new Style(R.style.Accentlight_green, context.getResources().getColor(R.color.light_green_600), 0));
            mStylesAccent.add(new Style(R.style.Accentlime, context.getResources().getColor(R.color.lime_600), 0));
            mStylesAccent.add(new Style(R.style.Accentyellow, context.getResources().getColor(R.color.yellow_600), 0));

            mStylesAccent.add(new Style(R.style.Accentorange, context.getResources().getColor(R.color.orange_600), 0));
            mStylesAccent.add(new Style(R.style.Accentdeep_orange, context.getResources().getColor(R.color.deep_orange_600), 0));
            mStylesAccent.add(new Style(R.style.Accentbrown, context.getResources().getColor(R.color.brown_600), 0));

            mStylesAccent.add(new Style(R.style.AccentBlueGrey, context.getResources().getColor(R.color.blue_grey_600), 0));
        }

        return mStylesAccent;
    }


    /**
     * Ordinals are what is stored under pref_material_theme3, and they match ThemeDialog's page
     * positions, so the declaration order is part of the saved format.
     */
    public enum Theme {
        DEFAULT, DARK, WHITE, AMOLED, BLUE
    }

    /**
     * The base theme must be set before the overlays, because applyStyle layers on top of whatever
     * theme the context holds. The cast requires the context to be an Activity, and like any
     * setTheme call this only affects views inflated afterwards.
     */
    public static void setTheme(Context context) {
        context.setTheme(getTheme(context, false, false));
        applyMaterialTheme(context);

        setNavigationBarColor((Activity) context);
    }

    /**
     * Same sequence as setTheme, but picks the action-bar variant of the base theme.
     */
    public static void setThemeWithActionbar(Context context) {
        context.setTheme(getTheme(context, true, false));
        applyMaterialTheme(context);

        setNavigationBarColor((Activity) context);

    }


    /**
     * Every applyStyle here passes force true, so overlay attributes replace those of the base
     * theme. The primary and accent overlays applied afterwards therefore win over this one
     * wherever they set the same attribute.
     */
    private static void applyMaterialTheme(Context context) {
        Theme theme = getTheme(context);
        switch (theme) {
            case DEFAULT:
                context.getTheme().applyStyle(R.style.OverlayPrimaryColorDefault, true);
                break;
            case DARK:
                context.getTheme().applyStyle(R.style.OverlayPrimaryColorDark, true);
                break;
            case AMOLED:
                context.getTheme().applyStyle(R.style.OverlayPrimaryColorAmoled, true);
                break;
            case WHITE:
                context.getTheme().applyStyle(R.style.OverlayPrimaryColorWhite, true);
                break;
            case BLUE:
                context.getTheme().applyStyle(R.style.OverlayPrimaryColorBlue, true);
                break;
        }
        applyStyle(context);
    }


    /**
     * For example, with theme 1 (DARK), primary 5 and accent 3, the sixth primary style
     * (PrimaryRed) is applied and then AccentRed. With theme 4 (BLUE), the primary step is skipped
     * and only the accent is applied.
     */
    private static void applyStyle(Context context) {

        Theme theme = getTheme(context);

        // The primary color can only be chosen for the light and dark themes
        if (theme == Theme.DEFAULT || theme == Theme.DARK) {
            int index = PrefHelper.readPrefInt(context, "pref_material_style_primary3", 0);
            ArrayList<ThemeSetter.Style> list = ThemeSetter.getStylesPrimary(context);
            context.getTheme().applyStyle(list.get(index).getResId(), true);
        }
        {
            // The accent applies for every theme and comes last, so it overrides any accent color
            // set by the earlier overlays.
            int index = PrefHelper.readPrefInt(context, "pref_material_style_accent3", 0);
            ArrayList<ThemeSetter.Style> list = ThemeSetter.getStylesAccent(context);
            context.getTheme().applyStyle(list.get(index).getResId(), true);
        }

    }


    /**
     * Maps the stored Theme to a base style. DARK, AMOLED and BLUE share one dark base and are
     * told apart only by the overlays in applyMaterialTheme. For example, BLUE in a non-settings
     * activity without an action bar returns Theme_Dark.
     */
    public static int getTheme(Context context, boolean withActionbar, boolean unusedFlag) {

        Theme theme = getTheme(context);

        // Settings screens are checked first and ignore withActionbar.
        if (context instanceof SettingsActivity) {
            if (theme == Theme.DARK || theme == Theme.AMOLED || theme == Theme.BLUE) {
                return R.style.Settings_Dark_Actionbar;
            } else if (theme == Theme.WHITE) {
                return R.style.Settings_White_Actionbar;
            } else {
                return R.style.Settings_Light_Actionbar;
            }

        } else if (withActionbar) {
            if (theme == Theme.DARK || theme == Theme.AMOLED || theme == Theme.BLUE) {
                return R.style.Theme_Dark_Actionbar;
            } else if (theme == Theme.WHITE) {

                // With WHITE selected, EntryActivity gets the light action-bar theme instead of
                // the white one.
                if (context instanceof EntryActivity) {
                    return R.style.Theme_Light_Actionbar;
                }
                return R.style.Theme_White_Actionbar;
            } else {
                return R.style.Theme_Light_Actionbar;
            }
        } else {
            if (theme == Theme.DARK || theme == Theme.AMOLED || theme == Theme.BLUE) {
                return R.style.Theme_Dark;
            } else if (theme == Theme.WHITE) {

                // DetailsActivity and CategoryActivity likewise fall back to the light theme when
                // WHITE is selected.
                if (context instanceof DetailsActivity) {
                    return R.style.Theme_Light;
                }
                if (context instanceof CategoryActivity) {
                    return R.style.Theme_Light;
                }

                return R.style.Theme_White;
            } else {
                return R.style.Theme_Light;
            }
        }


    }


    public static Theme getTheme(Context context) {
        // The stored int is used directly as an index into Theme.values(), so only 0 to 4 are
        // valid. Anything else throws ArrayIndexOutOfBoundsException, and with nothing stored the
        // result is DEFAULT.
        return Theme.values()[PrefHelper.readPrefInt(context, "pref_material_theme3", Theme.DEFAULT.ordinal())];
    }

    /**
     * Does nothing below Lollipop. FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS has to be set for
     * setStatusBarColor to take effect, and translucent status is cleared because it would
     * otherwise override the color.
     */
    static void setStatusBarColor(Activity activity, final int statusBarColor) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(statusBarColor);
        }
    }

    /**
     * Does nothing below Lollipop. It lets the window draw the bar background and turns on
     * translucent status.
     */
    static void setStatusBarTrans(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    private static void setNavigationBarColor(Activity activity) {
    }


    /**
     * Holds one selectable overlay: resId is applied to the theme, and color1 and color2 are
     * already resolved color ints rather than resource ids.
     */
    public static class Style {

        private int resId;
        private int color1;
        private int color2;

        Style(int resId, int color1, int color2) {
            this.resId = resId;
            this.color1 = color1;
            this.color2 = color2;
        }

        public int getColor1() {
            return color1;
        }

        public int getColor2() {
            return color2;
        }

        public int getResId() {
            return resId;
        }
    }
}
