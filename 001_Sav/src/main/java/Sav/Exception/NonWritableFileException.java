/*
 * Checked exception extending IOException, so existing IOException handlers also catch it.
 */
package Sav.Exception;

import java.io.IOException;

public class NonWritableFileException extends IOException
{
	public NonWritableFileException()
	{
		super();
	}

	public NonWritableFileException(String s)
	{
		super(s);
	}
}
