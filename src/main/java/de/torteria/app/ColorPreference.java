/*
 * Stores one color int under the preference's key, chosen from a dialog that shows fixed colors as
 * single-choice rows. When the dialog is built, it finds the stored value in m_colors and
 * pre-checks that row. The dialog has no OK button, so tapping a row saves that color and closes
 * the dialog at once through onClick.
 */
package de.torteria.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

public class ColorPreference extends DialogPreference implements DialogInterface.OnClickListener {

    public ColorPreference (Context context, AttributeSet attrs){
        super(context, attrs);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        SharedPreferences prefs = getSharedPreferences();
        String key = getKey();
        // The default 0 is not in m_colors, so an unset or unknown value leaves sel at 0 and
        // pre-checks the first row. A stored -1552832 is found at index 6.
        int val = prefs.getInt(key, 0);
        int sel = 0;
        for (int i=0; i<m_colors.length; i++){
            if (m_colors[i] == val) {
                sel = i;
                break;
            }
        }
        builder.setSingleChoiceItems(new ColorAdapter(),sel,this);
        // With the positive button removed, picking a row is itself the commit, and onClick does
        // the saving.
        builder.setPositiveButton(null, null);

    }

    public void onClick(DialogInterface dialog, int which) {
        // Row taps arrive as indexes from 0 up. Dialog button constants are negative and fail this
        // range check, so button presses save nothing.
        if (which >= 0 && which < m_colors.length) {
            SharedPreferences.Editor editor = getSharedPreferences().edit();
            editor.putInt(getKey(), m_colors[which]);
            // commit writes synchronously and returns only after the value has been stored.
            editor.commit();
            dialog.dismiss();
        }
    }

    /**
     * The first six values appear only here; the rest repeat ColorGenerator's built-in list in the
     * same order.
     */
    private final Integer[] m_colors = {
            -12285185, -16777216, -15066598, -14606047, -13421773, -11711155,

            -1552832, -1762269, -2287331, -3139818, -3927023,
            -1294214, -1499549, -2614432, -4056997, -5434281,
            -5552196, -6543440, -7461718, -8708190, -9823334,
            -8497214, -10011977, -10603087, -11457112, -12245088,
            -10720320, -12627531, -13022805, -13615201, -14142061,
            -9203714, -11110404, -11637521, -12230946, -12889906,
            -14043402, -16537100, -16540699, -16611119, -16615491,
            -14235942, -16728876, -16732991, -16738393, -16743537,
            -14244198, -16738680, -16742021, -16746133, -16750244,
            -13914325, -14312668, -16085240, -16089593, -16421120,
            -6501275, -7617718, -8604862, -9920712, -11171025,
            -2825897, -3285959, -4142541, -5262293, -6382300,
            -4520, -5317, -141259, -278483, -415707,
            -13784, -16121, -19712, -24576, -28928,
            -22746, -26624, -291840, -689152, -1086464,
            -36797, -43230, -765666, -1684967, -2604267,
            -7508381, -8825528, -9614271, -10665929, -11652050,
            -4342339, -6381922, -9079435, -10395295, -12434878,
            -8875876, -10453621, -11243910, -12232092, -13154481
    };

    /**
     * Inner class, so it can read m_colors and the preference's context.
     */
    public class ColorAdapter extends BaseAdapter {
        public int getCount() {
            return m_colors.length;
        }

        public Object getItem(int position) {
            return m_colors[position];
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses a recycled row when given one and inflates the platform single-choice layout
         * otherwise. Only text1's background color is set, so rows show a color with no text, and
         * the check mark shows the selection.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null){
                LayoutInflater inflater = (LayoutInflater) getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(
                        android.R.layout.select_dialog_singlechoice, parent, false);
            }
            if (convertView != null){
                CheckedTextView txv = (CheckedTextView) convertView.findViewById(android.R.id.text1);
                txv.setBackgroundColor(m_colors[position]);
            }
            return convertView;
        }
    }


}
