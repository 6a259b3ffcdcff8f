/*
 * Estimates the pitch of a frame by autocorrelation computed with a radix-2 FFT. detectPitch loads
 * the frame in bit-reversed order, runs the forward transform and turns the spectrum into power.
 * It transforms that back to get the autocorrelation, then picks the first lag whose peak comes
 * close to the strongest and converts it to hertz and a note index. Both transforms share the
 * twiddle tables and the data array, so one instance must not analyse two frames at once.
 */
package com.music.supertuner;

public class PitchDetector
{
    /**
     * Transform length; it must be a power of two, since stages is its base-2 logarithm and each
     * butterfly pairs an index with that index plus a power of two.
     */
    private int size;
    private double frequency;
    public double peak=0;
    public int noteIndex=0;
    boolean pending = false;
    int firstStage = 0;
    int stages;
    double twiddleRe, twiddleIm;
    double re, im;
    double[][] sinTable;
    double[][] cosTable;
    /**
     * Complex working values, [k][0] real and [k][1] imaginary, transformed in place.
     */
    public double[][] data;
    private double[] energy;
    private double[] magnitudes;
    private double[] peakValues;
    double[] peakBins;

    public PitchDetector(int dataSize)
    {
        size = dataSize;
        data = new double[size][2];
        magnitudes = new double[size];
        energy = new double[size];
        peakValues = new double[size/2];
        peakBins = new double[size];

        // e.g. size 1024 gives 10 stages.
        stages = (int)(Math.log(size)/Math.log(2));

        sinTable = new double[stages-firstStage][size];
        cosTable = new double[stages-firstStage][size];

        for(int stage = firstStage; stage < stages; stage++)
            for(int k = 0; k < size; k++)
            {
                // Entry k of stage s holds the twiddle for angle -2*pi*k*2^(stages-1-s)/size,
                // which repeats every 2^(s+1) entries, so indexing by absolute position gives the
                // same factor as the position within the group; values under 1e-10 are set to 0 to
                // drop rounding noise.
                cosTable[stage-firstStage][k] = Math.cos(-(k*2)*Math.PI * Math.pow(2, (stages-1)-stage)/size);
                sinTable[stage-firstStage][k] = Math.sin(-(k*2)*Math.PI * Math.pow(2, (stages-1)-stage)/size);
                if(Math.abs(cosTable[stage-firstStage][k]) < 0.0000000001)
                    cosTable[stage-firstStage][k] = 0.0;
                if(Math.abs(sinTable[stage-firstStage][k]) < 0.0000000001)
                    sinTable[stage-firstStage][k] = 0.0;
            }
    }
    
    /**
     * In-place decimation-in-time pass on bit-reversed input, doubling wingSpan each stage. sCount
     * and pending compute butterflies for the first wingSpan indices of each group and skip the
     * next wingSpan, already updated as partners; e.g. with wingSpan 2, indices 0 and 1 are
     * computed, 2 and 3 skipped, 4 and 5 computed. n must be a multiple of twice every wingSpan so
     * sCount is back at 0 when each stage ends.
     */
    private void butterflyForward(int n, int numStages)
    {
        int wingSpan;
        int sCount = 0;
        int stage = firstStage;

        pending = false;

        while(stage < numStages)
        {
            wingSpan = (int)Math.pow(2, stage);

            for(int index = 0; index < n; index ++)
                if(wingSpan != sCount && !pending)
                {
                    //Make one basic calculation
                    re = data[index][0];
                    im = data[index][1];

                    twiddleRe = cosTable[(stage-firstStage)][index]*data[wingSpan+index][0] -
                                sinTable[(stage-firstStage)][index]*data[wingSpan+index][1];
                    twiddleIm = sinTable[(stage-firstStage)][index]*data[wingSpan+index][0] +
                                cosTable[(stage-firstStage)][index]*data[wingSpan+index][1];

                    data[index][0] = re + twiddleRe;
                    data[index][1] = im + twiddleIm;
                    data[wingSpan+index][0] = re - twiddleRe;
                    data[wingSpan+index][1] = im - twiddleIm;

                    sCount++;
                }
                else
                {
                    sCount--;
                    if(sCount==0)
                        pending = false;
                    else
                        pending = true;
                }
            stage++;
        }
    }

    //Quadratic Interpolation method
    private double[] parabolicPeak(double y1, double y2, double y3)
    {
        double frac;
        double height;
        double[] returnValue = new double[2];
        double diff = y3 - y1;
        double sum = y1 + y3;

        frac = -(diff/(sum*2 - 4*y2));
        height = (sum/2 - y2)*(frac*frac) + diff/2*frac + y2;

        returnValue[0] = frac;
        returnValue[1] = height;
        return returnValue;
    }
    
    /**
     * Same butterfly pattern as the forward pass with conjugate twiddles, the sine terms' signs
     * flipped; there is no division by n, so outputs are scaled by size, which the later
     * normalisation by lag 0 cancels.
     */
    private void butterflyInverse(int n, int numStages)
    {
        int wingSpan;
        int sCount = 0;
        int stage = firstStage;

        pending = false;

        while(stage < numStages)
        {
            wingSpan = (int)Math.pow(2, stage);

            for(int index = 0; index < n; index ++)
                if(wingSpan != sCount && !pending)
                {
                    //Make one basic calculation
                    re = data[index][0];
                    im = data[index][1];

                    twiddleRe = cosTable[(stage-firstStage)][index]*data[wingSpan+index][0] +
                                sinTable[(stage-firstStage)][index]*data[wingSpan+index][1];
                    twiddleIm =-sinTable[(stage-firstStage)][index]*data[wingSpan+index][0] +
                                cosTable[(stage-firstStage)][index]*data[wingSpan+index][1];

                    data[index][0] = re + twiddleRe;
                    data[index][1] = im + twiddleIm;
                    data[wingSpan+index][0] = re - twiddleRe;
                    data[wingSpan+index][1] = im - twiddleIm;

                    sCount++;
                }
                else
                {
                    sCount--;
                    if(sCount==0)
                        pending = false;
                    else
                        pending = true;
                }
            stage++;
        }
    }

    public double getFrequency()
    {
        return frequency;
    }

    public void smoothFrequency(double freq)
    {
        // Averages the stored frequency with the new one, moving halfway toward it; e.g. 440 and
        // 444 give 442.
        frequency = (frequency+freq)/2;
    }
    
    public void detectPitch(double[] data)
    {
        int bin;
        int peakCount = -1;
        int peakState = -1;

        stages = (int)(Math.log(size)/Math.log(2));

        for(int k = 0; k < size; k++)
        {
            // convert data to complex number
            this.data[k][1] = 0.0;
            // Reversing all 32 bits and rotating right by 32-stages reverses only the low stages
            // bits; e.g. with size 8, k 1 reads input 4 and k 3 reads input 6. The input array
            // must hold at least size samples.
            this.data[k][0] = data[Integer.rotateRight(Integer.reverse(k),32-stages)];
        }

        // compute spectrum
        butterflyForward(size, stages);
        
        // compute power spectrum
        peak = 0.0;
        for(int k = 0; k < size; k++)
        {
            // Reading the natural-order spectrum at bit-reversed positions leaves the power
            // spectrum already in the bit-reversed order the inverse transform expects.
            energy[k] = (Math.pow(this.data[Integer.rotateRight(Integer.reverse(k),32-stages)][0], 2) +
                         Math.pow(this.data[Integer.rotateRight(Integer.reverse(k),32-stages)][1], 2))/size;
        }
        // convert power spectrum to complex number
        for(int k = 0; k < size; k++)
        {
            // convert data to complex number
            this.data[k][1] = 0.0;
            this.data[k][0] = energy[k];
        }

        // compute inverse (auto correlation)
        butterflyInverse(size, stages);

        // find peaks
        for(bin = 0; bin < MainActivity.sampleRate / 30; bin++)
        {
            // Each lag becomes a percentage of the lag-0 value, which also removes the inverse
            // transform's scale.
            magnitudes[bin] = 100.0 * this.data[bin][0] / this.data[0][0];

            // peakState is -1 until the first negative value, 0 while waiting for the curve to
            // turn positive and 1 inside a positive lobe; the lobe around lag 0 is never recorded
            // because the state starts at -1.
            if(magnitudes[bin] > 0 && peakState == 0)
                peakState = 1;

            // A negative value closes the current lobe: its peak is refined by interpolation, then
            // a new slot opens at peakCount.
            if(magnitudes[bin] < 0 && (peakState == 1 || peakState == -1))
            {
                if(peakCount >= 0)
                {
                    // parabolic interpolation of the peak of the autocorrelation function
                    if(peakBins[peakCount] >= 1)
                    {
                        double[] c =   parabolicPeak( magnitudes[(int)(peakBins[peakCount]-1)],
                                                      magnitudes[(int)(peakBins[peakCount]  )],
                                                      magnitudes[(int)(peakBins[peakCount]+1)]);
                        peakBins[peakCount] += c[0];
                        peakValues[peakCount] = c[1];
                        if(c[1] > peak)
                            peak = c[1];
                    }
                }

                peakCount ++;
                peakValues[peakCount] = 0.0;
                peakBins[peakCount] = 0.0;
                peakState = 0;
            }

            // Within a positive lobe the open slot tracks its largest value and the bin where it
            // occurs.
            if(peakState == 1 && magnitudes[bin] > peakValues[peakCount])
            {
                peakValues[peakCount] = magnitudes[bin];
                peakBins[peakCount] = bin;
                if (magnitudes[bin] > peak)
                    peak = magnitudes[bin];
            }
        }

        //  represent the frequecy
        peak *= 0.97;
        // Takes the first, shortest-lag peak reaching 97% of the largest, so a slightly taller
        // peak at a multiple of the period does not win. The slot at peakCount is excluded because
        // no later negative value closed it. If no peak qualifies, frequency and noteIndex keep
        // their previous values.
        for(int k = 0; k < peakCount; k++)
            if(peak <= peakValues[k])
            {
                // A lag in bins is a period in samples, so frequency is sampleRate over lag; e.g.
                // 8000 / 18.18 is about 440 Hz. noteIndex becomes -1 when the result is outside
                // the note table's range.
                frequency = MainActivity.sampleRate / peakBins[k];
                noteIndex = NoteFrequencies.findNearestNote(frequency);
                break;
            }
    }
    
    public int getNoteIndex()
    {
        return noteIndex;
    }
}
