/*
 * Holds a mode, a time, a next value and its own copy of a sample buffer; after construction only
 * the next value can change.
 */
package com.talronia.TalkingOZ;

public class RecordData {
	
	private int m_iMode = 0;
	private int m_iTime = 0;
	private int m_iNext = 0;
	
	private int m_iSize = 0;
	private short [] m_sBuf = null;
	
	public RecordData(int iMode, int iTime, int iNext, int iSize, short [] sBuf) {
		m_iMode = iMode;
		m_iTime = iTime;
		m_iNext = iNext;
	        
		// With a size of zero or less, the buffer stays null and the size stays 0.
		if (iSize > 0) {
			m_iSize = iSize;
        	m_sBuf = new short [m_iSize];
        	
        	for(int i = 0; i < m_iSize; i++) {
        		m_sBuf[i] = sBuf[i];
        	}        	
		}
	}
	
	public int GetMode() {
		return m_iMode;
	}
	
	public int GetTime() {
		return m_iTime;
	}
	
	public int GetNext() {
		return m_iNext;
	}
	
	public void SetNext(int iNext) {
		m_iNext = iNext;
	}
	
	public int GetBufSize() {
		return m_iSize;
	}
	
	public short [] GetBuffer() {
		return m_sBuf;
	}
	
}
