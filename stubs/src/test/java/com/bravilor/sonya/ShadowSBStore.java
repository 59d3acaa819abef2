package com.bravilor.sonya;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the native engine's side of SBStore (the engine is not here): records each
 * purchase it receives as "productId:state" and takes every product.
 */
@Implements(SBStore.class)
public class ShadowSBStore {

    public static final List<String> m_Purchases = Collections.synchronizedList(new ArrayList<>());

    @Implementation
    protected static boolean StoreEndPurchase(String productId, int state) {
        m_Purchases.add(productId + ":" + state);
        return true;
    }
}
