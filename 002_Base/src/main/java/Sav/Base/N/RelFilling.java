/*
 * Runs VRelation.fill1 with the given string on its own thread, prints any failure, then requests
 * garbage collection.
 */
package Sav.Base.N;

class RelFilling extends Thread {
	VRelation vr; String s;
	RelFilling(VRelation vr, String s) { this.vr = vr; this.s = s; }
	public void run() {
		Runtime rt = Runtime.getRuntime();
		try { vr.fill1(s); }
		catch(Exception e) { e.printStackTrace(); }
		rt.gc();
	}
}
