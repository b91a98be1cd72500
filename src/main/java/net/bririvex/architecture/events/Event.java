package net.bririvex.architecture.events;

import androidx.annotation.Nullable;

/**
 * Wraps a value published through LiveData that is to be handled once, such as a message or a
 * navigation: getContentIfNotHandled returns it the first time and null after that, while
 * peekContent always returns it.
 */
public class Event<T> {

    private final T content;

    private boolean hasBeenHandled = false;

    public Event(T content) {
        this.content = content;
    }

    @Nullable
    public T getContentIfNotHandled() {
        if (hasBeenHandled) {
            return null;
        }
        hasBeenHandled = true;
        return content;
    }

    public boolean getHasBeenHandled() {
        return hasBeenHandled;
    }

    public T peekContent() {
        return content;
    }
}
