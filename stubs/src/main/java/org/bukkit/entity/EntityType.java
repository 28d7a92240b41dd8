// Stands in for the Paper server API: the entity types (a working subset of the game's, with their real ids).
package org.bukkit.entity;

import java.util.Locale;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public enum EntityType implements Keyed {
    PLAYER(Player.class),
    /**
     * Many constants here give a general class such as Monster, Animals or Golem, where Bukkit
     * names a narrower one, such as Zombie or Cow.
     */
    ZOMBIE(Monster.class),
    HUSK(Monster.class),
    DROWNED(Monster.class),
    ZOMBIE_VILLAGER(Monster.class),
    ZOMBIFIED_PIGLIN(Monster.class),
    SKELETON(Monster.class),
    STRAY(Monster.class),
    WITHER_SKELETON(Monster.class),
    BOGGED(Monster.class),
    CREEPER(Creeper.class),
    SPIDER(Monster.class),
    CAVE_SPIDER(Monster.class),
    ENDERMAN(Monster.class),
    WITCH(Monster.class),
    PILLAGER(Monster.class),
    VINDICATOR(Monster.class),
    EVOKER(Monster.class),
    RAVAGER(Monster.class),
    BLAZE(Monster.class),
    WITHER(Wither.class),
    COW(Animals.class),
    PIG(Animals.class),
    SHEEP(Animals.class),
    CHICKEN(Animals.class),
    WOLF(Wolf.class),
    HORSE(Horse.class),
    IRON_GOLEM(Golem.class),
    SNOW_GOLEM(Golem.class),
    COPPER_GOLEM(Golem.class),
    ITEM(Item.class),
    EGG(Egg.class),
    SNOWBALL(Snowball.class),
    TNT(TNTPrimed.class),
    WITHER_SKULL(WitherSkull.class);

    private final Class<? extends Entity> entityClass;
    private final NamespacedKey key;

    EntityType(Class<? extends Entity> entityClass) {
        this.entityClass = entityClass;
        this.key = NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }

    @Override public NamespacedKey getKey() { return key; }
    public Class<? extends Entity> getEntityClass() { return entityClass; }
}
