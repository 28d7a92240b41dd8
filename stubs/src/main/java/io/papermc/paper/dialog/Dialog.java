// Stands in for the Paper server API: a dialog (a form) shown to a player.
package io.papermc.paper.dialog;

import java.util.function.Consumer;

import io.papermc.paper.registry.RegistryBuilderFactory;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.DialogRegistryEntry;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import net.kyori.adventure.dialog.DialogLike;

public interface Dialog extends DialogLike {
    /** Builds a dialog from the builder the consumer fills. */
    static Dialog create(Consumer<RegistryBuilderFactory<Dialog, ? extends DialogRegistryEntry.Builder>> value) {
        DialogRegistryEntry.Builder[] made = new DialogRegistryEntry.Builder[1];
        value.accept(() -> made[0] = DialogRegistryEntry.builder());
        return made[0].build();
    }

    /** A dialog as built: its base (title, body, inputs) and type (its buttons). */
    record Built(DialogBase base, DialogType type) implements Dialog, DialogRegistryEntry {
    }
}
