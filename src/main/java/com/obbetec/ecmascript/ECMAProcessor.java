/*
 * Runs scripts against one shared runtime. The constructor builds a single
 * ECMARuntimeGlobalPoolImpl from the ParserContext and keeps it both as the global pool and as the
 * runtime callback. include() and bind() register external scripts and named objects on that pool.
 * Each process() call runs a new SimpleECMAEngine over the same pool, so whatever the pool holds
 * carries over between scripts until reset().
 */
package com.obbetec.ecmascript;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.parser.ParserContext;
import com.obbetec.ecmascript.types.ECMAObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

public class ECMAProcessor 
{
    private final ParserContext         m_parserContext;
    private ECMARuntimeGlobalPool       m_runtimeGlobalPool;
    private ECMARuntimeCallBack         m_runtimeCallBack;
    
    public ECMAProcessor(ParserContext ctx) 
    {
        m_parserContext = ctx;
        ECMARuntimeGlobalPoolImpl runTimePool = 
            new ECMARuntimeGlobalPoolImpl(m_parserContext);
        
        m_runtimeCallBack   = runTimePool;
        m_runtimeGlobalPool = runTimePool;
    }
    
    public void include(CharArrayReference filePath)
    {
        m_runtimeGlobalPool.addExternalScript(filePath);
    }
    
    public void bind(CharArrayReference reference, ECMAObject object)
    {
        m_runtimeGlobalPool.registerExecutableObject(reference, object);
    }
    
    public void process(CharArrayReference filePath)
    throws TLException, IOException
    {
        // A path is read through the ParserContext; the stream and reader overloads skip that
        // step.
        new SimpleECMAEngine(m_runtimeGlobalPool, m_runtimeCallBack).
            executeScript(m_parserContext.read(filePath));
    }
    
    public void process(InputStream istream) 
    throws TLException, IOException
    {
            new SimpleECMAEngine(m_runtimeGlobalPool, m_runtimeCallBack).
                executeScript(istream);
    }
    
    public void process(Reader reader) 
    throws TLException, IOException
    {
        new SimpleECMAEngine(m_runtimeGlobalPool, m_runtimeCallBack).
            executeScript(reader);
    }
    
    public void reset()
    {
        m_runtimeGlobalPool.reset();
    }
}
