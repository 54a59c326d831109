// Stand-in for the LuckPerms plugin (its API, net.luckperms:api, is the real one from Maven
// Central): players' groups kept in memory, every known user also in "default", and the plugin
// registered as the API's provider as the plugin does when it enables. Only the API calls the mod
// makes are answered.
package me.lucko.luckperms;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.group.GroupManager;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;
import net.luckperms.api.query.QueryOptions;
import net.luckperms.api.query.QueryOptionsRegistry;

public final class LuckPermsStandIn {
    private static final Map<UUID, Set<String>> USERS = new ConcurrentHashMap<>();
    private static final Set<String> GROUPS = ConcurrentHashMap.newKeySet();
    private static boolean enabled;

    private LuckPermsStandIn() {}

    /** Enables the plugin once: creates the "default" group and registers the API provider. */
    public static synchronized void enable() throws ReflectiveOperationException {
        if (enabled) return;
        GROUPS.add("default");
        Method register = LuckPermsProvider.class.getDeclaredMethod("register", LuckPerms.class);
        register.setAccessible(true);
        register.invoke(null, proxy(LuckPerms.class, (name, args) -> switch (name) {
            // getUser answers only for players passed to loadUser or addGroup; every other
            // UserManager method returns null, and one with a primitive return throws
            // NullPointerException, unlike the real plugin.
            case "getUserManager" -> proxy(UserManager.class, (n, a) -> n.equals("getUser") && a[0] instanceof UUID id && USERS.containsKey(id) ? user(id) : null);
            case "getGroupManager" -> proxy(GroupManager.class, (n, a) -> n.equals("getLoadedGroups")
                    ? GROUPS.stream().map(LuckPermsStandIn::group).collect(Collectors.toSet()) : null);
            // Every registry call gives a QueryOptions whose methods all return null, unlike the
            // real registry's working defaults.
            case "getQueryOptionsRegistry" -> proxy(QueryOptionsRegistry.class, (n, a) -> proxy(QueryOptions.class, (n2, a2) -> null));
            default -> null;
        }));
        enabled = true;
    }

    /** A player the plugin holds in memory (it loads users as they join). */
    public static void loadUser(UUID player) {
        USERS.computeIfAbsent(player, k -> new TreeSet<>(Set.of("default")));
    }

    /** Puts a player in a group, creating the group if needed. */
    public static void addGroup(UUID player, String group) {
        loadUser(player);
        USERS.get(player).add(group);
        GROUPS.add(group);
    }

    private static User user(UUID id) {
        // Only getInheritedGroups is answered: its QueryOptions are ignored and it lists just the
        // groups added here plus default, while the real plugin also follows parent groups.
        return proxy(User.class, (n, a) -> n.equals("getInheritedGroups")
                ? USERS.get(id).stream().map(LuckPermsStandIn::group).collect(Collectors.toList()) : null);
    }

    private static Group group(String name) {
        return proxy(Group.class, (n, a) -> n.equals("getName") ? name : null);
    }

    private interface Answer {
        Object answer(String method, Object[] args);
    }

    private static <T> T proxy(Class<T> api, Answer answer) {
        return api.cast(Proxy.newProxyInstance(api.getClassLoader(), new Class<?>[] {api}, (self, m, args) -> switch (m.getName()) {
            case "hashCode" -> System.identityHashCode(self);
            case "equals" -> self == args[0];
            case "toString" -> api.getSimpleName() + " (stand-in)";
            default -> answer.answer(m.getName(), args == null ? new Object[0] : args);
        }));
    }
}
