package app.types;

import i2.o_2;

/**
 * Gives a type's raw class, its enclosing TypeInfo and its o_2 members.
 */
public interface TypeInfo {
    TypeInfo getEnclosing();

    Class<?> getRawType();

    o_2[] getMembers();
}
