/*
 * Mutable boolean holder whose public field a called method can set for its caller.
 */
package Sav.Auxiliary;

public class Boolean1
{
	public boolean value;

	public Boolean1(boolean value)
	{
		this.value = value;
	}
}
