/*
 * Unchecked exception type with an optional detail message and no added state.
 */
package Sav.Exception;

public class NewVersionException extends RuntimeException
{
	public NewVersionException()
	{
		super();
	}

	public NewVersionException(String s)
	{
		super(s);
	}
}
