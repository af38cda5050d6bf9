// Stand-in for FML's net.neoforged.fml.config.IConfigSpec: a config that ConfigTracker loads from a file.
package net.neoforged.fml.config;

import java.nio.file.Path;

public interface IConfigSpec {
    /** Reads the file (writing it with defaults when missing) and corrects invalid values. */
    void load(Path file);

    /** Detaches the file; values read their defaults until the next load. */
    void unload();
}
