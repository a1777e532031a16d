// Stand-in of the Paper API (org.bukkit.event.Cancellable): an event whose action does not happen when
// a handler cancels it.
package org.bukkit.event;

public interface Cancellable {

    boolean isCancelled();

    void setCancelled(boolean cancel);
}
