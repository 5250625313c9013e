/*
 * Turns a list of Expression tokens, each with a type and an optional name, into a Cursor of names
 * looked up in a ScriptFile's tree: select reads existing entries and selectOrCreate builds new
 * paths. Both entry points store the file in context and call analyze first. They then either loop
 * over every base name of root through selectNamed, selectAxisNamed or buildChain, or build once
 * through buildPlain, buildAxis or concatSteps and pass the outcome to the file's defineAll or
 * createAll. The token list's position and the context tree's key and levels are shared state:
 * each builder restarts the list with getFirst and resets the tree after positioning it. Pattern
 * tokens left after the fixed leading steps are checked against each candidate's text by
 * filterMatches, which uses suffixStart for numeric suffixes.
 */
package Sav.script;

import Sav.Auxiliary.DataList;
import Sav.Auxiliary.Long1;

import java.io.IOException;

/**
 * Resolves a tokenized path expression against a script file into a Cursor of matching names. The
 * root is the set of base names the path is applied to; null means the file tree itself and
 * IntCodec.writer is handled as a distinct case.
 */
class ExpressionCompiler implements Selector
{
    Cursor root;
    /**
     * Walked through its own position with getFirst, getNext, getBack, hasNext and cloneNext, so
     * every method that reads it starts again from getFirst.
     */
    DataList tokens;
    /**
     * Set only by select and selectOrCreate; every other method reads it, so one of those two must
     * have run first.
     */
    ScriptFile context;
    /**
     * Set by analyze to 38, 36, 37 or 0 from the first token's type. A nonzero value sends select
     * through the per-name loop, is applied as a level in buildAxis, and makes buildChain key the
     * tree at the base name instead of at level 61.
     */
    int mode;

    /**
     * True when the last token is an open type-2 step without a name. select then expands per base
     * name, and the lookups ask the tree for its last entry under the path instead of finding the
     * path itself.
     */
    boolean trailing;
    /**
     * Set by analyze when any token has type 1; it picks the filtering builders buildAxis and
     * selectAxisNamed over the plain ones.
     */
    boolean hasWildcard;
    /**
     * analyze only ever clears this. While it is still true and root is null, both entry points
     * return the built Cursor directly instead of passing it to defineAll or createAll.
     */
    boolean skipEmpty;

    static boolean enabled = false;

    /**
     * Only root and tokens are stored here; context stays null until select or selectOrCreate
     * runs, and the flags keep their defaults until analyze runs.
     */
    ExpressionCompiler(Cursor root, DataList tokens) {
        this.root = root;
        this.tokens = tokens;
    }

    /**
     * Compiles the token list against the file. With a root other than null or IntCodec.writer, and
     * either a nonzero mode or an open trailing step, each base name is resolved separately and
     * the results are merged. Otherwise the path is built once and combined with the root.
     */
    Cursor select(ScriptFile file) throws IOException {
        // Nothing sets Node.flag; the branches taken when it is nonzero run alternative
        // steps. Every comment below describes the path where it is zero.
        this.context = file;

        // analyze() must run first, since mode, trailing, hasWildcard and skipEmpty all drive the
        // branch choice below.
        this.analyze();
        // Example: mode 0 without a trailing step skips this branch and builds once below, while a
        // first token of type 3 (mode 36) or an open last step enters it.
        if (this.root != null && this.root != IntCodec.writer && (this.mode != 0 || this.trailing)) {
            Cursor result = null;
            // The snapshot is taken before the loop so that MemoryMonitor.releaseThree can compare each partial
            // result against the same starting point.
            Long1 snapshot = MemoryMonitor.snapshotMemory();
            // first(57) and next(57) walk the base names; the loop ends when next returns null and
            // then falls through to read root's type.
            HierarchicalName name = this.root.first(57);
            int state;
            while (true) {
                if (name != null) {
                    // Wildcard patterns need selectAxisNamed, which filters candidates; otherwise
                    // selectNamed resolves the fixed path directly.
                    state = this.hasWildcard ? 1 : 0;
                    if (Node.flag != 0) {
                        break;
                    }

                    Cursor part;
                    if (state != 0) {
                        part = this.selectAxisNamed(name);
                        if (Node.flag != 0) {
                            part = this.selectNamed(name);
                        }
                    } else {
                        part = this.selectNamed(name);
                    }

                    // Invalid parts are dropped. When every part is invalid, result stays null,
                    // and that null is returned unless the root is folded in below.
                    if (part.isValid()) {
                        // The first valid part becomes the result object itself, not a copy, so
                        // later appends grow that part. Example: with names a, b, c where only a
                        // and c are valid, the result is a's Cursor with c's appended.
                        if (result == null) {
                            result = part;
                            if (Node.flag != 0) {
                                result.append(part);
                            }
                        } else {
                            result.append(part);
                        }
                    }

                    // Called once per base name after the merge, so it sees the result as
                    // accumulated so far, or null while no part has been valid.
                    MemoryMonitor.releaseThree(snapshot, file.tree, this.root, result);
                    name = this.root.next(57);
                    if (Node.flag == 0) {
                        continue;
                    }
                }
                // Reached only when the names are exhausted; root's type then decides whether root
                // itself joins the result.
                state = this.root.getType();
                break;
            }

            // If state is 64 but no part was valid, the root is folded into an empty result.
            if (state == 64) {
                if (result == null) {
                    result = new Cursor();
                }
                result.append(this.root);
            }

            return result;
        }

        Cursor result;
        // With no per-name expansion, hasWildcard selects the pattern-matching build and its absence
        // selects a plain path build.
        if (this.hasWildcard) {
            result = this.buildAxis();
            if (Node.flag != 0) {
                result = this.buildPlain();
            }
        } else {
            result = this.buildPlain();
        }

        // defineAll receives root unchanged, which here is null, IntCodec.writer or a root with
        // mode 0 and no trailing step, together with the single built Cursor.
        if (this.skipEmpty && this.root == null) {
            return result;
        } else {
            return file.defineAll(this.root, result);
        }
    }

    /**
     * Derives the flags from the token list. The mode comes from the first token's type: 2 gives
     * 38, 3 gives 36, 4 gives 37 and anything else gives 0. trailing is set when the last token is
     * a type-2 token with no value. hasWildcard is set when any token has type 1. The list must not be
     * empty, because getFirst's result is dereferenced without a check.
     */
    void analyze() {
        Expression first = (Expression)this.tokens.getFirst();
        modeCheck: {
            if (first.type == 2) {
                this.mode = 38;
                if (Node.flag == 0) {
                    break modeCheck;
                }
            }
            if (first.type == 3) {
                this.mode = 36;
                if (Node.flag == 0) {
                    break modeCheck;
                }
            }
            if (first.type == 4) {
                this.mode = 37;
                if (Node.flag != 0) {
                    this.mode = 0;
                }
            } else {
                this.mode = 0;
            }
        }

        // The last token is checked independently of the first, so a one-token list holding an
        // unnamed type-2 token sets both mode 38 and trailing.
        Expression last = (Expression)this.tokens.getLast();
        if (last.type == 2 && last.name == null) {
            this.trailing = true;
            if (Node.flag != 0) {
                this.trailing = false;
            }
        } else {
            this.trailing = false;
        }

        // look for a token of type 1
        Expression token = (Expression)this.tokens.getFirst();
        int found;
        // Walks forward with getNext until a type-1 token or the end; token is left non-null
        // exactly when one was found, which the check after the loop relies on.
        while (true) {
            if (token != null) {
                found = token.type;
                if (Node.flag != 0) {
                    break;
                }
                if (found != 1 || Node.flag != 0) {
                    token = (Expression)this.tokens.getNext();
                    if (Node.flag == 0) {
                        continue;
                    }
                }
            }

            if (token != null) {
                this.hasWildcard = true;
                if (Node.flag != 0) {
                    this.hasWildcard = false;
                }
            } else {
                this.hasWildcard = false;
            }
            found = this.hasWildcard ? 1 : 0;
            break;
        }

        // skipEmpty is cleared by a wildcard or an open trailing step and otherwise keeps its
        // earlier value; nothing here sets it to true.
        if (found != 0 || this.trailing) {
            this.skipEmpty = false;
        }
    }

    /**
     * Joins the names of the leading tokens into one path. It then either returns that path as a
     * single key or, for an open trailing step, adds the last entry found beneath it in the tree.
     * select calls it when root is null or IntCodec.writer, or when mode is 0 without a trailing
     * step.
     */
    Cursor buildPlain() throws IOException {
        HierarchicalName path = null;

        Expression token = (Expression)this.tokens.getFirst();
        // Joining stops at the first token without a name. Example: names a and b followed by an
        // open type-2 token give new HierarchicalName(a, 56, b), and the open token is left for
        // the trailing lookup.
        while (token != null) {
            HierarchicalName value = token.name;
            if (value == null && Node.flag == 0) {
                break;
            }
            join: {
                if (path == null) {
                    path = value;
                    if (Node.flag == 0) {
                        break join;
                    }
                }
                path = new HierarchicalName(path, 56, value);
            }
            token = (Expression)this.tokens.getNext();
            if (Node.flag != 0) {
                break;
            }
        }

        Cursor result = new Cursor();
        if (this.trailing) {
            HierarchicalName found;
            // In select's flow a non-null root here can only be IntCodec.writer. The tree is keyed
            // at level 61 and then by the path, and asked at level 38 for its last level-56 entry.
            if (this.root != null && this.mode == 0) {
                this.context.tree.level(61);
                this.context.tree.setKey(path);
                if (path != null) {
                    this.context.tree.level(56);
                }

                this.context.tree.level(38);
                found = this.context.tree.last(56);
                // The tree is reset because the block below, which also runs for IntCodec.writer,
                // keys the same tree again.
                this.context.tree.reset();
                if (found != null) {
                    // The result is keyed by the path only when a last entry exists, so a failed
                    // lookup leaves this block without adding anything.
                    result.setKey(path);
                    if (path != null) {
                        result.level(56);
                    }

                    result.addKey(found);
                    result.reset();
                }
            }

            // The lookup also runs without a root, and for IntCodec.writer, directly against the
            // file's own tree.
            if (this.root == null || this.root == IntCodec.writer) {
                if (path != null) {
                    this.context.tree.setKey(path);
                    this.context.tree.level(56);
                    result.setKey(path);
                    result.level(56);
                }

                this.context.tree.level(38);
                found = this.context.tree.last(56);
                // found is null when nothing exists under the path; the result then keeps only the
                // path key set just above.
                if (found != null) {
                    result.addKey(found);
                }

                this.context.tree.reset();
                result.reset();
            }
        } else {
            // Without a trailing step the joined path is the whole answer; it is null when the
            // first token has no name.
            result.addKey(path);
        }

        return result;
    }

    /**
     * Builds the candidate set for a wildcard pattern: the named leading tokens form a fixed path,
     * the tree or root's evaluation supplies the names under it, and any pattern tokens left over
     * are applied through filterMatches. lastType carries the type of the last non-5 token in the
     * fixed part, or 5 when there is none, so filterMatches starts in the same quote state the
     * fixed part ended in.
     */
    Cursor buildAxis() throws IOException {
        HierarchicalName path = null;
        int lastType = 5;
        int endsOpen = 0;

        Expression token = (Expression)this.tokens.getFirst();
        while (token != null) {
            HierarchicalName value = token.name;
            // At the first unnamed token, getBack is called before leaving, and the later hasNext
            // and cloneNext calls depend on the position it leaves. endsOpen records whether that
            // token is an open type-2 step.
            if (value == null) {
                this.tokens.getBack();
                endsOpen = token.type == 2 ? 1 : 0;
                if (Node.flag == 0) {
                    break;
                }
            }
            join: {
                if (path == null) {
                    path = value;
                    if (Node.flag == 0) {
                        break join;
                    }
                }
                path = new HierarchicalName(path, 56, value);
            }
            if (token.type != 5) {
                lastType = token.type;
            }
            token = (Expression)this.tokens.getNext();
            if (Node.flag != 0) {
                break;
            }
        }

        Cursor result = new Cursor();
        build: {
            // With mode 0 the tree is keyed at level 61 and then by the path. An open end appends
            // every level-38 entry under it and collapses the result when a path exists; otherwise
            // copyLevels is called with 56, 64 and 0.
            if (this.root == IntCodec.writer) {
                // For IntCodec.writer with a nonzero mode, nothing is built here and the result
                // stays empty.
                if (this.mode != 0) {
                    break build;
                }
                this.context.tree.level(61);
                this.context.tree.setKey(path);
                result.setKey(path);
                if (endsOpen != 0) {
                    if (path != null) {
                        this.context.tree.level(56);
                        result.level(56);
                    }

                    this.context.tree.level(38);
                    result.append(this.context.tree);
                    if (path != null) {
                        result.collapse();
                        if (Node.flag != 0) {
                            result.copyLevels(this.context.tree, 56, 64, 0);
                        }
                    }
                } else {
                    result.copyLevels(this.context.tree, 56, 64, 0);
                }

                this.context.tree.reset();
                if (Node.flag == 0) {
                    break build;
                }
            }

            // Any other root is evaluated with the built Cursor passed as argument 57. With mode 0
            // the evaluation's copy at 57 is taken; otherwise the result is first moved to level
            // mode and 56, and the evaluation is used as it is.
            if (this.root != null) {
                DataList args = new DataList();
                args.add(57, result);
                if (this.mode == 0) {
                    result = this.context.evaluate(this.root, args).copy(57);
                    if (Node.flag != 0) {
                        result.level(this.mode);
                        result.level(56);
                        result = this.context.evaluate(this.root, args);
                    }
                } else {
                    result.level(this.mode);
                    result.level(56);
                    result = this.context.evaluate(this.root, args);
                }

                // The evaluated names have the path prefix removed and are flattened, then keyed
                // by the path again before the open-end wrapping.
                result.removePrefix(path);
                result = result.flatten();
                result.setKey(path);
                // An open end wraps the flattened names one level-38 step deeper inside a fresh
                // Cursor keyed by the same path, and collapses it when the path exists.
                if (endsOpen != 0) {
                    Cursor wrapped = new Cursor();
                    wrapped.setKey(path);
                    if (path != null) {
                        result.level(56);
                        wrapped.level(56);
                    }

                    result.level(38);
                    wrapped.append(result);
                    result = wrapped;
                    if (path != null) {
                        result.collapse();
                        if (Node.flag != 0) {
                            result.setKey(path);
                        }
                    }
                }
            } else {
                result.setKey(path);
            }
        }

        // This applies without a root, or for IntCodec.writer when the context has no pending set.
        // Note the && binds before the ||.
        if (this.root == null || this.root == IntCodec.writer && this.context.pending == null) {
            // Same construction as the IntCodec.writer block above but without the level-61 step;
            // for IntCodec.writer with no pending set, both blocks run on the same result.
            this.context.tree.setKey(path);
            if (endsOpen != 0) {
                if (path != null) {
                    this.context.tree.level(56);
                    result.level(56);
                }

                this.context.tree.level(38);
                result.append(this.context.tree);
                if (path != null) {
                    result.collapse();
                    if (Node.flag != 0) {
                        result.copyLevels(this.context.tree, 56, 64, 0);
                    }
                }
            } else {
                result.copyLevels(this.context.tree, 56, 64, 0);
            }

            this.context.tree.reset();
        }

        // remaining tokens are matched against each resolved name
        if (result.isValid() && this.tokens.hasNext() && token.type != 2) {
            // Matching runs only when candidates exist, tokens remain past the stopping point, and
            // the stopping token is not an open type-2 step; a type-1 stopping token makes
            // filterMatches start in loose mode.
            Cursor source = result;
            Cursor matched = new Cursor();
            matched.setKey(path);
            if (endsOpen != 0) {
                matched.level(56);
            }

            this.filterMatches(lastType, source, this.tokens.cloneNext(), matched, token.type == 1);
            matched.reset();
            return matched;
        }

        // With no pattern left, or no valid candidates, the fixed-path result is reset and
        // returned as it is.
        result.reset();
        return result;
    }

    /**
     * Keeps each level-56 name of source whose text matches the pattern tokens, adding it to
     * matched. For every candidate the tokens are walked left to right with pos as a character
     * index. A type-1 token turns on loose mode, so the next step searches forward instead of
     * matching at pos. A type-2 token checks the numeric suffix and ends the walk, and every other
     * token must match its literal text. A candidate is dropped by setting text to null, and the
     * quote state restarts from lastType for each candidate.
     */
    void filterMatches(int lastType, Cursor source, DataList pattern, Cursor matched, boolean wildcard) throws IOException {
        HierarchicalName previous = null;
        HierarchicalName candidate = source.first(56);

        candidates:
        while (candidate != null) {
            int quote = lastType;
            boolean loose = wildcard;
            String text = candidate.toString();
            int length = text.length();
            int start = 0;
            while (true) {
                int pos = start;
                Expression token = (Expression)pattern.getFirst();
                while (true) {
                    match: {
                        if (token != null) {
                            start = token.type;
                            if (Node.flag != 0) {
                                break;
                            }
                            step: {
                                if (start == 1) {
                                    loose = true;
                                    if (Node.flag == 0) {
                                        break step;
                                    }
                                }
                                // Running out of text before the pattern ends drops the candidate;
                                // this is checked for every step except type 1.
                                if (pos == length) {
                                    text = null;
                                    break match;
                                }
                                HierarchicalName value = token.name;
                                if (token.type == 2) {
                                    // numeric suffix introduced by '#' or '$'
                                    index: {
                                        // In loose mode the suffix position comes from
                                        // suffixStart, but any quote character at or after the
                                        // current pos cancels it. Example: "ab#12" from pos 0
                                        // gives 3, the index of the digits.
                                        if (loose) {
                                            int suffix = suffixStart(text);
                                            if (suffix > 0 && (text.indexOf(34, pos) >= 0 || text.indexOf(39, pos) >= 0)) {
                                                suffix = -1;
                                            }
                                            pos = suffix;
                                            if (Node.flag == 0) {
                                                break index;
                                            }
                                        }
                                        // In strict mode one space may come before the marker. '#'
                                        // is simply skipped, while '$' must be followed by a
                                        // digit. At pos 0 nothing is checked and the whole text is
                                        // canonicalized.
                                        if (pos > 0) {
                                            if (text.charAt(pos) == ' ') {
                                                pos++;
                                            }
                                            if (text.charAt(pos) == '#') {
                                                pos++;
                                                if (Node.flag == 0) {
                                                    break index;
                                                }
                                            }
                                            if (text.charAt(pos) == '$') {
                                                if (++pos == length || text.charAt(pos) < '0' || text.charAt(pos) > '9') {
                                                    pos = -1;
                                                    if (Node.flag != 0) {
                                                        pos = -1;
                                                    }
                                                }
                                            } else {
                                                pos = -1;
                                            }
                                        }
                                    }
                                    // The digits are canonicalized, and a named token also
                                    // requires the canonical text to equal its name, while an
                                    // unnamed one accepts any valid suffix. Either way the type-2
                                    // step ends the walk for this candidate.
                                    String name = null;
                                    if (pos >= 0) {
                                        name = HierarchicalName.canonicalize(text.substring(pos));
                                    }
                                    if (name == null) {
                                        text = null;
                                        break match;
                                    }
                                    if (value != null && !value.toString().equals(name)) {
                                        text = null;
                                    }
                                    break match;
                                }
                                // Tokens of types other than 5 carry their quote characters: the
                                // first character is taken as the quote, and both ends are
                                // stripped. Example: name 'ab' gives the literal ab with quoteChar
                                // '.
                                String literal = value.toString();
                                quoted: {
                                    if (token.type != 5) {
                                        char quoteChar = literal.charAt(0);
                                        literal = literal.substring(1, literal.length() - 1);
                                        // When the previous step was already a non-5 step, the
                                        // quote counts as open and only the inner text is matched;
                                        // otherwise an opening quote must first be found in the
                                        // text.
                                        if (quote != 5) {
                                            break quoted;
                                        }
                                        opening: {
                                            // Loose mode scans forward for quoteChar; meeting the
                                            // other kind of quote first, or reaching the end of
                                            // the text, fails the candidate.
                                            if (loose) {
                                                while (true) {
                                                    int left;
                                                    int right;
                                                    scan: {
                                                        if (pos < length) {
                                                            char c = text.charAt(pos);
                                                            left = c;
                                                            right = quoteChar;
                                                            if (Node.flag == 0) {
                                                                if (left != right || Node.flag != 0) {
                                                                    if (c == '"' || c == '\'') {
                                                                        pos = -1;
                                                                        if (Node.flag == 0) {
                                                                            left = pos;
                                                                            right = length;
                                                                            break scan;
                                                                        }
                                                                    }
                                                                    pos++;
                                                                    if (Node.flag == 0) {
                                                                        continue;
                                                                    }
                                                                    left = pos;
                                                                    right = length;
                                                                } else {
                                                                    left = pos;
                                                                    right = length;
                                                                }
                                                            }
                                                        } else {
                                                            left = pos;
                                                            right = length;
                                                        }
                                                    }
                                                    if (left == right) {
                                                        pos = -1;
                                                        if (Node.flag != 0) {
                                                            break;
                                                        }
                                                    }
                                                    break opening;
                                                }
                                            }
                                            // Strict mode allows exactly one character before the
                                            // opening quote. Example: text a.'b' with pos at 1
                                            // finds ' at 2, and the increment below leaves pos at
                                            // 3 on b.
                                            if (pos + 1 < length && quoteChar == text.charAt(pos + 1)) {
                                                pos++;
                                                if (Node.flag != 0) {
                                                    pos = -1;
                                                }
                                            } else {
                                                pos = -1;
                                            }
                                        }
                                        if (pos < 0) {
                                            text = null;
                                            break quoted;
                                        }
                                        // pos moves past the opening quote and the quote state
                                        // becomes this token's type, so later quoted tokens
                                        // continue inside the same quote.
                                        pos++;
                                        quote = token.type;
                                        if (Node.flag == 0) {
                                            break quoted;
                                        }
                                    }
                                    // An unquoted step after a quoted one fails; in strict mode
                                    // one character before the literal is skipped.
                                    if (quote != 5) {
                                        text = null;
                                    } else if (!loose) {
                                        pos++;
                                    }
                                }
                                if (text == null && Node.flag == 0) {
                                    break match;
                                }
                                int base;
                                int span;
                                advance: {
                                    located: {
                                        scanned: {
                                            // Loose mode searches forward for the literal and, for
                                            // a type-5 token, rejects a match that jumps over a
                                            // quote character; strict mode needs the literal
                                            // exactly at pos.
                                            if (loose) {
                                                int from = pos;
                                                pos = text.indexOf(literal, pos);
                                                if (pos > from && token.type == 5) {
                                                    while (from < pos) {
                                                        char c = text.charAt(from);
                                                        base = c;
                                                        span = 34;
                                                        if (Node.flag != 0) {
                                                            break advance;
                                                        }
                                                        if (base != span && c != '\'') {
                                                            from++;
                                                            if (Node.flag == 0) {
                                                                continue;
                                                            }
                                                        }
                                                        pos = -1;
                                                        if (Node.flag != 0) {
                                                            break scanned;
                                                        }
                                                        break;
                                                    }
                                                }
                                                break located;
                                            }
                                        }
                                        if (!text.startsWith(literal, pos)) {
                                            pos = -1;
                                        }
                                    }
                                    if (pos < 0) {
                                        text = null;
                                        break match;
                                    }
                                    base = pos;
                                    span = literal.length();
                                }
                                // pos moves past the literal and loose mode ends, so only the step
                                // directly after a type-1 token searches forward.
                                pos = base + span;
                                loose = false;
                            }
                            token = (Expression)pattern.getNext();
                            if (Node.flag == 0) {
                                continue;
                            }
                        }
                    }
                    if (text != null) {
                        // The walk may stop on an unnamed final type-2 token. If the previous
                        // accepted name has the same text up to pos and its own suffix starts
                        // there, addKey is called for that previous name before this one.
                        if (token != null && token.name == null && !pattern.hasNext() && previous != null) {
                            String prior = previous.toString();
                            if (prior.regionMatches(0, text, 0, pos) && suffixStart(prior) == pos) {
                                matched.addKey(previous);
                            }
                        }
                        matched.addKey(candidate);
                        // previous changes only on accepted candidates, so the prefix comparison
                        // above is against the last match, not the last candidate.
                        previous = candidate;
                    }
                    candidate = source.next(56);
                    if (Node.flag != 0) {
                        return;
                    }
                    continue candidates;
                }
            }
        }
    }

    // Start of a trailing "#n", "$n" or "#n.m" numeric suffix, or -1
    int suffixStart(String text) {
        char[] chars = new char[text.length()];
        text.getChars(0, text.length(), chars, 0);
        // Example: "ab#12" scans back over 2 and 1 to '#' at 2 and returns 3. "x$3.4" crosses the
        // dot and returns 2. The all-digit "12" returns 0, and text ending in a non-digit returns
        // -1.
        int last = chars.length - 1;
        int index = last;
        int lhs;
        int rhs;
        while (true) {
            if (index >= 0) {
                lhs = chars[index];
                rhs = 48;
                if (Node.flag != 0) {
                    break;
                }
                if (lhs >= rhs && (chars[index] <= '9' || Node.flag != 0)) {
                    index--;
                    if (Node.flag == 0) {
                        continue;
                    }
                }
            }
            lhs = index;
            rhs = last;
            break;
        }

        // No digits at the end means there is no suffix.
        if (lhs == rhs) {
            return -1;
        }

        // A dot with digits after it also needs at least one digit before it, so "a#.5" returns
        // -1.
        if (index > 0 && chars[index] == '.' && index < last) {
            int digit = index - 1;
            int digitLhs;
            int digitRhs;
            while (true) {
                if (digit >= 0) {
                    digitLhs = chars[digit];
                    digitRhs = 48;
                    if (Node.flag != 0) {
                        break;
                    }
                    if (digitLhs >= digitRhs && (chars[digit] <= '9' || Node.flag != 0)) {
                        digit--;
                        if (Node.flag == 0) {
                            continue;
                        }
                    }
                }
                digitLhs = digit;
                digitRhs = index - 1;
                break;
            }

            if (digitLhs == digitRhs) {
                return -1;
            }

            index = digit;
        }

        // The character just before the digits must be '#' or '$'. If the digits reach the start
        // of the text, index is -1 and 0 is returned.
        if (index >= 0 && chars[index] != '#' && chars[index] != '$') {
            return -1;
        }
        index++;
        return index;
    }

    /**
     * Resolves the path beneath one base name, with 57 separating the base from the path. If the
     * base does not exist in the tree, an empty Cursor is returned. A valid result records the name
     * in pending when a pending set is present.
     */
    Cursor selectNamed(HierarchicalName name) throws IOException {
        Cursor result = new Cursor();
        // The tree is keyed by the base name at level 57 before the validity check, and reset on
        // the early return so the next lookup starts from a reset tree.
        this.context.tree.setKey(name).level(57);
        if (!this.context.tree.isValid()) {
            this.context.tree.reset();
            return result;
        }

        result.setKey(name).level(57);
        HierarchicalName path = null;
        Expression token = (Expression)this.tokens.getFirst();
        HierarchicalName found;
        // Names are joined until an unnamed token or the end. Without a trailing step the tree's
        // find locates the joined path; with one, the tree descends through the path to level 38
        // and takes its last level-56 entry.
        while (true) {
            HierarchicalName current;
            join: {
                if (token != null) {
                    HierarchicalName value = token.name;
                    current = value;
                    if (Node.flag != 0) {
                        break join;
                    }
                    if (current != null || Node.flag != 0) {
                        link: {
                            if (path == null) {
                                path = value;
                                if (Node.flag == 0) {
                                    break link;
                                }
                            }
                            path = new HierarchicalName(path, 56, value);
                        }
                        token = (Expression)this.tokens.getNext();
                        if (Node.flag == 0) {
                            continue;
                        }
                    }
                }
                if (!this.trailing) {
                    found = this.context.tree.find(path);
                    if (Node.flag == 0) {
                        break;
                    }
                }
                current = path;
            }
            if (current != null) {
                this.context.tree.setKey(path);
                this.context.tree.level(56);
                result.setKey(path);
                result.level(56);
            }
            this.context.tree.level(38);
            found = this.context.tree.last(56);
            break;
        }

        // Without a trailing step the result holds the base name at 57 followed directly by found,
        // with no path key in between.
        if (found != null) {
            result.addKey(found);
        }

        this.context.tree.reset();
        result.reset();
        if (this.context.pending != null && result.isValid()) {
            this.context.pending.addKey(name);
        }

        return result;
    }

    /**
     * Per-name counterpart of buildAxis: the named leading tokens form a path under the base name,
     * every tree entry reached there becomes a candidate, and filterMatches keeps those matching
     * the remaining tokens. It calls no getBack, and an unnamed token of a type other than 2 ends
     * the path without setting endsOpen. A base name with nothing under the path gives an empty
     * Cursor.
     */
    Cursor selectAxisNamed(HierarchicalName name) throws IOException {
        HierarchicalName path = null;
        int lastType = 5;
        int endsOpen = 0;

        Expression token = (Expression)this.tokens.getFirst();
        while (token != null) {
            HierarchicalName value = token.name;
            if (value == null) {
                if (token.type != 2) {
                    break;
                }
                endsOpen = 1;
                if (Node.flag == 0) {
                    break;
                }
            }
            join: {
                if (path == null) {
                    path = value;
                    if (Node.flag == 0) {
                        break join;
                    }
                }
                path = new HierarchicalName(path, 56, value);
            }
            if (token.type != 5) {
                lastType = token.type;
            }
            token = (Expression)this.tokens.getNext();
            if (Node.flag != 0) {
                break;
            }
        }

        Cursor result = new Cursor();
        // The tree is keyed by the base name at 57 and then by the path; if that position is
        // invalid, the tree is reset and an empty Cursor is returned.
        this.context.tree.setKey(name).level(57);
        this.context.tree.setKey(path);
        if (!this.context.tree.isValid()) {
            this.context.tree.reset();
            return result;
        }

        // source is the same object as result; it receives the tree's entries under the path, one
        // level-38 step deeper when endsOpen.
        Cursor source = result;
        source.setKey(path);
        if (endsOpen != 0) {
            if (path != null) {
                this.context.tree.level(56);
                source.level(56);
            }

            this.context.tree.level(38);
        }

        source.append(this.context.tree);
        this.context.tree.reset();
        Cursor matched = new Cursor();
        // matched is keyed the way the tree was, base name at 57 then the path, so accepted names
        // are stored under the same base.
        matched.setKey(name).level(57);
        matched.setKey(path);
        if (endsOpen != 0 && path != null) {
            matched.level(56);
        }

        this.filterMatches(lastType, source, this.tokens.cloneNext(), matched, token.type == 1);
        matched.reset();
        // pending records the base name only when something matched.
        if (this.context.pending != null && matched.isValid()) {
            this.context.pending.addKey(name);
        }

        return matched;
    }

    /**
     * Like select, but for each base name it falls back to building a new path (buildChain) when
     * matching finds nothing. The result is combined through createAll rather than
     * defineAll.
     */
    Cursor selectOrCreate(ScriptFile file) throws IOException {
        this.context = file;

        this.analyze();
        // Unlike select, any ordinary root is expanded per name whatever the mode or trailing
        // step.
        if (this.root != null && this.root != IntCodec.writer) {
            Cursor result = null;
            Long1 snapshot = MemoryMonitor.snapshotMemory();
            HierarchicalName name = this.root.first(57);
            int state;
            while (true) {
                if (name != null) {
                    state = this.trailing ? 1 : 0;
                    if (Node.flag != 0) {
                        break;
                    }

                    Cursor part;
                    pick: {
                        // Matching is tried only for wildcard patterns without a trailing step;
                        // every other case starts from an empty part and goes straight to
                        // buildChain.
                        if (state == 0 && this.hasWildcard) {
                            part = this.selectAxisNamed(name);
                            if (Node.flag == 0) {
                                break pick;
                            }
                        }
                        part = new Cursor();
                    }

                    // Every part is appended whether valid or not, since a part that matched
                    // nothing has already been replaced by a created chain.
                    if (!part.isValid()) {
                        part = this.buildChain(name);
                    }

                    if (result == null) {
                        result = part;
                        if (Node.flag != 0) {
                            result.append(part);
                        }
                    } else {
                        result.append(part);
                    }

                    MemoryMonitor.releaseThree(snapshot, file.tree, this.root, result);
                    name = this.root.next(57);
                    if (Node.flag == 0) {
                        continue;
                    }
                }
                state = this.root.getType();
                break;
            }

            if (state == 64) {
                if (result == null) {
                    result = new Cursor();
                }
                result.append(this.root);
            }

            return result;
        }

        Cursor result;
        pick: {
            // The single build makes the same choice: buildAxis when possible, and concatSteps
            // when that yields nothing.
            if (!this.trailing && this.hasWildcard) {
                result = this.buildAxis();
                if (Node.flag == 0) {
                    break pick;
                }
            }
            result = new Cursor();
        }

        if (!result.isValid()) {
            result = this.concatSteps();
        }

        if (this.root == null && this.skipEmpty) {
            return result;
        }

        return file.createAll(this.root, result);
    }

    /**
     * Builds a new path under one base name from the tokens and passes it to createAll, with the
     * name as head at mode 57. Type-1 tokens are skipped, and open type-2 steps get the next free
     * number. A step whose first type is 36 or 37 absorbs the later steps other than type 1.
     */
    Cursor buildChain(HierarchicalName name) throws IOException {
        HierarchicalName path = null;

        Expression token = (Expression)this.tokens.getFirst();
        outer:
        while (token != null) {
            int type = token.type;
            int stop = 1;
            retry:
            while (true) {
                step: {
                    // stop is 1, so a type-1 token falls through to getNext without touching the
                    // path.
                    if (type != stop || Node.flag != 0) {
                        HierarchicalName value = token.name;
                        if (token.type == 2 && value == null) {
                            // numbered step: one past the last existing number
                            if (this.mode != 0) {
                                this.context.tree.setKey(name).level(57);
                                if (Node.flag != 0) {
                                    this.context.tree.level(61);
                                }
                            } else {
                                // With a nonzero mode the number lookup is scoped to the base name
                                // at 57; with mode 0 it starts at level 61 instead.
                                this.context.tree.level(61);
                            }

                            if (path != null) {
                                this.context.tree.setKey(path).level(56);
                            }

                            // Example: if the last level-56 entry under the path has number 4, the
                            // new step is 5; with no entry it is 1.
                            int number = 1;
                            this.context.tree.level(38);
                            HierarchicalName found = this.context.tree.last(56);
                            if (found != null) {
                                number = found.getNumber() + 1;
                            }

                            value = new HierarchicalName(number);
                            this.context.tree.reset();
                            if (path == null) {
                                path = value;
                                if (Node.flag == 0) {
                                    break step;
                                }
                            }
                            path = new HierarchicalName(path, 56, value);
                            if (Node.flag == 0) {
                                break step;
                            }
                        }

                        // Merging drops the closing character of the head and the opening
                        // character of each tail. Example: 'ab' followed by 'cd' becomes 'abcd'.
                        // The inner loop keeps merging until the list returns null.
                        int kind = value.firstType();
                        if (kind == 36 || kind == 37) {
                            token = (Expression)this.tokens.getNext();
                            do {
                                if (token == null) {
                                    break;
                                }
                                type = token.type;
                                stop = 1;
                                if (Node.flag != 0) {
                                    continue retry;
                                }
                                if (type != stop || Node.flag != 0) {
                                    HierarchicalName part = token.name;
                                    String head = value.toString();
                                    String tail = part.toString();
                                    String merged = head.substring(0, head.length() - 1)
                                            .concat(tail.substring(1));
                                    value = new HierarchicalName(merged);
                                }
                                token = (Expression)this.tokens.getNext();
                            } while (Node.flag == 0);
                        }

                        if (path == null) {
                            path = value;
                            if (Node.flag == 0) {
                                break step;
                            }
                        }
                        path = new HierarchicalName(path, 56, value);
                    }
                }
                token = (Expression)this.tokens.getNext();
                if (Node.flag != 0) {
                    break;
                }
                continue outer;
            }
            break;
        }

        // head carries the base name with mode 57 and tail the built path; createAll combines them
        // into the returned Cursor.
        Cursor head = new Cursor();
        head.addKey(name);
        head.setMode(57);
        Cursor tail = new Cursor();
        tail.addKey(path);
        return this.context.createAll(head, tail);
    }

    /**
     * Builds one new path from the tokens without any base name, for selectOrCreate when nothing
     * was found. Type-1 tokens are skipped, and open type-2 steps get the next number under the
     * path built so far. Example: steps a, 'b', 'c' give a joined to 'bc'.
     */
    Cursor concatSteps() throws IOException {
        HierarchicalName path = null;
        HierarchicalName prefix = null;
        HierarchicalName quoted = null;

        Expression token = (Expression)this.tokens.getFirst();
        while (token != null) {
            if (token.type != 1 || Node.flag != 0) {
                HierarchicalName value = token.name;
                if (token.type == 2 && value == null) {
                    // There is no level-61 or base-name step here; the tree is keyed by the path
                    // so far only when one exists.
                    if (path != null) {
                        this.context.tree.setKey(path).level(56);
                    }

                    int number = 1;
                    this.context.tree.level(38);
                    HierarchicalName found = this.context.tree.last(56);
                    if (found != null) {
                        number = found.getNumber() + 1;
                    }

                    value = new HierarchicalName(number);
                    this.context.tree.reset();
                }

                HierarchicalName before = path;
                join: {
                    if (path == null) {
                        path = value;
                        if (Node.flag == 0) {
                            break join;
                        }
                    }
                    if (quoted == null) {
                        path = new HierarchicalName(before, 56, value);
                        if (Node.flag == 0) {
                            break join;
                        }
                    }
                    // adjacent quoted steps are merged into one
                    String head = quoted.toString();
                    String tail = value.toString();
                    String merged = head.substring(0, head.length() - 1)
                            .concat(tail.substring(1));
                    quoted = new HierarchicalName(merged);
                    if (prefix == null) {
                        path = quoted;
                        if (Node.flag == 0) {
                            break join;
                        }
                    }
                    path = new HierarchicalName(prefix, 56, quoted);
                }

                // Only the first quoted step is remembered, with the path before it as prefix.
                // quoted is never cleared, so every later step, quoted or not, is merged into it.
                if ((value.isSingleQuoted() || value.isDoubleQuoted()) && quoted == null) {
                    prefix = before;
                    quoted = value;
                }
            }
            token = (Expression)this.tokens.getNext();
            if (Node.flag != 0) {
                break;
            }
        }

        // The result holds only the single built path; nothing is written to the tree here.
        Cursor result = new Cursor();
        result.addKey(path);
        return result;
    }
}
