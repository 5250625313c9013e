/*
 * Handles a posted login. It takes the Session stored in the HTTP session under z.session, logs
 * agent, user and service when a ServletContext was given, and checks a per-service attempt
 * counter before calling ss.login. A negative access right counts as a failure; otherwise the
 * Service stored under service.<name> is called with the page.
 */
package Sav.Server.Outfit;

import Sav.script.Session;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

//=================================================================
public class Loginer
{
	ServletContext context;
	HttpServletRequest req;

//---------------------------------------------------------------------
	public Loginer(HttpServletRequest req){
		 this(null, req);
	}//constructor
	
	public Loginer(ServletContext context, HttpServletRequest req){
	     this.context = context;
	     this.req = req;
	}//constructor

//---------------------------------------------------------------------
	public void call(HPage page) throws IOException
	{
		// false means no new session is created; z.session and the service's attempt counter must
		// already be stored there.
		HttpSession hs = req.getSession(false);		
		
		String agent = req.getRemoteHost();		
		Session ss = (Session)hs.getValue("z.session");

		String service = ss.service(); 
		
		String password, user;
		password = req.getParameter("$Password"); 
	    // Missing fields become empty strings, so login always gets non-null values.
	    if ( password == null ) password = "";
		
		user = req.getParameter("$User"); 
	    if ( user == null ) user = "";
		
		if ( context != null )
		{
			StringBuffer buf = new StringBuffer();
			buf.append("ZLOGINER(agent=" + agent);
			buf.append(",user=\"" + user+"\"");
			buf.append(",service="+service+")" ); 
			
			context.log(buf.toString());
		}
		
		Integer value = (Integer)hs.getValue(service + ".attempt" ); 
		// Above 12 the call returns without writing anything to the page.
		if ( value.intValue() > 12 ) return; //too many attempts
		
		String serPath = req.getServletPath();
		ss.login( service, password, user );
		if ( ss.accessRight() < 0 ) //invalid password
		{
			Integer attempt = new Integer( value.intValue() + 1 );
			hs.putValue( service + ".attempt", attempt );
			
			// If 6 was stored, this failure makes 7, which is above 6, so a message replaces the
			// form; at 6 or less the form is shown again with the retry note.
			if ( attempt.intValue() > 6 )
				page.writeMessage( "Failure: Several logins are not correct" );
			else new Login(ss, true, serPath).call(page);
 		}else
			((Service)hs.getValue("service." + service)).call(page);
	}//call		
}
