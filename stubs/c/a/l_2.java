// Stands in for RxJava 2's Single under the minified name c.a.l_2: a Single that hands every
// subscription on to the io.reactivex.Single it wraps, with the short names the app calls. It
// stays for the licence code (Licence, LicenceChecker) and the reads it makes (Permissions.request,
// SecureSettings.read, RxScheduler.fromCallable), which keep these names; other code uses Single.
package c.a;

import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.SingleSource;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

public class l_2<T> extends Single<T> {
    private final SingleSource<T> source;

    public l_2(SingleSource<T> source) {
        this.source = source;
    }

    @Override
    protected void subscribeActual(SingleObserver<? super T> observer) {
        source.subscribe(observer);
    }

    // just
    public static <T> l_2<T> a(T value) {
        return new l_2<>(Single.just(value));
    }

    // error
    public static <T> l_2<T> b(Throwable error) {
        return new l_2<>(Single.<T>error(error));
    }

    // blockingGet
    public T b() {
        return blockingGet();
    }

    // observeOn
    public l_2<T> a(Scheduler scheduler) {
        return new l_2<>(observeOn(scheduler));
    }

    // subscribe
    public Disposable a(Consumer<? super T> onSuccess, Consumer<? super Throwable> onError) {
        return subscribe(onSuccess, onError);
    }
}
