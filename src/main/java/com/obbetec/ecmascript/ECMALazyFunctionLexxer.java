package com.obbetec.ecmascript;

import com.drabenix.error.ecmascript.ECMALexxerException;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import java_cup.runtime.Symbol;

/**
 * Lexer that returns each named function outside any bracket, <code>function n(..){..}</code>,
 * as one STUB_FUNCTION token whose value is the function's text, so that its body is parsed only
 * when the function is called; a function that the input ends in comes as an error token, which
 * the parser rejects. Every other token is as ECMALexxerImpl returns it.
 */
public class ECMALazyFunctionLexxer extends ECMALexxerImpl
{
    private int m_depth;
    private Symbol m_pending;

    /**
     * @param reader the script
     */
    public ECMALazyFunctionLexxer(Reader reader)
    {
        super(reader);
    }

    /**
     * @param stream the script, read as UTF-8
     */
    public ECMALazyFunctionLexxer(InputStream stream)
    {
        super(stream);
    }

    /**
     * Starts over on new input.
     */
    public void yyreset(Reader reader)
    {
        super.yyreset(reader);
        m_depth = 0;
        m_pending = null;
    }

    /**
     * @return the next token, a whole function as STUB_FUNCTION, or null at the end of the input
     */
    public Symbol nextToken() throws IOException, ECMALexxerException
    {
        Symbol token = m_pending != null ? m_pending : next();
        m_pending = null;
        if (token == null || token.sym != ECMASymbols.FUNCTION || m_depth != 0)
            return token;
        m_pending = next();
        if (m_pending == null || m_pending.sym != ECMASymbols.IDENTIFIER)
            return token;
        Symbol last = m_pending;
        m_pending = null;
        Symbol t;
        while ((last.sym != ECMASymbols.RIGHT_CURLY || m_depth != 0) && (t = next()) != null)
            last = t;
        int id = last.sym == ECMASymbols.RIGHT_CURLY && m_depth == 0 ? ECMASymbols.STUB_FUNCTION : ECMASymbols.error;
        return new Symbol(id, token.left, last.right, text(token.left, last.right));
    }

    private Symbol next() throws IOException, ECMALexxerException
    {
        Symbol token = super.nextToken();
        if (token != null)
        {
            switch (token.sym)
            {
                case ECMASymbols.LEFT_PAREN:
                case ECMASymbols.LEFT_ARRAY:
                case ECMASymbols.LEFT_CURLY:
                    m_depth++;
                    break;
                case ECMASymbols.RIGHT_PAREN:
                case ECMASymbols.RIGHT_ARRAY:
                case ECMASymbols.RIGHT_CURLY:
                    m_depth--;
                    break;
            }
        }
        return token;
    }
}
