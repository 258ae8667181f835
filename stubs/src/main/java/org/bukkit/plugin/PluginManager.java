/* Stand-in for the Paper server API, used to build and try Aegis here; never shipped in the plugin jar. */
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/** Calls each registered @EventHandler method for every event of its parameter's type. */
public class PluginManager {
    private record Handler(Listener listener, Method method, Class<?> eventType) {
    }

    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        // Only public methods count. Bukkit also registers a listener's non-public handler
        // methods.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                handlers.add(new Handler(listener, method, method.getParameterTypes()[0]));
            }
        }
    }

    /** A handler that throws is reported, as a server does, and the others still run. */
    public void callEvent(Event event) {
        for (Handler handler : handlers) {
            if (handler.eventType().isInstance(event)) {
                try {
                    handler.method().invoke(handler.listener(), event);
                } catch (InvocationTargetException | IllegalAccessException e) {
                    Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
                    Bukkit.getServer().print("Could not pass " + event.getClass().getSimpleName() + " to "
                            + handler.listener().getClass().getSimpleName() + ": " + cause);
                }
            }
        }
    }
}
