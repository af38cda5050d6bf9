// Stand-in for Minecraft 1.21.1's net.minecraft.Util: only what this mod and the stand-ins call.
package net.minecraft;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public final class Util {
    private Util() {
    }

    public static long getMillis() {
        return System.nanoTime() / 1_000_000L;
    }

    /** Moves newFile over target, keeping the old target as backup; puts the old file back if the move fails. */
    public static void safeReplaceFile(Path target, Path newFile, Path backup) {
        try {
            Files.deleteIfExists(backup);
            boolean hadTarget = Files.exists(target);
            if (hadTarget) move(target, backup);
            try {
                move(newFile, target);
            } catch (IOException e) {
                if (hadTarget) move(backup, target);
                throw e;
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to replace " + target + " with " + newFile, e);
        }
    }

    private static void move(Path from, Path to) throws IOException {
        try {
            Files.move(from, to, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(from, to, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Stand-in helper: "totem_of_undying" -> "Totem of Undying", the English fallback for ids. */
    public static String englishName(String path) {
        StringBuilder sb = new StringBuilder();
        for (String word : path.substring(path.lastIndexOf('/') + 1).split("_")) {
            if (word.isEmpty()) continue;
            if (!sb.isEmpty()) sb.append(' ');
            boolean small = sb.length() > 0 && (word.equals("of") || word.equals("the") || word.equals("and"));
            sb.append(small ? word : Character.toUpperCase(word.charAt(0)) + word.substring(1));
        }
        return sb.toString();
    }
}
