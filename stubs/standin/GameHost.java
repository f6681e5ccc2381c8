// Stand-in for the game and Forge's loader: loads the mod, runs a server with this machine's client, and plays typed lines.
package standin;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.stream.Stream;

import cursedfate.network.CursedfateModVariables;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

public final class GameHost {
    private static final List<String> OTHER_MODS = List.of("combatlog", "cursedfate");

    private final MinecraftServer server;
    private final Minecraft minecraft = new Minecraft();
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private boolean clientJoined;

    /**
     * Loads the mod (with the CombatLog and CursedFate stand-ins when asked) and starts a server
     * in the world folder.
     */
    public GameHost(Path worldDirectory, boolean loadOtherMods) throws IOException, ReflectiveOperationException {
        loadMod(loadOtherMods);
        server = new MinecraftServer(worldDirectory);
        ServerLifecycleHooks.setCurrentServer(server);
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
        MinecraftForge.EVENT_BUS.post(new ServerStartingEvent(server));
    }

    public static void main(String[] args) throws IOException, ReflectiveOperationException {
        GameHost host = new GameHost(Path.of(args[0]), !(args.length > 1 && args[1].equals("alone")));
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            host.play(line);
        }
        host.stop();
    }

    /**
     * The offline-mode UUID that a player of this name gets.
     */
    public static UUID playerId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public void play(String line) {
        String[] words = line.trim().split("\\s+");
        switch (words[0]) {
            case "sound" -> minecraft.m_91106_().register(ResourceLocation.m_135820_(words[1]), Integer.parseInt(words[2]));
            case "join" -> join(words[1]);
            case "hit" -> hit(player(words[1]), player(words[2]), words.length > 3 ? words[3] : "melee");
            case "combat" -> player(words[1]).getPersistentData().putBoolean("inCombat", words[2].equals("on"));
            case "technique" -> giveTechnique(player(words[1]), line.trim().split("\\s+", 3)[2]);
            case "tick" -> {
                for (int tick = Integer.parseInt(words[1]); tick > 0; tick--) {
                    tick();
                }
            }
            case "sounds" -> minecraft.m_91106_().printPlaying();
            case "volume" -> minecraft.f_91066_.setSoundSourceVolume(SoundSource.valueOf(words[1].toUpperCase(Locale.ROOT)), Float.parseFloat(words[2]));
            case "leave" -> leave(player(words[1]));
            case "" -> {
            }
            default -> {
                if (!words[0].startsWith("/")) {
                    throw new IllegalArgumentException("Unknown line: " + line);
                }
                command(line.trim().substring(1), 4);
            }
        }
    }

    /**
     * Runs a command line as a source of the given permission level and prints its feedback.
     */
    public void command(String line, int permissionLevel) {
        try {
            // Only syntax errors are caught here; Minecraft's command runner also reports other
            // exceptions as a failed command, while here they propagate to the caller of play.
            dispatcher.execute(line, new CommandSourceStack(server, permissionLevel));
        } catch (CommandSyntaxException e) {
            System.out.println("[console] " + e.getMessage());
        }
    }

    public void stop() {
        MinecraftForge.EVENT_BUS.post(new ServerStoppedEvent());
        ServerLifecycleHooks.setCurrentServer(null);
    }

    private void join(String name) {
        UUID id = playerId(name);
        server.m_6846_().add(new ServerPlayer(id, name, server));
        if (!clientJoined) {
            minecraft.f_91074_ = new LocalPlayer(id, name);
            clientJoined = true;
        }
    }

    private ServerPlayer player(String name) {
        ServerPlayer player = server.m_6846_().m_11259_(playerId(name));
        if (player == null) {
            throw new IllegalArgumentException("No player " + name + " is online");
        }
        return player;
    }

    private void hit(ServerPlayer attacker, ServerPlayer victim, String how) {
        DamageSource source = switch (how) {
            case "arrow" -> new DamageSource(attacker, new Projectile(attacker));
            case "pet" -> {
                TamedAnimal pet = new TamedAnimal(attacker);
                yield new DamageSource(pet, pet);
            }
            default -> new DamageSource(attacker, attacker);
        };
        MinecraftForge.EVENT_BUS.post(new LivingDamageEvent(victim, source));
    }

    private void giveTechnique(ServerPlayer player, String technique) {
        CursedfateModVariables.PlayerVariables variables = player.getCapability(CursedfateModVariables.PLAYER_VARIABLES_CAPABILITY)
                .resolve()
                .orElseGet(CursedfateModVariables.PlayerVariables::new);
        variables.Technique = technique;
        player.attachCapability(CursedfateModVariables.PLAYER_VARIABLES_CAPABILITY, variables);
    }

    /**
     * Runs server work and then client work on one thread, in a fixed order; in the game the
     * integrated server and the client tick on separate threads.
     */
    private void tick() {
        server.runAllTasks();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, server));
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, server));
        minecraft.runAllTasks();
        minecraft.m_91106_().tick();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    private void leave(ServerPlayer player) {
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        server.m_6846_().remove(player);
        if (minecraft.f_91074_ != null && minecraft.f_91074_.m_20148_().equals(player.m_20148_())) {
            MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
            minecraft.f_91074_ = null;
        }
    }

    /**
     * Forge's part: reads the mod id from mods.toml, constructs the @Mod class of that id, then
     * registers every event subscriber class of the mod, client and server side alike.
     */
    private static void loadMod(boolean loadOtherMods) throws IOException, ReflectiveOperationException {
        ClassLoader loader = GameHost.class.getClassLoader();
        URL modsToml = loader.getResource("META-INF/mods.toml");
        if (modsToml == null) {
            throw new IllegalStateException("No META-INF/mods.toml on the class path");
        }
        String modId;
        try (InputStream input = modsToml.openStream()) {
            modId = readModId(new String(input.readAllBytes(), StandardCharsets.UTF_8));
        }
        List<String> loaded = new ArrayList<>(List.of(modId));
        if (loadOtherMods) {
            loaded.addAll(OTHER_MODS);
        }
        ModList.get().setLoaded(loaded);

        List<Class<?>> classes = new ArrayList<>();
        // Needs the mod's classes in a folder on the file system: a mods.toml inside a jar gives a
        // jar URI, for which Path.of throws unless a zip file system is already open, while Forge
        // loads mods from jars.
        Path root = Path.of(URI.create(modsToml.toString())).getParent().getParent();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : files.filter(path -> path.toString().endsWith(".class")).sorted().toList()) {
                String name = root.relativize(file).toString().replace(file.getFileSystem().getSeparator(), ".");
                classes.add(Class.forName(name.substring(0, name.length() - ".class".length()), false, loader));
            }
        }
        for (Class<?> type : classes) {
            Mod mod = type.getAnnotation(Mod.class);
            if (mod != null && mod.value().equals(modId)) {
                type.getConstructor().newInstance();
            }
        }
        for (Class<?> type : classes) {
            Mod.EventBusSubscriber subscriber = type.getAnnotation(Mod.EventBusSubscriber.class);
            if (subscriber != null && subscriber.modid().equals(modId)) {
                MinecraftForge.EVENT_BUS.register(type);
            }
        }
    }

    private static String readModId(String modsToml) {
        boolean inMods = false;
        for (String line : modsToml.lines().map(String::trim).toList()) {
            if (line.startsWith("[")) {
                inMods = line.equals("[[mods]]");
            } else if (inMods && line.startsWith("modId")) {
                // Takes the text between the first and last double quote on the first line
                // starting with modId under [[mods]]; a TOML parser would also accept
                // single-quoted values and drop a trailing comment, which may itself hold quotes.
                return line.substring(line.indexOf('"') + 1, line.lastIndexOf('"'));
            }
        }
        throw new IllegalStateException("mods.toml names no mod id");
    }

    private static final class TamedAnimal extends LivingEntity implements OwnableEntity {
        private final LivingEntity owner;

        private TamedAnimal(LivingEntity owner) {
            super(UUID.randomUUID(), "Wolf");
            this.owner = owner;
        }

        @Override
        public LivingEntity m_269323_() {
            return owner;
        }
    }
}
