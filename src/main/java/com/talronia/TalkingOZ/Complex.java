package com.talronia.TalkingOZ;

public class Complex {
	
	// Read directly by FFT, which works in place on its own copies
	double m_dRe = 0;
	double m_dIm = 0;
	
	public Complex(double dRe, double dIm) {
		setValue(dRe, dIm);
	}
	
	public void setValue(double dRe, double dIm) {
		m_dRe = dRe;
		m_dIm = dIm;
	}
	
	public double abs() {
		return Math.hypot(m_dRe, m_dIm);
	}
	
}
