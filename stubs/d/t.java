// Stands in for Kotlin's Unit under the minified name d.t: the one value of a function that
// returns nothing.
package d;

public final class t {
    public static final t a = new t();

    private t() {
    }
}
