/*
 * Registers the /manas_cosmetics command tree with Brigadier and holds the executor behind each of
 * its branches. The branches cover cosmetic ownership and equipment, a global unlock switch and a
 * per-cosmetic free switch, listing, reloading and scaffolding definitions, the editor and
 * wardrobe screens, and building, claiming and opening kits and crates. register assembles the
 * tree from small argument factories (kitId, crateId, ids, cosmeticPath and others) and from the
 * suggestion providers declared first, and puts operator branches behind op. Executors read
 * arguments by the names those factories register, and change state through the CosmeticManager,
 * KitManager and CrateManager singletons. Commands aimed at a player go through CosmeticTarget,
 * whose apply callback receives the mutation's result and whether the change was stored.
 */
package io.github.jalrovia.manas_cosmetics.command;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import dev.architectury.networking.NetworkManager;

import io.github.jalrovia.manas_cosmetics.ManasCosmetics;
import io.github.jalrovia.manas_cosmetics.api.CosmeticDefinition;
import io.github.jalrovia.manas_cosmetics.api.CosmeticSlot;
import io.github.jalrovia.manas_cosmetics.core.CosmeticManager;
import io.github.jalrovia.manas_cosmetics.core.Crate;
import io.github.jalrovia.manas_cosmetics.core.CrateManager;
import io.github.jalrovia.manas_cosmetics.core.CrateService;
import io.github.jalrovia.manas_cosmetics.core.Kit;
import io.github.jalrovia.manas_cosmetics.core.KitManager;
import io.github.jalrovia.manas_cosmetics.core.ManasGameRules;
import io.github.jalrovia.manas_cosmetics.data.PlayerCosmeticData;
import io.github.jalrovia.manas_cosmetics.integration.luckperms.LuckPermsKits;
import io.github.jalrovia.manas_cosmetics.item.ItemCosmeticTicket;
import io.github.jalrovia.manas_cosmetics.item.ItemCrateKey;
import io.github.jalrovia.manas_cosmetics.network.CosmeticsNetworking;
import io.github.jalrovia.manas_cosmetics.network.CrateBuilderPayloads;
import io.github.jalrovia.manas_cosmetics.network.EditTransformPayloads;
import io.github.jalrovia.manas_cosmetics.network.KitBuilderPayloads;
import io.github.jalrovia.manas_cosmetics.network.SyncPlayerCosmeticsPayload;
import io.github.jalrovia.manas_cosmetics.network.WardrobePayloads;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.class_124;
import net.minecraft.class_1799;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2186;
import net.minecraft.class_2300;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Holds only static members, and the private constructor keeps it from being created. register
 * wires the tree into a dispatcher, and toDisplayName is also public so other code can reuse the
 * id-to-name rule.
 */
public final class ManasCosmeticsCommand {

    /**
     * Offers every kit id that begins with the typed text. The match is case-sensitive, so with
     * nothing typed all kit ids are offered, while typing 'VIP' finds nothing for a kit stored as
     * 'vip'.
     */
    private static final SuggestionProvider<class_2168> KIT_ID_SUGGESTIONS = (ctx, builder) -> {
        KitManager.get().all().stream()
                .map(Kit::id)
                .filter(id -> id.startsWith(builder.getRemaining()))
                .forEach(builder::suggest);
        return builder.buildFuture();
    };

    /**
     * LuckPerms group names (plus {@code none}) offered as autocomplete for
     * {@code /kit setgroups}. The argument is a comma-separated list, so suggestions are
     * anchored on the text after the last comma.
     */
    private static final SuggestionProvider<class_2168> GROUP_SUGGESTIONS = (ctx, builder) -> {
        // Worked example: for remaining 'admin, vi' the last comma is at index 5, so offset starts
        // at 6 and the loop skips the space to 7. Suggestions then replace only 'vi', starting at
        // the argument start plus 7, and 'admin, ' stays as typed. With no comma, lastComma is -1
        // and offset starts at 0, so the whole text is the partial.
        String remaining = builder.getRemaining();
        int lastComma = remaining.lastIndexOf(','); // -1 when there is only one token
        int offset = lastComma + 1;
        while (offset < remaining.length() && Character.isWhitespace(remaining.charAt(offset))) {
            offset++;
        }
        SuggestionsBuilder sub = builder.createOffset(builder.getStart() + offset);
        // Both the partial and each group name are lowercased before comparing, so typing 'VI'
        // still finds a group named 'Vip'. The suggestion keeps the group's own spelling.
        String partial = remaining.substring(offset).toLowerCase(Locale.ROOT);
        if (lastComma < 0 && "none".startsWith(partial)) {
            sub.suggest("none"); // "none" is only meaningful as the sole entry
        }
        for (String g : LuckPermsKits.loadedGroupNames()) {
            if (g.toLowerCase(Locale.ROOT).startsWith(partial)) {
                sub.suggest(g);
            }
        }
        // The offset builder is returned rather than the original, so the client inserts the
        // chosen name at the token position instead of overwriting the whole comma list.
        return sub.buildFuture();
    };

    /**
     * Same prefix rule as the kit provider, applied to crate ids: case-sensitive, and every crate
     * id is offered when nothing is typed.
     */
    private static final SuggestionProvider<class_2168> CRATE_ID_SUGGESTIONS = (ctx, builder) -> {
        CrateManager.get().all().stream()
                .map(Crate::id)
                .filter(id -> id.startsWith(builder.getRemaining()))
                .forEach(builder::suggest);
        return builder.buildFuture();
    };

    /**
     * Slot ids are compared case-sensitively with the raw typed text here, whereas
     * COSMETIC_IDS_SUGGESTIONS lowercases the token before it compares slot names.
     */
    private static final SuggestionProvider<class_2168> SLOT_SUGGESTIONS = (ctx, builder) -> {
        for (CosmeticSlot slot : CosmeticSlot.values()) {
            if (slot.getId().startsWith(builder.getRemaining())) {
                builder.suggest(slot.getId());
            }
        }
        return builder.buildFuture();
    };

    /**
     * Autocomplete a single cosmetic id: every loaded full id that starts with the typed text.
     */
    private static final SuggestionProvider<class_2168> COSMETIC_ID_SUGGESTIONS = (ctx, builder) -> {
        // Backs give's greedy id argument. Only full ids are offered, and they are matched
        // case-sensitively against the whole remaining text, so no comma anchoring happens here.
        CosmeticManager.get().getAllDefinitions().stream()
                .map(CosmeticDefinition::id)
                .filter(id -> id.startsWith(builder.getRemaining()))
                .forEach(builder::suggest);
        return builder.buildFuture();
    };

    /**
     * Autocomplete a single cosmetic id, preferring the short path form. Once the typed
     * text contains an explicit {@code namespace:}, only full ids that extend exactly
     * what was typed are offered.
     */
    private static final SuggestionProvider<class_2168> COSMETIC_PATH_SUGGESTIONS = (ctx, builder) -> {
        // Lowercasing the input means a typed 'Stel' still matches a path 'stellar_weapon'. The
        // ids themselves are compared as stored, so an id that holds capitals never matches.
        String remaining = builder.getRemaining().toLowerCase(Locale.ROOT);
        for (CosmeticDefinition def : CosmeticManager.get().getAllDefinitions()) {
            String fullId = def.id();
            String pathId = def.path();
            // Each definition yields at most one suggestion. Typing 'ste' (no colon) offers the
            // path form of every definition whose path matches. Typing 'manas_cosmetics:st'
            // contains a colon, so the first test fails and the full id is compared instead.
            // Without a colon, a definition whose path does not match can still be offered by its
            // full id if that starts with the text.
            if (!remaining.contains(":") && pathId.startsWith(remaining)) {
                builder.suggest(pathId);
            } else if (fullId.startsWith(remaining)) {
                builder.suggest(fullId);
            }
        }
        return builder.buildFuture();
    };

    /**
     * Autocomplete greedy cosmetic-id arguments. These commands accept a comma-separated list, so
     * the suggestions must replace only the token currently being typed rather than the
     * whole command argument. Offers {@code all}, slot names and full cosmetic ids.
     */
    private static final SuggestionProvider<class_2168> COSMETIC_IDS_SUGGESTIONS = (ctx, builder) -> {
        // Uses the same token anchoring as GROUP_SUGGESTIONS. For 'a:x, b:y, c' the offset lands
        // on 'c', so only that token is replaced when a suggestion is taken.
        String remaining = builder.getRemaining();
        int lastComma = remaining.lastIndexOf(',');
        int offset = lastComma + 1;
        while (offset < remaining.length() && Character.isWhitespace(remaining.charAt(offset))) {
            offset++;
        }
        SuggestionsBuilder sub = builder.createOffset(builder.getStart() + offset);
        String partialId = remaining.substring(offset);
        // partialLower serves the 'all' keyword and the slot names, which are compared lowercased.
        // Cosmetic ids below are matched case-sensitively against partialId as typed.
        String partialLower = partialId.toLowerCase(Locale.ROOT);

        // 'all' is offered for any token, but parseIds treats it as the whole-registry keyword
        // only when it is the entire argument.
        if ("all".startsWith(partialLower)) sub.suggest("all");
        for (CosmeticSlot slot : CosmeticSlot.values()) {
            if (slot.getId().startsWith(partialLower)) sub.suggest(slot.getId());
        }
        // An empty token matches every id, so right after a comma the full registry is offered
        // along with 'all' and every slot name.
        CosmeticManager.get().getAllDefinitions().stream()
                .map(CosmeticDefinition::id)
                .filter(id -> id.startsWith(partialId))
                .forEach(sub::suggest);
        return sub.buildFuture();
    };

    /**
     * Serves the free command's single-word string argument with full ids only. The remaining text
     * is read once before streaming, and the comparison is case-sensitive.
     */
    private static final SuggestionProvider<class_2168> FREE_ID_SUGGESTIONS = (ctx, builder) -> {
        String remaining = builder.getRemaining();
        CosmeticManager.get().getAllDefinitions().stream()
                .map(CosmeticDefinition::id)
                .filter(id -> id.startsWith(remaining))
                .forEach(builder::suggest);
        return builder.buildFuture();
    };

    private ManasCosmeticsCommand() {}

    /**
     * Parses a user-supplied list of cosmetic ids: a comma-separated set, the literal
     * {@code all} (every loaded cosmetic, regardless of slot), or a slot name which
     * expands to every loaded cosmetic of that slot. Slot names are matched first, so a
     * slot id is never mistaken for an unknown cosmetic id. Unknown ids (anything that is
     * not a slot name and not a loaded cosmetic) are reported back as a warning; known ids
     * are returned in input order with duplicates removed.
     */
    private static List<String> parseIds(String raw, class_2168 source) {
        // Null or blank input gives an empty list and no warning. Every caller in this class
        // treats an empty list as nothing to do and returns 0.
        if (raw == null || raw.isBlank()) {
            return List.of();
        }
        String trimmed = raw.trim();
        // 'all' is recognised only as the entire trimmed argument, in any case. It returns every
        // loaded id straight from the manager, so this path skips both the unknown-id warning and
        // the de-duplicating set below.
        if (trimmed.equalsIgnoreCase("all")) {
            return CosmeticManager.get().getAllDefinitions().stream()
                    .map(CosmeticDefinition::id)
                    .collect(Collectors.toList());
        }
        // A LinkedHashSet keeps first-seen order and drops repeats. 'x:a, x:a' therefore yields
        // one entry, and a slot expansion that overlaps an explicitly listed id does not add it
        // twice.
        Set<String> out = new LinkedHashSet<>();
        List<String> unknown = new ArrayList<>();
        // Worked example: 'x:a, ,missing' splits into 'x:a', ' ' and 'missing'. The blank token is
        // skipped, 'x:a' is kept if it is loaded, and 'missing' is collected for the warning,
        // giving [x:a]. If every token is unknown, the warning is still sent and the list comes
        // back empty.
        for (String piece : trimmed.split(",")) {
            String token = piece.trim();
            if (token.isEmpty()) continue;
            // Only the slot lookup uses the lowercased token. The exists test and the definition
            // lookup below use the token exactly as typed.
            CosmeticSlot slot = CosmeticSlot.fromId(token.toLowerCase(Locale.ROOT)).orElse(null);
            if (slot != null) {
                CosmeticManager.get().getAllDefinitions().stream()
                        .filter(def -> def.slot() == slot)
                        .map(CosmeticDefinition::id)
                        .forEach(out::add);
            } else if (!CosmeticManager.get().exists(token)) {
                unknown.add(token);
            } else {
                // The full id is kept, so a bare id lands in crate pools and kits as it is stored.
                out.add(CosmeticManager.get().getDefinition(token).map(CosmeticDefinition::id).orElse(token));
            }
        }
        // The warning is sent once, after all tokens are processed, so one message lists every
        // unknown id. The known ids are still returned and acted on.
        if (!unknown.isEmpty()) {
            source.method_9213(class_2561.method_43470("Unknown cosmetic id(s): " + String.join(", ", unknown)));
        }
        return new ArrayList<>(out);
    }

    /**
     * Lets withPlayerTarget build the identical subtree under both the selector argument and the
     * string argument from a single lambda.
     */
    @FunctionalInterface
    private interface PlayerTargetBranch {
        void build(ArgumentBuilder<class_2168, ?> argument);
    }

    /**
     * Adds two player-target branches beneath {@code parent}: an entity selector
     * ({@code player}) and a plain string reference ({@code player_ref}), each completed
     * by {@code branch}.
     */
    private static LiteralArgumentBuilder<class_2168> withPlayerTarget(
            LiteralArgumentBuilder<class_2168> parent,
            PlayerTargetBranch branch
    ) {
        // The branch lambda runs once per argument builder, so every executor it attaches sits
        // under both 'player' and 'player_ref'. The executors then call
        // CosmeticTarget.resolve(ctx) whichever of the two matched.
        RequiredArgumentBuilder<class_2168, class_2300> bySelector =
                class_2170.method_9244("player", class_2186.method_9305());
        branch.build(bySelector);
        RequiredArgumentBuilder<class_2168, String> byReference =
                class_2170.method_9244("player_ref", StringArgumentType.string());
        branch.build(byReference);
        // Both arguments hang off the same parent literal, so a selector and a quoted or plain
        // name reach the same executor through sibling nodes.
        return parent.then(bySelector).then(byReference);
    }

    public static void register(CommandDispatcher<class_2168> dispatcher) {
        // Under kit, only list and claim are open to every source; every other subcommand goes
        // through op. 'reset' can execute on the player argument alone, which resets all kits, or
        // continue to a kit id for one. The setcooldown argument rejects values below 0 before the
        // executor runs. setgroups is greedy and last, so the comma list may contain spaces.
        LiteralArgumentBuilder<class_2168> kit = class_2170.method_9247("kit")
                .then(class_2170.method_9247("list").executes(ManasCosmeticsCommand::executeKitList))
                .then(class_2170.method_9247("claim").then(kitId().executes(ManasCosmeticsCommand::executeKitClaim)))
                .then(withPlayerTarget(op("grant"), arg -> arg.then(kitId().executes(ManasCosmeticsCommand::executeKitGrant))))
                .then(withPlayerTarget(op("reset"), arg -> arg.executes(ManasCosmeticsCommand::executeKitResetAll)
                        .then(kitId().executes(ManasCosmeticsCommand::executeKitResetOne))))
                .then(op("create").then(kitId().then(name(ManasCosmeticsCommand::executeKitCreate))))
                .then(op("delete").then(kitId().executes(ManasCosmeticsCommand::executeKitDelete)))
                .then(op("additem").then(kitId().then(ids(ManasCosmeticsCommand::executeKitAddItem))))
                .then(op("removeitem").then(kitId().then(ids(ManasCosmeticsCommand::executeKitRemoveItem))))
                .then(op("setcooldown").then(kitId().then(class_2170.method_9244("seconds", IntegerArgumentType.integer(0))
                        .executes(ManasCosmeticsCommand::executeKitSetCooldown))))
                .then(op("setgroups").then(kitId().then(class_2170.method_9244("groups", StringArgumentType.greedyString())
                        .suggests(GROUP_SUGGESTIONS).executes(ManasCosmeticsCommand::executeKitSetGroups))))
                .then(op("edit").then(kitId().executes(ManasCosmeticsCommand::executeKitEdit)));
        // Under crate, only list and info skip op. The givekey amount is bounded to 1 through 64
        // by the argument type. addslot/removeslot and additem/removeitem share one executor each,
        // switched by a boolean. reserve and unreserve take ids without a crate id.
        LiteralArgumentBuilder<class_2168> crate = class_2170.method_9247("crate")
                .then(class_2170.method_9247("list").executes(ManasCosmeticsCommand::executeCrateList))
                .then(class_2170.method_9247("info").then(crateId().executes(ManasCosmeticsCommand::executeCrateInfo)))
                .then(withPlayerTarget(op("givekey"), arg -> arg.then(crateId().then(class_2170.method_9244("amount", IntegerArgumentType.integer(1, 64))
                        .executes(ManasCosmeticsCommand::executeCrateGiveKey)))))
                .then(withPlayerTarget(op("open"), arg -> arg.then(crateId().executes(ManasCosmeticsCommand::executeCrateOpen))))
                .then(op("create").then(crateId().then(name(ManasCosmeticsCommand::executeCrateCreate))))
                .then(op("delete").then(crateId().executes(ManasCosmeticsCommand::executeCrateDelete)))
                .then(op("addslot").then(crateId().then(slot(ctx -> executeCrateSlot(ctx, true)))))
                .then(op("removeslot").then(crateId().then(slot(ctx -> executeCrateSlot(ctx, false)))))
                .then(op("additem").then(crateId().then(ids(ctx -> executeCratePoolItem(ctx, true)))))
                .then(op("removeitem").then(crateId().then(ids(ctx -> executeCratePoolItem(ctx, false)))))
                .then(op("reserve").then(ids(ctx -> executeCrateReserve(ctx, true))))
                .then(op("unreserve").then(ids(ctx -> executeCrateReserve(ctx, false))))
                .then(op("edit").then(crateId().executes(ManasCosmeticsCommand::executeCrateEdit)));
        // The bare root and 'help' both run executeHelp. Help, wardrobe and personalise carry no
        // op requirement. For the edit and delete branches, Brigadier prefers a matching literal
        // child over an argument sibling. As a result, 'edit weaponaura x' takes the weapon-aura
        // branch and 'delete withmodel x' the model branch, rather than the greedy id swallowing
        // those words.
        dispatcher.register(class_2170.method_9247("manas_cosmetics")
                .executes(ManasCosmeticsCommand::executeHelp)
                .then(class_2170.method_9247("help").executes(ManasCosmeticsCommand::executeHelp))
                .then(class_2170.method_9247("wardrobe").executes(ManasCosmeticsCommand::executeWardrobe))
                // The word its messages use: "you can't personalise it".
                .then(class_2170.method_9247("personalise").then(cosmeticPath(ManasCosmeticsCommand::executeEditMine)))
                .then(kit)
                .then(crate)
                .then(withPlayerTarget(op("give"), arg -> arg.then(class_2170.method_9244("id", StringArgumentType.greedyString())
                        .suggests(COSMETIC_ID_SUGGESTIONS).executes(ManasCosmeticsCommand::executeGive))))
                .then(withPlayerTarget(op("giveitem"), arg -> arg.then(ids(ManasCosmeticsCommand::executeGiveItem))))
                .then(withPlayerTarget(op("unlock"), arg -> arg.then(ids(ManasCosmeticsCommand::executeUnlock))))
                .then(withPlayerTarget(op("revoke"), arg -> arg.then(ids(ManasCosmeticsCommand::executeRevoke))))
                .then(withPlayerTarget(op("unlocked"), arg -> arg.executes(ManasCosmeticsCommand::executeUnlockedList)))
                .then(op("unlockall").executes(ManasCosmeticsCommand::executeUnlockAllStatus)
                        .then(state(ManasCosmeticsCommand::executeUnlockAllSet)))
                // The id comes before the state, so it is a single string: a full id must be quoted.
                .then(op("free").then(class_2170.method_9244("id", StringArgumentType.string())
                        .suggests(FREE_ID_SUGGESTIONS).then(state(ManasCosmeticsCommand::executeFreeSet))))
                .then(op("list").executes(ManasCosmeticsCommand::executeList))
                .then(op("reload").executes(ManasCosmeticsCommand::executeReload))
                .then(op("generate").executes(ManasCosmeticsCommand::executeGenerate))
                .then(op("edit").then(cosmeticPath(ctx -> executeEdit(ctx, CosmeticSlot.AURA)))
                        // The scaffold's kind in its messages: "weapon aura".
                        .then(class_2170.method_9247("weaponaura").then(cosmeticPath(ctx -> executeEdit(ctx, CosmeticSlot.WEAPON_AURA)))))
                .then(op("delete").then(cosmeticPath(ctx -> executeDelete(ctx, false)))
                        .then(class_2170.method_9247("withmodel").then(cosmeticPath(ctx -> executeDelete(ctx, true))))));
    }

    /** An operator-only literal: help lists these under level 2. */
    private static LiteralArgumentBuilder<class_2168> op(String literal) {
        // Brigadier hides a node whose requirement fails. A source failing method_9259(2) can
        // neither parse these branches nor be offered them as suggestions.
        return class_2170.method_9247(literal).requires(src -> src.method_9259(2));
    }

    /**
     * word() stops at spaces and accepts only unquoted characters, so a kit id can never hold a
     * colon or a space. validId narrows this further to lowercase letters, digits and underscores
     * when a kit is created or edited.
     */
    private static RequiredArgumentBuilder<class_2168, String> kitId() {
        return class_2170.method_9244("kit_id", StringArgumentType.word()).suggests(KIT_ID_SUGGESTIONS);
    }

    private static RequiredArgumentBuilder<class_2168, String> crateId() {
        return class_2170.method_9244("crate_id", StringArgumentType.word()).suggests(CRATE_ID_SUGGESTIONS);
    }

    /**
     * The slot word reaches executeCrateSlot unchanged, which looks it up through
     * CosmeticSlot.fromId as typed.
     */
    private static RequiredArgumentBuilder<class_2168, String> slot(Command<class_2168> command) {
        return class_2170.method_9244("slot", StringArgumentType.word()).suggests(SLOT_SUGGESTIONS).executes(command);
    }

    /**
     * The state word is lowercased and trimmed by the executors, then compared against current, on
     * and off.
     */
    private static RequiredArgumentBuilder<class_2168, String> state(Command<class_2168> command) {
        return class_2170.method_9244("state", StringArgumentType.word()).executes(command);
    }

    /** Last on its line, so a name may hold spaces. */
    private static RequiredArgumentBuilder<class_2168, String> name(Command<class_2168> command) {
        return class_2170.method_9244("name", StringArgumentType.greedyString()).executes(command);
    }

    /** Greedy: a full id holds a colon, which a word cannot. */
    private static RequiredArgumentBuilder<class_2168, String> cosmeticPath(Command<class_2168> command) {
        return class_2170.method_9244("id", StringArgumentType.greedyString()).suggests(COSMETIC_PATH_SUGGESTIONS).executes(command);
    }

    /** Greedy: a comma list of full ids, "all" or slot names. */
    private static RequiredArgumentBuilder<class_2168, String> ids(Command<class_2168> command) {
        return class_2170.method_9244("ids", StringArgumentType.greedyString()).suggests(COSMETIC_IDS_SUGGESTIONS).executes(command);
    }

    /**
     * Refuses with 0 while CosmeticManager is not initialized. Otherwise it prints the public
     * lines to every caller and adds the operator section only when method_9259(2) passes, which
     * matches the gating op applies in register. It returns 1 after printing.
     */
    private static int executeHelp(CommandContext<class_2168> ctx) {
        class_2168 src = ctx.getSource();
        if (!CosmeticManager.get().isInitialized()) {
            src.method_9213(class_2561.method_43470("[manas_cosmetics] ERROR: Plugin not initialized. Check server logs."));
            return 0;
        }
        src.method_9226(() -> class_2561.method_43470("Manas Cosmetics: commands")
                .method_27692(class_124.field_1065), false);

        helpLine(src, "/manas_cosmetics help", "Show this command list");
        helpLine(src, "/manas_cosmetics wardrobe", "Open the wardrobe");
        helpLine(src, "/manas_cosmetics kit list", "List kits and their claim status");
        helpLine(src, "/manas_cosmetics kit claim <kit_id>", "Claim a kit you're entitled to (operator, or your rank)");
        helpLine(src, "/manas_cosmetics crate list", "List crates and their pool sizes");
        helpLine(src, "/manas_cosmetics crate info <crate_id>", "Show a crate's pool and odds");

        if (src.method_9259(2)) {
            src.method_9226(() -> class_2561.method_43470("Operator commands")
                    .method_27692(class_124.field_1080), false);
            helpLine(src, "/manas_cosmetics give <player> <id>", "Unlock and equip one cosmetic");
            helpLine(src, "/manas_cosmetics giveitem <player> <ids>", "Give cosmetic ticket item(s)");
            helpLine(src, "/manas_cosmetics unlock <player> <ids>", "Grant entitlement");
            helpLine(src, "/manas_cosmetics revoke <player> <ids>", "Remove entitlement");
            helpLine(src, "/manas_cosmetics unlocked <player>", "List a player's owned cosmetics");
            helpLine(src, "/manas_cosmetics unlockall <current|on|off>", "Let everyone use every cosmetic (off re-locks borrowed ones)");
            helpLine(src, "/manas_cosmetics free <id> <current|on|off>", "Make one cosmetic free for everyone");
            helpLine(src, "/manas_cosmetics list", "List all loaded cosmetics");
            helpLine(src, "/manas_cosmetics reload", "Reload definitions from disk");
            helpLine(src, "/manas_cosmetics generate", "Scaffold sidecar definition files");
            helpLine(src, "/manas_cosmetics edit <id>", "Open the editor (a new id creates an aura)");
            helpLine(src, "/manas_cosmetics delete [withmodel] <id>", "Delete one cosmetic's config (and optionally its model)");
            helpLine(src, "/manas_cosmetics kit grant <player> <kit_id>", "Grant a kit (bypasses cooldown)");
            helpLine(src, "/manas_cosmetics kit reset <player> [kit_id]", "Reset kit cooldown(s)");
            helpLine(src, "/manas_cosmetics crate givekey <player> <crate_id> <amount>", "Give crate key item(s)");
            helpLine(src, "/manas_cosmetics crate open <player> <crate_id>", "Open a crate for a player");
            helpLine(src, "/manas_cosmetics crate edit <crate_id>", "Open the crate builder GUI (pick the pool, then save)");
            helpLine(src, "/manas_cosmetics crate create|delete|addslot|additem|reserve …", "Build/edit crates via commands (no JSON)");
            helpLine(src, "/manas_cosmetics kit edit <kit_id>", "Open the kit builder GUI (pick cosmetics, set ranks and cooldown)");
            helpLine(src, "/manas_cosmetics kit setgroups <kit_id> <groups|none>", "Set the LuckPerms ranks allowed to claim a kit");
            helpLine(src, "/manas_cosmetics kit create|delete|additem|setcooldown …", "Build/edit kits via commands (no JSON)");
            src.method_9226(() -> class_2561.method_43470("<player> takes a name, a selector, or a UUID with or without dashes. Ownership commands (give, unlock, revoke, unlocked, kit grant, kit reset) also work while the player is offline; the ones that hand over an item (giveitem, crate givekey, crate open) need them online.")
                    .method_27692(class_124.field_1063), false);
        }
        return 1;
    }

    /**
     * Builds one line from two text parts with their own formatting, the command followed by ':
     * description'. It sends the line with false as the second argument, the value the other
     * informational messages in this class use.
     */
    private static void helpLine(class_2168 src, String command, String description) {
        src.method_9226(() -> class_2561.method_43470(command)
                .method_27692(class_124.field_1054)
                .method_10852(class_2561.method_43470(": " + description).method_27692(class_124.field_1080)), false);
    }

    /**
     * Handles a single id only, because the mutation equips the cosmetic into its slot. Anything
     * containing a comma, or the word 'all', is refused before any lookup.
     */
    private static int executeGive(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        CosmeticTarget target = CosmeticTarget.resolve(ctx);
        String raw = StringArgumentType.getString(ctx, "id").trim();

        // Reject anything that looks like a list / wildcard; use /giveitem for
        // handing items and /unlock for granting entitlement without an item.
        if (raw.contains(",") || raw.equalsIgnoreCase("all")) {
            ctx.getSource().method_9213(class_2561.method_43470("/give accepts a single cosmetic id. Use /giveitem for bulk handouts."));
            return 0;
        }
        if (!CosmeticManager.get().exists(raw)) {
            ctx.getSource().method_9213(class_2561.method_43470("Unknown cosmetic id: " + raw));
            return 0;
        }
        // exists was checked just above, so the definition is expected to be present here.
        CosmeticDefinition def = CosmeticManager.get().getDefinition(raw).orElseThrow();
        class_2168 src = ctx.getSource();
        // The mutation unlocks the id, equips it into the definition's slot, then calls
        // applyArmorExclusivity for that slot. alsoEquipped is true because equipped state changes
        // along with ownership. When stored is false, the callback reports a write failure instead
        // of the success message.
        target.apply(data -> {
            boolean newlyOwned = data.unlock(raw);
            data.equip(def.slot(), raw);
            data.applyArmorExclusivity(def.slot());
            return newlyOwned;
        }, /*alsoEquipped=*/ true, (newlyOwned, stored) -> {
            if (!stored) {
                target.reportWriteFailure(src, "cosmetic '" + def.displayName() + "'");
                return;
            }
            src.method_9226(() -> class_2561.method_43470("Gave cosmetic '" + def.displayName() + "' to " + target.describe()), true);
        });
        // Returns 1 once the change has been handed to apply. A failed write shows only through
        // the callback's message, not through this return value.
        return 1;
    }

    private static int executeUnlock(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        CosmeticTarget target = CosmeticTarget.resolve(ctx);
        List<String> ids = parseIds(StringArgumentType.getString(ctx, "ids"), ctx.getSource());
        if (ids.isEmpty()) {
            return 0;
        }
        class_2168 src = ctx.getSource();
        int total = ids.size();
        target.apply(data -> {
            // added counts only ids that unlock reports as new. For three ids with one already
            // owned, the message reads 'Unlocked 2/3 … (rest already owned).'; the suffix appears
            // only when added is below total.
            int added = 0;
            for (String id : ids) {
                if (data.unlock(id)) {
                    added++;
                }
            }
            return added;
        }, /*alsoEquipped=*/ false, (added, stored) -> {
            if (!stored) {
                target.reportWriteFailure(src, total + " unlocked cosmetic(s)");
                return;
            }
            src.method_9226(() -> class_2561.method_43470("Unlocked " + added + "/" + total
                    + " cosmetic(s) for " + target.describe()
                    + (added < total ? " (rest already owned)." : ".")), true);
        });
        // Returns total, the number of parsed ids, not the number newly unlocked, and it does so
        // whether or not the write is stored.
        return total;
    }

    private static int executeRevoke(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        CosmeticTarget target = CosmeticTarget.resolve(ctx);
        List<String> ids = parseIds(StringArgumentType.getString(ctx, "ids"), ctx.getSource());
        if (ids.isEmpty()) {
            return 0;
        }
        class_2168 src = ctx.getSource();
        int total = ids.size();
        target.apply(data -> {
            int removed = 0;
            for (String id : ids) {
                if (data.revoke(id)) {
                    removed++;
                }
            }
            // Clear anything the player no longer has unlocked out of their equipped state.
            data.sanitiseAgainstUnlocked();
            return removed;
        }, /*alsoEquipped=*/ true, (removed, stored) -> {
            if (!stored) {
                target.reportWriteFailure(src, "the revoked cosmetic(s)");
                return;
            }
            src.method_9226(() -> class_2561.method_43470("Revoked " + removed + "/" + total
                    + " cosmetic(s) from " + target.describe() + "."), true);
        });
        return total;
    }

    private static int executeUnlockedList(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        CosmeticTarget target = CosmeticTarget.resolve(ctx);
        class_2168 src = ctx.getSource();
        int[] listed = {1}; // set by the read callback; 0 when the player owns nothing
        // The owned ids are copied into a new LinkedHashSet, so the callback iterates a snapshot
        // in the order getUnlocked yields rather than the live collection.
        target.read(
                data -> new LinkedHashSet<>(data.getUnlocked()),
                ids -> {
                    if (ids.isEmpty()) {
                        src.method_9226(() -> class_2561.method_43470(target.describe() + " has no cosmetics unlocked."), false);
                        listed[0] = 0;
                        return;
                    }
                    src.method_9226(() -> class_2561.method_43470(target.describe() + " has " + ids.size()
                            + " cosmetic(s) unlocked:"), false);
                    for (String id : ids) {
                        // Falls back to the raw id when no definition is loaded, so an owned id
                        // whose cosmetic is gone still prints.
                        String displayName = CosmeticManager.get().getDefinition(id)
                                .map(CosmeticDefinition::displayName).orElse(id);
                        src.method_9226(() -> class_2561.method_43470("  " + id + " (" + displayName + ")"), false);
                    }
                    listed[0] = ids.size();
                }
        );
        // The callback's count is returned only if read has already run the callback by the time
        // it returns; otherwise the initial 1 comes back.
        return listed[0];
    }

    /** Reports the global-unlock rule. */
    private static int executeUnlockAllStatus(CommandContext<class_2168> ctx) {
        // Returns 1 when the rule is on and 0 when it is off, so the command result itself
        // reflects the state.
        MinecraftServer server = ctx.getSource().method_9211();
        boolean on = ManasGameRules.isUnlockAll(server);
        ctx.getSource().method_9226(() -> class_2561.method_43470("Global cosmetic unlock is " + (on ? "ON" : "OFF")
                + ". Use /manas_cosmetics unlockall " + (on ? "off" : "on") + " to toggle it."), false);
        return on ? 1 : 0;
    }

    /** Sets the global-unlock rule. Unlocks apply instantly; re-locking strips borrowed cosmetics. */
    private static int executeUnlockAllSet(CommandContext<class_2168> ctx) {
        // 'current' short-circuits to the status report before the on/off switch. Any other word,
        // such as 'yes', maps to null through the boxed Boolean and ends in an error with 0.
        String raw = StringArgumentType.getString(ctx, "state").trim().toLowerCase(Locale.ROOT);
        if (raw.equals("current")) return executeUnlockAllStatus(ctx);
        Boolean value = switch (raw) {
            case "on" -> true;
            case "off" -> false;
            default -> null;
        };
        if (value == null) {
            ctx.getSource().method_9213(class_2561.method_43470("Expected 'current', 'on', or 'off', got: " + raw));
            return 0;
        }
        MinecraftServer server = ctx.getSource().method_9211();
        // This guard runs only after the state word has been parsed, so an invalid word is
        // reported first even where the rule is unavailable.
        if (server == null || ManasGameRules.UNLOCK_ALL == null) {
            ctx.getSource().method_9213(class_2561.method_43470("Global cosmetic unlock is unavailable here."));
            return 0;
        }
        boolean current = ManasGameRules.isUnlockAll(server);
        // When the requested value already holds, set is not called and the reply is sent with
        // false instead of true.
        if (current == value) {
            ctx.getSource().method_9226(() -> class_2561.method_43470("Global cosmetic unlock is already "
                    + (value ? "ON" : "OFF") + "."), false);
            return value ? 1 : 0;
        }
        // set is reached only on an actual change. The announcement after it is sent with true and
        // worded for the direction of the change.
        ManasGameRules.set(server, value);
        ctx.getSource().method_9226(() -> class_2561.method_43470(value
                ? "Global cosmetic unlock is now ON. Every player can equip and preset any cosmetic."
                : "Global cosmetic unlock is now OFF. Borrowed cosmetics were unequipped, removed from presets, and re-locked."), true);
        return value ? 1 : 0;
    }

    /**
     * Flips one cosmetic between free-for-everyone and its normal gating. Turning it on
     * sends the new unlock set to every online player; turning it off reconciles every
     * online player back to what they own.
     */
    private static int executeFreeSet(CommandContext<class_2168> ctx) {
        // The id is checked against exists before the state word is read, so an unknown id is
        // reported even alongside a valid state, and 'current' works only for loaded ids.
        String id = StringArgumentType.getString(ctx, "id").trim();
        String raw = StringArgumentType.getString(ctx, "state").trim().toLowerCase(Locale.ROOT);
        if (!CosmeticManager.get().exists(id)) {
            ctx.getSource().method_9213(class_2561.method_43470("Unknown cosmetic id: " + id));
            return 0;
        }
        if (raw.equals("current")) {
            boolean on = CosmeticManager.get().isFree(id);
            ctx.getSource().method_9226(() -> class_2561.method_43470("'" + id + "' is "
                    + (on ? "FREE for everyone" : "not free") + "."), false);
            return on ? 1 : 0;
        }
        Boolean value = switch (raw) {
            case "on" -> true;
            case "off" -> false;
            default -> null;
        };
        if (value == null) {
            ctx.getSource().method_9213(class_2561.method_43470("Expected 'current', 'on', or 'off', got: " + raw));
            return 0;
        }
        // The flag is changed before the pushes below, so sendUnlockedToPlayer and
        // reconcileToOwned run after it is set. With no server, the flag still changes but nothing
        // is pushed to players.
        CosmeticManager.get().setFree(id, value);
        MinecraftServer server = ctx.getSource().method_9211();
        if (server != null) {
            if (value) {
                // Push the extended unlock set so the now-free cosmetic is usable right away.
                server.method_3760().method_14571().forEach(ManasCosmetics::sendUnlockedToPlayer);
            } else {
                // Strip the no-longer-free cosmetic from every online player who does not own it.
                for (class_3222 sp : server.method_3760().method_14571()) {
                    ManasGameRules.reconcileToOwned(sp);
                }
            }
        }
        ctx.getSource().method_9226(() -> class_2561.method_43470("'" + id + "' is now "
                + (value ? "FREE for everyone." : "no longer free.")), true);
        return value ? 1 : 0;
    }

    private static int executeGiveItem(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        // Giving an item means placing a stack in a live inventory, so this command --
        // unlike the other mutation commands -- still needs the player to be online.
        class_3222 target = CosmeticTarget.resolve(ctx).requireOnline(ctx.getSource(), "give cosmetic tickets");
        if (target == null) return 0;
        // Ids are parsed only after the online check, so an offline target ends the command before
        // any unknown-id warning is sent.
        List<String> ids = parseIds(StringArgumentType.getString(ctx, "ids"), ctx.getSource());
        if (ids.isEmpty()) {
            return 0;
        }
        // Each id becomes its own ticket of count 1. 'all' therefore hands out one ticket per
        // loaded cosmetic, and a slot name hands out one per cosmetic in that slot.
        for (String id : ids) {
            class_1799 stack = ItemCosmeticTicket.create(id, 1);
            boolean placed = target.method_31548().method_7394(stack);
            // Both conditions are tested, so the stack goes to method_7328 whether method_7394
            // returns false or returns true while method_7960 does not report the stack empty.
            if (!placed || !stack.method_7960()) {
                target.method_7328(stack, false);
            }
        }
        // count is the number of tickets created, including any that went through method_7328
        // instead of being placed.
        int count = ids.size();
        ctx.getSource().method_9226(
                () -> class_2561.method_43470("Gave " + count + " cosmetic ticket(s) to " + target.method_5477().getString() + "."),
                true
        );
        return count;
    }

    /**
     * Returns the number of loaded definitions. It returns 0 both when the manager is not
     * initialized and when nothing is loaded; the empty case points at the config folder instead
     * of erroring.
     */
    private static int executeList(CommandContext<class_2168> ctx) {
        if (!CosmeticManager.get().isInitialized()) {
            ctx.getSource().method_9213(class_2561.method_43470("[manas_cosmetics] ERROR: Plugin not initialized. Check server logs."));
            return 0;
        }
        Collection<CosmeticDefinition> defs = CosmeticManager.get().getAllDefinitions();
        if (defs.isEmpty()) {
            ctx.getSource().method_9226(
                    () -> class_2561.method_43470("[manas_cosmetics] No cosmetics loaded. Place .json sidecars in config/manas_cosmetics/cosmetics/"),
                    false
            );
            return 0;
        }
        ctx.getSource().method_9226(
                () -> class_2561.method_43470("Loaded cosmetics (" + defs.size() + "):"),
                false
        );
        for (CosmeticDefinition def : defs) {
            ctx.getSource().method_9226(
                    () -> class_2561.method_43470("  " + def.id() + " [" + def.slot().getId() + "] " + def.displayName()),
                    false
            );
        }
        return defs.size();
    }

    /**
     * Writes sidecars, then reloads, so files just written become loaded definitions before the
     * count is taken. The registry broadcast follows the reload so clients get the new set. Unlike
     * list and reload, there is no initialized check here.
     */
    private static int executeGenerate(CommandContext<class_2168> ctx) {
        int generated = CosmeticManager.get().generateSidecars();
        CosmeticManager.get().reload();
        int loaded = CosmeticManager.get().getAllDefinitions().size();
        if (ctx.getSource().method_9211() != null) {
            ManasCosmetics.broadcastRegistryToAll(ctx.getSource().method_9211());
        }
        ctx.getSource().method_9226(
                () -> class_2561.method_43470("[manas_cosmetics] Generated " + generated + " sidecar(s). "
                        + loaded + " cosmetic(s) now loaded."),
                true
        );
        // Returns the number of sidecars written, so the result is 0 when nothing new was
        // generated even if cosmetics are loaded.
        return generated;
    }

    /**
     * Reloads cosmetics, kits and crates in that order, and reads both counts only after all three
     * have finished. Crates are reloaded but not counted in the reply. The registry broadcast is
     * skipped when there is no server. It returns the cosmetic count.
     */
    private static int executeReload(CommandContext<class_2168> ctx) {
        if (!CosmeticManager.get().isInitialized()) {
            ctx.getSource().method_9213(class_2561.method_43470("[manas_cosmetics] ERROR: Plugin not initialized. Check server logs."));
            return 0;
        }
        CosmeticManager.get().reload();
        KitManager.get().reload();
        CrateManager.get().reload();
        int count = CosmeticManager.get().getAllDefinitions().size();
        int kits = KitManager.get().all().size();
        if (ctx.getSource().method_9211() != null) {
            ManasCosmetics.broadcastRegistryToAll(ctx.getSource().method_9211());
        }
        ctx.getSource().method_9226(
                () -> class_2561.method_43470("[manas_cosmetics] Reloaded. " + count + " cosmetic(s), " + kits + " kit(s) loaded."),
                true
        );
        return count;
    }

    /**
     * Opens the transform editor for a cosmetic. A bare id is taken to be in the
     * {@code manas_cosmetics} namespace. If no cosmetic with that id exists yet, a
     * sidecar for {@code scaffoldSlot} ({@link CosmeticSlot#AURA} or
     * {@link CosmeticSlot#WEAPON_AURA}) is created first, so {@code /edit} can bring a
     * new aura into existence.
     */
    private static int executeEdit(CommandContext<class_2168> ctx, CosmeticSlot scaffoldSlot) throws CommandSyntaxException {
        class_3222 player = ctx.getSource().method_9207();
        String raw = StringArgumentType.getString(ctx, "id").trim();
        // A bare 'frost_ring' becomes 'manas_cosmetics:frost_ring'; any text with a colon is taken
        // as a full id unchanged.
        String id = raw.contains(":") ? raw : "manas_cosmetics:" + raw;
        String kind = scaffoldSlot == CosmeticSlot.WEAPON_AURA ? "weapon aura" : "aura";

        if (!CosmeticManager.get().exists(id)) {
            String shortId = id.substring(id.indexOf(':') + 1);
            // Only the manas_cosmetics namespace can be scaffolded, and only when the part after
            // the first colon matches [a-z0-9_]+. 'other:foo' is rejected, and so is 'My Aura',
            // since the greedy argument lets the space through to here.
            if (!id.startsWith("manas_cosmetics:") || !shortId.matches("[a-z0-9_]+")) {
                ctx.getSource().method_9213(class_2561.method_43470(
                        "Unknown cosmetic id: " + id + " (new " + kind + " names must be lowercase letters, digits and underscores)"));
                return 0;
            }
            // The display name is derived from the short id, so 'frost_ring' becomes 'Frost Ring'
            // in the new sidecar. A false result is followed by the manager's lastSidecarError
            // text when it has one.
            if (!CosmeticManager.get().createAuraSidecar(shortId, toDisplayName(shortId), scaffoldSlot)) {
                // Give the specific reason the scaffold failed instead of a generic failure.
                String why = CosmeticManager.get().lastSidecarError();
                ctx.getSource().method_9213(class_2561.method_43470("Could not create " + kind + " '" + shortId
                        + "': " + (why != null ? why : "unknown; check server logs")));
                return 0;
            }
            // Reload comes before the broadcast, so the registry sent to clients already holds the
            // new id before the editor payload for that id is sent below.
            CosmeticManager.get().reload();
            ManasCosmetics.broadcastRegistryToAll(ctx.getSource().method_9211());
            ctx.getSource().method_9226(
                    () -> class_2561.method_43470("[manas_cosmetics] Created new " + kind + ": " + id), true);
        }
        // The editor opens for existing and newly created ids alike, always with the namespaced
        // form of the id.
        NetworkManager.sendToPlayer(player, new EditTransformPayloads.OpenEditorS2CPayload(id));
        ctx.getSource().method_9226(
                () -> class_2561.method_43470("[manas_cosmetics] Opening editor for: " + id), false);
        return 1;
    }

    /**
     * Opens the owner's personal editor for a cosmetic they own (or any cosmetic while the
     * global unlock is on). Auras and weapon auras are excluded, since they use their own
     * style settings.
     */
    private static int executeEditMine(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        // Ownership counts as either the id being unlocked in the player's data or the global
        // unlock rule being on. Ownership is tested before the slot, so an unowned aura gets the
        // ownership message rather than the aura one.
        class_3222 player = ctx.getSource().method_9207();
        String raw = StringArgumentType.getString(ctx, "id").trim();
        String id = raw.contains(":") ? raw : "manas_cosmetics:" + raw;
        CosmeticDefinition def = CosmeticManager.get().getDefinition(id).orElse(null);
        if (def == null) {
            ctx.getSource().method_9213(class_2561.method_43470("Unknown cosmetic id: " + id));
            return 0;
        }
        boolean owned = PlayerCosmeticData.of(player).isUnlocked(id)
                || ManasGameRules.isUnlockAll(player.method_5682());
        if (!owned) {
            ctx.getSource().method_9213(class_2561.method_43470("You don't own that cosmetic, so you can't personalise it."));
            return 0;
        }
        if (def.slot() == CosmeticSlot.AURA || def.slot() == CosmeticSlot.WEAPON_AURA) {
            ctx.getSource().method_9213(class_2561.method_43470(
                    "Auras can't be personalised with this editor (they use their own style settings)."));
            return 0;
        }
        NetworkManager.sendToPlayer(player, new EditTransformPayloads.OpenPersonalEditorS2CPayload(id));
        ctx.getSource().method_9226(
                () -> class_2561.method_43470("[manas_cosmetics] Opening your personal editor for: " + id), false);
        return 1;
    }

    /** Generates a readable display name from a snake_case cosmetic id: "stellar_weapon" -> "Stellar Weapon". */
    public static String toDisplayName(String name) {
        // Worked example: '__frost__ring' splits into ['', '', 'frost', '', 'ring']; the empty
        // parts are skipped, giving 'Frost Ring'. Only the first letter of each part is raised, so
        // 'xRay' becomes 'XRay'. Empty input, or input made only of underscores, leaves sb empty,
        // and the original name is returned unchanged.
        StringBuilder sb = new StringBuilder();
        for (String part : name.split("_")) {
            if (part.isEmpty()) continue;
            if (!sb.isEmpty()) sb.append(' ');
            sb.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return sb.isEmpty() ? name : sb.toString();
    }

    /**
     * Refuses lists and 'all' before any lookup, then uses the same bare-id-to-manas_cosmetics
     * rule as edit. Without the withmodel literal, only the config is targeted.
     */
    private static int executeDelete(CommandContext<class_2168> ctx, boolean withModel) {
        String raw = StringArgumentType.getString(ctx, "id").trim();
        if (raw.contains(",") || raw.equalsIgnoreCase("all")) {
            ctx.getSource().method_9213(class_2561.method_43470("/delete removes a single cosmetic. Run it once per id (no lists or 'all')."));
            return 0;
        }
        String id = raw.contains(":") ? raw : "manas_cosmetics:" + raw;
        if (!CosmeticManager.get().exists(id)) {
            ctx.getSource().method_9213(class_2561.method_43470("Unknown cosmetic id: " + id));
            return 0;
        }
        // The display name is captured before deleteCosmetic runs, so the success message can
        // still name the cosmetic.
        String displayName = CosmeticManager.get().getDefinition(id)
                .map(CosmeticDefinition::displayName).orElse(id);

        CosmeticManager.DeleteResult result = CosmeticManager.get().deleteCosmetic(id, withModel);
        // Success depends only on configDeleted. Model outcomes only extend the message, and the
        // registry is rebroadcast only when the config was removed.
        if (!result.configDeleted()) {
            ctx.getSource().method_9213(class_2561.method_43470(
                    "Could not delete '" + id + "'. Its config file was not found on disk."));
            return 0;
        }
        // Re-broadcast the registry so clients stop seeing the deleted id.
        if (ctx.getSource().method_9211() != null) {
            ManasCosmetics.broadcastRegistryToAll(ctx.getSource().method_9211());
        }

        StringBuilder msg = new StringBuilder("Deleted cosmetic '" + displayName + "' (" + id + ").");
        // The model outcomes are tested in order: removed, kept because another cosmetic shares
        // it, no model path at all, and otherwise the file was already missing.
        if (withModel) {
            if (result.modelDeleted()) {
                msg.append(" Removed model file ").append(result.modelPath()).append('.');
            } else if (result.modelKeptShared()) {
                msg.append(" Kept model ").append(result.modelPath()).append(", still used by another cosmetic.");
            } else if (result.modelPath() == null) {
                msg.append(" (no model file to remove).");
            } else {
                msg.append(" Model file ").append(result.modelPath()).append(" was already gone.");
            }
        }
        String out = msg.toString();
        ctx.getSource().method_9226(() -> class_2561.method_43470(out), true);
        return 1;
    }

    private static int executeWardrobe(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        if (!CosmeticManager.get().isInitialized()) {
            ctx.getSource().method_9213(class_2561.method_43470("[manas_cosmetics] ERROR: Plugin not initialized. Check server logs."));
            return 0;
        }
        class_3222 player = ctx.getSource().method_9207();
        // The sync payload is sent ahead of the open payload, so the player's current cosmetic
        // data precedes the wardrobe screen.
        CosmeticsNetworking.sendSyncToPlayer(SyncPlayerCosmeticsPayload.of(player), player);
        NetworkManager.sendToPlayer(player, new WardrobePayloads.OpenWardrobeS2CPayload());
        return 1;
    }

    // --- Kits ---

    private static int executeKitList(CommandContext<class_2168> ctx) {
        // With no kits defined, the command replies and returns 0 without looking up the caller at
        // all.
        Collection<Kit> kits = KitManager.get().all();
        if (kits.isEmpty()) {
            ctx.getSource().method_9226(() -> class_2561.method_43470("No kits defined."), false);
            return 0;
        }
        // Claim status is only shown when a player runs the command.
        class_2168 src = ctx.getSource();
        // method_44023 can give null, and the code treats that as a non-player source. Every kit
        // line then carries the 'run as a player' status, and no groups are looked up.
        class_3222 caller = src.method_44023();
        PlayerCosmeticData data = caller != null
                ? PlayerCosmeticData.of(caller) : null;
        boolean op = src.method_9259(2);
        // Resolve a non-operator's LuckPerms groups once, not once per kit.
        Set<String> callerGroups = op || caller == null ? Set.of() : LuckPermsKits.groupsOf(caller);
        src.method_9226(() -> class_2561.method_43470("Available kits (" + kits.size() + "):"), false);
        for (Kit kit : kits) {
            String status;
            // Three tiers per kit. With no player data, the status is 'run as a player'. For an
            // operator or a rank-entitled caller, it is the remaining cooldown (e.g. 'on cooldown:
            // 1m 2s'), else 'claimable again' if claimed before, else 'claimable'. For everyone
            // else, it is 'operator-only' for ungated kits or the required ranks.
            if (data == null) {
                status = "(run as a player to see status)";
            } else if (op || isEntitledByRank(callerGroups, kit)) {
                status = data.cooldownRemainingMs(kit)
                        .map(ManasCosmeticsCommand::formatCooldown)
                        .map(s -> "on cooldown: " + s)
                        .orElseGet(() -> data.hasEverClaimed(kit.id()) ? "claimable again" : "claimable");
            } else {
                status = kit.claimGroups().isEmpty()
                        ? "operator-only"
                        : "requires rank: " + String.join(", ", kit.claimGroups());
            }
            String line = "  " + kit.id() + " (" + kit.displayName() + ") [" + status + "]";
            src.method_9226(() -> class_2561.method_43470(line), false);
        }
        return kits.size();
    }

    private static int executeKitClaim(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        class_3222 player = ctx.getSource().method_9207();
        String kitId = StringArgumentType.getString(ctx, "kit_id");
        Kit kit = KitManager.get().get(kitId).orElse(null);
        if (kit == null) {
            ctx.getSource().method_9213(class_2561.method_43470("Unknown kit: " + kitId));
            return 0;
        }
        // Checks run in order: the kit must exist, mayClaim must pass (it sends its own refusal),
        // and no cooldown may remain. Only after all three pass is the kit claimed.
        if (!mayClaim(ctx.getSource(), player, kit)) {
            return 0;
        }
        PlayerCosmeticData data = PlayerCosmeticData.of(player);
        Optional<Long> remaining = data.cooldownRemainingMs(kit);
        if (remaining.isPresent()) {
            ctx.getSource().method_9213(class_2561.method_43470(
                    "Kit '" + kit.displayName() + "' is on cooldown. Try again in "
                            + formatCooldown(remaining.get()) + "."));
            return 0;
        }
        data.claim(kit);
        // Persisting directly after claim means the claim is written out before the unlocked set
        // is pushed to the client.
        PlayerCosmeticData.persist(player);
        // Push the freshly unlocked cosmetics so the wardrobe reflects the claim.
        ManasCosmetics.sendUnlockedToPlayer(player);
        // The reported count is the kit's full cosmetic list, not the number that were newly
        // unlocked by this claim.
        ctx.getSource().method_9226(
                () -> class_2561.method_43470("Claimed kit '" + kit.displayName() + "' ("
                        + kit.cosmeticIds().size() + " cosmetic(s) unlocked)."),
                false
        );
        return 1;
    }

    /**
     * Gates {@code /manas_cosmetics kit claim}. Operators may claim anything. Otherwise a
     * non-operator may claim only a rank-gated kit whose group set includes a group the
     * claimer holds (verified via LuckPerms); an ungated kit stays operator-only.
     */
    private static boolean mayClaim(class_2168 src, class_3222 player, Kit kit) {
        // The checks short-circuit in order: operator, ungated kit, then rank. An ungated kit is
        // refused before LuckPerms is consulted.
        if (src.method_9259(2)) {
            return true; // operators may claim anything
        }
        List<String> groups = kit.claimGroups();
        if (groups.isEmpty()) {
            src.method_9213(class_2561.method_43470(
                    "Kit '" + kit.displayName() + "' can only be granted by an operator."));
            return false;
        }
        if (isEntitledByRank(player, kit)) {
            return true;
        }
        // The refusal text depends on LuckPermsKits.available(): without it, the player is told to
        // ask an operator; with it, the required ranks are listed.
        if (!LuckPermsKits.available()) {
            src.method_9213(class_2561.method_43470("Kit '" + kit.displayName()
                    + "' is restricted to rank(s): " + String.join(", ", groups)
                    + ". Checking ranks needs a permissions plugin (LuckPerms); ask an operator."));
        } else {
            src.method_9213(class_2561.method_43470("You don't have the rank required to claim '"
                    + kit.displayName() + "'. Requires: " + String.join(", ", groups) + "."));
        }
        return false;
    }

    /** {@code true} when LuckPerms reports the player belongs to any of the kit's claim groups. */
    private static boolean isEntitledByRank(class_3222 player, Kit kit) {
        // This overload fetches the player's groups from LuckPermsKits and delegates to the
        // set-based check, returning early for ungated kits.
        if (kit.claimGroups().isEmpty()) return false; // no groups => never eligible (ungated stays op-only)
        return isEntitledByRank(LuckPermsKits.groupsOf(player), kit);
    }

    /**
     * {@code true} when any of {@code playerGroups} matches one of the kit's claim groups (an
     * empty set is never entitled; ungated kits stay operator-only).
     */
    private static boolean isEntitledByRank(Set<String> playerGroups, Kit kit) {
        // Each claim group is lowercased before the lookup, so playerGroups must hold lowercase
        // names to match. A kit group 'VIP' matches a player group 'vip', but a set holding 'VIP'
        // matches nothing.
        if (kit.claimGroups().isEmpty() || playerGroups.isEmpty()) return false;
        for (String g : kit.claimGroups()) {
            if (playerGroups.contains(g.toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }

    private static int executeKitGrant(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        CosmeticTarget target = CosmeticTarget.resolve(ctx);
        String kitId = StringArgumentType.getString(ctx, "kit_id");
        Kit kit = KitManager.get().get(kitId).orElse(null);
        if (kit == null) {
            ctx.getSource().method_9213(class_2561.method_43470("Unknown kit: " + kitId));
            return 0;
        }
        class_2168 src = ctx.getSource();
        // Unlike claim, grant skips mayClaim and the cooldown check and calls data.claim directly.
        // The TRUE result only satisfies apply's signature and is ignored by the callback.
        target.apply(
                data -> { data.claim(kit); return Boolean.TRUE; },
                /*alsoEquipped=*/ false,
                (ignored, stored) -> {
                    if (!stored) {
                        target.reportWriteFailure(src, "kit '" + kit.displayName() + "'");
                        return;
                    }
                    src.method_9226(() -> class_2561.method_43470(
                            "Granted kit '" + kit.displayName() + "' to " + target.describe() + "."), true);
                });
        return 1;
    }

    private static int executeKitResetOne(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        CosmeticTarget target = CosmeticTarget.resolve(ctx);
        String kitId = StringArgumentType.getString(ctx, "kit_id");
        class_2168 src = ctx.getSource();
        // The kit id is passed to resetKitCooldown as typed, without being looked up in KitManager
        // first.
        target.apply(
                data -> { data.resetKitCooldown(kitId); return Boolean.TRUE; },
                /*alsoEquipped=*/ false,
                (ignored, stored) -> {
                    if (!stored) {
                        target.reportWriteFailure(src, "the cooldown reset for kit '" + kitId + "'");
                        return;
                    }
                    src.method_9226(() -> class_2561.method_43470(
                            "Reset cooldown for kit '" + kitId + "' on " + target.describe() + "."), true);
                });
        return 1;
    }

    private static int executeKitResetAll(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        CosmeticTarget target = CosmeticTarget.resolve(ctx);
        class_2168 src = ctx.getSource();
        // Resolve the kit ids up front so the mutation closure only touches plain data.
        List<String> kitIds = KitManager.get().all().stream().map(Kit::id).toList();
        // With no kits defined the loop does nothing, yet the write still goes through apply and
        // the success message is sent.
        target.apply(
                data -> {
                    for (String kitId : kitIds) {
                        data.resetKitCooldown(kitId);
                    }
                    return Boolean.TRUE;
                },
                /*alsoEquipped=*/ false,
                (ignored, stored) -> {
                    if (!stored) {
                        target.reportWriteFailure(src, "the kit cooldown reset");
                        return;
                    }
                    src.method_9226(() -> class_2561.method_43470(
                            "Reset every kit cooldown for " + target.describe() + "."), true);
                });
        return 1;
    }

    // --- Crates ---

    private static int executeCrateList(CommandContext<class_2168> ctx) {
        // Returns the number of crates, or 0 with a notice when none exist.
        Collection<Crate> crates = CrateManager.get().all();
        if (crates.isEmpty()) {
            ctx.getSource().method_9226(() -> class_2561.method_43470("No crates defined."), false);
            return 0;
        }
        ctx.getSource().method_9226(() -> class_2561.method_43470("Crates (" + crates.size() + "):"), false);
        for (Crate crate : crates) {
            // The size shown is the resolved pool, the same list crate info prints, rather than a
            // raw count from the crate's own fields.
            int poolSize = CrateManager.get().resolvePool(crate).size();
            String line = "  " + crate.id() + " (" + crate.displayName() + ") [" + poolSize + " cosmetic(s)]";
            ctx.getSource().method_9226(() -> class_2561.method_43470(line), false);
        }
        return crates.size();
    }

    private static int executeCrateInfo(CommandContext<class_2168> ctx) {
        String crateId = StringArgumentType.getString(ctx, "crate_id");
        Crate crate = CrateManager.get().get(crateId).orElse(null);
        if (crate == null) {
            ctx.getSource().method_9213(class_2561.method_43470("Unknown crate: " + crateId));
            return 0;
        }
        List<String> pool = CrateManager.get().resolvePool(crate);
        // The odds are equal by construction: a pool of 4 shows '(25.00% each)'. For an empty
        // pool, the odds and 'guaranteed new' suffix are left off, so the header ends at 'equal
        // odds'.
        ctx.getSource().method_9226(
                () -> class_2561.method_43470(crate.displayName() + ": " + pool.size() + " cosmetic(s), equal odds"
                                + (pool.isEmpty() ? "" : " (" + oddsPercent(pool.size()) + " each), guaranteed new each open:"))
                        .method_27692(class_124.field_1065),
                false);
        for (String id : pool) {
            String displayName = CosmeticManager.get().getDefinition(id)
                    .map(CosmeticDefinition::displayName).orElse(id);
            ctx.getSource().method_9226(
                    () -> class_2561.method_43470("  " + displayName).method_27692(class_124.field_1080), false);
        }
        return pool.size();
    }

    /** Per-cosmetic chance string for a pool of {@code size} equally weighted items, e.g. "20.00%" / "33.33%". */
    private static String oddsPercent(int size) {
        // Guards size 0 or below from dividing. 100.0/6 formats as '16.67%', and Locale.ROOT keeps
        // the decimal mark a dot whatever the server locale.
        if (size <= 0) return "0%";
        return String.format(Locale.ROOT, "%.2f%%", 100.0 / size);
    }

    private static int executeCrateGiveKey(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        // requireOnline returns null when the target cannot be used as an online player, and the
        // command then ends with 0 before any crate lookup.
        class_3222 target = CosmeticTarget.resolve(ctx).requireOnline(ctx.getSource(), "give crate keys");
        if (target == null) return 0;
        String crateId = StringArgumentType.getString(ctx, "crate_id");
        int amount = IntegerArgumentType.getInteger(ctx, "amount");
        if (CrateManager.get().get(crateId).isEmpty()) {
            ctx.getSource().method_9213(class_2561.method_43470("Unknown crate: " + crateId));
            return 0;
        }
        // A single stack carries the whole amount, which the argument keeps between 1 and 64. The
        // same leftover handling as giveitem applies.
        class_1799 stack = ItemCrateKey.create(crateId, amount);
        boolean placed = target.method_31548().method_7394(stack);
        if (!placed || !stack.method_7960()) {
            target.method_7328(stack, false);
        }
        ctx.getSource().method_9226(() -> class_2561.method_43470(
                "Gave " + amount + " " + crateId + " key(s) to " + target.method_5477().getString() + "."), true);
        // Returns the requested amount whether the keys were placed or passed to method_7328.
        return amount;
    }

    private static int executeCrateOpen(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        class_3222 target = CosmeticTarget.resolve(ctx).requireOnline(ctx.getSource(), "open a crate");
        if (target == null) return 0;
        String crateId = StringArgumentType.getString(ctx, "crate_id");
        // openFor decides the outcome, and this method only turns its status into a message.
        // Statuses without a case produce no message.
        CrateService.Result result = CrateService.openFor(target, crateId);
        switch (result.status()) {
            case OPENED -> ctx.getSource().method_9226(() -> class_2561.method_43470(
                    target.method_5477().getString() + " opened " + crateId + " → " + result.displayName()), true);
            case ALREADY_COMPLETE -> ctx.getSource().method_9213(class_2561.method_43470(
                    target.method_5477().getString() + " already owns every cosmetic in '" + crateId + "'."));
            case UNKNOWN_CRATE -> ctx.getSource().method_9213(class_2561.method_43470("Unknown crate: " + crateId));
            default -> { }
        }
        // Returns 1 only when the status is OPENED; every other status, including
        // ALREADY_COMPLETE, gives 0.
        return result.status() == CrateService.Status.OPENED ? 1 : 0;
    }

    // --- Crate builder ---

    private static boolean validId(CommandContext<class_2168> ctx, String id) {
        // matches needs the whole string to fit, and + needs at least one character. 'gold_crate'
        // passes, while 'Gold', 'gold-crate' and 'a:b' fail.
        if (!id.matches("[a-z0-9_]+")) {
            ctx.getSource().method_9213(class_2561.method_43470(
                    "Invalid id '" + id + "'. Use lowercase letters, digits and underscores only."));
            return false;
        }
        return true;
    }

    private static int executeCrateCreate(CommandContext<class_2168> ctx) {
        String id = StringArgumentType.getString(ctx, "crate_id");
        if (!validId(ctx, id)) return 0;
        String name = StringArgumentType.getString(ctx, "name").trim();
        // A false result from createCrate is reported as 'already exists'. The name was trimmed
        // above, so leading and trailing spaces from the greedy argument are not stored.
        if (!CrateManager.get().createCrate(id, name)) {
            ctx.getSource().method_9213(class_2561.method_43470("Crate '" + id + "' already exists."));
            return 0;
        }
        ctx.getSource().method_9226(() -> class_2561.method_43470(
                "Created crate '" + id + "'. Add slots with /manas_cosmetics crate addslot " + id + " <slot>."), true);
        return 1;
    }

    /**
     * Hands the server straight to broadcastStoreInfoToAll. Callers use it after a crate or kit is
     * deleted and after slot, pool or kit-item edits that changed something.
     */
    private static void syncStoreInfo(CommandContext<class_2168> ctx) {
        ManasCosmetics.broadcastStoreInfoToAll(ctx.getSource().method_9211());
    }

    private static int executeCrateDelete(CommandContext<class_2168> ctx) {
        String id = StringArgumentType.getString(ctx, "crate_id");
        if (!CrateManager.get().deleteCrate(id)) {
            ctx.getSource().method_9213(class_2561.method_43470("No crate '" + id + "' to delete."));
            return 0;
        }
        syncStoreInfo(ctx);
        ctx.getSource().method_9226(() -> class_2561.method_43470("Deleted crate '" + id + "'."), true);
        return 1;
    }

    private static int executeCrateSlot(CommandContext<class_2168> ctx, boolean add) {
        String id = StringArgumentType.getString(ctx, "crate_id");
        String slotId = StringArgumentType.getString(ctx, "slot");
        // The slot word is looked up as typed, without the lowercasing parseIds applies, so a
        // capitalised slot name is reported as unknown here.
        CosmeticSlot slot = CosmeticSlot.fromId(slotId).orElse(null);
        if (slot == null) {
            ctx.getSource().method_9213(class_2561.method_43470("Unknown slot: " + slotId));
            return 0;
        }
        // A false result merges two cases, an unknown crate and a slot already present or absent,
        // into one message.
        boolean changed = add ? CrateManager.get().addSlot(id, slot) : CrateManager.get().removeSlot(id, slot);
        if (!changed) {
            ctx.getSource().method_9213(class_2561.method_43470("No change (unknown crate '" + id + "' or slot already "
                    + (add ? "present" : "absent") + ")."));
            return 0;
        }
        syncStoreInfo(ctx);
        // The pool is re-resolved after the change so the message shows its new size. It falls
        // back to 0 if the crate can no longer be found.
        int pool = CrateManager.get().get(id).map(c -> CrateManager.get().resolvePool(c).size()).orElse(0);
        ctx.getSource().method_9226(() -> class_2561.method_43470(
                (add ? "Added slot '" : "Removed slot '") + slotId + "' " + (add ? "to" : "from")
                        + " crate '" + id + "' (pool now " + pool + ")."), true);
        return 1;
    }

    private static int executeCratePoolItem(CommandContext<class_2168> ctx, boolean add) {
        String id = StringArgumentType.getString(ctx, "crate_id");
        List<String> ids = parseIds(StringArgumentType.getString(ctx, "ids"), ctx.getSource());
        if (ids.isEmpty()) return 0;
        // n counts only calls that return true; ids for which addPoolItem or removePoolItem
        // returns false are left out of the reported number.
        int n = 0;
        for (String cid : ids) {
            boolean ok = add ? CrateManager.get().addPoolItem(id, cid) : CrateManager.get().removePoolItem(id, cid);
            if (ok) n++;
        }
        final int count = n;
        // Store info is rebroadcast only when at least one item changed, but the summary is sent
        // even when the count is 0.
        if (n > 0) syncStoreInfo(ctx);
        ctx.getSource().method_9226(() -> class_2561.method_43470(
                (add ? "Added " : "Removed ") + count + " explicit pool item(s) "
                        + (add ? "to" : "from") + " crate '" + id + "'."), true);
        return n;
    }

    private static int executeCrateReserve(CommandContext<class_2168> ctx, boolean reserve) {
        List<String> ids = parseIds(StringArgumentType.getString(ctx, "ids"), ctx.getSource());
        if (ids.isEmpty()) return 0;
        int n = 0;
        for (String cid : ids) {
            // Reservation applies by cosmetic id alone, with no crate involved, and this path
            // sends no store-info rebroadcast.
            boolean ok = reserve ? CrateManager.get().reserve(cid) : CrateManager.get().unreserve(cid);
            if (ok) n++;
        }
        final int count = n;
        ctx.getSource().method_9226(() -> class_2561.method_43470(
                (reserve ? "Reserved " : "Unreserved ") + count + " cosmetic(s) "
                        + (reserve ? "(removed from crates/single sales)." : "(now sellable again).")), true);
        return n;
    }

    /**
     * Opens the crate builder GUI. A new crate id creates a crate (empty pool) and opens it.
     */
    private static int executeCrateEdit(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        // A missing crate is created before the builder opens. Its name comes from toDisplayName,
        // so 'gold_crate' becomes 'Gold Crate'.
        class_3222 player = ctx.getSource().method_9207();
        String id = StringArgumentType.getString(ctx, "crate_id");
        if (!validId(ctx, id)) return 0;

        Crate crate = CrateManager.get().get(id).orElse(null);
        // The crate is read again after createCrate, and a crate still missing at that point is
        // reported as a failure instead of opening the builder.
        if (crate == null) {
            CrateManager.get().createCrate(id, toDisplayName(id));
            crate = CrateManager.get().get(id).orElse(null);
            if (crate == null) {
                ctx.getSource().method_9213(class_2561.method_43470("Could not create crate '" + id + "'."));
                return 0;
            }
        }
        List<String> pool = CrateManager.get().resolvePool(crate);
        // The resolved pool is copied into a new ArrayList before being placed in the payload.
        CrateBuilderPayloads.OpenCrateBuilderS2CPayload payload = new CrateBuilderPayloads.OpenCrateBuilderS2CPayload(
                crate.id(), crate.displayName(), new ArrayList<>(pool));
        NetworkManager.sendToPlayer(player, payload);
        ctx.getSource().method_9226(
                () -> class_2561.method_43470("Opening crate builder for '" + id + "'."), false);
        return 1;
    }

    // --- Kit builder ---

    private static int executeKitCreate(CommandContext<class_2168> ctx) {
        String id = StringArgumentType.getString(ctx, "kit_id");
        if (!validId(ctx, id)) return 0;
        String name = StringArgumentType.getString(ctx, "name").trim();
        // As with crates, a false result is read as 'already exists', and the kit starts with no
        // cosmetics until additem or the builder adds some.
        if (!KitManager.get().createKit(id, name)) {
            ctx.getSource().method_9213(class_2561.method_43470("Kit '" + id + "' already exists."));
            return 0;
        }
        ctx.getSource().method_9226(() -> class_2561.method_43470(
                "Created kit '" + id + "'. Add cosmetics with /manas_cosmetics kit additem " + id + " <ids>."), true);
        return 1;
    }

    private static int executeKitDelete(CommandContext<class_2168> ctx) {
        String id = StringArgumentType.getString(ctx, "kit_id");
        if (!KitManager.get().deleteKit(id)) {
            ctx.getSource().method_9213(class_2561.method_43470("No kit '" + id + "' to delete."));
            return 0;
        }
        syncStoreInfo(ctx);
        ctx.getSource().method_9226(() -> class_2561.method_43470("Deleted kit '" + id + "'."), true);
        return 1;
    }

    private static int executeKitAddItem(CommandContext<class_2168> ctx) {
        return kitItemEdit(ctx, true);
    }

    private static int executeKitRemoveItem(CommandContext<class_2168> ctx) {
        return kitItemEdit(ctx, false);
    }

    /**
     * Shared by additem and removeitem. It counts only calls that return true, rebroadcasts store
     * info only when that count is above 0, and returns the count.
     */
    private static int kitItemEdit(CommandContext<class_2168> ctx, boolean add) {
        String id = StringArgumentType.getString(ctx, "kit_id");
        List<String> ids = parseIds(StringArgumentType.getString(ctx, "ids"), ctx.getSource());
        if (ids.isEmpty()) return 0;
        int n = 0;
        for (String cid : ids) {
            boolean ok = add ? KitManager.get().addKitItem(id, cid) : KitManager.get().removeKitItem(id, cid);
            if (ok) n++;
        }
        final int count = n;
        if (n > 0) syncStoreInfo(ctx);
        ctx.getSource().method_9226(() -> class_2561.method_43470(
                (add ? "Added " : "Removed ") + count + " cosmetic(s) " + (add ? "to" : "from")
                        + " kit '" + id + "'."), true);
        return n;
    }

    private static int executeKitSetCooldown(CommandContext<class_2168> ctx) {
        String id = StringArgumentType.getString(ctx, "kit_id");
        // The argument bound guarantees seconds is 0 or more, so a cooldown of 0 can be set here.
        int seconds = IntegerArgumentType.getInteger(ctx, "seconds");
        if (!KitManager.get().setKitCooldown(id, seconds)) {
            ctx.getSource().method_9213(class_2561.method_43470("No kit '" + id + "' to edit."));
            return 0;
        }
        ctx.getSource().method_9226(() -> class_2561.method_43470(
                "Kit '" + id + "' claim cooldown set to " + seconds + "s."), true);
        return 1;
    }

    /**
     * Sets which LuckPerms ranks may claim a kit, as a comma-separated list of group names.
     * {@code none} (or {@code -}) clears it so only operators can grant it.
     */
    private static int executeKitSetGroups(CommandContext<class_2168> ctx) {
        String id = StringArgumentType.getString(ctx, "kit_id");
        String raw = StringArgumentType.getString(ctx, "groups").trim();
        List<String> groups = new ArrayList<>();
        // 'none' in any case, or '-', clears the list. 'vip, mvp,,' becomes [vip, mvp], with blank
        // parts dropped and spelling kept. 'none,vip' is not the keyword, so 'none' would be
        // stored as a group name. Input of only commas also ends empty, which means operator-only.
        if (!raw.equalsIgnoreCase("none") && !raw.equals("-")) {
            for (String g : raw.split(",")) {
                String t = g.trim();
                if (!t.isEmpty()) groups.add(t);
            }
        }
        // A false result from setKitGroups is read as there being no such kit. The summary below
        // is built from the parsed list, not read back from the kit.
        if (!KitManager.get().setKitGroups(id, groups)) {
            ctx.getSource().method_9213(class_2561.method_43470("No kit '" + id + "' to edit."));
            return 0;
        }
        String summary = groups.isEmpty()
                ? "operator-only" : "claimable by rank(s): " + String.join(", ", groups);
        ctx.getSource().method_9226(() -> class_2561.method_43470("Kit '" + id + "' is now " + summary + "."), true);
        return 1;
    }

    /**
     * Opens the kit builder GUI. A new kit id creates a kit (empty) and opens it.
     */
    private static int executeKitEdit(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        class_3222 player = ctx.getSource().method_9207();
        String id = StringArgumentType.getString(ctx, "kit_id");
        if (!validId(ctx, id)) return 0;

        Kit kit = KitManager.get().get(id).orElse(null);
        if (kit == null) {
            KitManager.get().createKit(id, toDisplayName(id));
            kit = KitManager.get().get(id).orElse(null);
            if (kit == null) {
                ctx.getSource().method_9213(class_2561.method_43470("Could not create kit '" + id + "'."));
                return 0;
            }
        }
        // The group names loaded through LuckPermsKits are sent so the builder can offer them as
        // choices next to the kit's current groups.
        List<String> availableGroups = LuckPermsKits.loadedGroupNames();
        // Ids and groups are copied into new lists, and the cooldown Duration is sent as whole
        // seconds cast to int.
        KitBuilderPayloads.OpenKitBuilderS2CPayload payload = new KitBuilderPayloads.OpenKitBuilderS2CPayload(
                kit.id(), kit.displayName(), new ArrayList<>(kit.cosmeticIds()),
                new ArrayList<>(kit.claimGroups()), availableGroups,
                (int) kit.cooldown().getSeconds());
        NetworkManager.sendToPlayer(player, payload);
        ctx.getSource().method_9226(
                () -> class_2561.method_43470("Opening kit builder for '" + id + "'."), false);
        return 1;
    }

    private static String formatCooldown(long ms) {
        // Rounds up to whole seconds with a floor of 1, so 0 ms and 1 ms both show '1s'. 61,500 ms
        // gives (61,500 + 999) / 1000 = 62 s, shown as '1m 2s'. Each larger unit drops the
        // smallest one: 3,600 s shows '1h 0m'.
        long secs = Math.max(1L, (ms + 999L) / 1000L);
        if (secs < 60L) {
            return secs + "s";
        }
        long mins = secs / 60L;
        long remSecs = secs % 60L;
        if (mins < 60L) {
            return mins + "m " + remSecs + "s";
        }
        // Worked example: 90,061,000 ms is 90,061 s, which is 1,501 min rem 1 s, then 25 h rem 1
        // min. Since 25 is not below 24, the result is '1d 1h'.
        long hrs = mins / 60L;
        long remMins = mins % 60L;
        if (hrs < 24L) {
            return hrs + "h " + remMins + "m";
        }
        long days = hrs / 24L;
        long remHrs = hrs % 24L;
        return days + "d " + remHrs + "h";
    }

}
