/*
 * Maps a measured frequency to the nearest entry of an ascending table of note frequencies. Both
 * lookups reject frequencies outside roughly 30.87 to 2094 Hz with -1, then bisect their table and
 * return the index of the closer neighbour, also storing it in lastIndex. PitchDetector stores the
 * result of findNearestNote as its noteIndex.
 */
package com.music.supertuner;

abstract public class NoteFrequencies
{
    /**
     * 75 ascending entries indexed by note; the last, 9999, lies above every accepted frequency
     * and serves as the upper bound of the search.
     */
    public static double[] equalTemperamentHz =
      {   30.8677,    32.7032,     34.6478,     36.7081,
          38.8909,    41.2035,     43.6535,     46.2493,
          48.9994,    51.9131,     55.0000,     58.2705,
          61.7354,    65.4064,     69.2957,     73.4162,
          77.7818,    82.4069,     87.3071,     92.4986,
          97.9989,   103.8262,     110.000,     116.541,
         123.4708,   130.8128,     138.5913,    146.8324,
         155.5635,   164.8138,     174.6141,    184.9972,
         195.9977,   207.6524,     220.0000,    233.0819,
         246.9417,   261.6256,     277.1826,    293.6648,
         311.1270,   329.6276,     349.0000,    370.0000,  // F#4
         392.00,     415.00,       440.00,        466.00,
         493.00,     523.00,       554.00,    587.00,
         622.00,     659.00,       698.00,    740.00,
         784.00,     831.00,       880.00,    932.00,
         988.00,    1047.00,      1109.00,   1175.00,
        1245.00,    1319.00,      1397.00,   1480.00,
        1568.00,    1661.00,      1760.00,   1864.00,
        1976.00,    2093.00,      9999.00 };

    /**
     * Also 75 entries, searched by findNearestAlternate.
     */
    public static double[] alternateHz =
      {   30.868,         0,           34.648,      36.708,
          38.891,     41.203,          43.654,      46.249,
          48.999,     51.913,          55.000,      58.270,
          61.735,     65.406,          69.296,      73.416,
          77.782,     82.407,          87.307,      92.499,
          97.999,    103.826,         110.000,     116.541,
         123.471,    130.813,         138.591,     146.832,
         155.564,    164.814,         174.614,     184.997,
         195.998,    207.652,         220.000,     233.082,
         246.942,    261.626,         277.187,     293.665,
         311.127,    329.628,         349.000,     370.000,
         392.00,     415.00,          440.00,      466.00,
         493.00,     523.00,          554.00,      587.00,
         622.00,     659.00,          698.00,      740.00,
         784.00,     831.00,          880.00,      932.00,
         988.00,    1047.00,         1109.00,     1175.00,
        1245.00,    1319.00,         1397.00,     1480.00,
        1568.00,    1661.00,         1760.00,     1864.00,
        1976.00,    2093.00,      9999.00 };

    /**
     * Holds the index most recently returned by either search.
     */
    private static int lastIndex = 0;

    public static int findNearestNote(double frequency)
    {
        int highIndex = equalTemperamentHz.length - 1;
        int lowIndex = 0;
        int testIndex;

        // Frequencies above 2094 Hz or below the first entry return -1 before any search.
        if(frequency> 2094 || frequency < 30.8677)
            return -1;

        // Bisection keeps equalTemperamentHz[lowIndex] at or below the frequency and
        // equalTemperamentHz[highIndex] above it, stopping when the two are adjacent; an exact hit
        // returns at once.
        do{
            testIndex = (lowIndex+highIndex)/2;

            if(equalTemperamentHz[testIndex] == frequency)
            {
                lastIndex = testIndex;
                return lastIndex;
            }
            else if(equalTemperamentHz[testIndex] > frequency)
                highIndex = testIndex;
            else if(equalTemperamentHz[testIndex] < frequency)
                lowIndex = testIndex;
        }while (Math.abs(highIndex - lowIndex) != 1);

        // Ties go to the lower note; e.g. 445 Hz lies between 440 at index 46 and 466 at index 47,
        // and 5 Hz beats 21 Hz, so 46 is returned.
        if(Math.abs(equalTemperamentHz[lowIndex]-frequency) <= Math.abs(equalTemperamentHz[highIndex]-frequency))
        {
            lastIndex = lowIndex;
            return lowIndex;
        }
        else
        {
            lastIndex = highIndex;
            return highIndex;
        }
    }

    /**
     * Runs the same bounded bisection and nearest-neighbour choice over alternateHz.
     */
    public static int findNearestAlternate(double frequency)
    {
        int highIndex = alternateHz.length - 1;
        int lowIndex = 0;
        int testIndex;

        // Uses the same limits as findNearestNote, the lower one being equalTemperamentHz's first
        // entry.
        if(frequency> 2094 || frequency < 30.8677)
            return -1;

        do{
            testIndex = (lowIndex+highIndex)/2;

            if(alternateHz[testIndex] == frequency)
            {
                lastIndex = testIndex;
                return lastIndex;
            }
            else if(alternateHz[testIndex] > frequency)
                highIndex = testIndex;
            else if(alternateHz[testIndex] < frequency)
                lowIndex = testIndex;
        }while (Math.abs(highIndex - lowIndex) != 1);

        if(Math.abs(alternateHz[lowIndex]-frequency) <= Math.abs(alternateHz[highIndex]-frequency))
        {
            lastIndex = lowIndex;
            return lowIndex;
        }
        else
        {
            lastIndex = highIndex;
            return highIndex;
        }
    }
}
