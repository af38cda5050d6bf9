package com.galtaria.inventorybackups.storage;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/**
 * What caused an entry. The id is written to the day files and sent to the
 * clients, so it never changes.
 */
public enum Trigger
{
    JOIN(0, true, false),
    QUIT(1, true, false),
    DEATH(2, true, true),
    CHANGE(3, false, false),
    CONTAINER(4, false, false),
    EDIT(5, true, true),
    RESTORE(6, true, true),
    COMMAND(7, true, true),
    IMPORT(8, true, false);

    private final int id;
    private final boolean recordUnchanged;
    private final boolean important;

    Trigger(int id, boolean recordUnchanged, boolean important)
    {
        this.id = id;
        this.recordUnchanged = recordUnchanged;
        this.important = important;
    }

    public int id()
    {
        return id;
    }

    /**
     * @return the lowercase word of the trigger, used in translation keys and filters
     */
    public String key()
    {
        return name().toLowerCase(Locale.ROOT);
    }

    /**
     * @return whether a capture of this trigger is written even when nothing changed
     */
    public boolean recordUnchanged()
    {
        return recordUnchanged;
    }

    /**
     * @return whether retention keeps entries of this trigger longer than the others
     */
    boolean important()
    {
        return important;
    }

    /**
     * @param id a stored id
     * @return its trigger; an unknown id reads as {@link #CHANGE}
     */
    public static Trigger byId(int id)
    {
        for (Trigger trigger : values())
        {
            if (trigger.id == id)
                return trigger;
        }
        return CHANGE;
    }

    @Nullable
    public static Trigger byKey(String key)
    {
        for (Trigger trigger : values())
        {
            if (trigger.key().equals(key))
                return trigger;
        }
        return null;
    }
}
