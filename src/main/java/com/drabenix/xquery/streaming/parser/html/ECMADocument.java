package com.drabenix.xquery.streaming.parser.html;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.obbetec.ecmascript.ECMAArgStack;
import com.obbetec.ecmascript.ECMAConstants;
import com.obbetec.ecmascript.types.AbstractECMAObject;
import com.obbetec.ecmascript.types.ECMAIdentifier;
import com.obbetec.ecmascript.types.ECMAObject;
import com.obbetec.ecmascript.types.ECMAType;

/**
 * The ECMAType of Document 
 */

public class ECMADocument extends AbstractECMAObject {

	private ECMAScriptReader m_outputReader;
	
	/**
	 * Script output is appended to this reader. Its read methods return appended text before more
	 * of the underlying input.
	 */
	public ECMADocument(ECMAScriptReader outputReader) {
		m_outputReader = outputReader;
	}
	
	public ECMAType getType() {
		return ECMAType.DOCUMENT;
	}

   /** Dispatches on the identifier's unique id; id 2 also appends a newline.
	* @param target 
	* @param arg 
	*/
	public void call(ECMAIdentifier target, ECMAArgStack arg) throws TLException {
		// Ids other than 1 and 2 are ignored without error.
		switch (target.getUniqueId()) {
			case ECMAConstants.WRITE_ID : 
				writeStack(arg);
				break;
				
			case ECMAConstants.WRITE_LN_ID : 
				writeStack(arg);
				m_outputReader.append('\n');
				break;
		}
	}
	
	private void writeStack(ECMAArgStack arg) {
		int limit = arg.getLimit();
		ECMAObject[] arguments = new ECMAObject[limit];
			// Arguments are taken from the stack last first, then written in the order of the call.
			// Any exception is swallowed and only trips the assertion when assertions are enabled.
			for(int i = limit - 1; i >= 0; i--)
			{
			   try
			   {
				   arguments[i] = arg.popArgument();
			   }catch (Exception e)
			   {
				   assert false:" possible EmptyStackException  ";
			   }
			}
			for(int i = 0; i < limit; i++)
			{
			   try
			   {
				   ECMAObject argument = arguments[i];
				   if (argument.isRelevant())
				   {
					   CharArrayReference aInputString = argument.asString();
					   m_outputReader.append(aInputString.getArray(),aInputString.getOffset(),aInputString.getOffset()+aInputString.getLength());
				   }
			   }catch (Exception e)
			   {
				   assert false:" possible EmptyStackException  ";
			   }
			 }
	}
}
