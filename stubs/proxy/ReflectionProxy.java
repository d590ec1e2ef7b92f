// Stand-in for a helper class the app calls but does not ship (not a library): a plain
// Method.invoke.
package proxy;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class ReflectionProxy {
    private ReflectionProxy() {
    }

    public static Object invoke(Method method, Object receiver, Object[] args)
            throws IllegalAccessException, InvocationTargetException {
        return method.invoke(receiver, args);
    }
}
