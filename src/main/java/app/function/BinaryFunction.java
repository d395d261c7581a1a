/*
 * Generic two-argument function type that returns a value of type R.
 */
package app.function;

public interface BinaryFunction<P1, P2, R> {
    R apply(P1 p1, P2 p2);
}
