// Stand-in for Minecraft's MinecraftServer: the world of the stand-in dedicated server, saved under its directory.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;

import io.github.lightman314.lightmanscurrency.api.money.bank.BankAPI;
import io.github.lightman314.lightmanscurrency.api.money.bank.BankAccount;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.DimensionDataStorage;

/**
 * Keeps the whole world in one Java-serialized world.dat under the server directory, read in the
 * constructor and written by save, unlike Minecraft, which stores a world as NBT and region files.
 */
public class MinecraftServer {
    public static final BlockState SIGN = new BlockState(new Block(), Set.of(BlockTags.SIGNS));
    private static final String SAVE_FILE = "world.dat";

    /** What is written on stop: saved data, signs, game time, bank accounts and known players. */
    private record WorldFile(HashMap<String, CompoundTag> data, HashMap<Long, String[]> signs, long gameTime,
                             ArrayList<BankAccount> accounts, HashMap<UUID, GameProfile> profiles)
            implements Serializable {
    }

    private final Path serverDirectory;
    private final ServerLevel overworld;
    private final PlayerList playerList = new PlayerList();
    private final GameProfileCache profileCache;
    private final HashMap<UUID, GameProfile> profiles;

    /** Loads the world saved in the directory, or starts an empty one. */
    public MinecraftServer(Path serverDirectory) throws IOException, ClassNotFoundException {
        this.serverDirectory = serverDirectory;
        WorldFile file = new WorldFile(new HashMap<>(), new HashMap<>(), 0, new ArrayList<>(), new HashMap<>());
        Path path = serverDirectory.resolve(SAVE_FILE);
        if (Files.exists(path)) {
            try (ObjectInputStream in = new ObjectInputStream(Files.newInputStream(path))) {
                file = (WorldFile) in.readObject();
            }
        }
        BankAPI.getApi().setAccounts(file.accounts());
        profiles = file.profiles();
        profileCache = new GameProfileCache(profiles);
        overworld = new ServerLevel(this, new DimensionDataStorage(file.data()), file.gameTime());
        file.signs().forEach((pos, lines) -> {
            SignBlockEntity sign = new SignBlockEntity(BlockPos.of(pos), SIGN);
            sign.updateText(text -> writeLines(text, lines), true);
            overworld.setBlockEntity(sign);
        });
    }

    public static SignText writeLines(SignText text, String[] lines) {
        for (int i = 0; i < 4; i++) text = text.setMessage(i, Component.literal(i < lines.length ? lines[i] : ""));
        return text;
    }

    public void save() throws IOException {
        HashMap<Long, String[]> signs = new HashMap<>();
        overworld.getBlockEntities().forEach((pos, be) -> {
            // Only the front text is kept, so the back of a sign is lost on save, whereas
            // Minecraft saves both sides.
            if (be instanceof SignBlockEntity sign) signs.put(pos.asLong(), signLines(sign));
        });
        WorldFile file = new WorldFile(new HashMap<>(overworld.getDataStorage().save()), signs,
                overworld.getGameTime(), new ArrayList<>(BankAPI.getApi().getAccounts()), profiles);
        try (ObjectOutputStream out = new ObjectOutputStream(Files.newOutputStream(serverDirectory.resolve(SAVE_FILE)))) {
            out.writeObject(file);
        }
    }

    public Path getServerDirectory() {
        return serverDirectory;
    }

    public ServerLevel overworld() {
        return overworld;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public GameProfileCache getProfileCache() {
        return profileCache;
    }

    /** Prints what a player or the console is sent, without formatting codes. */
    public void print(String receiver, Component message) {
        System.out.println("[" + receiver + "] " + ChatFormatting.stripFormatting(message.getString()));
    }

    public void printSign(SignBlockEntity sign) {
        BlockPos pos = sign.getBlockPos();
        System.out.println("[sign " + pos.getX() + "," + pos.getY() + "," + pos.getZ() + "] "
                + String.join(" | ", signLines(sign)));
    }

    private static String[] signLines(SignBlockEntity sign) {
        String[] lines = new String[4];
        for (int i = 0; i < 4; i++) lines[i] = sign.getFrontText().getMessage(i, false).getString();
        return lines;
    }
}
