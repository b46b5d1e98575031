/*
 * Runs the semantic action for each grammar reduction of a java_cup LR parser, for a grammar whose
 * rules cover literals, calls, operators, statements and function definitions. For each reduction
 * the parser calls the dispatch method with the rule's action number. The matching case reads that
 * rule's right-hand symbols off the parse stack, may call into the owning parser's engine or
 * identifier store, and returns a new nonterminal symbol spanning the reduced symbols. An LR
 * parser reduces each child before its parent, left to right, so the engine calls arrive in
 * postfix order: operands before the operator that uses them, and arguments before the call that
 * takes them. A few symbol values carry data upward, chiefly identifier ids and argument counts,
 * which later reductions read back. The only state kept here is the parser reference; the engine
 * and store belong to that parser and persist across every reduction of a parse.
 */
package com.obbetec.ecmascript;

import com.drabenix.util.CharArrayReference;

import java.util.Stack;

import java_cup.runtime.Symbol;
import java_cup.runtime.lr_parser;

// Semantic actions run by the parser on each reduction.
class CUP$ECMAParser$actions {
    /**
     * The owning parser, fixed at construction. Every case except the final done_parsing call goes
     * through this reference: for the symbol factory that builds each result, for m_ecmaEngine,
     * which receives pushes and operator calls, and for m_globalStore, which turns name tokens
     * into int ids.
     */
    private final ECMAParser parser;

    /**
     * Takes the parser whose engine and store these actions write into. Case 0 calls done_parsing
     * on the parser argument of the dispatch method instead. Factory, engine and store calls all
     * go through this field.
     */
    CUP$ECMAParser$actions(ECMAParser parser) {
        this.parser = parser;
    }

    /**
     * Runs the action for one reduction. act_num selects the rule. The stack holds the parser's
     * Symbol objects with the top at index top, so peek() and elementAt(top) are the same symbol
     * and elementAt(top - k) is k places below it. A rule with n right-hand symbols occupies top -
     * (n - 1) through top. This is why the left bound passed to newSymbol shows the rule's length:
     * elementAt(top - 2) paired with peek() means three symbols. The returned symbol replaces
     * those n symbols once the runtime pops them, so values and positions must be read here,
     * before returning.
     */
    public final Symbol CUP$ECMAParser$do_action(
        int CUP$Parser$act_num,
        lr_parser CUP$Parser$parser,
        Stack CUP$Parser$stack,
        int CUP$Parser$top)
        throws
            Exception {

        // Each case number stands for one grammar rule. Every case ends in a return, so there is
        // no fall-through between cases. A number with no matching case leaves the switch and
        // reaches the exception at the end of the method.
        switch (CUP$Parser$act_num) {
            // Start-rule reduction. The program symbol sits one below the top, with the terminal
            // that follows it on top, so the result spans both and carries the program's value.
            // Program symbols are built only by case 304, whose value is null, so the value handed
            // on here is null too.
            case 0 : {
                Object RESULT = null;
                int Programleft = ((Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 1)).left;
                int Programright = ((Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 1)).right;
                Object Program = ((Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 1)).value;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("$START", 0, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 1), ((Symbol) CUP$Parser$stack.peek()), Program);
                // done_parsing stops the runtime's parse loop once this reduction is done, so no
                // later action runs for this input. It has to be called before the return, and the
                // symbol returned becomes the result of the parse.
                CUP$Parser$parser.done_parsing();
                return CUP$Parser$result;
            }



            // True literal. The engine receives the value as soon as the literal is reduced, ahead
            // of any operator or call that later consumes it. The symbol's own value stays null,
            // so rules that forward this value upward forward null.
            case 1 : {
                Object RESULT = null;

                parser.m_ecmaEngine.push(true);
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("BooleanLiteral", 0, (Symbol) CUP$Parser$stack.peek(), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            // False literal, the mirror of case 1: push(false) happens at once, and the symbol
            // value is null.
            case 2 : {
                Object RESULT = null;

                parser.m_ecmaEngine.push(false);
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("BooleanLiteral", 0, (Symbol) CUP$Parser$stack.peek(), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            // PrimaryExpression from a single SimpleExpression. The child's value is passed up
            // unchanged, which keeps an identifier id from case 12 available higher up: case 33
            // forwards it again, and case 36 reads it as the callee of a call.
            case 3 : {
                Object RESULT = null;
                int SimpleExpressionleft = ((Symbol) CUP$Parser$stack.peek()).left;
                int SimpleExpressionright = ((Symbol) CUP$Parser$stack.peek()).right;
                Object SimpleExpression = ((Symbol) CUP$Parser$stack.peek()).value;

                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("PrimaryExpression", 1, (Symbol) CUP$Parser$stack.peek(), (Symbol) CUP$Parser$stack.peek(), SimpleExpression);
                return CUP$Parser$result;
            }



            // This case and the next reduce one symbol to PrimaryExpression with no engine call
            // and a null value. Any engine work for the child was done when the child itself was
            // reduced.
            case 4 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("PrimaryExpression", 1, (Symbol) CUP$Parser$stack.peek(), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 5 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("PrimaryExpression", 1, (Symbol) CUP$Parser$stack.peek(), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            // PrimaryExpressionInitial mirrors case 3: one child, with its value passed up. This
            // is how case 37, and after it case 40, receive the identifier id that names the
            // function being called.
            case 6 : {
                Object RESULT = null;
                int SimpleExpressionleft = ((Symbol) CUP$Parser$stack.peek()).left;
                int SimpleExpressionright = ((Symbol) CUP$Parser$stack.peek()).right;
                Object SimpleExpression = ((Symbol) CUP$Parser$stack.peek()).value;

                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("PrimaryExpressionInitial", 2, (Symbol) CUP$Parser$stack.peek(), (Symbol) CUP$Parser$stack.peek(), SimpleExpression);
                return CUP$Parser$result;
            }



            // A boolean literal becomes a SimpleExpression. Its value is forwarded, and cases 1
            // and 2 set it to null. The literal's push to the engine already happened in those
            // cases, so nothing is pushed twice.
            case 7 : {
                Object RESULT = null;
                int BooleanLiteralleft = ((Symbol) CUP$Parser$stack.peek()).left;
                int BooleanLiteralright = ((Symbol) CUP$Parser$stack.peek()).right;
                Object BooleanLiteral = ((Symbol) CUP$Parser$stack.peek()).value;

                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("SimpleExpression", 5, (Symbol) CUP$Parser$stack.peek(), (Symbol) CUP$Parser$stack.peek(), BooleanLiteral);
                return CUP$Parser$result;
            }



            case 8 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("SimpleExpression", 5, (Symbol) CUP$Parser$stack.peek(), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 9 : {
                Object RESULT = null;
                int NULLleft = ((Symbol) CUP$Parser$stack.peek()).left;
                int NULLright = ((Symbol) CUP$Parser$stack.peek()).right;
                Object NULL = ((Symbol) CUP$Parser$stack.peek()).value;

                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("SimpleExpression", 5, (Symbol) CUP$Parser$stack.peek(), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 10 : {
                Object RESULT = null;
                int DECIMAL_LITERALleft = ((Symbol) CUP$Parser$stack.peek()).left;
                int DECIMAL_LITERALright = ((Symbol) CUP$Parser$stack.peek()).right;
                Object DECIMAL_LITERAL = ((Symbol) CUP$Parser$stack.peek()).value;

                // The token value is read through toString() and parsed as a decimal number. For
                // example, "42" pushes 42 and "0.5" pushes 0.5. A radix prefix throws
                // NumberFormatException. A null value throws NullPointerException. Both abort the
                // parse.
                parser.m_ecmaEngine.push(Double.parseDouble(DECIMAL_LITERAL.toString()));
                // The symbol keeps the raw token value rather than the parsed number.
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("SimpleExpression", 5, (Symbol) CUP$Parser$stack.peek(), (Symbol) CUP$Parser$stack.peek(), DECIMAL_LITERAL);
                return CUP$Parser$result;
            }



            // String literal. The token value is cast to CharArrayReference, so a value of any
            // other type throws ClassCastException and ends the parse. A null value passes the
            // cast.
            case 11 : {
                Object RESULT = null;
                int STRING_LITERALleft = ((Symbol) CUP$Parser$stack.peek()).left;
                int STRING_LITERALright = ((Symbol) CUP$Parser$stack.peek()).right;
                Object STRING_LITERAL = ((Symbol) CUP$Parser$stack.peek()).value;

                // The same reference object goes to the engine and is kept as the symbol's value.
                // A cast never copies, so both places refer to one object, and a change made
                // through either is visible through the other.
                parser.m_ecmaEngine.push((CharArrayReference) STRING_LITERAL);
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("SimpleExpression", 5, (Symbol) CUP$Parser$stack.peek(), (Symbol) CUP$Parser$stack.peek(), STRING_LITERAL);
                return CUP$Parser$result;
            }



            // Identifier used as an expression. The store turns the token's CharArrayReference
            // into an int id. That id goes to pushIdentifier and is also boxed as the symbol's
            // value. Keeping it on the symbol is what lets a call find its callee. For example,
            // for f(1, 2) where f gets id 7, the value 7 travels up through cases 3 and 33, and
            // case 36 calls executeCall(7, 2).
            case 12 : {
                Object RESULT = null;
                int IDENTIFIERleft = ((Symbol) CUP$Parser$stack.peek()).left;
                int IDENTIFIERright = ((Symbol) CUP$Parser$stack.peek()).right;
                Object IDENTIFIER = ((Symbol) CUP$Parser$stack.peek()).value;

                // storeIdentifier is called on every occurrence of a name, not only the first. The
                // int it returns is used both for the engine push and for the symbol value, so the
                // two always agree within this reduction.
                int identifier = parser.m_globalStore.storeIdentifier((CharArrayReference) IDENTIFIER);
                parser.m_ecmaEngine.pushIdentifier(identifier);
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("SimpleExpression", 5, (Symbol) CUP$Parser$stack.peek(), (Symbol) CUP$Parser$stack.peek(), Integer.valueOf(identifier));
                return CUP$Parser$result;
            }



            case 13 : {
                Object RESULT = null;
                int REGEXP_LITERALleft = ((Symbol) CUP$Parser$stack.peek()).left;
                int REGEXP_LITERALright = ((Symbol) CUP$Parser$stack.peek()).right;
                Object REGEXP_LITERAL = ((Symbol) CUP$Parser$stack.peek()).value;

                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("SimpleExpression", 5, (Symbol) CUP$Parser$stack.peek(), (Symbol) CUP$Parser$stack.peek(), REGEXP_LITERAL);
                return CUP$Parser$result;
            }



            case 14 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("SimpleExpression", 5, (Symbol) CUP$Parser$stack.peek(), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 15 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("SimpleExpression", 5, (Symbol) CUP$Parser$stack.peek(), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            // Three symbols, from top - 2 to the top, become a ParenthesizedExpression with a null
            // value. The inner expression's engine calls were made while it was reduced, so this
            // reduction needs none.
            case 16 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("ParenthesizedExpression", 6, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 2), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            // FunctionExpression from one symbol, in this case and the next. The value is null.
            // The engine calls for a named function come from its child reductions, cases 296 and
            // 297, which run before this one.
            case 17 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("FunctionExpression", 8, (Symbol) CUP$Parser$stack.peek(), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 18 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("FunctionExpression", 8, (Symbol) CUP$Parser$stack.peek(), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            // ObjectLiteral over three symbols, with the field list in the middle at top - 1. Its
            // value is passed up. FieldList symbols are built only by cases 21 and 22, both with
            // null values, so the value forwarded here is null as well.
            case 19 : {
                Object RESULT = null;
                int FieldListleft = ((Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 1)).left;
                int FieldListright = ((Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 1)).right;
                Object FieldList = ((Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 1)).value;

                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("ObjectLiteral", 4, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 2), (Symbol) CUP$Parser$stack.peek(), FieldList);
                return CUP$Parser$result;
            }



            // ObjectLiteral in its two-symbol form, with a null value and no engine call.
            case 20 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("ObjectLiteral", 4, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 1), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            // FieldList from one LiteralField. Case 22 extends a list over three symbols. Unlike
            // ArgumentList, neither form keeps a count, so nothing downstream can learn how many
            // fields there were.
            case 21 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("FieldList", 11, (Symbol) CUP$Parser$stack.peek(), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 22 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("FieldList", 11, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 2), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            // LiteralField spans three symbols, from top - 2 to the top, and makes no engine call.
            // Any pushes come from the expression reductions inside it, which ran earlier.
            case 23 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("LiteralField", 12, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 2), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            // ArrayLiteral in its two-symbol form, value null.
            case 24 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("ArrayLiteral", 3, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 1), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            // ArrayLiteral over three symbols, with ElementList at top - 1. The result carries
            // null. ElementList values are themselves null, set by cases 26 and 27.
            case 25 : {
                Object RESULT = null;
                int ElementListleft = ((Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 1)).left;
                int ElementListright = ((Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 1)).right;
                Object ElementList = ((Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 1)).value;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("ArrayLiteral", 3, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 2), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            // ElementList from one LiteralElement. Case 27 appends over three symbols, and case 28
            // builds the element from one symbol. No element count is kept at any of these steps.
            case 26 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("ElementList", 14, (Symbol) CUP$Parser$stack.peek(), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 27 : {
                Object RESULT = null;
                int ElementListleft = ((Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 2)).left;
                int ElementListright = ((Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 2)).right;
                Object ElementList = ((Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 2)).value;

                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("ElementList", 14, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 2), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 28 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("LiteralElement", 15, (Symbol) CUP$Parser$stack.peek(), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            // LeftSideExpression from a CallExpression keeps its value. An identifier id therefore
            // reaches PostfixExpression through case 54 and UnaryExpression through case 60
            // unchanged.
            case 29 : {
                Object RESULT = null;
                int CallExpressionleft = ((Symbol) CUP$Parser$stack.peek()).left;
                int CallExpressionright = ((Symbol) CUP$Parser$stack.peek()).right;
                Object CallExpression = ((Symbol) CUP$Parser$stack.peek()).value;

                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("LeftSideExpression", 16, (Symbol) CUP$Parser$stack.peek(), (Symbol) CUP$Parser$stack.peek(), CallExpression);
                return CUP$Parser$result;
            }



            case 30 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("LeftSideExpression", 16, (Symbol) CUP$Parser$stack.peek(), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 31 : {
                Object RESULT = null;
                int CallExpressionInitialleft = ((Symbol) CUP$Parser$stack.peek()).left;
                int CallExpressionInitialright = ((Symbol) CUP$Parser$stack.peek()).right;
                Object CallExpressionInitial = ((Symbol) CUP$Parser$stack.peek()).value;

                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("LeftSideExpressionInitial", 19, (Symbol) CUP$Parser$stack.peek(), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 32 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("LeftSideExpressionInitial", 19, (Symbol) CUP$Parser$stack.peek(), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            // CallExpression from a PrimaryExpression, with the value forwarded. This is one step
            // on a callee's path: the id set by case 12 ends up in the symbol just below
            // Arguments, where case 36 reads it.
            case 33 : {
                Object RESULT = null;
                int PrimaryExpressionleft = ((Symbol) CUP$Parser$stack.peek()).left;
                int PrimaryExpressionright = ((Symbol) CUP$Parser$stack.peek()).right;
                Object PrimaryExpression = ((Symbol) CUP$Parser$stack.peek()).value;

                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("CallExpression", 17, (Symbol) CUP$Parser$stack.peek(), (Symbol) CUP$Parser$stack.peek(), PrimaryExpression);
                return CUP$Parser$result;
            }



            case 34 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("CallExpression", 17, (Symbol) CUP$Parser$stack.peek(), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 35 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("CallExpression", 17, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 1), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            // Call with arguments. The callee expression is one below the top and Arguments is on
            // top. By the time this runs, every argument expression has been reduced and its
            // pushes made, and Arguments carries the count built by cases 50 to 53.
            case 36 : {
                Object RESULT = null;
                int CallExpressionleft = ((Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 1)).left;
                int CallExpressionright = ((Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 1)).right;
                Object CallExpression = ((Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 1)).value;
                int Argumentsleft = ((Symbol) CUP$Parser$stack.peek()).left;
                int Argumentsright = ((Symbol) CUP$Parser$stack.peek()).right;
                Object Arguments = ((Symbol) CUP$Parser$stack.peek()).value;

                // Both casts must succeed. The callee value has to be an Integer, namely an
                // identifier id passed up from case 12, and any other type throws
                // ClassCastException and aborts the parse. For g() where g has id 3, the call is
                // executeCall(3, 0).
                parser.m_ecmaEngine.executeCall((Integer) CallExpression, (Integer) Arguments);
                // The result spans callee and arguments and carries null, not the callee id.
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("CallExpression", 17, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 1), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            // CallExpressionInitial from PrimaryExpressionInitial, with the value forwarded. This
            // is the path by which case 40 finds the callee id one below its Arguments symbol.
            case 37 : {
                Object RESULT = null;
                int PrimaryExpressionInitialleft = ((Symbol) CUP$Parser$stack.peek()).left;
                int PrimaryExpressionInitialright = ((Symbol) CUP$Parser$stack.peek()).right;
                Object PrimaryExpressionInitial = ((Symbol) CUP$Parser$stack.peek()).value;

                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("CallExpressionInitial", 20, (Symbol) CUP$Parser$stack.peek(), (Symbol) CUP$Parser$stack.peek(), PrimaryExpressionInitial);
                return CUP$Parser$result;
            }



            case 38 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("CallExpressionInitial", 20, (Symbol) CUP$Parser$stack.peek(), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            // Two-symbol CallExpressionInitial with no engine call. The value of the symbol at top
            // - 1 becomes the result's value.
            case 39 : {
                Object RESULT = null;
                int CallExpressionInitialleft = ((Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 1)).left;
                int CallExpressionInitialright = ((Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 1)).right;
                Object CallExpressionInitial = ((Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 1)).value;

                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("CallExpressionInitial", 20, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 1), (Symbol) CUP$Parser$stack.peek(), CallExpressionInitial);
                return CUP$Parser$result;
            }



            case 40 : {
                Object RESULT = null;
                int CallExpressionInitialleft = ((Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 1)).left;
                int CallExpressionInitialright = ((Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 1)).right;
                Object CallExpressionInitial = ((Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 1)).value;
                int Argumentsleft = ((Symbol) CUP$Parser$stack.peek()).left;
                int Argumentsright = ((Symbol) CUP$Parser$stack.peek()).right;
                Object Arguments = ((Symbol) CUP$Parser$stack.peek()).value;

                // As in case 36, the callee value comes from the symbol below and the count from
                // Arguments, both cast to Integer. The call runs after every argument's actions.
                parser.m_ecmaEngine.executeCall((Integer) CallExpressionInitial, (Integer) Arguments);
                // As in case 36, the result carries null rather than the callee id.
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("CallExpressionInitial", 20, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 1), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            // FullNewExpression spans three symbols and ShortNewExpression, in the next case,
            // spans two. Neither calls the engine nor keeps a value.
            case 41 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("FullNewExpression", 21, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 2), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 42 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("ShortNewExpression", 18, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 1), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            // FullNewSubExpression has two single-symbol forms and, in case 45, a two-symbol form.
            // ShortNewSubExpression has two single-symbol forms. All of them carry null.
            case 43 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("FullNewSubExpression", 22, (Symbol) CUP$Parser$stack.peek(), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 44 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("FullNewSubExpression", 22, (Symbol) CUP$Parser$stack.peek(), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 45 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("FullNewSubExpression", 22, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 1), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 46 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("ShortNewSubExpression", 23, (Symbol) CUP$Parser$stack.peek(), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 47 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("ShortNewSubExpression", 23, (Symbol) CUP$Parser$stack.peek(), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            // MemberOperator over three symbols, with the expression at top - 1. Unlike case 49,
            // nothing is pushed and the value is null.
            case 48 : {
                Object RESULT = null;
                int ExpressionAllowInleft = ((Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 1)).left;
                int ExpressionAllowInright = ((Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 1)).right;
                Object ExpressionAllowIn = ((Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 1)).value;

                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("MemberOperator", 24, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 2), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            // MemberOperator over three symbols: DOT at top - 2, the member's name at top - 1, and
            // Arguments on top. The name symbol's value must be a CharArrayReference, or the cast
            // in the store call throws.
            case 49 : {
                Object RESULT = null;
                int DOTleft = ((Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 2)).left;
                int DOTright = ((Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 2)).right;
                Object DOT = ((Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 2)).value;
                int Argumentsleft = ((Symbol) CUP$Parser$stack.peek()).left;
                int Argumentsright = ((Symbol) CUP$Parser$stack.peek()).right;
                Object Arguments = ((Symbol) CUP$Parser$stack.peek()).value;

                // The arguments were reduced, and their values pushed, before this action runs.
                // For .g(7) the engine therefore receives push(7.0), then pushIdentifier for g,
                // then pushMemberOperator(DOT, 1), so the argument values come before the member
                // name.
                int identifier = parser.m_globalStore.storeIdentifier((CharArrayReference) ((Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 1)).value);
                parser.m_ecmaEngine.pushIdentifier(identifier);
                // The member operator is pushed after the identifier. Code DOT and the value of the
                // rightmost symbol, cast to Integer, are passed as given.
                parser.m_ecmaEngine.pushMemberOperator(ECMASymbols.DOT, (Integer) Arguments);

                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("MemberOperator", 24, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 2), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            // The two-symbol Arguments form carries a count of zero. Cases 36 and 40 read this
            // count, so a call such as h() reaches executeCall with 0.
            case 50 : {
                Object RESULT = null;
                Integer argCount = 0;

                // argCount is boxed to Integer, which matches the casts in cases 36, 40 and 49.
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("Arguments", 25, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 1), (Symbol) CUP$Parser$stack.peek(), argCount);
                return CUP$Parser$result;
            }



            // Three-symbol Arguments. The count is taken from the list in the middle, at top - 1,
            // and passed up unchanged, so the enclosing symbols add nothing to it.
            case 51 : {
                Object RESULT = null;
                int ArgumentListLeftVal = ((Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 1)).left;
                int ArgumentListRightVal = ((Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 1)).right;
                Object ArgumentList = ((Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 1)).value;

                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("Arguments", 25, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 2), (Symbol) CUP$Parser$stack.peek(), ArgumentList);
                return CUP$Parser$result;
            }



            // First argument, so the count starts at 1. The expression's own engine calls already
            // ran when it was reduced, so its value has been handed to the engine by the time this
            // runs.
            case 52 : {
                Object RESULT = null;
                int AssignmentExpressionAllowInleft = ((Symbol) CUP$Parser$stack.peek()).left;
                int AssignmentExpressionAllowInright = ((Symbol) CUP$Parser$stack.peek()).right;
                Object AssignmentExpressionAllowIn = ((Symbol) CUP$Parser$stack.peek()).value;

                Integer argCount = 1;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("ArgumentList", 26, (Symbol) CUP$Parser$stack.peek(), (Symbol) CUP$Parser$stack.peek(), argCount);
                return CUP$Parser$result;
            }



            // A further argument: the list at top - 2, a separator at top - 1, and the new
            // expression on top. The count is the list's count plus one. For f(a, b, c), case 52
            // gives 1, this case then gives 2 and then 3, and case 51 hands 3 on to the call.
            case 53 : {
                Object RESULT = null;
                int ArgumentListleft = ((Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 2)).left;
                int ArgumentListright = ((Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 2)).right;
                Object ArgumentList = ((Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 2)).value;
                int AssignmentExpressionAllowInleft = ((Symbol) CUP$Parser$stack.peek()).left;
                int AssignmentExpressionAllowInright = ((Symbol) CUP$Parser$stack.peek()).right;
                Object AssignmentExpressionAllowIn = ((Symbol) CUP$Parser$stack.peek()).value;

                Integer argCount = 1;
                // A null list value falls back to a count of 1, the same as a lone argument would
                // give. Any non-null value is assumed to be an Integer and throws
                // ClassCastException otherwise.
                if (ArgumentList != null)
                    argCount = ((Integer) ArgumentList).intValue() + 1;

                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("ArgumentList", 26, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 2), (Symbol) CUP$Parser$stack.peek(), argCount);
                return CUP$Parser$result;
            }



            // PostfixExpression from a LeftSideExpression keeps the value. The two-symbol forms in
            // the next two cases carry null and make no engine call.
            case 54 : {
                Object RESULT = null;
                int LeftSideExpressionleft = ((Symbol) CUP$Parser$stack.peek()).left;
                int LeftSideExpressionright = ((Symbol) CUP$Parser$stack.peek()).right;
                Object LeftSideExpression = ((Symbol) CUP$Parser$stack.peek()).value;

                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("PostfixExpression", 27, (Symbol) CUP$Parser$stack.peek(), (Symbol) CUP$Parser$stack.peek(), LeftSideExpression);
                return CUP$Parser$result;
            }



            case 55 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("PostfixExpression", 27, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 1), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 56 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("PostfixExpression", 27, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 1), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            // Initial counterpart of case 54, with the value forwarded. The two-symbol forms in
            // cases 58 and 59 return null.
            case 57 : {
                Object RESULT = null;
                int LeftSideExpressionInitialleft = ((Symbol) CUP$Parser$stack.peek()).left;
                int LeftSideExpressionInitialright = ((Symbol) CUP$Parser$stack.peek()).right;
                Object LeftSideExpressionInitial = ((Symbol) CUP$Parser$stack.peek()).value;

                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("PostfixExpressionInitial", 28, (Symbol) CUP$Parser$stack.peek(), (Symbol) CUP$Parser$stack.peek(), LeftSideExpressionInitial);
                return CUP$Parser$result;
            }



            case 58 : {
                Object RESULT = null;
                int LeftSideExpressionInitialleft = ((Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 1)).left;
                int LeftSideExpressionInitialright = ((Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 1)).right;
                Object LeftSideExpressionInitial = ((Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 1)).value;

                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("PostfixExpressionInitial", 28, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 1), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 59 : {
                Object RESULT = null;
                int LeftSideExpressionInitialleft = ((Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 1)).left;
                int LeftSideExpressionInitialright = ((Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 1)).right;
                Object LeftSideExpressionInitial = ((Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 1)).value;

                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("PostfixExpressionInitial", 28, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 1), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            // UnaryExpression from a PostfixExpression keeps the value. The two-symbol forms from
            // case 61 through case 69 make no engine call and carry null, so whatever their
            // operand pushed stays as pushed.
            case 60 : {
                Object RESULT = null;
                int PostfixExpressionleft = ((Symbol) CUP$Parser$stack.peek()).left;
                int PostfixExpressionright = ((Symbol) CUP$Parser$stack.peek()).right;
                Object PostfixExpression = ((Symbol) CUP$Parser$stack.peek()).value;

                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("UnaryExpression", 29, (Symbol) CUP$Parser$stack.peek(), (Symbol) CUP$Parser$stack.peek(), PostfixExpression);
                return CUP$Parser$result;
            }



            case 61 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("UnaryExpression", 29, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 1), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 62 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("UnaryExpression", 29, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 1), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 63 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("UnaryExpression", 29, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 1), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 64 : {
                Object RESULT = null;
                int OperandleftVal = ((Symbol) CUP$Parser$stack.peek()).left;
                int OperandrightVal = ((Symbol) CUP$Parser$stack.peek()).right;
                Object Operand = ((Symbol) CUP$Parser$stack.peek()).value;

                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("UnaryExpression", 29, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 1), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 65 : {
                Object RESULT = null;
                int OperandleftVal = ((Symbol) CUP$Parser$stack.peek()).left;
                int OperandrightVal = ((Symbol) CUP$Parser$stack.peek()).right;
                Object Operand = ((Symbol) CUP$Parser$stack.peek()).value;

                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("UnaryExpression", 29, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 1), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 66 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("UnaryExpression", 29, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 1), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 67 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("UnaryExpression", 29, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 1), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 68 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("UnaryExpression", 29, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 1), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 69 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("UnaryExpression", 29, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 1), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            // Initial counterpart of case 60, forwarding the value. Cases 71 to 79 are its
            // two-symbol forms, all with null values and no engine call.
            case 70 : {
                Object RESULT = null;
                int PostfixExpressionInitialleft = ((Symbol) CUP$Parser$stack.peek()).left;
                int PostfixExpressionInitialright = ((Symbol) CUP$Parser$stack.peek()).right;
                Object PostfixExpressionInitial = ((Symbol) CUP$Parser$stack.peek()).value;

                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("UnaryExpressionInitial", 30, (Symbol) CUP$Parser$stack.peek(), (Symbol) CUP$Parser$stack.peek(), PostfixExpressionInitial);
                return CUP$Parser$result;
            }



            case 71 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("UnaryExpressionInitial", 30, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 1), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 72 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("UnaryExpressionInitial", 30, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 1), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 73 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("UnaryExpressionInitial", 30, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 1), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 74 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("UnaryExpressionInitial", 30, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 1), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 75 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("UnaryExpressionInitial", 30, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 1), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 76 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("UnaryExpressionInitial", 30, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 1), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 77 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("UnaryExpressionInitial", 30, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 1), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 78 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("UnaryExpressionInitial", 30, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 1), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 79 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("UnaryExpressionInitial", 30, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 1), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            // MultiplicativeExpression from one UnaryExpression passes the value up without an
            // operator call. Example trace: for 2 + 3 * 4 the engine receives push(2.0),
            // push(3.0), push(4.0), op(MUL), op(ADD). The multiplicative rule for 3 * 4 reduces
            // before the additive rule that contains it.
            case 80 : {
                Object RESULT = null;
                int UnaryExpressionleft = ((Symbol) CUP$Parser$stack.peek()).left;
                int UnaryExpressionright = ((Symbol) CUP$Parser$stack.peek()).right;
                Object UnaryExpression = ((Symbol) CUP$Parser$stack.peek()).value;

                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("MultiplicativeExpression", 31, (Symbol) CUP$Parser$stack.peek(), (Symbol) CUP$Parser$stack.peek(), UnaryExpression);
                return CUP$Parser$result;
            }



            case 81 : {
                Object RESULT = null;
                // Both operand reductions have already pushed their values, so op() is applied
                // after them in postfix order. This is the left operand, then the operator token,
                // then the right operand, spanning top - 2 to top. Codes MUL, DIV and MOD pair with
                // the same codes in the Initial rules below, and the two sets must stay in step.
                parser.m_ecmaEngine.op(ECMASymbols.MUL);
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("MultiplicativeExpression", 31, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 2), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 82 : {
                Object RESULT = null;
                // This uses the same postfix ordering as case 81. This rule uses code DIV,
                // matching case 86.
                parser.m_ecmaEngine.op(ECMASymbols.DIV);
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("MultiplicativeExpression", 31, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 2), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 83 : {
                Object RESULT = null;
                // This uses the same postfix ordering. Code MOD here matches case 87.
                parser.m_ecmaEngine.op(ECMASymbols.MOD);
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("MultiplicativeExpression", 31, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 2), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            // Initial counterpart of case 80, forwarding the single child's value with no operator
            // call.
            case 84 : {
                Object RESULT = null;
                int UnaryExpressionInitialleft = ((Symbol) CUP$Parser$stack.peek()).left;
                int UnaryExpressionInitialright = ((Symbol) CUP$Parser$stack.peek()).right;
                Object UnaryExpressionInitial = ((Symbol) CUP$Parser$stack.peek()).value;

                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("MultiplicativeExpressionInitial", 32, (Symbol) CUP$Parser$stack.peek(), (Symbol) CUP$Parser$stack.peek(), UnaryExpressionInitial);
                return CUP$Parser$result;
            }



            // Multiplication in the Initial family, using the same MUL code as case 81. For 6 * 7
            // the engine gets push(6.0), push(7.0), then op(MUL). The pushes come from case 10 as
            // each literal is reduced.
            case 85 : {
                Object RESULT = null;
                parser.m_ecmaEngine.op(ECMASymbols.MUL);
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("MultiplicativeExpressionInitial", 32, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 2), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 86 : {
                Object RESULT = null;
                // This mirrors case 82 with the same code, DIV.
                parser.m_ecmaEngine.op(ECMASymbols.DIV);
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("MultiplicativeExpressionInitial", 32, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 2), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 87 : {
                Object RESULT = null;
                // This mirrors case 83 with the same code, MOD.
                parser.m_ecmaEngine.op(ECMASymbols.MOD);
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("MultiplicativeExpressionInitial", 32, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 2), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            // AdditiveExpression from one MultiplicativeExpression: no operator, and the value is
            // forwarded unchanged.
            case 88 : {
                Object RESULT = null;
                int MultiplicativeExpressionleft = ((Symbol) CUP$Parser$stack.peek()).left;
                int MultiplicativeExpressionright = ((Symbol) CUP$Parser$stack.peek()).right;
                Object MultiplicativeExpression = ((Symbol) CUP$Parser$stack.peek()).value;

                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("AdditiveExpression", 33, (Symbol) CUP$Parser$stack.peek(), (Symbol) CUP$Parser$stack.peek(), MultiplicativeExpression);
                return CUP$Parser$result;
            }



            case 89 : {
                Object RESULT = null;
                // The right operand has already been reduced, including any multiplicative op()
                // calls inside it. The operator therefore runs after the tighter-binding
                // operations in the right operand. Code ADD pairs with case 92.
                parser.m_ecmaEngine.op(ECMASymbols.ADD);
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("AdditiveExpression", 33, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 2), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 90 : {
                Object RESULT = null;
                // This follows the same ordering as case 89. Code MINUS pairs with case 93.
                parser.m_ecmaEngine.op(ECMASymbols.MINUS);
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("AdditiveExpression", 33, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 2), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            // Initial counterpart of case 88, forwarding the value with no operator call.
            case 91 : {
                Object RESULT = null;
                int MultiplicativeExpressionInitialleft = ((Symbol) CUP$Parser$stack.peek()).left;
                int MultiplicativeExpressionInitialright = ((Symbol) CUP$Parser$stack.peek()).right;
                Object MultiplicativeExpressionInitial = ((Symbol) CUP$Parser$stack.peek()).value;

                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("AdditiveExpressionInitial", 34, (Symbol) CUP$Parser$stack.peek(), (Symbol) CUP$Parser$stack.peek(), MultiplicativeExpressionInitial);
                return CUP$Parser$result;
            }



            // Addition in the Initial family, mirroring case 89 with the same ADD code. For 1 + 2
            // the engine gets push(1.0), push(2.0), then op(ADD), the operator coming last because
            // both operands reduce first.
            case 92 : {
                Object RESULT = null;
                parser.m_ecmaEngine.op(ECMASymbols.ADD);
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("AdditiveExpressionInitial", 34, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 2), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            // Subtraction in the Initial family, mirroring case 90. For 4 - 1 the sequence is
            // push(4.0), push(1.0), op(MINUS). Operand order on the engine follows source order,
            // left first.
            case 93 : {
                Object RESULT = null;
                parser.m_ecmaEngine.op(ECMASymbols.MINUS);
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("AdditiveExpressionInitial", 34, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 2), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            // ShiftExpression from one AdditiveExpression, value forwarded. Cases 95 to 97 are the
            // three-symbol forms and return null.
            case 94 : {
                Object RESULT = null;
                int AdditiveExpressionleft = ((Symbol) CUP$Parser$stack.peek()).left;
                int AdditiveExpressionright = ((Symbol) CUP$Parser$stack.peek()).right;
                Object AdditiveExpression = ((Symbol) CUP$Parser$stack.peek()).value;

                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("ShiftExpression", 35, (Symbol) CUP$Parser$stack.peek(), (Symbol) CUP$Parser$stack.peek(), AdditiveExpression);
                return CUP$Parser$result;
            }



            case 95 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("ShiftExpression", 35, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 2), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 96 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("ShiftExpression", 35, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 2), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 97 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("ShiftExpression", 35, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 2), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            // Initial counterpart of case 94. Its three-symbol forms are cases 99 to 101, each
            // with a null value.
            case 98 : {
                Object RESULT = null;
                int AdditiveExpressionInitialleft = ((Symbol) CUP$Parser$stack.peek()).left;
                int AdditiveExpressionInitialright = ((Symbol) CUP$Parser$stack.peek()).right;
                Object AdditiveExpressionInitial = ((Symbol) CUP$Parser$stack.peek()).value;

                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("ShiftExpressionInitial", 36, (Symbol) CUP$Parser$stack.peek(), (Symbol) CUP$Parser$stack.peek(), AdditiveExpressionInitial);
                return CUP$Parser$result;
            }



            case 99 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("ShiftExpressionInitial", 36, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 2), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 100 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("ShiftExpressionInitial", 36, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 2), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 101 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("ShiftExpressionInitial", 36, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 2), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            // RelationalExpressionAllowIn from one ShiftExpression, value forwarded. Cases 103 to
            // 108 are six three-symbol forms returning null.
            case 102 : {
                Object RESULT = null;
                int ShiftExpressionleft = ((Symbol) CUP$Parser$stack.peek()).left;
                int ShiftExpressionright = ((Symbol) CUP$Parser$stack.peek()).right;
                Object ShiftExpression = ((Symbol) CUP$Parser$stack.peek()).value;

                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("RelationalExpressionAllowIn", 37, (Symbol) CUP$Parser$stack.peek(), (Symbol) CUP$Parser$stack.peek(), ShiftExpression);
                return CUP$Parser$result;
            }



            case 103 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("RelationalExpressionAllowIn", 37, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 2), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 104 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("RelationalExpressionAllowIn", 37, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 2), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 105 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("RelationalExpressionAllowIn", 37, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 2), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 106 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("RelationalExpressionAllowIn", 37, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 2), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 107 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("RelationalExpressionAllowIn", 37, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 2), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 108 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("RelationalExpressionAllowIn", 37, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 2), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            // Initial counterpart of case 102. Cases 110 to 115 are its six three-symbol forms,
            // each returning null.
            case 109 : {
                Object RESULT = null;
                int ShiftExpressionInitialleft = ((Symbol) CUP$Parser$stack.peek()).left;
                int ShiftExpressionInitialright = ((Symbol) CUP$Parser$stack.peek()).right;
                Object ShiftExpressionInitial = ((Symbol) CUP$Parser$stack.peek()).value;

                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("RelationalExpressionInitialAllowIn", 38, (Symbol) CUP$Parser$stack.peek(), (Symbol) CUP$Parser$stack.peek(), ShiftExpressionInitial);
                return CUP$Parser$result;
            }



            case 110 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("RelationalExpressionInitialAllowIn", 38, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 2), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 111 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("RelationalExpressionInitialAllowIn", 38, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 2), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 112 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("RelationalExpressionInitialAllowIn", 38, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 2), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 113 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("RelationalExpressionInitialAllowIn", 38, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 2), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 114 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("RelationalExpressionInitialAllowIn", 38, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 2), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 115 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("RelationalExpressionInitialAllowIn", 38, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 2), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            // RelationalExpressionNoIn from one ShiftExpression. Its three-symbol forms, cases 117
            // to 121, number five, one fewer than the AllowIn set.
            case 116 : {
                Object RESULT = null;
                int ShiftExpressionleft = ((Symbol) CUP$Parser$stack.peek()).left;
                int ShiftExpressionright = ((Symbol) CUP$Parser$stack.peek()).right;
                Object ShiftExpression = ((Symbol) CUP$Parser$stack.peek()).value;

                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("RelationalExpressionNoIn", 39, (Symbol) CUP$Parser$stack.peek(), (Symbol) CUP$Parser$stack.peek(), ShiftExpression);
                return CUP$Parser$result;
            }



            case 117 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("RelationalExpressionNoIn", 39, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 2), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 118 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("RelationalExpressionNoIn", 39, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 2), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 119 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("RelationalExpressionNoIn", 39, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 2), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 120 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("RelationalExpressionNoIn", 39, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 2), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 121 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("RelationalExpressionNoIn", 39, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 2), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            // EqualityExpressionAllowIn from one relational expression, value forwarded. Cases 123
            // to 126 are four three-symbol forms returning null.
            case 122 : {
                Object RESULT = null;
                int RelationalExpressionAllowInleft = ((Symbol) CUP$Parser$stack.peek()).left;
                int RelationalExpressionAllowInright = ((Symbol) CUP$Parser$stack.peek()).right;
                Object RelationalExpressionAllowIn = ((Symbol) CUP$Parser$stack.peek()).value;

                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("EqualityExpressionAllowIn", 40, (Symbol) CUP$Parser$stack.peek(), (Symbol) CUP$Parser$stack.peek(), RelationalExpressionAllowIn);
                return CUP$Parser$result;
            }



            case 123 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("EqualityExpressionAllowIn", 40, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 2), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 124 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("EqualityExpressionAllowIn", 40, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 2), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 125 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("EqualityExpressionAllowIn", 40, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 2), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 126 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("EqualityExpressionAllowIn", 40, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 2), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            // Initial counterpart of case 122. Cases 128 to 131 are its four three-symbol forms.
            case 127 : {
                Object RESULT = null;
                int RelationalExpressionInitialAllowInleft = ((Symbol) CUP$Parser$stack.peek()).left;
                int RelationalExpressionInitialAllowInright = ((Symbol) CUP$Parser$stack.peek()).right;
                Object RelationalExpressionInitialAllowIn = ((Symbol) CUP$Parser$stack.peek()).value;

                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("EqualityExpressionInitialAllowIn", 41, (Symbol) CUP$Parser$stack.peek(), (Symbol) CUP$Parser$stack.peek(), RelationalExpressionInitialAllowIn);
                return CUP$Parser$result;
            }



            case 128 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("EqualityExpressionInitialAllowIn", 41, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 2), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 129 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("EqualityExpressionInitialAllowIn", 41, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 2), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 130 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("EqualityExpressionInitialAllowIn", 41, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 2), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 131 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("EqualityExpressionInitialAllowIn", 41, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 2), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            // NoIn counterpart of case 122. Cases 133 to 136 are its four three-symbol forms.
            case 132 : {
                Object RESULT = null;
                int RelationalExpressionNoInleft = ((Symbol) CUP$Parser$stack.peek()).left;
                int RelationalExpressionNoInright = ((Symbol) CUP$Parser$stack.peek()).right;
                Object RelationalExpressionNoIn = ((Symbol) CUP$Parser$stack.peek()).value;

                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("EqualityExpressionNoIn", 42, (Symbol) CUP$Parser$stack.peek(), (Symbol) CUP$Parser$stack.peek(), RelationalExpressionNoIn);
                return CUP$Parser$result;
            }



            case 133 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("EqualityExpressionNoIn", 42, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 2), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 134 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("EqualityExpressionNoIn", 42, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 2), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 135 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("EqualityExpressionNoIn", 42, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 2), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 136 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("EqualityExpressionNoIn", 42, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 2), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            // BitwiseAndExpressionAllowIn from one equality expression keeps its value. Case 138
            // is the three-symbol form, with a null value.
            case 137 : {
                Object RESULT = null;
                int EqualityExpressionAllowInleft = ((Symbol) CUP$Parser$stack.peek()).left;
                int EqualityExpressionAllowInright = ((Symbol) CUP$Parser$stack.peek()).right;
                Object EqualityExpressionAllowIn = ((Symbol) CUP$Parser$stack.peek()).value;

                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("BitwiseAndExpressionAllowIn", 43, (Symbol) CUP$Parser$stack.peek(), (Symbol) CUP$Parser$stack.peek(), EqualityExpressionAllowIn);
                return CUP$Parser$result;
            }



            case 138 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("BitwiseAndExpressionAllowIn", 43, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 2), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            // Initial counterpart of case 137, with case 140 as its three-symbol form.
            case 139 : {
                Object RESULT = null;
                int EqualityExpressionInitialAllowInleft = ((Symbol) CUP$Parser$stack.peek()).left;
                int EqualityExpressionInitialAllowInright = ((Symbol) CUP$Parser$stack.peek()).right;
                Object EqualityExpressionInitialAllowIn = ((Symbol) CUP$Parser$stack.peek()).value;

                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("BitwiseAndExpressionInitialAllowIn", 44, (Symbol) CUP$Parser$stack.peek(), (Symbol) CUP$Parser$stack.peek(), EqualityExpressionInitialAllowIn);
                return CUP$Parser$result;
            }



            case 140 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("BitwiseAndExpressionInitialAllowIn", 44, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 2), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            // NoIn counterpart of case 137, with case 142 as its three-symbol form.
            case 141 : {
                Object RESULT = null;
                int EqualityExpressionNoInleft = ((Symbol) CUP$Parser$stack.peek()).left;
                int EqualityExpressionNoInright = ((Symbol) CUP$Parser$stack.peek()).right;
                Object EqualityExpressionNoIn = ((Symbol) CUP$Parser$stack.peek()).value;

                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("BitwiseAndExpressionNoIn", 45, (Symbol) CUP$Parser$stack.peek(), (Symbol) CUP$Parser$stack.peek(), EqualityExpressionNoIn);
                return CUP$Parser$result;
            }



            case 142 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("BitwiseAndExpressionNoIn", 45, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 2), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            // BitwiseXorExpressionAllowIn from one BitwiseAnd expression keeps its value. Case 144
            // is the three-symbol form.
            case 143 : {
                Object RESULT = null;
                int BitwiseAndExpressionAllowInleft = ((Symbol) CUP$Parser$stack.peek()).left;
                int BitwiseAndExpressionAllowInright = ((Symbol) CUP$Parser$stack.peek()).right;
                Object BitwiseAndExpressionAllowIn = ((Symbol) CUP$Parser$stack.peek()).value;

                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("BitwiseXorExpressionAllowIn", 46, (Symbol) CUP$Parser$stack.peek(), (Symbol) CUP$Parser$stack.peek(), BitwiseAndExpressionAllowIn);
                return CUP$Parser$result;
            }



            case 144 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("BitwiseXorExpressionAllowIn", 46, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 2), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            // Initial counterpart of case 143, with case 146 as its three-symbol form.
            case 145 : {
                Object RESULT = null;
                int BitwiseAndExpressionInitialAllowInleft = ((Symbol) CUP$Parser$stack.peek()).left;
                int BitwiseAndExpressionInitialAllowInright = ((Symbol) CUP$Parser$stack.peek()).right;
                Object BitwiseAndExpressionInitialAllowIn = ((Symbol) CUP$Parser$stack.peek()).value;

                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("BitwiseXorExpressionInitialAllowIn", 47, (Symbol) CUP$Parser$stack.peek(), (Symbol) CUP$Parser$stack.peek(), BitwiseAndExpressionInitialAllowIn);
                return CUP$Parser$result;
            }



            case 146 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("BitwiseXorExpressionInitialAllowIn", 47, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 2), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            // NoIn counterpart of case 143, with case 148 as its three-symbol form.
            case 147 : {
                Object RESULT = null;
                int BitwiseAndExpressionNoInleft = ((Symbol) CUP$Parser$stack.peek()).left;
                int BitwiseAndExpressionNoInright = ((Symbol) CUP$Parser$stack.peek()).right;
                Object BitwiseAndExpressionNoIn = ((Symbol) CUP$Parser$stack.peek()).value;

                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("BitwiseXorExpressionNoIn", 48, (Symbol) CUP$Parser$stack.peek(), (Symbol) CUP$Parser$stack.peek(), BitwiseAndExpressionNoIn);
                return CUP$Parser$result;
            }



            case 148 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("BitwiseXorExpressionNoIn", 48, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 2), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            // BitwiseOrExpressionAllowIn from one BitwiseXor expression keeps its value. Case 150
            // is the three-symbol form.
            case 149 : {
                Object RESULT = null;
                int BitwiseXorExpressionAllowInleft = ((Symbol) CUP$Parser$stack.peek()).left;
                int BitwiseXorExpressionAllowInright = ((Symbol) CUP$Parser$stack.peek()).right;
                Object BitwiseXorExpressionAllowIn = ((Symbol) CUP$Parser$stack.peek()).value;

                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("BitwiseOrExpressionAllowIn", 49, (Symbol) CUP$Parser$stack.peek(), (Symbol) CUP$Parser$stack.peek(), BitwiseXorExpressionAllowIn);
                return CUP$Parser$result;
            }



            case 150 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("BitwiseOrExpressionAllowIn", 49, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 2), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            // Initial counterpart of case 149, with case 152 as its three-symbol form.
            case 151 : {
                Object RESULT = null;
                int BitwiseXorExpressionInitialAllowInleft = ((Symbol) CUP$Parser$stack.peek()).left;
                int BitwiseXorExpressionInitialAllowInright = ((Symbol) CUP$Parser$stack.peek()).right;
                Object BitwiseXorExpressionInitialAllowIn = ((Symbol) CUP$Parser$stack.peek()).value;

                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("BitwiseOrExpressionInitialAllowIn", 50, (Symbol) CUP$Parser$stack.peek(), (Symbol) CUP$Parser$stack.peek(), BitwiseXorExpressionInitialAllowIn);
                return CUP$Parser$result;
            }



            case 152 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("BitwiseOrExpressionInitialAllowIn", 50, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 2), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            // NoIn counterpart of case 149, with case 154 as its three-symbol form.
            case 153 : {
                Object RESULT = null;
                int BitwiseXorExpressionNoInleft = ((Symbol) CUP$Parser$stack.peek()).left;
                int BitwiseXorExpressionNoInright = ((Symbol) CUP$Parser$stack.peek()).right;
                Object BitwiseXorExpressionNoIn = ((Symbol) CUP$Parser$stack.peek()).value;

                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("BitwiseOrExpressionNoIn", 51, (Symbol) CUP$Parser$stack.peek(), (Symbol) CUP$Parser$stack.peek(), BitwiseXorExpressionNoIn);
                return CUP$Parser$result;
            }



            case 154 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("BitwiseOrExpressionNoIn", 51, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 2), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            // LogicalAndExpressionAllowIn from one BitwiseOr expression keeps its value. Case 156
            // is the three-symbol form, with a null value.
            case 155 : {
                Object RESULT = null;
                int BitwiseOrExpressionAllowInleft = ((Symbol) CUP$Parser$stack.peek()).left;
                int BitwiseOrExpressionAllowInright = ((Symbol) CUP$Parser$stack.peek()).right;
                Object BitwiseOrExpressionAllowIn = ((Symbol) CUP$Parser$stack.peek()).value;

                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("LogicalAndExpressionAllowIn", 52, (Symbol) CUP$Parser$stack.peek(), (Symbol) CUP$Parser$stack.peek(), BitwiseOrExpressionAllowIn);
                return CUP$Parser$result;
            }



            case 156 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("LogicalAndExpressionAllowIn", 52, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 2), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            // Initial counterpart of case 155, with case 158 as its three-symbol form.
            case 157 : {
                Object RESULT = null;
                int BitwiseOrExpressionInitialAllowInleft = ((Symbol) CUP$Parser$stack.peek()).left;
                int BitwiseOrExpressionInitialAllowInright = ((Symbol) CUP$Parser$stack.peek()).right;
                Object BitwiseOrExpressionInitialAllowIn = ((Symbol) CUP$Parser$stack.peek()).value;

                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("LogicalAndExpressionInitialAllowIn", 53, (Symbol) CUP$Parser$stack.peek(), (Symbol) CUP$Parser$stack.peek(), BitwiseOrExpressionInitialAllowIn);
                return CUP$Parser$result;
            }



            case 158 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("LogicalAndExpressionInitialAllowIn", 53, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 2), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            // NoIn counterpart of case 155, with case 160 as its three-symbol form.
            case 159 : {
                Object RESULT = null;
                int BitwiseOrExpressionNoInleft = ((Symbol) CUP$Parser$stack.peek()).left;
                int BitwiseOrExpressionNoInright = ((Symbol) CUP$Parser$stack.peek()).right;
                Object BitwiseOrExpressionNoIn = ((Symbol) CUP$Parser$stack.peek()).value;

                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("LogicalAndExpressionNoIn", 54, (Symbol) CUP$Parser$stack.peek(), (Symbol) CUP$Parser$stack.peek(), BitwiseOrExpressionNoIn);
                return CUP$Parser$result;
            }



            case 160 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("LogicalAndExpressionNoIn", 54, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 2), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            // LogicalOrExpressionAllowIn from one LogicalAnd expression keeps its value. Case 162
            // is the three-symbol form.
            case 161 : {
                Object RESULT = null;
                int LogicalAndExpressionAllowInleft = ((Symbol) CUP$Parser$stack.peek()).left;
                int LogicalAndExpressionAllowInright = ((Symbol) CUP$Parser$stack.peek()).right;
                Object LogicalAndExpressionAllowIn = ((Symbol) CUP$Parser$stack.peek()).value;

                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("LogicalOrExpressionAllowIn", 55, (Symbol) CUP$Parser$stack.peek(), (Symbol) CUP$Parser$stack.peek(), LogicalAndExpressionAllowIn);
                return CUP$Parser$result;
            }



            case 162 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("LogicalOrExpressionAllowIn", 55, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 2), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            // Initial counterpart of case 161, with case 164 as its three-symbol form.
            case 163 : {
                Object RESULT = null;
                int LogicalAndExpressionInitialAllowInleft = ((Symbol) CUP$Parser$stack.peek()).left;
                int LogicalAndExpressionInitialAllowInright = ((Symbol) CUP$Parser$stack.peek()).right;
                Object LogicalAndExpressionInitialAllowIn = ((Symbol) CUP$Parser$stack.peek()).value;

                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("LogicalOrExpressionInitialAllowIn", 56, (Symbol) CUP$Parser$stack.peek(), (Symbol) CUP$Parser$stack.peek(), LogicalAndExpressionInitialAllowIn);
                return CUP$Parser$result;
            }



            case 164 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("LogicalOrExpressionInitialAllowIn", 56, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 2), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            // NoIn counterpart of case 161, with case 166 as its three-symbol form.
            case 165 : {
                Object RESULT = null;
                int LogicalAndExpressionNoInleft = ((Symbol) CUP$Parser$stack.peek()).left;
                int LogicalAndExpressionNoInright = ((Symbol) CUP$Parser$stack.peek()).right;
                Object LogicalAndExpressionNoIn = ((Symbol) CUP$Parser$stack.peek()).value;

                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("LogicalOrExpressionNoIn", 57, (Symbol) CUP$Parser$stack.peek(), (Symbol) CUP$Parser$stack.peek(), LogicalAndExpressionNoIn);
                return CUP$Parser$result;
            }



            case 166 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("LogicalOrExpressionNoIn", 57, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 2), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            // ConditionalExpressionAllowIn from one LogicalOr expression, value forwarded. This
            // forwarding chain from case 12 up to here is how an identifier id can reach an
            // assignment expression.
            case 167 : {
                Object RESULT = null;
                int LogicalOrExpressionAllowInleft = ((Symbol) CUP$Parser$stack.peek()).left;
                int LogicalOrExpressionAllowInright = ((Symbol) CUP$Parser$stack.peek()).right;
                Object LogicalOrExpressionAllowIn = ((Symbol) CUP$Parser$stack.peek()).value;

                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("ConditionalExpressionAllowIn", 58, (Symbol) CUP$Parser$stack.peek(), (Symbol) CUP$Parser$stack.peek(), LogicalOrExpressionAllowIn);
                return CUP$Parser$result;
            }



            // Five symbols, from top - 4 to the top, reduce to a conditional with a null value and
            // no engine call.
            case 168 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("ConditionalExpressionAllowIn", 58, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 4), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 169 : {
                Object RESULT = null;
                int LogicalOrExpressionInitialAllowInleft = ((Symbol) CUP$Parser$stack.peek()).left;
                int LogicalOrExpressionInitialAllowInright = ((Symbol) CUP$Parser$stack.peek()).right;
                Object LogicalOrExpressionInitialAllowIn = ((Symbol) CUP$Parser$stack.peek()).value;

                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("ConditionalExpressionInitialAllowIn", 59, (Symbol) CUP$Parser$stack.peek(), (Symbol) CUP$Parser$stack.peek(), LogicalOrExpressionInitialAllowIn);
                return CUP$Parser$result;
            }



            // Initial counterpart of case 168, also spanning five symbols with a null value.
            case 170 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("ConditionalExpressionInitialAllowIn", 59, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 4), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 171 : {
                Object RESULT = null;
                int LogicalOrExpressionNoInleft = ((Symbol) CUP$Parser$stack.peek()).left;
                int LogicalOrExpressionNoInright = ((Symbol) CUP$Parser$stack.peek()).right;
                Object LogicalOrExpressionNoIn = ((Symbol) CUP$Parser$stack.peek()).value;

                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("ConditionalExpressionNoIn", 60, (Symbol) CUP$Parser$stack.peek(), (Symbol) CUP$Parser$stack.peek(), LogicalOrExpressionNoIn);
                return CUP$Parser$result;
            }



            // NoIn counterpart of case 168, spanning five symbols with a null value.
            case 172 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("ConditionalExpressionNoIn", 60, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 4), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            // AssignmentExpressionAllowIn from one conditional, value forwarded. This is the
            // symbol that ArgumentList (cases 52 and 53) and VariableInitializerAllowIn (case 244)
            // read on top of the stack.
            case 173 : {
                Object RESULT = null;
                int ConditionalExpressionAllowInleft = ((Symbol) CUP$Parser$stack.peek()).left;
                int ConditionalExpressionAllowInright = ((Symbol) CUP$Parser$stack.peek()).right;
                Object ConditionalExpressionAllowIn = ((Symbol) CUP$Parser$stack.peek()).value;

                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("AssignmentExpressionAllowIn", 13, (Symbol) CUP$Parser$stack.peek(), (Symbol) CUP$Parser$stack.peek(), ConditionalExpressionAllowIn);
                return CUP$Parser$result;
            }



            // Plain assignment over three symbols. For x = 5 the engine receives pushIdentifier
            // for x, then push(5.0), then op(ASSIGN), because the left side reduces before the
            // right side is read.
            case 174 : {
                Object RESULT = null;
                // As in case 180, op(ASSIGN) runs once both sides have been reduced and pushed.
                parser.m_ecmaEngine.op(ECMASymbols.ASSIGN);
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("AssignmentExpressionAllowIn", 13, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 2), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 175 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("AssignmentExpressionAllowIn", 13, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 2), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            // Initial counterpart of case 173, forwarding the value.
            case 176 : {
                Object RESULT = null;
                int ConditionalExpressionInitialAllowInleft = ((Symbol) CUP$Parser$stack.peek()).left;
                int ConditionalExpressionInitialAllowInright = ((Symbol) CUP$Parser$stack.peek()).right;
                Object ConditionalExpressionInitialAllowIn = ((Symbol) CUP$Parser$stack.peek()).value;

                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("AssignmentExpressionInitialAllowIn", 61, (Symbol) CUP$Parser$stack.peek(), (Symbol) CUP$Parser$stack.peek(), ConditionalExpressionInitialAllowIn);
                return CUP$Parser$result;
            }



            case 177 : {
                Object RESULT = null;
                // As in case 180, op(ASSIGN) runs once both sides have been reduced and pushed.
                parser.m_ecmaEngine.op(ECMASymbols.ASSIGN);
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("AssignmentExpressionInitialAllowIn", 61, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 2), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 178 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("AssignmentExpressionInitialAllowIn", 61, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 2), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            // NoIn counterpart of case 173, forwarding the value that case 246 reads.
            case 179 : {
                Object RESULT = null;
                int ConditionalExpressionNoInleft = ((Symbol) CUP$Parser$stack.peek()).left;
                int ConditionalExpressionNoInright = ((Symbol) CUP$Parser$stack.peek()).right;
                Object ConditionalExpressionNoIn = ((Symbol) CUP$Parser$stack.peek()).value;

                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("AssignmentExpressionNoIn", 62, (Symbol) CUP$Parser$stack.peek(), (Symbol) CUP$Parser$stack.peek(), ConditionalExpressionNoIn);
                return CUP$Parser$result;
            }



            case 180 : {
                Object RESULT = null;
                // op(ASSIGN) runs only after both sides of the three-symbol rule have been reduced
                // and pushed. The compound assignment rules make no engine call.
                parser.m_ecmaEngine.op(ECMASymbols.ASSIGN);
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("AssignmentExpressionNoIn", 62, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 2), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 181 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("AssignmentExpressionNoIn", 62, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 2), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            // CompoundAssignment has eleven single-symbol alternatives, this case through case
            // 192. Each reduces one symbol with a null value and records nothing in the engine.
            case 182 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("CompoundAssignment", 63, (Symbol) CUP$Parser$stack.peek(), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 183 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("CompoundAssignment", 63, (Symbol) CUP$Parser$stack.peek(), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 184 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("CompoundAssignment", 63, (Symbol) CUP$Parser$stack.peek(), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 185 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("CompoundAssignment", 63, (Symbol) CUP$Parser$stack.peek(), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 186 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("CompoundAssignment", 63, (Symbol) CUP$Parser$stack.peek(), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 187 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("CompoundAssignment", 63, (Symbol) CUP$Parser$stack.peek(), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 188 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("CompoundAssignment", 63, (Symbol) CUP$Parser$stack.peek(), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 189 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("CompoundAssignment", 63, (Symbol) CUP$Parser$stack.peek(), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 190 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("CompoundAssignment", 63, (Symbol) CUP$Parser$stack.peek(), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 191 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("CompoundAssignment", 63, (Symbol) CUP$Parser$stack.peek(), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 192 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("CompoundAssignment", 63, (Symbol) CUP$Parser$stack.peek(), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            // ExpressionAllowIn from one assignment expression, value forwarded. Case 194 is the
            // three-symbol form with a null value.
            case 193 : {
                Object RESULT = null;
                int AssignmentExpressionAllowInleft = ((Symbol) CUP$Parser$stack.peek()).left;
                int AssignmentExpressionAllowInright = ((Symbol) CUP$Parser$stack.peek()).right;
                Object AssignmentExpressionAllowIn = ((Symbol) CUP$Parser$stack.peek()).value;

                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("ExpressionAllowIn", 7, (Symbol) CUP$Parser$stack.peek(), (Symbol) CUP$Parser$stack.peek(), AssignmentExpressionAllowIn);
                return CUP$Parser$result;
            }



            case 194 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("ExpressionAllowIn", 7, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 2), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            // Initial counterpart of case 193, with case 196 as its three-symbol form.
            case 195 : {
                Object RESULT = null;
                int AssignmentExpressionInitialAllowInleft = ((Symbol) CUP$Parser$stack.peek()).left;
                int AssignmentExpressionInitialAllowInright = ((Symbol) CUP$Parser$stack.peek()).right;
                Object AssignmentExpressionInitialAllowIn = ((Symbol) CUP$Parser$stack.peek()).value;

                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("ExpressionInitialAllowIn", 64, (Symbol) CUP$Parser$stack.peek(), (Symbol) CUP$Parser$stack.peek(), AssignmentExpressionInitialAllowIn);
                return CUP$Parser$result;
            }



            case 196 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("ExpressionInitialAllowIn", 64, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 2), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            // NoIn counterpart of case 193, with case 198 as its three-symbol form.
            case 197 : {
                Object RESULT = null;
                int AssignmentExpressionNoInleft = ((Symbol) CUP$Parser$stack.peek()).left;
                int AssignmentExpressionNoInright = ((Symbol) CUP$Parser$stack.peek()).right;
                Object AssignmentExpressionNoIn = ((Symbol) CUP$Parser$stack.peek()).value;

                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("ExpressionNoIn", 65, (Symbol) CUP$Parser$stack.peek(), (Symbol) CUP$Parser$stack.peek(), AssignmentExpressionNoIn);
                return CUP$Parser$result;
            }



            case 198 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("ExpressionNoIn", 65, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 2), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            // OptionalExpression forwards the expression's value. Case 200 is the other
            // single-symbol form, with null.
            case 199 : {
                Object RESULT = null;
                int ExpressionAllowInleft = ((Symbol) CUP$Parser$stack.peek()).left;
                int ExpressionAllowInright = ((Symbol) CUP$Parser$stack.peek()).right;
                Object ExpressionAllowIn = ((Symbol) CUP$Parser$stack.peek()).value;

                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("OptionalExpression", 66, (Symbol) CUP$Parser$stack.peek(), (Symbol) CUP$Parser$stack.peek(), ExpressionAllowIn);
                return CUP$Parser$result;
            }



            case 200 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("OptionalExpression", 66, (Symbol) CUP$Parser$stack.peek(), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            // StatementNoShortIf alternatives run from here to case 216, each over one or two
            // symbols. None calls the engine itself; their engine work happens in the child rules,
            // which reduce first.
            case 201 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("StatementNoShortIf", 67, (Symbol) CUP$Parser$stack.peek(), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 202 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("StatementNoShortIf", 67, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 1), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 203 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("StatementNoShortIf", 67, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 1), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 204 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("StatementNoShortIf", 67, (Symbol) CUP$Parser$stack.peek(), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 205 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("StatementNoShortIf", 67, (Symbol) CUP$Parser$stack.peek(), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 206 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("StatementNoShortIf", 67, (Symbol) CUP$Parser$stack.peek(), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 207 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("StatementNoShortIf", 67, (Symbol) CUP$Parser$stack.peek(), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 208 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("StatementNoShortIf", 67, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 1), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 209 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("StatementNoShortIf", 67, (Symbol) CUP$Parser$stack.peek(), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 210 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("StatementNoShortIf", 67, (Symbol) CUP$Parser$stack.peek(), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 211 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("StatementNoShortIf", 67, (Symbol) CUP$Parser$stack.peek(), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 212 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("StatementNoShortIf", 67, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 1), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 213 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("StatementNoShortIf", 67, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 1), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 214 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("StatementNoShortIf", 67, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 1), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 215 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("StatementNoShortIf", 67, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 1), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 216 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("StatementNoShortIf", 67, (Symbol) CUP$Parser$stack.peek(), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            // StatementFull alternatives run from here to case 232, one or two symbols each, all
            // with null values and no engine call.
            case 217 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("StatementFull", 85, (Symbol) CUP$Parser$stack.peek(), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 218 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("StatementFull", 85, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 1), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 219 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("StatementFull", 85, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 1), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 220 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("StatementFull", 85, (Symbol) CUP$Parser$stack.peek(), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 221 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("StatementFull", 85, (Symbol) CUP$Parser$stack.peek(), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 222 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("StatementFull", 85, (Symbol) CUP$Parser$stack.peek(), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 223 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("StatementFull", 85, (Symbol) CUP$Parser$stack.peek(), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 224 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("StatementFull", 85, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 1), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 225 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("StatementFull", 85, (Symbol) CUP$Parser$stack.peek(), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 226 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("StatementFull", 85, (Symbol) CUP$Parser$stack.peek(), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 227 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("StatementFull", 85, (Symbol) CUP$Parser$stack.peek(), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 228 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("StatementFull", 85, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 1), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 229 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("StatementFull", 85, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 1), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 230 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("StatementFull", 85, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 1), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 231 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("StatementFull", 85, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 1), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 232 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("StatementFull", 85, (Symbol) CUP$Parser$stack.peek(), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            // OptionalSemicolon from one symbol, value null.
            case 233 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("OptionalSemicolon", 70, (Symbol) CUP$Parser$stack.peek(), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            // EmptyStatement from one symbol, value null.
            case 234 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("EmptyStatement", 68, (Symbol) CUP$Parser$stack.peek(), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            // ExpressionStatement from one symbol. It makes no engine call of its own; the
            // expression's calls already ran.
            case 235 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("ExpressionStatement", 69, (Symbol) CUP$Parser$stack.peek(), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            // VariableDefinition over two symbols, with a null value.
            case 236 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("VariableDefinition", 71, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 1), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            // VariableDeclarationListAllowIn from one declaration. Case 238 extends it over three
            // symbols. No count of declarations is kept.
            case 237 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("VariableDeclarationListAllowIn", 91, (Symbol) CUP$Parser$stack.peek(), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 238 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("VariableDeclarationListAllowIn", 91, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 2), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            // NoIn counterpart of case 237, with case 240 as its three-symbol form.
            case 239 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("VariableDeclarationListNoIn", 94, (Symbol) CUP$Parser$stack.peek(), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 240 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("VariableDeclarationListNoIn", 94, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 2), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            // Declaration with a name and an initializer. The name is at top - 1 and the
            // initializer on top.
            case 241 : {
                Object RESULT = null;
                int IDENTIFIERleft = ((Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 1)).left;
                int IDENTIFIERright = ((Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 1)).right;
                Object IDENTIFIER = ((Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 1)).value;
                int VariableInitializerAllowInleft = ((Symbol) CUP$Parser$stack.peek()).left;
                int VariableInitializerAllowInright = ((Symbol) CUP$Parser$stack.peek()).right;
                Object VariableInitializerAllowIn = ((Symbol) CUP$Parser$stack.peek()).value;

                // The name symbol's value must be a CharArrayReference, or the cast throws
                // ClassCastException and ends the parse.
                int identifier = parser.m_globalStore.storeIdentifier((CharArrayReference) IDENTIFIER);
                // pushVariable runs only after the initializer has been reduced. For var x = 5 the
                // engine therefore receives push(5.0), then assign() from case 244, then
                // pushVariable for x. The declaration itself carries null.
                parser.m_ecmaEngine.pushVariable(identifier);
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("VariableDeclarationAllowIn", 92, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 1), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            // NoIn counterpart of case 241, with the same order: the initializer's pushes and case
            // 246's assign() come before pushVariable.
            case 242 : {
                Object RESULT = null;
                int IDENTIFIERleft = ((Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 1)).left;
                int IDENTIFIERright = ((Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 1)).right;
                Object IDENTIFIER = ((Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 1)).value;
                int VariableInitializerNoInleft = ((Symbol) CUP$Parser$stack.peek()).left;
                int VariableInitializerNoInright = ((Symbol) CUP$Parser$stack.peek()).right;
                Object VariableInitializerNoIn = ((Symbol) CUP$Parser$stack.peek()).value;

                int identifier = parser.m_globalStore.storeIdentifier((CharArrayReference) IDENTIFIER);
                parser.m_ecmaEngine.pushVariable(identifier);
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("VariableDeclarationNoIn", 93, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 1), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            // Single-symbol initializer, with a null value and no assign() call.
            case 243 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("VariableInitializerAllowIn", 95, (Symbol) CUP$Parser$stack.peek(), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            // Two-symbol initializer with the expression on top. The expression has already made
            // all its engine calls.
            case 244 : {
                Object RESULT = null;
                int AssignmentExpressionAllowInleft = ((Symbol) CUP$Parser$stack.peek()).left;
                int AssignmentExpressionAllowInright = ((Symbol) CUP$Parser$stack.peek()).right;
                Object AssignmentExpressionAllowIn = ((Symbol) CUP$Parser$stack.peek()).value;

                // assign() runs after every engine call made while reducing the expression, and
                // before the enclosing declaration's pushVariable in case 241.
                parser.m_ecmaEngine.assign();
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("VariableInitializerAllowIn", 95, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 1), (Symbol) CUP$Parser$stack.peek(), AssignmentExpressionAllowIn);
                return CUP$Parser$result;
            }



            case 245 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("VariableInitializerNoIn", 96, (Symbol) CUP$Parser$stack.peek(), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 246 : {
                Object RESULT = null;
                int AssignmentExpressionNoInleft = ((Symbol) CUP$Parser$stack.peek()).left;
                int AssignmentExpressionNoInright = ((Symbol) CUP$Parser$stack.peek()).right;
                Object AssignmentExpressionNoIn = ((Symbol) CUP$Parser$stack.peek()).value;

                // As in case 244, assign() runs once the expression's actions have run. The
                // expression's value is passed up unchanged.
                parser.m_ecmaEngine.assign();
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("VariableInitializerNoIn", 96, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 1), (Symbol) CUP$Parser$stack.peek(), AssignmentExpressionNoIn);
                return CUP$Parser$result;
            }



            // Block spans three symbols and has a null value.
            case 247 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("Block", 72, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 2), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            // BlockStatements from one symbol in this case and the next. Cases 250 and 251 build
            // the prefix from one or two symbols.
            case 248 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("BlockStatements", 97, (Symbol) CUP$Parser$stack.peek(), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 249 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("BlockStatements", 97, (Symbol) CUP$Parser$stack.peek(), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 250 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("BlockStatementsPrefix", 98, (Symbol) CUP$Parser$stack.peek(), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 251 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("BlockStatementsPrefix", 98, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 1), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            // LabeledStatementFull spans three symbols. LabeledStatementNoShortIf, in the next
            // case, does the same.
            case 252 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("LabeledStatementFull", 86, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 2), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 253 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("LabeledStatementNoShortIf", 73, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 2), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            // IfStatementFull in its three-symbol form. Case 255 is the five-symbol form. Neither
            // calls the engine.
            case 254 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("IfStatementFull", 87, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 2), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 255 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("IfStatementFull", 87, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 4), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            // IfStatementNoShortIf spans five symbols, from top - 4 to the top.
            case 256 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("IfStatementNoShortIf", 74, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 4), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            // SwitchStatement in its four-symbol form. Case 258 spans six symbols.
            case 257 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("SwitchStatement", 75, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 3), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 258 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("SwitchStatement", 75, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 5), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            // CaseGroups from one symbol, or two in case 260. CaseGroup and LastCaseGroup each
            // span two symbols.
            case 259 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("CaseGroups", 99, (Symbol) CUP$Parser$stack.peek(), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 260 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("CaseGroups", 99, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 1), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 261 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("CaseGroup", 100, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 1), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 262 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("LastCaseGroup", 103, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 1), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            // CaseGuards from one or two symbols. CaseGuard spans three symbols in case 265 and
            // two in case 266.
            case 263 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("CaseGuards", 102, (Symbol) CUP$Parser$stack.peek(), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 264 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("CaseGuards", 102, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 1), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 265 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("CaseGuard", 101, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 2), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 266 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("CaseGuard", 101, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 1), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            // DoStatement spans four symbols, from top - 3 to the top.
            case 267 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("DoStatement", 76, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 3), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            // WhileStatementFull spans three symbols, as does WhileStatementNoShortIf in the next
            // case.
            case 268 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("WhileStatementFull", 88, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 2), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 269 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("WhileStatementNoShortIf", 77, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 2), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            // ForStatementFull spans five symbols, as does ForStatementNoShortIf in the next case.
            case 270 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("ForStatementFull", 90, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 4), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 271 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("ForStatementNoShortIf", 78, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 4), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            // ForInit in its five-symbol form. Case 273 is the three-symbol form.
            case 272 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("ForInit", 104, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 4), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 273 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("ForInit", 104, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 2), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            // ForInitializer has two single-symbol forms and, in case 276, a two-symbol form.
            case 274 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("ForInitializer", 105, (Symbol) CUP$Parser$stack.peek(), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 275 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("ForInitializer", 105, (Symbol) CUP$Parser$stack.peek(), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 276 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("ForInitializer", 105, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 1), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            // ForInBinding from one symbol, or two in case 278.
            case 277 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("ForInBinding", 106, (Symbol) CUP$Parser$stack.peek(), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 278 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("ForInBinding", 106, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 1), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            // WithStatementFull spans three symbols, as does WithStatementNoShortIf in the next
            // case.
            case 279 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("WithStatementFull", 89, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 2), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 280 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("WithStatementNoShortIf", 79, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 2), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            // ContinueStatement and BreakStatement each span two symbols. OptionalLabel, in cases
            // 283 and 284, is a single symbol.
            case 281 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("ContinueStatement", 80, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 1), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 282 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("BreakStatement", 81, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 1), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 283 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("OptionalLabel", 107, (Symbol) CUP$Parser$stack.peek(), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 284 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("OptionalLabel", 107, (Symbol) CUP$Parser$stack.peek(), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            // ReturnStatement over two symbols, from top - 1 to the top.
            case 285 : {
                Object RESULT = null;

                // Any expression inside the rule was reduced first, so its pushes come before
                // executeReturn(). For a returned 1 the engine sees push(1.0) and then
                // executeReturn().
                parser.m_ecmaEngine.executeReturn();
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("ReturnStatement", 82, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 1), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            // ThrowStatement spans two symbols and makes no engine call.
            case 286 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("ThrowStatement", 83, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 1), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            // TryStatement spans three symbols here and in case 288, and four in case 289.
            case 287 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("TryStatement", 84, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 2), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 288 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("TryStatement", 84, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 2), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 289 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("TryStatement", 84, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 3), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            // CatchClauses from one symbol, or two in case 291. CatchClause spans five symbols,
            // and FinallyClause spans two.
            case 290 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("CatchClauses", 108, (Symbol) CUP$Parser$stack.peek(), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 291 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("CatchClauses", 108, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 1), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 292 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("CatchClause", 110, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 4), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 293 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("FinallyClause", 109, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 1), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            // FunctionDefinition from one FormalParametersAndBody symbol.
            case 294 : {
                Object RESULT = null;
                int FormalParametersAndBodyleft = ((Symbol) CUP$Parser$stack.peek()).left;
                int FormalParametersAndBodyright = ((Symbol) CUP$Parser$stack.peek()).right;
                Object FormalParametersAndBody = ((Symbol) CUP$Parser$stack.peek()).value;

                // endFunction is called only for a non-null value, which is cast to Integer and
                // unboxed. A null value skips the call entirely.
                if (FormalParametersAndBody != null) {
                    parser.m_ecmaEngine.endFunction(((Integer) FormalParametersAndBody).intValue());
                }
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("FunctionDefinition", 111, (Symbol) CUP$Parser$stack.peek(), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            // AnonymousFunction spans two symbols, with a null value.
            case 295 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("AnonymousFunction", 9, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 1), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            // NamedFunction over two symbols, with the name at top - 1.
            case 296 : {
                Object RESULT = null;
                int IDENTIFIERleft = ((Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 1)).left;
                int IDENTIFIERright = ((Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 1)).right;
                Object IDENTIFIER = ((Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 1)).value;

                // The store's int id is autoboxed into RESULT, so this NamedFunction symbol
                // carries the function's id as an Integer.
                RESULT = parser.m_globalStore.storeIdentifier((CharArrayReference) IDENTIFIER);
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("NamedFunction", 10, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 2), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            // Single-symbol NamedFunction. The name token's CharArrayReference goes straight to
            // the engine's storeFunction without passing through the store, and the value is null.
            case 297 : {
                Object RESULT = null;
                int IDENTIFIERleft = ((Symbol) CUP$Parser$stack.peek()).left;
                int IDENTIFIERright = ((Symbol) CUP$Parser$stack.peek()).right;
                Object IDENTIFIER = ((Symbol) CUP$Parser$stack.peek()).value;

                parser.m_ecmaEngine.storeFunction((CharArrayReference) IDENTIFIER);
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("NamedFunction", 10, (Symbol) CUP$Parser$stack.peek(), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            // FormalParametersAndBody spans six symbols, from top - 5 to the top, with
            // FormalParameters at top - 4. Its value is null.
            case 298 : {
                Object RESULT = null;
                int FormalParametersleft = ((Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 4)).left;
                int FormalParametersright = ((Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 4)).right;
                Object FormalParameters = ((Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 4)).value;

                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("FormalParametersAndBody", 112, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 5), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            // FormalParameters from one symbol. The function name is read from the symbol one
            // below the top.
            case 299 : {
                Object RESULT = null;
                // That symbol's value must be a CharArrayReference. Unlike case 303, the symbol
                // kind is not checked before the name is taken.
                Symbol name = ((Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 1));
                int identifier = parser.m_globalStore.storeIdentifier((CharArrayReference) name.value);
                // beginFunction receives the name's id from the store. It runs as this reduction
                // happens, before any later parameter or body reductions.
                parser.m_ecmaEngine.beginFunction(identifier);
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("FormalParameters", 113, (Symbol) CUP$Parser$stack.peek(), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            // FormalParameters from a prefix, forwarding the prefix's value.
            case 300 : {
                Object RESULT = null;
                int FormalParametersPrefixleft = ((Symbol) CUP$Parser$stack.peek()).left;
                int FormalParametersPrefixright = ((Symbol) CUP$Parser$stack.peek()).right;
                Object FormalParametersPrefix = ((Symbol) CUP$Parser$stack.peek()).value;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("FormalParameters", 113, (Symbol) CUP$Parser$stack.peek(), (Symbol) CUP$Parser$stack.peek(), FormalParametersPrefix);
                return CUP$Parser$result;
            }



            // A single parameter starts the prefix. Its value is the parameter's value, which case
            // 303 sets to the raw name token.
            case 301 : {
                Object RESULT = null;
                int FormalParametersPrefixleft = ((Symbol) CUP$Parser$stack.peek()).left;
                int FormalParametersPrefixright = ((Symbol) CUP$Parser$stack.peek()).right;
                Object FormalParametersPrefix = ((Symbol) CUP$Parser$stack.peek()).value;

                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("FormalParametersPrefix", 116, (Symbol) CUP$Parser$stack.peek(), (Symbol) CUP$Parser$stack.peek(), FormalParametersPrefix);
                return CUP$Parser$result;
            }



            // A further parameter extends the prefix over three symbols. The value becomes null.
            case 302 : {
                Object RESULT = null;
                int FormalParametersPrefixleft = ((Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 2)).left;
                int FormalParametersPrefixright = ((Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 2)).right;
                Object FormalParametersPrefix = ((Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 2)).value;
                int FormalParameterleft = ((Symbol) CUP$Parser$stack.peek()).left;
                int FormalParameterright = ((Symbol) CUP$Parser$stack.peek()).right;
                Object FormalParameter = ((Symbol) CUP$Parser$stack.peek()).value;

                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("FormalParametersPrefix", 116, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 2), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 303 : {
                Object RESULT = null;
                int IDENTIFIERleft = ((Symbol) CUP$Parser$stack.peek()).left;
                int IDENTIFIERright = ((Symbol) CUP$Parser$stack.peek()).right;
                Object IDENTIFIER = ((Symbol) CUP$Parser$stack.peek()).value;

                // beginFunction is called only when the symbol just below this parameter carries
                // terminal id LEFT_PAREN, and the name is then taken from two below. Parameters preceded
                // by any other symbol skip this block. The function is therefore begun at most
                // once per parameter list, and always before its first pushFunctionParameter. The
                // symbol at top - 2 must hold a CharArrayReference, or the cast fails.
                if (((Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 1)).sym == ECMASymbols.LEFT_PAREN) {
                    Symbol name = (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 2);
                    int identifier = parser.m_globalStore.storeIdentifier((CharArrayReference) name.value);
                    parser.m_ecmaEngine.beginFunction(identifier);
                }

                // Parameters are pushed in source order as each one is reduced. For (a, b), a's
                // pushFunctionParameter comes before b's.
                int identifier = parser.m_globalStore.storeIdentifier((CharArrayReference) IDENTIFIER);
                parser.m_ecmaEngine.pushFunctionParameter(identifier);

                // The parameter symbol keeps the raw name token rather than the id. Case 301
                // forwards that token as the prefix value.
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("FormalParameter", 114, (Symbol) CUP$Parser$stack.peek(), (Symbol) CUP$Parser$stack.peek(), IDENTIFIER);
                return CUP$Parser$result;
            }



            // Program from one symbol with a null value. Case 0 receives this symbol one below the
            // top.
            case 304 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("Program", 117, (Symbol) CUP$Parser$stack.peek(), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            // TopStatements from one symbol, in this case and the next.
            case 305 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("TopStatements", 115, (Symbol) CUP$Parser$stack.peek(), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 306 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("TopStatements", 115, (Symbol) CUP$Parser$stack.peek(), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            // TopStatementsPrefix from one symbol, or two in case 308.
            case 307 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("TopStatementsPrefix", 118, (Symbol) CUP$Parser$stack.peek(), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            case 308 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("TopStatementsPrefix", 118, (Symbol) CUP$Parser$stack.elementAt(CUP$Parser$top - 1), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            // TopStatement from one symbol, value null.
            case 309 : {
                Object RESULT = null;
                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("TopStatement", 119, (Symbol) CUP$Parser$stack.peek(), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }



            // A top-level function definition. Its engine work was done in case 294 before this
            // reduction, and the value here is null.
            case 310 : {
                Object RESULT = null;
                int FunctionDefinitionleft = ((Symbol) CUP$Parser$stack.peek()).left;
                int FunctionDefinitionright = ((Symbol) CUP$Parser$stack.peek()).right;
                Object FunctionDefinition = ((Symbol) CUP$Parser$stack.peek()).value;

                Symbol CUP$Parser$result = parser.getSymbolFactory().newSymbol("TopStatement", 119, (Symbol) CUP$Parser$stack.peek(), (Symbol) CUP$Parser$stack.peek(), RESULT);
                return CUP$Parser$result;
            }
        }
        // Reached only when act_num matches no case. The checked Exception propagates out of the
        // dispatch method to the parser.
        throw new Exception("Invalid action number found in internal parse table");
    }
}
