/*
 * Plain record of one instrument: its id, name and tuning string.
 */
package com.music.supertuner;

public class Instrument 
{
    public int id;
    public String name;
    public String tuning;
    
    public Instrument(int id, String name, String tuning)
    {
        this.id = id;
        this.name = name;
        this.tuning = tuning;
    }
}
