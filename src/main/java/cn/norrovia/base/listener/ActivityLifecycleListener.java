/*
 * Pause and resume hooks; NorroViaManager passes the activity's onPause and onResume only to
 * modules that implement this interface.
 */
package cn.norrovia.base.listener;

public interface ActivityLifecycleListener {
    void onPause();

    void onResume();
}
