/*
 * RuntimeException subtype with no state of its own besides the inherited message.
 */
package Sav.Exception;

public class POException extends RuntimeException
{
	public POException()
	{
	}

	public POException(String s)
	{
		super(s);
	}
}
