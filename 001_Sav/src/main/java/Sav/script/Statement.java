/*
 * Holds one statement of script text, running from a start offset to the next position a Fielder
 * reports, or to the end of the text. analyse tokenises it into an Expression tree through
 * recursive parse calls driven by copula kinds, recording errors as it goes. execute evaluates
 * that tree. On a ZException it rolls back the session's database, variables and spec before
 * rethrowing. The position, text and warning accessors serve Warning objects and callers that
 * report diagnostics.
 */
package Sav.script;

import Sav.Auxiliary.DataList;
import Sav.TParser.Fielder;

import java.io.File;

public class Statement implements Codes
{
    /*
     * This object contains all information concerning a specific expression.
     */
    Session ss;
    /**
     * When set, this statement is nested in an enclosing one: analyse then leaves session.curStm
     * untouched, and Warning prints through the root's session.
     */
    Statement root;
    String  text;
    int     begin;
    int     end;
    int     pos;
    /**
     * Cache of the rendered expression, filled by rightExpression.
     */
    String  rightExpress;
    Expression  expression;
    Expression  express;
    Token       copula;
    int         iLine;

    String      sNewBase;
    int         pSource;
    File        fData;
    int         pData;

    /**
     * errList is replaced on each analyse and failList on each execute, so counts reflect only the
     * latest run.
     */
    DataList    errList = new DataList();
    DataList    failList = new DataList();
    LoadJob   proc;
    boolean     modify;

    Script      scr;

    Statement(String text)
    {
        this(text, 0);
    }
    Statement(int nL,String text, int pos)
    {
        this(text, pos);
        setLineNumber(nL);
    }

    /**
     * begin equals pos; end is the next position the Fielder reports after begin, or the text
     * length when it reports none.
     */
    Statement(String text, int pos)
    {
        this.text = text;
        this.pos = pos;
        begin = pos;

        Fielder fdr = new Fielder (text, begin);

        if (fdr.hasNext())
        {
            end = fdr.nextPos();
            return;
        }
        end = text.length();

    }
    /**
     * Delegates to the five-argument constructor, then links the enclosing statement and records
     * the line number.
     */
    Statement
        (Statement main, int pSource, File fData, int pData, int nL, String text, int pos)
    {
        this (pSource, fData, pData, text, pos);
        root = main;
        setLineNumber(nL);
    }
    /**
     * Delimits the statement in the same way as the (String, int) constructor and also keeps the
     * source and data positions that Warning uses to locate messages.
     */
    Statement (int pSource, File fData, int pData, String text, int pos)
    {
        this.text = text;
        this.pos = pos;
        this.fData = fData;
        this.pData = pData;
        this.pSource = pSource;

        begin = pos;

        Fielder fdr = new Fielder (text, begin);

        if (fdr.hasNext())
        {
            end = fdr.nextPos();
            return;
        }
        end = text.length();
    }
    /**
     * Analyses with no alternate expression and a priority of 128.
     */
    void analyse (Session session)
    {
        analyse (session, null, 128);
    }
    /**
     * Only a top-level statement publishes itself as session.curStm, and it clears it again at the
     * end. Each call resets the errors, the cached rendering and the previous expression before
     * reading the first operand and the copula after it.
     */
    void analyse (Session session, Expression alt, int priority)
    {
        this.ss = session;
        if (root == null)
            session.curStm = this;

        expression = null;
        rightExpress = null;
        errList = new DataList();
        express = new Expression (this);
        copula = new Token (this);

        // An operand of type 1 to 5 that is not followed by a kind-6 copula is wrapped in a
        // synthetic kind-6 expression whose symbol is a blank.
        if ( express.type <= 5 && express.type >= 1
            && copula.kind != 6 )
        {
            express = new Expression
                (this,
                    new Token
                        (this.text,
                        express.end,
                        6,
                        ' '),
                        express);
        }

        // Loops until the copula is ';'. A kind-24 copula is reported as an error and skipped; any
        // other copula consumes further operands through parse, which replaces express and copula.
        while (true)
        {
            if ( copula.symbol == ';' )
                break;
            else if ( copula . kind == 24 )
            {
                new Error
                    ( this,
                        copula . pos,
                        decodeString ( "" ) + copula . symbol
                      + decodeString ( "" ) );
                copula = new Token ( this );
                continue;
            }

            parse ( express, copula );
        }
        expression = express;
        expression . complete ( alt, priority );


        // A modifying statement in a session that does not allow modification is marked with type
        // -10, which isEmpty treats as empty, so execute skips it.
        if (modify && !session . scr_modify)
        {
            expression . markError (decodeString ( "" ) );
            expression . type = -10;
        }
        if (root == null)
            session.curStm = null;
    }
    void parse (Expression subExp, Token subCoo)
    {
        /*
         * This operation parses next operand within an expression, which will be subordinate
         * to respective copula.
         */
        char sym;
        // Reads the next operand and the copula after it, applying the same kind-6 wrapping as
        // analyse.
        express = new Expression (this);
        copula = new Token (this);
        if ( express . type <= 5 && express . type >= 1
            && copula.kind != 6 )
        {
            express=
                new Expression
                    (this,
                        new Token(text,express.end,6,' '),
                        express
                    );
        }

        // Two successive kind-16 copulas, where neither side has already failed with type -10, are
        // reported, and the second is rewritten as kind 15 with ':'.
        if ( copula . kind == 16
                && copula.kind == subCoo.kind
                && subExp . type != -10 && express . type != -10 )
        {
            new Error ( this, copula . pos, decodeString ( "" ) );

                copula.kind = 15;
                copula.symbol = ':';
        }



        // Kinds 7 to 9 open a group: operands are absorbed while the copula kind stays below 24,
        // and then the closing symbol is checked.
        switch (subCoo.kind)
        {
            case 7:
            case 8:
            case 9:
            while
                ( copula.kind < 24 )
                parse ( express, copula );
            // Reaching ';' means the group never closed, so the error points at the opener and the
            // statement end moves to the ';'.
            if ( copula . symbol == ';' )
            {
                new Error ( this, subCoo . pos, decodeString ( "" )
                                                + subCoo . symbol
                                                +  decodeString ( "" ) );
                end = copula.pos;
            }
            else
            {
                // The closing symbol may be the opener plus 2 or plus 1; for example '[' (91)
                // accepts ']' (93), and '(' (40) accepts ')' (41).
                sym = (char) ( subCoo.symbol + 2 );
                if ( sym != copula.symbol )
                {
                    sym = (char) ( subCoo.symbol + 1 );
                    if ( sym != copula.symbol )
                        new Error( this, copula.pos,
                         decodeString ( "" )
                          + copula.symbol + decodeString ( "" ) );
                }
            }
            // Group content with a type below 23 is wrapped in a kind-23 expression with a ','
            // symbol.
            if ( express.type < 23 )
                express = new Expression
                        ( this, new Token
                                 ( this.text,
                                   express.end,
                                   23,
                                  ','
                                 ),
                                   express);
            // The group becomes the right operand of subCoo, with subExp on the left. Its end is
            // advanced past the closing symbol unless the group stopped at ';'.
            express = new Expression ( this, subExp, subCoo, express );
            if ( copula.symbol != ';' )
                express.end++;
            copula = new Token ( this );
            break;
            default:
            // Operands keep being absorbed while the next copula's kind is no greater than
            // subCoo's, so smaller kinds nest deeper on the right before concat joins the result.
            while ( true )
            {
                if ( copula.kind > subCoo.kind )
                    break;
                parse( express, copula );
            }
            express = concat ( subExp, subCoo, express );
        }   // switch, end
    }   // parse, end

    /**
     * When e2 already has the type equal to coo's kind, e1 is added to e2 as another operand and
     * e2's children type is set to coo's symbol, which flattens a chain of like copulas. Otherwise
     * a new binary expression is built.
     */
    Expression concat ( Expression e1, Token coo, Expression e2 )
    {
        if ( coo.kind == e2.type )
        {
            e2.children.getFirst();
            e2.children.setType ( coo.symbol );
            e2.addOperand (e1);
            return e2;
        }
        return new Expression ( this, e1, coo, e2 );
    }

     /**
      * True only when the statement has been analysed and that analysis used this same session.
      */
     boolean isAnalyzed(Session session) {
        return expression != null && ss == session;
    }

    /**
     * Statements that were never analysed or are marked -10 do nothing. A garbage collection is
     * requested before evaluation.
     */
    void execute(Session session) throws ZException
    {
        if (isEmpty())
            return;
        failList = new DataList();

        session.curStm = this;
        Runtime.getRuntime().gc();
        ZException failure = null;
        try
        {
            expression.evaluate();
        }
        catch (ZException f)
        {
            // On failure the session state is rolled back before rethrowing, and curStm still
            // refers to this statement because the reset below is not reached.
            failure = f;
            session.dbh.rollback();
            session.variables.reset();
            session.spec.dropChanges();
        }
        if (failure != null)
            throw failure;
        session.curStm = null;
    }
    public boolean isEmpty()
    {
        return expression == null || expression.type == -10;
    }
    /**
     * Without an expression, both expressBegin and expressEnd return begin, so express() yields an
     * empty substring.
     */
    public int expressBegin() {
        if (expression == null)
            return begin;
        return expression.startOffset;
    }

    public int expressEnd()
    {
        if (expression == null)
            return begin;
        return expression.end;
    }

     public String express()
     {
        return text.substring(expressBegin(), expressEnd());
    }

    public int begin()
    {
        return begin;
    }

    public int end()
    {
        return end;
    }

    public String toString()
    {
        return text.substring(begin(), end());
    }
    String getText()
    {
        return text;
    }
    int index(){
        return expression.type;
    }

    boolean hasCopula() {
        return expression.token != null;
    }
    void setLineNumber(int nL) {
        iLine = nL;
    }
    public int getLineNumber() {
        return iLine;
    }

     File getFData () {
        return fData;
    }
    int getPData () {
        return pData;
    }

    /**
     * The expression is rendered once and cached until the next analyse; when there is no
     * expression, "" is returned and nothing is cached.
     */
    public String rightExpression()
    {
        if (rightExpress != null)
            return rightExpress;
        if (expression == null)
            return "";
        StringBuffer sb = new StringBuffer();
        expression.writeTo(sb);
        rightExpress = sb.toString();
        return rightExpress;
    }

    public boolean hasWarnings()
    {
        return hasErrors() || hasFailures();
    }
    public boolean hasErrors()
    {
        return !errList.isEmpty();
    }
    public boolean hasFailures()
    {
        return !failList.isEmpty();
    }

    /**
     * The array is sized by countWarnings and filled with errors first, then failures.
     */
    public Warning[] warnings()
    {
        Warning warnings[] = new Warning[countWarnings()];
        int n = 0;
        Error errors[] = errors();
        int nEnd = errors.length;
        for (int i = 0; i < nEnd; i++)
            warnings[n++] = errors[i];
        Failure failures[] = failures();
        nEnd = failures.length;
        for (int i = 0; i < nEnd; i++)
            warnings[n++] = failures[i];

        return warnings;
    }
    /**
     * Walks errList from getFirst for exactly size() steps, keeping list order.
     */
    public Error[] errors()
    {
        int nEnd = errList.size();
        Error errors[] = new Error[nEnd];
        Error e = (Error)errList.getFirst();
        for (int i = 0; i < nEnd; i++)
        {
            errors[i] = e;
            e = (Error)errList.getNext();
        }
        return errors;
    }
    public Failure[] failures()
    {
        int nEnd = failList.size();
        Failure failures[] = new Failure[nEnd];
        Failure f = (Failure)failList.getFirst();
        for (int i = 0; i < nEnd; i++)
        {
            failures[i] = f;
            f = (Failure)failList.getNext();
        }
        return failures;
    }

    int countWarnings()
    {
        return countErrors() + countFailures();
    }
    int countErrors()
    {
        return errList.size();
    }
    int countFailures()
    {
        return failList.size();
    }
    /**
     * Returns a string of the same length with each character XORed by a key chosen from its index
     * modulo 5.
     */
    private static String decodeString(String s) {
        char[] chars = s.toCharArray();
        int i = 0;
        for (int len = chars.length; i < len; i++) {
            char c = chars[i];
            int key;
            switch (i % 5) {
                case 0: key = 33; break;
                case 1: key = 98; break;
                case 2: key = 73; break;
                case 3: key = 47; break;
                default: key = 21; break;
            }
            chars[i] = (char) (c ^ key);
        }
        return new String(chars);
    }


}
