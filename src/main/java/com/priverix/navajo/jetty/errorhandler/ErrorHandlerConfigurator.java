package com.priverix.navajo.jetty.errorhandler;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.ErrorHandler;
import org.eclipse.jetty.util.component.Container;
import org.eclipse.jetty.util.component.LifeCycle;
import org.osgi.service.http.HttpService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Installs {@link NavajoErrorHandler} into the Jetty server's ErrorHandler and
 * protects all context error handlers from being overwritten.
 *
 * The injected {@code HttpService} is not the raw {@code Server}; this component
 * walks the object chain from the {@code HttpService} to the {@code Server}
 * using reflection, then:
 * <ol>
 *   <li>Installs {@link NavajoErrorHandler} on the {@code Server}</li>
 *   <li>Registers itself as a {@code Container.InheritedListener} on the
 *       {@code Server} (via {@code server.addBean()}) to catch new
 *       {@code ContextHandler} instances</li>
 *   <li>Installs {@link NavajoErrorHandler} on every existing
 *       {@code ContextHandler} and adds a {@code LifeCycle.Listener} to
 *       detect and fix error handler overwrites after startup</li>
 * </ol>
 *
 * The search runs on a background thread with retries, since the
 * {@code Server} may not be reachable yet at activation time.
 */
public class ErrorHandlerConfigurator implements Container.InheritedListener {

    private static final Logger logger = LoggerFactory.getLogger(ErrorHandlerConfigurator.class);

    private static final int MAX_SERVER_RETRIES = 30;
    private static final long SERVER_RETRY_DELAY_MS = 2000;

    /**
     * Written by activate, deactivate and the bind methods; read by the installer thread and Jetty
     * callbacks.
     */
    private volatile boolean active;
    private volatile Server server;
    private volatile HttpService httpService;

    public void activate() {
        this.active = true;
        if (this.httpService != null) {
            // A search starts only if the service is already set at activation. The daemon thread
            // keeps activation from blocking and does not hold the JVM open.
            Thread t = new Thread(this::findAndConfigureServer, "NavajoErrorHandlerInstaller");
            t.setDaemon(true);
            t.start();
        }
    }

    public void deactivate() {
        this.active = false;
        // Local copy, because the field can be cleared concurrently.
        Server s = this.server;
        if (s != null) {
            removeContainerListener(s, this);
        }
        this.server = null;
    }

    public void setHttpService(HttpService httpService) {
        this.httpService = httpService;
    }

    public void clearHttpService(HttpService httpService) {
        this.httpService = null;
    }

    // ========== Jetty InheritedListener (auto-install on new contexts) ==========

    @Override
    public void beanAdded(Container parent, Object child) {
        // Other bean types are ignored. Each context gets its own handler instance.
        if (child instanceof ContextHandler) {
            ContextHandler ctx = (ContextHandler) child;
            ctx.setErrorHandler(new NavajoErrorHandler());
            addLifecycleGuard(ctx);
            logger.info("ErrorHandlerConfigurator: installed NavajoErrorHandler on context: {}", ctx.getContextPath());
        }
    }

    /**
     * Removed contexts keep their handler and guard.
     */
    @Override
    public void beanRemoved(Container parent, Object child) {
        // nothing to undo
    }

    // ========== Server discovery and configuration ==========

    private void findAndConfigureServer() {
        Server found = null;
        // Stops early once deactivated. Every failed attempt sleeps, including the last, so a full
        // search waits about 30 × 2000 ms = 60 s.
        for (int i = 1; i <= MAX_SERVER_RETRIES && active; i++) {
            try {
                // The service is re-read on each attempt. If it was cleared meanwhile, walking
                // from null throws, and the Throwable branch ends the search.
                found = walkChain(this.httpService);
                if (found != null) {
                    this.server = found;
                    break;
                }
                logger.debug("ErrorHandlerConfigurator: attempt {}/{} - Server not found yet", i, MAX_SERVER_RETRIES);
                Thread.sleep(SERVER_RETRY_DELAY_MS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and gives up without touching the server.
                Thread.currentThread().interrupt();
                return;
            } catch (Throwable t) {
                logger.error("ErrorHandlerConfigurator: failed during server search", t);
                return;
            }
        }

        // Reached when all retries found nothing or deactivation cleared the active flag
        // mid-search; in both cases nothing is installed.
        if (found == null || !active) {
            logger.error("ErrorHandlerConfigurator: Server not found after {} attempts", MAX_SERVER_RETRIES);
            return;
        }

        try {
            // The server-level handler goes in first. A failure here returns before the listener
            // is added or any context is changed.
            forceSetErrorHandler(found, new NavajoErrorHandler());
        } catch (Throwable t) {
            logger.error("ErrorHandlerConfigurator: failed to install error handler on server", t);
            return;
        }

        // Registered before the scan of existing contexts, so a context added in between is still
        // caught by beanAdded. A context seen by both paths gets its handler set twice and two
        // guards.
        addContainerListener(found, this);
        // Deactivated meanwhile: its removal may have come before this listener was added.
        if (!active) {
            removeContainerListener(found, this);
            return;
        }

        int count = installOnExistingContexts(found);

        logger.info("ErrorHandlerConfigurator: NavajoErrorHandler installed on server and {} existing context(s)", count);
    }

    /**
     * Returns the number of contexts handled before any failure; an exception skips the rest.
     */
    private int installOnExistingContexts(Server server) {
        int count = 0;
        try {
            List<ContextHandler> handlers = server.getDescendants(ContextHandler.class);
            if (handlers != null) {
                for (ContextHandler ctx : handlers) {
                    ctx.setErrorHandler(new NavajoErrorHandler());
                    addLifecycleGuard(ctx);
                    count++;
                }
            }
        } catch (Throwable t) {
            logger.warn("ErrorHandlerConfigurator: failed to set error handler on existing contexts: {}", t.getMessage());
        }
        return count;
    }

    /**
     * Adds a LifeCycle.Listener to the context that detects when the error
     * handler has been overwritten after startup. When LIFECYCLE_STARTED fires
     * and the error handler is not a NavajoErrorHandler, it is replaced back.
     */
    private void addLifecycleGuard(ContextHandler ctx) {
        // Only a completed start is checked. A handler replaced during startup is corrected when
        // the start finishes, but a later replacement waits for the next start.
        ctx.addEventListener(new LifeCycle.Listener() {
            @Override public void lifeCycleStopping(LifeCycle event) {}
            @Override public void lifeCycleStopped(LifeCycle event) {}
            @Override public void lifeCycleFailure(LifeCycle event, Throwable t) {}

            @Override
            public void lifeCycleStarting(LifeCycle event) {
                // Nothing at start
            }

            @Override
            public void lifeCycleStarted(LifeCycle event) {
                // Guards stay attached after deactivate; this check makes them do nothing then.
                if (active && !(ctx.getErrorHandler() instanceof NavajoErrorHandler)) {
                    ctx.setErrorHandler(new NavajoErrorHandler());
                    logger.info("ErrorHandlerConfigurator: re-installed NavajoErrorHandler on context: {} (was overwritten)",
                            ctx.getContextPath());
                }
            }
        });
    }

    // ========== Reflection helpers for Container.addBean/removeBean ==========

    private void addContainerListener(Server server, Object listener) {
        try {
            Method m = server.getClass().getMethod("addBean", Object.class);
            m.setAccessible(true);
            m.invoke(server, listener);
        } catch (Throwable t) {
            logger.error("ErrorHandlerConfigurator: failed to register container listener", t);
        }
    }

    private void removeContainerListener(Server server, Object listener) {
        try {
            Method m = server.getClass().getMethod("removeBean", Object.class);
            m.setAccessible(true);
            m.invoke(server, listener);
        } catch (Throwable t) {
            logger.debug("ErrorHandlerConfigurator: failed to remove container listener: {}", t.getMessage());
        }
    }

    // ========== Error handler installation ==========

    private void forceSetErrorHandler(Server server, NavajoErrorHandler errorHandler) throws Exception {
        // Drops any ErrorHandler bean already held, so the old one doesn't remain managed next to
        // the new one. Failures are ignored, and the field is still set below.
        try {
            Method m = server.getClass().getMethod("getBean", Class.class);
            m.setAccessible(true);
            Object existing = m.invoke(server, ErrorHandler.class);
            if (existing != null) {
                Method removeBean = server.getClass().getMethod("removeBean", Object.class);
                removeBean.setAccessible(true);
                removeBean.invoke(server, existing);
            }
        } catch (Throwable ignored) {
        }

        // Set _errorHandler directly via reflection, searching the class hierarchy
        Field errorHandlerField = null;
        // The field may be declared on a superclass of the runtime Server class. If no class
        // declares it, the public setter is used.
        Class<?> clazz = server.getClass();
        while (clazz != null) {
            try {
                errorHandlerField = clazz.getDeclaredField("_errorHandler");
                break;
            } catch (NoSuchFieldException ignored) {
            }
            clazz = clazz.getSuperclass();
        }

        if (errorHandlerField != null) {
            errorHandlerField.setAccessible(true);
            errorHandlerField.set(server, errorHandler);
        } else {
            // Fallback: standard Jetty API
            server.setErrorHandler(errorHandler);
        }

        // Register as bean
        try {
            // Registers the new handler as a server bean in place of the one removed above.
            // Failure is ignored.
            Method addBean = server.getClass().getMethod("addBean", Object.class);
            addBean.setAccessible(true);
            addBean.invoke(server, errorHandler);
        } catch (Throwable ignored) {
        }
    }

    // ========== Version-agnostic reflection helpers ==========

    private Server walkChain(Object start) {
        Object current = start;
        // At most 20 hops, so reference cycles between objects can't loop forever. Returns null
        // when no Server is reached.
        for (int i = 0; i < 20; i++) {
            if (current instanceof Server) {
                return (Server) current;
            }
            Object next = findNextHop(current);
            if (next == null) {
                break;
            }
            current = next;
        }
        return null;
    }

    private Object findNextHop(Object obj) {
        // A Server value returns at once. Otherwise a jetty, pax.web or felix.http typed value wins if its
        // field name suggests server, controller or delegate; any other such value is only a
        // fallback. The first match is kept, and subclass fields are scanned before superclass
        // fields.
        Object best = null;
        Object fallback = null;

        Class<?> clazz = obj.getClass();
        while (clazz != null && clazz != Object.class) {
            Field[] fields;
            try {
                fields = clazz.getDeclaredFields();
            } catch (Throwable t) {
                Object viaMethod = tryMethodAccess(obj);
                if (viaMethod != null) {
                    return viaMethod;
                }
                clazz = clazz.getSuperclass();
                continue;
            }
            for (Field field : fields) {
                try {
                    field.setAccessible(true);
                    Object value = field.get(obj);
                    // Skips self-references, which would make the walk stand still.
                    if (value == null || value == obj) {
                        continue;
                    }
                    if (value instanceof Server) {
                        return value;
                    }
                    String typeName = value.getClass().getName();
                    if (typeName.contains("pax.web") || typeName.contains("jetty") || typeName.contains("felix.http")) {
                        String name = field.getName().toLowerCase();
                        if (name.contains("server") || name.contains("controller") || name.contains("delegate")) {
                            if (best == null) {
                                best = value;
                            }
                        } else if (fallback == null) {
                            fallback = value;
                        }
                    }
                } catch (Throwable t) {
                    // inaccessible field; skip
                }
            }
            clazz = clazz.getSuperclass();
        }
        return best != null ? best : fallback;
    }

    private Object tryMethodAccess(Object obj) {
        // Only interfaces the runtime class implements directly are checked. The first non-null
        // Server result is used.
        for (Class<?> iface : obj.getClass().getInterfaces()) {
            try {
                for (Method m : iface.getDeclaredMethods()) {
                    if (m.getParameterCount() == 0) {
                        try {
                            if (Server.class.isAssignableFrom(m.getReturnType())) {
                                m.setAccessible(true);
                                Object result = m.invoke(obj);
                                if (result != null) {
                                    return result;
                                }
                            }
                        } catch (Throwable t) {
                            // skip
                        }
                    }
                }
            } catch (Throwable t) {
                // skip
            }
        }
        return null;
    }
}
