/*
 * Runs a microphone loop that waits for voice, records it and plays it straight back, reporting
 * each stage to a Handler. Each read block goes to voice(), which windows 512 samples from its
 * middle, runs FFT.fft and asks check_freq whether either of two low bands shows a clear peak. The
 * mode moves from idle to recording on voice, to playback after enough silent reads or a full
 * buffer, then back to idle, sending MSG_LISTEN, MSG_SPEAK and MSG_IDLE along the way. Stored
 * audio keeps two samples of every three, so at the same rate the clip plays faster and higher.
 * Stop, Pause and Resume set the shared flags that run() checks on every read.
 */
package com.talronia.TalkingOZ;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Handler;

import java.util.LinkedList;
import java.util.Queue;

public class ListenRepeat implements Runnable {
	private Handler m_hMain = null;
	private int m_iSample = 8000;
	
	private int m_iChInCfg = AudioFormat.CHANNEL_IN_MONO;
	private int m_iChOutCfg = AudioFormat.CHANNEL_OUT_MONO;
	

	private int m_iEnc = AudioFormat.ENCODING_PCM_16BIT;
	/**
	 * Volatile because Stop, Pause and Resume write these flags while the loop reads them on each
	 * block.
	 */
	private volatile boolean m_bStop = false;
	private volatile boolean m_bPause = false;
	
	// 0: idle, 1: recording voice, 2: play back, 3: playback started
	private int m_iMode = 0;
	private int m_iOutSize = 0;
	/**
	 * Counts silent reads while recording and further reads once the buffer is full; voice does
	 * not reset it, so the fifth silent read in total ends a recording.
	 */
	private int m_iKeep = 0;
	/**
	 * Copies of the latest read blocks, replayed ahead of the recording when voice is first
	 * detected.
	 */
	private Queue<short []> m_qMain = null;
	private int m_iQueSize = 2;
	
    public ListenRepeat(Handler hPost, int iFreq, int iChCfg, int iEnc) {
		m_hMain = hPost;
		m_iSample = iFreq;
		
		// Only the input channel layout comes from the caller; output stays mono.
		m_iChInCfg = iChCfg;
		
		m_iEnc = iEnc;
    }

	// True if the peak level in the band stands out from the surrounding average and from both neighbouring bins
	private boolean check_freq(Complex [] fft, int iStart, int iEnd) {
    	int iIncFreq = 10;
    	int iIncAvg1 = 10;
    	int iIncAvg2 = 10;
    	int iOut = 3;
    	
    	// Levels are 10*log10 of the magnitude; the peak must beat each bin just outside the band
    	// by 10 dB.
    	double dAvg1 = 10 * Math.log10(fft[iStart - 1].abs());
    	double dAvg2 = 10 * Math.log10(fft[iEnd + 1].abs());

    	// The peak starts at 0 dB, so a band whose bins all have magnitude below 1 reports 0.
    	double dPeak = 0;
    	for (int i = iStart; i <= iEnd; i++) {
    		double dMid = 10 * Math.log10(fft[i].abs());
    		if (dPeak < dMid) {
    			dPeak = dMid;
    		}
    	}
    	
    	long lAvg = 0;
    	for (int i = iStart - iOut; i <= iEnd + iOut; i++) {
    		// Compound assignment narrows each dB value to long, dropping its fraction before it
    		// is summed.
    		lAvg += 10 * Math.log10(fft[i].abs());
    	}
    	
    	// Divides by the window width: for band 5 to 9 the window is bins 2 to 12, 3*2+4+1 = 11
    	// bins.
    	lAvg = lAvg / (iOut * 2 + (iEnd - iStart) + 1);   
    	    	
    	boolean bPeak = (dPeak - lAvg >= iIncFreq);
    	boolean bAvg1 = (dPeak - dAvg1 >= iIncAvg1);
    	boolean bAvg2 = (dPeak - dAvg2 >= iIncAvg2);
    	    		
        return (bPeak && bAvg1 && bAvg2);
	}
        
    // Applies a Hamming window to the samples and checks the spectrum for voice bands
    private boolean voice(short [] sBuffer, Complex [] fftbuf, int iStart, int iTotal) {

		if (iStart >= 0) {
	        for (int i = 0; i < iTotal; i++) {
				// Hamming weights run from 0.08 at both ends to about 1 in the middle.
				fftbuf[i].setValue(sBuffer[iStart + i] * (0.54 - 0.46 * Math.cos(2 * Math.PI * i / (iTotal - 1))), 0);
	        }
	        
	        Complex [] fft = FFT.fft(fftbuf);
	        
	        // At 8000 Hz each bin is 8000/512, about 15.6 Hz, so the bands cover about 78 to 141
	        // Hz and 188 to 688 Hz.
	        boolean bT1 = check_freq(fft, 5, 9);
	        boolean bT2 = check_freq(fft, 12, 44);
	    
	        fft = null;
	        
	        return (bT1 || bT2);
		}
		
		return false;
	}

    @Override
    public void run(){
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        AudioTrack at = null;
        AudioRecord ar = null;
        int atbufsize = AudioTrack.getMinBufferSize(m_iSample, m_iChOutCfg, m_iEnc);
        at = new AudioTrack(AudioManager.STREAM_MUSIC, m_iSample,
            m_iChOutCfg, m_iEnc, atbufsize, AudioTrack.MODE_STREAM);

        int arbufsize = AudioRecord.getMinBufferSize(m_iSample, m_iChInCfg, m_iEnc);
        ar = new AudioRecord(MediaRecorder.AudioSource.MIC,
            m_iSample, m_iChInCfg, m_iEnc, arbufsize);
        
        short [] inbuf = new short[arbufsize];
        // Recording holds up to 60 read blocks; a block that would overflow sends MSG_SPEAK
        // instead of being stored.
        int maxsize = arbufsize * 30 * 2;
        short [] outbuf = new short[maxsize];
        // voice() needs this many samples from a read; a shorter read gives it a negative start
        // and no voice.
        int iTotal = 512;
        
        m_qMain = new LinkedList<short []>();
    	Complex [] fftbuf = new Complex[iTotal];
    	
    	for (int i = 0; i < iTotal; i++) {
    		fftbuf[i] = new Complex(0, 0);
    	}
        
        if (ar != null && at != null) {
        	try {
        		ar.startRecording();
        	} catch (IllegalStateException e) {
        		// Without a recorder every read fails, so the loop below is skipped
        		m_bStop = true;
        	}
        	
        	while (!m_bStop) {
    			// A negative error code reaches voice() as a negative start and PutQueue ignores
    			// sizes that are not positive.
    			int iReadSize = ar.read(inbuf, 0, arbufsize);
    			if (m_bPause) {
    				m_iMode = 0;
    				at.flush();
    				
    				try {
    					at.stop();
    				} catch (IllegalStateException e) {

    	        	}	
    			} else {
	    			// Takes the 512 samples centred in the block; a 1024-sample read starts at
	    			// 512-256 = 256.
	    			boolean bVoice = voice(inbuf, fftbuf, (iReadSize / 2) - (iTotal / 2), iTotal);
	
	    			if (bVoice) {
	    				if (m_iMode == 0 && m_bPause == false) {
	    					if (m_hMain != null) {
	    						m_hMain.sendMessage(m_hMain.obtainMessage(TalkingOZ.MSG_LISTEN));
	    					}
	    					
	    					m_iMode = 1;
	    					m_iOutSize = 0;
	    					m_iKeep = 0;
	    					
	    					// Prepend the buffered audio from just before the voice was detected
	    	    			while (m_qMain.size() > 0) {
	    	    				short [] pb = m_qMain.poll();
	    	    				
	    	    				if (m_iOutSize + pb.length < maxsize) {
	    	        				for (int i = 0; i < pb.length; i++) {
	    	        					// Skipping indices divisible by 3 keeps two of every
	    	        					// three; a 1000-sample block adds 666 samples.
	    	        					if (i % 3 != 0) {
	    		        					outbuf[m_iOutSize] = pb[i];
	    		        					m_iOutSize++;	        						
	    	        					}
	    	        				}
	    	    				} else {
		    						if (m_hMain != null) {
		    							m_hMain.sendMessage(m_hMain.obtainMessage(TalkingOZ.MSG_SPEAK));
		    						}
	    	    					m_iMode = 2;
	    	    				}	    	    				
	    	    				
	    	    			}				
	    				}
	    				
	    			} else {
	    				if (m_bPause == false && m_iMode == 1) {
		    				m_iKeep++;

		    				// Playback starts on the fifth silent read, and mode 2 is handled
		    				// later in this same pass.
		    				if (m_iKeep > 4) {
		    					if (m_hMain != null) {
		    						m_hMain.sendMessage(m_hMain.obtainMessage(TalkingOZ.MSG_SPEAK));
		    					}	
		    					
		    					m_iMode = 2;
		    					m_iKeep = 0;
		    				}
	    				}
	    			}
	    			
	    			// The block that triggered detection is appended here, after the queued
	    			// blocks.
	    			if (m_iMode == 1) {
	    				if (m_bPause == false) {
			    			if (m_iOutSize + iReadSize < maxsize) {
			    				for (int i = 0; i < iReadSize; i++) {
			    					if (i % 3 != 0) {
			        					outbuf[m_iOutSize] = inbuf[i];
			        					m_iOutSize++;	        						
		        					}
			    				}	    						
			    				
			    			} else {
								if (m_hMain != null) {
									m_hMain.sendMessage(m_hMain.obtainMessage(TalkingOZ.MSG_SPEAK));
								}	
								
								// MSG_SPEAK goes out on every full read; playback starts once
								// m_iKeep exceeds 1, which includes earlier silent reads.
								if (m_iKeep > 1) {
									m_iMode = 2;
								}
								
								m_iKeep++;
							}	    				
	    				}
	    			} else if (m_iMode == 2) {
	    				if (m_bPause == false) {
		    				// flush and stop clear what the track still holds, and play starts the
		    				// stream before the clip is written.
		    				at.flush();
		    				
		    				try {
		    					at.stop();
		    					at.play();
		    				} catch (IllegalStateException e) {

		    	        	}	    					
		    				at.write(outbuf, 0, m_iOutSize);
		    				// The next read sends MSG_IDLE and returns to idle without waiting
		    				// for the clip to finish.
		    				m_iMode = 3;
	    				}
	    			} else if (m_iMode == 3) {
	    				if (m_hMain != null) {
	    					m_hMain.sendMessage(m_hMain.obtainMessage(TalkingOZ.MSG_IDLE));
	    				}
	    				
	    				m_iMode = 0;
	    			}	
    			}
    			
    			// Queued only after processing, so at detection the queue holds only earlier
    			// blocks and nothing is stored twice.
    			PutQueue(inbuf, iReadSize);

    			Thread.yield();
        	}

    		try {
    			ar.stop();
    		} catch (IllegalStateException e) {
        	}
    		// Both release() calls also stop their recorder or track
    		ar.release();
    		at.release();

        }
    }

    /**
     * Copies the first iSize samples because the next read overwrites sBuf, then drops the oldest
     * entry past m_iQueSize.
     */
    public void PutQueue(short [] sBuf, int iSize) {
		if (iSize > 0) {
			short [] pb = new short[iSize];
			
			for (int i = 0; i < iSize; i++) {
				pb[i] = sBuf[i];
			}
			
			m_qMain.offer(pb);

			if (m_qMain.size() > m_iQueSize) {
				m_qMain.poll();
			}
		}
    }
    
    public void Stop() {
        m_bStop = true;
    }
    
    /**
     * Clears the recording state; the loop then flushes and stops the track on each read while
     * paused.
     */
    public void Pause() {
    	m_iMode = 0;
    	m_iOutSize = 0;
    	m_iKeep = 0;
        
        m_bPause = true;	    	
    }
    
    public void Resume() {
    	m_iMode = 0;
    	m_iOutSize = 0;
    	m_iKeep = 0;
        
        m_bPause = false;	    	
    }    
    
}
