// Stands in for RxJava 2's Completable under the minified name c.a.b_2: a Completable that hands
// every subscription on to the io.reactivex.Completable it wraps, with the short names the app calls.
package c.a;

import io.reactivex.Completable;
import io.reactivex.CompletableObserver;
import io.reactivex.CompletableSource;

public class b_2 extends Completable {
    private final CompletableSource source;

    public b_2(CompletableSource source) {
        this.source = source;
    }

    @Override
    protected void subscribeActual(CompletableObserver observer) {
        source.subscribe(observer);
    }

    // complete
    public static b_2 a() {
        return new b_2(Completable.complete());
    }

    // andThen
    public b_2 c(CompletableSource next) {
        return new b_2(andThen(next));
    }

    // blockingAwait
    public void b() {
        blockingAwait();
    }
}
