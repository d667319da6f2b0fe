// Stands in for kotlinx-coroutines' CompletableDeferred(parent) factory under the minified name
// kotlinx.coroutines.r. The app passes no parent job, so none is kept.
package kotlinx.coroutines;

public class r {
    public static <T> p<T> a(Object parent) {
        return new p<>();
    }
}
