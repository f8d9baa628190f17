/*
 * Callback for an operation that yields a value of type T or fails with an error object.
 */
package cn.norrovia.base.common.callback;

public interface ResultCallback<T> {
    void onResult(T result);

    void onFailure(Object err);
}
