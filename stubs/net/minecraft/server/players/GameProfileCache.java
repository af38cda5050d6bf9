// Stand-in for Minecraft 1.21.1's net.minecraft.server.players.GameProfileCache: names and UUIDs of players seen, kept in usercache.txt.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

public class GameProfileCache {
    private final Path file;
    private final Map<UUID, GameProfile> profiles = new LinkedHashMap<>();

    /** Reads the lines "uuid name" of the file, if it exists. */
    public GameProfileCache(Path file) {
        this.file = file;
        try {
            if (Files.exists(file)) {
                for (String line : Files.readAllLines(file)) {
                    String[] parts = line.split(" ", 2);
                    if (parts.length == 2) {
                        UUID id = UUID.fromString(parts[0]);
                        profiles.put(id, new GameProfile(id, parts[1]));
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public synchronized void add(GameProfile profile) {
        profiles.put(profile.getId(), profile);
        try {
            Files.write(file, profiles.values().stream().map(p -> p.getId() + " " + p.getName()).toList());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public synchronized Optional<GameProfile> get(UUID id) {
        return Optional.ofNullable(profiles.get(id));
    }

    public synchronized Optional<GameProfile> get(String name) {
        // Only names already stored can be found; the real cache keeps usercache.json and can look
        // unknown names up online.
        return profiles.values().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst();
    }
}
