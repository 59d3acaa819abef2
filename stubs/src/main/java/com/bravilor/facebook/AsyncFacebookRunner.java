/*
 * Logout sends no request and always reports "true", unlike the Facebook SDK, which returns the
 * server's response.
 */
package com.bravilor.facebook;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

/**
 * Stand-in for the maker's asynchronous Facebook requests (not in this repository): logout ends
 * the session off the UI thread.
 */
public class AsyncFacebookRunner {

    public interface RequestListener {
        void onComplete(String response, Object state);

        void onIOException(IOException e, Object state);

        void onFileNotFoundException(FileNotFoundException e, Object state);

        void onMalformedURLException(MalformedURLException e, Object state);

        void onFacebookError(FacebookError e, Object state);
    }

    private final Facebook m_Facebook;

    public AsyncFacebookRunner(Facebook facebook) {
        m_Facebook = facebook;
    }

    public void logout(final Context context, final RequestListener listener) {
        new Thread(new Runnable() {
            public void run() {
                m_Facebook.setAccessToken(null);
                m_Facebook.setAccessExpires(0);
                listener.onComplete("true", null);
            }
        }).start();
    }
}
