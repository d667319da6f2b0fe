// Stands in for Kotlin's Function0 under the minified name d.f.a.a_2; it is a
// kotlin.jvm.functions.Function0, so it can be handed on wherever the stdlib takes one.
package d.f.a;

import kotlin.jvm.functions.Function0;

public interface a_2<R> extends Function0<R> {
}
