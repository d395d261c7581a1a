/*
 * Generic one-argument function type that maps a P1 value to R.
 */
package app.function;

public interface UnaryFunction<P1, R> {
    R apply(P1 p1);
}
