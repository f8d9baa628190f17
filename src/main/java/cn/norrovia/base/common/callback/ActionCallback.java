/*
 * Callback for an action that either succeeds with no value or fails with an error object.
 */
package cn.norrovia.base.common.callback;

public interface ActionCallback {
    void onSuccess();

    void onFailure(Object err);
}
