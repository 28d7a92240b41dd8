// Stands in for the Paper server API: a part of a dialog's body.
package io.papermc.paper.registry.data.dialog.body;

import net.kyori.adventure.text.Component;

public interface DialogBody {
    static PlainMessageDialogBody plainMessage(Component contents, int width) {
        return new PlainMessageDialogBody(contents, width);
    }

    /** A paragraph of text. */
    record PlainMessageDialogBody(Component contents, int width) implements DialogBody {
    }
}
