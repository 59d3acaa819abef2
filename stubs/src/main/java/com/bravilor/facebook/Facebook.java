package com.bravilor.facebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for the maker's Facebook sign-in client (not in this repository). It keeps the session,
 * starts the sign-in screen as an activity for a result, and shows the feed dialog as a plain
 * dialog. Nothing is sent anywhere.
 */
public class Facebook {

    public static final String ACTION_LOGIN = "com.bravilor.facebook.action.LOGIN";
    public static final String EXTRA_APP_ID = "app_id";
    public static final String EXTRA_PERMISSIONS = "scope";
    public static final String EXTRA_TOKEN = "access_token";
    public static final String EXTRA_EXPIRES = "expires_in";
    public static final String EXTRA_ERROR = "error";

    public interface DialogListener {
        void onComplete(Bundle values);

        void onFacebookError(FacebookError e);

        void onError(DialogError e);

        void onCancel();
    }

    private final String m_AppId;
    private String m_AccessToken;
    private long m_AccessExpires;
    private int m_AuthActivityCode;
    private DialogListener m_AuthDialogListener;

    public Facebook(String appId) {
        m_AppId = appId;
    }

    public String getAccessToken() {
        return m_AccessToken;
    }

    public void setAccessToken(String token) {
        m_AccessToken = token;
    }

    public long getAccessExpires() {
        return m_AccessExpires;
    }

    public void setAccessExpires(long time) {
        m_AccessExpires = time;
    }

    public void authorize(Activity activity, String[] permissions, int activityCode, DialogListener listener) {
        m_AuthActivityCode = activityCode;
        m_AuthDialogListener = listener;
        activity.startActivityForResult(new Intent(ACTION_LOGIN)
                .putExtra(EXTRA_APP_ID, m_AppId)
                .putExtra(EXTRA_PERMISSIONS, permissions), activityCode);
    }

    /**
     * Answers the listener of authorize when requestCode is its own. The sign-in screen returns
     * RESULT_OK with a token and expiry, or with the error it was given; RESULT_CANCELED with an
     * error when it could not connect.
     */
    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
        DialogListener listener = m_AuthDialogListener;
        if (requestCode != m_AuthActivityCode || listener == null) {
            return;
        }
        m_AuthDialogListener = null;
        String error = (data == null) ? null : data.getStringExtra(EXTRA_ERROR);
        if (resultCode == Activity.RESULT_OK && error == null) {
            setAccessToken(data.getStringExtra(EXTRA_TOKEN));
            setAccessExpires(data.getLongExtra(EXTRA_EXPIRES, 0));
            listener.onComplete(data.getExtras());
        } else if (resultCode == Activity.RESULT_OK) {
            listener.onFacebookError(new FacebookError(error));
        } else if (error != null) {
            listener.onError(new DialogError(error));
        } else {
            listener.onCancel();
        }
    }

    /**
     * Shows a dialog titled with the action that lists the parameters; Post completes, Cancel
     * cancels.
     */
    public void dialog(final Context context, final String action, final Bundle parameters, final DialogListener listener) {
        final StringBuilder text = new StringBuilder();
        for (String key : parameters.keySet()) {
            text.append(key).append(": ").append(parameters.getString(key)).append('\n');
        }
        ((Activity) context).runOnUiThread(new Runnable() {
            public void run() {
                new AlertDialog.Builder(context)
                        .setTitle(action)
                        .setMessage(text.toString())
                        .setPositiveButton("Post", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                listener.onComplete(parameters);
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                listener.onCancel();
                            }
                        })
                        .show();
            }
        });
    }
}
