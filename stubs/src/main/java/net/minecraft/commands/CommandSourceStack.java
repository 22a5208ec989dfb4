package net.minecraft.commands;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

/** Stand-in for the game's CommandSourceStack: who runs a command, where, with which permission, and where replies go. */
public class CommandSourceStack {
    private final Consumer<Component> output;
    private final ServerLevel level;
    private final Vec3 position;
    private final int permissionLevel;

    public CommandSourceStack(Consumer<Component> output, ServerLevel level, Vec3 position, int permissionLevel) {
        this.output = output;
        this.level = level;
        this.position = position;
        this.permissionLevel = permissionLevel;
    }

    public boolean hasPermission(int level) { return permissionLevel >= level; }

    public ServerLevel getLevel() { return level; }

    public Vec3 getPosition() { return position; }

    /** broadcastToAdmins: there are no other operators on this host to tell. */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) { output.accept(message.get()); }

    public void sendFailure(Component message) { output.accept(message); }
}
