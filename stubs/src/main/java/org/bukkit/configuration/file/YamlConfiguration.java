// Stands in for the Paper server API: a YAML configuration on SnakeYAML, with its comments kept.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.comments.CommentLine;
import org.yaml.snakeyaml.comments.CommentType;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.nodes.AnchorNode;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.SequenceNode;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;

/**
 * Values resolve as YAML 1.1 does (yes/no/on/off are booleans, 5:30 is the number 330). The
 * comments above each key and beside it, the header (comments before the first key, up to the
 * last blank line) and the footer are read and written back.
 */
public class YamlConfiguration extends FileConfiguration {
    /** Exposes SnakeYAML's node construction, as Bukkit's YamlConstructor does. */
    private static final class Constructor extends SafeConstructor {
        Constructor(LoaderOptions options) { super(options); }
        Object construct(Node node) { return constructObject(node); }
        void flatten(MappingNode node) { flattenMapping(node); }
    }

    private final DumperOptions dumperOptions = new DumperOptions();
    private final LoaderOptions loaderOptions = new LoaderOptions();
    private final Constructor constructor;
    private final Representer representer;
    private final Yaml yaml;
    private List<String> header = List.of();
    private List<String> footer = List.of();

    public YamlConfiguration() {
        dumperOptions.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        // Indent and width are fixed at 2 and 80 in this stub, unlike Bukkit, which takes them
        // from the configuration's options on each save.
        dumperOptions.setIndent(2);
        dumperOptions.setWidth(80);
        // Comments are always read and written in this stub; in Bukkit the options' parseComments
        // setting turns this on or off.
        dumperOptions.setProcessComments(true);
        loaderOptions.setMaxAliasesForCollections(Integer.MAX_VALUE);
        loaderOptions.setCodePointLimit(Integer.MAX_VALUE);
        loaderOptions.setNestingDepthLimit(100);
        loaderOptions.setProcessComments(true);
        constructor = new Constructor(loaderOptions);
        // A plain SnakeYAML Representer, unlike Bukkit's YamlRepresenter, which writes a
        // ConfigurationSerializable value as a mapping with its '==' type key.
        representer = new Representer(dumperOptions);
        representer.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        yaml = new Yaml(constructor, representer, dumperOptions, loaderOptions);
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        MappingNode node;
        try (Reader reader = new StringReader(contents)) {
            Node raw = yaml.compose(reader);
            if (raw != null && !(raw instanceof MappingNode)) throw new InvalidConfigurationException("Top level is not a Map.");
            node = (MappingNode) raw;
        } catch (YAMLException | IOException e) {
            throw new InvalidConfigurationException(e);
        }
        clear();
        header = List.of();
        footer = List.of();
        if (node != null) {
            splitHeader(node);
            header = lines(node.getBlockComments());
            if (!header.isEmpty()) header = header.subList(0, header.size() - 1); // the blank line that ends it
            while (!header.isEmpty() && header.get(0) == null) header = header.subList(1, header.size());
            footer = lines(node.getEndComments());
            read(node, this);
        }
    }

    /** Comments before the first key up to the last blank line among them are the file's header. */
    private static void splitHeader(MappingNode node) {
        if (node.getBlockComments() != null || node.getValue().isEmpty()) return;
        Node first = node.getValue().get(0).getKeyNode();
        List<CommentLine> comments = first.getBlockComments();
        if (comments == null) return;
        int last = -1;
        for (int i = 0; i < comments.size(); i++) {
            if (comments.get(i).getCommentType() == CommentType.BLANK_LINE) last = i;
        }
        if (last != -1) {
            node.setBlockComments(comments.subList(0, last + 1));
            first.setBlockComments(comments.subList(last + 1, comments.size()));
        }
    }

    private void read(MappingNode input, ConfigurationSection section) {
        constructor.flatten(input);
        for (NodeTuple tuple : input.getValue()) {
            Node key = tuple.getKeyNode();
            String name = String.valueOf(constructor.construct(key));
            Node value = tuple.getValueNode();
            while (value instanceof AnchorNode anchor) value = anchor.getRealNode();
            // Every mapping becomes a section in this stub, unlike Bukkit, which builds a
            // ConfigurationSerializable object from a mapping that carries the '==' type key.
            if (value instanceof MappingNode mapping) read(mapping, section.createSection(name));
            else section.set(name, constructor.construct(value));
            section.setComments(name, lines(key.getBlockComments()));
            section.setInlineComments(name, lines(value instanceof MappingNode || value instanceof SequenceNode
                ? key.getInLineComments() : value.getInLineComments()));
        }
    }

    /** Comment lines as text without the '#' and its one space; a blank line is null. */
    private static List<String> lines(List<CommentLine> comments) {
        List<String> out = new ArrayList<>();
        if (comments == null) return out;
        for (CommentLine c : comments) {
            if (c.getCommentType() == CommentType.BLANK_LINE) out.add(null);
            else out.add(c.getValue().startsWith(" ") ? c.getValue().substring(1) : c.getValue());
        }
        return out;
    }

    private static List<CommentLine> comments(List<String> lines, CommentType type) {
        List<CommentLine> out = new ArrayList<>();
        for (String line : lines) {
            if (line == null) out.add(new CommentLine(null, null, "", CommentType.BLANK_LINE));
            else out.add(new CommentLine(null, null, line.isEmpty() ? line : " " + line, type));
        }
        return out;
    }

    @Override
    public String saveToString() {
        MappingNode node = tree(this);
        List<String> top = new ArrayList<>(header);
        if (!top.isEmpty()) top.add(null);
        node.setBlockComments(comments(top, CommentType.BLOCK));
        node.setEndComments(comments(footer, CommentType.BLOCK));
        if (node.getBlockComments().isEmpty() && node.getEndComments().isEmpty() && node.getValue().isEmpty()) return "";
        if (node.getValue().isEmpty()) node.setFlowStyle(DumperOptions.FlowStyle.FLOW);
        StringWriter writer = new StringWriter();
        yaml.serialize(node, writer);
        return writer.toString();
    }

    private MappingNode tree(ConfigurationSection section) {
        List<NodeTuple> tuples = new ArrayList<>();
        for (Map.Entry<String, Object> e : section.getValues(false).entrySet()) {
            Node key = representer.represent(e.getKey());
            Node value = e.getValue() instanceof ConfigurationSection child ? tree(child) : representer.represent(e.getValue());
            key.setBlockComments(comments(section.getComments(e.getKey()), CommentType.BLOCK));
            List<CommentLine> inline = comments(section.getInlineComments(e.getKey()), CommentType.IN_LINE);
            if (value instanceof MappingNode || value instanceof SequenceNode) key.setInLineComments(inline);
            else value.setInLineComments(inline);
            tuples.add(new NodeTuple(key, value));
        }
        return new MappingNode(Tag.MAP, tuples, DumperOptions.FlowStyle.BLOCK);
    }

    /** The file's configuration; empty (with the reason logged) when it can't be read, silently when it is missing. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (FileNotFoundException missing) {
            // an empty configuration
        } catch (IOException | InvalidConfigurationException e) {
            Bukkit.getLogger().log(Level.SEVERE, "Cannot load " + file, e);
        }
        return config;
    }

    /** The text's configuration; empty (with the reason logged) when it can't be read. */
    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | InvalidConfigurationException e) {
            Bukkit.getLogger().log(Level.SEVERE, "Cannot load configuration from stream", e);
        }
        return config;
    }
}
