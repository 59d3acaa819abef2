/*
 * Wraps the Facebook client so that native code can log in, log out and open a feed dialog. Each
 * outcome is reported through a static native callback: 2 on success, 1 on any failure or cancel.
 * The access token and its expiry persist in a private SharedPreferences file: the constructor
 * restores them, a completed login writes them, and a completed logout clears the file. The
 * activity must forward onActivityResult here so the login flow can finish.
 */
package com.bravilor.sonya;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.bravilor.facebook.AsyncFacebookRunner;
import com.bravilor.facebook.DialogError;
import com.bravilor.facebook.Facebook;
import com.bravilor.facebook.FacebookError;
import com.bravilor.facebook.Util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Iterator;

import org.json.JSONObject;

public class SBFacebook extends Facebook {

    /**
     * Name of the preferences file that holds the session; the two keys below store the token and
     * its expiry inside it.
     */
    private static final String SESSION_KEY = "facebook-session";
    private static final String SESSION_TOKEN = "access_token";
    private static final String SESSION_EXPIRES = "expires_in";

    /**
     * Restores any saved session; when nothing has been saved, the token is null and the expiry is
     * 0.
     */
    SBFacebook(final String appId) {
        super(appId);
        SharedPreferences session = MainActivity.GetInstance().getSharedPreferences(SESSION_KEY, Context.MODE_PRIVATE);
        this.setAccessToken(session.getString(SESSION_TOKEN, null));
        this.setAccessExpires(session.getLong(SESSION_EXPIRES, 0));
    }

    /**
     * Splits on commas without trimming, so "email, user_likes" yields " user_likes" with a
     * leading space. Request code 1234 is passed to authorize, and the result returns through
     * onActivityResult below.
     */
    public void loginAsync(String permissions) {
        // Permissions arrive comma-separated; an empty string asks for none.
        String[] permissionsArray = permissions.isEmpty() ? new String[] {} : permissions.split(",");
        authorize( MainActivity.GetInstance(), permissionsArray, 1234, new Facebook.DialogListener() {
            @Override
            public void onFacebookError(FacebookError e) {
                Util.logd("Facebook", "Message: onFacebookError");
                MainActivity.ShowAlert("Facebook error","Internal Facebook error");
                NativeLoginCallback(1);
            }

            @Override
            public void onError(DialogError e) {
                Util.logd("Facebook", "Message: onError");
                MainActivity.ShowAlert("Connection error","Check your internet connection");
                NativeLoginCallback(1);
            }

            @Override
            public void onComplete(Bundle values) {
                Util.logd("Facebook", " NO Message: onComplete");
                // Saves the token and expiry the client now holds so that the next constructor
                // call restores the session; commit writes synchronously before the native side is
                // notified.
                SharedPreferences.Editor session = MainActivity.GetInstance().getSharedPreferences(SESSION_KEY, Context.MODE_PRIVATE).edit();
                session.putString(SESSION_TOKEN, getAccessToken());
                session.putLong(SESSION_EXPIRES, getAccessExpires());
                session.commit();
                NativeLoginCallback(2);
            }

            @Override
            public void onCancel() {
                Util.logd("Facebook", " NO Message: onCancel");

                NativeLoginCallback(1);
            }
        });
    }


    public void logoutAsync() {

        // Logout runs asynchronously, and only onComplete clears the saved session, so any failure
        // path leaves the stored token in place.
        AsyncFacebookRunner asyncRunner = new AsyncFacebookRunner(this);

        asyncRunner.logout(MainActivity.GetInstance(), new AsyncFacebookRunner.RequestListener() {
            @Override
            public void onComplete(String response, Object state) {
                SharedPreferences.Editor session = MainActivity.GetInstance().getSharedPreferences(SESSION_KEY, Context.MODE_PRIVATE).edit();
                session.clear();
                session.commit();
                NativeLogoutCallback(2);
            }

            @Override
            public void onIOException(IOException e, Object state) {

                NativeLogoutCallback(1);
            }

            @Override
            public void onFileNotFoundException(FileNotFoundException e, Object state) {

                NativeLogoutCallback(1);
            }

            @Override
            public void onMalformedURLException(MalformedURLException e, Object state) {

                NativeLogoutCallback(1);
            }

            @Override
            public void onFacebookError(FacebookError e, Object state) {

                NativeLogoutCallback(1);
            }
        });
    }


    /**
     * Converts a JSON object string into string entries of a Bundle; for example,
     * {"link":"a","name":"b"} gives two entries. Unparseable input reports 1 and opens no dialog.
     */
    public void dialogAsync(String parameters) {

        Bundle parametersBundle= new Bundle();
        try {
            JSONObject json_parameters = new JSONObject(parameters);

            for (Iterator<String> iterator = json_parameters.keys(); iterator.hasNext();) {
                String key = iterator.next();
                parametersBundle.putString(key, json_parameters.getString(key));
            }

        } catch (Exception e) {
            e.printStackTrace();
            NativeDialogCallback(1);
            return;
        }
        // Always opens the "feed" dialog; its outcome arrives on this listener rather than as a
        // return value.
        dialog(MainActivity.GetInstance(), "feed", parametersBundle, new Facebook.DialogListener() {
            @Override
            public void onFacebookError(FacebookError e) {
                NativeDialogCallback(1);

            }
            @Override
            public void onError(DialogError e) {
                NativeDialogCallback(1);
            }
            @Override
            public void onComplete(Bundle values) {
                NativeDialogCallback(2);
            }
            @Override
            public void onCancel() {
                NativeDialogCallback(1);
            }
        });
    }

    /**
     * Must be called from the activity's onActivityResult so that a login started by loginAsync
     * can deliver its result.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        this.authorizeCallback(requestCode, resultCode, data);
    }

    static native void NativeLoginCallback(int result);
    static native void NativeLogoutCallback(int result);
    static native void NativeDialogCallback(int result);

}
