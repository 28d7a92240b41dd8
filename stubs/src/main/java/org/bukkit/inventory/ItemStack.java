// Stands in for the Paper server API: a stack of items.
package org.bukkit.inventory;

import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack {
    private final Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) { this(type, 1); }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() { return type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    public int getMaxStackSize() { return type == Material.WRITTEN_BOOK ? 16 : 64; }

    /** Whether any meta was set on the stack. */
    public boolean hasItemMeta() { return meta != null; }

    /** The stack's meta, or a fresh one for its material when none was set. */
    public ItemMeta getItemMeta() { return meta != null ? meta : Bukkit.getItemFactory().getItemMeta(type); }

    public boolean setItemMeta(ItemMeta meta) {
        this.meta = meta;
        return true;
    }

    /** Edits the meta in place when it is of the given type; false otherwise. */
    public <M> boolean editMeta(Class<M> metaClass, Consumer<? super M> consumer) {
        ItemMeta current = getItemMeta();
        if (!metaClass.isInstance(current)) return false;
        consumer.accept(metaClass.cast(current));
        meta = current;
        return true;
    }

    @Override public String toString() { return "ItemStack{" + type + " x " + amount + "}"; }
}
