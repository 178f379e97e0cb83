// Stand-in for Minecraft's chat ClickEvent (the game cannot be had here): the run-command click this mod uses.
package net.minecraft.network.chat;

public interface ClickEvent {
    Action action();

    enum Action { RUN_COMMAND }

    record RunCommand(String command) implements ClickEvent {
        @Override
        public Action action() {
            return Action.RUN_COMMAND;
        }
    }
}
