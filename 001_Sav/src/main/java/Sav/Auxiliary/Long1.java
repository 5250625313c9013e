/*
 * Mutable long holder whose public field a callee can change in place.
 */
package Sav.Auxiliary;

public class Long1
{
	public long value;

	public Long1(long value)
	{
		this.value = value;
	}
}
