/*
 * Sends status lines to a dialog's title bar instead of a stream, and adds each count into a total
 * before clearing it; takeSum returns that total and resets it.
 */
package Sav.Base.N;

import Sav.script.LineStatus;

import java.awt.Dialog;

public class DataLineTitle extends LineStatus {
	Dialog d;
	int sum;

	public DataLineTitle(Dialog d) { this(d,1); }

	public DataLineTitle(Dialog d, int logInterval) {
		this.d = d;
		setLogInterval(logInterval);
	}

	public void println(String message) {
		d.setTitle(message);
	}

	public void flush() {}

	public void clear() { 
		sum += getNumber();
		super.clear();
	}

	int takeSum() {
		int temp = sum; sum = 0;
		return temp;
	}
}
