/*
 * Unchecked exception; the no-argument form leaves the message null, as Throwable does by default.
 */
package Sav.Exception;

public class NonRecognizableNameException extends RuntimeException
{
	public NonRecognizableNameException()
	{
	}

	public NonRecognizableNameException(String s)
	{
		super(s);
	}
}
