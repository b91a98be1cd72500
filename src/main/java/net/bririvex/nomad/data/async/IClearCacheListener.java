/*
 * Callback that FileCache invokes on the main thread once clearing completes.
 */
package net.bririvex.nomad.data.async;

public interface IClearCacheListener {

    void onFileCacheCleared();

}
