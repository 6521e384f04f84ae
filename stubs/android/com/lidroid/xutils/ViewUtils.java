// Stand-in for xUtils 2's ViewUtils: fills @ViewInject fields with the views of their ids and binds
// @OnClick methods as click listeners, for the class and its superclasses (not android / java ones).
package com.lidroid.xutils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import android.app.Activity;
import android.view.View;

import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

public class ViewUtils {

    private ViewUtils() {
    }

    /** Looks the views up with activity.findViewById. */
    public static void inject(Activity activity) {
        inject(activity, activity, null);
    }

    /** Looks the views up with root.findViewById. */
    public static void inject(Object holder, View root) {
        inject(holder, null, root);
    }

    private static void inject(Object target, Activity activity, View root) {
        Class<?> c = target.getClass();
        while (c != null && !c.getName().startsWith("android.") && !c.getName().startsWith("java.")) {
            for (Field field : c.getDeclaredFields()) {
                ViewInject inject = field.getAnnotation(ViewInject.class);
                if (inject == null) {
                    continue;
                }
                View view = find(activity, root, inject.value());
                if (view == null) {
                    continue;
                }
                field.setAccessible(true);
                try {
                    field.set(target, view);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException("cannot set " + field, e);
                } catch (IllegalArgumentException e) {
                    throw new IllegalStateException("view " + view.getClass().getName()
                            + " does not fit " + field, e);
                }
            }
            for (Method method : c.getDeclaredMethods()) {
                OnClick onClick = method.getAnnotation(OnClick.class);
                if (onClick == null) {
                    continue;
                }
                Class<?>[] types = method.getParameterTypes();
                if (types.length != 1 || !types[0].isAssignableFrom(View.class)) {
                    throw new IllegalStateException("@OnClick method needs one View parameter: " + method);
                }
                method.setAccessible(true);
                View.OnClickListener listener = new MethodClick(target, method);
                for (int id : onClick.value()) {
                    View view = find(activity, root, id);
                    if (view != null) {
                        view.setOnClickListener(listener);
                    }
                }
            }
            c = c.getSuperclass();
        }
    }

    private static View find(Activity activity, View root, int id) {
        return activity != null ? activity.findViewById(id) : root.findViewById(id);
    }

    private static class MethodClick implements View.OnClickListener {
        private final Object target;
        private final Method method;

        MethodClick(Object target, Method method) {
            this.target = target;
            this.method = method;
        }

        @Override
        public void onClick(View v) {
            try {
                method.invoke(target, v);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException) {
                    throw (RuntimeException) cause;
                }
                if (cause instanceof Error) {
                    throw (Error) cause;
                }
                throw new RuntimeException(cause);
            }
        }
    }
}
