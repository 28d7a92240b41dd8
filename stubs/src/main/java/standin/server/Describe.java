// Stand-in for a Paper server's screens: the short text the host prints for items, maps and dialogs a player gets.
package standin.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import io.papermc.paper.registry.data.dialog.input.SingleOptionDialogInput;
import io.papermc.paper.registry.data.dialog.input.TextDialogInput;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.MapMeta;

final class Describe {
    private Describe() {}

    static String plain(Component c) { return c == null ? "" : PlainTextComponentSerializer.plainText().serialize(c); }

    /** "iron_golem" as "Iron Golem". */
    static String pretty(String key) {
        StringBuilder out = new StringBuilder();
        for (String w : key.split("[_/]+")) {
            if (w.isEmpty()) continue;
            if (!out.isEmpty()) out.append(' ');
            out.append(w.substring(0, 1).toUpperCase(Locale.ROOT)).append(w.substring(1));
        }
        return out.toString();
    }

    /** "3 dirt", "written_book "The Daily Block" by ...: 4 pages". */
    static String item(ItemStack item) {
        String out = item.getAmount() + " " + item.getType().getKey().getKey();
        if (!item.hasItemMeta()) return out;
        ItemMeta meta = item.getItemMeta();
        if (meta.hasDisplayName()) out += " \"" + plain(meta.displayName()) + "\"";
        if (meta instanceof BookMeta book) {
            out += " titled \"" + book.getTitle() + "\" by " + book.getAuthor() + ", " + book.pages().size() + " page(s)";
        }
        if (meta.lore() != null && !meta.lore().isEmpty()) {
            List<String> lore = new ArrayList<>();
            for (Component line : meta.lore()) lore.add(plain(line));
            out += ", lore: " + String.join(" / ", lore);
        }
        return out;
    }

    /** The item, and for a map what its renderers draw for this player. */
    static String received(ItemStack item, Player player) {
        String out = "received " + item(item);
        if (item.hasItemMeta() && item.getItemMeta() instanceof MapMeta map && map.getMapView() instanceof Maps.View view) {
            out += ", map #" + view.getId() + " showing " + view.render(player).dark() + " dark pixel(s) of 16384";
        }
        return out;
    }

    /** The dialog's fields, one line each. */
    static List<String> dialog(Dialog dialog, String player) {
        List<String> out = new ArrayList<>();
        if (!(dialog instanceof Dialog.Built built)) return List.of("(dialog)");
        out.add("(dialog) " + plain(built.base().title()));
        for (DialogBody body : built.base().body()) {
            if (body instanceof DialogBody.PlainMessageDialogBody text) out.add("(dialog text) " + plain(text.contents()));
        }
        for (DialogInput input : built.base().inputs()) {
            String line = "(dialog input " + input.key() + ") " + plain(input.label());
            if (input instanceof SingleOptionDialogInput options) {
                List<String> choices = new ArrayList<>();
                for (SingleOptionDialogInput.OptionEntry e : options.entries()) {
                    choices.add(e.id() + " = " + plain(e.display()) + (e.initial() ? " (chosen)" : ""));
                }
                line += ": " + String.join(" | ", choices);
            } else if (input instanceof TextDialogInput text) {
                line += ": text, up to " + text.maxLength() + " characters" + (text.multiline() == null ? "" : ", several lines");
            }
            out.add(line);
        }
        if (built.type() instanceof DialogType.ConfirmationType confirm) {
            out.add("(dialog buttons) [" + label(confirm.yesButton()) + "] [" + label(confirm.noButton())
                + "]; answer with: dialog " + player + " <kind> <text>");
        }
        return out;
    }

    private static String label(ActionButton button) { return plain(button.label()); }
}
