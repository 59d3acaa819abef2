/*
 * Tests OneStoreStoreProvider, chosen for ".mobowl.onestore" packages, by driving it through its
 * dialogs and the screens it starts for a result. Return answers the last started screen the way
 * that screen would. LogIn confirms the login prompt and returns OK, which each purchase test
 * needs first. Idle reads the provider's m_OperationType to tell whether an operation has ended,
 * because the provider runs one operation at a time.
 */
package com.bravilor.sonya;

import static com.bravilor.sonya.MainActivityTest.Click;
import static com.bravilor.sonya.MainActivityTest.LatestMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.onestore.iap.api.IapEnum;
import com.onestore.iap.api.PurchaseClient;
import com.onestore.iap.api.PurchaseData;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class OneStoreStoreProviderTest {

    private ActivityController<MainActivity> m_Controller;
    private MainActivity m_Activity;
    private SBStore m_Store;

    @Before
    public void StartOnOneStore() {
        ShadowSBStore.m_Purchases.clear();
        m_Controller = MainActivityTest.Start("com.bravilor.sonya.mobowl.onestore");
        m_Activity = m_Controller.get();
        m_Store = m_Activity.GetStore();
    }

    private Object Provider() {
        return ReflectionHelpers.getField(m_Store, "m_StoreProvider");
    }

    private PurchaseClient Client() {
        return ReflectionHelpers.getField(Provider(), "m_PurchaseClient");
    }

    private boolean Idle() {
        // NONE means no operation is in progress.
        return "NONE".equals(ReflectionHelpers.getField(Provider(), "m_OperationType").toString());
    }

    /** The screen that the provider started last returns resultCode and data. */
    private ShadowActivity.IntentForResult Return(String action, int resultCode, Intent data) {
        // Takes the next unanswered screen, so each Return consumes one start and fails if the
        // action differs.
        ShadowActivity.IntentForResult started = shadowOf(m_Activity).getNextStartedActivityForResult();
        assertEquals(action, started.intent.getAction());
        // receiveResult reaches the activity's onActivityResult, which MainActivity forwards to
        // the store.
        shadowOf(m_Activity).receiveResult(started.intent, resultCode, data);
        return started;
    }

    private void LogIn() {
        m_Store.BeginPurchase("gem_pack");
        Click(DialogInterface.BUTTON_POSITIVE);
        Return(PurchaseClient.ACTION_LOGIN, Activity.RESULT_OK, new Intent());
    }

    /**
     * The signature string is one that fails verification, as the invalid-signature message in the
     * test below shows.
     */
    private static Intent PurchaseResult(String payload) throws Exception {
        String data = new JSONObject().put("productId", "gem_pack").put("purchaseState", 0).put("developerPayload", payload).toString();
        return new Intent()
                .putExtra(PurchaseClient.EXTRA_PURCHASE_DATA, data)
                .putExtra(PurchaseClient.EXTRA_PURCHASE_SIGNATURE, "bm90IHNpZ25lZA==");
    }

    @Test
    public void firstPurchaseAsksToLogInAndLogsIn() {
        m_Store.BeginPurchase("gem_pack");
        // A progress dialog is shown first, then the login prompt.
        assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof ProgressDialog);
        assertEquals(MainActivity.GetString("onestore_iap_alert_login"), LatestMessage().toString());
        // Declining leaves the provider idle and starts no screen.
        Click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(Idle());
        assertNull(shadowOf(m_Activity).getNextStartedActivityForResult());

        m_Store.BeginPurchase("gem_pack");
        Click(DialogInterface.BUTTON_POSITIVE);
        assertFalse(Idle());
        // The login screen is started with request code 1001. An OK result ends the operation and
        // marks the client logged in.
        assertEquals(1001, Return(PurchaseClient.ACTION_LOGIN, Activity.RESULT_OK, new Intent()).requestCode);

        assertTrue(Idle());
        assertTrue((Boolean) ReflectionHelpers.getField(Client(), "m_IsLoggedIn"));
    }

    @Test
    public void purchaseChecksPayloadAndSignatureAndOneOperationAtATime() throws Exception {
        LogIn();

        m_Store.BeginPurchase("gem_pack");
        // The restore arrives while the purchase is still running. The next started screen is
        // still the purchase.
        m_Store.RestorePurchases();
        assertFalse(Idle());
        ShadowActivity.IntentForResult started = shadowOf(m_Activity).peekNextStartedActivityForResult();
        // The payload the provider saved in the activity's preferences must match the one sent
        // with the purchase.
        String payload = m_Activity.getPreferences(Context.MODE_PRIVATE).getString("PAYLOAD", null);
        assertEquals("gem_pack", started.intent.getStringExtra(PurchaseClient.EXTRA_PRODUCT_ID));
        assertEquals(payload, started.intent.getStringExtra(PurchaseClient.EXTRA_DEVELOPER_PAYLOAD));
        // With the right payload, the check fails on the signature and the provider returns to
        // idle.
        assertEquals(2001, Return(PurchaseClient.ACTION_PURCHASE, Activity.RESULT_OK, PurchaseResult(payload)).requestCode);
        assertEquals(MainActivity.GetString("onestore_iap_err_invalid_signature"), LatestMessage().toString());
        assertTrue(Idle());

        m_Store.BeginPurchase("gem_pack");
        // The payload is checked before the signature: the same signature now reports the payload
        // error instead.
        Return(PurchaseClient.ACTION_PURCHASE, Activity.RESULT_OK, PurchaseResult("forged"));
        assertEquals(MainActivity.GetString("onestore_iap_err_invalid_payload"), LatestMessage().toString());

        m_Store.BeginPurchase("gem_pack");
        // A canceled purchase screen ends the operation. None of the three attempts delivered
        // anything.
        Return(PurchaseClient.ACTION_PURCHASE, Activity.RESULT_CANCELED, null);
        assertTrue(Idle());
        assertTrue(ShadowSBStore.m_Purchases.isEmpty());
    }

    @Test
    public void restoreDeliversOnlyVerifiedPurchases() throws Exception {
        LogIn();
        m_Store.RestorePurchases();
        // With nothing owned, the restore reports no records.
        assertEquals(MainActivity.GetString("onestore_iap_err_no_records"), LatestMessage().toString());

        String data = "{\"productId\":\"gem_pack\",\"purchaseState\":0}";
        // Adds an owned purchase whose signature fails verification.
        Client().addOwnedPurchase(IapEnum.ProductType.IN_APP.getType(), new PurchaseData(data, "bm90IHNpZ25lZA=="));
        // Reset so that LatestMessage reads the dialog from the second restore.
        ShadowDialog.reset();
        m_Store.RestorePurchases();

        // The unverified purchase is dropped, so the restore again reports no records and delivers
        // nothing.
        assertEquals(MainActivity.GetString("onestore_iap_err_no_records"), LatestMessage().toString());
        assertTrue(ShadowSBStore.m_Purchases.isEmpty());
    }

    @Test
    public void unlockDeliversAtOnceAndDestroyReleasesTheClient() {
        // The unlock is delivered before any login, without starting a store screen.
        assertTrue(m_Store.BeginUnlockPurchase("gem_pack", false));
        LogIn();

        // Destroying the activity calls DestroyStore, after which the client must no longer be
        // connected.
        m_Controller.pause().stop().destroy();

        assertEquals(Arrays.asList("gem_pack:0"), ShadowSBStore.m_Purchases);
        assertFalse((Boolean) ReflectionHelpers.getField(Client(), "m_IsConnected"));
    }
}
