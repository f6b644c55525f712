package com.google.firebase.events;

/** Stand-in for Firebase's EventHandler (not served here). */
public interface EventHandler<T> {
    void handle(Event<T> event);
}
