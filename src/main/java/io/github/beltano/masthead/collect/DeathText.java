/*
 * Reshapes chat components from death and advancement messages into a form that reads well as
 * plain text, and builds readable names from namespaced ids. scrub rewrites a component tree so
 * that hovers naming non-player entities or items become plain names, using pretty for those
 * names. title translates an advancement name and falls back to a prettified id when translation
 * throws or still shows a raw key, which rawKey detects with KEY. replaceTyped and base work on
 * strings and keys that are already rendered.
 */
package io.github.beltano.masthead.collect;

import io.github.beltano.masthead.pipeline.GameNotes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TranslatableComponent;
import net.kyori.adventure.text.TranslationArgument;
import net.kyori.adventure.text.event.HoverEvent;

/**
 * Cleans up the text components that death and advancement events hand back.
 */
public final class DeathText {
    private DeathText() {}

    /**
     * Replaces entity and item hovers with plain text names, recursing into
     * translation arguments and children. Player entities and bare
     * {@code entity.*} translation keys are kept as they are.
     */
    public static Component scrub(Component c) {
        HoverEvent<?> hv = c.hoverEvent();
        // A non-player entity hover collapses the whole component into its prettified type name
        // and drops its own text, style and children: minecraft:zombie_villager becomes Zombie
        // Villager.
        if (hv != null && hv.action() == HoverEvent.Action.SHOW_ENTITY
                && hv.value() instanceof HoverEvent.ShowEntity se) {
            if (se.type().asString().equals("minecraft:player")) return c;
            if (c instanceof TranslatableComponent tc
                    && tc.key().startsWith("entity.") && c.children().isEmpty()) return c;
            return Component.text(pretty(se.type().value()));
        }
        if (hv != null && hv.action() == HoverEvent.Action.SHOW_ITEM
                && hv.value() instanceof HoverEvent.ShowItem si) {
            // Item hovers become the item name in brackets, so minecraft:diamond_sword becomes
            // [Diamond Sword].
            return Component.text("[" + pretty(si.item().value()) + "]");
        }
        Component out = c;
        // Non-component arguments become plain text.
        if (c instanceof TranslatableComponent tc && !tc.arguments().isEmpty()) {
            List<Component> args = new ArrayList<>();
            for (TranslationArgument a : tc.arguments()) {
                // Component arguments are scrubbed recursively; any other value becomes text
                // through String.valueOf.
                args.add(a.value() instanceof Component ac
                        ? scrub(ac) : Component.text(String.valueOf(a.value())));
            }
            out = tc.arguments(args);
        }
        if (!c.children().isEmpty()) {
            List<Component> kids = new ArrayList<>();
            for (Component k : c.children()) kids.add(scrub(k));
            // Children are set on out, so a component with both rewritten arguments and children
            // keeps both changes.
            out = out.children(kids);
        }
        return out;
    }

    /**
     * Applies each non-blank name replacement to the message, first in its
     * bracketed form and then plain, leaving a leading prefix and its space
     * untouched.
     */
    public static String replaceTyped(String msg, String prefix, List<String[]> pairs) {
        // Example: with prefix X, the message X [Zombie] hit Zombie and the pair Zombie to Bob
        // gives X [Bob] hit Bob. Pairs apply in order, so later pairs see the results of earlier
        // ones.
        String typed = msg.startsWith(prefix + " ") ? prefix + " " : "";
        String rest = msg.substring(typed.length());
        for (String[] p : pairs) {
            if (p[0] == null || p[0].isBlank()) continue;
            rest = String.join("[" + p[1] + "]",
                    Arrays.stream(rest.split(Pattern.quote("[" + p[0] + "]"), -1))
                            .map(s -> s.replace(p[0], p[1])).toArray(String[]::new));
        }
        return typed + rest;
    }

    /** Turn an id (or a death word like "dragon_breath") into "Dragon Breath". */
    public static String pretty(String key) {
        // Everything up to the first colon is dropped; with no colon, indexOf gives -1 and the
        // whole key is kept.
        String tail = key.substring(key.indexOf(':') + 1);
        StringBuilder sb = new StringBuilder();
        // Runs of underscores, dots or slashes split the words, and each word gets one capital
        // letter with the rest in lower case. A key that is empty or only separators gives
        // Something.
        for (String w : tail.split("[_./]+")) {
            if (w.isEmpty()) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(w.substring(0, 1).toUpperCase(Locale.ROOT))
                    .append(w.substring(1).toLowerCase(Locale.ROOT));
        }
        return sb.length() == 0 ? "Something" : sb.toString();
    }

    /**
     * Matches strings made only of key characters that contain at least one dot, underscore or
     * colon, such as advancements.story.root.title; text with spaces never matches.
     */
    private static final Pattern KEY =
            Pattern.compile("[A-Za-z0-9_.:-]*[._:][A-Za-z0-9_.:-]*");

    /**
     * Translates a title, falling back to a prettified id when translation
     * throws or leaves a raw key in the result.
     */
    public static String title(Component name, String id,
            Function<Component, String> translate) {
        // Uses the last path segment of the id, so minecraft:story/mine_stone gives Mine Stone.
        // With no slash, the whole id goes to pretty, which strips the namespace.
        String fallback = pretty(id.substring(id.lastIndexOf('/') + 1));
        try {
            String out = translate.apply(name);
            return rawKey(name, out) ? fallback : out;
        } catch (RuntimeException | LinkageError e) {
            GameNotes.broken("advancement titles", e);
            return fallback;
        }
    }

    /** Did an untranslated key survive into the translated line? */
    private static boolean rawKey(Component c, String out) {
        // True when the key matches KEY and appears word for word in the output, or when any
        // component argument holds such a key; children are searched after that.
        if (c instanceof TranslatableComponent tc
                && (KEY.matcher(tc.key()).matches() && out.contains(tc.key())
                        || tc.arguments().stream().anyMatch(a ->
                        a.value() instanceof Component arg && rawKey(arg, out)))) {
            return true;
        }
        return c.children().stream().anyMatch(kid -> rawKey(kid, out));
    }

    /** Strips trailing .player/.item/.message parts while the key has more than three parts. */
    public static String base(String key) {
        String k = key;
        // Limit -1 counts trailing empty parts as well. death.attack.arrow.item has four parts and
        // loses .item, while death.attack.player has three and is kept.
        while (k.split("\\.", -1).length > 3
                && (k.endsWith(".player") || k.endsWith(".item") || k.endsWith(".message"))) {
            k = k.substring(0, k.lastIndexOf('.'));
        }
        return k;
    }
}
