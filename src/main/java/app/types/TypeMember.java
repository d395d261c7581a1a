/*
 * An empty interface with no methods, so implementing it asks nothing of a class.
 */
package app.types;

public interface TypeMember {
}
