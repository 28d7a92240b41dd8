// Stands in for the Paper server API: what a plugin's plugin.yml says about it.
package io.papermc.paper.plugin.configuration;

public interface PluginMeta {
    String getName();
    String getVersion();
}
