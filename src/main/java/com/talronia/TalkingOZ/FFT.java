package com.talronia.TalkingOZ;

public class FFT {
	
	/**
	 * Radix-2 Cooley-Tukey transform of a power-of-two number of points. Returns a new array and
	 * leaves the input as it was, so a caller can refill its buffer for the next block.
	 */
	public static Complex [] fft(Complex [] x) {
		int iTotal = x.length;
		
		if (Integer.bitCount(iTotal) != 1) {
			throw new IllegalArgumentException("FFT length is not a power of two: " + iTotal);
		}
		
		// Copies the input in bit-reversed order, so the butterflies below can work in place
		int iBits = Integer.numberOfTrailingZeros(iTotal);
		Complex [] y = new Complex[iTotal];
		for (int i = 0; i < iTotal; i++) {
			int j = (iBits == 0) ? 0 : Integer.reverse(i) >>> (32 - iBits);
			y[j] = new Complex(x[i].m_dRe, x[i].m_dIm);
		}
		
		for (int iLen = 2; iLen <= iTotal; iLen <<= 1) {
			int iHalf = iLen / 2;
			for (int k = 0; k < iHalf; k++) {
				double dAngle = -2 * Math.PI * k / iLen;
				double dWRe = Math.cos(dAngle);
				double dWIm = Math.sin(dAngle);
				
				for (int i = 0; i < iTotal; i += iLen) {
					Complex a = y[i + k];
					Complex b = y[i + k + iHalf];
					double dRe = b.m_dRe * dWRe - b.m_dIm * dWIm;
					double dIm = b.m_dRe * dWIm + b.m_dIm * dWRe;
					
					b.setValue(a.m_dRe - dRe, a.m_dIm - dIm);
					a.setValue(a.m_dRe + dRe, a.m_dIm + dIm);
				}
			}
		}
		
		return y;
	}
	
}
