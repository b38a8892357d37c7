/*
 * Callbacks a pager host calls when a page is shown or left.
 */
package com.dalridex.tonosparawhatsapp;

public interface FragmentLifecycle {
    public void onPauseFragment();
    public void onResumeFragment();
}
