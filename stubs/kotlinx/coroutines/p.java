// Stands in for kotlinx-coroutines' CompletableDeferred under the minified name
// kotlinx.coroutines.p: a value that is completed once, held in an RxJava SingleSubject.
package kotlinx.coroutines;

import io.reactivex.subjects.SingleSubject;

public class p<T> {
    private final SingleSubject<T> value = SingleSubject.create();

    // complete: false when a value was already set
    public synchronized boolean a(T result) {
        if (value.hasValue())
            return false;
        value.onSuccess(result);
        return true;
    }
}
