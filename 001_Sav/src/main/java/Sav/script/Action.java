package Sav.script;

import java.io.IOException;

/**
 * Abstract action on one or two Node's with ChildIterator enumeration 
 *	over indices.
 * @see ChildIterator
 */
abstract class Action
{
	abstract void run() throws IOException;
}
