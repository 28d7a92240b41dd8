// Stand-in for a Paper server's console and its players' hands: each console line becomes the commands and events a game would make.
package standin.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.dialog.DialogResponseView;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import io.papermc.paper.registry.data.dialog.input.SingleOptionDialogInput;
import io.papermc.paper.registry.data.dialog.input.TextDialogInput;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickCallback;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.Style;

import org.bukkit.ExplosionResult;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Statistic;
import org.bukkit.advancement.Advancement;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Bed;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Tameable;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockMultiPlaceEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntityMountEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.entity.PlayerLeashEntityEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerAdvancementDoneEvent;
import org.bukkit.event.player.PlayerBedEnterEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;

/**
 * The console lines:
 * <pre>
 * join NAME | quit NAME | op NAME            a player joins, leaves, is made operator
 * as NAME &lt;command line&gt;                    the player runs a command
 * dialog NAME &lt;first input&gt; &lt;rest&gt;         the player answers the dialog shown to them
 * place NAME MATERIAL X Y Z | break NAME X Y Z
 * die NAME &lt;death key&gt; [KILLER]             KILLER: an online player, a pet's id or a mob type
 * advance NAME &lt;key&gt;                        e.g. story/mine_diamond
 * hit NAME TARGET egg|snowball|punch         TARGET: an online player, a pet's id or a mob type
 * kill NAME MOB                              the player kills a mob (MOB: a pet's id or a mob type)
 * tame NAME MOB                              a new mob (wolf, horse) tamed by the player; prints its id
 * fish NAME TARGET                           the player's hook reels TARGET in
 * mount NAME MOB | leash NAME MOB            the player gets on a mob, puts a lead on a mob
 * sleep NAME X Y Z                           the player gets into the bed there
 * sign NAME X Y Z &lt;text&gt;                    the player writes on the sign there; | starts the next line
 * bucket NAME water|lava X Y Z               the player empties a bucket there
 * explode X Y Z RADIUS [ENTITY [NAME]]       blocks within RADIUS blow away: ENTITY (tnt, creeper, wither) explodes
 *                                            there, NAME having lit the tnt; no ENTITY: the block there explodes
 * burn X Y Z                                 fire destroys the block
 * spawn MOB X Y Z REASON                     a mob appears, e.g. spawn iron_golem 0 64 0 build_irongolem
 * open NAME X Y Z | close NAME               a container
 * give NAME MATERIAL [N] | put NAME MATERIAL [N] | take NAME MATERIAL [N]   items, into and out of the open container
 * save | stop
 * anything else: a console command
 * </pre>
 * What the host itself reports is printed in parentheses.
 */
final class Lines {
    /**
     * Only these death keys get fallback text; any other key gives a translatable with a null
     * fallback, where the game has text for every death message key.
     */
    private static final Map<String, String> DEATHS = Map.ofEntries(
        Map.entry("death.attack.mob", "%1$s was slain by %2$s"),
        Map.entry("death.attack.player", "%1$s was slain by %2$s"),
        Map.entry("death.attack.arrow", "%1$s was shot by %2$s"),
        Map.entry("death.attack.explosion.player", "%1$s was blown up by %2$s"),
        Map.entry("death.attack.explosion", "%1$s blew up"),
        Map.entry("death.attack.lava", "%1$s tried to swim in lava"),
        Map.entry("death.attack.inFire", "%1$s went up in flames"),
        Map.entry("death.attack.onFire", "%1$s burned to death"),
        Map.entry("death.attack.drown", "%1$s drowned"),
        Map.entry("death.attack.starve", "%1$s starved to death"),
        Map.entry("death.attack.cactus", "%1$s was pricked to death"),
        Map.entry("death.attack.generic", "%1$s died"),
        Map.entry("death.attack.outOfWorld", "%1$s fell out of the world"),
        Map.entry("death.attack.fall", "%1$s hit the ground too hard"),
        Map.entry("death.fell.accident.generic", "%1$s fell from a high place"),
        Map.entry("death.fell.accident.ladder", "%1$s fell off a ladder"),
        Map.entry("death.attack.magic", "%1$s was killed by magic"),
        Map.entry("death.attack.wither", "%1$s withered away"),
        Map.entry("death.attack.inWall", "%1$s suffocated in a wall"),
        Map.entry("death.attack.hotFloor", "%1$s discovered the floor was lava"),
        Map.entry("death.attack.freeze", "%1$s froze to death"),
        Map.entry("death.attack.lightningBolt", "%1$s was struck by lightning"),
        Map.entry("death.attack.sweetBerryBush", "%1$s was poked to death by a sweet berry bush"),
        Map.entry("death.attack.fireball", "%1$s was fireballed by %2$s"),
        Map.entry("death.attack.thrown", "%1$s was pummeled by %2$s"),
        Map.entry("death.attack.trident", "%1$s was impaled by %2$s"));

    private final StandInServer server;

    Lines(StandInServer server) { this.server = server; }

    private void note(String text) { server.console().print("(" + text + ")"); }

    private void fire(Event event) { server.getPluginManager().callEvent(event); }

    /** Runs one line on the main thread. */
    void run(String line) {
        String text = line.strip();
        if (text.isEmpty()) return;
        String[] w = text.split("\\s+");
        try {
            switch (w[0].toLowerCase(Locale.ROOT)) {
                case "join" -> join(arg(w, 1));
                case "quit" -> quit(player(arg(w, 1)));
                case "op" -> {
                    server.op(arg(w, 1));
                    server.console().info("Made " + arg(w, 1) + " a server operator");
                }
                case "as" -> as(player(arg(w, 1)), rest(text, 2));
                case "dialog" -> dialog(player(arg(w, 1)), w.length > 2 ? w[2] : "", rest(text, 3));
                case "place" -> place(player(arg(w, 1)), material(arg(w, 2)), block(w, 3));
                case "break" -> breakBlock(player(arg(w, 1)), block(w, 2));
                case "die" -> die(player(arg(w, 1)), arg(w, 2), w.length > 3 ? w[3] : null);
                case "advance" -> advance(player(arg(w, 1)), arg(w, 2));
                case "hit" -> hit(player(arg(w, 1)), arg(w, 2), arg(w, 3).toLowerCase(Locale.ROOT));
                case "kill" -> kill(player(arg(w, 1)), arg(w, 2));
                case "tame" -> tame(player(arg(w, 1)), mob(arg(w, 2)));
                case "fish" -> fish(player(arg(w, 1)), arg(w, 2));
                case "mount" -> mount(player(arg(w, 1)), arg(w, 2));
                case "leash" -> leash(player(arg(w, 1)), arg(w, 2));
                case "sign" -> sign(player(arg(w, 1)), block(w, 2), rest(text, 5));
                case "bucket" -> bucket(player(arg(w, 1)), arg(w, 2).toLowerCase(Locale.ROOT), block(w, 3));
                case "explode" -> explode(block(w, 1), number(arg(w, 4)), w.length > 5 ? w[5] : null, w.length > 6 ? player(w[6]) : null);
                case "burn" -> burn(block(w, 1));
                case "spawn" -> spawn(mob(arg(w, 1)), block(w, 2), reason(arg(w, 5)));
                case "sleep" -> sleep(player(arg(w, 1)), block(w, 2));
                case "open" -> open(player(arg(w, 1)), block(w, 2));
                case "close" -> close(player(arg(w, 1)));
                // Items that don't fit are lost, rather than dropped on the ground as the game
                // does.
                case "give" -> player(arg(w, 1)).getInventory().addItem(new ItemStack(material(arg(w, 2)), amount(w, 3)));
                case "put" -> put(player(arg(w, 1)), material(arg(w, 2)), amount(w, 3));
                case "take" -> take(player(arg(w, 1)), material(arg(w, 2)), amount(w, 3));
                case "save" -> {
                    server.savePlayers();
                    server.console().info("Saved the game");
                }
                default -> command(server.console(), text.startsWith("/") ? text.substring(1) : text);
            }
        } catch (Problem p) {
            note(p.getMessage());
        }
    }

    /** A line that can't be run; its message is printed. */
    private static final class Problem extends RuntimeException {
        Problem(String message) { super(message, null, false, false); }
    }

    private static String arg(String[] w, int i) {
        if (i >= w.length) throw new Problem("'" + w[0] + "' needs more words: see the README's console lines");
        return w[i];
    }

    /** The text after the first n words. */
    private static String rest(String text, int n) {
        String[] parts = text.split("\\s+", n + 1);
        return parts.length > n ? parts[n] : "";
    }

    private StandInPlayer player(String name) {
        StandInPlayer p = server.online(name);
        if (p == null) throw new Problem(name + " is not online");
        return p;
    }

    private static Material material(String name) {
        Material m = Material.matchMaterial(name);
        if (m == null) throw new Problem("no material " + name);
        return m;
    }

    private static EntityType mob(String name) {
        EntityType t = Entities.type(name);
        if (t == null || t.getEntityClass() == null || !Mob.class.isAssignableFrom(t.getEntityClass())) throw new Problem("no mob " + name);
        return t;
    }

    private Block block(String[] w, int at) {
        try {
            return server.world().getBlockAt(Integer.parseInt(arg(w, at)), Integer.parseInt(arg(w, at + 1)), Integer.parseInt(arg(w, at + 2)));
        } catch (NumberFormatException e) {
            throw new Problem("X Y Z must be whole numbers");
        }
    }

    private static int number(String word) {
        try {
            return Integer.parseInt(word);
        } catch (NumberFormatException e) {
            throw new Problem(word + " is not a whole number");
        }
    }

    private static CreatureSpawnEvent.SpawnReason reason(String name) {
        try {
            return CreatureSpawnEvent.SpawnReason.valueOf(name.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            throw new Problem("no spawn reason " + name);
        }
    }

    private static int amount(String[] w, int at) {
        try {
            return w.length > at ? Math.max(1, Integer.parseInt(w[at])) : 1;
        } catch (NumberFormatException e) {
            throw new Problem("the amount must be a whole number");
        }
    }

    private static String at(Block b) { return b.getX() + " " + b.getY() + " " + b.getZ(); }

    /** Stands the player beside the block, as they would to reach it. */
    private static void walkTo(StandInPlayer p, Block b) {
        p.moveTo(new Location(b.getWorld(), b.getX() + 0.5, b.getY(), b.getZ() + 1.5));
    }

    private void broadcast(Component message) {
        if (message == null) return;
        server.console().info(Describe.plain(message));
        for (StandInPlayer p : server.online()) p.sendMessage(message);
    }

    private static Component name(Player p) {
        return Component.text(p.getName()).hoverEvent(HoverEvent.showEntity(Key.key("minecraft:player"), p.getUniqueId(), Component.text(p.getName())));
    }

    // Players come and go.

    private void join(String name) {
        if (!name.matches("[A-Za-z0-9_]{3,16}")) throw new Problem("'" + name + "' isn't a Minecraft name");
        if (server.online(name) != null) throw new Problem(name + " is already online");
        StandInPlayer p = server.join(name);
        server.console().info(name + "[/127.0.0.1] logged in at (" + p.getX() + ", " + p.getY() + ", " + p.getZ() + ")");
        PlayerJoinEvent event = new PlayerJoinEvent(p, Component.translatable("multiplayer.player.joined",
            "%s joined the game", Style.style(NamedTextColor.YELLOW), name(p)));
        fire(event);
        broadcast(event.joinMessage());
    }

    private void quit(StandInPlayer p) {
        if (p.open != null) close(p);
        PlayerQuitEvent event = new PlayerQuitEvent(p, Component.translatable("multiplayer.player.left",
            "%s left the game", Style.style(NamedTextColor.YELLOW), name(p)));
        fire(event);
        p.count(Statistic.LEAVE_GAME, 1);
        server.leave(p);
        server.console().info(p.getName() + " lost connection: Disconnected");
        broadcast(event.quitMessage());
    }

    // Commands.

    private void as(StandInPlayer p, String commandLine) {
        String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        if (line.isBlank()) throw new Problem("as " + p.getName() + " needs a command");
        server.console().info(p.getName() + " issued server command: /" + line);
        command(p, line);
    }

    private void command(CommandSender sender, String line) {
        boolean known;
        try {
            known = server.getCommandMap().dispatch(sender, line);
        } catch (RuntimeException | LinkageError e) {
            server.console().error("Command exception: /" + line, e);
            sender.sendMessage(Component.text("An internal error occurred while attempting to perform this command", NamedTextColor.RED));
            return;
        }
        if (known) return;
        if (sender instanceof Player) sender.sendMessage(Component.text("Unknown or incomplete command, see below for error", NamedTextColor.RED));
        else sender.sendMessage("Unknown command. Type \"/help\" for help.");
    }

    /** Clicks the dialog's first button with the first input set to the word and the second to the rest. */
    private void dialog(StandInPlayer p, String first, String rest) {
        Dialog shown = p.dialog;
        if (!(shown instanceof Dialog.Built built)) throw new Problem(p.getName() + " has no dialog open");
        if (!(built.type() instanceof DialogType.ConfirmationType confirm)
                || !(confirm.yesButton().action() instanceof DialogAction.CustomClickAction click)) {
            throw new Problem("the dialog has no button that sends anything");
        }
        if (System.currentTimeMillis() - p.dialogShownAt > click.options().lifetime().toMillis()) {
            p.dialog = null;
            throw new Problem("the dialog has expired");
        }
        List<DialogInput> inputs = built.base().inputs();
        List<String> given = List.of(first, rest);
        java.util.Map<String, String> answers = new java.util.HashMap<>();
        // Only the first two inputs get answers; inputs past them are absent from the response,
        // whereas a game client sends a value for every input.
        for (int i = 0; i < inputs.size() && i < given.size(); i++) {
            DialogInput input = inputs.get(i);
            String value = given.get(i);
            if (input instanceof SingleOptionDialogInput options
                    && options.entries().stream().noneMatch(e -> e.id().equals(value))) {
                List<String> ids = new ArrayList<>();
                options.entries().forEach(e -> ids.add(e.id()));
                throw new Problem(input.key() + " must be one of " + String.join(", ", ids));
            }
            if (input instanceof TextDialogInput t && value.length() > t.maxLength()) {
                throw new Problem(input.key() + " takes at most " + t.maxLength() + " characters");
            }
            answers.put(input.key(), value);
        }
        DialogResponseView view = answers::get;
        int uses = click.options().uses();
        boolean spent = uses != ClickCallback.UNLIMITED_USES && ++p.dialogClicks >= uses;
        if (spent || built.base().afterAction() == DialogBase.DialogAfterAction.CLOSE) p.dialog = null;
        click.callback().accept(view, p);
    }

    // Blocks.

    private void place(StandInPlayer p, Material type, Block target) {
        if (!type.isBlock()) throw new Problem(type.getKey().getKey() + " is not a block");
        if (!server.getTag(org.bukkit.Tag.REGISTRY_BLOCKS, NamespacedKey.minecraft("replaceable"), Material.class).isTagged(target.getType())) {
            throw new Problem("there is " + target.getType().getKey().getKey() + " at " + at(target));
        }
        walkTo(p, target);
        BlockData data = Blocks.create(type);
        // A bed's other half always goes north of the block, where the game lays it in the
        // direction the player faces.
        Block other = data instanceof Bed ? target.getRelative(BlockFace.NORTH) : Blocks.isTall(type) ? target.getRelative(BlockFace.UP) : null;
        BlockState replaced = target.getState();
        BlockState otherReplaced = other == null ? null : other.getState();
        Block against = target.getRelative(BlockFace.DOWN);
        ((StandInBlock) target).set(data);
        if (other != null) ((StandInBlock) other).set(Blocks.otherHalf(data));
        BlockPlaceEvent event = other == null ? new BlockPlaceEvent(target, replaced, against, p)
            : new BlockMultiPlaceEvent(List.of(replaced, otherReplaced), against, p);
        fire(event);
        if (event.isCancelled()) {
            replaced.update(true, false);
            if (otherReplaced != null) otherReplaced.update(true, false);
            note("placing " + type.getKey().getKey() + " at " + at(target) + " was cancelled");
            return;
        }
        if (type.isItem()) p.count(Statistic.USE_ITEM, type, 1);
        note(p.getName() + " placed " + type.getKey().getKey() + " at " + at(target));
    }

    private void breakBlock(StandInPlayer p, Block target) {
        Material type = target.getType();
        if (type.isAir()) throw new Problem("there is nothing to break at " + at(target));
        walkTo(p, target);
        BlockBreakEvent event = new BlockBreakEvent(target, p);
        fire(event);
        if (event.isCancelled()) {
            note("breaking " + type.getKey().getKey() + " at " + at(target) + " was cancelled");
            return;
        }
        Block other = Blocks.otherHalfOf(target);
        ((StandInBlock) target).set(Blocks.create(Material.AIR));
        if (other != null && other.getType() == type) ((StandInBlock) other).set(Blocks.create(Material.AIR));
        p.count(Statistic.MINE_BLOCK, type, 1);
        note(p.getName() + " broke " + type.getKey().getKey() + " at " + at(target));
    }

    private void sleep(StandInPlayer p, Block bed) {
        if (!(bed.getBlockData() instanceof Bed)) throw new Problem("there is no bed at " + at(bed));
        walkTo(p, bed);
        // Entering always reports OK, whatever the time of day, where the game refuses sleep by
        // day.
        PlayerBedEnterEvent event = new PlayerBedEnterEvent(p, bed, PlayerBedEnterEvent.BedEnterResult.OK);
        fire(event);
        if (event.isCancelled()) {
            note(p.getName() + " getting into bed was cancelled");
            return;
        }
        p.respawnAt(bed.getLocation());
        note(p.getName() + " sleeps in the bed at " + at(bed) + " (their respawn point now)");
    }

    private void sign(StandInPlayer p, Block sign, String text) {
        if (!sign.getType().getKey().getKey().endsWith("_sign")) throw new Problem("there is no sign at " + at(sign));
        walkTo(p, sign);
        List<Component> lines = new ArrayList<>();
        for (String line : text.split("\\|", 4)) lines.add(Component.text(line.strip()));
        while (lines.size() < 4) lines.add(Component.empty());
        SignChangeEvent event = new SignChangeEvent(sign, p, lines);
        fire(event);
        // The sign's block keeps its old text either way: the lines only travel in the event,
        // while the game writes them onto the sign.
        note(event.isCancelled() ? p.getName() + " writing on the sign was cancelled" : p.getName() + " wrote on the sign at " + at(sign));
    }

    private void bucket(StandInPlayer p, String liquid, Block target) {
        if (!liquid.equals("water") && !liquid.equals("lava")) throw new Problem("a bucket of water or lava");
        if (!server.getTag(org.bukkit.Tag.REGISTRY_BLOCKS, NamespacedKey.minecraft("replaceable"), Material.class).isTagged(target.getType())) {
            throw new Problem("there is " + target.getType().getKey().getKey() + " at " + at(target));
        }
        walkTo(p, target);
        PlayerBucketEmptyEvent event = new PlayerBucketEmptyEvent(p, target, material(liquid + "_bucket"));
        fire(event);
        if (event.isCancelled()) {
            note(p.getName() + " emptying the bucket was cancelled");
            return;
        }
        ((StandInBlock) target).set(Blocks.create(material(liquid)));
        note(p.getName() + " poured " + liquid + " at " + at(target));
    }

    /** Takes out the blocks within the radius, blown up by an entity of that type (lit by the player) or by the block there. */
    private void explode(Block centre, int radius, String by, StandInPlayer lit) {
        List<Block> blocks = new ArrayList<>();
        for (int x = -radius; x <= radius; x++)
            for (int y = -radius; y <= radius; y++)
                for (int z = -radius; z <= radius; z++) {
                    Block b = server.world().getBlockAt(centre.getX() + x, centre.getY() + y, centre.getZ() + z);
                    // Every non-air block in the sphere goes, with no blast resistance and no
                    // drops, where the game's explosions cast rays that resistant blocks stop.
                    if (x * x + y * y + z * z <= radius * radius && !b.getType().isAir()) blocks.add(b);
                }
        Entity source = null;
        if (by != null) {
            EntityType type = Entities.type(by);
            if (type == null) throw new Problem("no entity " + by);
            source = Entities.spawn(server.world(), type, centre.getLocation().add(0.5, 0, 0.5), b -> b.source = lit);
        }
        String what = source != null ? source.getName() : centre.getType().getKey().getKey();
        Cancellable event = source != null ? new EntityExplodeEvent(source, blocks, ExplosionResult.DESTROY)
            : new BlockExplodeEvent(centre, blocks, ExplosionResult.DESTROY);
        fire((Event) event);
        if (source != null) server.world().removeEntity(source);
        if (event.isCancelled()) {
            note("the " + what + "'s explosion was cancelled");
            return;
        }
        for (Block b : blocks) ((StandInBlock) b).set(Blocks.create(Material.AIR));
        note("the " + what + " exploded at " + at(centre) + ", taking " + blocks.size() + " blocks");
    }

    private void burn(Block block) {
        Material type = block.getType();
        if (type.isAir()) throw new Problem("there is nothing to burn at " + at(block));
        BlockBurnEvent event = new BlockBurnEvent(block);
        fire(event);
        if (event.isCancelled()) {
            note("burning " + type.getKey().getKey() + " at " + at(block) + " was cancelled");
            return;
        }
        ((StandInBlock) block).set(Blocks.create(Material.AIR));
        note("the " + type.getKey().getKey() + " at " + at(block) + " burned away");
    }

    // Containers and items.

    private void open(StandInPlayer p, Block block) {
        if (!(block.getState() instanceof Container container)) throw new Problem("there is no container at " + at(block));
        if (p.open != null) close(p);
        walkTo(p, block);
        InventoryOpenEvent event = new InventoryOpenEvent(p, container.getInventory());
        fire(event);
        if (event.isCancelled()) {
            note(p.getName() + " opening the " + block.getType().getKey().getKey() + " was cancelled");
            return;
        }
        p.open = container.getInventory();
        List<String> items = new ArrayList<>();
        for (ItemStack it : p.open.getContents()) if (it != null) items.add(Describe.item(it));
        note(p.getName() + " opened the " + block.getType().getKey().getKey() + " at " + at(block) + ": "
            + (items.isEmpty() ? "empty" : String.join(", ", items)));
    }

    private void close(StandInPlayer p) {
        if (p.open == null) throw new Problem(p.getName() + " has nothing open");
        InventoryCloseEvent event = new InventoryCloseEvent(p, p.open);
        p.open = null;
        fire(event);
        note(p.getName() + " closed the container");
    }

    private void put(StandInPlayer p, Material type, int amount) {
        if (!(p.open instanceof Items.Slots box)) throw new Problem(p.getName() + " has no container open");
        int moved = p.slots().remove(type, amount);
        if (moved == 0) throw new Problem(p.getName() + " has no " + type.getKey().getKey());
        box.addItem(new ItemStack(type, moved)).values().forEach(back -> p.getInventory().addItem(back));
        note(p.getName() + " put " + moved + " " + type.getKey().getKey() + " in");
    }

    private void take(StandInPlayer p, Material type, int amount) {
        if (!(p.open instanceof Items.Slots box)) throw new Problem(p.getName() + " has no container open");
        int moved = box.remove(type, amount);
        if (moved == 0) throw new Problem("the container has no " + type.getKey().getKey());
        p.getInventory().addItem(new ItemStack(type, moved)).values().forEach(back -> box.addItem(back));
    }

    // Fights, deaths and advancements.

    /** An online player by name, a mob by its id, or a new mob of that type beside the player. */
    private Entity target(StandInPlayer near, String name) {
        StandInPlayer other = server.online(name);
        if (other != null) return other;
        for (Mob known : server.world().getEntitiesByClass(Mob.class)) if (known.getUniqueId().toString().equals(name)) return known;
        EntityType type = mob(name);
        return Entities.spawn(server.world(), type, near.getLocation().add(2, 0, 0), b -> { });
    }

    private static Component name(Entity e) {
        if (e instanceof Player p) return name(p);
        String key = e.getType().getKey().getKey();
        return Component.translatable("entity.minecraft." + key, e.getName())
            .hoverEvent(HoverEvent.showEntity(Key.key("minecraft:" + key), e.getUniqueId()));
    }

    private void hit(StandInPlayer p, String targetName, String how) {
        Entity target = target(p, targetName);
        switch (how) {
            case "egg", "snowball" -> {
                EntityType kind = how.equals("egg") ? EntityType.EGG : EntityType.SNOWBALL;
                Projectile thrown = (Projectile) Entities.spawn(server.world(), kind, p.getLocation(), b -> b.shooter = p);
                p.count(Statistic.USE_ITEM, how.equals("egg") ? Material.EGG : Material.SNOWBALL, 1);
                fire(new ProjectileHitEvent(thrown, target));
                note(p.getName() + "'s " + how + " hit " + target.getName());
            }
            case "punch" -> {
                // The target's health doesn't drop, whatever the event's damage, unlike a real
                // hit.
                EntityDamageByEntityEvent event = new EntityDamageByEntityEvent(p, target, 1.0);
                fire(event);
                note(event.isCancelled() ? p.getName() + "'s punch was cancelled" : p.getName() + " punched " + target.getName());
            }
            default -> throw new Problem("hit with egg, snowball or punch");
        }
    }

    /** A mob by its id, or a new mob of that type beside the player. */
    private Mob creature(StandInPlayer near, String name) {
        if (!(target(near, name) instanceof Mob mob)) throw new Problem(name + " is not a mob");
        return mob;
    }

    private void tame(StandInPlayer p, EntityType type) {
        if (!Tameable.class.isAssignableFrom(type.getEntityClass())) throw new Problem("a " + type.getKey().getKey() + " can't be tamed");
        // The pet is tame on the spot and no EntityTameEvent fires, as the game would fire for a
        // taming.
        Entity pet = Entities.spawn(server.world(), type, p.getLocation().add(2, 0, 0), b -> b.owner = p);
        note(p.getName() + " tamed a " + pet.getName() + ", id " + pet.getUniqueId());
    }

    private void fish(StandInPlayer p, String targetName) {
        Entity caught = target(p, targetName);
        PlayerFishEvent event = new PlayerFishEvent(p, caught, PlayerFishEvent.State.CAUGHT_ENTITY);
        fire(event);
        note(event.isCancelled() ? p.getName() + "'s catch was cancelled" : p.getName() + " reeled in " + caught.getName());
    }

    private void mount(StandInPlayer p, String mountName) {
        Mob mount = creature(p, mountName);
        // The player isn't made a passenger of the mount, as the game would do after the event.
        EntityMountEvent event = new EntityMountEvent(p, mount);
        fire(event);
        note(event.isCancelled() ? p.getName() + " getting on was cancelled" : p.getName() + " got on the " + mount.getName());
    }

    private void leash(StandInPlayer p, String mobName) {
        Mob mob = creature(p, mobName);
        // No lead is used up from the player's inventory, as it would be in the game.
        PlayerLeashEntityEvent event = new PlayerLeashEntityEvent(mob, p);
        fire(event);
        note(event.isCancelled() ? p.getName() + "'s lead was cancelled" : p.getName() + " put a lead on the " + mob.getName());
    }

    private void spawn(EntityType type, Block at, CreatureSpawnEvent.SpawnReason reason) {
        // The mob joins the world before its spawn event and leaves again if cancelled, where the
        // game fires the event before adding it.
        Mob mob = (Mob) Entities.spawn(server.world(), type, at.getLocation().add(0.5, 0, 0.5), b -> { });
        CreatureSpawnEvent event = new CreatureSpawnEvent(mob, reason);
        fire(event);
        if (event.isCancelled()) {
            server.world().removeEntity(mob);
            note("the " + mob.getName() + "'s spawn was cancelled");
            return;
        }
        note("a " + mob.getName() + " appeared at " + at(at) + " (" + reason.name().toLowerCase(Locale.ROOT) + ")");
    }

    private void kill(StandInPlayer p, String mobName) {
        Mob mob = creature(p, mobName);
        // The blow deals the mob's whole health in one event, but its health is never lowered,
        // unlike a real hit.
        EntityDamageByEntityEvent damage = new EntityDamageByEntityEvent(p, mob, mob.getHealth());
        fire(damage);
        if (damage.isCancelled()) {
            note(p.getName() + "'s blow was cancelled");
            return;
        }
        Entities.body(mob).killer = p;
        EntityDeathEvent death = new EntityDeathEvent(mob, new Entities.Damage(p, p));
        fire(death);
        if (death.isCancelled()) {
            note("the " + mob.getName() + "'s death was cancelled");
            return;
        }
        server.world().removeEntity(mob);
        p.count(Statistic.MOB_KILLS, 1);
        p.count(Statistic.KILL_ENTITY, mob.getType(), 1);
        note(p.getName() + " killed a " + mob.getName());
    }

    private void die(StandInPlayer victim, String key, String killerName) {
        Entity killer = killerName == null ? null : target(victim, killerName);
        if (killer instanceof Mob mob) {
            Entities.Body body = Entities.body(mob);
            if (body != null) body.target = victim;
        }
        EntityDamageEvent damage = killer == null ? new EntityDamageEvent(victim, victim.getHealth())
            : new EntityDamageByEntityEvent(killer, victim, victim.getHealth());
        fire(damage);
        if (damage.isCancelled()) {
            note("the damage to " + victim.getName() + " was cancelled");
            return;
        }
        victim.killer(killer instanceof Player pk ? pk : null);
        List<Component> args = new ArrayList<>();
        args.add(name(victim));
        if (killer != null) args.add(name(killer));
        Component message = Component.translatable(key, DEATHS.get(key), args);
        PlayerDeathEvent event = new PlayerDeathEvent(victim, new Entities.Damage(killer, killer), message);
        fire(event);
        if (killer instanceof Mob mob && Entities.body(mob) != null) Entities.body(mob).target = null;
        if (event.isCancelled()) {
            victim.respawn();
            note(victim.getName() + "'s death was cancelled");
            return;
        }
        victim.count(Statistic.DEATHS, 1);
        if (killer != null) victim.count(Statistic.ENTITY_KILLED_BY, killer.getType(), 1);
        if (killer instanceof StandInPlayer pk) {
            pk.count(Statistic.PLAYER_KILLS, 1);
            pk.count(Statistic.KILL_ENTITY, EntityType.PLAYER, 1);
        }
        broadcast(event.deathMessage());
        victim.respawn();
    }

    private void advance(StandInPlayer p, String key) {
        // The same advancement can be completed again on every line, with its event and
        // announcement each time, where the game awards it only once.
        Advancement advancement = Advancements.of(key);
        var display = advancement.getDisplay();
        Component message = null;
        if (display != null && display.doesAnnounceToChat()) {
            String frame = display.frame().name().toLowerCase(Locale.ROOT);
            String format = switch (display.frame()) {
                case GOAL -> "%s has reached the goal %s";
                case CHALLENGE -> "%s has completed the challenge %s";
                default -> "%s has made the advancement %s";
            };
            message = Component.translatable("chat.type.advancement." + frame, format, name(p),
                Component.text("[").append(display.title()).append(Component.text("]")));
        }
        PlayerAdvancementDoneEvent event = new PlayerAdvancementDoneEvent(p, advancement, message);
        fire(event);
        if (event.message() != null) broadcast(event.message());
        else note(p.getName() + " completed " + advancement.getKey());
    }
}
