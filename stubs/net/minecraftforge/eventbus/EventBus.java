// Stand-in for Forge's event bus: calls the static @SubscribeEvent methods of registered classes.
package net.minecraftforge.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class EventBus {
    private final Set<Class<?>> registered = new HashSet<>();
    private final List<Method> listeners = new ArrayList<>();

    /**
     * Takes a class and collects its static listeners; a class registered again changes nothing.
     */
    public void register(Object target) {
        // Accepts only a Class; Forge also takes an object and registers its instance listeners.
        Class<?> type = (Class<?>) target;
        if (!registered.add(type)) {
            return;
        }
        for (Method method : type.getDeclaredMethods()) {
            if (method.isAnnotationPresent(SubscribeEvent.class) && Modifier.isStatic(method.getModifiers())
                    && method.getParameterCount() == 1) {
                // Listeners run in registration order; Forge sorts them by priority.
                listeners.add(method);
            }
        }
    }

    public void post(Event event) {
        for (Method listener : List.copyOf(listeners)) {
            if (!listener.getParameterTypes()[0].isInstance(event)) {
                continue;
            }
            try {
                listener.invoke(null, event);
            } catch (InvocationTargetException e) {
                throw e.getCause() instanceof RuntimeException cause ? cause : new IllegalStateException(e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
