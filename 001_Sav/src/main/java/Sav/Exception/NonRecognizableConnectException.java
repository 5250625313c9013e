/*
 * Unchecked runtime exception whose only content is an optional message string.
 */
package Sav.Exception;

public class NonRecognizableConnectException extends RuntimeException
{
	public NonRecognizableConnectException()
	{
		super();
	}

	public NonRecognizableConnectException(String s)
	{
		super(s);
	}
}
