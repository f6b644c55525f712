package com.google.firebase.events;

import java.util.concurrent.Executor;

/** Stand-in for Firebase's event Subscriber (not served here): the one call the app makes. */
public interface Subscriber {
    <T> void subscribe(Class<T> type, Executor executor, EventHandler<? super T> handler);
}
