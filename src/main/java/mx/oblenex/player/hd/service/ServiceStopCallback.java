/*
 * Declares a single stop notification that carries one boolean flag.
 */
package mx.oblenex.player.hd.service;

public interface ServiceStopCallback {
    void onStop(boolean isFromListener);
}
