// Stand-in for AndroidEventBus's EventBus: calls the @Subscriber methods of registered objects whose
// tag equals the posted tag and whose one parameter accepts the event (an Integer reaches an int).
// Delivery is on the main thread: at once when posted there, else through a main-looper Handler.
package org.simple.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import android.os.Handler;
import android.os.Looper;

public class EventBus {

    private static final EventBus DEFAULT = new EventBus();

    private final CopyOnWriteArrayList<Subscription> subscriptions = new CopyOnWriteArrayList<Subscription>();

    public static EventBus getDefault() {
        return DEFAULT;
    }

    /** Registers every @Subscriber method of the object; a second register of the same object is ignored. */
    public synchronized void register(Object subscriber) {
        if (subscriber == null) {
            return;
        }
        for (Subscription s : subscriptions) {
            if (s.target == subscriber) {
                return;
            }
        }
        List<Subscription> found = new ArrayList<Subscription>();
        Class<?> c = subscriber.getClass();
        while (c != null && !c.getName().startsWith("android.") && !c.getName().startsWith("java.")) {
            for (Method method : c.getDeclaredMethods()) {
                Subscriber annotation = method.getAnnotation(Subscriber.class);
                if (annotation == null || method.isBridge() || method.getParameterTypes().length != 1) {
                    continue;
                }
                method.setAccessible(true);
                found.add(new Subscription(subscriber, method, annotation.tag()));
            }
            c = c.getSuperclass();
        }
        subscriptions.addAll(found);
    }

    public synchronized void unregister(Object subscriber) {
        List<Subscription> gone = new ArrayList<Subscription>();
        for (Subscription s : subscriptions) {
            if (s.target == subscriber) {
                gone.add(s);
            }
        }
        subscriptions.removeAll(gone);
    }

    /**
     * Only the tagged form exists here, unlike AndroidEventBus, which also offers post(Object)
     * with the default tag.
     */
    public void post(final Object event, final String tag) {
        if (event == null) {
            return;
        }
        // Delivery is always on the main thread, unlike AndroidEventBus, which lets each
        // @Subscriber choose its thread through a mode (main, posting or async thread); this stub
        // has no mode.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            deliver(event, tag);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    deliver(event, tag);
                }
            });
        }
    }

    private void deliver(Object event, String tag) {
        String wanted = tag == null ? "" : tag;
        // The iterator of a CopyOnWriteArrayList is a snapshot; a subscriber unregistered while this
        // post runs is skipped, one registered meanwhile waits for the next post.
        for (Subscription s : subscriptions) {
            if (s.tag.equals(wanted) && s.type.isInstance(event) && subscriptions.contains(s)) {
                s.invoke(event);
            }
        }
    }

    private static Class<?> boxed(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        if (type == int.class) {
            return Integer.class;
        } else if (type == long.class) {
            return Long.class;
        } else if (type == boolean.class) {
            return Boolean.class;
        } else if (type == double.class) {
            return Double.class;
        } else if (type == float.class) {
            return Float.class;
        } else if (type == short.class) {
            return Short.class;
        } else if (type == byte.class) {
            return Byte.class;
        } else if (type == char.class) {
            return Character.class;
        }
        return Void.class;
    }

    private static class Subscription {
        final Object target;
        final Method method;
        final String tag;
        final Class<?> type;

        Subscription(Object target, Method method, String tag) {
            this.target = target;
            this.method = method;
            this.tag = tag;
            this.type = boxed(method.getParameterTypes()[0]);
        }

        void invoke(Object event) {
            try {
                method.invoke(target, event);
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
