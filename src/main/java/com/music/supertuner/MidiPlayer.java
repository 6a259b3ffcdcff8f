/*
 * Builds a one-track Standard MIDI File in memory from note indices and duration codes, writes it
 * to the app's private storage and plays it with a shared MediaPlayer. The file is assembled as a
 * hex string, header and track events kept apart, because the track length must be known before it
 * is written after the header; the string is then packed two characters per byte. Each call
 * releases the previous player, so only one sequence plays at a time.
 */
package com.music.supertuner;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class MidiPlayer
{
    /**
     * Static so a new call can release the player still holding the previous sequence.
     */
    public static MediaPlayer mPlay;
    
    public static void playTones(Context context, int[] tones, int[] duration)
    {
        String header = "";
        String hexData = "";
        String iTone = "";
        String hexLength = "";
        String velocity = "7f"; // 00 to mute
        String hexDuration = "0";
        
        // header
        header += "4d546864"; // MThd
        header += "0000000600000001" + "01e0"; // 6 bytes, format 0, 1 track, 480 ticks per quarter note
        // track 01
        header += "4d54726b";  // MTrk
        hexData += "00ff510307a120"; // set tempo
        hexData += "00ff580404020008"; // time signature
        hexData += "00C000";  // piano
        hexData += "8740";
        
        // The note-on status byte is written once; later events rely on MIDI running status and
        // carry only note number, velocity and delta time.
        hexData += "90";
        
        int i = 0;
        while (i < tones.length)
        {
            // nota
            iTone = Integer.toHexString(tones[i]+23);
            if(tones[i] != -1)
                hexData += iTone + velocity;
            else
                hexData += iTone + "00"; // mute
            
            // Codes 1 to 6 pick fixed delta-time byte strings; any other code reuses the previous
            // note's delta, or 0 before the first note.
            switch (duration[i])
            {
                // duração
                case 1: 
                    hexDuration = "8f00";
                    break;
                case 2: 
                    hexDuration = "8740";
                    break;
                case 3: 
                    hexDuration = "8360";
                    break;
                case 4: 
                    hexDuration = "8170";
                    break;
                case 5: 
                    hexDuration = "78";
                    break;
                case 6: 
                    hexDuration = "3c";
                    break;
            }
            hexData += hexDuration;
                
            // a mesma nota com velocidade zero (desliga a nota)
            hexData += iTone + "0000";
            i += 1;
        }
        hexData += "ff2f00";
        
        // track chunk length in bytes
        int size = hexData.length()/2;
        // The count covers only the track events, which is what the MIDI track length field
        // requires.
        hexLength = Integer.toHexString(size);
        
        // Left-pads the hex length to eight digits, four bytes; e.g. a 300-byte track gives 12c,
        // so five zeros are added for 0000012c.
        i = 8 - hexLength.length(); // size 4
        while(i > 0)
        {
            header += "0";
            i--;
        }
        hexData = header + hexLength + hexData;
        
        // Releases the previous player before creating a new one so it stops holding its
        // resources.
        if(mPlay!=null) mPlay.release();
        mPlay = new MediaPlayer();
        mPlay.setAudioStreamType(AudioManager.STREAM_MUSIC);

        byte[] data = new byte[hexData.length()/2];
        for (i = 0; i < hexData.length(); i += 2) 
        {
            // Packs each pair of hex digits into one byte, high digit first.
            data[i/2] = (byte) ((Character.digit(hexData.charAt(i), 16) << 4)
                                 + Character.digit(hexData.charAt(i+1), 16));
        }

        try 
        {
            String file_name = "arquivo.mid";

            // MODE_PRIVATE replaces the same file in the app's files directory on every call.
            FileOutputStream os = context.openFileOutput(file_name, Context.MODE_PRIVATE);
            os.write(data);
            os.close();
        }
        catch (FileNotFoundException e) 
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        try 
        {
            // Reads back the file just written, by its path under getFilesDir.
            mPlay.setDataSource(context, Uri.parse(context.getFilesDir() + "/arquivo.mid"));
            mPlay.prepare();
            mPlay.start();
        } 
        catch (IllegalArgumentException e) 
        {
            e.printStackTrace();

        }
        catch (SecurityException e) 
        {
            e.printStackTrace();
        }
        catch (IllegalStateException e) 
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        // Calls prepare a second time after the first attempt, and start again only when that
        // prepare succeeds.
        try 
        {
            mPlay.prepare();
            mPlay.start();
        } 
        catch (IllegalStateException e) 
        {
            e.printStackTrace();
        } 
        catch (IOException e) 
        {
            e.printStackTrace();
        }
    }
}
