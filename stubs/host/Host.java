// The host example: does what the game and its loader do for this mod, and no more. It reads
// fabric.mod.json from the classpath and calls its entry points (once per process, as a game
// launch does), starts the stand-in server in a run folder, lets the local player join with an
// in-process client, and runs console lines as a player or the game would (README, "Start").
package host;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import dev.architectury.event.events.client.ClientPlayerEvent;
import dev.architectury.event.events.common.CommandRegistrationEvent;
import dev.architectury.event.events.common.LifecycleEvent;
import dev.architectury.event.events.common.TickEvent;
import dev.architectury.networking.NetworkManager;
import dev.architectury.platform.Platform;
import dev.architectury.utils.Env;
import java.io.BufferedReader;
import java.net.URL;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.BiConsumer;
import me.lucko.luckperms.LuckPermsStandIn;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.LivingEntityFeatureRendererRegistrationCallback;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_1007;
import net.minecraft.class_1268;
import net.minecraft.class_1299;
import net.minecraft.class_1297;
import net.minecraft.class_1271;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2477;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_3887;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_5498;
import net.minecraft.class_5617;
import net.minecraft.class_7157;
import net.minecraft.class_8685;
import net.minecraft.class_7923;
import net.minecraft.class_746;
import net.minecraft.class_761;
import net.minecraft.class_897;
import net.minecraft.class_9779;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_437;
import net.minecraft.server.MinecraftServer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;

public final class Host {
    private static boolean initialised;
    private static boolean client;
    /** Started as NeoForge (--neoforge) rather than Fabric; fixed by the first start of the process. */
    private static boolean neoForge;
    private static IEventBus modBus;
    /** How long the server waits for more queued tasks after a console line. */
    private static final long QUIET_MS = 100;

    public final MinecraftServer server;
    public final class_3222 local;
    private final CommandDispatcher<class_2168> dispatcher = new CommandDispatcher<>();
    /** Chat lines already printed per player; a negative count once its disconnect was printed. */
    private final Map<class_3222, int[]> printed = new LinkedHashMap<>();
    /** The entities (players aside) and the particle count the last report saw, to print what a line changed. */
    private final Set<class_1297> seen = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Map<class_3218, Integer> particlesSeen = new IdentityHashMap<>();

    public static void main(String[] args) throws Exception {
        Path dir = Path.of("run");
        String name = "Player";
        boolean op = false;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--dir" -> dir = Path.of(args[++i]);
                case "--name" -> name = args[++i];
                case "--op" -> op = true;
                case "--neoforge" -> neoForge = true;
                default -> throw new IllegalArgumentException("Unknown option " + args[i] + " (--dir PATH, --name NAME, --op, --neoforge)");
            }
        }
        Host host = start(dir, name, op);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) if (!host.line(line)) return;
        host.stop();
    }

    /** Starts a server in dir; the mod's entry points run on the first start of the process. */
    public static synchronized Host start(Path dir, String localName, boolean op) throws Exception {
        Files.createDirectories(dir.resolve("config"));
        Files.createDirectories(dir.resolve("world"));
        if (!initialised && neoForge) {
            String modId = loadNeoForge(dir);
            buildRenderers();
            class_2477.method_10517().load(modId);
            initialised = true;
        }
        if (!initialised) {
            JsonObject mod;
            try (Reader r = new InputStreamReader(Host.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)) {
                mod = JsonParser.parseReader(r).getAsJsonObject();
            }
            JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
            List<Class<?>> clients = new ArrayList<>();
            for (String name : names(entrypoints, "client")) {
                try {
                    clients.add(Class.forName(name));
                } catch (ClassNotFoundException | LinkageError e) {
                    System.out.println("[host] client entry point " + name + " is not loadable (" + e + "): running without client code");
                }
            }
            client = !clients.isEmpty();
            Platform.setUp(client ? Env.CLIENT : Env.SERVER, dir, false);
            class_310.method_1551().field_1697 = dir.toFile();
            LuckPermsStandIn.enable();
            for (String name : names(entrypoints, "main"))
                ((ModInitializer) Class.forName(name).getDeclaredConstructor().newInstance()).onInitialize();
            for (Class<?> c : clients) ((ClientModInitializer) c.getDeclaredConstructor().newInstance()).onInitializeClient();
            if (client) buildRenderers();
            class_2477.method_10517().load(mod.get("id").getAsString());
            initialised = true;
        }
        Platform.setUp(client ? Env.CLIENT : Env.SERVER, dir, neoForge);
        class_310.method_1551().field_1697 = dir.toFile();
        return new Host(dir, localName, op);
    }

    /**
     * As the game does once its resources load: builds each registered entity renderer and the
     * player renderer, whose features the registration callback adds. The frame looks from behind
     * the local player (third person) so its own cosmetics are drawn on it.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void buildRenderers() {
        class_310 mc = class_310.method_1551();
        class_5617.class_5618 ctx = new class_5617.class_5618();
        BiConsumer<class_1299<?>, class_5617<?>> build = (type, factory) -> mc.method_1561().register((class_1299) type, factory.method_32166(ctx));
        // The game builds a wide and a slim player renderer; only this wide one is drawn with, on
        // either loader.
        class_1007 players = new class_1007(ctx, false);
        if (neoForge) {
            modBus.post(new EntityRenderersEvent.RegisterRenderers(build));
            modBus.post(new EntityRenderersEvent.AddLayers(Map.of(class_8685.class_7920.field_41123, players,
                    class_8685.class_7920.field_41122, new class_1007(ctx, true))));
            modBus.post(new RegisterClientExtensionsEvent());
            mc.method_1561().setPlayerRenderer(players);
            mc.field_1690.method_31043(class_5498.field_26665);
            return;
        }
        EntityRendererRegistry.forEach(build);
        // The stand-in has no entity type for players.
        LivingEntityFeatureRendererRegistrationCallback.EVENT.invoker().registerRenderers(null, players,
                new LivingEntityFeatureRendererRegistrationCallback.RegistrationHelper() {
                    @Override
                    public <T extends class_1309> void register(class_3887<T, ? extends net.minecraft.class_583<T>> feature) {
                        players.method_4046((class_3887) feature);
                    }
                }, ctx);
        mc.method_1561().setPlayerRenderer(players);
        mc.field_1690.method_31043(class_5498.field_26665);
    }

    /**
     * As NeoForge's loader does on the client: builds the @Mod class of the mod that
     * neoforge.mods.toml names with a real mod bus, registers the client's @EventBusSubscriber
     * classes on it and posts the attribute event.
     */
    private static String loadNeoForge(Path dir) throws Exception {
        URL toml = Host.class.getResource("/META-INF/neoforge.mods.toml");
        String modId = null;
        // Each modId line overwrites the one before, so with several mods in the toml only the
        // last is loaded, where NeoForge loads each.
        for (String l : new String(toml.openStream().readAllBytes(), StandardCharsets.UTF_8).split("\n"))
            if (l.trim().startsWith("modId")) modId = l.substring(l.indexOf('"') + 1, l.lastIndexOf('"'));
        Path root = Path.of(toml.toURI()).getParent().getParent();
        List<Class<?>> classes = new ArrayList<>();
        try (var files = Files.walk(root)) {
            for (Path f : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                String name = root.relativize(f).toString().replace(java.io.File.separatorChar, '.');
                classes.add(Class.forName(name.substring(0, name.length() - 6), false, Host.class.getClassLoader()));
            }
        }
        client = true;
        FMLEnvironment.dist = Dist.CLIENT;
        Platform.setUp(Env.CLIENT, dir, true);
        class_310.method_1551().field_1697 = dir.toFile();
        LuckPermsStandIn.enable();
        // The bus logs through log4j's API, which has no implementation here.
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        modBus = BusBuilder.builder().build();
        for (Class<?> c : classes) {
            EventBusSubscriber sub = c.getAnnotation(EventBusSubscriber.class);
            // NeoForge takes an omitted modid as the subscriber's own mod; here it must equal the
            // toml's modId or the class is not registered.
            if (sub != null && sub.modid().equals(modId) && List.of(sub.value()).contains(FMLEnvironment.dist)) modBus.register(c);
        }
        String id = modId;
        Class<?> modClass = classes.stream().filter(c -> c.isAnnotationPresent(Mod.class) && c.getAnnotation(Mod.class).value().equals(id))
                .findFirst().orElseThrow(() -> new IllegalStateException("No @Mod class for " + id));
        modClass.getConstructor(IEventBus.class).newInstance(modBus);
        modBus.post(new EntityAttributeCreationEvent());
        return modId;
    }

    private static List<String> names(JsonObject entrypoints, String kind) {
        List<String> out = new ArrayList<>();
        // Fabric also accepts an entry written as an object with a value field; getAsString throws
        // on such an object, so only plain class-name strings work here.
        if (entrypoints != null && entrypoints.has(kind))
            for (JsonElement e : entrypoints.getAsJsonArray(kind)) out.add(e.getAsString());
        return out;
    }

    private Host(Path dir, String localName, boolean op) {
        server = new MinecraftServer(dir);
        CommandRegistrationEvent.EVENT.invoker().register(dispatcher, new class_7157() {},
                client ? class_2170.class_5364.field_25421 : class_2170.class_5364.field_25420);
        LifecycleEvent.SERVER_STARTING.invoker().stateChanged(server);
        LifecycleEvent.SERVER_STARTED.invoker().stateChanged(server);
        System.out.println("[host] server started in " + dir + (client ? "" : " (no client code)"));
        local = join(localName, op, true);
        flush();
        report(false);
    }

    /** Offline-mode identity: the UUID follows from the name, so a player keeps it across starts. */
    private static UUID uuidOf(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public class_3222 join(String name, boolean op, boolean withClient) {
        class_3222 p = new class_3222(server, uuidOf(name), name);
        if (op) p.setPermissionLevel(4);
        p.teleport(0, class_1937.SURFACE, 0);
        printed.put(p, new int[] {0});
        LuckPermsStandIn.loadUser(p.method_5667());
        // The in-process client is connected before the join, so it receives what the join sends.
        class_746 clientPlayer = withClient ? new class_746(p.method_37908(), p.method_5667()) : null;
        if (withClient) {
            class_310.method_1551().field_1724 = clientPlayer;
            NetworkManager.connectClient(p, clientPlayer, class_310.method_1551());
        }
        server.method_3760().method_14570(p);
        System.out.println("[host] " + name + " joined" + (op ? " (op)" : ""));
        if (withClient && client) ClientPlayerEvent.CLIENT_PLAYER_JOIN.invoker().join(clientPlayer);
        return p;
    }

    public class_3222 player(String name) {
        class_3222 p = server.method_3760().method_14566(name);
        if (p == null) throw new IllegalArgumentException("No player " + name + " is online");
        return p;
    }

    /** Runs one console line; false once the server stopped. */
    public boolean line(String line) throws IOException {
        String[] w = line.trim().split("\\s+");
        try {
            if (line.trim().startsWith("/")) run(local, line.trim().substring(1));
            else switch (w[0]) {
                case "" -> {}
                case "as" -> run(player(w[1]), line.substring(line.indexOf('/') + 1));
                case "join" -> join(w[1], w.length > 2 && w[2].equals("op"), false);
                case "quit" -> server.method_3760().method_14611(player(w[1]));
                case "tp" -> player(w[1]).teleport(Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]));
                case "tick" -> tick(w.length > 1 ? Integer.parseInt(w[1]) : 1);
                case "use" -> use(w.length > 1 ? Integer.parseInt(w[1]) : -1);
                case "swing" -> local.method_6104(class_1268.field_5808);
                case "frame" -> frame();
                case "screen" -> printScreen();
                case "click" -> click(line.trim().substring(5).trim());
                case "type" -> {
                    List<class_342> boxes = new ArrayList<>();
                    for (class_339 wd : openScreen().method_25396()) if (wd instanceof class_342 b) boxes.add(b);
                    boxes.get(Integer.parseInt(w[1]) - 1).method_1852(w.length > 2 ? line.trim().split("\\s+", 3)[2] : "");
                }
                case "group" -> LuckPermsStandIn.addGroup(server.method_3760().method_14566(w[1]) != null ? player(w[1]).method_5667() : uuidOf(w[1]), w[2]);
                case "stop" -> {
                    stop();
                    return false;
                }
                default -> System.out.println("[host] unknown line: " + line);
            }
        } catch (RuntimeException e) {
            System.out.println("[host] " + e);
        }
        // Replies from the storage thread (offline players) come back as server tasks.
        server.runTasks(QUIET_MS);
        flush();
        report(w[0].equals("tick"));
        return true;
    }

    /**
     * Prints what the line spawned (entities, then particles) and removed, a line each kind with its
     * count; after a tick line also where each entity is now, with its name tag.
     */
    private void report(boolean where) {
        Map<String, Integer> spawned = new TreeMap<>(), particles = new TreeMap<>(), removed = new TreeMap<>();
        List<class_1297> now = new ArrayList<>();
        for (class_3218 world : server.method_3738()) {
            for (class_1297 e : world.entities()) if (!(e instanceof class_3222) && !e.method_31481()) now.add(e);
            for (String p : world.particles.subList(particlesSeen.getOrDefault(world, 0), world.particles.size())) {
                String[] f = p.split(" ");
                particles.merge(f[1], Integer.parseInt(f[0]), Integer::sum);
            }
            particlesSeen.put(world, world.particles.size());
        }
        for (class_1297 e : now) if (!seen.contains(e)) spawned.merge(kind(e), 1, Integer::sum);
        for (class_1297 e : seen) if (!now.contains(e)) removed.merge(kind(e), 1, Integer::sum);
        spawned.forEach((k, n) -> System.out.println("[host] spawned " + n + " " + k));
        particles.forEach((k, n) -> System.out.println("[host] spawned " + n + " " + k));
        removed.forEach((k, n) -> System.out.println("[host] removed " + n + " " + k));
        if (where) for (class_1297 e : now) System.out.println(String.format(java.util.Locale.ROOT, "[host] %s%s at %.1f %.1f %.1f", kind(e),
                e.method_5797() == null ? "" : " \"" + e.method_5797().getString() + "\"", e.method_23317(), e.method_23318(), e.method_23321()));
        seen.clear();
        seen.addAll(now);
    }

    /** The entity type's id and name; the stand-in item entity is the one entity without a type. */
    private static String kind(class_1297 e) {
        return e.method_5864() == null ? "minecraft:item"
                : class_7923.field_41177.method_10221(e.method_5864()) + " (" + e.method_5864().method_5897().getString() + ")";
    }

    /** As the game does: a refused command answers with its error, a crash with a generic line. */
    public void run(class_3222 player, String command) {
        try {
            dispatcher.execute(command, new class_2168(player));
        } catch (CommandSyntaxException e) {
            // The game sends the raw message, then the input around the error as a second line;
            // here both come as one line from getMessage.
            player.method_43496(class_2561.method_43470(e.getMessage()));
        } catch (RuntimeException e) {
            e.printStackTrace(System.out);
            player.method_43496(class_2561.method_43470("An unexpected error occurred trying to execute that command"));
        }
    }

    public void tick(int n) {
        // Time moves only by tick lines; the game runs twenty ticks a second on its own.
        for (int i = 0; i < n; i++) {
            TickEvent.SERVER_PRE.invoker().tick(server);
            server.tick();
            TickEvent.SERVER_POST.invoker().tick(server);
        }
    }

    /** Right-click with the item in a hotbar slot (the selected one when slot is -1). */
    public void use(int slot) {
        if (slot >= 9) throw new IllegalArgumentException("Only hotbar slots 0-8 can be used");
        if (slot >= 0) local.method_31548().field_7545 = slot;
        class_1799 stack = local.method_6047();
        if (stack.method_7960()) {
            System.out.println("[host] nothing in hand");
            return;
        }
        System.out.println("[host] " + local.getNameString() + " uses " + stack.method_7909().method_7864(stack).getString()
                + " (" + stack.method_7909().method_7848().getString() + ")");
        // The item's use is called directly, without the game's checks before it, such as an item
        // cooldown or spectator mode.
        class_1271<class_1799> result = stack.method_7909().method_7836(local.method_37908(), local, class_1268.field_5808);
        if (result.method_5466() != stack) local.method_6122(class_1268.field_5808, result.method_5466());
    }

    private record FrameContext(class_4587 matrixStack, class_4597 consumers, class_4184 camera, class_9779 tickCounter)
            implements WorldRenderContext {
    }

    /**
     * Draws one frame as the game's world render does: the world render events around the
     * entities of the local player's world (its own player as the client's copy), each moved to
     * camera space and drawn by its renderer; then prints the quads the buffers received per
     * render type.
     */
    @SuppressWarnings("unchecked")
    public Map<String, Integer> frame() {
        class_310 mc = class_310.method_1551();
        Map<String, Integer> quads = new LinkedHashMap<>();
        if (!client || mc.field_1724 == null) {
            System.out.println("[host] no client to draw");
            return quads;
        }
        mc.field_1724.copyFrom(local);
        class_4184 camera = mc.field_1773.method_19418();
        class_5498 view = mc.field_1690.method_31044();
        camera.method_19321(local.method_37908(), mc.field_1724, !view.method_31034(), view == class_5498.field_26666, 1f);
        class_4597.class_4598 buffers = mc.method_22940().method_23000();
        buffers.drawn.clear();
        class_4587 ps = new class_4587();
        WorldRenderContext ctx = new FrameContext(ps, buffers, camera, ignore -> 1f);
        // Only START, AFTER_ENTITIES and LAST fire; Fabric's world render also fires others, such
        // as AFTER_SETUP, BEFORE_ENTITIES and END.
        WorldRenderEvents.START.invoker().onStart(ctx);
        // Every entity of the world is drawn, with none of the frustum or distance culling the
        // game's world render applies.
        for (class_1297 e : local.method_51469().entities()) {
            class_1297 shown = e == local ? mc.field_1724 : e;
            if (shown == mc.field_1724 && !camera.method_19333()) continue;
            class_897<class_1297> renderer = (class_897<class_1297>) mc.method_1561().method_3953(shown);
            if (renderer == null) continue;
            ps.method_22903();
            ps.method_22904(shown.method_23317() - camera.method_19326().field_1352, shown.method_23318() - camera.method_19326().field_1351,
                    shown.method_23321() - camera.method_19326().field_1350);
            renderer.method_3936(shown, shown.method_36454(), 1f, ps, buffers, class_761.method_23794(shown.method_37908(), shown.method_24515()));
            ps.method_22909();
        }
        buffers.method_22993();
        WorldRenderEvents.AFTER_ENTITIES.invoker().afterEntities(ctx);
        WorldRenderEvents.LAST.invoker().onLast(ctx);
        buffers.method_22993();
        buffers.drawn.forEach((type, c) -> {
            quads.put(type.toString(), c.quads());
            System.out.println("[frame] " + type + ": " + c.quads() + " quads");
        });
        if (quads.isEmpty()) System.out.println("[frame] nothing drawn");
        return quads;
    }

    private static class_437 openScreen() {
        class_437 s = class_310.method_1551().field_1755;
        if (s == null) throw new IllegalStateException("No screen is open");
        return s;
    }

    /** A frame of the open screen, the mouse outside it. */
    private static class_332 draw(class_437 s) {
        class_332 g = new class_332();
        s.method_25394(g, -1, -1, 0f);
        return g;
    }

    /** The open screen: its title, its widgets, then the text and entities it draws. */
    public void printScreen() {
        class_437 s = class_310.method_1551().field_1755;
        if (s == null) {
            System.out.println("[screen] none");
            return;
        }
        class_332 g = draw(s);
        System.out.println("[screen] " + s.method_25440().getString() + " (" + s.getClass().getSimpleName() + ")");
        int box = 0;
        for (class_339 wd : s.method_25396()) {
            if (wd instanceof class_342 b) System.out.println("  [box " + ++box + "] " + b.method_25369().getString() + ": \"" + b.method_1882() + "\""
                    + (b.method_1882().isEmpty() && b.hint() != null ? " (" + b.hint().getString() + ")" : ""));
            else System.out.println("  [button] " + wd.method_25369().getString() + (wd.field_22763 ? "" : " (inactive)"));
        }
        for (class_332.Text t : g.texts) System.out.println("  " + t.text());
        for (var e : g.entities) System.out.println("  [entity] " + e.method_5667());
    }

    /**
     * Clicks the first widget with that label (an inactive one ignores it), else the first drawn text that
     * reads so (hand-drawn list rows); "LABEL N" picks the N-th of the widgets with that label.
     */
    public void click(String label) {
        class_437 s = openScreen();
        // The game draws the screen every frame, so what the last line changed shows before the click.
        draw(s);
        int nth = 1;
        String name = label;
        if (label.matches(".+ \\d+") && s.method_25396().stream().noneMatch(wd -> wd.method_25369().getString().equals(label))) {
            nth = Integer.parseInt(label.substring(label.lastIndexOf(' ') + 1));
            name = label.substring(0, label.lastIndexOf(' '));
        }
        for (class_339 wd : s.method_25396()) {
            if (wd.method_25369().getString().equals(name) && --nth == 0) {
                press(s, wd.method_46426() + wd.method_25368() / 2.0, wd.method_46427() + wd.method_25364() / 2.0);
                return;
            }
        }
        for (class_332.Text t : draw(s).texts) {
            if (t.text().equals(name)) {
                press(s, t.x() + 1, t.y() + 1);
                return;
            }
        }
        System.out.println("[host] nothing on screen reads \"" + label + "\"");
    }

    private static void press(class_437 s, double x, double y) {
        s.method_25402(x, y, 0);
        s.method_25406(x, y, 0);
    }

    /**
     * Stops as the game does: the stopping event (no quit events; the mod saves online players
     * there), then the world data is saved.
     */
    public void stop() throws IOException {
        LifecycleEvent.SERVER_STOPPING.invoker().stateChanged(server);
        server.runTasks(QUIET_MS);
        server.save();
        LifecycleEvent.SERVER_STOPPED.invoker().stateChanged(server);
        if (client) ClientPlayerEvent.CLIENT_PLAYER_QUIT.invoker().quit(class_310.method_1551().field_1724);
        class_310.method_1551().field_1724 = null;
        NetworkManager.connectClient(null, null, Runnable::run);
        class_310.method_1551().method_1507(null);
        flush();
        System.out.println("[host] server stopped");
    }

    /** Prints each player's new chat lines as "NAME: line", and a disconnect once. */
    public void flush() {
        printed.forEach((p, n) -> {
            for (; n[0] >= 0 && n[0] < p.chat.size(); n[0]++) System.out.println(p.getNameString() + ": " + p.chat.get(n[0]));
            if (n[0] >= 0 && p.field_13987.disconnectReason != null) {
                System.out.println("[host] " + p.getNameString() + " was disconnected: " + p.field_13987.disconnectReason.replace("\n", " "));
                n[0] = -1;
            }
        });
    }
}
