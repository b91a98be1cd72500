/*
 * Declares operations on a path of values of type T, indexed by a float t.
 */
package net.bririvex.nomad.libgdx;

public interface Path<T> {
    public T valueAt(T out, float t);

    public float locate(T in);

    public float approximate(T in);

    public float approxLength(int samples);

    public T derivativeAt(T out, float t);
}
