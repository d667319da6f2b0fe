/*
 * A pair of two values of any types, fixed at construction and read back through getters.
 */
package common;

public class ValuePair<A, B> {
    private final A first;
    private final B second;

    public ValuePair(final A first, final B second) {
        this.first = first;
        this.second = second;
    }

    public A getFirst() { return first; }
    public B getSecond() { return second; }
}
