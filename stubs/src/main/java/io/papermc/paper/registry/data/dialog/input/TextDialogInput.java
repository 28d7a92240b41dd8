// Stands in for the Paper server API: a dialog input that takes text.
package io.papermc.paper.registry.data.dialog.input;

import net.kyori.adventure.text.Component;

public record TextDialogInput(String key, Component label, int width, int maxLength, MultilineOptions multiline)
        implements DialogInput {

    /** Several lines: at most maxLines (null: no limit), shown height high (null: the game's choice). */
    public record MultilineOptions(Integer maxLines, Integer height) {
        public static MultilineOptions create(Integer maxLines, Integer height) {
            return new MultilineOptions(maxLines, height);
        }
    }

    public static final class Builder {
        private final String key;
        private final Component label;
        private int width = 200;
        private int maxLength = 32;
        private MultilineOptions multiline;

        Builder(String key, Component label) {
            this.key = key;
            this.label = label;
        }

        public Builder width(int width) { this.width = width; return this; }
        public Builder maxLength(int maxLength) { this.maxLength = maxLength; return this; }
        public Builder multiline(MultilineOptions multiline) { this.multiline = multiline; return this; }
        public TextDialogInput build() { return new TextDialogInput(key, label, width, maxLength, multiline); }
    }
}
