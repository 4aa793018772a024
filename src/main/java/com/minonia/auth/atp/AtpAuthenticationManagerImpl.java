/*
 * Implements the empty authentication interface and holds only a private static lock object.
 */
package com.minonia.auth.atp;

import com.minonia.auth.AuthenticationManager;

public class AtpAuthenticationManagerImpl implements AuthenticationManager {

    private static final Object LOCK = new Object();
}
