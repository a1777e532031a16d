// Stand-in of the Paper API (org.bukkit.event.block.BlockPlaceEvent).
package org.bukkit.event.block;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.player.PlayerEvent;

/**
 * Bukkit's class is a BlockEvent that carries the block, not a PlayerEvent.
 */
public class BlockPlaceEvent extends PlayerEvent implements Cancellable {

    public BlockPlaceEvent(Player player) {
        super(player);
    }
}
