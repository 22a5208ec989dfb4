/*
 * Wires the mod into NeoForge when it is constructed. It registers a server config and the
 * command, and subscribes the chunk-analysis handlers for chunk load, chunk unload, level unload
 * and level tick. On server stop it clears the published bands and the queued analysis state of
 * every level. The self-test listeners are attached only when its enabled flag is set. Distant
 * Horizons being loaded only produces an info log.
 */
package space.prirovio.virtualskylight;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import space.prirovio.virtualskylight.analysis.ChunkAnalysisManager;
import space.prirovio.virtualskylight.command.VskyCommand;
import space.prirovio.virtualskylight.config.VirtualSkylightConfig;
import space.prirovio.virtualskylight.debug.SelfTest;
import space.prirovio.virtualskylight.lighting.VirtualSkyBands;

/**
 * Mod entry point: registers the server config, the command, and the chunk analysis listeners.
 */
@Mod("virtualskylight")
public final class VirtualSkylightMod {

    public static final String MOD_ID = "virtualskylight";
    public static final Logger LOGGER = LoggerFactory.getLogger("VirtualSkylight");

    private final SelfTest selfTest = new SelfTest();

    public VirtualSkylightMod(IEventBus modBus, ModContainer container) {
        LOGGER.info("Virtual Skylight initializing");
        // SERVER type, so the analysis handlers read their values from the running server's config
        // on each event.
        container.registerConfig(ModConfig.Type.SERVER, VirtualSkylightConfig.SPEC);

        if (ModList.get().isLoaded("distanthorizons")) {
            LOGGER.info("Distant Horizons detected: LODs bake lighting when chunks are captured, so distant "
                    + "islands may show the vanilla shadow until their chunks are visited once after this "
                    + "mod's relight. A DhApi integration to re-bake affected LODs is planned.");
        }

        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent event) -> VskyCommand.register(event.getDispatcher()));
        // Both stores are keyed by Level, so clearing them here keeps a stopped server's levels
        // and queues from lingering into the next start.
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> {
            VirtualSkyBands.clearAll();
            ChunkAnalysisManager.clearAll();
        });
        // Analysis pipeline.
        NeoForge.EVENT_BUS.addListener(ChunkAnalysisManager::onChunkLoad);
        // Unloading a chunk drops its bands and its unresolved mark, and unloading a level drops
        // that level's whole state.
        NeoForge.EVENT_BUS.addListener(ChunkAnalysisManager::onChunkUnload);
        NeoForge.EVENT_BUS.addListener(ChunkAnalysisManager::onLevelUnload);
        // Queued loads and dirty columns are only worked off here, within the configured per-tick
        // chunk and column budgets.
        NeoForge.EVENT_BUS.addListener(ChunkAnalysisManager::onLevelTick);
        // Debug self-test, only when enabled.
        if (SelfTest.ENABLED) {
            NeoForge.EVENT_BUS.addListener((ServerStartedEvent event) -> selfTest.onServerStarted(event.getServer()));
            NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post event) -> selfTest.onServerTick(event.getServer()));
        }
    }
}
