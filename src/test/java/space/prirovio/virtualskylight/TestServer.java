package space.prirovio.virtualskylight;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;

/** Test helper: the host's server started in a world folder and ticked by hand, with the mod loaded. */
final class TestServer {
    final MinecraftServer server;
    final ServerLevel level;
    final List<String> replies = new ArrayList<>();

    private TestServer(Path worldDir) throws Exception {
        server = new MinecraftServer(worldDir);
        server.start();
        level = server.overworld();
    }

    /** Starts a server whose config file holds {@code toml} (empty: all defaults). */
    static TestServer start(Path worldDir, String toml) throws Exception {
        Files.createDirectories(worldDir.resolve("serverconfig"));
        Files.writeString(worldDir.resolve("serverconfig/virtualskylight-server.toml"), toml);
        return new TestServer(worldDir);
    }

    void tick(int ticks) {
        for (int i = 0; i < ticks; i++) server.tickServer();
    }

    CommandSourceStack source(int permission, int x, int z) {
        return new CommandSourceStack(c -> replies.add(c.getString()), level, new Vec3(x + 0.5, 64, z + 0.5), permission);
    }

    /** Runs a command as an operator standing at (x, 64, z); its result, or the parse error thrown. */
    int command(int x, int z, String line) throws CommandSyntaxException {
        return server.getCommands().getDispatcher().execute(line, source(4, x, z));
    }

    void fill(int x1, int y1, int z1, int x2, int y2, int z2, Block block) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = x1; x <= x2; x++)
            for (int y = y1; y <= y2; y++)
                for (int z = z1; z <= z2; z++)
                    level.setBlock(pos.set(x, y, z), block.defaultBlockState(), Block.UPDATE_CLIENTS);
    }

    int sky(int x, int y, int z) {
        return level.getBrightness(LightLayer.SKY, new BlockPos(x, y, z));
    }
}
