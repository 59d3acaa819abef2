package com.bravilor.sonya;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the native engine's side of SBFacebook (the engine is not here): records the result
 * of each callback it receives.
 */
@Implements(SBFacebook.class)
public class ShadowSBFacebook {

    public static final List<Integer> m_LoginResults = Collections.synchronizedList(new ArrayList<>());
    public static final List<Integer> m_LogoutResults = Collections.synchronizedList(new ArrayList<>());
    public static final List<Integer> m_DialogResults = Collections.synchronizedList(new ArrayList<>());

    @Implementation
    protected static void NativeLoginCallback(int result) {
        m_LoginResults.add(result);
    }

    @Implementation
    protected static void NativeLogoutCallback(int result) {
        m_LogoutResults.add(result);
    }

    @Implementation
    protected static void NativeDialogCallback(int result) {
        m_DialogResults.add(result);
    }
}
