/*
 * Covers the screens behind the More tab. more starts a signed-in MainActivity on tab 4. list
 * waits until a ListView has laid out an expected number of rows, and change fills and submits the
 * password form, then returns the alert it raises. The tests walk through About us and a contact's
 * detail with its dial and mail intents, and the speak-up screen with its retaliation contacts.
 * They also run the password rules, a real password change followed by fresh logins, and the terms
 * and privacy pages opened in their own activity.
 */
package com.st.stlifeaugmented.main;

import static com.st.stlifeaugmented.main.SignedIn.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import com.st.stlifeaugmented.STApp;
import com.st.stlifeaugmented.TestApp;
import com.st.stlifeaugmented.activities.*;
import com.st.stlifeaugmented.fragments.topics.*;
import com.st.stlifeaugmented.more.*;
import com.stintegrity.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MoreTest {

    static MainActivity more() {
        MainActivity main = start().get();
        tab(main, 4);
        return main;
    }

    /**
     * Counts laid-out children rather than adapter items, so once the wait ends getChildAt can
     * reach every expected row.
     */
    static ListView list(MainActivity main, int id, int count) {
        ListView list = view(main).findViewById(id);
        TestApp.waitFor(() -> list.getChildCount() == count);
        return list;
    }

    /** The contacts of content 10, one without a picture; a contact's detail, its phones and mail; no bio, no bio label. */
    @Test
    public void aboutUsListsTheContactsAndOpensOne() {
        MainActivity main = more();
        click(main, R.id.about_us);
        ListView contacts = list(main, R.id.contacts, 3);
        assertEquals("Jane Doe", text(contacts.getChildAt(0), R.id.contact_name));
        assertEquals("Chief Compliance Officer", text(contacts.getChildAt(0), R.id.contact_function));
        // Pictures load asynchronously; the first contact's picture arrives later, while the third
        // has none and its drawable stays null.
        TestApp.waitFor(() -> ((ImageView) contacts.getChildAt(0).findViewById(R.id.contact_picture)).getDrawable() != null);
        assertEquals("Kim Lee", text(contacts.getChildAt(2), R.id.contact_name));
        assertEquals("Ethics Advisor", text(contacts.getChildAt(2), R.id.contact_function));
        assertNull(((ImageView) contacts.getChildAt(2).findViewById(R.id.contact_picture)).getDrawable());

        shadowOf(contacts).performItemClick(0);
        idle();
        View contact = view(main);
        assertEquals("Jane Doe", text(contact, R.id.contact_name));
        assertTrue(text(contact, R.id.contact_bio).startsWith("Jane leads the ethics team."));
        // Tapping the mobile number starts ACTION_DIAL whose URI carries the number exactly as
        // listed.
        contact.findViewById(R.id.contact_phone_mobile).performClick();
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("+41 79 000 00 03", dial.getData().getSchemeSpecificPart());
        // Mail goes through a chooser wrapping an ACTION_SENDTO intent addressed to the contact.
        contact.findViewById(R.id.contact_email).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("jane.doe@st.example", mail.getData().getSchemeSpecificPart());

        main.onBackPressed();
        idle();
        // Back rebuilds the list, so it is looked up again and waited for before the second row is
        // tapped.
        shadowOf(list(main, R.id.contacts, 3)).performItemClick(1);
        idle();
        assertEquals("John Roe", text(view(main), R.id.contact_name));
        // A contact without a bio hides both the bio and its label.
        assertEquals(View.GONE, view(main).findViewById(R.id.contact_bio).getVisibility());
        assertEquals(View.GONE, view(main).findViewById(R.id.contact_bio_label).getVisibility());
    }

    /** Content 18 with a block per tab; "contact us"; "more" leads to content 19 and the four bundled contacts. */
    @Test
    public void speakUpAndRetaliationContacts() {
        MainActivity main = more();
        click(main, R.id.speak_up);
        TestApp.waitFor(() -> text(view(main), R.id.description).length() > 0);
        assertTrue(text(view(main), R.id.description).startsWith("Speak up: raise a concern"));
        ViewGroup tabs = view(main).findViewById(R.id.expand);
        // Speak-up shows two expandable blocks; only the title of the second is checked.
        assertEquals(2, tabs.getChildCount());
        assertEquals("What happens next", text(tabs.getChildAt(1), R.id.item_name));
        // Contact us here opens About us, and back returns to speak-up for the next row.
        click(main, R.id.contact_us);
        assertTrue(top(main) instanceof AboutUsFragment);
        main.onBackPressed();
        idle();

        click(main, R.id.retaliation_more);
        assertTrue(top(main) instanceof RetaliationContactsFragment);
        TestApp.waitFor(() -> text(view(main), R.id.description).length() > 0);
        assertTrue(text(view(main), R.id.description).startsWith("Nobody may be punished"));
        // The retaliation contacts sit in R.id.list, not in R.id.contacts, and there must be four
        // of them.
        ListView contacts = list(main, R.id.list, 4);
        assertEquals("Chief People Officer, Human Resources", text(contacts.getChildAt(1), R.id.contact_function));
        assertEquals("General Counsel", text(contacts.getChildAt(3), R.id.contact_function));
        shadowOf(contacts).performItemClick(1);
        idle();
        assertTrue(top(main) instanceof ContactFragment);
        assertEquals("Sam Bernard", text(view(main), R.id.contact_name));
        TestApp.waitFor(() -> ((ImageView) view(main).findViewById(R.id.contact_picture)).getDrawable() != null);
    }

    static String change(MainActivity main, String old, String password, String confirmation) {
        // Resetting makes sure alert() returns this submission's dialog and not one left by an
        // earlier call.
        ShadowDialog.reset();
        ((EditText) view(main).findViewById(R.id.previous_password)).setText(old);
        ((EditText) view(main).findViewById(R.id.new_password)).setText(password);
        ((EditText) view(main).findViewById(R.id.new_password_confirmation)).setText(confirmation);
        click(main, R.id.change_password);
        // The result may depend on the portal's answer, so the alert is waited for.
        TestApp.waitFor(() -> alert() != null);
        return alert();
    }

    /** Each rule of the form and a wrong current password give their messages. */
    @Test
    public void passwordRulesAndWrongCurrentPassword() {
        MainActivity main = more();
        click(main, R.id.password);
        // Empty new fields give the fill-fields message, and a confirmation one letter short gives
        // the match error.
        assertEquals(main.getString(R.string.please_fill_fields), change(main, "Wonder2024", "", ""));
        assertEquals(main.getString(R.string.password_match_error), change(main, "Wonder2024", "Looking4Glass", "Looking4Glas"));
        // Each candidate lacks a capital, a lower-case letter or a digit, is too short, or has a
        // symbol, and must get the bad-characters message. The candidate is passed as the
        // assertion message, so a failure names it.
        for (String bad : new String[] {"lookingglass4", "LOOKINGGLASS4", "LookingGlass", "Look4", "Looking4Glass!"}) {
            assertEquals(bad, main.getString(R.string.password_bad_characters), change(main, "Wonder2024", bad, bad));
        }
        // A well-formed new password paired with a wrong current one comes back as not changed.
        assertEquals(main.getString(R.string.password_not_changed), change(main, "Wonder2023", "Looking4Glass", "Looking4Glass"));
    }

    /** A valid change clears the form, stores a new token, opens the grid; only the new password logs in. */
    @Test
    public void passwordChangeIsSentAndOnlyTheNewOneLogsIn() {
        MainActivity main = more();
        click(main, R.id.password);
        View form = view(main);
        // The token before the change is kept to show that a successful change replaces it.
        String token = STApp.getCsrfToken();
        assertEquals(main.getString(R.string.password_changed), change(main, "Wonder2024", "Looking4Glass", "Looking4Glass"));
        assertEquals("", text(form, R.id.previous_password) + text(form, R.id.new_password) + text(form, R.id.new_password_confirmation));
        assertNotEquals(token, STApp.getCsrfToken());
        // Idling lets the navigation posted after the change run, so the grid is on top.
        idle();
        assertTrue(top(main) instanceof TopicsGridFragment);

        // The old password no longer works: login returns null and the failure alert shows.
        assertNull(login("alice", "Wonder2024"));
        assertEquals(main.getString(R.string.login_failed), alert());
        assertEquals(MainActivity.class.getName(), login("alice", "Looking4Glass").getComponent().getClassName());
    }

    /** Terms and privacy each open TermsAndPolicyActivity with their text. */
    @Test
    public void termsAndPrivacyOpenWithTheirText() {
        MainActivity main = more();
        int[] rows = {R.id.terms_of_use, R.id.data_privacy_policy};
        String[] titles = {"Terms of use", "Privacy policy"};
        String[] texts = {"This app gives employees", "We keep only the data"};
        // Started activities are only recorded here, so each intent is taken back and built by
        // hand to check its title and text.
        for (int i = 0; i < rows.length; i++) {
            click(main, rows[i]);
            Intent intent = shadowOf(main).getNextStartedActivity();
            assertEquals(TermsAndPolicyActivity.class.getName(), intent.getComponent().getClassName());
            Activity terms = Robolectric.buildActivity(TermsAndPolicyActivity.class, intent).setup().get();
            assertEquals(titles[i], text(terms.findViewById(R.id.toolbar), R.id.toolbar_title));
            assertTrue(text(terms.getWindow().getDecorView(), R.id.content).contains(texts[i]));
        }
    }
}
