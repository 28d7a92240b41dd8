// Stands in for the Paper server API: a dialog input that picks one of some options.
package io.papermc.paper.registry.data.dialog.input;

import java.util.List;

import net.kyori.adventure.text.Component;

public record SingleOptionDialogInput(String key, Component label, List<OptionEntry> entries) implements DialogInput {

    /** An option: its id (the response's text), what is shown, and whether it starts chosen. */
    public record OptionEntry(String id, Component display, boolean initial) {
        public static OptionEntry create(String id, Component display, boolean initial) {
            return new OptionEntry(id, display, initial);
        }
    }

    public static final class Builder {
        private final String key;
        private final Component label;
        private final List<OptionEntry> entries;

        Builder(String key, Component label, List<OptionEntry> entries) {
            this.key = key;
            this.label = label;
            this.entries = List.copyOf(entries);
        }

        public SingleOptionDialogInput build() { return new SingleOptionDialogInput(key, label, entries); }
    }
}
