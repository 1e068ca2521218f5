/*
 * Shows a blocking privacy consent dialog and stores the user's choice of personalized or
 * non-personalized ads in preferences through PrefHelper. checkConsentState is the entry point: it
 * returns true when a choice is already stored. Otherwise it builds and shows the dialog and
 * returns false, and the decision arrives later through the button handlers. The stored value is
 * the enum ordinal, which is mapped back with ConsentState.values(), so the constant order must
 * stay fixed. The context must be an Activity, and a MainActivity for the confirm button.
 */
package de.torteria.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.Switch;

import androidx.appcompat.app.AlertDialog;

public class ConsentManager
{
    public enum ConsentState
    {
        UNKNOWN, SHOW_PERSONALIZED_ADS, SHOW_NON_PERSONALIZED_ADS
    }
    public static final String PREF_CONSENT_STATE = "pref_consent_state";
    private Context mContext;
    private ConsentState mConsentState;

    public ConsentState getConsentState()
    {
        // Rereads preferences on each call instead of trusting the cached field, so a value
        // written elsewhere is picked up. A missing key yields UNKNOWN's ordinal.
        mConsentState = ConsentState.values()[PrefHelper.readPrefInt(mContext, PREF_CONSENT_STATE, ConsentState.UNKNOWN.ordinal())];
        return mConsentState;
    }

    public void setConsentState(ConsentState consentState)
    {
        mConsentState = consentState;
        PrefHelper.writePref(mContext, PREF_CONSENT_STATE, consentState.ordinal());
    }
    
    public ConsentManager(Context ctx)
    {
        mContext = ctx;
    }
    
    /**
     * With force false, a stored choice short-circuits to true. With force true the dialog appears
     * even after a choice, with the switch preset from the stored state. The method returns false
     * whenever the dialog is shown.
     */
    public boolean checkConsentState(boolean force)
    {
        if (force || getConsentState() == ConsentState.UNKNOWN) {
            final int padding = Util.computePixel(mContext, 16);
            final int horizontalMargin=(int) mContext.getResources().getDimension(R.dimen.dialog_horizontal_margin);

            View view = LayoutInflater.from(mContext).inflate(R.layout.consent_dialog, null);
            AlertDialog.Builder  builder = new AlertDialog.Builder(mContext,R.style.MyDialogTheme);
            builder.setView(view, horizontalMargin, padding, horizontalMargin, padding);
            Util.setDialogTitle(builder, mContext.getString(R.string.privacy_policy), mContext);

            final AlertDialog alertDialog = builder.create();

            alertDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;

            // Back and outside taps cannot dismiss the dialog, so one of its buttons must be
            // pressed.
            alertDialog.setCancelable(false);

            Button closeButton = view.findViewById(R.id.close);
            closeButton.setOnClickListener(new View.OnClickListener()
            {

                @Override public void onClick(View v)
                {
                    // Leaving clears the choice, so the dialog comes back on the next check, and
                    // then the hosting Activity is ended.
                    setConsentState(ConsentState.UNKNOWN);
                    ((Activity) mContext).finish();
                }
            });

            Button aboutButton = view.findViewById(R.id.btnOpenPrivacy);
            aboutButton.setOnClickListener(new View.OnClickListener() 
            {

                @Override

                public void onClick(View v)
                {
                    Intent intent = new Intent(mContext, HtmlActivity.class);
                    intent.putExtra("asset", mContext.getString(R.string.asset_privacy));
                    mContext.startActivity(intent);
                }
            });

            final Button okButton = view.findViewById(R.id.showPersonalized);
            final Switch swPersonalized = (Switch) view.findViewById(R.id.switchPersonalized);
            
            // The switch defaults to personalized. Only a stored non-personalized choice unchecks
            // it, so UNKNOWN and forced re-shows from a personalized state both start checked.
            swPersonalized.setChecked(true);
            if (getConsentState() == ConsentState.SHOW_NON_PERSONALIZED_ADS)
            {
                swPersonalized.setChecked(false);
            }
            
            okButton.setOnClickListener(new View.OnClickListener() 
            {

                @Override

                public void onClick(View v)
                {
                    // Checked maps to SHOW_PERSONALIZED_ADS and unchecked to
                    // SHOW_NON_PERSONALIZED_ADS. The state is saved before restart is called.
                    setConsentState(swPersonalized.isChecked() ? ConsentState.SHOW_PERSONALIZED_ADS : ConsentState.SHOW_NON_PERSONALIZED_ADS);
                    alertDialog.cancel();
                    ((MainActivity) mContext).restart();
                }
            });

            final Button buyProVersionButton = view.findViewById(R.id.buyProVersion);
            buyProVersionButton.setOnClickListener(new View.OnClickListener()
            {

                @Override

                public void onClick(View v)
                {
                    // As with close, the choice is reset to UNKNOWN; then the store page opens and
                    // the Activity ends.
                    setConsentState(ConsentState.UNKNOWN);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=de.torteria.adfree"));
                    mContext.startActivity(intent);
                    ((Activity)mContext).finish();
                }
            });
            alertDialog.show();
        }
        else
        {
            return true;
        }

        return false;
    }


}
