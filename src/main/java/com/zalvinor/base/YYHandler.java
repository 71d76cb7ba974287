package com.zalvinor.base;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * A Handler that runs, on its Looper, the method annotated @MessageHandler(message = msg.what)
 * with msg.obj as its argument (an Object[] is spread over the parameters). Messages no method
 * is annotated for are dropped.
 */
public class YYHandler extends Handler {

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface MessageHandler {
        int message();
    }

    private final Map<Integer, Method> mHandlers = new HashMap<Integer, Method>();

    public YYHandler(Looper looper) {
        super(looper);
        for (Class<?> cls = getClass(); cls != YYHandler.class; cls = cls.getSuperclass()) {
            for (Method method : cls.getDeclaredMethods()) {
                MessageHandler annotation = method.getAnnotation(MessageHandler.class);
                if (annotation != null && !mHandlers.containsKey(annotation.message())) {
                    method.setAccessible(true);
                    mHandlers.put(annotation.message(), method);
                }
            }
        }
    }

    @Override
    public void handleMessage(Message msg) {
        Method method = mHandlers.get(msg.what);
        if (method == null) {
            return;
        }
        Object[] args = (msg.obj instanceof Object[]) ? (Object[]) msg.obj : new Object[]{msg.obj};
        try {
            method.invoke(this, args);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e.getCause());
        }
    }
}
