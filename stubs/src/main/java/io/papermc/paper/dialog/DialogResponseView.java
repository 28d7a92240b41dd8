// Stands in for the Paper server API: what a player entered in a dialog.
package io.papermc.paper.dialog;

public interface DialogResponseView {
    /** The text or chosen option id of an input, or null. */
    String getText(String key);
}
