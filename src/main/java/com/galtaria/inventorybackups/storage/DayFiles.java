package com.galtaria.inventorybackups.storage;

import com.galtaria.inventorybackups.InventoryBackups;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/**
 * The day files of a folder: one {@code yyyy-MM-dd.log} file per UTC day.
 */
public final class DayFiles
{
    private static final long DAY = 86_400_000L;
    private static final String SUFFIX = ".log";

    private DayFiles()
    {
    }

    /**
     * @param time an instant in epoch milliseconds, any value
     * @return its UTC day
     */
    public static LocalDate day(long time)
    {
        return LocalDate.ofEpochDay(Math.floorDiv(time, DAY));
    }

    /**
     * @return the first millisecond of the day
     */
    public static long startOf(LocalDate day)
    {
        return day.toEpochDay() * DAY;
    }

    public static Path file(Path dir, LocalDate day)
    {
        return dir.resolve(day + SUFFIX);
    }

    /**
     * @param dir a folder of day files
     * @return the days with a file, oldest first; empty when the folder is missing
     */
    public static List<LocalDate> days(Path dir)
    {
        var days = new ArrayList<LocalDate>();
        if (!Files.isDirectory(dir))
            return days;

        try (Stream<Path> files = Files.list(dir))
        {
            for (Path file : files.toList())
            {
                String name = file.getFileName().toString();
                if (name.length() != 10 + SUFFIX.length() || !name.endsWith(SUFFIX))
                    continue;
                try
                {
                    days.add(LocalDate.parse(name.substring(0, 10)));
                }
                catch (DateTimeParseException ignored)
                {
                    // Not a day file
                }
            }
        }
        catch (IOException exception)
        {
            InventoryBackups.LOGGER.error("Could not list {}", dir, exception);
        }
        days.sort(null);
        return days;
    }
}
