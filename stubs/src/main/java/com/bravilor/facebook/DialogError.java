package com.bravilor.facebook;

/**
 * Stand-in for the maker's Facebook client (not in this repository): the sign-in screen could not
 * connect.
 */
public class DialogError extends Exception {
    public DialogError(String message) {
        super(message);
    }
}
