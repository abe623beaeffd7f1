/*
 * Binds a target object to one of its methods and works out the parameter and return classes as
 * seen from the object's runtime class. This lets the handler parse arguments into concrete
 * classes before calling the method reflectively.
 */
package com.melvavio.service.fusion.autoconfigure;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.springframework.core.GenericTypeResolver;
import org.springframework.core.MethodParameter;

public class ServiceWrapper {
    private Object ref;
    private Method method;
    private Class<?>[] argsClass;
    private Class<?> retClass;
    private int argNum;

    public ServiceWrapper(Object ref, Method method) {
        this.ref = ref;
        // ref must be assigned before setMethod, because resolveType reads ref's class.
        setMethod(method);
    }

    public Object getRef() {
        return ref;
    }

    public void setRef(Object ref) {
        this.ref = ref;
    }

    public Class<?>[] getArgsClass() {
        return argsClass;
    }

    public Class<?> getRetClass() {
        return retClass;
    }

    public Method getMethod() {
        return method;
    }

    /**
     * Recomputes the argument count and types against the current ref; setRef alone does not
     * refresh them.
     */
    public void setMethod(Method method) {
        this.method = method;
        this.argNum = method.getParameterCount();

        resolveType();
    }

    private void resolveType() {
        Class<?> current = ref.getClass();
        argsClass = new Class[argNum];
        for (int i = 0; i < argNum; i++)
            argsClass[i] = GenericTypeResolver.resolveParameterType(new MethodParameter(method, i), current);
        // Index -1 makes the MethodParameter stand for the return type.
        retClass = GenericTypeResolver.resolveParameterType(new MethodParameter(method, -1), current);
    }

    public int getArgNum() {
        return argNum;
    }

    public Object invoke(Object[] args) throws InvocationTargetException, IllegalAccessException {
        // An exception thrown by the target method arrives wrapped in InvocationTargetException.
        return method.invoke(ref, args);
    }

    @Override
    public String toString() {
        return "ServiceWrapper{" +
                "method=" + method +
                '}';
    }
}
