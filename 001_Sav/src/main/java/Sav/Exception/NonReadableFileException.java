/*
 * Checked IOException subtype carrying an optional message, so throwers must declare it.
 */
package Sav.Exception;

import java.io.IOException;

public class NonReadableFileException extends IOException
{
	public NonReadableFileException()
	{
		super();
	}

	public NonReadableFileException(String s)
	{
		super(s);
	}
}
