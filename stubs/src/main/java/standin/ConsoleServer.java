// Stand-in host (not Minecraft or NeoForge code): a console server that loads the mods on the class path as
// NeoForge would and drives them from console lines (see README).
package standin;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

public class ConsoleServer {
    private static final String MOD = "Lnet/neoforged/fml/common/Mod;";
    private static final String SUBSCRIBER = "Lnet/neoforged/fml/common/EventBusSubscriber;";

    public final MinecraftServer server;
    private final Map<String, IEventBus> modBuses = new TreeMap<>();
    private ServerPlayer current;
    private boolean console;
    private boolean stopped;

    private ConsoleServer(Path runDir) throws Exception {
        System.setProperty("standin.gamedir", runDir.toString());
        List<String> classes = new ArrayList<>();
        List<String> resources = new ArrayList<>();
        scanClassPath(classes, resources);
        loadMods(classes);
        postModBusEvents();
        server = new MinecraftServer(runDir.toAbsolutePath());
        ServerLifecycleHooks.setCurrentServer(server);
        server.createLevel(Level.OVERWORLD);
        for (String resource : resources) {
            String[] parts = resource.split("/");
            if (parts.length == 4 && parts[0].equals("data") && parts[2].equals("dimension") && parts[3].endsWith(".json")) {
                String path = parts[3].substring(0, parts[3].length() - ".json".length());
                server.createLevel(ResourceKey.create(Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath(parts[1], path)));
            }
        }
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
        registerVanillaCommands();
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
    }

    /** Starts the server with every mod on the class path, its files under runDir. */
    public static ConsoleServer start(Path runDir) {
        try {
            return new ConsoleServer(runDir);
        } catch (Exception e) {
            throw new IllegalStateException("The server could not start", e);
        }
    }

    public static void main(String[] args) throws IOException {
        ConsoleServer host = start(Path.of(args.length > 0 ? args[0] : "run"));
        System.out.println("Ready: levels " + host.server.levelKeys().stream().map(k -> k.location().toString()).toList()
                + ", mods " + host.modBuses.keySet());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (!host.stopped && (line = in.readLine()) != null) {
            System.out.println("> " + line);
            host.run(line);
        }
        host.stop();
    }

    private static void scanClassPath(List<String> classes, List<String> resources) throws IOException {
        for (String entry : System.getProperty("java.class.path").split(java.io.File.pathSeparator)) {
            Path path = Path.of(entry);
            if (Files.isDirectory(path)) {
                try (Stream<Path> files = Files.walk(path)) {
                    for (Path file : (Iterable<Path>) files::iterator) {
                        if (!Files.isRegularFile(file)) continue;
                        String name = path.relativize(file).toString().replace('\\', '/');
                        if (name.endsWith(".class")) {
                            if (annotated(Files.readAllBytes(file))) classes.add(name);
                        } else {
                            resources.add(name);
                        }
                    }
                }
            } else if (entry.endsWith(".jar") && Files.exists(path) && !path.getFileName().toString().matches("(bus|gson|guava|fastutil|slf4j|junit|log4j|asm|typetools|annotations|opentest|apiguardian|failureaccess|checker|error_prone|j2objc|jspecify|listenablefuture).*")) {
                try (JarFile jar = new JarFile(path.toFile())) {
                    for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements(); ) {
                        JarEntry item = e.nextElement();
                        if (item.getName().endsWith(".class")) {
                            if (annotated(jar.getInputStream(item).readAllBytes())) classes.add(item.getName());
                        } else {
                            resources.add(item.getName());
                        }
                    }
                }
            }
        }
    }

    private static boolean annotated(byte[] bytes) {
        String text = new String(bytes, StandardCharsets.ISO_8859_1);
        return text.contains(MOD) || text.contains(SUBSCRIBER);
    }

    /** Builds each @Mod class with its own mod bus, then registers the @EventBusSubscriber classes, as FML does. */
    private void loadMods(List<String> classNames) throws Exception {
        List<Class<?>> mods = new ArrayList<>();
        List<Class<?>> subscribers = new ArrayList<>();
        for (String name : classNames) {
            Class<?> type = Class.forName(name.substring(0, name.length() - ".class".length()).replace('/', '.'), false, ConsoleServer.class.getClassLoader());
            if (type.isAnnotationPresent(Mod.class)) mods.add(type);
            if (type.isAnnotationPresent(EventBusSubscriber.class)) subscribers.add(type);
        }
        mods.sort((a, b) -> a.getAnnotation(Mod.class).value().compareTo(b.getAnnotation(Mod.class).value()));
        for (Class<?> type : mods) {
            String modId = type.getAnnotation(Mod.class).value();
            IEventBus bus = BusBuilder.builder().build();
            ModContainer container = new ModContainer(modId, bus);
            modBuses.put(modId, bus);
            Constructor<?> constructor = type.getConstructors()[0];
            Object[] args = Arrays.stream(constructor.getParameterTypes())
                    .map(p -> p == IEventBus.class ? bus : p == ModContainer.class ? container : p == Dist.class ? Dist.CLIENT : null)
                    .toArray();
            constructor.newInstance(args);
        }
        for (Class<?> type : subscribers) {
            EventBusSubscriber annotation = type.getAnnotation(EventBusSubscriber.class);
            IEventBus bus = annotation.bus() == EventBusSubscriber.Bus.MOD ? modBuses.get(annotation.modid()) : NeoForge.EVENT_BUS;
            if (bus != null) bus.register(type);
        }
    }

    private void postToMods(Event event) {
        for (IEventBus bus : modBuses.values()) bus.post(event);
    }

    /** The mod-bus events of a start: registries (blocks before items), then setup. */
    private void postModBusEvents() {
        for (ResourceKey<?> key : List.of(Registries.BLOCK, Registries.ITEM, Registries.ENTITY_TYPE, Registries.MENU)) {
            @SuppressWarnings("unchecked")
            RegisterEvent event = new RegisterEvent((ResourceKey<? extends net.minecraft.core.Registry<?>>) key);
            postToMods(event);
        }
        postToMods(new FMLCommonSetupEvent());
    }

    /** The one vanilla command the mods perform: give <player> <item> [count]. */
    private void registerVanillaCommands() {
        server.getCommands().getDispatcher().register(Commands.literal("give").requires(s -> s.hasPermission(2))
                .then(Commands.argument("targets", EntityArgument.player())
                        .then(Commands.argument("item", StringArgumentType.string())
                                .executes(ctx -> give(ctx.getSource(), EntityArgument.getPlayer(ctx, "targets"), StringArgumentType.getString(ctx, "item"), 1))
                                .then(Commands.argument("count", IntegerArgumentType.integer(1))
                                        .executes(ctx -> give(ctx.getSource(), EntityArgument.getPlayer(ctx, "targets"),
                                                StringArgumentType.getString(ctx, "item"), IntegerArgumentType.getInteger(ctx, "count")))))));
    }

    private static int give(CommandSourceStack source, ServerPlayer player, String item, int count) {
        ResourceLocation id = ResourceLocation.tryParse(item);
        if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) {
            source.sendFailure(Component.literal("Unknown item '" + item + "'"));
            return 0;
        }
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(id), count);
        if (!player.getInventory().add(stack) || !stack.isEmpty()) player.drop(stack, false);
        source.sendSuccess(() -> Component.literal("Gave " + count + " [" + id + "] to " + player.getGameProfile().getName()), true);
        return 1;
    }

    /** Runs one console line; returns what it printed. */
    public List<String> run(String line) {
        Console.drain();
        try {
            handle(line.trim());
        } catch (RuntimeException e) {
            Console.print("host", "error: " + e);
            e.printStackTrace();
        }
        return Console.drain();
    }

    /** The player that console lines act as (null before any join). */
    public ServerPlayer currentPlayer() { return current; }

    private void handle(String line) {
        if (line.isEmpty() || line.startsWith("#")) return;
        if (line.startsWith("/")) {
            CommandSourceStack source = console || current == null ? server.createCommandSourceStack() : current.createCommandSourceStack();
            server.getCommands().performPrefixedCommand(source, line);
            return;
        }
        String[] a = line.split(" +");
        switch (a[0]) {
            case "console" -> console = true;
            case "join" -> join(a[1], a.length > 2 && a[2].equals("op"));
            case "as" -> {
                current = need(server.getPlayerList().getPlayerByName(a[1]), "no player " + a[1]);
                console = false;
            }
            case "leave" -> leave(need(server.getPlayerList().getPlayerByName(a[1]), "no player " + a[1]));
            case "tp" -> {
                ServerLevel level = a.length > 4 ? need(server.getLevel(ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(a[4]))), "no level " + a[4]) : player().serverLevel();
                player().teleportTo(level, Double.parseDouble(a[1]), Double.parseDouble(a[2]), Double.parseDouble(a[3]), player().getYRot(), player().getXRot());
                Console.print("host", player().getGameProfile().getName() + " at " + player().blockPosition().toShortString() + " in " + level.dimension().location());
            }
            case "give" -> {
                ResourceLocation id = ResourceLocation.parse(a[1]);
                need(BuiltInRegistries.ITEM.containsKey(id) ? id : null, "no item " + a[1]);
                ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(id), a.length > 2 ? Integer.parseInt(a[2]) : 1);
                if (!player().getInventory().add(stack) || !stack.isEmpty()) player().drop(stack, false);
            }
            case "hold" -> player().getInventory().selected = Integer.parseInt(a[1]);
            case "place" -> place(a);
            case "tick" -> {
                int n = a.length > 1 ? Integer.parseInt(a[1]) : 1;
                for (int i = 0; i < n; i++) server.tickServer();
            }
            case "inv" -> {
                Inventory inventory = player().getInventory();
                for (int i = 0; i < inventory.getContainerSize(); i++) {
                    if (!inventory.getItem(i).isEmpty()) Console.print("inv", i + ": " + describe(inventory.getItem(i)));
                }
            }
            case "menu" -> {
                Console.print("menu", player().containerMenu == player().inventoryMenu ? "(no menu open)" : player().containerTitle.getString());
                List<Slot> slots = player().containerMenu.slots;
                for (int i = 0; i < slots.size(); i++) if (slots.get(i).hasItem()) Console.print("menu", i + ": " + describe(slots.get(i).getItem()));
                if (!player().containerMenu.getCarried().isEmpty()) Console.print("menu", "carried: " + describe(player().containerMenu.getCarried()));
            }
            case "click" -> player().containerMenu.clicked(Integer.parseInt(a[1]), a.length > 2 ? Integer.parseInt(a[2]) : 0,
                    a.length > 3 ? ClickType.valueOf(a[3].toUpperCase()) : ClickType.PICKUP, player());
            case "close" -> player().closeContainer();
            case "stop" -> stop();
            default -> Console.print("host", "unknown line: " + line);
        }
    }

    private ServerPlayer player() {
        return need(current, "no current player (join one first)");
    }

    private static <T> T need(T value, String message) {
        if (value == null) throw new IllegalArgumentException(message);
        return value;
    }

    /** An item as the menu and inventory lines show it: id, count, name and lore. */
    public static String describe(ItemStack stack) {
        StringBuilder out = new StringBuilder(BuiltInRegistries.ITEM.getKey(stack.getItem()) + " x" + stack.getCount() + " \"" + stack.getHoverName().getString() + "\"");
        ItemLore lore = stack.get(DataComponents.LORE);
        if (lore != null) for (Component l : lore.lines()) out.append(" | ").append(l.getString());
        return out.toString();
    }

    private Path playerFile(UUID id) {
        return server.getWorldPath(net.minecraft.world.level.storage.LevelResource.ROOT).resolve("playerdata").resolve(id + ".dat");
    }

    /** Connects a player (offline-mode UUID from the name), back where it left if it played before. */
    private void join(String name, boolean op) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        ServerPlayer player = new ServerPlayer(server, server.overworld(), new GameProfile(id, name));
        ServerLevel level = server.overworld();
        BlockPos spawn = level.getSharedSpawnPos();
        player.moveTo(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, 0, 0);
        try {
            if (Files.exists(playerFile(id))) {
                CompoundTag tag = TagParser.parseTag(Files.readString(playerFile(id)));
                player.load(tag);
                ServerLevel saved = server.getLevel(ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(tag.getString("Dimension"))));
                if (saved != null) level = saved;
            }
        } catch (Exception e) {
            throw new IllegalStateException("Could not read " + playerFile(id), e);
        }
        player.setPermissionLevel(op ? 4 : 0);
        level.addFreshEntity(player);
        server.getPlayerList().getPlayers().add(player);
        current = player;
        console = false;
        Console.print("host", name + " joined the game");
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    private void leave(ServerPlayer player) {
        if (player.containerMenu != player.inventoryMenu) player.closeContainer();
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        savePlayer(player);
        player.level().removeEntity(player);
        server.getPlayerList().getPlayers().remove(player);
        if (current == player) current = null;
        Console.print("host", player.getGameProfile().getName() + " left the game");
    }

    private void savePlayer(ServerPlayer player) {
        CompoundTag tag = new CompoundTag();
        player.save(tag);
        tag.putString("Dimension", player.level().dimension().location().toString());
        try {
            Files.createDirectories(playerFile(player.getUUID()).getParent());
            Files.writeString(playerFile(player.getUUID()), tag.toString());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** place x y z [block]: the block, or the held item's block (one taken from the hand). */
    private void place(String[] a) {
        BlockPos pos = new BlockPos(Integer.parseInt(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3]));
        Block block;
        if (a.length > 4) {
            ResourceLocation id = ResourceLocation.parse(a[4]);
            block = need(BuiltInRegistries.BLOCK.containsKey(id) ? BuiltInRegistries.BLOCK.get(id) : null, "no block " + a[4]);
        } else {
            ItemStack held = player().getMainHandItem();
            block = need(held.isEmpty() ? null : Block.byItem(held.getItem()), "nothing placeable in hand");
            if (block == net.minecraft.world.level.block.Blocks.AIR) throw new IllegalArgumentException("nothing placeable in hand");
            held.shrink(1);
        }
        player().level().setBlock(pos, block.defaultBlockState(), 3);
        Console.print("host", "placed " + block + " at " + pos.toShortString());
    }

    /** Posts server stopping, then saves the players and every level's saved data. */
    public void stop() {
        if (stopped) return;
        stopped = true;
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        for (ServerPlayer player : server.getPlayerList().getPlayers()) savePlayer(player);
        server.saveAll();
        Console.print("host", "server stopped");
    }
}
