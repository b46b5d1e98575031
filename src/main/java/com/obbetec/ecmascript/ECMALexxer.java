/*
 * Token source for the parser: nextToken returns java_cup Symbol objects, yyreset points the same
 * lexer at a new reader or stream, and yyclose closes its input.
 */
package com.obbetec.ecmascript;

import com.drabenix.error.ecmascript.ECMALexxerException;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import java_cup.runtime.Symbol;

public interface ECMALexxer
{
    public Symbol nextToken()
    throws IOException, ECMALexxerException;

    public void yyclose() throws IOException;

    public void yyreset(Reader reader);

    public void yyreset(InputStream stream);
}
