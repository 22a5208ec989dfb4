package net.minecraft.server;

import java.nio.file.Path;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.ModLoader;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Stand-in for the game's dedicated server: loads the mods, their server configs from
 * {@code <world>/serverconfig} and the overworld, then ticks; console lines run at the start of a tick.
 */
public class MinecraftServer {
    private final Path worldDir;
    private final Commands commands = new Commands(this);
    private final Queue<String> pendingCommands = new ConcurrentLinkedQueue<>();
    private ServerLevel overworld;
    private volatile boolean running = true;

    public MinecraftServer(Path worldDir) {
        this.worldDir = worldDir;
    }

    public void start() throws Exception {
        ModLoader.loadMods();
        for (ModContainer mod : ModList.get().getMods())
            for (ModConfig config : mod.getConfigs())
                if (config.getType() == ModConfig.Type.SERVER) config.load(worldDir.resolve("serverconfig"));
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher()));
        overworld = new ServerLevel();
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(this));
    }

    /** One tick: console lines, the level (then its light work), then ServerTickEvent.Post. */
    public void tickServer() {
        for (String line; (line = pendingCommands.poll()) != null; ) {
            if (!line.isBlank()) commands.performPrefixedCommand(createCommandSourceStack(), line.trim());
        }
        overworld.tick();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }

    /** Posts LevelEvent.Unload for each level, then ServerStoppedEvent, and unloads the server configs. */
    public void stopServer() {
        NeoForge.EVENT_BUS.post(new LevelEvent.Unload(overworld));
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent());
        for (ModContainer mod : ModList.get().getMods())
            for (ModConfig config : mod.getConfigs())
                if (config.getType() == ModConfig.Type.SERVER) config.unload();
    }

    /** Ends the tick loop after the current tick. */
    public void halt(boolean waitForShutdown) { running = false; }

    public boolean isRunning() { return running; }

    public ServerLevel overworld() { return overworld; }

    public Commands getCommands() { return commands; }

    /** The console: permission 4, in the overworld at spawn, replies printed. */
    public CommandSourceStack createCommandSourceStack() {
        BlockPos spawn = overworld.getSharedSpawnPos();
        return new CommandSourceStack(message -> System.out.println(message.getString()), overworld,
                new Vec3(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5), Commands.LEVEL_OWNERS);
    }

    public void queueConsoleCommand(String line) { pendingCommands.add(line); }
}
