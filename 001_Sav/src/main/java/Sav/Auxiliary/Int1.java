/*
 * Mutable int holder, letting a called method hand back a changed value.
 */
package Sav.Auxiliary;

public class Int1
{
	public int value;

	public Int1(int value)
	{
		this.value = value;
	}
}
