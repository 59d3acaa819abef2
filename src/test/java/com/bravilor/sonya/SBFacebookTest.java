/*
 * Tests SBFacebook inside a running MainActivity under Robolectric, with ShadowSBFacebook
 * recording the result code of each native callback. Login runs through the stub Facebook client:
 * loginAsync starts the sign-in screen for a result, and receiveResult hands a result back to it.
 * The tests expect 2 for a completed login, logout or post, and 1 for any cancel or failure.
 */
package com.bravilor.sonya;

import static com.bravilor.sonya.MainActivityTest.Click;
import static com.bravilor.sonya.MainActivityTest.LatestMessage;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.bravilor.facebook.Facebook;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SBFacebookTest {

    private MainActivity m_Activity;

    @Before
    public void Start() {
        // The shadow's lists are static and outlive each test, so they are emptied before the next
        // test counts results.
        ShadowSBFacebook.m_LoginResults.clear();
        ShadowSBFacebook.m_LogoutResults.clear();
        ShadowSBFacebook.m_DialogResults.clear();
        m_Activity = MainActivityTest.Start(null).get();
    }

    /** Logs in; the sign-in screen returns resultCode with data. */
    private void LogIn(int resultCode, Intent data) {
        m_Activity.GetFacebook().loginAsync("email,user_friends");
        // Checks that the comma-separated permissions reached the sign-in screen as an array
        // before the screen is answered.
        ShadowActivity.IntentForResult started = shadowOf(m_Activity).getNextStartedActivityForResult();
        assertEquals(Facebook.ACTION_LOGIN, started.intent.getAction());
        assertArrayEquals(new String[] {"email", "user_friends"}, started.intent.getStringArrayExtra(Facebook.EXTRA_PERMISSIONS));
        shadowOf(m_Activity).receiveResult(started.intent, resultCode, data);
    }

    private static Intent Token() {
        return new Intent().putExtra(Facebook.EXTRA_TOKEN, "token-1").putExtra(Facebook.EXTRA_EXPIRES, 4102444800000L);
    }

    @Test
    public void loginIsSavedAndComesBackOnTheNextStart() {
        LogIn(Activity.RESULT_OK, Token());

        assertEquals(Arrays.asList(2), ShadowSBFacebook.m_LoginResults);
        // A second, fresh activity must restore the session that the first one saved.
        SBFacebook facebook = MainActivityTest.Start(null).get().GetFacebook();
        assertEquals("token-1", facebook.getAccessToken());
        assertEquals(4102444800000L, facebook.getAccessExpires());
    }

    @Test
    public void canceledOrFailedLoginGivesOneAndSavesNothing() {
        // Three failures, one for each failing branch of authorizeCallback: no data is a cancel, a
        // canceled result with an error means no connection, and RESULT_OK with an error is a
        // Facebook error. Each reports 1.
        LogIn(Activity.RESULT_CANCELED, null);
        LogIn(Activity.RESULT_CANCELED, new Intent().putExtra(Facebook.EXTRA_ERROR, "offline"));
        assertEquals("Check your internet connection", LatestMessage().toString());
        LogIn(Activity.RESULT_OK, new Intent().putExtra(Facebook.EXTRA_ERROR, "denied"));

        assertEquals("Internal Facebook error", LatestMessage().toString());
        assertEquals(Arrays.asList(1, 1, 1), ShadowSBFacebook.m_LoginResults);
        assertNull(MainActivityTest.Start(null).get().GetFacebook().getAccessToken());
    }

    @Test
    public void logoutClearsTheSavedSession() throws Exception {
        LogIn(Activity.RESULT_OK, Token());

        m_Activity.GetFacebook().logoutAsync();
        // Logout completes on a background thread, so this polls up to 100 times at 50 ms, about
        // five seconds, for its callback.
        for (int i = 0; i < 100 && ShadowSBFacebook.m_LogoutResults.isEmpty(); i++) {
            Thread.sleep(50);
        }

        assertEquals(Arrays.asList(2), ShadowSBFacebook.m_LogoutResults);
        assertTrue(m_Activity.getSharedPreferences("facebook-session", Context.MODE_PRIVATE).getAll().isEmpty());
    }

    @Test
    public void feedDialogShowsTheParametersAndReportsPostOrCancel() {
        SBFacebook facebook = m_Activity.GetFacebook();

        // The JSON becomes the dialog's parameters, listed as key: value lines under the title
        // feed.
        facebook.dialogAsync("{\"name\":\"Level 3\",\"caption\":\"Done\"}");
        String message = LatestMessage().toString();
        assertTrue(message.contains("name: Level 3") && message.contains("caption: Done"));
        assertEquals("feed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        Click(DialogInterface.BUTTON_POSITIVE);
        facebook.dialogAsync("{}");
        Click(DialogInterface.BUTTON_NEGATIVE);
        // Text that is not JSON reports 1 without showing a dialog, so the latest dialog is still
        // the dismissed one.
        facebook.dialogAsync("not json");

        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(Arrays.asList(2, 1, 1), ShadowSBFacebook.m_DialogResults);
    }
}
