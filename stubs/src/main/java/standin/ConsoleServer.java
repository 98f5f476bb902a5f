// Stand-in host (not Minecraft or NeoForge code): a console server that loads the mods on the class path as
// NeoForge would and drives them from console lines (see README).
package standin;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderers;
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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.level.Level;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.scores.DisplaySlot;
import net.minecraft.world.scores.Objective;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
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
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

/**
 * Loads every class on the class path that carries the Mod or EventBusSubscriber annotation, gives
 * each mod its own bus and posts the mod-bus start events. It then creates a MinecraftServer with
 * its levels and posts the server start events, standing in for FML, NeoForge and a client at
 * once. Each console line then goes through run and handle, acting as the current player, or as
 * the server after console. Calling stop posts ServerStoppingEvent and saves the players and
 * levels. Where it drives the mods differently from the game, the comments below say so.
 */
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
        // ServerStartingEvent is posted here before any command is registered. In NeoForge,
        // RegisterCommandsEvent fires when the server's resources load, which is ahead of
        // ServerStartingEvent.
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
        registerVanillaCommands();
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        Minecraft.getInstance().setScreen(new TitleScreen());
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
            ModContainer container = new ModContainer();
            modBuses.put(modId, bus);
            // Only the first public constructor is used, and a parameter of any type other than
            // the three matched gets null. Dist is always CLIENT, because the host plays the
            // client too, whereas FML passes the side actually running.
            Constructor<?> constructor = type.getConstructors()[0];
            Object[] args = Arrays.stream(constructor.getParameterTypes())
                    .map(p -> p == IEventBus.class ? bus : p == ModContainer.class ? container : p == Dist.class ? Dist.CLIENT : null)
                    .toArray();
            constructor.newInstance(args);
        }
        for (Class<?> type : subscribers) {
            EventBusSubscriber annotation = type.getAnnotation(EventBusSubscriber.class);
            // Unlike FML, the annotation's dist list is not checked here. A MOD-bus subscriber
            // whose modid names no loaded mod, an empty modid included, is skipped instead of
            // being bound to the mod of its own file.
            IEventBus bus = annotation.bus() == EventBusSubscriber.Bus.MOD ? modBuses.get(annotation.modid()) : NeoForge.EVENT_BUS;
            if (bus != null) bus.register(type);
        }
    }

    private void postToMods(Event event) {
        for (IEventBus bus : modBuses.values()) bus.post(event);
    }

    /** The mod-bus events of a start: registries (entity types before the items that name them), attributes, payloads, setup, then the client's screens and renderers. */
    private void postModBusEvents() {
        // Only these four registries get a RegisterEvent, in this order. A DeferredRegister for
        // any other registry is therefore never filled, and its holders throw on get, whereas
        // NeoForge posts the event for every registry.
        for (ResourceKey<?> key : List.of(Registries.BLOCK, Registries.ENTITY_TYPE, Registries.ITEM, Registries.MENU)) {
            @SuppressWarnings("unchecked")
            RegisterEvent event = new RegisterEvent((ResourceKey<? extends net.minecraft.core.Registry<?>>) key);
            postToMods(event);
        }
        postToMods(new EntityAttributeCreationEvent());
        postToMods(new RegisterPayloadHandlersEvent());
        postToMods(new FMLCommonSetupEvent());
        postToMods(new RegisterMenuScreensEvent());
        postToMods(new EntityRenderersEvent.RegisterRenderers());
        Minecraft.getInstance().entityRenderers = EntityRenderers.createEntityRenderers(new EntityRendererProvider.Context());
    }

    /** The vanilla commands the mods perform: give <player> <item> [count] and xp add <player> <amount> points|levels. */
    private void registerVanillaCommands() {
        // Narrower than vanilla: give and xp add each take a single player instead of a target
        // selector list. The item is a bare id with no components. The xp amount cannot be
        // negative, and its unit, points or levels, must be given rather than defaulting to
        // points.
        server.getCommands().getDispatcher().register(Commands.literal("give").requires(s -> s.hasPermission(2))
                .then(Commands.argument("targets", EntityArgument.player())
                        .then(Commands.argument("item", ITEM_ID)
                                .executes(ctx -> give(ctx.getSource(), EntityArgument.getPlayer(ctx, "targets"), StringArgumentType.getString(ctx, "item"), 1))
                                .then(Commands.argument("count", IntegerArgumentType.integer(1))
                                        .executes(ctx -> give(ctx.getSource(), EntityArgument.getPlayer(ctx, "targets"),
                                                StringArgumentType.getString(ctx, "item"), IntegerArgumentType.getInteger(ctx, "count")))))));
        server.getCommands().getDispatcher().register(Commands.literal("xp").requires(s -> s.hasPermission(2))
                .then(Commands.literal("add").then(Commands.argument("targets", EntityArgument.player())
                        .then(Commands.argument("amount", IntegerArgumentType.integer(0))
                                .then(Commands.literal("points").executes(ctx -> xp(ctx, false)))
                                .then(Commands.literal("levels").executes(ctx -> xp(ctx, true)))))));
    }

    private static int xp(com.mojang.brigadier.context.CommandContext<CommandSourceStack> ctx, boolean levels) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        ServerPlayer player = EntityArgument.getPlayer(ctx, "targets");
        int amount = IntegerArgumentType.getInteger(ctx, "amount");
        if (levels) player.giveExperienceLevels(amount);
        else player.giveExperiencePoints(amount);
        ctx.getSource().sendSuccess(() -> Component.literal("Gave " + amount + " experience " + (levels ? "levels" : "points") + " to " + player.getGameProfile().getName()), true);
        return 1;
    }

    /** An item id as give reads it: namespace:path, up to the next space. */
    private static final com.mojang.brigadier.arguments.ArgumentType<String> ITEM_ID = reader -> {
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ' ') reader.skip();
        return reader.getString().substring(start, reader.getCursor());
    };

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
                Minecraft.getInstance().setPlayer(current);
            }
            case "leave" -> leave(need(server.getPlayerList().getPlayerByName(a[1]), "no player " + a[1]));
            case "tp" -> {
                ServerLevel level = a.length > 4 ? need(server.getLevel(ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(a[4]))), "no level " + a[4]) : player().serverLevel();
                player().teleportTo(level, Double.parseDouble(a[1]), Double.parseDouble(a[2]), Double.parseDouble(a[3]), player().getYRot(), player().getXRot());
                where();
            }
            case "where" -> where();
            case "xp" -> Console.print("host", player().getGameProfile().getName() + ": level " + player().experienceLevel + ", "
                    + Math.round(player().experienceProgress * player().getXpNeededForNextLevel()) + "/" + player().getXpNeededForNextLevel()
                    + " points to the next, " + player().totalExperience + " points in all");
            case "give" -> {
                ResourceLocation id = ResourceLocation.parse(a[1]);
                need(BuiltInRegistries.ITEM.containsKey(id) ? id : null, "no item " + a[1]);
                ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(id), a.length > 2 ? Integer.parseInt(a[2]) : 1);
                if (!player().getInventory().add(stack) || !stack.isEmpty()) player().drop(stack, false);
            }
            case "hold" -> player().getInventory().selected = Integer.parseInt(a[1]);
            case "place" -> place(a);
            case "use", "hit", "break" -> blockAction(a);
            // Crouching (for crouch-clicks) and game mode stay until changed.
            case "crouch", "stand" -> player().setShiftKeyDown(a[0].equals("crouch"));
            case "creative", "survival" -> {
                // As the game modes do: creative may fly, survival may not (and stops flying).
                player().creative = player().getAbilities().mayfly = a[0].equals("creative");
                player().getAbilities().flying &= player().creative;
            }
            case "fly" -> Console.print("host", player().getGameProfile().getName() + ((player().getAbilities().flying = player().getAbilities().mayfly) ? " is flying" : " may not fly"));
            case "bossbars" -> bossbars();
            case "chat" -> chat(line.substring(4).trim());
            case "die" -> Console.print("host", player().getGameProfile().getName()
                    + (player().hurt(player().damageSources().generic(), Float.MAX_VALUE) ? " died" : " is already dead"));
            case "respawn" -> respawn();
            case "explode" -> explode(new BlockPos(Integer.parseInt(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3])));
            case "spawn" -> spawn(a);
            case "entities" -> entities();
            case "interact" -> Console.print("host", "interact " + entity(a[1]) + ": " + entity(a[1]).interact(player(), InteractionHand.MAIN_HAND));
            case "kill" -> {
                LivingEntity target = need(entity(a[1]) instanceof LivingEntity living ? living : null, "not a living entity: " + a[1]);
                target.hurt(player().damageSources().playerAttack(player()), Float.MAX_VALUE);
                Console.print("host", player().getGameProfile().getName() + " killed " + target);
            }
            case "sidebar" -> sidebar();
            case "tick" -> {
                int n = a.length > 1 ? Integer.parseInt(a[1]) : 1;
                for (int i = 0; i < n; i++) server.tickServer();
            }
            // The mods time captures, production and delays by the wall clock: wait lets real time pass.
            case "wait" -> pause(Double.parseDouble(a[1]));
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
            case "screen" -> showScreen();
            case "press" -> press(line.substring(5).trim());
            case "type" -> type(line.substring(4).trim());
            case "key" -> need(Minecraft.getInstance().screen, "no screen open").keyPressed(Integer.parseInt(a[1]), 0, 0);
            case "lang" -> {
                Minecraft client = Minecraft.getInstance();
                client.language = a[1];
                if (client.screen != null) client.screen.init(client, client.width, client.height);
            }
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
        Minecraft.getInstance().setPlayer(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    private void leave(ServerPlayer player) {
        if (player.containerMenu != player.inventoryMenu) player.closeContainer();
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        savePlayer(player);
        player.level().removeEntity(player);
        server.getPlayerList().getPlayers().remove(player);
        if (current == player) {
            current = null;
            Minecraft.getInstance().setPlayer(null);
        }
        Console.print("host", player.getGameProfile().getName() + " left the game");
    }

    private void savePlayer(ServerPlayer player) {
        CompoundTag tag = new CompoundTag();
        player.save(tag);
        tag.putString("Dimension", player.level().dimension().location().toString());
        try {
            Files.createDirectories(playerFile(player.getUUID()).getParent());
            // The player file is written as SNBT text and read back by TagParser in join, not as
            // the compressed NBT that vanilla player data uses.
            Files.writeString(playerFile(player.getUUID()), tag.toString());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * place x y z [block]: the block, or the held item's block (one taken from the hand unless creative), placed as a
     * player does: a right-click on the block below, then the place event; if either is cancelled nothing is placed.
     */
    private void place(String[] a) {
        BlockPos pos = new BlockPos(Integer.parseInt(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3]));
        Block block;
        ItemStack held = ItemStack.EMPTY;
        if (a.length > 4) {
            ResourceLocation id = ResourceLocation.parse(a[4]);
            block = need(BuiltInRegistries.BLOCK.containsKey(id) ? BuiltInRegistries.BLOCK.get(id) : null, "no block " + a[4]);
        } else {
            held = player().getMainHandItem();
            block = need(held.isEmpty() ? null : Block.byItem(held.getItem()), "nothing placeable in hand");
            if (block == net.minecraft.world.level.block.Blocks.AIR) throw new IllegalArgumentException("nothing placeable in hand");
        }
        Level level = player().level();
        BlockState before = level.getBlockState(pos);
        if (!NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player(), InteractionHand.MAIN_HAND, pos.below())).isCanceled()) {
            level.setBlock(pos, block.defaultBlockState(), 3);
            if (!NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(level, pos, player())).isCanceled()) {
                if (!player().isCreative()) held.shrink(1);
                Console.print("host", "placed " + block + " at " + pos.toShortString());
                return;
            }
            level.setBlock(pos, before, 3);
        }
        Console.print("host", "place at " + pos.toShortString() + " cancelled");
    }

    /** entities: the current level's entities but players, with position, held item, worn armour and target. */
    private void entities() {
        for (Entity e : level().getAllEntities()) {
            if (e instanceof net.minecraft.world.entity.player.Player) continue;
            String held = e instanceof LivingEntity l && !l.getMainHandItem().isEmpty() ? ", holding " + describe(l.getMainHandItem()) : "";
            StringBuilder worn = new StringBuilder();
            for (EquipmentSlot slot : List.of(EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET)) {
                if (e instanceof LivingEntity l && !l.getItemBySlot(slot).isEmpty()) worn.append(", wearing ").append(describe(l.getItemBySlot(slot)));
            }
            String target = e instanceof net.minecraft.world.entity.Mob m && m.getTarget() != null ? ", target " + m.getTarget() : "";
            Console.print("host", e + " at " + e.blockPosition().toShortString() + held + worn + target);
        }
    }

    /** where: the current player's block position and level. */
    private void where() {
        Console.print("host", player().getGameProfile().getName() + " at " + player().blockPosition().toShortString() + " in " + player().level().dimension().location());
    }

    /** bossbars: the visible boss bars the current player sees, with colour and progress. */
    private void bossbars() {
        for (net.minecraft.server.bossevents.CustomBossEvent bar : server.getCustomBossEvents().getEvents()) {
            if (bar.isVisible() && bar.getPlayers().contains(player())) {
                Console.print("bossbar", bar.getName().getString() + " " + bar.getColor() + " " + String.format(Locale.ROOT, "%.1f%%", bar.getProgress() * 100));
            }
        }
    }

    /** wait <seconds>: the host sleeps that long (no ticks run meanwhile). */
    private static void pause(double seconds) {
        try {
            Thread.sleep((long) (seconds * 1000));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The level console lines act in: the current player's, else the overworld. */
    private ServerLevel level() {
        return current != null ? current.serverLevel() : server.overworld();
    }

    /** An entity of any level by its id. */
    private Entity entity(String id) {
        for (ServerLevel level : server.getAllLevels()) {
            Entity entity = level.getEntity(Integer.parseInt(id));
            if (entity != null) return entity;
        }
        throw new IllegalArgumentException("no entity " + id);
    }

    /** respawn: the dead current player, as the game's new one, back at its respawn point (or the overworld spawn), then the respawn event. */
    private void respawn() {
        ServerPlayer player = need(player().isDeadOrDying() ? player() : null, "the player is not dead");
        ServerLevel level = player.getRespawnPosition() != null ? server.getLevel(player.getRespawnDimension()) : null;
        BlockPos pos = level != null ? player.getRespawnPosition() : server.overworld().getSharedSpawnPos();
        // The same ServerPlayer object stays in use. Apart from health, position and the
        // persistent data trimmed below, its state is left as death left it.
        player.setHealth(player.getMaxHealth());
        // The game respawns a new player, which keeps of the persistent data only the PlayerPersisted sub-tag.
        player.getPersistentData().getAllKeys().retainAll(List.of(net.minecraft.world.entity.player.Player.PERSISTED_NBT_TAG));
        player.teleportTo(level != null ? level : server.overworld(), pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, player.getRespawnAngle(), 0);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(player));
        Console.print("host", player.getGameProfile().getName() + " respawned at " + player.blockPosition().toShortString() + " in " + player.level().dimension().location());
    }

    /** explode x y z: the blocks within 3 blocks, less those ExplosionEvent.Detonate's listeners take out, are destroyed. */
    private void explode(BlockPos center) {
        ServerLevel level = level();
        List<BlockPos> blocks = new ArrayList<>();
        // Vanilla explosions cast rays weakened by blast resistance. Here every non-air block
        // within a sphere of radius 3 is taken, with no entity damage and no drops. For example,
        // an offset of (2, 2, 1) gives 4 + 4 + 1 = 9 and is included, while (2, 2, 2) gives 12 and
        // is left.
        for (int dx = -3; dx <= 3; dx++) for (int dy = -3; dy <= 3; dy++) for (int dz = -3; dz <= 3; dz++) {
            BlockPos pos = center.offset(dx, dy, dz);
            if (dx * dx + dy * dy + dz * dz <= 9 && !level.getBlockState(pos).isAir()) blocks.add(pos);
        }
        NeoForge.EVENT_BUS.post(new ExplosionEvent.Detonate(level, blocks));
        for (BlockPos pos : blocks) level.removeBlock(pos, false);
        Console.print("host", "explosion at " + center.toShortString() + " destroyed " + blocks.size() + " blocks");
    }

    /** spawn <entity> x y z: a new entity of that type added to the level (the join event may refuse it). */
    private void spawn(String[] a) {
        spawn(need(BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse(a[1])), "no entity type " + a[1]),
                Double.parseDouble(a[2]), Double.parseDouble(a[3]), Double.parseDouble(a[4]));
    }

    /** Adds a new entity of that type at x y z; whether it was added. */
    private boolean spawn(EntityType<?> type, double x, double y, double z) {
        Entity entity = need(type.create(level()), "cannot spawn " + BuiltInRegistries.ENTITY_TYPE.getKey(type));
        entity.moveTo(x, y, z, 0, 0);
        boolean added = level().addFreshEntity(entity);
        Console.print("host", added ? "spawned " + entity + " at " + entity.blockPosition().toShortString() : "spawn of " + BuiltInRegistries.ENTITY_TYPE.getKey(type) + " refused");
        return added;
    }

    /** sidebar: the objective shown on the sidebar, then its lines, highest score first. */
    private void sidebar() {
        Objective objective = server.getScoreboard().getDisplayObjective(DisplaySlot.SIDEBAR);
        Console.print("sidebar", objective == null ? "(no sidebar)" : objective.getDisplayName().getString());
        if (objective != null) for (String line : server.getScoreboard().listScores(objective)) Console.print("sidebar", line);
    }

    /**
     * use|hit|break x y z: right-click (a spawn egg in hand then spawns its entity on the block, one egg taken unless
     * creative), left-click (in creative it also breaks) or break the block as the current player.
     */
    private void blockAction(String[] a) {
        ServerPlayer player = player();
        BlockPos pos = new BlockPos(Integer.parseInt(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3]));
        if (a[0].equals("use")) {
            ItemStack held = player.getMainHandItem();
            if (NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, pos)).isCanceled()) {
                Console.print("host", "use at " + pos.toShortString() + " cancelled");
            } else if (held.getItem() instanceof net.minecraft.world.item.SpawnEggItem egg
                    && spawn(egg.getType(held), pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5) && !player.isCreative()) {
                held.shrink(1);
            }
            return;
        }
        // A left-click that goes through breaks the block at once only in creative.
        if (a[0].equals("hit") && (NeoForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(player, InteractionHand.MAIN_HAND, pos)).isCanceled() || !player.isCreative())) return;
        if (player.level().getBlockState(pos).isAir()) throw new IllegalArgumentException("no block at " + pos.toShortString());
        if (NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(player.level(), pos, player)).isCanceled()) {
            Console.print("host", "break at " + pos.toShortString() + " cancelled");
        } else {
            Console.print("host", "broke " + player.level().getBlockState(pos).getBlock() + " at " + pos.toShortString());
            player.level().destroyBlock(pos, !player.isCreative(), player);
        }
    }

    /** chat text: the chat event, then, unless cancelled, the message to everyone as "<name> text". */
    private void chat(String text) {
        ServerChatEvent event = NeoForge.EVENT_BUS.post(new ServerChatEvent(player(), text, Component.literal(text)));
        // The message goes out as a system message, not as a signed player chat message as in
        // vanilla.
        if (!event.isCanceled()) server.getPlayerList().broadcastSystemMessage(Component.literal("<" + player().getGameProfile().getName() + "> " + event.getMessage().getString()), false);
    }

    /** screen: the client's screen drawn once, then its widgets (#index, for press) and the text and textures drawn. */
    private void showScreen() {
        Minecraft client = Minecraft.getInstance();
        GuiGraphics graphics = client.render();
        if (graphics == null) {
            Console.print("screen", "(no screen)");
            return;
        }
        Console.print("screen", client.screen.getClass().getSimpleName() + " \"" + client.screen.getTitle().getString() + "\"");
        List<? extends GuiEventListener> widgets = client.screen.children();
        for (int i = 0; i < widgets.size(); i++) Console.print("screen", "#" + i + " " + widgets.get(i));
        List<GuiGraphics.Drawn> shown = new ArrayList<>();
        for (GuiGraphics.Drawn drawn : graphics.drawn()) {
            // Outlined or shadowed text is drawn several times 1 px apart: it is shown once.
            if (shown.stream().anyMatch(d -> d.text().equals(drawn.text()) && Math.abs(d.x() - drawn.x()) <= 1 && Math.abs(d.y() - drawn.y()) <= 1)) continue;
            shown.add(drawn);
            Console.print("screen", drawn.x() + "," + drawn.y() + " " + drawn.text());
        }
    }

    /**
     * press <label>|#<index>: a left click in the middle of the widget with that index or label, else of the drawn text
     * (§ codes and case ignored; an exact label first, then one containing it).
     */
    private void press(String label) {
        Minecraft client = Minecraft.getInstance();
        GuiGraphics graphics = need(client.render(), "no screen open");
        Screen screen = client.screen;
        List<? extends GuiEventListener> widgets = screen.children();
        double[] at = null;
        if (label.matches("#\\d+")) at = middle((AbstractWidget) widgets.get(Integer.parseInt(label.substring(1))));
        for (int pass = 0; pass < 2 && at == null; pass++) {
            for (GuiEventListener listener : widgets) {
                if (at == null && listener instanceof AbstractWidget widget && labelled(widget.getMessage().getString(), label, pass)) at = middle(widget);
            }
            for (GuiGraphics.Drawn drawn : graphics.drawn()) {
                if (at == null && labelled(drawn.text(), label, pass)) at = new double[]{drawn.x() + drawn.w() / 2.0, drawn.y() + 4};
            }
        }
        need(at, "nothing labelled " + label + " on the screen");
        screen.mouseClicked(at[0], at[1], 0);
        if (client.screen == screen) screen.mouseReleased(at[0], at[1], 0);
    }

    private static double[] middle(AbstractWidget widget) {
        return new double[]{widget.getX() + widget.getWidth() / 2.0, widget.getY() + widget.getHeight() / 2.0};
    }

    private static boolean labelled(String text, String label, int pass) {
        String plain = text.replaceAll("§.", "").trim().toLowerCase(Locale.ROOT);
        String wanted = label.toLowerCase(Locale.ROOT);
        return pass == 0 ? plain.equals(wanted) : !wanted.isEmpty() && plain.contains(wanted);
    }

    /** type <text>: the characters typed into the screen's focused widget. */
    private void type(String text) {
        Screen screen = need(Minecraft.getInstance().screen, "no screen open");
        need(screen.getFocused(), "no focused widget (press an edit box first)");
        for (char c : text.toCharArray()) screen.charTyped(c, 0);
    }

    /** Posts server stopping, then saves the players and every level's saved data. */
    public void stop() {
        if (stopped) return;
        stopped = true;
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent());
        for (ServerPlayer player : server.getPlayerList().getPlayers()) savePlayer(player);
        server.saveAll();
        Console.print("host", "server stopped");
    }
}
