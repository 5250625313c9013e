/*
 * Unchecked exception holding an optional message; throwing it needs no throws clause.
 */
package Sav.Exception;

public class IncompatibleDataException extends RuntimeException
{
	public IncompatibleDataException()
	{
		super();
	}

	public IncompatibleDataException(String s)
	{
		super(s);
	}
}
