/*
 * Builds the settings screen from one of two preference XML resources, chosen by package name. It
 * wires click handlers for a PIN dialog and a theme dialog, and fills the currency list from the
 * platform's Currency data. While resumed it listens for shared-preference changes: theme keys
 * close the host activity, and the transfer_balance key starts a background task. That task
 * updates or resets future balances through MyDataSource, with a progress dialog shown on the UI
 * thread meanwhile. The PIN dialog stores its result through PrefHelper, and enableControls keeps
 * its widgets in step with the enable checkbox.
 */
package de.torteria.app;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.Locale;
import java.util.Set;

public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Created on first use by showProgress and reused after that; hideProgress dismisses it.
     */
    ProgressDialog mProgressDialog = null;
    /**
     * Each change to transfer_balance assigns a new task here; it is set back to null when a task
     * finishes or is cancelled.
     */
    TransferBalanceTask mTransferBalanceTask = null;

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Any exception during setup is printed and swallowed, so a failure leaves the screen with
        // only the preferences and listeners set up before it.
        try {

            // The package name decides which XML is inflated below: the exact base package gets
            // settings, and any other package id gets settings_pro.
            String packageName = getActivity().getApplicationContext().getPackageName();
            super.onCreate(savedInstanceState);

            if (packageName.equals("de.torteria.app")) {
                addPreferencesFromResource(R.xml.settings);
            } else {
                addPreferencesFromResource(R.xml.settings_pro);
            }

            PreferenceScreen preferenceScreen = getPreferenceScreen();

            // findPreference returns null if the inflated XML lacks this key; the resulting
            // exception lands in the catch below and skips the remaining setup.
            Preference pinSettingsPref = preferenceScreen
                    .findPreference("pin_settings");
            pinSettingsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    showPinSettings();
                    // Returning true marks the click as handled.
                    return true;
                }
            });

            Preference themePref = preferenceScreen
                    .findPreference("pref_material_theme3");

            themePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The cast requires the host activity to be a SettingsActivity, whose support
                    // FragmentManager is needed to show the ThemeDialog.
                    FragmentManager fm = ((SettingsActivity) getActivity()).getSupportFragmentManager();
                    ThemeDialog dialog = new ThemeDialog();
                    dialog.show(fm, "Test");
                    return true;
                }
            });

            setupCurrencyPref(preferenceScreen);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the currency ListPreference with labels (entries) and currency codes (entry values) in
     * parallel arrays, so index i of each describes the same currency. On KitKat and later it uses
     * Currency.getAvailableCurrencies and labels each as "symbol - display name". Earlier versions
     * collect distinct codes from every available locale, sort them, and label with the symbol
     * alone. The default locale's currency becomes the default value, and is also stored when no
     * value exists yet.
     */
    @SuppressLint("NewApi")
    private void setupCurrencyPref(PreferenceScreen preferenceScreen) {
        int totalSymbol = 0;
        int current = 0;
        Currency currency;
        CharSequence[] symbols;
        CharSequence[] currencyCodes;
        ListPreference listPreference = (ListPreference) preferenceScreen.findPreference("currency");
        if (listPreference != null) {
            Currency defaultCurrency = Currency.getInstance(Locale.getDefault());
            String defaultCode = defaultCurrency.getCurrencyCode();
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                Set<Currency> availableCurrencies = Currency.getAvailableCurrencies();
                totalSymbol = 0;
                symbols = new CharSequence[availableCurrencies.size()];
                currencyCodes = new CharSequence[availableCurrencies.size()];
                for (Currency availableCurrency : availableCurrencies) {
                    // A euro entry, for example, reads like "€ - Euro", with the symbol depending
                    // on the current locale.
                    String symbol = String.format("%s - %s", availableCurrency.getSymbol(), availableCurrency.getDisplayName());
                    if (!symbol.trim().isEmpty()) {
                        symbols[totalSymbol] = symbol;
                        currencyCodes[totalSymbol] = availableCurrency.getCurrencyCode();
                    }
                    totalSymbol++;
                }
            } else {
                ArrayList<String> currencies = new ArrayList<>();
                for (Locale locale : Locale.getAvailableLocales()) {
                    try {
                        // Locales whose currency cannot be resolved throw here and are skipped;
                        // the contains check keeps each code only once.
                        currency = Currency.getInstance(locale);
                        String code = currency.getCurrencyCode();
                        if (!currencies.contains(code)) {
                            currencies.add(code);
                        }
                    } catch (Exception ignored) {
                    }
                    Collections.sort(currencies);
                }

                symbols = new CharSequence[currencies.size()];
                currencyCodes = new CharSequence[currencies.size()];
                for (String currencyCode : currencies) {
                    try {
                        currency = Currency.getInstance(currencyCode);
                        String symbol = currency.getSymbol();
                        if (!symbol.trim().isEmpty()) {
                            symbols[current] = symbol;
                            currencyCodes[current] = currency.getCurrencyCode();
                        }
                        current++;
                    } catch (Exception e) {
                        continue;
                    }
                }

            }
            // The saved value is matched against currencyCodes, and the entry at the same index is
            // shown.
            listPreference.setEntries(symbols);
            listPreference.setDefaultValue(defaultCode);
            listPreference.setEntryValues(currencyCodes);
            // Only a missing stored value is replaced, so an earlier choice survives rebuilding
            // the list.
            if (listPreference.getValue() == null) listPreference.setValue(defaultCode);
        } else {
            Toast.makeText(getActivity(), "ListPreference is null", Toast.LENGTH_SHORT).show();

        }
    }

    /**
     * Shows a custom dialog for turning the PIN lock on or off. A stored pref_pin counts as
     * enabled when it is non-empty. OK validates the input and writes pref_pin and
     * pref_fingerprint, while Cancel closes without writing.
     */
    private void showPinSettings() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        Util.setDialogTitle(builder, getString(R.string.security), getActivity());
        View view = inflater.inflate(R.layout.pin_settings, null);
        builder.setView(view);

        Button buttonCancel = (Button) view.findViewById(R.id.buttonCancel);
        Button buttonOK = (Button) view.findViewById(R.id.buttonOK);
        final CheckBox checkBoxEnable = (CheckBox) view.findViewById(R.id.checkBoxEnable);
        final CheckBox checkBoxFingerPrint = (CheckBox) view.findViewById(R.id.checkBoxFingerprint);
        final EditText editTextPin1 = (EditText) view.findViewById(R.id.editTextPin1);
        final EditText editTextPin2 = (EditText) view.findViewById(R.id.editTextPin2);

        String pin = PrefHelper.readPref(getActivity(), "pref_pin");
        final boolean fingerprint = PrefHelper.readPrefBool(getActivity(), "pref_fingerprint", false);

        boolean enabled = (pin != null && pin.length() != 0);
        // These final copies let the listener restore the saved values whenever the enable box is
        // checked again. Toggling it off and on therefore discards typed text and brings back the
        // stored PIN.
        final String storedPin = pin;
        final boolean storedFingerprint = fingerprint;
        enableControls(enabled, checkBoxEnable, checkBoxFingerPrint, editTextPin1, editTextPin2, pin, fingerprint);
        checkBoxEnable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                enableControls(isChecked, checkBoxEnable, checkBoxFingerPrint, editTextPin1, editTextPin2, storedPin, storedFingerprint);
            }
        });
        // Created before the button listeners because they close it through alert.cancel.
        final AlertDialog alert = builder.create();
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alert.cancel();

            }
        });
        buttonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // An unchecked enable box writes null for the PIN and closes; pref_fingerprint is
                // left untouched in this case.
                if (!checkBoxEnable.isChecked()) {
                    PrefHelper.writePref(getActivity(), "pref_pin", null);
                    alert.cancel();
                    return;
                }

                // An empty first field stops here with a message; the dialog stays open because
                // cancel is not called.
                if (editTextPin1.getText().toString().length() < 1) {
                    editTextPin1.requestFocus();
                    MsgBox.msg(getActivity(), getString(R.string.set_pin));
                    return;
                }

                // On a mismatch both fields are cleared so both must be retyped. For example,
                // "1234" against "1243" leaves two empty fields and shows the different-PIN
                // message.
                if (!editTextPin1.getText().toString().equals(editTextPin2.getText().toString())) {
                    editTextPin1.setText("");
                    editTextPin2.setText("");
                    editTextPin1.requestFocus();
                    MsgBox.msg(getActivity(), getString(R.string.differnt_pins));
                    return;
                }

                // Reached only when the enable box is checked and both entries are non-empty and
                // equal.
                PrefHelper.writePref(getActivity(), "pref_pin", editTextPin1.getText().toString());
                PrefHelper.writePref(getActivity(), "pref_fingerprint", checkBoxFingerPrint.isChecked());
                alert.cancel();
            }
        });
        alert.show();

    }

    /**
     * Disabled unchecks both boxes, blanks both PIN fields and greys them out. Enabled fills both
     * fields with the stored PIN and restores the stored fingerprint choice. The fingerprint box
     * is clickable only when Reprint reports hardware and an enrolled fingerprint, though its
     * checked state is still set from storage.
     */
    private void enableControls(boolean enabled, CheckBox checkBoxEnable, CheckBox checkBoxFingerPrint, EditText editTextPin1, EditText editTextPin2, String storedPin, boolean storedFingerprint) {
        boolean fingerprintUsable;//enable pin controls
        if (!enabled) {
            checkBoxEnable.setChecked(false);
            checkBoxFingerPrint.setChecked(false);
            editTextPin1.setText("");
            editTextPin2.setText("");

            checkBoxFingerPrint.setEnabled(false);
            editTextPin1.setEnabled(false);
            editTextPin2.setEnabled(false);
        } else {
            checkBoxEnable.setChecked(true);
            editTextPin1.setText(storedPin);
            editTextPin2.setText(storedPin);

            checkBoxFingerPrint.setEnabled(true);
            editTextPin1.setEnabled(true);
            editTextPin2.setEnabled(true);

            fingerprintUsable = (com.github.ajalt.reprint.core.Reprint.isHardwarePresent() &&
                    com.github.ajalt.reprint.core.Reprint.hasFingerprintRegistered());
            checkBoxFingerPrint.setEnabled(fingerprintUsable);
            checkBoxFingerPrint.setChecked(storedFingerprint);
        }
    }


    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        return super.onPreferenceTreeClick(preferenceScreen, preference);

    }

    @Override
    public void onResume() {
        super.onResume();
        // The account preference may be absent from the chosen XML, hence the null check below; a
        // non-empty stored account replaces its title.
        EditTextPreference accountPref = (EditTextPreference) findPreference("pref_google_account");

        String googleAccount = PrefHelper.readPref(getActivity(), "pref_google_account");

        // Pairs with the unregister in onPause, so preference changes are acted on only while the
        // screen is resumed.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        if (googleAccount != null && googleAccount.length() > 0 && accountPref != null)
            accountPref.setTitle(googleAccount);
    }

    @Override
    public void onPause() {
        // Records the current time through the Util singleton each time the screen is left, before
        // the fragment pauses.
        Util.getInstance().setTimestampToNow();
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Any of the three theme keys finishes the host activity.
        if (key.equals("pref_material_theme3") || key.equals("pref_material_style_accent3") || key.equals("pref_material_style_primary3")) {
            getActivity().finish();
        }

        if (key.equals("transfer_balance")) {
            // Passes the new value to the task, which is true if the key is missing, so the work
            // runs off the UI thread.
            mTransferBalanceTask = new TransferBalanceTask(sharedPreferences.getBoolean("transfer_balance", true));
            mTransferBalanceTask.execute((Void) null);
        }

    }

    /**
     * Opens MyDataSource, runs the update or reset chosen by the flag, and closes the source in
     * finally. Progress is shown from doInBackground and hidden in onPostExecute or onCancelled.
     */
    public class TransferBalanceTask extends AsyncTask<Void, Void, Boolean> {

        Boolean transferBalance = true;

        TransferBalanceTask(boolean transferBalance) {
            this.transferBalance = transferBalance;
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            // showProgress posts to the UI thread itself, so it can be called from this worker
            // thread.
            showProgress();
            MyDataSource datasource = new MyDataSource(getActivity());
            datasource.open();
            try {
                if (this.transferBalance) {
                    updateFutureBalances(getActivity(), datasource);
                } else {
                    resetFutureBalances(getActivity(), datasource);
                }
            } finally {
                datasource.close();
            }
            // Returns true whenever the work completes, so onPostExecute hides the progress
            // dialog.
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // A null reference marks that no task is running.
            mTransferBalanceTask = null;
            if (success) {
                hideProgress();
            }
        }

        @Override
        protected void onCancelled() {
            mTransferBalanceTask = null;
            hideProgress();
        }
    }

    /**
     * Posts to the UI thread because the background task calls it. The dialog keeps the screen on
     * while shown and is reused across calls.
     */
    public void showProgress() {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                if (mProgressDialog == null)
                    mProgressDialog = new ProgressDialog(getActivity());
                mProgressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                mProgressDialog.setMessage("Processing...");
                mProgressDialog.show();
            }
        });
    }

    public void hideProgress() {
        getActivity().runOnUiThread(new Runnable() {

            public void run() {
                // A failed dismiss, including one on a dialog that was never created, is logged by
                // its message instead of being thrown.
                try {
                    mProgressDialog.dismiss();
                } catch (Exception e) {
                    if (e.getMessage() != null)
                        Log.e("TorteRia", e.getMessage());
                }
            }
        });
    }

    /**
     * Builds a DateHelper from the context, applies addMonth(-1), and has the data source update
     * future balances from that date.
     */
    private void updateFutureBalances(Context context, MyDataSource datasource) {
        DateHelper d = new DateHelper(context);
        d.addMonth(-1);
        datasource.updateFutureBalancesInternal(d);
    }

    /**
     * Same date setup as updateFutureBalances, but the data source resets future balances instead.
     */
    private void resetFutureBalances(Context context, MyDataSource datasource) {
        DateHelper d = new DateHelper(context);
        d.addMonth(-1);
        datasource.resetFutureBalancesInternal(d);
    }
}
