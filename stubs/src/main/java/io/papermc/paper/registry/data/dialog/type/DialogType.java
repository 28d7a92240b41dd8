// Stands in for the Paper server API: a dialog's kind, and so its buttons.
package io.papermc.paper.registry.data.dialog.type;

import io.papermc.paper.registry.data.dialog.ActionButton;

public interface DialogType {
    static ConfirmationType confirmation(ActionButton yesButton, ActionButton noButton) {
        return new ConfirmationType(yesButton, noButton);
    }

    /** A yes and a no button. */
    record ConfirmationType(ActionButton yesButton, ActionButton noButton) implements DialogType {
    }
}
