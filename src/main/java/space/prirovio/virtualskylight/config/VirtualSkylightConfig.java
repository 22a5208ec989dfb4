/*
 * Declares the NeoForge configuration. A static initializer defines every value on one builder,
 * grouped into general, lighting, surface, dimensions, performance and debug sections, and then
 * builds them into SPEC. Other code reads settings through these public value handles.
 * levelEnabled combines the master switch, the dimension's skylight flag and a per-dimension
 * toggle to decide whether a level is analysed. It checks that SPEC is loaded before reading any
 * value.
 */
package space.prirovio.virtualskylight.config;

import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.ModConfigSpec;

public final class VirtualSkylightConfig {
    /**
     * Assigned last in the static block, only after every value has been defined on the builder.
     */
    public static final ModConfigSpec SPEC;

    public static final ModConfigSpec.BooleanValue ENABLED;

    /**
     * The air-gap threshold. The /vsky force failure message also quotes it.
     */
    public static final ModConfigSpec.IntValue MINIMUM_AIR_GAP;

    /**
     * These settings all live in the surface section, where anchor search and continuity are tuned
     * together. Each IntValue is bounded by the minimum and maximum passed to its defineInRange
     * call.
     */
    public static final ModConfigSpec.IntValue SURFACE_SEARCH_RADIUS;
    public static final ModConfigSpec.IntValue MAX_SURFACE_DEVIATION;
    public static final ModConfigSpec.IntValue MIN_SKY_ANCHORS;
    public static final ModConfigSpec.IntValue ANCHOR_SAMPLE_STEP;
    public static final ModConfigSpec.BooleanValue CONTINUITY;
    public static final ModConfigSpec.IntValue CONTINUITY_SURFACE_STEP;
    public static final ModConfigSpec.IntValue CONTINUITY_OBSTRUCTION_STEP;
    public static final ModConfigSpec.IntValue CONTINUITY_MAX_HOPS;
    public static final ModConfigSpec.IntValue CONTINUITY_MAX_ROOF_THICKNESS;
    public static final ModConfigSpec.BooleanValue ANCHOR_LINE_OF_SIGHT;

    /**
     * Per-dimension toggles. levelEnabled consults them only after the master switch and the
     * skylight check have passed.
     */
    public static final ModConfigSpec.BooleanValue DIM_OVERWORLD;
    public static final ModConfigSpec.BooleanValue DIM_NETHER;
    public static final ModConfigSpec.BooleanValue DIM_END;
    public static final ModConfigSpec.BooleanValue DIM_OTHER;

    /**
     * Throughput settings. The per-tick limits bound how many chunk and column analyses run in a
     * single level tick.
     */
    public static final ModConfigSpec.BooleanValue ANALYZE_ON_CHUNK_LOAD;
    public static final ModConfigSpec.IntValue CHUNKS_PER_TICK;
    public static final ModConfigSpec.IntValue COLUMNS_PER_TICK;

    public static final ModConfigSpec.BooleanValue DEBUG_LOGGING;

    static {
        // Each push must be matched by a pop before the next section starts. Otherwise the later
        // keys would nest under the earlier section's path. Each comment() call applies only to
        // the define that follows it.
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();

        b.push("general");
        ENABLED = b.comment("Master switch for automatic virtual skylight analysis.")
                .define("enabled", true);
        b.pop();

        b.push("lighting");
        // The arguments to defineInRange are name, default, minimum and maximum. Here the default
        // is 32 and the accepted range is 8 to 256.
        MINIMUM_AIR_GAP = b.comment(
                "Minimum blocks of continuous exterior air between a lower surface and the",
                "overhead obstruction for the column to be considered shadowed by detached terrain.")
                .defineInRange("minimum_air_gap", 32, 8, 256);
        b.pop();

        b.push("surface");
        SURFACE_SEARCH_RADIUS = b.comment(
                "Horizontal radius (blocks) searched for direct-sky anchor columns when",
                "classifying a shadowed surface as exterior terrain.")
                .defineInRange("search_radius", 48, 16, 128);
        MAX_SURFACE_DEVIATION = b.comment(
                "Maximum elevation difference between a shadowed candidate surface and a",
                "direct-sky anchor column for the anchor to support it.")
                .defineInRange("max_surface_deviation", 12, 1, 64);
        MIN_SKY_ANCHORS = b.comment(
                "Number of supporting direct-sky anchor columns required to classify a",
                "shadowed surface as exterior. Higher = more conservative.")
                .defineInRange("min_sky_anchors", 6, 1, 64);
        ANCHOR_SAMPLE_STEP = b.comment(
                "Grid step (blocks) for anchor sampling inside the search radius.")
                .defineInRange("anchor_sample_step", 4, 1, 16);
        // Continuity qualification works together with the step, hop and roof-thickness limits
        // defined just below it.
        CONTINUITY = b.comment(
                "Also qualify a shadowed column when adjacent columns already qualify with",
                "closely matching surface AND obstruction elevations (region continuity,",
                "plan section 8 option A). Fills anchor-starved areas near mountains and",
                "lets large island shadows light beyond the anchor search radius. The",
                "double elevation lock prevents chaining into caves: a cave ceiling never",
                "tracks the island underside.")
                .define("continuity", true);
        CONTINUITY_SURFACE_STEP = b.comment(
                "Maximum per-column surface elevation step for continuity qualification.")
                .defineInRange("continuity_surface_step", 4, 1, 16);
        CONTINUITY_OBSTRUCTION_STEP = b.comment(
                "Maximum per-column obstruction-bottom elevation step for continuity qualification.")
                .defineInRange("continuity_obstruction_step", 10, 1, 32);
        CONTINUITY_MAX_HOPS = b.comment(
                "Maximum continuity chain length from an anchor-qualified column. Bounds how",
                "far light can spread beyond the anchor search radius under huge islands and",
                "guarantees stale regions cascade away when their support is destroyed.")
                .defineInRange("continuity_max_hops", 128, 4, 512);
        CONTINUITY_MAX_ROOF_THICKNESS = b.comment(
                "Continuity-qualified columns must have at most this much total occluding",
                "material above their band. Floating islands are thin (organic undersides",
                "plus canopy stay under ~24); the rock above an at-grade mountain gallery",
                "is not - this is the attached-terrain firewall. Raise it if very thick",
                "islands show dark centers.")
                .defineInRange("continuity_max_roof_thickness", 28, 4, 256);
        // A plain boolean with no range. It defaults to requiring line of sight.
        ANCHOR_LINE_OF_SIGHT = b.comment(
                "Require an unobstructed line from the candidate band top to each anchor's",
                "sky cell. Prevents caverns in hillsides from qualifying via anchors that",
                "are laterally adjacent but not sky-connected.")
                .define("anchor_line_of_sight", true);
        b.pop();

        b.push("dimensions");
        DIM_OVERWORLD = b.define("overworld", true);
        DIM_NETHER = b.comment("The Nether has no skylight; enabling this has no effect structurally.")
                .define("nether", false);
        DIM_END = b.define("end", false);
        DIM_OTHER = b.comment("Custom dimensions with skylight.")
                .define("other_dimensions", false);
        b.pop();

        b.push("performance");
        ANALYZE_ON_CHUNK_LOAD = b.define("analyze_on_chunk_load", true);
        CHUNKS_PER_TICK = b.comment("Maximum full-chunk analyses per level tick.")
                .defineInRange("chunks_per_tick", 4, 1, 64);
        COLUMNS_PER_TICK = b.comment("Maximum single-column reanalyses (from block changes) per level tick.")
                .defineInRange("columns_per_tick", 256, 16, 4096);
        b.pop();

        b.push("debug");
        DEBUG_LOGGING = b.define("logging", false);
        b.pop();

        // Builds the specification from everything defined above on this one builder.
        SPEC = b.build();
    }

    private VirtualSkylightConfig() {
    }

    /**
     * Returns false before the config has loaded and whenever the master switch is off. No toggle
     * is read in either case.
     */
    public static boolean levelEnabled(Level level) {
        if (!SPEC.isLoaded() || !ENABLED.get()) {
            return false;
        }
        // This check runs before the toggles, so no toggle can enable a dimension whose type lacks
        // skylight. For example, the Nether with nether=true still gets false, as its config
        // comment warns.
        if (!level.dimensionType().hasSkyLight()) {
            return false;
        }
        // Dimensions are matched against the three vanilla level keys. Any other dimension with
        // skylight falls through to the other_dimensions toggle.
        if (level.dimension() == Level.OVERWORLD) {
            return DIM_OVERWORLD.get();
        }
        if (level.dimension() == Level.NETHER) {
            return DIM_NETHER.get();
        }
        if (level.dimension() == Level.END) {
            return DIM_END.get();
        }
        return DIM_OTHER.get();
    }
}
