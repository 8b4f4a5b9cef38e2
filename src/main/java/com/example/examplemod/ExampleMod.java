/*
 * Mod entry point: when the loader constructs it, it installs the replacement pools and logs their
 * parallelism.
 */
package com.example.examplemod;

import com.mojang.logging.LogUtils;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;

import org.slf4j.Logger;

@Mod(ExampleMod.MODID)
public class ExampleMod {
    public static final String MODID = "hyperlaunch";
    public static final Logger LOGGER = LogUtils.getLogger();

    public ExampleMod(final IEventBus modEventBus) {
        // Installation runs before the log line; the event bus is unused.
        BootstrapOverride.install(LOGGER);
        LOGGER.info("HyperLaunch NeoForge active with bootstrap parallelism {}", BootstrapOverride.parallelism());
    }
}
