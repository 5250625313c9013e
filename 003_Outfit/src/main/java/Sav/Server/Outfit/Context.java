/*
 * Holds one agent string behind a setter and getter, with nothing else.
 */
package Sav.Server.Outfit;

//=================================================================
public class Context
{	
	String agent;
	
	public void setAgent(String agent){this.agent= agent;}
	public String getAgent(){return agent;}
}
