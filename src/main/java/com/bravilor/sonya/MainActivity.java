package com.bravilor.sonya;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher activity: shows SBView and creates the store and the Facebook session that the
 * engine calls.
 */
public class MainActivity extends Activity {

    private static MainActivity m_Instance;
    private SBStore m_Store;
    private SBFacebook m_Facebook;
    private ProgressDialog m_ProgressDialog;

    public static MainActivity GetInstance() {
        return m_Instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first: the store, its providers and SBFacebook read it in their constructors.
        m_Instance = this;
        setContentView(new SBView(this));
        m_Store = new SBStore();
        SBApplication Application = (SBApplication) getApplication();
        m_Facebook = new SBFacebook(Application.GetMetadataString("facebook_app_id", ""));
        Application.GetTracker();
    }

    public SBStore GetStore() {
        return m_Store;
    }

    public SBFacebook GetFacebook() {
        return m_Facebook;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        m_Store.onActivityResult(requestCode, resultCode, data);
        m_Facebook.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        m_Store.onResume();
    }

    @Override
    protected void onDestroy() {
        m_Store.DestroyStore();
        super.onDestroy();
    }

    public static void ShowAlert(final String title, final String message) {
        m_Instance.runOnUiThread(new Runnable() {
            public void run() {
                new AlertDialog.Builder(m_Instance)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton("OK", null)
                        .show();
            }
        });
    }

    /**
     * Looks the name up in this package's resources, which keep their package when the app is
     * installed under another package name.
     */
    public static String GetString(String name) {
        return m_Instance.getString(m_Instance.getResources().getIdentifier(name, "string", MainActivity.class.getPackage().getName()));
    }

    /**
     * Shows one progress dialog at a time; further calls keep the one already shown.
     */
    public static void ShowProgressDialog(final String title) {
        m_Instance.runOnUiThread(new Runnable() {
            public void run() {
                if (m_Instance.m_ProgressDialog == null) {
                    m_Instance.m_ProgressDialog = ProgressDialog.show(m_Instance, title, null, true);
                }
            }
        });
    }

    public static void HideProgressDialog() {
        m_Instance.runOnUiThread(new Runnable() {
            public void run() {
                if (m_Instance.m_ProgressDialog != null) {
                    m_Instance.m_ProgressDialog.dismiss();
                    m_Instance.m_ProgressDialog = null;
                }
            }
        });
    }
}
