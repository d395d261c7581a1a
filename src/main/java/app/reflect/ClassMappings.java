package app.reflect;

import m1.d_2;
import m1.i_2;
import p1.b_2;

public final class ClassMappings {
    // 基本类型映射为对应的包装类型，其他类型原样返回
    public static final <T> Class<T> getJavaObjectType(b_2<T> reflectedType) {
        // i_2.c runs before the cast, so a null reflectedType is passed to it first.
        i_2.c(reflectedType, "$this$javaObjectType");
        // Casting to d_2 means any other b_2 implementation fails here with ClassCastException.
        Class javaObjectType = ((d_2) reflectedType).a();
        // Reference and array types come back unchanged; only primitive Class objects reach the
        // switch.
        if (!javaObjectType.isPrimitive()) {
            return javaObjectType;
        }
        // The nine cases cover every primitive name. Example: int.class becomes Integer.class,
        // void.class becomes Void.class.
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
