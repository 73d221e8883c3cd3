// Stand-in for Forge's EventBus: calls the @SubscribeEvent methods whose parameter type matches the posted event.
package net.minecraftforge.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class EventBus implements IEventBus {
    private record Listener(Class<?> type, Consumer<Event> call) {
    }

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    /** A class registers its static subscribers, an object its instance subscribers. */
    @Override
    public void register(Object target) {
        boolean statics = target instanceof Class<?>;
        Class<?> type = statics ? (Class<?>) target : target.getClass();
        for (Method method : type.getDeclaredMethods()) {
            // Forge throws when a @SubscribeEvent method does not take exactly one Event
            // parameter; this stub skips such a method silently.
            if (!method.isAnnotationPresent(SubscribeEvent.class) || Modifier.isStatic(method.getModifiers()) != statics
                    || method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                continue;
            }
            method.setAccessible(true);
            Object receiver = statics ? null : target;
            listeners.add(new Listener(method.getParameterTypes()[0], event -> invoke(method, receiver, event)));
        }
    }

    private static void invoke(Method method, Object receiver, Event event) {
        try {
            method.invoke(receiver, event);
        } catch (InvocationTargetException exception) {
            if (exception.getCause() instanceof RuntimeException runtime) {
                throw runtime;
            }
            if (exception.getCause() instanceof Error error) {
                throw error;
            }
            throw new IllegalStateException(exception.getCause());
        } catch (IllegalAccessException exception) {
            throw new IllegalStateException(exception);
        }
    }

    @Override
    public <T extends Event> void addListener(Class<T> type, Consumer<T> listener) {
        listeners.add(new Listener(type, event -> listener.accept(type.cast(event))));
    }

    /** Returns true when the event was cancelled. */
    @Override
    public boolean post(Event event) {
        // Unlike Forge, listeners run in registration order with no priorities, and a cancelled
        // event still reaches every later listener.
        for (Listener listener : listeners) {
            if (listener.type().isInstance(event)) {
                listener.call().accept(event);
            }
        }
        return event.isCancelable() && event.isCanceled();
    }
}
