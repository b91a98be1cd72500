/*
 * Views receive their presenter, of type T, through one setter.
 */
package net.bririvex.nomad;

public interface BaseView<T> {

    void setBasePresenter(T presenter);
}
