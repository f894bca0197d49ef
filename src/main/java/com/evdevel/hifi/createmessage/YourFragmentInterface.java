/*
 * Callback a page implements; CreatePageTwo refreshes its contact grid.
 */
package com.evdevel.hifi.createmessage;

public interface YourFragmentInterface {

    void fragmentBecameVisible();
}
