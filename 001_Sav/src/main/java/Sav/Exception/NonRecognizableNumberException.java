/*
 * Runtime exception with no extra fields, built with or without a message.
 */
package Sav.Exception;

public class NonRecognizableNumberException extends RuntimeException
{
	public NonRecognizableNumberException()
	{
	}

	public NonRecognizableNumberException(String s)
	{
		super(s);
	}
}
