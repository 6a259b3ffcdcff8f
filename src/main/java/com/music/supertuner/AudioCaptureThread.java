/*
 * Captures microphone audio on a background thread and turns it into fixed-size frames for pitch
 * analysis. run opens the recorder at 44100 Hz, or at 8000 Hz when 44100 has no valid buffer size.
 * It then loops while running is set: start recording, read a block, decimate it when the rate is
 * 8820, high-pass filter it into filtered, zero the rest and pass the frame to the listener.
 * Sample rate, frame size and signal level live in static fields of MainActivity, which this
 * thread reads and partly writes.
 */
package com.music.supertuner;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

/**
 * Reads microphone audio on its own thread, high-pass filters it, and hands the filtered frame to
 * the listener. Clearing running stops the loop and releases the recorder.
 */
class AudioCaptureThread extends Thread
{
  public interface FrameListener
  {
    void onFrame(double[] frame, int bufferSize);
  }
  public AudioRecord recorder;
  /**
   * Volatile so that a change made on another thread is seen by the loop's next check.
   */
  public volatile boolean running;
  public static boolean enabled;

  /**
   * Filter output, twice bufferSize long; the first bufferSize/2 entries hold filtered samples and
   * the next bufferSize/2 are zeroed before each frame is sent.
   */
  double[] filtered;
  private FrameListener listener;
  short[] buffer;
  double absoluteSum;
  int writeIndex;
  int minBufferSize;

  public AudioCaptureThread()
  {
  }

  /**
   * Filters the first bufferSize/2 samples of buffer, treating samples before index 0 as zero, and
   * stores their mean absolute output in MainActivity.level.
   */
  private void highPassFilter()
  {
      absoluteSum = 0;

      // Second-order high-pass IIR filter. Its coefficients depend on the rate, so any rate other
      // than 8000 or 8820 leaves the frame unfiltered.
      if(MainActivity.sampleRate == 8000)
      {
        filtered[0] = buffer[0]*0.9201;
        filtered[1] = buffer[1]*0.9201 - buffer[0]*1.8401 + filtered[0]*1.8337;

        for (int n=2; n < MainActivity.bufferSize/2 ; n++)
        {
          filtered[n] =  buffer[n]*0.9201 -
                         buffer[n-1]*1.8401 +
                         buffer[n-2]*0.9201 +
                         filtered[n-1]*1.8337 -
                         filtered[n-2]*0.8465;
          // Only outputs from index 2 onward add to the level sum.
          absoluteSum += Math.abs(filtered[n]);
        }
      }
      else if(MainActivity.sampleRate == 8820)
      {
        filtered[0] = buffer[0]*0.9272;
        filtered[1] = buffer[1]*0.9272 - buffer[0]*1.8544 + filtered[0]*1.8491;

        for (int n=2; n < MainActivity.bufferSize/2 ; n++)
        {
          filtered[n] =  buffer[n]*0.9272 -
                         buffer[n-1]*1.8544 +
                         buffer[n-2]*0.9272 +
                         filtered[n-1]*1.8491 -
                         filtered[n-2]*0.8597;
          absoluteSum += Math.abs(filtered[n]);
        }
      }
    // The sum is truncated to int and then divided by bufferSize; e.g. a sum of 51200.7 with
    // bufferSize 1024 gives level 50.
    MainActivity.level = (int)absoluteSum / MainActivity.bufferSize;
  }

  private void notifyListener() 
  {
    if (listener == null) 
      return;
    
    // The listener gets the filtered array itself, which the next pass overwrites, together with
    // the recorder's minimum buffer size rather than the frame length.
    listener.onFrame(filtered, minBufferSize);
  }

  /**
   * Stops the recorder only while it is recording, then releases it and clears the field, so a
   * second call does nothing.
   */
  public void stopRecording() 
  {
    if (recorder != null) 
    {
       if (recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)
            recorder.stop();
        recorder.release();
        recorder = null;
    }
  }

  public void setListener(FrameListener listener) 
  {
    // A null argument is ignored, so a listener once set stays in place.
    if (listener == null) 
      return;
    
    this.listener = listener;
  }

  @Override
  public void run()
  {
    // A result of zero or below is an error code, meaning the device cannot record at 44100 Hz
    // with these settings.
    minBufferSize = AudioRecord.getMinBufferSize(
                                      44100,
                                      AudioFormat.CHANNEL_IN_MONO,
                                      AudioFormat.ENCODING_PCM_16BIT);

    if(minBufferSize <= 0)
    {
        MainActivity.sampleRate = 8000;
        minBufferSize = AudioRecord.getMinBufferSize(8000,
                                      AudioFormat.CHANNEL_IN_MONO,
                                      AudioFormat.ENCODING_PCM_16BIT);
        // The recorder's internal buffer is ten times the reported minimum, leaving room between
        // reads.
        recorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
                                      8000,
                                      AudioFormat.CHANNEL_IN_MONO,
                                      AudioFormat.ENCODING_PCM_16BIT,
                                      minBufferSize * 10);
    }
    else
    {
        recorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
                                      44100,
                                      AudioFormat.CHANNEL_IN_MONO,
                                      AudioFormat.ENCODING_PCM_16BIT,
                                      minBufferSize * 10);
    }
    // buffer must hold the largest read, bufferSize*5/2 samples, which bufferSize*10 covers.
    buffer = new short[MainActivity.bufferSize * 10];
    filtered = new double[MainActivity.bufferSize * 2];
    
    while(running)
    {
      if (recorder == null) 
        return;
      if (recorder.getState() == AudioRecord.STATE_INITIALIZED)
      {
        // The first pass after setup only starts recording; reading begins on the next pass.
        if (recorder.getRecordingState() ==
          AudioRecord.RECORDSTATE_STOPPED)
            recorder.startRecording();
        else
        {
          // At 8000 Hz half a frame, bufferSize/2 samples, is read directly; otherwise
          // bufferSize*5/2 samples are read, e.g. 2560 for bufferSize 1024.
          if(MainActivity.sampleRate == 8000)
            recorder.read(buffer, 0, MainActivity.bufferSize * 5/10);
          else
            recorder.read(buffer, 0, MainActivity.bufferSize * 5/2);
          writeIndex = 0;
          // Dropping four of every five samples turns the 44100 Hz stream into 8820 Hz, so 2560
          // read samples become 512, the bufferSize/2 the filter consumes.
          if(MainActivity.sampleRate == 8820)
          {
            // keep every fifth sample, written to the start of the same buffer
            for (int i = 0; i < MainActivity.bufferSize * 5/2 ; i += 5)
            {
                buffer[writeIndex] = buffer[i];
                writeIndex++;
            }
          }
          highPassFilter();
          // Zeroes the second half of the frame so the analysis sees bufferSize samples of which
          // only the first half carry signal.
          for (int i = MainActivity.bufferSize/2; i < MainActivity.bufferSize; i++)
                              filtered[i] = 0;
          notifyListener();
        }
      }
    }
    // Reached when running is cleared; the early return above skips it only when the recorder is
    // already null.
    stopRecording();
  }
}
