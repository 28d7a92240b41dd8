// Stand-in for a Paper server's items: item meta by material, persistent data, and inventories.
package standin.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.map.MapView;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

final class Items implements ItemFactory {

    @Override
    public ItemMeta getItemMeta(Material material) {
        // Every material but the books and the filled map gets plain meta here, where Bukkit's
        // factory gives material-specific meta such as skull, potion or leather armour meta.
        if (material == Material.WRITTEN_BOOK || material == Material.WRITABLE_BOOK) return new Book();
        if (material == Material.FILLED_MAP) return new MapItem();
        return new Meta();
    }

    /** A plugin's values by key, kept as their primitive form. */
    static final class Data implements PersistentDataContainer {
        private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

        @Override
        public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
            values.put(key, type.toPrimitive(value));
        }

        @Override
        public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
            Object raw = values.get(key);
            // A value stored under another primitive type gives null here, unlike Bukkit, which
            // throws IllegalArgumentException.
            return type.getPrimitiveType().isInstance(raw) ? type.fromPrimitive(type.getPrimitiveType().cast(raw)) : null;
        }

        Data copy() {
            Data out = new Data();
            out.values.putAll(values);
            return out;
        }

    }

    static class Meta implements ItemMeta {
        private Component displayName;
        private List<Component> lore;
        private final Data data = new Data();

        @Override public boolean hasDisplayName() { return displayName != null; }
        @Override public Component displayName() { return displayName; }
        @Override public void displayName(Component displayName) { this.displayName = displayName; }
        @Override public List<Component> lore() { return lore == null ? null : List.copyOf(lore); }
        @Override public void lore(List<Component> lore) { this.lore = lore == null ? null : List.copyOf(lore); }
        @Override public PersistentDataContainer getPersistentDataContainer() { return data; }
    }

    static final class Book extends Meta implements BookMeta {
        private String title;
        private String author;
        private final List<Component> pages = new ArrayList<>();

        @Override public String getTitle() { return title; }
        /** A title over 32 characters is refused, as the game does. */
        @Override public boolean setTitle(String title) {
            if (title != null && title.length() > 32) return false;
            this.title = title;
            return true;
        }
        @Override public String getAuthor() { return author; }
        @Override public void setAuthor(String author) { this.author = author; }
        @Override public List<Component> pages() { return List.copyOf(pages); }
        @Override public void addPages(Component... pages) { this.pages.addAll(List.of(pages)); }
    }

    static final class MapItem extends Meta implements MapMeta {
        private MapView view;

        @Override public boolean hasMapView() { return view != null; }
        @Override public MapView getMapView() { return view; }
        @Override public void setMapView(MapView map) { this.view = map; }
    }

    /**
     * Slots of items. Stacks without meta of one material merge up to the stack size; the first
     * slot is what a player holds. onAdded hears of each stack that went in.
     */
    static final class Slots implements PlayerInventory {
        private final ItemStack[] slots;
        private final Supplier<InventoryHolder> holder;
        private final Consumer<ItemStack> onAdded;

        Slots(int size, Supplier<InventoryHolder> holder, Consumer<ItemStack> onAdded) {
            this.slots = new ItemStack[size];
            this.holder = holder;
            this.onAdded = onAdded;
        }

        @Override public synchronized ItemStack[] getContents() { return slots.clone(); }
        /**
         * useSnapshot is ignored; the supplied holder comes back either way.
         */
        @Override public InventoryHolder getHolder(boolean useSnapshot) { return holder.get(); }
        /**
         * Slot 0 is always the hand, whereas Bukkit's held item follows the selected hotbar slot,
         * 0 to 8.
         */
        @Override public synchronized ItemStack getItemInMainHand() { return slots[0] == null ? new ItemStack(Material.AIR, 0) : slots[0]; }

        @Override
        public synchronized HashMap<Integer, ItemStack> addItem(ItemStack... items) {
            HashMap<Integer, ItemStack> left = new HashMap<>();
            for (int i = 0; i < items.length; i++) {
                ItemStack item = items[i];
                int rest = item.getAmount();
                // Stacks with meta never merge here, where Bukkit also merges stacks whose meta is
                // equal.
                for (int s = 0; s < slots.length && rest > 0 && !item.hasItemMeta(); s++) {
                    ItemStack there = slots[s];
                    if (there != null && there.getType() == item.getType() && !there.hasItemMeta()) {
                        int move = Math.min(rest, there.getMaxStackSize() - there.getAmount());
                        there.setAmount(there.getAmount() + move);
                        rest -= move;
                    }
                }
                for (int s = 0; s < slots.length && rest > 0; s++) {
                    if (slots[s] == null) {
                        int move = Math.min(rest, item.getMaxStackSize());
                        ItemStack placed = new ItemStack(item.getType(), move);
                        if (item.hasItemMeta()) placed.setItemMeta(item.getItemMeta());
                        slots[s] = placed;
                        rest -= move;
                    }
                }
                if (rest < item.getAmount() && onAdded != null) {
                    ItemStack added = new ItemStack(item.getType(), item.getAmount() - rest);
                    if (item.hasItemMeta()) added.setItemMeta(item.getItemMeta());
                    onAdded.accept(added);
                }
                if (rest > 0) {
                    ItemStack over = new ItemStack(item.getType(), rest);
                    if (item.hasItemMeta()) over.setItemMeta(item.getItemMeta());
                    left.put(i, over);
                }
            }
            return left;
        }

        /** Takes up to amount items of a material (without meta first); how many were taken. */
        synchronized int remove(Material type, int amount) {
            int taken = 0;
            for (int s = 0; s < slots.length && taken < amount; s++) {
                ItemStack there = slots[s];
                if (there == null || there.getType() != type) continue;
                int move = Math.min(amount - taken, there.getAmount());
                there.setAmount(there.getAmount() - move);
                if (there.getAmount() == 0) slots[s] = null;
                taken += move;
            }
            return taken;
        }
    }
}
