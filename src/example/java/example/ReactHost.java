/*
 * Stands in for the React Native bridge on the JVM. The constructor builds a
 * ReactApplicationContext and gives it a mocked CatalystInstance. That instance's UI,
 * native-modules and JS queues run posted work at once on the caller's thread, and its
 * RCTEventEmitter appends each receiveEvent call to a shared list. Callers then take snapshots
 * through events() or events(name) and reset with clearEvents(). Those methods and the emitter all
 * lock that list.
 */
package example;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import android.app.Application;

import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.queue.MessageQueueThread;
import com.facebook.react.bridge.queue.ReactQueueConfiguration;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays React Native's part on the JVM: a ReactApplicationContext over a bridge whose queues run
 * their work at once and whose event emitter records what the code sends to JavaScript.
 */
public final class ReactHost {

    /** One event sent to JavaScript. */
    public static final class Event {
        public final int viewTag;
        public final String name;
        /**
         * The map the sender built, kept as given; nothing here copies it.
         */
        public final WritableMap payload;

        Event(int viewTag, String name, WritableMap payload) {
            this.viewTag = viewTag;
            this.name = name;
            this.payload = payload;
        }

        @Override
        public String toString() {
            return name + " (view " + viewTag + ") " + payload;
        }
    }

    public final ReactApplicationContext context;
    /**
     * The emitter writes this on whichever thread sends the event and the accessors read it, so
     * every access holds its lock.
     */
    private final List<Event> events = new ArrayList<>();

    public ReactHost(Application application) {
        context = new ReactApplicationContext(application);

        MessageQueueThread queue = mock(MessageQueueThread.class);
        // Each posted Runnable runs before runOnQueue returns true, so work queued by the viewer
        // or a module finishes synchronously.
        when(queue.runOnQueue(any())).thenAnswer(invocation -> {
            ((Runnable) invocation.getArgument(0)).run();
            return true;
        });
        // Claiming the caller is always on the queue's thread lets code that checks the thread run
        // inline instead of posting.
        when(queue.isOnThread()).thenReturn(true);
        ReactQueueConfiguration queues = mock(ReactQueueConfiguration.class);
        when(queues.getUIQueueThread()).thenReturn(queue);
        when(queues.getNativeModulesQueueThread()).thenReturn(queue);
        when(queues.getJSQueueThread()).thenReturn(queue);

        RCTEventEmitter emitter = new RCTEventEmitter() {
            @Override
            public void receiveEvent(int targetTag, String eventName, WritableMap event) {
                synchronized (events) {
                    events.add(new Event(targetTag, eventName, event));
                }
            }

            // Touch events are dropped; only receiveEvent calls are recorded.
            @Override
            public void receiveTouches(String eventName, WritableArray touches, WritableArray changedIndices) {
            }
        };
        CatalystInstance instance = mock(CatalystInstance.class);
        when(instance.getReactQueueConfiguration()).thenReturn(queues);
        when(instance.getJSModule(RCTEventEmitter.class)).thenReturn(emitter);
        // The stubs are in place before the context gets the instance, so later
        // getJSModule(RCTEventEmitter.class) calls on the context reach the recording emitter.
        context.initializeWithInstance(instance);
    }

    /** The events sent so far, oldest first. */
    public List<Event> events() {
        synchronized (events) {
            // Returns a copy, so callers can iterate while the emitter keeps adding.
            return new ArrayList<>(events);
        }
    }

    /** Forgets the events sent so far. */
    public void clearEvents() {
        synchronized (events) {
            events.clear();
        }
    }

    /** The events of that name sent so far, oldest first. */
    public List<Event> events(String name) {
        List<Event> named = new ArrayList<>();
        // Filters a snapshot from events(), so the lock is held only while copying; names must
        // match exactly, case included.
        for (Event event : events()) {
            if (event.name.equals(name)) {
                named.add(event);
            }
        }
        return named;
    }
}
