/*
 * Drives started services for Robolectric tests the way the system would. Each pass of runUntil
 * drains the intents queued on the shadow application and hands each one to a single
 * ServiceController kept per service class. It then idles every live looper other than the main
 * one, and after that the main looper, so anything those loopers post back to the main thread is
 * handled in the same pass. Passes repeat with a short sleep until the condition holds and no
 * start is queued, or fail after ten seconds. One Host serves a whole test, so service instances
 * and start ids carry over between calls.
 */
package com.seltatec.qiara;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Runs the services the app starts as the system would: one instance a service class, each intent
 * through onStartCommand; then waits for their workers and idles the main looper.
 */
final class Host
{
    /**
     * Keyed by class name, so every intent for the same class reaches the same created instance,
     * as a system service would.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    final List<String> started = new ArrayList<>(); //class names of the services started, in order
    /**
     * Pre-incremented in start, so the first command gets id 1 and no two commands of one Host
     * share an id.
     */
    private int startId;

    /**
     * Starts the queued services and idles every looper until done is true, for 10 s at most.
     */
    void runUntil(BooleanSupplier done) throws InterruptedException
    {
        long deadline = System.currentTimeMillis() + 10000;
        Application application = RuntimeEnvironment.getApplication();

        while (true)
        {
            // getNextStartedService removes the intent it returns, so each queued start is
            // delivered exactly once.
            for (Intent intent = shadowOf(application).getNextStartedService(); intent != null;
                 intent = shadowOf(application).getNextStartedService())
            {
                start(intent);
            }

            for (Looper looper : ShadowLooper.getAllLoopers())
            {
                if ((looper != Looper.getMainLooper()) && looper.getThread().isAlive())
                {
                    shadowOf(looper).idle();
                }
            }

            shadowOf(Looper.getMainLooper()).idle();

            // The queue is checked again because the idling above can start more services, and
            // those must run before returning.
            if (done.getAsBoolean() && (shadowOf(application).peekNextStartedService() == null))
            {
                return;
            }

            if (System.currentTimeMillis() > deadline)
            {
                throw new AssertionError("timed out");
            }

            // Gives threads that run outside the idled loopers time to post their results.
            Thread.sleep(5);
        }
    }

    /**
     * Runs the started services until none is queued and their workers are idle.
     */
    void run() throws InterruptedException
    {
        runUntil(() -> true);
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass)
    {
        // create() runs only when the class is first asked for; later calls return the same
        // instance.
        return (T) services.computeIfAbsent(serviceClass.getName(),
                name -> Robolectric.buildService(serviceClass).create()).get();
    }

    private void start(Intent intent)
    {
        try
        {
            Class<? extends Service> serviceClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);

            service(serviceClass);
            started.add(serviceClass.getSimpleName());
            // Flags are 0; the controller was made by service(...) just above, so get never
            // returns null here.
            services.get(serviceClass.getName()).withIntent(intent).startCommand(0, ++startId);
        }
        catch (ClassNotFoundException e)
        {
            // Turns an unknown component class into a test failure.
            throw new AssertionError(e);
        }
    }
}
