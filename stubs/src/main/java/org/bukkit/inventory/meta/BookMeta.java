// Stands in for the Paper server API: the meta of a written book.
package org.bukkit.inventory.meta;

import java.util.List;

import net.kyori.adventure.text.Component;

public interface BookMeta extends ItemMeta {
    String getTitle();
    boolean setTitle(String title);
    String getAuthor();
    void setAuthor(String author);
    List<Component> pages();
    void addPages(Component... pages);
}
