/*
 * Unchecked exception adding nothing to RuntimeException beyond its two constructors.
 */
package Sav.Exception;

public class NonRecognizableWordException extends RuntimeException
{
	public NonRecognizableWordException()
	{
	}

	public NonRecognizableWordException(String s)
	{
		super(s);
	}
}
