/*
 * Opens each side-menu info screen under Robolectric against the server inherited from
 * TestSupport.WithServer. It checks what each screen shows for a normal reply, for an altered
 * reply and with no connection. The inherited serverWith and replyWith change what the server
 * answers, and TestSupport.noServer() cuts it off, after which the screens start
 * InternetErrorActivity. Screens load in the background, so the tests poll with
 * TestSupport.waitUntil before reading views, and find alerts through TestSupport.shownDialog or
 * ShadowAlertDialog. The server records each request's fields under its method name, which lets a
 * test check what a screen sent and how many times.
 */
package com.galnofen.khuranatravels;

import static com.galnofen.khuranatravels.TestSupport.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.galnofen.khuranatravels.data.SessionStore;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.Map;
import java.util.TimerTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The info screens behind the side menu: about us, contact us, terms, gallery and feedback. */
@RunWith(RobolectricTestRunner.class)
public class InfoTest extends TestSupport.WithServer {

    @Test
    public void aboutUsShowsTheCompanyText() {
        AboutUsActivity about = open(AboutUsActivity.class);
        // The screen puts its WebView as the first child of the tv_AboutUs layout. The page data
        // arrives later, hence the wait for loaded data.
        WebView page = (WebView) ((LinearLayout) about.findViewById(R.id.tv_AboutUs)).getChildAt(0);
        TestSupport.waitUntil(() -> shadowOf(page).getLastLoadData() != null);
        assertTrue(shadowOf(page).getLastLoadData().data.contains("<h3>About Northwind Coaches</h3>"));
        // The about request carries CompanyID 1.
        assertEquals("1", server.requests("GetCompanyAboutus").get(0).get("CompanyID"));
    }

    @Test
    public void termsShowTheirTextOrTheFailureMessage() throws Exception {
        TermsConditionActivity terms = open(TermsConditionActivity.class);
        WebView page = (WebView) ((LinearLayout) terms.findViewById(R.id.bText)).getChildAt(0);
        TestSupport.waitUntil(() -> shadowOf(page).getLastLoadData() != null);
        assertTrue(shadowOf(page).getLastLoadData().data.contains("Carry a photo identity card"));

        // The (?s) flag lets .* span line breaks, so the whole terms element becomes an empty one.
        // The screen reports the missing text in an alert, and pressing OK finishes it.
        serverWith("(?s)<terms>.*</terms>", "<terms></terms>");
        TermsConditionActivity failed = open(TermsConditionActivity.class);
        AlertDialog alert = (AlertDialog) TestSupport.shownDialog();
        assertEquals("The terms and conditions are not available now.", shadowOf(alert).getMessage());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitUntil(failed::isFinishing);
    }

    @Test
    public void infoScreensWithoutConnectionOpenTheErrorScreen() {
        TestSupport.noServer();
        // nextStarted returns the intent the screen started. For the about and terms screens, that
        // intent names the calling screen in the caller extra.
        Intent about = TestSupport.nextStarted(open(AboutUsActivity.class));
        assertEquals(InternetErrorActivity.class.getName(), TestSupport.screenOf(about));
        assertEquals("AboutUsActivity", about.getStringExtra("caller"));
        Intent terms = TestSupport.nextStarted(open(TermsConditionActivity.class));
        assertEquals("TermsConditionActivity", terms.getStringExtra("caller"));
        Intent gallery = TestSupport.nextStarted(open(GalleryActivity.class));
        assertEquals(InternetErrorActivity.class.getName(), TestSupport.screenOf(gallery));
    }

    @Test
    public void contactUsShowsTheHeadOfficeAndCachedBranchesOnEachVisit() {
        // Two visits must show the same head office and branches. Each visit still sends its own
        // ContactDetailsList request, and each request carries an empty LastUpdateDate.
        for (int visit = 0; visit < 2; visit++) {
            Activity_ContactUs contact = openContactUs();
            assertTrue(contact.customerCareText.getText().toString()
                    .contains("Head Office, Model Town\nJalandhar\n12 Transport Nagar, Model Town"));
            // Position 0 is the sp_branchCity prompt, so position 4 in the selection below is
            // Delhi.
            assertEquals(Arrays.asList(string(R.string.sp_branchCity), "Jalandhar", "Amritsar", "Ludhiana",
                    "Delhi", "Chandigarh"), TestSupport.items(contact.branchSpinner.getAdapter()));
            assertTrue(choose(contact, 4).contains("Bay 21, Kashmere Gate ISBT"));
            assertEquals("", server.requests("ContactDetailsList").get(visit).get("LastUpdateDate").trim());
        }
    }

    @Test
    public void contactUsShowsAHeadOfficeWhoseReplyLacksAField() throws Exception {
        // The head-office record here has only these fields. The care text must still be built
        // from them in the order area, city, address, state and number.
        replyWith("<ContactDetailsList><id>1</id><CityName>Jalandhar</CityName><CityAreaName>Head Office"
                + "</CityAreaName><Address>12 Transport Nagar</Address><StateName>Punjab</StateName>"
                + "<ContactNumber>0181-2222222</ContactNumber><IsHoOffice>1</IsHoOffice><IsActive>1</IsActive>"
                + "<OrderBy>1</OrderBy></ContactDetailsList><StatusMessage><Status>1</Status></StatusMessage>");
        Activity_ContactUs contact = openContactUs();
        assertTrue(contact.customerCareText.getText().toString()
                .startsWith("Head Office\nJalandhar\n12 Transport Nagar\nPunjab\n0181-2222222"));
    }

    @Test
    public void contactUsOfflineOrUnansweredShowsTheCachedBranches() {
        TestSupport.noServer();
        Activity_ContactUs nothingCached = openContactUs();
        // With no server and nothing cached, the spinner holds only the SelectBranchCity prompt.
        assertEquals(Arrays.asList(string(R.string.SelectBranchCity)),
                TestSupport.items(nothingCached.branchSpinner.getAdapter()));

        // Sets the webservice.url system property to the test server, so that one online visit
        // fills the branch cache.
        System.setProperty("webservice.url", server.url());
        openContactUs();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline. The next visit must build its
        // spinner from the cache: the SelectBranchCity prompt plus five branches, six entries in
        // all. The server has still seen only the one ContactDetailsList request.
        shadowOf(cm).setActiveNetworkInfo(null);
        Activity_ContactUs offline = open(Activity_ContactUs.class);
        assertEquals(string(R.string.SelectBranchCity), offline.branchSpinner.getAdapter().getItem(0));
        assertEquals(6, offline.branchSpinner.getAdapter().getCount());
        assertTrue(choose(offline, 3).contains("Booth 4, Ludhiana Bus Stand"));
        assertEquals(1, server.requests("ContactDetailsList").size());
    }

    @Test
    public void galleryShowsTheGalleryPicturesSlidingByThemselves() {
        // Built with a controller rather than open() so the test can destroy the activity
        // afterwards.
        ActivityController<GalleryActivity> screen = Robolectric.buildActivity(GalleryActivity.class).setup();
        GalleryActivity gallery = screen.get();
        TestSupport.waitUntil(() -> gallery.pager.getAdapter() != null);
        // The expected page count changes with the year: two pictures before 2027 and three from
        // then on, with ids 7 and 8 first in either case.
        assertEquals(LocalDate.now().getYear() < 2027 ? 2 : 3, gallery.pager.getAdapter().getCount());
        assertEquals(Arrays.asList("7", "8"), Arrays.asList(gallery.galleryItems.get(0).id,
                gallery.galleryItems.get(1).id));
        // The pager reaches page 1 without the test touching it, which shows that slideTimer moves
        // it along.
        TestSupport.waitUntil(() -> gallery.pager.getCurrentItem() == 1);
        screen.destroy();
        // java.util.Timer throws IllegalStateException on schedule once it has been cancelled, so
        // this shows that destroying the screen cancels slideTimer.
        assertThrows(IllegalStateException.class, () -> gallery.slideTimer.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 1L));
    }

    @Test
    public void galleryAndTermsRepliesWithoutAStatusShowAnAlert() throws Exception {
        // The reply has no Status element. The gallery falls back to the fixed text Data Not
        // Found., while the terms screen shows the reply's own StatusMessage.
        replyWith("<StatusMessage><StatusMessage>Service unavailable.</StatusMessage></StatusMessage>");
        GalleryActivity gallery = open(GalleryActivity.class);
        AlertDialog alert = (AlertDialog) TestSupport.shownDialog();
        assertEquals("Data Not Found.", shadowOf(alert).getMessage());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitUntil(gallery::isFinishing);

        TermsConditionActivity terms = open(TermsConditionActivity.class);
        AlertDialog second = (AlertDialog) TestSupport.shownDialog();
        assertEquals("Service unavailable.", shadowOf(second).getMessage());
        second.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitUntil(terms::isFinishing);
    }

    @Test
    public void galleryWithoutPicturesSaysSo() throws Exception {
        // Removing every type 3 banner with id 7, 8 or 9 leaves no pictures. No adapter is set and
        // the alert appears instead.
        serverWith("<banner id=\"[789]\" type=\"3\"[^>]*>", "");
        GalleryActivity gallery = open(GalleryActivity.class);
        AlertDialog alert = (AlertDialog) TestSupport.shownDialog();
        assertEquals("Data Not Found.", shadowOf(alert).getMessage());
        assertEquals(null, gallery.pager.getAdapter());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitUntil(gallery::isFinishing);
    }

    @Test
    public void feedbackIsPrefilledSentAndAnswered() {
        SessionStore session = new SessionStore(RuntimeEnvironment.getApplication());
        // A logged-in session with user 1001 fills in the name, phone and email fields.
        session.setUserId(1001);
        session.setLoginDetails(true, "Asha Verma", "9876500001", "asha.verma@example.com");
        FeedbackActivity feedback = open(FeedbackActivity.class);
        assertEquals("Asha Verma", feedback.nameField.getText().toString());
        assertEquals("9876500001", feedback.phoneField.getText().toString());
        assertEquals("asha.verma@example.com", feedback.emailField.getText().toString());

        // The spinners report their selections to the activity through listeners afterwards, so
        // the test waits for the stored indexes. Type 1 is sent as Complaints and subject 4 as
        // Android Application.
        feedback.typeSpinner.setSelection(1);
        feedback.subjectSpinner.setSelection(4);
        TestSupport.waitUntil(() -> feedback.selectedSubjectIndex == 4 && feedback.selectedTypeIndex == 1);
        feedback.commentField.setText("The bus left on time.");
        feedback.submitButton.performClick();
        TestSupport.waitUntil(() -> feedback.resultDialog != null && feedback.resultDialog.isShowing());
        // The thank-you text combines the session name with the feedback number taken from the
        // reply.
        assertEquals("Thank you, Asha Verma. Your feedback no. 1 has been received.",
                TestSupport.text(feedback.resultDialog, R.id.txtTitle));
        Map<String, String> sent = server.requests("Send_Feedback").get(0);
        assertEquals(Arrays.asList("1001", "Complaints", "Android Application", "The bus left on time."),
                Arrays.asList(sent.get("UserID"), sent.get("FeedbackType"), sent.get("Subject"),
                        sent.get("Comment")));
        // Confirming the result dialog closes the screen.
        feedback.resultDialog.findViewById(R.id.btnPositive).performClick();
        assertTrue(feedback.isFinishing());
    }

    @Test
    public void feedbackRefusesMissingOrInvalidFields() {
        // Starting from an empty form, each press of submit shows the alert for the first field
        // still failing, in the order name, mobile, email and comment.
        FeedbackActivity feedback = open(FeedbackActivity.class);
        assertRefused(feedback, R.string.alrtName);
        feedback.nameField.setText("Ravi");
        assertRefused(feedback, R.string.alrtMobile);
        feedback.phoneField.setText("9876500002");
        feedback.emailField.setText("ravi@");
        assertRefused(feedback, R.string.alrtEmailValid);
        feedback.emailField.setText("ravi@example.com");
        assertRefused(feedback, R.string.alrtComment);
        // No refused submit reaches the server.
        assertTrue(server.requests("Send_Feedback").isEmpty());

        // With every field valid but no server, submitting starts InternetErrorActivity instead of
        // showing an alert.
        TestSupport.noServer();
        feedback.commentField.setText("Good");
        feedback.submitButton.performClick();
        Intent error = TestSupport.nextStarted(feedback);
        assertEquals(InternetErrorActivity.class.getName(), TestSupport.screenOf(error));
    }

    /**
     * Presses submit, checks that the latest alert shows the given string resource, and dismisses
     * it before the next press.
     */
    private static void assertRefused(FeedbackActivity feedback, int message) {
        feedback.submitButton.performClick();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string(message), shadowOf(alert).getMessage());
        alert.dismiss();
    }

    /**
     * Opens a screen through TestSupport.open, with null as the second argument.
     */
    private static <T extends Activity> T open(Class<T> screen) {
        return TestSupport.open(screen, null);
    }

    private static Activity_ContactUs openContactUs() {
        Activity_ContactUs contact = open(Activity_ContactUs.class);
        // The branch spinner gets its adapter only once the contact data has loaded, so this wait
        // returns a screen ready to be read.
        TestSupport.waitUntil(() -> contact.branchSpinner.getAdapter() != null);
        return contact;
    }

    /** Picks a branch city and returns the details shown for it. */
    private static String choose(Activity_ContactUs contact, int position) {
        // The details text fills in after the selection is handled, and the wait ends once the
        // text is non-empty. If the status text was already filled, the method returns at once
        // with that text.
        contact.branchSpinner.setSelection(position);
        TestSupport.waitUntil(() -> contact.statusText.getText().length() > 0);
        return contact.statusText.getText().toString();
    }
}
