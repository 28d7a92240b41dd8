// Stand-in for a Paper server's command map: commands by label, each also under "prefix:label".
package standin.server;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;

final class Commands implements CommandMap {
    private final Map<String, Command> known = new ConcurrentHashMap<>();

    /** The plain label goes to the first command that asks for it; aliases too, when free. */
    @Override
    public boolean register(String fallbackPrefix, Command command) {
        String prefix = fallbackPrefix.toLowerCase(Locale.ROOT).trim();
        String label = command.getName().toLowerCase(Locale.ROOT).trim();
        boolean registered = claim(prefix, label, command);
        for (String alias : command.getAliases()) claim(prefix, alias.toLowerCase(Locale.ROOT).trim(), command);
        return registered;
    }

    private boolean claim(String prefix, String label, Command command) {
        known.put(prefix + ":" + label, command);
        return known.putIfAbsent(label, command) == null;
    }

    @Override public Command getCommand(String name) { return known.get(name.toLowerCase(Locale.ROOT)); }

    /** Splits the line at spaces as Bukkit does; false when no command has its label. */
    @Override
    public boolean dispatch(CommandSender sender, String commandLine) {
        String[] args = commandLine.split(" ");
        if (args.length == 0) return false;
        String label = args[0].toLowerCase(Locale.ROOT);
        Command target = getCommand(label);
        if (target == null) return false;
        target.execute(sender, label, Arrays.copyOfRange(args, 1, args.length));
        return true;
    }
}
