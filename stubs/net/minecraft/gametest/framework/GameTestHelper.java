// Stand-in for Minecraft 1.21.1's net.minecraft.gametest.framework.GameTestHelper: one running game test, its place in the level and its mock players.
package net.minecraft.gametest.framework;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;

public class GameTestHelper {
    private static int mockPlayers;
    private final ServerLevel level;
    private final BlockPos origin;
    private final int timeoutTicks;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final List<GameTestSequence> sequences = new ArrayList<>();
    private boolean succeeded;
    private int ticks;

    /** A test placed at {@code origin} that fails unless it succeeds within {@code timeoutTicks}. */
    public GameTestHelper(ServerLevel level, BlockPos origin, int timeoutTicks) {
        this.level = level;
        this.origin = origin;
        this.timeoutTicks = timeoutTicks;
    }

    public ServerLevel getLevel() {
        return level;
    }

    /** A non-operator player with a fresh name and UUID, standing at the test's origin and joined to the server. */
    public ServerPlayer makeMockServerPlayerInLevel() {
        GameProfile profile = new GameProfile(UUID.randomUUID(), "test-player-" + ++mockPlayers);
        ServerPlayer player = new ServerPlayer(level.getServer(), level, profile);
        player.setPos(origin.getX() + 0.5, origin.getY(), origin.getZ() + 0.5);
        level.getServer().getPlayerList().placeNewPlayer(player);
        players.add(player);
        return player;
    }

    public BlockPos absolutePos(BlockPos pos) {
        return new BlockPos(origin.getX() + pos.getX(), origin.getY() + pos.getY(), origin.getZ() + pos.getZ());
    }

    public void setBlock(BlockPos pos, Block block) {
        level.setBlock(absolutePos(pos), block.defaultBlockState(), 3);
    }

    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> T getBlockEntity(BlockPos pos) {
        return (T) level.getBlockEntity(absolutePos(pos));
    }

    public void assertTrue(boolean condition, String message) {
        if (!condition) {
            throw new GameTestAssertException(message);
        }
    }

    public void assertFalse(boolean condition, String message) {
        assertTrue(!condition, message);
    }

    public void fail(String message) {
        throw new GameTestAssertException(message);
    }

    public void succeed() {
        succeeded = true;
    }

    public GameTestSequence startSequence() {
        GameTestSequence sequence = new GameTestSequence(this);
        sequences.add(sequence);
        return sequence;
    }

    /** Runs one tick of the sequences: true once the test succeeded; throws when it failed or timed out. */
    public boolean tick() {
        for (GameTestSequence sequence : sequences) {
            sequence.tick();
        }
        if (!succeeded && ++ticks >= timeoutTicks) {
            String waiting = sequences.stream().map(s -> s.waiting).filter(Objects::nonNull)
                    .map(e -> ": " + e.getMessage()).findFirst().orElse("");
            throw new GameTestAssertException("Timed out after " + timeoutTicks + " ticks" + waiting);
        }
        return succeeded;
    }

    /** Removes the mock players of this test that are still online. */
    public void cleanUp() {
        PlayerList list = level.getServer().getPlayerList();
        for (ServerPlayer player : players) {
            ServerPlayer online = list.getPlayer(player.getUUID());
            if (online != null) {
                list.remove(online);
            }
        }
    }
}
