/*
 * Serves GET and POST alike, keeping one script Session per HTTP session, made on first use with
 * the configured base and service. Each request locks that Session, dispatches on the s and
 * $Source parameters to a navigation page, the login or a named service, then closes the Session
 * to free its base. Services stay in the HTTP session with an attempt counter that a later Login
 * post needs.
 */
package Sav.Server;

import Sav.Server.Outfit.*;
import Sav.Server.Outfit.Record;
import Sav.script.Session;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

//=================================================================
// The servlet: one Session per HTTP session; each request goes to its Outfit page or service
public class Navigator extends HttpServlet
{
	/**
	 * Static, so every instance sees the value from the last init to run.
	 */
	public static boolean debug;

	String root, database, serverBase, service, importFile;

//---------------------------------------------------------------------
	public void init()
	{
		root = param("root", ".");
		database = param("database", "");
		serverBase = param("serverBase", "zserver");
		service = param("service", "navigate");
		importFile = param("importFile", null);
		String outLimit = param("outLimit", null);
		if ( outLimit != null ) Navigate.outLimit = Integer.parseInt(outLimit);
		debug = Boolean.parseBoolean(param("debug", "false"));
	}//init

	// A system property "sav."+name (e.g. -Dsav.root=/abs/dir) overrides the init-param
	String param(String name, String value)
	{
		// The system property wins, then the init-param; the default applies only when both are
		// missing, and it may itself be null.
		String s = System.getProperty("sav." + name, getInitParameter(name));
		return s == null ? value : s;
	}//param

//---------------------------------------------------------------------
	public void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException
	{	doPost(req, res);
	}//doGet

	public void doPost(HttpServletRequest req, HttpServletResponse res) throws IOException
	{
		// The encoding must be set before any parameter is read for it to apply to their decoding.
		req.setCharacterEncoding("UTF-8");
		res.setContentType("text/html; charset=UTF-8");

		HttpSession hs = req.getSession(true);
		Session ss;
		// Locking the HTTP session keeps two first requests from building two Sessions.
		synchronized ( hs )
		{	ss = (Session)hs.getValue("z.session");
			if ( ss == null )
			{	ss = new Session(root);
				ss.modifyBase(database);
				ss.setContext(new Context());
				ss.login(service); //so that ss.service() is defined before any entry
				hs.putValue("z.session", ss);
		}	}
		HPage page = new HPage(res.getWriter());

		// Requests of one HTTP session take turns on their Session.
		synchronized ( ss )
		{	((Context)ss.getContext()).setAgent(req.getRemoteHost());
			try
			{	dispatch(ss, hs, req, res, page);
				ss.close(); //release the base for the other sessions
			}
			catch ( OutLimitException e )
			{	ss.clearReportPrinter();
				ss.close();
				page.writeMessage(e.getMessage());
			}
			finally { page.close(); }
		}
	}//doPost

//---------------------------------------------------------------------
	void dispatch(Session ss, HttpSession hs, HttpServletRequest req, HttpServletResponse res, HPage page)
	  throws IOException
	{
		String s = req.getParameter("s");
		String source = req.getParameter("$Source");
		// The attempt counter is stored by entry when it makes a service; without it the post is
		// handled as if it had no $Source.
		if ( "Login".equals(source) && hs.getValue(ss.service() + ".attempt") == null )
			source = null; //session expired or direct post: back to the entry

		// Tested first, so Help on the Attributes or Values page shows a hint instead of the next
		// page.
		if ( "Help".equals(req.getParameter("$Submit")) &&
		     ("Attributes".equals(source) || "Values".equals(source)) )
		{	page.setTitle("Help");
			page.writeMessage("Select in the lists, then press " +
			                  ("Attributes".equals(source) ? "Values." : "View."));
		}
		else if ( "Login".equals(source) )
		{	Object record = hs.getValue("service.record");
			if ( record != null )
			{	((Record)record).setRequest(req);
				((Record)record).setResponse(res);
			}
			new Loginer(getServletContext(), req).call(page);
		}
		else if ( "Attributes".equals(source) ) new Values(ss, req, res).show();
		else if ( "Values".equals(source) ) new View(getServletContext(), ss, req, res).show();
		else if ( "Navigation".equals(s) ) new Contents(ss, req, res).show();
		else if ( "Contents".equals(s) ) new Attributes(ss, req, res).show();
		else if ( s != null || source != null ) HI.showErrors(page.writer(), req.getQueryString());
		else entry(ss, hs, req, res, page);
	}//dispatch

//---------------------------------------------------------------------
	// Service named by the path info (/navigator/import), else the init-param service
	void entry(Session ss, HttpSession hs, HttpServletRequest req, HttpServletResponse res, HPage page)
	  throws IOException
	{
		String name = req.getPathInfo();
		// Path info /import gives import; null or a lone / falls back to the service init-param.
		name = name == null || name.length() < 2 ? service : name.substring(1);

		Service svc = (Service)hs.getValue("service." + name);
		if ( svc == null )
		{
			if ( name.equals("navigate") ) svc = new Navigate(serverBase, req.getServletPath());
			else if ( name.equals("record") ) svc = new Record(ss);
			else if ( name.equals("import") )
			{	Import im = new Import(ss);
				if ( importFile != null ) im.setFile(importFile);
				svc = im;
			}
			else { HI.showErrors(page.writer(), req.getPathInfo()); return; }
			hs.putValue("service." + name, svc);
			hs.putValue(name + ".attempt", Integer.valueOf(0));
		}
		// A cached Record outlives the request it was made in, so each call hands it the current
		// request and response.
		if ( svc instanceof Record )
		{	((Record)svc).setRequest(req);
			((Record)svc).setResponse(res);
		}

		// A negative access right after login sends the user to the Login page instead of the
		// service.
		ss.login(name);
		if ( ss.accessRight() >= 0 ) svc.call(page);
		else new Login(ss, req.getServletPath()).call(page);
	}//entry
}
