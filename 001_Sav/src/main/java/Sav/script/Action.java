package Sav.script;

import java.io.IOException;

/**
 * Abstract action on one or two Node's with Walker2 enumeration 
 *	over indices.
 * @see Walker2
 */
abstract class Action
{
	abstract void run() throws IOException;
}
