/*
 * Unchecked exception with an optional message and no other state.
 */
package Sav.Server.Outfit;

public class OutLimitException extends RuntimeException
{
	public OutLimitException(){
	}

	public OutLimitException(String s){
		super(s);
	}
}
