// Stand-in for NeoForge's mod loader, which no registry here serves: it does the loader's part for
// one mod and no more. Usage: StandInLoader <the @Mod class's name>
package net.neoforged.fml;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;

public final class StandInLoader {
    private StandInLoader() {
    }

    public static void main(final String[] args) throws Exception {
        final String modId = readModId();
        final Class<?> modClass = Class.forName(args[0]);
        final Mod mod = modClass.getAnnotation(Mod.class);
        if (mod == null || !mod.value().equals(modId)) {
            System.err.println(args[0] + " is not the @Mod class of mod " + modId);
            System.exit(1);
        }
        modClass.getConstructor(IEventBus.class).newInstance(BusBuilder.builder().build());
    }

    // The modId of the mod's META-INF/neoforge.mods.toml, or null where it names none.
    private static String readModId() throws Exception {
        try (InputStream in = ClassLoader.getSystemResourceAsStream("META-INF/neoforge.mods.toml")) {
            final String toml = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            final Matcher matcher = Pattern.compile("modId\\s*=\\s*\"([^\"]+)\"").matcher(toml);
            return matcher.find() ? matcher.group(1) : null;
        }
    }
}
