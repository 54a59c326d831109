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
import dev.architectury.event.events.common.CommandRegistrationEvent;
import dev.architectury.event.events.common.LifecycleEvent;
import dev.architectury.event.events.common.TickEvent;
import dev.architectury.networking.NetworkManager;
import dev.architectury.platform.Platform;
import dev.architectury.utils.Env;
import io.github.jalrovia.manas_cosmetics.api.CosmeticDefinition;
import io.github.jalrovia.manas_cosmetics.client.ClientCosmeticState;
import io.github.jalrovia.manas_cosmetics.client.ManasCosmticsClient;
import io.github.jalrovia.manas_cosmetics.client.renderer.ClientCosmeticModelCache;
import io.github.jalrovia.manas_cosmetics.core.CosmeticManager;
import io.github.jalrovia.manas_cosmetics.core.bbmodel.BBModelData;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import me.lucko.luckperms.LuckPermsStandIn;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.minecraft.class_1268;
import net.minecraft.class_1271;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2477;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_437;
import net.minecraft.class_7157;
import net.minecraft.class_746;
import net.minecraft.server.MinecraftServer;

public final class Host {
    private static boolean initialised;
    private static boolean client;

    public final MinecraftServer server;
    public final class_3222 local;
    private final CommandDispatcher<class_2168> dispatcher = new CommandDispatcher<>();
    /** Chat lines already printed per player; a negative count once its disconnect was printed. */
    private final Map<class_3222, int[]> printed = new LinkedHashMap<>();

    public static void main(String[] args) throws Exception {
        Path dir = Path.of("run");
        String name = "Player";
        boolean op = false;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--dir" -> dir = Path.of(args[++i]);
                case "--name" -> name = args[++i];
                case "--op" -> op = true;
                default -> throw new IllegalArgumentException("Unknown option " + args[i] + " (--dir PATH, --name NAME, --op)");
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
            LuckPermsStandIn.enable();
            for (String name : names(entrypoints, "main"))
                ((ModInitializer) Class.forName(name).getDeclaredConstructor().newInstance()).onInitialize();
            for (Class<?> c : clients) ((ClientModInitializer) c.getDeclaredConstructor().newInstance()).onInitializeClient();
            // Until the client entry point loads, the client's shared setup (the screens' receivers) runs on its own.
            if (!client) ManasCosmticsClient.init();
            class_2477.method_10517().load(mod.get("id").getAsString());
            initialised = true;
        }
        Platform.setUp(client ? Env.CLIENT : Env.SERVER, dir, false);
        return new Host(dir, localName, op);
    }

    private static List<String> names(JsonObject entrypoints, String kind) {
        List<String> out = new ArrayList<>();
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
        if (withClient) {
            class_310.method_1551().field_1724 = new class_746(p.method_5667());
            NetworkManager.connectClient(p, class_310.method_1551().field_1724, Runnable::run);
        }
        server.method_3760().method_14570(p);
        // Until the client's registry sync is in the build, its client gets the server's registry directly.
        if (withClient && !client) {
            List<CosmeticDefinition> defs = new ArrayList<>(CosmeticManager.get().getAllDefinitions());
            Map<String, BBModelData> models = new LinkedHashMap<>();
            for (CosmeticDefinition d : defs) CosmeticManager.get().getModel(d.id()).ifPresent(m -> models.put(d.id(), m));
            ClientCosmeticModelCache.get().replaceAll(defs, models);
            ClientCosmeticState.get().setAvailableCosmetics(defs);
        }
        System.out.println("[host] " + name + " joined" + (op ? " (op)" : ""));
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
        flush();
        return true;
    }

    /** As the game does: a refused command answers with its error, a crash with a generic line. */
    public void run(class_3222 player, String command) {
        try {
            dispatcher.execute(command, new class_2168(player));
        } catch (CommandSyntaxException e) {
            player.method_43496(class_2561.method_43470(e.getMessage()));
        } catch (RuntimeException e) {
            e.printStackTrace(System.out);
            player.method_43496(class_2561.method_43470("An unexpected error occurred trying to execute that command"));
        }
    }

    public void tick(int n) {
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
        class_1271<class_1799> result = stack.method_7909().method_7836(local.method_37908(), local, class_1268.field_5808);
        if (result.method_5466() != stack) local.method_6122(class_1268.field_5808, result.method_5466());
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
        server.save();
        LifecycleEvent.SERVER_STOPPED.invoker().stateChanged(server);
        NetworkManager.connectClient(null, null, Runnable::run);
        class_310.method_1551().method_1507(null);
        class_310.method_1551().field_1724 = null;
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
