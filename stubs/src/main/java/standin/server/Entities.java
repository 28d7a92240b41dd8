// Stand-in for a Paper server's non-player entities (mobs, thrown eggs, dropped items) and damage sources.
package standin.server;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.damage.DamageSource;
import org.bukkit.entity.AnimalTamer;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.projectiles.ProjectileSource;

/**
 * Each entity is a proxy of its type's interface (EntityType.getEntityClass) over one {@link Body},
 * so a zombie is a Monster, a wolf a Tameable, an egg a Projectile.
 */
final class Entities {
    private Entities() {}

    record Damage(Entity getCausingEntity, Entity getDirectEntity) implements DamageSource {}

    /** What an entity is and knows. */
    static final class Body {
        final UUID id = UUID.randomUUID();
        final EntityType type;
        final StandInWorld world;
        Location location;
        double health = 20;
        LivingEntity target;
        AnimalTamer owner;
        Player killer;
        ProjectileSource shooter;
        Entity source;

        Body(EntityType type, StandInWorld world, Location location) {
            this.type = type;
            this.world = world;
            this.location = location.clone();
        }

        /** The game's name of the type: "Zombie", "Iron Golem". */
        String name() {
            StringBuilder out = new StringBuilder();
            for (String w : type.getKey().getKey().split("_")) {
                if (!out.isEmpty()) out.append(' ');
                out.append(w.substring(0, 1).toUpperCase(Locale.ROOT)).append(w.substring(1));
            }
            return out.toString();
        }
    }

    /** Answers an entity's calls from its body. */
    private record Handler(Body body, EntityEquipment hands) implements InvocationHandler {
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            return switch (method.getName()) {
                case "getUniqueId" -> body.id;
                case "getType" -> body.type;
                case "getName" -> body.name();
                case "customName" -> null;
                case "getKiller" -> body.killer;
                case "getWorld" -> body.world;
                case "getLocation" -> body.location.clone();
                case "getX" -> body.location.getX();
                case "getY" -> body.location.getY();
                case "getZ" -> body.location.getZ();
                case "getHealth" -> body.health;
                case "getEquipment" -> hands;
                case "getTarget" -> body.target;
                case "isTamed" -> body.owner != null;
                case "getOwner" -> body.owner;
                case "getShooter" -> body.shooter;
                case "getSource" -> body.source;
                case "equals" -> proxy == args[0];
                case "hashCode" -> body.id.hashCode();
                case "toString" -> "Stand-in " + body.name() + "{" + body.id + "}";
                default -> throw new UnsupportedOperationException(method.getName() + " of a stand-in " + body.name());
            };
        }
    }

    /** An entity of that type at the location, added to its world (thrown eggs and snowballs aren't kept). */
    static Entity spawn(StandInWorld world, EntityType type, Location at, Consumer<Body> init) {
        Body body = new Body(type, world, at);
        init.accept(body);
        Entity entity = (Entity) Proxy.newProxyInstance(Entities.class.getClassLoader(), new Class<?>[] {type.getEntityClass()},
            new Handler(body, () -> new ItemStack(Material.AIR, 0)));
        if (type != EntityType.EGG && type != EntityType.SNOWBALL) world.addEntity(entity);
        return entity;
    }

    /** The body of an entity made here, or null. */
    static Body body(Entity entity) {
        return Proxy.isProxyClass(entity.getClass()) && Proxy.getInvocationHandler(entity) instanceof Handler h ? h.body() : null;
    }

    /** The entity type named (any case, with or without "minecraft:"), or null. */
    static EntityType type(String name) {
        String key = name.toLowerCase(Locale.ROOT).replaceFirst("^minecraft:", "");
        for (EntityType t : EntityType.values()) if (t.getKey().getKey().equals(key)) return t;
        return null;
    }
}
