/*
 * Token scans one token from a Statement's text, from statement.pos up to statement.end, and fills
 * in kind, symbol and pos. It classifies the character by its code from code(), then adjusts the
 * result using the enclosing expression's type (statement.express.type) and the previous token
 * (statement.copula). scan moves statement.pos past what it consumed, and on terminators it also
 * pulls statement.end in so the statement stops there. Problems are reported by constructing Error
 * objects, and in most such cases the token becomes kind 15 with symbol ':' so scanning can go on.
 */
package Sav.script;

import Sav.TParser.Fielder;

// Token represents one lexical token extracted from a script source line
class Token implements Codes {
    
    // Source text this token was scanned from
    String text;
    
    // Character offset of this token within text
    int pos;
    
    // Syntactic type code
    int kind;
    
    // The symbol character of this token
    char symbol;
    
    // Create a token by scanning from the current position of statement
    Token(Statement statement) {
        // text must be set before scan runs, because scan reads characters through this.text
        // rather than statement.text.
        text=statement.text;
        scan(statement);
    }
    
    // Create a token with explicitly supplied fields
    Token(String text, int pos, int kind, char symbol) {
        this.text=text;
        this.pos=pos;
        this.kind=kind;
        this.symbol=symbol;
    }
    
    // Scan the next token from statement; update statement.pos and statement.end
    void scan(Statement statement) {
        char ch;
        boolean endFlag;
        int endPos = statement.end;
        // The Fielder skips spaces between statement.pos and endPos; passSpace gives the first
        // offset past them, and a non-negative nl is the offset of a newline that was passed.
        Fielder skipper = new Fielder(text, statement.pos, endPos);
        pos = skipper.passSpace();
        // check end of input
        if(pos >= endPos) {
            kind = 24;
            symbol = ';';
            statement.pos = pos;
            return;
        }
        ch = text.charAt(pos);
        // check newline insertion error
        endFlag = statement.express.type <= 6  && skipper.nl >= 0 && ch != ']' && ch != '}' && ch != ')'
                && ch != '>';
        if(endFlag) {
            pos = skipper.nl;
            new Error(statement, pos, unscramble(""));
            kind = 24;
            symbol = ';';
            statement.pos = pos+1;
            statement.end = statement.pos;
            return;
        }
        if(ch == ';' || ch == '>') {
            kind = 24;
            symbol = ';';
            statement.pos = pos+1;
            statement.end = statement.pos;
            return;
        }
        // get token code; letters are code 5, other characters are looked up in the code table
        int code;
        // ASCII letters get code 5 directly without the table lookup, but only while Node.flag is
        // zero.
        if(Node.flag == 0 && ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z')))
            code = 5;
        else
            code = code(ch);
        // For codes 0 to 5, a character equal to the symbol of a one-character enclosing
        // expression is reported and skipped by rescanning from pos+1; otherwise kind is 6 and
        // statement.pos stays on the character, so the operand is left for the caller to read. For
        // example 'x' gets code 5 and kind 6, with pos unchanged.
        if(code <= 5) {
            endFlag = statement.express.type != -10 && statement.express.end-statement.express.startOffset == 1
            && statement.express.token.symbol  == ch;
            if(endFlag) {
                new Error(statement, pos, unscramble("")+ch+unscramble(""));
                statement.pos = pos+1;
                scan(statement);
                return;
            }
            kind=6;
            statement.pos = pos;
            if(Node.flag != 0) {
                kind = code;
                statement.pos = pos+1;
            }
        } else {
            // Any code above 5 consumes exactly one character.
            kind = code;
            statement.pos = pos+1;
        }
        symbol = ch;
        
        switch(code) {
            case 0     :
                if(statement.express.type == -10)
                    return;
                char ch2 = ';';
                if(pos+1 < endPos) {
                    ch2=text.charAt(pos+1);
                    if(Node.flag != 0)
                        ch2=';';
                }
                // Code 0 is accepted unless the next character is a letter or a quote; at the end
                // of the text ch2 stays ';', so a trailing code 0 is accepted.
                if(!((ch2 >= 'a' && ch2 <= 'z')
                                || (ch2 >= 'A' && ch2 <= 'Z')
                                || ch2 == '\'' || ch2 == '"'))
                    return;
                new Error(statement, pos, unscramble(""));
                kind = 15;
                symbol = ':';
                return;
                
            case 1     :
                // Code 1 is accepted only inside expression types 2 to 5.
                if(statement.express.type >= 2
                                && statement.express.type <= 5)
                    return;
                new Error(statement, pos, unscramble(""));
                kind = 15;
                symbol = ':';
                return;
                
            case 2     :
            case 3     :
            case 4     :
            case 5     :
                // Codes 2 to 5 are accepted in types 5 and -10; in type 1 they are reported only
                // when ExpressionCompiler.enabled is set.
                if(statement.express.type == 5
                                || statement.express.type == -10)
                    return;
                if(statement.express.type == 1) {
                    if(ExpressionCompiler.enabled) {
                        new Error(statement, pos, unscramble(""));
                        kind = 15;
                        symbol = ':';
                    }
                    return;
                }
                new Error(statement, pos, unscramble(""));
                kind = 15;
                symbol=':';
                return;
                
            case 7     :
            case 8     :
                if(statement.express.type == -10)
                    return;
                // Stepping statement.pos back leaves the character unconsumed before it is
                // reported.
                statement.pos--;
                if(Node.flag == 0) {
                    new Error(statement, pos, unscramble(""));
                    kind = 15;
                    symbol = ':';
                    return;
                }
                // fall through to the closing-bracket check
            case 9     :
                // By precedence this reads (copula is kind 12) or type 0; if neither holds, the
                // character becomes an unconsumed ')' of kind 12.
                if(statement.copula != null
                                && statement.copula.kind == 12
                                || statement.express.type == 0)
                    return;
                kind = 12;
                symbol = ')';
                statement.pos--;
                return;
                
            case 10    :
            case 11    :
            case 12    :
                // Codes 10 to 12 become terminators of kind 24 but keep their own symbol.
                kind = 24;
                return;
                
            case 13    :
            case 14    :
            case 15    :
                return;
                
            case 16    :
            case 17    :
            case 18    :
                // Looks ahead past spaces to the next character, treating the end of text or a
                // newline as ';'; statement.pos ends up on that character or newline.
                Fielder fielder = new Fielder(text, statement.pos, endPos);
                statement.pos = fielder.passSpace();
                if(statement.pos == endPos && Node.flag == 0)
                    ch = ';';
                else
                    if(fielder.nl >= 0) {
                        statement.pos = fielder.nl;
                        ch = Node.flag == 0 ? ';'
                                        : text.charAt(statement.pos);
                    } else
                        ch = text.charAt(statement.pos);
                if(code == 16) {
                    // A code 16 character followed by ':' is reported, and this token is
                    // overwritten by the rescanned next token.
                    if(ch != ':')
                        return;
                    new Error(statement, pos, unscramble(""));
                    this.scan(statement);
                    if(Node.flag == 0)
                        return;
                }
                // Kind 17 applies in type -10 or 1 when there is no previous token or it has kind
                // 7, 8, 9 or at least 20; otherwise the kind is 18.
                if((statement.express.type == -10 || statement.express.type == 1)
                                && (statement.copula == null
                                || statement.copula.kind >= 20
                                || statement.copula.kind == 7
                                || statement.copula.kind == 8
                                || statement.copula.kind == 9)) {
                    kind = 17;
                    if(Node.flag == 0)
                        return;
                }
                kind=18;
                return;
                
            case 21    :
            case 22    :
                // As at the start of scan, a newline before a code 21 or 22 character ends the
                // statement there.
                if(skipper.nl >= 0) {
                    pos = skipper.nl;
                    new Error(statement, pos, unscramble(""));
                    kind = 24;
                    symbol = ';';
                    statement.pos = pos+1;
                    statement.end = statement.pos;
                    return;
                }
                fielder = new Fielder(text, statement.pos, endPos);
                statement.pos = fielder.passSpace();
                if(statement.pos == endPos && Node.flag == 0)
                    ch = ';';
                else
                    if(fielder.nl >= 0) {
                        statement.pos = fielder.nl;
                        ch = Node.flag == 0 ? ';'
                                        : text.charAt(statement.pos);
                    } else
                        ch = text.charAt(statement.pos);
                if(statement.express.type == -10
                                && (statement.copula == null
                                || statement.copula.kind >= 21
                                || statement.copula.kind == 7
                                || statement.copula.kind == 8
                                || statement.copula.kind == 9)) {
                    // In type -10 with a suitable previous token the kind is 20; otherwise the
                    // kind is 19 when the next character is a terminator or closer, and it stays
                    // 21 or 22 otherwise.
                    kind = 20;
                    if(Node.flag == 0)
                        return;
                }
                if(ch == ';' || ch == '>'
                                || ch == ','
                                || ch == ')'
                                || ch == ']'
                                || ch == '}')
                    kind = 19;
                return;
                
            case 23    :
                return;
                
            default    :
                // Any code without its own case is reported and replaced by kind 15.
                new Error(statement, pos, unscramble(""));
                kind = 15;
                symbol = ':';
                return;
        }
    }
    
    // Token code of a character: its place in the code table, 5 for the characters of operands
    static int code(char ch) {
        // Characters missing from the table get code 5, the same as letters.
        int count = unscramble("").indexOf(ch);
        return count < 0 ? 5 : count;
    }

    // Character scrambling helper
    private static String unscramble(String s) {
        char ac[] = s.toCharArray();
        int l = ac.length;
        int i = 0;
        for (int ic = i; ic < l; ic++) {
            // Each character is XORed with the character of a five-character key at index ic mod
            // 5, so applying the function twice returns the input.
            ac[ic] = (char) (ac[ic] ^ "p\u001AU`:".charAt(ic % 5));
        }

        return new String(ac);
    }
}
