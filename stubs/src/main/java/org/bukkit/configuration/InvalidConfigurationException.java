// Stands in for the Paper server API: a configuration text that can't be read.
package org.bukkit.configuration;

public class InvalidConfigurationException extends Exception {
    public InvalidConfigurationException(String message) { super(message); }

    /** The message is the cause's text, so a parser's "line N, column M" is kept. */
    public InvalidConfigurationException(Throwable cause) { super(cause); }
}
