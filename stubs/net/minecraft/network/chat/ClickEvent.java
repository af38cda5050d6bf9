// Stand-in for Minecraft 1.21.1's net.minecraft.network.chat.ClickEvent: what clicking a piece of chat does.
package net.minecraft.network.chat;

import java.util.Locale;
import java.util.Objects;

public class ClickEvent {
    private final Action action;
    private final String value;

    public ClickEvent(Action action, String value) {
        this.action = action;
        this.value = value;
    }

    public Action getAction() {
        return action;
    }

    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ClickEvent other && action == other.action && value.equals(other.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(action, value);
    }

    @Override
    public String toString() {
        return "ClickEvent{action=" + action + ", value='" + value + "'}";
    }

    public enum Action {
        /**
         * Only four actions exist here; the game's enum also has OPEN_FILE and CHANGE_PAGE.
         */
        OPEN_URL, RUN_COMMAND, SUGGEST_COMMAND, COPY_TO_CLIPBOARD;

        public String getSerializedName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }
}
