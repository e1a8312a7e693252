/*
 * Captures a full generic Type at runtime, taken either from the type argument of an anonymous
 * subclass or from a Type passed to of. Both constructors canonicalize the type with Gson's
 * $Gson$Types helpers, derive its raw class and cache its hash. As a result, equals, hashCode and
 * toString all work from the canonical form.
 */
package app.reflect;

import com.google.gson.internal.$Gson$Preconditions;
import com.google.gson.internal.$Gson$Types;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public class TypeToken<T> {

    final Type type;
    final Class<? super T> rawType;
    final int hash;

    /**
     * Meant to be called through an anonymous subclass such as new TypeToken<List<String>>(){},
     * whose generic superclass carries the type argument.
     */
    protected TypeToken() {
        this.type = extractSuperTypeArgument(getClass());
        this.rawType = (Class<? super T>) $Gson$Types.getRawType(this.type);
        this.hash = this.type.hashCode();
    }

    /**
     * Returns the first type argument of the generic superclass of the given class.
     */
    static Type extractSuperTypeArgument(Class<?> c) {
        Type superClass = c.getGenericSuperclass();
        // A subclass declared without a type argument has a plain Class as its superclass, so
        // there is no argument to read.
        if (superClass instanceof Class) {
            throw new RuntimeException("Missing type parameter.");
        }

        ParameterizedType parameterized = (ParameterizedType) superClass;
        // Only the first type argument is read; for a direct subclass of TypeToken it is the only
        // one.
        Type type = parameterized.getActualTypeArguments()[0];

        return $Gson$Types.canonicalize(type);
    }

    public final Class<? super T> getRawType() {
        return rawType;
    }

    @Override
    public final boolean equals(Object o) {
        // Equality compares the full canonical types, not just the raw classes, so List<String>
        // and List<Integer> are not equal.
        return o instanceof TypeToken<?> && $Gson$Types.equals(type, ((TypeToken<?>) o).type);
    }

    @Override
    public final int hashCode() {
        return hash;
    }

    @Override
    public final String toString() {
        return $Gson$Types.typeToString(type);
    }

    public static TypeToken<?> of(Type type) {
        return new TypeToken<Object>(type);
    }

    public static <T> TypeToken<T> of(Class<T> type) {
        return new TypeToken<T>(type);
    }

    TypeToken(Type type) {
        $Gson$Preconditions.checkNotNull(type);
        this.type = $Gson$Types.canonicalize(type);
        this.rawType = (Class<? super T>) $Gson$Types.getRawType(this.type);
        this.hash = this.type.hashCode();
    }

    public final Type getType() {
        return type;
    }
}
