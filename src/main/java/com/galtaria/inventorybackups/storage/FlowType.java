package com.galtaria.inventorybackups.storage;

/**
 * How items moved in a flow. The id is written to the flow files, so it never
 * changes.
 */
public enum FlowType
{
    PUT(0),
    TAKE(1),
    TOSS(2),
    DEATH_DROP(3),
    PICKUP(4);

    private final int id;

    FlowType(int id)
    {
        this.id = id;
    }

    int id()
    {
        return id;
    }

    /**
     * @param id a stored id
     * @return its type; an unknown id reads as {@link #PUT}
     */
    static FlowType byId(int id)
    {
        for (FlowType type : values())
        {
            if (type.id == id)
                return type;
        }
        return PUT;
    }
}
