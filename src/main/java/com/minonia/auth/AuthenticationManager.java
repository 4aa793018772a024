/*
 * Declares an empty interface, implemented here by an authentication manager.
 */
package com.minonia.auth;

public interface AuthenticationManager {
}
