/*
 * Unchecked exception with an optional message; callers need not catch or declare it.
 */
package Sav.Exception;

public class OldVersionException extends RuntimeException
{
	public OldVersionException()
	{
		super();
	}

	public OldVersionException(String s)
	{
		super(s);
	}
}
