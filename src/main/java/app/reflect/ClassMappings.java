/*
 * Maps a Kotlin KClass to the Java class used for its boxed form, turning primitive classes into
 * their wrapper classes and leaving all others as they are.
 */
package app.reflect;

import kotlin.jvm.internal.ClassReference;
import kotlin.jvm.internal.Intrinsics;
import kotlin.reflect.KClass;

public final class ClassMappings {
    // 基本类型映射为对应的包装类型，其他类型原样返回
    public static final <T> Class<T> getJavaObjectType(KClass<T> reflectedType) {
        // checkNotNullParameter runs before the cast, so a null reflectedType is passed to it first.
        Intrinsics.checkNotNullParameter(reflectedType, "$this$javaObjectType");
        // Casting to ClassReference means any other KClass implementation fails here with ClassCastException.
        Class javaObjectType = ((ClassReference) reflectedType).getJClass();
        // Non-primitive classes come back unchanged, e.g. String.class stays String.class.
        if (!javaObjectType.isPrimitive()) {
            return javaObjectType;
        }
        // Primitive Class names are the keyword spellings, so "int" becomes Integer.class and
        // "void" becomes Void.class; the default branch keeps the class unchanged.
        switch (javaObjectType.getName()) {
            case "boolean":
                javaObjectType = Boolean.class;
                break;
            case "byte":
                javaObjectType = Byte.class;
                break;
            case "char":
                javaObjectType = Character.class;
                break;
            case "double":
                javaObjectType = Double.class;
                break;
            case "float":
                javaObjectType = Float.class;
                break;
            case "int":
                javaObjectType = Integer.class;
                break;
            case "long":
                javaObjectType = Long.class;
                break;
            case "short":
                javaObjectType = Short.class;
                break;
            case "void":
                javaObjectType = Void.class;
                break;
            default:
                break;
        }
        return (Class<T>) javaObjectType;
    }
}
