/*
 * Receives the outcome of an asynchronous operation: either a result or an exception.
 */
package gr.valmevex;

public interface Callback<T> {

    void onSuccess(T result);

    void onFailure(Exception error);
}
