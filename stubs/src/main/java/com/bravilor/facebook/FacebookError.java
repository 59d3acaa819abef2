package com.bravilor.facebook;

/**
 * Stand-in for the maker's Facebook client (not in this repository): an error that Facebook
 * returned.
 */
public class FacebookError extends Exception {
    public FacebookError(String message) {
        super(message);
    }
}
