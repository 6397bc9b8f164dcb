// Stand-in for the Merlin network library (com.novoda.merlin): the connect callback.
package com.novoda.merlin;

/**
 * Called by a bound Merlin when the active network has become connected.
 */
public interface Connectable {
    void onConnect();
}
