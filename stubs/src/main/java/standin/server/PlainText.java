// Stand-in for a Paper server's plain-text rendering: translatable text shown through its (English) fallback.
package standin.server;

import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.KeybindComponent;
import net.kyori.adventure.text.SelectorComponent;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.TranslatableComponent;
import net.kyori.adventure.text.TranslationArgument;
import net.kyori.adventure.text.flattener.ComponentFlattener;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

/**
 * Found by adventure through META-INF/services, as Paper's is: "%s" and "%1$s" in a translatable's
 * fallback (its key when it has none) are filled with its arguments, so a death message reads
 * "Bob was slain by Zombie" rather than "death.attack.mob".
 */
public final class PlainText implements PlainTextComponentSerializer.Provider {
    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([s%])");

    static final ComponentFlattener FLATTENER = ComponentFlattener.builder()
        .mapper(TextComponent.class, TextComponent::content)
        .mapper(KeybindComponent.class, KeybindComponent::keybind)
        .mapper(SelectorComponent.class, SelectorComponent::pattern)
        .complexMapper(TranslatableComponent.class, PlainText::translate)
        .unknownMapper(c -> "")
        .build();

    private static void translate(TranslatableComponent c, Consumer<Component> out) {
        String format = c.fallback() != null ? c.fallback() : c.key();
        List<TranslationArgument> args = c.arguments();
        Matcher m = FORMAT.matcher(format);
        int at = 0;
        int next = 0;
        while (m.find()) {
            out.accept(Component.text(format.substring(at, m.start())));
            if (m.group(2).equals("%")) {
                out.accept(Component.text("%"));
            } else {
                int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
                if (index >= 0 && index < args.size()) out.accept(args.get(index).asComponent());
            }
            at = m.end();
        }
        out.accept(Component.text(format.substring(at)));
    }

    @Override public PlainTextComponentSerializer plainTextSimple() {
        return PlainTextComponentSerializer.builder().flattener(FLATTENER).build();
    }

    @Override public Consumer<PlainTextComponentSerializer.Builder> plainText() {
        return builder -> builder.flattener(FLATTENER);
    }
}
