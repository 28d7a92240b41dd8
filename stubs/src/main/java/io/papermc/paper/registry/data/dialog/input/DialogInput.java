// Stands in for the Paper server API: an input field of a dialog.
package io.papermc.paper.registry.data.dialog.input;

import java.util.List;

import net.kyori.adventure.text.Component;

public interface DialogInput {
    String key();
    Component label();

    static SingleOptionDialogInput.Builder singleOption(String key, Component label,
            List<SingleOptionDialogInput.OptionEntry> entries) {
        return new SingleOptionDialogInput.Builder(key, label, entries);
    }

    static TextDialogInput.Builder text(String key, Component label) {
        return new TextDialogInput.Builder(key, label);
    }
}
