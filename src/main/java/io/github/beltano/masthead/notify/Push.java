package io.github.beltano.masthead.notify;

import java.util.List;

/**
 * A push to the owner's alert channels. Callers check for a configured channel before sending.
 */
public interface Push {

    /** True when an ntfy topic is set up. */
    boolean hasNtfy();

    /** True when a Discord webhook is set up. */
    boolean hasDiscord();

    /**
     * Sends to every configured channel. {@code priority} and {@code tags} are ntfy's words
     * ("default", "high"; emoji short codes). Never throws.
     *
     * @return true when at least one channel took the message
     */
    boolean send(String title, String body, String priority, List<String> tags);
}
