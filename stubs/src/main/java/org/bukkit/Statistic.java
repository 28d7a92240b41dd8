// Stands in for the Paper server API: the player statistics the game keeps, by their ids in the stats files.
package org.bukkit;

/**
 * Only some statistics are here; Bukkit's Statistic enum has many more constants.
 */
public enum Statistic implements Keyed {
    DEATHS("deaths"),
    MOB_KILLS("mob_kills"),
    PLAYER_KILLS("player_kills"),
    PLAY_ONE_MINUTE("play_time"),
    TOTAL_WORLD_TIME("total_world_time"),
    LEAVE_GAME("leave_game"),
    JUMP("jump"),
    WALK_ONE_CM("walk_one_cm"),
    SPRINT_ONE_CM("sprint_one_cm"),
    HORSE_ONE_CM("horse_one_cm"),
    BOAT_ONE_CM("boat_one_cm"),
    AVIATE_ONE_CM("aviate_one_cm"),
    TRADED_WITH_VILLAGER("traded_with_villager"),
    ANIMALS_BRED("animals_bred"),
    FISH_CAUGHT("fish_caught"),
    CAKE_SLICES_EATEN("eat_cake_slice"),
    MINE_BLOCK("mined", Type.BLOCK),
    USE_ITEM("used", Type.ITEM),
    KILL_ENTITY("killed", Type.ENTITY),
    ENTITY_KILLED_BY("killed_by", Type.ENTITY);

    private final NamespacedKey key;
    private final Type type;

    Statistic(String key) { this(key, Type.UNTYPED); }

    Statistic(String key, Type type) {
        this.key = NamespacedKey.minecraft(key);
        this.type = type;
    }

    @Override public NamespacedKey getKey() { return key; }
    public Type getType() { return type; }

    public enum Type { UNTYPED, ITEM, BLOCK, ENTITY }
}
