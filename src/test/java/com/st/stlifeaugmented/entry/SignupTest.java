/*
 * Drives the signup screen through five cases: registering with a company address prefix, the
 * refusal alerts, the terms links, the account request form for other addresses, and the terms and
 * policy screens. The helpers read three things: the fragment currently in R.id.frame_layout, the
 * toolbar title, and the first text in a view tree. register() clicks and then blocks until either
 * the completion fragment appears or an alert shows; it dismisses any alert so the next attempt
 * starts with no dialog open. Tests that send requests start the portal first, while the terms
 * tests need no network.
 */
package com.st.stlifeaugmented.entry;

import static com.st.stlifeaugmented.entry.SplashLobbyLoginTest.dialogText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.st.stlifeaugmented.TestApp;
import com.st.stlifeaugmented.activities.SignupActivity;
import com.st.stlifeaugmented.activities.TermsAndPolicyActivity;
import com.st.stlifeaugmented.signup.CustomSignupFragment;
import com.st.stlifeaugmented.signup.SignupCompleteFragment;
import com.stintegrity.android.R;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class SignupTest {

    private final Context app = RuntimeEnvironment.getApplication();

    private static Fragment shown(SignupActivity a) {
        // The fragment placed in the frame tells which signup step is on screen.
        return a.getSupportFragmentManager().findFragmentById(R.id.frame_layout);
    }

    private static String title(SignupActivity a) {
        return ((TextView) a.findViewById(R.id.toolbar_title)).getText().toString();
    }

    private static void type(SignupActivity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Taps register and waits for the confirmation screen or an alert; returns the alert text. */
    private static String register(SignupActivity a) {
        a.findViewById(R.id.register).performClick();
        // The portal replies asynchronously, so this polls for either outcome. A null alert text
        // afterwards means registration succeeded.
        TestApp.waitFor(() -> shown(a) instanceof SignupCompleteFragment || dialogText() != null);
        String text = dialogText();
        // Dismissing makes dialogText() return null until a new alert appears, so the next
        // register() call cannot read this one again.
        if (text != null) ShadowDialog.getLatestDialog().dismiss();
        return text;
    }

    private static String containsText(View v) {
        // Only the first child is followed at each level. The result is the text of the first
        // TextView reached along that path, or an empty string when the path ends without one.
        return v instanceof TextView ? ((TextView) v).getText().toString()
                : v instanceof android.view.ViewGroup && ((android.view.ViewGroup) v).getChildCount() > 0
                ? containsText(((android.view.ViewGroup) v).getChildAt(0)) : "";
    }

    @Test
    public void companyAddressSignup() {
        TestApp.startPortal();
        SignupActivity a = Robolectric.buildActivity(SignupActivity.class).setup().get();
        type(a, R.id.premail, "carol");
        // Without the conditions checkbox ticked, register shows signup_conditions at once, with
        // no wait for the portal.
        a.findViewById(R.id.register).performClick();
        assertEquals(app.getString(R.string.signup_conditions), dialogText());
        ShadowDialog.getLatestDialog().dismiss();

        a.findViewById(R.id.checkbox1).performClick();
        // Once the checkbox is ticked, the same prefix registers and the completion fragment
        // replaces the form.
        assertEquals(null, register(a));
        Fragment done = shown(a);
        assertEquals(app.getString(R.string.signup_complete_register_text), containsText(done.getView()));
        assertEquals(app.getString(R.string.signup_confirm), title(a));

        // On the completion step, the toolbar navigation finishes the activity.
        a.findViewById(R.id.toolbar_navigation).performClick();
        assertTrue(a.isFinishing());

        // A fresh screen that registers the same prefix gets signup_user_exist, which shows the
        // first registration reached the portal.
        SignupActivity again = Robolectric.buildActivity(SignupActivity.class).setup().get();
        again.findViewById(R.id.checkbox1).performClick();
        type(again, R.id.premail, "carol");
        assertEquals(app.getString(R.string.signup_user_exist), register(again));
    }

    /** Empty prefix, an address the portal does not know (403), an existing user (422), also one named beyond Latin-1. */
    @Test
    public void companyAddressRefusals() {
        TestApp.startPortal();
        SignupActivity a = Robolectric.buildActivity(SignupActivity.class).setup().get();
        a.findViewById(R.id.checkbox1).performClick();
        // The checkbox is ticked first so that each refusal below comes from the address alone. An
        // empty prefix is refused before anything is sent.
        assertEquals(app.getString(R.string.please_fill_fields), register(a));
        type(a, R.id.premail, "carol@elsewhere.example");
        assertEquals(app.getString(R.string.signup_address_unknown), register(a));
        type(a, R.id.premail, "alice");
        assertEquals(app.getString(R.string.signup_user_exist), register(a));
        // The ampersand and the letter beyond Latin-1 must reach the portal unchanged for it to
        // find the existing user and answer with the same alert.
        type(a, R.id.premail, "Łucja & Ola");
        assertEquals(app.getString(R.string.signup_user_exist), register(a));
    }

    /** The links in the terms text open the matching text. */
    @Test
    public void termsLinksOpenTermsAndPolicy() {
        SignupActivity a = Robolectric.buildActivity(SignupActivity.class).setup().get();
        TextView terms = a.findViewById(R.id.terms);
        // Collects the clickable spans in the terms text, in text order. The first one is expected
        // to open the terms and the second the privacy policy.
        ClickableSpan[] links = ((Spanned) terms.getText()).getSpans(0, terms.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        // Calling onClick directly skips touch handling. The span's click launches
        // TermsAndPolicyActivity with a TYPE extra.
        links[0].onClick(terms);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(TermsAndPolicyActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("TYPE_TERMS", next.getStringExtra("TYPE"));
        links[1].onClick(terms);
        assertEquals("TYPE_DATA_PRIVACY", shadowOf(a).getNextStartedActivity().getStringExtra("TYPE"));
    }

    @Test
    public void accountRequest() {
        PortalServer portal = TestApp.startPortal();
        SignupActivity a = Robolectric.buildActivity(SignupActivity.class).setup().get();
        // custom_mail swaps in the account request fragment through a transaction that runs on the
        // main looper, so the looper is idled before the fragment is checked.
        a.findViewById(R.id.custom_mail).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(shown(a) instanceof CustomSignupFragment);
        a.findViewById(R.id.checkbox1).performClick();
        type(a, R.id.name, "Doe");
        type(a, R.id.employeeFirstName, "Jane");
        type(a, R.id.email, "jane.doe@partner.example");
        // Name, first name and address alone are refused with please_fill_fields; the employee
        // number is also required.
        assertEquals(app.getString(R.string.please_fill_fields), register(a));
        type(a, R.id.employeeNumber, "4711");
        assertEquals(null, register(a));
        assertEquals(app.getString(R.string.signup_complete_ask_text), containsText(shown(a).getView()));
        assertEquals(app.getString(R.string.singup_ask_confirm), title(a));
        // The portal keeps every account request it receives. Exactly one entry proves the refused
        // attempt sent nothing and the accepted one sent the typed fields, under the keys email
        // and employe_number.
        List<Map<String, Object>> requests = portal.accountRequests();
        assertEquals(1, requests.size());
        assertEquals("jane.doe@partner.example", requests.get(0).get("email"));
        assertEquals("4711", requests.get(0).get("employe_number"));
    }

    private TermsAndPolicyActivity openTerms(String type) {
        // Builds the activity straight from a TYPE extra, the same extra the terms links set.
        Intent intent = new Intent(app, TermsAndPolicyActivity.class).putExtra("TYPE", type);
        return Robolectric.buildActivity(TermsAndPolicyActivity.class, intent).setup().get();
    }

    /** TYPE_TERMS shows the terms, any other type the policy; back and a right swipe close it. */
    @Test
    public void termsAndPolicyScreens() {
        TermsAndPolicyActivity terms = openTerms("TYPE_TERMS");
        assertEquals(app.getString(R.string.terms_of_use), ((TextView) terms.findViewById(R.id.toolbar_title)).getText().toString());
        assertTrue(((TextView) terms.findViewById(R.id.content)).getText().toString().contains("Keep your password to yourself."));
        // Back finishes the terms screen.
        terms.onBackPressed();
        assertTrue(terms.isFinishing());

        TermsAndPolicyActivity policy = openTerms("TYPE_DATA_PRIVACY");
        assertEquals(app.getString(R.string.data_privacy_policy), ((TextView) policy.findViewById(R.id.toolbar_title)).getText().toString());
        assertTrue(((TextView) policy.findViewById(R.id.content)).getText().toString().contains("What we collect"));
        // The drag runs left to right from 0.1 to 0.9 of the window width; for a width of 1000
        // that is from 100 to 900. This swipe closes the policy screen.
        float w = policy.getWindow().getDecorView().getWidth();
        SplashLobbyLoginTest.swipe(policy, w * 0.1f, w * 0.9f);
        assertTrue(policy.isFinishing());
    }
}
