/*
 * Runs VInstance.fill1 on its own thread, prints any failure, then requests garbage collection.
 */
package Sav.Base.N;

class ClassFilling extends Thread {
	VInstance vi;
	ClassFilling(VInstance vi) { this.vi = vi; }
	public void run() {
		Runtime rt = Runtime.getRuntime();
		try { vi.fill1(); }
		catch(Exception e) { e.printStackTrace(); }
		rt.gc();
	}
}
