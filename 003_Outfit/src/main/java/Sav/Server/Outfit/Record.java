/*
 * Handles a registration form: it reads the $-prefixed control fields and looks up the submitted
 * content by its key. If the report shows the data already exists, it stops. Otherwise it builds a
 * "$rt()<names\nvalues\n>" statement from every ordinary field and can then build a $User
 * statement with password, services and info. setRequest and setResponse must be called before
 * call, because call reads req and warn and conf use res. Every normal end of call goes through
 * error, warn or conf, and each of these closes the session before writing a message or sending a
 * redirect.
 */
package Sav.Server.Outfit;

import Sav.script.Session;
import Sav.script.Warning;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Registers information in the database. */
public class Record implements Service {
/**
 * Session given at construction; error, warn and conf each close it, so one Record instance serves
 * one call per session.
 */
Session ss;
HttpServletRequest req;
HttpServletResponse res;
/**
 * Field names that warn lists when the data already exist: the content name alone, or the $Key
 * field names.
 */
String[] data;
HPage hp;
/**
 * Last statement built; error() echoes it on failure, so it is reset to null at the start of every
 * call.
 */
String statement;

public Record(Session ss)
    {   this.ss = ss;
}

public void setRequest(HttpServletRequest req)
    {   this.req = req;
}

public void setResponse(HttpServletResponse res)
    {   this.res = res;
}

/** Records the submitted content and/or user. */
public void call(HPage hp) throws IOException
    {   this.hp = hp;
        statement = null;
        hp.setTitle("Registration");

        String content, attribute;
        String confirm = req.getParameter("$Confirm");
        String warning = req.getParameter("$Warning");
        String user = req.getParameter("$User");
        content = req.getParameter("$Content");
        // An empty $Content counts as missing, so a request with only $User still registers a
        // user.
        if (content != null && content.length() == 0) content = null;
        if (content == null && user == null) {
            error("$Content and $User fields are missing");
            return;
        }
        String User = "User";
        // Define the User to register
        if (user != null) {
            // $User may name another field holding the user name; for example, $User=login with
            // login=ann gives user "ann". If no such field exists, the text of $User itself is the
            // name.
            attribute = req.getParameter(user);
            if (attribute != null) {
                User = user;
                user = attribute;
        }   }

        // Fill the data source
        if (content != null) {
            // Content names a data field, and $-prefixed names are control fields that the
            // parameter loop below skips, so they cannot be the content.
            if (content.charAt(0) == '$') {
                error("$Content = $...");
                return;
            }
            // The content's own field gives the key value; for example, $Content=Class with
            // Class=6 gives value "6".
            String value = req.getParameter(content);
            // No value for the content: the key is given by the $Key parameters
            String[] key = null;
            String[] keyValue = null;
            if (value == null) {
                // "#" marks that there is no direct key value; later tests on "#" pick the
                // composite-key statement and keep the content field in the parameter loop.
                value = "#";
                // $Key lists the names of the fields forming a composite key; keyValue[i] is the
                // value of the field named key[i].
                key = req.getParameterValues("$Key");
                // With neither a direct value nor $Key, no lookup statement is built and statement
                // stays null.
                if (key == null) {
                   key = null;
                   data = new String[1];
                   data[0] = content;
                }
                else
                {  keyValue = new String[key.length];
                   data = new String[key.length];
                   for (int i=0; i<key.length; ++i)
                       {   String v = key[i];
                           keyValue[i] = req.getParameter(v);
                           data[i] = v;
            }  }   }
            else
                {  data = new String[1];
                   data[0] = content;
            }

            // Build statement
            StringBuffer sbKey = new StringBuffer();
            // A direct key builds a single content:value pair; a "#" value with $Key names builds
            // the composite form below.
            if (!value.equals("#")) {
                sbKey.append(HI.operand(content)+":"+HI.operand(value));
                statement = "=" + sbKey;       // "=Class:6"
            } else {
               if (key != null)
                    { // Build statement with composite key, e.g.
                      // =Class:(Name:...,Level:L3)
                      sbKey.append(HI.operand(key[0])+":"+HI.operand(keyValue[0]));
                      for (int i=1; i<key.length; ++i)
                        sbKey.append(","+HI.operand(key[i])+":"+HI.operand(keyValue[i]));
                      statement = "=" + HI.operand(content) + ":(" + sbKey + ")";
            }   }
            // With no lookup statement, only the error checks and the report check below run.
            if (statement != null) ss.z(statement);
            // The session counts as failed when it has errors or curStatement is still non-null;
            // error() then shows the statement and the session warnings.
            if (ss.hasErrors() || ss.curStatement()!=null) { error(); return; }
            String reply = ss.report();
            if (reply.length() != 0) {
               // A non-empty reply that does not start with ";" means the data exist already; an
               // empty reply, or one starting with ";", lets registration go on.
               if  (!reply.startsWith(";")) {
                    warn(warning); return;
            }  }

            // Build statement: $rt()<Name;Name...\nValue;Value...\n>
            StringBuffer sbNa = new StringBuffer(); // Attribute(s)
            StringBuffer sbVa = new StringBuffer(); // Value(s)
            // The content name and its value open the two lists; with a composite key the value
            // slot holds "#".
            sbNa.append(HI.operand(content));   // Class
            sbVa.append(HI.operand(value));     // 6
            // Enumerate the request parameters:
            Enumeration en = req.getParameterNames();
            while (en.hasMoreElements()) {
                attribute = (String)en.nextElement();
                if (attribute.charAt(0) == '$') continue;
               // Exclude the key attribute unless the key is composite
               if (value.equals("#") || !content.equals(attribute))
                  { sbNa.append(";"+HI.operand(attribute));
                    // Tabulate values of parameter 'attribute'
                    String[] vals = req.getParameterValues(attribute);
                    // Every attribute adds ";" to the values even when all its values are empty,
                    // so names and values stay aligned by position.
                    sbVa.append(";");
                    // Commas go only between non-empty values; for example, Color=red, Color="",
                    // Color=blue yields the slot red,blue (each passed through HI.operand).
                    int first = 1;
                    for (int i=0; i<vals.length; ++i)
                        { if (vals[i].length() == 0) continue;
                          if (first != 0) first = 0;
                          else sbVa.append(",");
                          sbVa.append(HI.operand(vals[i]));
            }   }   }

            // Build the statement
            statement = "$rt()<"+sbNa.toString()+"\n"+sbVa.toString()+"\n"+">";
            ss.z(statement);

            if (ss.hasErrors() || ss.curStatement()!=null) {
                error(); return;
        }   }

        // USER ---------- ---------- ---------- ---------- ----------
        if (user != null) {
            // Build the user statement:
            // $User:"name"($Password:"...",$Service:{...},$Info:"...")

            int endPos;
            // The name is kept as is only if it starts with '"', its next '"' is the last
            // character and it is longer than one character. For example, "ann" in quotes is kept,
            // while ann, a lone quote or "a"b" in quotes go through HI.quote. The same test is
            // applied to password, services and info.
            endPos = user.length() - 1;
            if (user.indexOf('"') != 0 || user.indexOf('"', 1) != endPos ||
                endPos==0)
                user = HI.quote(user);

            // Like $User, $Password may name a field whose value is used; otherwise its own text
            // is the password.
            String password = req.getParameter("$Password");
            if (password != null) {
                String p = req.getParameter(password);
                if (p != null) password = p;
                endPos = password.length() - 1;
                if (password.indexOf('"') != 0 ||
                    password.indexOf('"', 1) != endPos || endPos==0)
                    password = HI.quote(password);
            }

            // Each $Service entry is replaced in place by the value of the field it names, when
            // that field exists.
            String[] service = req.getParameterValues("$Service");
            if (service != null) {
                String fieldValue;
                for (int i=0; i<service.length; ++i) {
                     fieldValue = req.getParameter(service[i]);
                     if (fieldValue != null) service[i] = fieldValue;
                     endPos = service[i].length() - 1;
                     if (service[i].indexOf('"') != 0 ||
                         service[i].indexOf('"', 1) != endPos || endPos==0)
                         service[i] = HI.quote(service[i]);
            }   }

            String info = req.getParameter("$Info");
            if (info != null) {
                String fieldValue = req.getParameter(info);
                if (fieldValue != null) info = fieldValue;
                endPos = info.length() - 1;
                if (info.indexOf('"') != 0 || info.indexOf('"', 1) != endPos ||
                    endPos==0)
                    info = HI.quote(info);
            }

            // Form attribute list
            StringBuffer attrList = new StringBuffer();
            // Parts join in the fixed order password, services, info, with commas only between the
            // parts present. With none present the statement is "$User:name()".
            if (password != null)
               attrList.append ("$Password:" + password);
            if (service != null) {
                if (attrList.length() > 0) attrList.append(",");
                attrList.append("$Service:{");
                for (int i=0; i<service.length; ++i) {
                    if (i > 0) attrList.append(",");
                    attrList.append(service[i]);
                }
                attrList.append("}");
            }
            if (info != null) {
                if (attrList.length() > 0) attrList.append(",");
                attrList.append("$Info:"+info);
            }
            // Execute the user statement
            statement = "$User:" + user + "(" + attrList + ")";
            ss.z(statement);
            if (ss.hasErrors() || ss.curStatement()!=null) { error(); return; }
        }

        // Reached only when every statement built above passed the error checks.
        conf(confirm);
}

/**
 * Warnings are taken from the session before close(); the page then shows the failing statement
 * and those warnings.
 */
void error() throws IOException
    {   Warning[] warnings = ss.warnings();
        ss.close();
        PrintWriter response = hp.writer();
        hp.open();
        response.println("STATEMENT:<BR />");
        response.println(HPage.toHTML(statement));
        response.println("<BR />");
        response.println("ERROR:<BR />");
        HI.warn(response, warnings);
        hp.close();
}

/**
 * Used for bad input that is found before any statement is built, so only the message is written.
 */
void error(String errMsg) throws IOException
    {   ss.close();
        hp.writeMessage(errMsg);
}

/**
 * Called only from the content branch, where data has been set. With a $Warning URL it redirects
 * there. Otherwise it lists the key fields; for example, data {Name, Level} gives "Please return
 * back and enter new Name, or Level".
 */
void warn(String warning) throws IOException
    {   ss.close();
        if (warning != null) {
            warning = res.encodeRedirectUrl(warning);
            res.sendRedirect(warning);
        } else {
            hp.writeMessage("Data are existent already.");
            StringBuffer message = new StringBuffer();
            message.append("Please return back and enter new "+data[0]);
            if (data.length > 1) {
                for (int i=1; i<data.length; ++i)
                    message.append(", or "+data[i]);
            }
            hp.writeMessage(message.toString());
}   }

/**
 * Ends a successful call: it redirects to the $Confirm URL when given, otherwise writes a
 * thank-you message.
 */
void conf(String confirm) throws IOException
    {   ss.close();
        if (confirm != null) {
            confirm = res.encodeRedirectUrl(confirm);
            res.sendRedirect(confirm);
        } else {
            hp.writeMessage("Data recorded. Thanks!");
            hp.writeMessage("Please return back and continue.");
}   }

}
