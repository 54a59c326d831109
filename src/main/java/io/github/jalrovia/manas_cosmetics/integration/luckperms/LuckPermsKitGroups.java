package io.github.jalrovia.manas_cosmetics.integration.luckperms;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.user.User;
import net.luckperms.api.query.QueryOptions;
import net.minecraft.class_3222;

/**
 * The actual LuckPerms calls. Only ever touched when {@link LuckPermsKits#available()} — i.e. when the
 * LuckPerms API class is resolvable — and loaded lazily from {@link LuckPermsKits}, so this reference to
 * {@code net.luckperms.api.*} never links on an environment without LuckPerms. Every call here is also
 * wrapped by {@link LuckPermsKits}'s Throwable guards: a missing or broken LuckPerms degrades to "no
 * groups", never a crash.
 */
final class LuckPermsKitGroups {
    private LuckPermsKitGroups() {}

    /** The player's inherited group names, lowercased, or an empty set when the user isn't held in memory. */
    static Set<String> groupsOf(class_3222 player) {
        LuckPerms lp = LuckPermsProvider.get();
        User user = lp.getUserManager().getUser(player.method_5667());
        // getUser only returns users LuckPerms already holds in memory and triggers no load, so a
        // player not loaded yet yields an empty set.
        if (user == null) return Set.of();
        Set<String> out = new HashSet<>();
        // Non-contextual options list inherited groups without filtering by server or world
        // context.
        for (Group group : user.getInheritedGroups(QueryOptions.nonContextual())) {
            // Locale.ROOT keeps the lowercasing the same under any default locale, such as one
            // with a dotless i.
            out.add(group.getName().toLowerCase(Locale.ROOT));
        }
        return out;
    }

    /** Every group currently loaded into memory, lowercased and sorted. */
    static List<String> loadedGroupNames() {
        LuckPerms lp = LuckPermsProvider.get();
        List<String> out = new ArrayList<>();
        for (Group group : lp.getGroupManager().getLoadedGroups()) {
            out.add(group.getName().toLowerCase(Locale.ROOT));
        }
        // Names are already lowercase here, so this order equals plain string order.
        out.sort(String.CASE_INSENSITIVE_ORDER);
        return out;
    }
}
