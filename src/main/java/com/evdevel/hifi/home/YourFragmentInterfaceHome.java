/*
 * Declares a single no-argument callback, fragmentBecameVisible, for implementing classes.
 */
package com.evdevel.hifi.home;

public interface YourFragmentInterfaceHome {
    void fragmentBecameVisible();
}
