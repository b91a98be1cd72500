/*
 * Presenter contract with paired subscribe and unsubscribe lifecycle calls.
 */
package net.bririvex.nomad;

public interface BasePresenter {

    void subscribe();

    void unsubscribe();
}
