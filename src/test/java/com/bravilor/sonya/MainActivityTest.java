/*
 * Tests MainActivity's startup under Robolectric and the pieces it creates: SBView with its input
 * connection, SBStore with the provider its package name picks, SBFacebook, and the analytics
 * tracker read from manifest metadata. Start is shared with the provider tests: it can rewrite the
 * package name the app reports and then runs the activity through setup. Click and LatestMessage
 * drive the most recent alert dialog. Purchases are checked through the static list that
 * ShadowSBStore records.
 */
package com.bravilor.sonya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;


import com.google.android.gms.analytics.Tracker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void ClearEngine() {
        // The list is static and shared by all tests, so it is emptied before each one.
        ShadowSBStore.m_Purchases.clear();
    }

    /** Starts the app as Android does, under packageName when it is not null. */
    static ActivityController<MainActivity> Start(String packageName) {
        if (packageName != null) {
            SBApplication app = (SBApplication) RuntimeEnvironment.getApplication();
            // Rewrites the package name held in the base context's package info, so the app
            // reports it. This must happen before setup, which creates SBStore and so picks the
            // provider.
            ReflectionHelpers.setField(ReflectionHelpers.getField(app.getBaseContext(), "mPackageInfo"), "mPackageName", packageName);
        }
        // setup runs create, start and resume, and windowFocusChanged(true) then gives the window
        // focus.
        return Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
    }

    static void Click(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        // Runs what the click posted to the main thread before the caller checks the results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static CharSequence LatestMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage();
    }

    @Test
    public void startShowsSBViewAndCreatesStoreFacebookAndTracker() {
        MainActivity activity = Start(null).get();

        assertSame(activity, MainActivity.GetInstance());
        assertTrue(activity.getApplication() instanceof SBApplication);
        View content = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(content instanceof SBView);
        assertNotNull(activity.GetStore());
        assertNotNull(activity.GetFacebook());
        // The field being set shows that onCreate's GetTracker call built the tracker.
        assertNotNull(ReflectionHelpers.getField(activity.getApplication(), "m_Tracker"));
    }

    @Test
    public void metadataIdsReachTheSharedTrackerAndFacebook() {
        SBApplication app = (SBApplication) RuntimeEnvironment.getApplication();
        // The metadata is placed on the package manager's own package info so that SBApplication
        // reads it at start.
        ApplicationInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        info.metaData = new Bundle();
        info.metaData.putString("google_analytics_tracker_id", "UA-1234-5");
        info.metaData.putString("facebook_app_id", "5678");

        MainActivity activity = Start(null).get();

        assertEquals("5678", ReflectionHelpers.getField(activity.GetFacebook(), "m_AppId"));
        Tracker tracker = app.GetTracker();
        assertEquals("UA-1234-5", ReflectionHelpers.getField(tracker, "m_TrackingId"));
        // A second call returns the same tracker, so it is built once and kept.
        assertSame(tracker, app.GetTracker());
        // A key that is missing returns the default given.
        assertEquals("fallback", app.GetMetadataString("missing_key", "fallback"));
    }

    @Test
    public void trackerWithoutMetadataLogsAndIsStillBuilt() {
        SBApplication app = (SBApplication) RuntimeEnvironment.getApplication();

        Tracker tracker = app.GetTracker();

        // Without metadata a tracker is still built, and the first log under GoogleAnalytics is an
        // error.
        assertEquals("", ReflectionHelpers.getField(tracker, "m_TrackingId"));
        assertEquals(Log.ERROR, ShadowLog.getLogsForTag("GoogleAnalytics").get(0).type);
    }

    @Test
    public void keyboardGetsOptionsAndBackspaceBecomesDelKeys() {
        MainActivity activity = Start(null).get();
        SBView view = (SBView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        view.requestFocus();
        final List<String> keys = new ArrayList<>();
        // Records each key event SBView receives and returns false, so normal handling continues.
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                keys.add(keyCode + (event.getAction() == KeyEvent.ACTION_DOWN ? " down" : " up"));
                return false;
            }
        });
        EditorInfo info = new EditorInfo();

        InputConnection connection = view.onCreateInputConnection(info);

        assertTrue(connection instanceof SBInputConnection);
        assertEquals(EditorInfo.IME_ACTION_DONE, info.actionId);
        assertEquals(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN, info.imeOptions);
        assertEquals(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, info.inputType);

        // Deleting two characters sends no key event; only a one-character delete becomes a DEL
        // press and release.
        connection.deleteSurroundingText(2, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, keys.size());

        connection.deleteSurroundingText(1, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(KeyEvent.KEYCODE_DEL + " down", KeyEvent.KEYCODE_DEL + " up"), keys);
    }

    private static Object ProviderFor(String packageName) {
        return ReflectionHelpers.getField(Start(packageName).get().GetStore(), "m_StoreProvider");
    }

    @Test
    public void packageNamePicksTheProviderFirstMatchWins() {
        // Cases are checked in order, so .oem.full wins over .amzn: the last case contains both
        // and still gets the dummy store.
        assertTrue(ProviderFor("com.bravilor.sonya.oem.full") instanceof SBDummyStoreProvider);
        assertTrue(ProviderFor("com.bravilor.sonya.mobowl.onestore") instanceof OneStoreStoreProvider);
        assertTrue(ProviderFor("com.bravilor.sonya.amzn") instanceof AmazonStoreProvider);
        // A package name with no store suffix falls back to Google Play.
        assertTrue(ProviderFor("com.bravilor.sonya") instanceof GoogleStoreProvider);
        assertTrue(ProviderFor("com.bravilor.sonya.amzn.oem.full") instanceof SBDummyStoreProvider);
    }

    @Test
    public void dummyStoreBuysCancelsAndRestoresThroughDialogs() {
        SBStore store = Start("com.bravilor.sonya.oem.full").get().GetStore();

        store.BeginPurchase("coins");
        // The dummy store asks through a dialog instead of opening a store.
        assertEquals("Begin purchase: coins", LatestMessage().toString());
        Click(DialogInterface.BUTTON_POSITIVE);
        store.BeginPurchase("coins");
        Click(DialogInterface.BUTTON_NEGATIVE);
        store.RestorePurchases();
        Click(DialogInterface.BUTTON_POSITIVE);

        // The positive button buys coins as PURCHASED, the negative button cancels the second try,
        // and a confirmed restore finishes the package name itself as PURCHASED.
        assertEquals(Arrays.asList("coins:0", "coins:1", "com.bravilor.sonya.oem.full:0"), ShadowSBStore.m_Purchases);
    }

    @Test
    public void unlockIsPurchasedAtOnce() {
        SBStore store = Start(null).get().GetStore();

        // An unlock is finished as PURCHASED at once and returns true.
        assertTrue(store.BeginUnlockPurchase("unlock_all", false));

        assertEquals(Arrays.asList("unlock_all:0"), ShadowSBStore.m_Purchases);
    }
}
