package Sav.script;

public class Commutator {

  boolean off;

 /**
  * Sets all of script are on/off.
  * @param off  set off all of script when true.
  */
  public void setOff(boolean off) {
    this.off = off;
  }

 /**
  * Tells whether all of script is off or on.
  * @return true if all of script is off.
  */
  public boolean isOff() {
    return off;
  }

}
