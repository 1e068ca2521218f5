/*
 * Tests Util's currency handling in two ways. One way drives EntryActivity's keypad under a German
 * configuration, where a typed sum is shown formatted and the saved entry keeps its plain value.
 * The other formats directly with the stored currency and reads texts back through an EditText,
 * and the tip page's view is built on its own. Each test works on the shared Robolectric
 * application from TestBook.
 */
package de.torteria.app;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.text.NumberFormat;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Util's currency parse and format round trip for the texts the entry screen's keypad writes.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    private final Context context = TestBook.context();

    /** The entry screen's keypad in German: 12,5 + 3 shows 15,50 €, the keypad reopens on 15,5; -2 is saved as -2. */
    @Test
    @Config(qualifiers = "de-rDE-w411dp-h891dp-port-xxhdpi")
    public void keypadSumIsShownInTheCurrencyAndSavedAsItsValue() {
        // Written before the screen is built, so the format it picks up is euros.
        PrefHelper.writePref(context, "currency", "EUR");
        MyDataSource book = TestBook.book();
        TestBook.category(book, "Food", true, 300);
        // The extra names the category by its uuid, which TestBook.category set to the name
        // "Food".
        Intent intent = new Intent(context, EntryActivity.class).putExtra("categoryUuid", "Food");
        EntryActivity screen = Robolectric.buildActivity(EntryActivity.class, intent).setup().get();
        EditText value = screen.findViewById(R.id.editTextActValue);

        // Focus goes to the field and is settled before any key is pressed, so the screen has
        // reacted to the focus first.
        value.requestFocus();
        TestBook.settle();
        // Trace: 1, 2, comma and 5 type 12,5, then plus 3 and OK sum it to 15.5, shown with two
        // decimals, a no-break space and the euro sign.
        press(screen, R.id.button1, R.id.button2, R.id.buttonKomma, R.id.button5, R.id.buttonPlus, R.id.button3,
                R.id.buttonOK);
        assertEquals("15,50\u00a0€", value.getText().toString());

        value.requestFocus();
        TestBook.settle();
        // On refocus the formatted 15,50 € is turned back into the bare 15,5 for editing.
        assertEquals("15,5", value.getText().toString());
        // The four deletes clear the four characters of 15,5, so the minus starts a fresh negative
        // value.
        press(screen, R.id.buttonDel, R.id.buttonDel, R.id.buttonDel, R.id.buttonDel, R.id.buttonMinus, R.id.button2,
                R.id.buttonOK);
        assertEquals("-2,00\u00a0€", value.getText().toString());

        // The save goes through the options menu and is settled before the book is read back.
        shadowOf(screen).clickMenuItem(R.id.menu_save);
        TestBook.settle();
        ArrayList<Entry> entries = book.getAllEntries();
        assertEquals(1, entries.size());
        // The entry holds the number -2, not the formatted text.
        assertEquals(-2, entries.get(0).getValue(), 0);
        book.close();
    }

    /** The stored currency, not the locale's, in a new format each call; half-typed keypad texts count as 0. */
    @Test
    public void storedCurrencyIsFormattedAndParsedBack() {
        PrefHelper.writePref(context, "currency", "EUR");
        NumberFormat ungrouped = Util.getCurrencyFormat(context);
        // Only this instance loses grouping: the next call still gives "€1,234.50", which shows
        // each call returns its own format.
        ungrouped.setGroupingUsed(false);
        assertEquals(-1234.5, value(ungrouped.format(-1234.5)), 1e-9);
        String grouped = Util.getCurrencyFormat(context).format(1234.5);
        // With no locale qualifier the default locale's comma grouping and decimal point apply,
        // but the symbol is the stored euro.
        assertEquals("€1,234.50", grouped);
        assertEquals(1234.5, value(grouped), 1e-9);
        assertEquals(1234.5, value("1234.5"), 1e-9);
        // Empty text, a lone minus and a trailing point are texts the keypad can leave half typed;
        // all read as 0.
        assertEquals(0, value(""), 0);
        assertEquals(0, value("-"), 0);
        assertEquals(0, value("0."), 0);
    }

    /**
     * A fresh EditText holds the text, since Util reads the value from a field rather than from a
     * string.
     */
    private double value(String text) {
        EditText edit = new EditText(context);
        edit.setText(text);
        return Util.getValueFromEditText(edit, context);
    }

    /**
     * Clicks each button in order and settles after each one, so the work a key starts is done
     * before the next key.
     */
    private static void press(EntryActivity screen, int... buttons) {
        for (int id : buttons) {
            screen.findViewById(id).performClick();
            TestBook.settle();
        }
    }

    /** The tip page's only constructor gives it no text: the page shows without one. */
    @Test
    public void tipPageShowsWithoutAText() {
        // Built with no container and no saved state, outside any activity, so only the inflated
        // layout is checked.
        View page = new FragmentTipp().onCreateView(LayoutInflater.from(context), null, null);
        assertEquals("", ((TextView) page.findViewById(R.id.textView1)).getText().toString());
    }
}
