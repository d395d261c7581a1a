package app.types;

/**
 * Gives a type's raw class, its enclosing TypeInfo and its members.
 */
public interface TypeInfo {
    TypeInfo getEnclosing();

    Class<?> getRawType();

    TypeMember[] getMembers();
}
