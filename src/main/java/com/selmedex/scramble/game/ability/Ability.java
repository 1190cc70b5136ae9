/*
 * Describes one slotted power-up by its numeric id and a single-use flag, and holds a static table
 * of how long each id stays active once triggered. Two instances are equal when their ids match,
 * whatever their used flag.
 */
package com.selmedex.scramble.game.ability;

public class Ability
{

    public static final int FIRST_ITEM_ID = 2;
    public static final int LAST_ITEM_ID = 5;    
    
    /**
     * Indexed directly by ability id, so it is sized LAST_ITEM_ID + 1; entries 0 and 1 are left at
     * 0.
     */
    public static final int[] DURATIONS_MS = new int[LAST_ITEM_ID + 1];
    
    public static final int ID_BONUS_TIME = 3;
    public static final int ID_REVERSE_TICK = 4;
    public static final int ID_THE_SHOW_MUST_GO_ON = 5;
    public static final int ID_WORDS_FOR_TIME = 2;
    
    private int id;
    private boolean used = false;
    
    public Ability(int id)
    {
        this.id = id;
    }
    
    static
    {
        DURATIONS_MS[ID_THE_SHOW_MUST_GO_ON] = 3000;
        DURATIONS_MS[ID_REVERSE_TICK] = 5000;
        DURATIONS_MS[ID_BONUS_TIME] = 10000;
        DURATIONS_MS[ID_WORDS_FOR_TIME] = 10000;        
    }
    
    int getId()
    {
        return id;
    }
    
    @Override
    public boolean equals(Object o)
    {
        return o != null && o instanceof Ability && ((Ability)o).id == id;
    }
    
    public boolean isUsed()
    {
        return used;
    }
    
    public void setUsed(boolean used)
    {
        this.used = used;
    }
}
