/*
 * Singleton that builds the two lexer kinds, ECMALazyFunctionLexxer and ECMALexxerImpl, from a
 * Reader or an InputStream. Every method creates a fresh lexer and switches it to its YYINITIAL
 * state before returning it, so each caller gets its own lexer ready to use.
 */
package com.obbetec.ecmascript;

import java.io.InputStream;
import java.io.Reader;

public final class ECMALexxerFactory
{
    private static final ECMALexxerFactory LEXXER_FACTORY= new ECMALexxerFactory();

    /**
     * Private, so LEXXER_FACTORY stays the only instance.
     */
    private ECMALexxerFactory() {}

    public static ECMALexxerFactory getInstance()
    {
        return LEXXER_FACTORY;
    }
    
    public ECMALexxer createLazyFunctionLexxer(Reader reader)
    {
        ECMALazyFunctionLexxer lexxer = new ECMALazyFunctionLexxer(reader);
        lexxer.yybegin(ECMALazyFunctionLexxer.YYINITIAL);
        
        return lexxer;
    }

    public ECMALexxer createLazyFunctionLexxer(InputStream stream)
    {
        ECMALazyFunctionLexxer lexxer = new ECMALazyFunctionLexxer(stream);
        lexxer.yybegin(ECMALazyFunctionLexxer.YYINITIAL);
        
        return lexxer;
    }
    
    public ECMALexxer createLexxer(Reader reader)
    {
        ECMALexxerImpl lexxer = new ECMALexxerImpl(reader);
        lexxer.yybegin(ECMALexxerImpl.YYINITIAL);
        
        return lexxer;
    }

    public ECMALexxer createLexxer(InputStream stream)
    {
        ECMALexxerImpl lexxer = new ECMALexxerImpl(stream);
        lexxer.yybegin(ECMALexxerImpl.YYINITIAL);
        
        return lexxer;
    }
}
