// Stands in for the Paper server API: a player dies, with the death message shown in chat.
package org.bukkit.event.entity;

import net.kyori.adventure.text.Component;

import org.bukkit.damage.DamageSource;
import org.bukkit.entity.Player;

public class PlayerDeathEvent extends EntityDeathEvent {
    private final Component deathMessage;

    public PlayerDeathEvent(Player player, DamageSource damageSource, Component deathMessage) {
        super(player, damageSource);
        this.deathMessage = deathMessage;
    }

    @Override public Player getEntity() { return (Player) entity; }
    public Component deathMessage() { return deathMessage; }
}
