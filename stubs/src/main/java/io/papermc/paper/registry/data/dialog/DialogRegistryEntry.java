// Stands in for the Paper server API: a dialog's parts.
package io.papermc.paper.registry.data.dialog;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.registry.data.dialog.type.DialogType;

/**
 * Builds a Dialog from base and type without checking either was set, unlike Paper.
 */
public interface DialogRegistryEntry {
    DialogBase base();
    DialogType type();

    static Builder builder() { return new Builder(); }

    final class Builder {
        private DialogBase base;
        private DialogType type;

        private Builder() {}

        public Builder base(DialogBase base) { this.base = base; return this; }
        public Builder type(DialogType type) { this.type = type; return this; }
        public Dialog build() { return new Dialog.Built(base, type); }
    }
}
