// Stand-in for a Paper server's advancements: a few of the game's, and a made-up display for any other key.
package standin.server;

import java.util.Map;

import io.papermc.paper.advancement.AdvancementDisplay;

import net.kyori.adventure.text.Component;

import org.bukkit.NamespacedKey;
import org.bukkit.advancement.Advancement;

/**
 * Builds an advancement for a key, with or without a "minecraft:" prefix: recipes get no display,
 * keys in the fixed table get its title and frame, and any other key gets a task titled from its
 * last part; a Paper server instead has no advancement at all for a key it does not know.
 */
final class Advancements {
    private Advancements() {}

    record Display(Component title, Frame frame, boolean doesAnnounceToChat) implements AdvancementDisplay {}

    record Made(NamespacedKey getKey, AdvancementDisplay getDisplay) implements Advancement {}

    private record Known(String title, AdvancementDisplay.Frame frame) {}

    private static final Map<String, Known> KNOWN = Map.ofEntries(
        Map.entry("story/root", new Known("Minecraft", AdvancementDisplay.Frame.TASK)),
        Map.entry("story/mine_stone", new Known("Stone Age", AdvancementDisplay.Frame.TASK)),
        Map.entry("story/smelt_iron", new Known("Acquire Hardware", AdvancementDisplay.Frame.TASK)),
        Map.entry("story/mine_diamond", new Known("Diamonds!", AdvancementDisplay.Frame.TASK)),
        Map.entry("story/enter_the_nether", new Known("We Need to Go Deeper", AdvancementDisplay.Frame.TASK)),
        Map.entry("story/follow_ender_eye", new Known("Eye Spy", AdvancementDisplay.Frame.TASK)),
        Map.entry("nether/find_fortress", new Known("A Terrible Fortress", AdvancementDisplay.Frame.TASK)),
        Map.entry("nether/netherite_armor", new Known("Cover Me in Debris", AdvancementDisplay.Frame.CHALLENGE)),
        Map.entry("end/kill_dragon", new Known("Free the End", AdvancementDisplay.Frame.TASK)),
        Map.entry("adventure/kill_a_mob", new Known("Monster Hunter", AdvancementDisplay.Frame.TASK)),
        Map.entry("adventure/kill_all_mobs", new Known("Monsters Hunted", AdvancementDisplay.Frame.CHALLENGE)),
        Map.entry("adventure/hero_of_the_village", new Known("Hero of the Village", AdvancementDisplay.Frame.CHALLENGE)),
        Map.entry("husbandry/tame_an_animal", new Known("Best Friends Forever", AdvancementDisplay.Frame.TASK)),
        Map.entry("husbandry/balanced_diet", new Known("A Balanced Diet", AdvancementDisplay.Frame.CHALLENGE)),
        Map.entry("husbandry/obtain_netherite_hoe", new Known("Serious Dedication", AdvancementDisplay.Frame.CHALLENGE)),
        Map.entry("adventure/sleep_in_bed", new Known("Sweet Dreams", AdvancementDisplay.Frame.TASK)),
        Map.entry("end/elytra", new Known("Sky's the Limit", AdvancementDisplay.Frame.GOAL)),
        Map.entry("nether/create_full_beacon", new Known("Beaconator", AdvancementDisplay.Frame.GOAL)));

    /**
     * The advancement of a key ("story/mine_diamond" or "minecraft:story/mine_diamond"). Recipes
     * have no display; a key the table lacks gets a title made from its last part, as a task.
     */
    static Advancement of(String key) {
        String path = key.startsWith(NamespacedKey.MINECRAFT + ":") ? key.substring(NamespacedKey.MINECRAFT.length() + 1) : key;
        NamespacedKey id = NamespacedKey.minecraft(path);
        if (path.startsWith("recipes/")) return new Made(id, null);
        Known known = KNOWN.get(path);
        String title = known != null ? known.title() : Describe.pretty(path.substring(path.lastIndexOf('/') + 1));
        AdvancementDisplay.Frame frame = known != null ? known.frame() : AdvancementDisplay.Frame.TASK;
        Component titleText = Component.translatable("advancements." + path.replace('/', '.') + ".title", title);
        return new Made(id, new Display(titleText, frame, !path.endsWith("/root")));
    }
}
