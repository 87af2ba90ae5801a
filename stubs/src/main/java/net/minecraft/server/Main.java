// Stand-in for the dedicated server: loads the mods, turns typed lines into player actions and events, prints what players see.
package net.minecraft.server;

import com.banerokid.regionguard.RegionGuardMod;
import com.banerokid.regionguard.region.CuboidRegion;
import com.banerokid.regionguard.region.RegionManager;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import io.github.lightman314.lightmanscurrency.api.money.bank.BankAPI;
import io.github.lightman314.lightmanscurrency.api.money.bank.BankAccount;
import io.github.lightman314.lightmanscurrency.api.money.value.builtin.CoinValue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Lines read from standard input:
 * <pre>
 * join &lt;player&gt; [op]             leave &lt;player&gt;
 * account &lt;name&gt;                  money &lt;account|player&gt; &lt;copper&gt;    balance &lt;account|player&gt;
 * region &lt;id&gt; x1 y1 z1 x2 y2 z2 [owner...]
 * sign &lt;player&gt; x y z [l1|l2|l3|l4]    click &lt;player&gt; x y z    break &lt;player&gt; x y z
 * chat &lt;player&gt; &lt;text&gt;           cmd &lt;player|console&gt; &lt;command&gt;
 * tick &lt;n&gt;                         stop
 * </pre>
 */
public class Main {
    private final MinecraftServer server;
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public Main(Path serverDirectory) throws Exception {
        server = new MinecraftServer(serverDirectory);
    }

    public static void main(String[] args) throws Exception {
        loadMods(args);
        Main main = new Main(Path.of("").toAbsolutePath());
        main.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && main.handle(line)) {
            // one line at a time
        }
        main.stop();
    }

    /** Constructs each mod class with its own mod event bus, as the loader does. */
    public static void loadMods(String... classNames) throws ReflectiveOperationException {
        for (String className : classNames) {
            IEventBus modEventBus = BusBuilder.builder().build();
            // Each class is built by name with a fresh mod bus; NeoForge's loader instead finds
            // mods by their @Mod annotation.
            Class.forName(className).getConstructor(IEventBus.class).newInstance(modEventBus);
        }
    }

    public MinecraftServer getServer() {
        return server;
    }

    /** Registers the commands, loads the chunks that hold signs and reports the server started. */
    public void start() {
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
        ServerLevel level = server.overworld();
        Set<List<Integer>> chunks = new HashSet<>();
        // Chunk load events go out only for chunks that hold a block entity, while a real server
        // also loads the chunks around spawn.
        for (BlockPos pos : level.getBlockEntities().keySet()) {
            int x = pos.getX() >> 4;
            int z = pos.getZ() >> 4;
            if (chunks.add(List.of(x, z))) {
                NeoForge.EVENT_BUS.post(new ChunkEvent.Load(new ChunkAccess(new ChunkPos(x, z)), level));
            }
        }
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
    }

    public void stop() throws Exception {
        // Only saves; a real server also posts ServerStoppingEvent and ServerStoppedEvent before
        // it exits.
        server.save();
    }

    /** Runs one typed line; returns false for stop. */
    public boolean handle(String line) {
        String[] w = line.trim().split("\\s+");
        if (w[0].isEmpty() || w[0].startsWith("#")) return true;
        try {
            switch (w[0]) {
                case "join" -> join(w[1], w.length > 2 && w[2].equals("op"));
                case "leave" -> {
                    // No logged-out event is posted, though NeoForge posts
                    // PlayerEvent.PlayerLoggedOutEvent when a player leaves.
                    server.getPlayerList().remove(uuid(w[1]));
                    System.out.println("[server] " + w[1] + " left the game");
                }
                case "account" -> {
                    if (BankAPI.getApi().getAccount(w[1]) == null) BankAPI.getApi().createAccount(w[1], null);
                }
                case "money" -> account(w[1]).depositMoney(CoinValue.fromNumber(CoinValue.MAIN_CHAIN, Long.parseLong(w[2])));
                case "balance" -> System.out.println("[balance] " + w[1] + ": " + account(w[1]).getBalance());
                case "region" -> region(w);
                case "sign" -> sign(player(w[1]), pos(w, 2), rest(line, 5));
                case "click" -> NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player(w[1]), InteractionHand.MAIN_HAND, pos(w, 2)));
                case "break" -> breakBlock(player(w[1]), pos(w, 2));
                case "chat" -> chat(player(w[1]), rest(line, 2));
                case "cmd" -> command(w[1], rest(line, 2));
                case "tick" -> tick(Integer.parseInt(w[1]));
                case "stop" -> {
                    return false;
                }
                default -> System.out.println("[server] unknown line: " + line);
            }
        } catch (Exception e) {
            System.out.println("[server] cannot run '" + line + "': " + e);
        }
        return true;
    }

    private void join(String name, boolean op) {
        GameProfile profile = new GameProfile(uuid(name), name);
        // Opped players get permission level 2 here; a dedicated server gives ops the level set by
        // op-permission-level, 4 by default.
        ServerPlayer player = new ServerPlayer(server, profile, op ? 2 : 0);
        server.getProfileCache().add(profile);
        server.getPlayerList().add(player);
        if (BankAPI.getApi().getPlayerAccount(profile.getId()) == null) {
            BankAPI.getApi().createAccount(name + "'s Bank Account", profile.getId());
        }
        System.out.println("[server] " + name + " joined the game");
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    private void region(String[] w) {
        RegionManager manager = RegionGuardMod.instance.regionStorage().getOrCreateManager(server.overworld());
        Set<UUID> owners = new HashSet<>();
        Arrays.stream(w, 8, w.length).forEach(owner -> owners.add(uuid(owner)));
        // A region defined later lies above the earlier ones.
        manager.addRegion(new CuboidRegion(w[1], pos(w, 2), pos(w, 5), manager.regions().size(), owners));
    }

    private void sign(ServerPlayer player, BlockPos pos, String text) {
        ServerLevel level = server.overworld();
        SignBlockEntity sign = new SignBlockEntity(pos, MinecraftServer.SIGN);
        level.setBlockEntity(sign);
        if (NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(level, pos, MinecraftServer.SIGN, player)).isCanceled()) {
            level.removeBlockEntity(pos);
            System.out.println("[server] placing the sign was cancelled");
            return;
        }
        sign.updateText(t -> MinecraftServer.writeLines(t, text.split("\\|", -1)), true);
    }

    private void breakBlock(ServerPlayer player, BlockPos pos) {
        ServerLevel level = server.overworld();
        BlockEntity be = level.getBlockEntity(pos);
        // With no block entity the event carries a null state; Minecraft always passes the state
        // of the block being broken.
        if (NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, be != null ? be.getBlockState() : null, player)).isCanceled()) {
            System.out.println("[server] breaking the block was cancelled");
        } else {
            level.removeBlockEntity(pos);
            System.out.println("[server] block broken");
        }
    }

    private void chat(ServerPlayer player, String text) {
        // Chat that is not cancelled is printed once to standard output instead of being sent to
        // every player.
        if (!NeoForge.EVENT_BUS.post(new ServerChatEvent(player, text)).isCanceled()) {
            System.out.println("<" + player.getName().getString() + "> " + text);
        }
    }

    private void command(String who, String command) {
        ServerPlayer player = who.equals("console") ? null : player(who);
        CommandSourceStack source = new CommandSourceStack(server, player,
                player == null ? 4 : player.hasPermissions(2) ? 2 : 0);
        try {
            dispatcher.execute(command.startsWith("/") ? command.substring(1) : command, source);
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getMessage()));
        }
    }

    private void tick(int n) {
        ServerLevel level = server.overworld();
        for (int i = 0; i < n; i++) {
            // Only Post events are posted; NeoForge also posts LevelTickEvent.Pre and
            // ServerTickEvent.Pre before each tick.
            level.tick();
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(level));
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Post());
        }
    }

    private ServerPlayer player(String name) {
        ServerPlayer player = server.getPlayerList().getPlayer(uuid(name));
        if (player == null) throw new IllegalArgumentException(name + " is not online");
        return player;
    }

    /** A player's personal account, else the account of that name. */
    private static BankAccount account(String name) {
        BankAccount account = BankAPI.getApi().getPlayerAccount(uuid(name));
        if (account == null) account = BankAPI.getApi().getAccount(name);
        if (account == null) throw new IllegalArgumentException("no bank account " + name);
        return account;
    }

    /** Players have the ids an offline-mode server gives them. */
    private static UUID uuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private static BlockPos pos(String[] w, int at) {
        return new BlockPos(Integer.parseInt(w[at]), Integer.parseInt(w[at + 1]), Integer.parseInt(w[at + 2]));
    }

    /** The line after its first n words. */
    private static String rest(String line, int n) {
        String[] parts = line.trim().split("\\s+", n + 1);
        return parts.length > n ? parts[n] : "";
    }
}
