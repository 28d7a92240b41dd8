// Stands in for the Paper server API: how an advancement is shown (its title and frame).
package io.papermc.paper.advancement;

import net.kyori.adventure.text.Component;

public interface AdvancementDisplay {
    Component title();
    Frame frame();
    boolean doesAnnounceToChat();

    enum Frame { CHALLENGE, GOAL, TASK }
}
