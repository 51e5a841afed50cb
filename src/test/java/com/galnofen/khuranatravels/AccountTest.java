/*
 * Robolectric tests that drive the account screens as a user would: they type into fields, click
 * views, and then check the alert that follows, the intent the screen starts, and what the server
 * received, which server.requests gives per operation as maps of element name to value. Since
 * replies come after a click returns, alertAfterClick waits for a fresh alert that is not a
 * progress dialog. The SMS test builds an SMS-DELIVER PDU with pdu and septets and broadcasts it,
 * so the verification screen reads the code itself.
 */
package com.galnofen.khuranatravels;

import static com.galnofen.khuranatravels.TestSupport.open;
import static com.galnofen.khuranatravels.TestSupport.screenOf;
import static com.galnofen.khuranatravels.TestSupport.string;
import static com.galnofen.khuranatravels.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;

import com.galnofen.khuranatravels.data.SessionStore;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Sign in, registration with the SMS code, and the forgotten password, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends TestSupport.WithServer {

    /**
     * Not registered when a test starts; 9876500001, by contrast, is an account the tests sign in
     * with and that registration refuses as already registered.
     */
    private static final String NEW_MOBILE = "9812345670";

    /**
     * With nobody signed in, the menu's ivMenuLogout view leads to the sign-in screen; after
     * signing in it reads Logout, and the menu header shows the account's name, mobile and email.
     */
    @Test
    public void signsInFromTheMenuAndTheMenuHeaderShowsTheUser() {
        Activity home = open(SelectJourneyActivity.class, null);
        home.findViewById(R.id.ivMenuLogout).performClick();
        Activity login = open(TestSupport.nextStarted(home));
        assertTrue(login instanceof LoginActivity);

        Intent next = signIn(login, "9876500001", "asha@123");
        assertEquals(SelectJourneyActivity.class.getName(), screenOf(next));
        Activity signedIn = open(next);
        assertEquals("Asha Verma", text(signedIn, R.id.tv_userName));
        assertEquals("9876500001", text(signedIn, R.id.tv_mobile));
        assertEquals("asha.verma@example.com", text(signedIn, R.id.tv_email));
        assertEquals("Logout", text(signedIn, R.id.ivMenuLogout));
    }

    /**
     * Checks run in order: an empty login id is refused first, then an empty password, and neither
     * sends anything, so three clicks give one MyBookingLogin request. A refused sign-in keeps the
     * screen open.
     */
    @Test
    public void signInRefusesEmptyFieldsAndAWrongPasswordAndShowsThePassword() throws Exception {
        Activity login = open(LoginActivity.class, null);
        assertEquals(string(R.string.alrtLoginId), alertAfterClick(login, R.id.btnlogin));
        type(login, R.id.txtEmail_login, "asha.verma@example.com");
        assertEquals(string(R.string.alrtUserPass), alertAfterClick(login, R.id.btnlogin));
        type(login, R.id.rg_login_password, "wrong-pass");
        assertEquals("The password is not correct.", alertAfterClick(login, R.id.btnlogin));
        assertEquals(1, server.requests("MyBookingLogin").size());
        assertFalse(login.isFinishing());

        // The show-password box switches the field away from PasswordTransformationMethod; a
        // second click masks it again.
        EditText password = login.findViewById(R.id.rg_login_password);
        login.findViewById(R.id.Chk_ShowPassword_login).performClick();
        assertFalse(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        login.findViewById(R.id.Chk_ShowPassword_login).performClick();
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);

        // replyWith makes the server answer with this body; the alert shows the inner
        // StatusMessage text.
        replyWith("<StatusMessage><StatusMessage>Sign-in is not available now.</StatusMessage></StatusMessage>");
        Activity unanswered = open(LoginActivity.class, null);
        type(unanswered, R.id.txtEmail_login, "asha.verma@example.com");
        type(unanswered, R.id.rg_login_password, "asha@123");
        assertEquals("Sign-in is not available now.", alertAfterClick(unanswered, R.id.btnlogin));
    }

    /**
     * Saved update details must outlive a failed version check: with no server the sign-in screen
     * shows exactly one no-connection alert, keeps whats_new as saved, and retries, giving a
     * second alert, only once OK is pressed.
     */
    @Test
    public void signInVersionCheckWithoutConnectionKeepsTheSavedVersionAndRetriesOnceAnswered() {
        new SessionStore(RuntimeEnvironment.getApplication()).saveUpdateInfo(1, "Round trips", 0, "");
        TestSupport.noServer();
        open(LoginActivity.class, null);
        TestSupport.waitUntil(() -> networkAlerts().size() == 1);
        // A 500 ms pause lets any unrequested retry show its alert before the count is checked
        // again.
        long settled = System.currentTimeMillis() + 500;
        TestSupport.waitUntil(() -> System.currentTimeMillis() > settled);
        assertEquals(1, networkAlerts().size());
        assertEquals("Round trips", RuntimeEnvironment.getApplication()
                .getSharedPreferences("KhuranaTravelsSession", 0).getString("whats_new", null));
        networkAlerts().get(0).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitUntil(() -> networkAlerts().size() == 2);
    }

    /**
     * The verification screen gets the mobile number and the full name as typed; the email goes
     * out with its letters' case unchanged, and the chosen radio button as Male.
     */
    @Test
    public void registersFromTheSignInScreenAndTheServerKeepsACode() {
        Intent verification = register(NEW_MOBILE);
        assertEquals(VerificationActivity.class.getName(), screenOf(verification));
        assertEquals(NEW_MOBILE, verification.getStringExtra("REG_PHONE"));
        assertEquals("Ravi Kumar", verification.getStringExtra("REG_NAME"));
        Map<String, String> sent = server.requests("ApplicationRegistration").get(0);
        assertEquals("Ravi.K@Mail2.example.co.in", sent.get("EmailID"));
        assertEquals("Male", sent.get("Gender"));
        assertNotNull(server.verificationCode(NEW_MOBILE));
    }

    @Test
    public void registrationRefusesBadFieldsAUsedNumberAndNoConnection() {
        Activity form = fromSignIn(R.id.txt_sign);
        fill(form, "Ravi", NEW_MOBILE, "ravi@example.com", "secret1", "secret1");
        // Gender is checked before the text fields: with every field valid the first alert is
        // about gender, so it is chosen once here and each case below breaks one field.
        assertEquals(string(R.string.alrtGender), alertAfterClick(form, R.id.btn_Registration));
        form.findViewById(R.id.rb_male).performClick();
        // Each row is name, mobile, email, password, confirmation and the expected alert; only the
        // last row, a number already registered, passes the screen's own checks and reaches the
        // server, hence one request in all.
        String[][] cases = {
                {"", NEW_MOBILE, "ravi@example.com", "secret1", "secret1", string(R.string.alrtName)},
                {"Ravi", "", "ravi@example.com", "secret1", "secret1", string(R.string.alrtMobile)},
                {"Ravi", "1812345670", "ravi@example.com", "secret1", "secret1", string(R.string.alrtNumber)},
                {"Ravi", "98123", "ravi@example.com", "secret1", "secret1", string(R.string.alrtMobileLength)},
                {"Ravi", NEW_MOBILE, "ravi@example", "secret1", "secret1", string(R.string.alrtEmailValid)},
                {"Ravi", NEW_MOBILE, "ravi@example.com", "short", "short",
                        string(R.string.alrtUserPasskvalidLength)},
                {"Ravi", NEW_MOBILE, "ravi@example.com", "secret1", "secret2", string(R.string.alrtPasswordMatch)},
                {"Ravi", "9876500001", "ravi@example.com", "secret1", "secret1",
                        "Mobile number 9876500001 is already registered. Please log in."}};
        for (String[] c : cases) {
            fill(form, c[0], c[1], c[2], c[3], c[4]);
            assertEquals(c[5], alertAfterClick(form, R.id.btn_Registration));
        }
        assertEquals(1, server.requests("ApplicationRegistration").size());

        // Without a server a valid form shows no alert but opens InternetErrorActivity.
        TestSupport.noServer();
        fill(form, "Ravi", NEW_MOBILE, "ravi@example.com", "secret1", "secret1");
        form.findViewById(R.id.btn_Registration).performClick();
        assertEquals(InternetErrorActivity.class.getName(), screenOf(TestSupport.nextStarted(form)));
    }

    @Test
    public void theCodeFromTheSmsVerifiesTheNumberAndLeadsToSignIn() {
        // The SMS carries the code the server issued; the screen picks it up from the broadcast
        // and fills the code field, which the test polls for.
        Activity verify = open(register(NEW_MOBILE));
        String code = server.verificationCode(NEW_MOBILE);
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
        sms.putExtra("pdus", new Object[] {pdu("VM-KHURNA", "Your verification code is " + code)});
        RuntimeEnvironment.getApplication().sendBroadcast(sms);
        TestSupport.waitUntil(() -> code.equals(text(verify, R.id.et_VarificationCode)));

        // Confirming the success alert leads to sign-in, where the new account's password is
        // accepted.
        assertEquals("Your mobile number is verified. Please log in.",
                alertAfterClick(verify, R.id.btn_Submit));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent next = TestSupport.nextStarted(verify);
        assertEquals(LoginActivity.class.getName(), screenOf(next));
        assertEquals(SelectJourneyActivity.class.getName(),
                screenOf(signIn(open(next), NEW_MOBILE, "secret1")));
    }

    @Test
    public void verificationRefusesAWrongCodeResendsAfterTheTimerAndChangesTheNumber() {
        Activity verify = open(register(NEW_MOBILE));
        String first = server.verificationCode(NEW_MOBILE);
        // The resend link starts disabled; idleFor advances the main looper's clock 61 seconds,
        // past the timer, which enables it.
        assertFalse(verify.findViewById(R.id.tv_click).isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(verify.findViewById(R.id.tv_click).isEnabled());

        assertEquals(string(R.string.alrtOtp), alertAfterClick(verify, R.id.btn_Submit));
        // Chooses a code sure to differ from the real one: 222222 if the real code is 111111, else
        // 111111.
        type(verify, R.id.et_VarificationCode, first.equals("111111") ? "222222" : "111111");
        assertEquals("The verification code is not correct.", alertAfterClick(verify, R.id.btn_Submit));
        verify.findViewById(R.id.tv_click).performClick();
        // A resend needs the captcha shown in tv_captcha: "?" is refused, and copying the shown
        // text lets the resend send a second ApplicationRegistration, which gives a new code.
        type(verify, R.id.et_captcha, "?");
        assertEquals(string(R.string.alrtCaptcha), alertAfterClick(verify, R.id.btn_Resend));
        type(verify, R.id.et_captcha, text(verify, R.id.tv_captcha));
        verify.findViewById(R.id.btn_Resend).performClick();
        TestSupport.waitUntil(() -> server.requests("ApplicationRegistration").size() == 2);
        assertNotEquals(first, server.verificationCode(NEW_MOBILE));

        // The change-number link returns to the registration screen and finishes this one.
        verify.findViewById(R.id.tv_click_mo).performClick();
        Intent back = TestSupport.nextStarted(verify);
        assertEquals(RegistrationActivity.class.getName(), screenOf(back));
        assertTrue(verify.isFinishing());
    }

    @Test
    public void forgottenPasswordIsSentForAKnownMobile() {
        Activity forgot = fromSignIn(R.id.txt_forgetpassword);
        type(forgot, R.id.et_MobileNo, "9876500001");
        // The message names only the last four digits of the mobile; confirming it and idling the
        // looper finishes the screen.
        assertEquals("Your password has been sent to your registered mobile number ending 0001.",
                alertAfterClick(forgot, R.id.btn_submit));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(forgot.isFinishing());
    }

    @Test
    public void forgottenPasswordRefusesAnEmptyFormAndAnUnknownEmail() {
        Activity forgot = fromSignIn(R.id.txt_forgetpassword);
        // An empty form is refused on the screen; the unknown email reaches the server, whose
        // refusal leaves the screen open, so one ForgetPassword request in all.
        assertEquals(string(R.string.alrtMobileOrEmail), alertAfterClick(forgot, R.id.btn_submit));
        type(forgot, R.id.et_EmailAddress, "nobody@example.com");
        assertEquals("No account matches the mobile number or email ID given.",
                alertAfterClick(forgot, R.id.btn_submit));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(forgot.isFinishing());
        assertEquals(1, server.requests("ForgetPassword").size());
    }

    /** The screen that the sign-in screen's link opens. */
    private static Activity fromSignIn(int link) {
        // Opens a fresh sign-in screen, clicks the link and opens whatever screen its intent
        // names.
        Activity login = open(LoginActivity.class, null);
        login.findViewById(link).performClick();
        return open(TestSupport.nextStarted(login));
    }

    /** Fills the registration form and returns the screen it opens. */
    private Intent register(String mobile) {
        Activity form = fromSignIn(R.id.txt_sign);
        fill(form, "Ravi Kumar", mobile, "Ravi.K@Mail2.example.co.in", "secret1", "secret1");
        form.findViewById(R.id.rb_male).performClick();
        form.findViewById(R.id.btn_Registration).performClick();
        return TestSupport.nextStarted(form);
    }

    private static void fill(Activity form, String name, String mobile, String email, String password,
            String confirm) {
        type(form, R.id.txtName, name);
        type(form, R.id.txtPhone, mobile);
        type(form, R.id.txtEmail, email);
        type(form, R.id.rg_et_password, password);
        type(form, R.id.rg_et_confirmpassword, confirm);
    }

    private static Intent signIn(Activity login, String id, String password) {
        type(login, R.id.txtEmail_login, id);
        type(login, R.id.rg_login_password, password);
        login.findViewById(R.id.btnlogin).performClick();
        return TestSupport.nextStarted(login);
    }

    /** The alerts shown so far that report no network connection. */
    private static List<AlertDialog> networkAlerts() {
        // getShownDialogs lists every dialog shown so far, closed ones included, so the count only
        // grows; alerts are matched by their message text.
        List<AlertDialog> alerts = new ArrayList<AlertDialog>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && string(R.string.networkConnection)
                    .equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
                alerts.add((AlertDialog) dialog);
            }
        }
        return alerts;
    }

    /** Clicks the view and returns the message of the next alert shown (progress dialogs aside). */
    private static String alertAfterClick(Activity activity, int id) {
        // The previous latest alert is kept so that one left over from an earlier click is not
        // taken as the answer.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        activity.findViewById(id).performClick();
        AlertDialog[] shown = new AlertDialog[1];
        // ProgressDialog is itself an AlertDialog, so it is skipped while a request runs; the
        // one-element array lets the lambda hand back the dialog it saw.
        TestSupport.waitUntil(() -> (shown[0] = ShadowAlertDialog.getLatestAlertDialog()) != before
                && !(shown[0] instanceof ProgressDialog) && shown[0].isShowing());
        return String.valueOf(shadowOf(shown[0]).getMessage());
    }

    /** One SMS-DELIVER PDU with an alphanumeric sender and a GSM 7-bit body. */
    private static byte[] pdu(String sender, String body) {
        byte[] from = septets(sender);
        byte[] text = septets(body);
        // Four bytes before the sender, then nine fixed bytes and the body-length byte, then the
        // packed body. For a nine-character sender septets gives (9 * 7 + 7) / 8 = 8 bytes, and
        // the sender-length byte is 16, counting half-bytes.
        byte[] pdu = new byte[4 + from.length + 10 + text.length];
        pdu[1] = 0x04;
        pdu[2] = (byte) (from.length * 2);
        pdu[3] = (byte) 0xD0;
        System.arraycopy(from, 0, pdu, 4, from.length);
        int at = 4 + from.length;
        System.arraycopy(new byte[] {0, 0, 0x72, 0x10, 0x61, 0x21, 0, 0, 0}, 0, pdu, at, 9);
        // The body length counts characters, not bytes, so a reader unpacks exactly that many
        // septets; a 30-character body packs into 27 bytes.
        pdu[at + 9] = (byte) body.length();
        System.arraycopy(text, 0, pdu, at + 10, text.length);
        return pdu;
    }

    private static byte[] septets(String text) {
        // Packs each character's low seven bits end to end; (n * 7 + 7) / 8 rounds up, so 8
        // characters fit in 7 bytes.
        byte[] packed = new byte[(text.length() * 7 + 7) / 8];
        for (int i = 0; i < text.length(); i++) {
            int bit = i * 7;
            packed[bit / 8] |= (byte) (text.charAt(i) << (bit % 8));
            // A character starting at bit offset 0 or 1 fits in its byte; from offset 2 its top
            // bits spill into the next byte. Character 1 starts at bit 7: one bit goes into byte
            // 0, and the right shift by 1 puts the other six into byte 1.
            if (bit % 8 > 1) {
                packed[bit / 8 + 1] |= (byte) (text.charAt(i) >> (8 - bit % 8));
            }
        }
        return packed;
    }

    /**
     * Replaces the field's whole text, so each call overwrites what the previous case typed.
     */
    private static void type(Activity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }
}
