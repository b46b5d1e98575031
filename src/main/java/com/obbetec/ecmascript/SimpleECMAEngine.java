package com.obbetec.ecmascript;

import com.drabenix.error.EcmascriptRuntimeException;
import com.drabenix.error.TLException;
import com.drabenix.error.ecmascript.ECMAEngineException;
import com.drabenix.error.ecmascript.ECMAScriptUnsupportedException;
import com.drabenix.error.ecmascript.types.ECMAScriptUnsupportedTypeException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.obbetec.ecmascript.types.ECMABoolean;
import com.obbetec.ecmascript.types.ECMAIdentifier;
import com.obbetec.ecmascript.types.ECMANumber;
import com.obbetec.ecmascript.types.ECMAObject;
import com.obbetec.ecmascript.types.ECMAString;
import com.obbetec.ecmascript.types.ECMAType;
import com.obbetec.ecmascript.types.Undefined;

import java.io.CharArrayReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import java_cup.runtime.Symbol;

/**
 * Runs a script while the parser reduces it: each reduction's action calls one step here, and the
 * steps work on the operand stacks of an ECMACallStackImpl. A script's top level is read by the
 * lazy lexer, so a function definition arrives whole and is only stored; a call parses the stored
 * text again with the full lexer, and the body then runs in a call frame of its own. Control flow
 * is not modelled: every statement runs once, in source order.
 */
public class SimpleECMAEngine implements ECMAEngine
{
    private final ECMARuntimeGlobalPool m_pool;
    private final ECMARuntimeCallBack   m_callBack;
    private final ECMACallStackImpl     m_callStack;
    /**
     * Set by assign(), so the next pushVariable takes the operand on top as the variable's value.
     */
    private boolean                     m_isAssigning;
    /**
     * The value the running function returns; the last return statement run sets it.
     */
    private ECMAObject                  m_returnValue;

    /**
     * @param pool the identifiers, functions, global variables and host objects
     * @param callBack receives the functions this engine defines and its top-level variables
     */
    public SimpleECMAEngine(ECMARuntimeGlobalPool pool, ECMARuntimeCallBack callBack)
    {
        m_pool      = pool;
        m_callBack  = callBack;
        m_callStack = new ECMACallStackImpl(pool);
    }

    /**
     * Runs a script, then hands its top-level variables to the callback.
     *
     * @throws TLException the error of the lexer or of a step, or, for any other failure such as a
     *         syntax error, an ECMAEngineException
     */
    public void executeScript(InputStream inStream) throws TLException
    {
        execute(ECMALexxerFactory.getInstance().createLazyFunctionLexxer(inStream));
    }

    /**
     * @see #executeScript(InputStream)
     */
    public void executeScript(Reader reader) throws TLException
    {
        execute(ECMALexxerFactory.getInstance().createLazyFunctionLexxer(reader));
    }

    /**
     * Pushes the identifier, carrying its name, for a later step to resolve.
     */
    public void pushIdentifier(int uniqueId)
    {
        ECMAIdentifier identifier = new ECMAIdentifier(uniqueId);
        identifier.setLiteralValue(m_pool.resolveIdentifier(uniqueId));
        m_callStack.push(identifier);
    }

    /**
     * Declares a variable of the running function, or of the top level. Its value is the operand
     * on top after assign(), and undefined otherwise.
     */
    public void pushVariable(int uniqueId)
    {
        ECMAObject value = m_isAssigning ? resolve(m_callStack.pop()) : Undefined.UNDEFINED;
        m_isAssigning = false;
        m_callStack.storeLocalVariable(uniqueId, value);
    }

    public void push(int literalValue)
    {
        m_callStack.push(new ECMANumber(literalValue));
    }

    public void push(CharArrayReference literalValue)
    {
        m_callStack.push(new ECMAString(literalValue));
    }

    public void push(boolean literalValue)
    {
        m_callStack.push(literalValue ? ECMABoolean.TRUE : ECMABoolean.FALSE);
    }

    public void push(double literalValue)
    {
        m_callStack.push(new ECMANumber(literalValue));
    }

    /**
     * Marks the operand on top as the value of the variable declared next.
     */
    public void assign()
    {
        m_isAssigning = true;
    }

    /**
     * Labels, break, continue and switch are control flow, which this engine does not model.
     */
    public void label(int uniqueId)
    {
    }

    /**
     * @see #label(int)
     */
    public void doBreak(int relation)
    {
    }

    /**
     * @see #label(int)
     */
    public void doContinue()
    {
    }

    /**
     * @see #label(int)
     */
    public void beginSwitch()
    {
    }

    /**
     * @see #label(int)
     */
    public void endSwitch()
    {
    }

    /**
     * @see #label(int)
     */
    public void switchCase(int id)
    {
    }

    /**
     * @see #label(int)
     */
    public void switchCaseDefault()
    {
    }

    /**
     * Applies a binary operator to the two operands on top and pushes the result: '=' stores the
     * right operand in the variable on the left; '+' concatenates when either operand is a string;
     * the other operators, and '+' otherwise, work on the operands as numbers.
     *
     * @param opCode the operator's ECMASymbols id: ASSIGN, ADD, MINUS, MUL, DIV or MOD
     * @throws TLException if the operator, or an operand's type with it, is not supported
     */
    public void op(int opCode) throws TLException
    {
        ECMAObject right = resolve(m_callStack.pop());
        ECMAObject left = m_callStack.pop();
        if (opCode == ECMASymbols.ASSIGN)
        {
            m_callStack.storeLocalVariable(((ECMAIdentifier) left).getUniqueId(), right);
            m_callStack.push(right);
            return;
        }
        left = resolve(left);
        if (opCode == ECMASymbols.ADD && (left.getType() == ECMAType.STRING || right.getType() == ECMAType.STRING))
        {
            m_callStack.push(new ECMAString(new UnsyncStringBuffer().append(left.asString()).append(right.asString())));
            return;
        }
        double leftValue = toNumber(left, opCode);
        double rightValue = toNumber(right, opCode);
        double result;
        switch (opCode)
        {
            case ECMASymbols.ADD:
                result = leftValue + rightValue;
                break;
            case ECMASymbols.MINUS:
                result = leftValue - rightValue;
                break;
            case ECMASymbols.MUL:
                result = leftValue * rightValue;
                break;
            case ECMASymbols.DIV:
                result = leftValue / rightValue;
                break;
            case ECMASymbols.MOD:
                result = leftValue % rightValue;
                break;
            default:
                throw ECMAScriptUnsupportedException.operatorUnsupported(Punctuator.getValue(opCode));
        }
        m_callStack.push(new ECMANumber(result));
    }

    /**
     * Declares a parameter of the function begun last. Looking the parameter up at once makes the
     * frame take the call's arguments off the caller's stack while they are still on top of it: a
     * frame that took them only when the body first needs one would find them under the frames of
     * the calls the body has made meanwhile.
     */
    public void pushFunctionParameter(int uniqueId)
    {
        m_callStack.getCurrentCallFrame().storeFunctionParameter(uniqueId);
        m_callStack.resolveLocalVariable(uniqueId);
    }

    /**
     * Calls a method of a host object, or of a variable's value, with the arguments on top. The
     * operand below the arguments names the object and the one above them the method; both, and
     * the arguments the method leaves, are replaced by the call's value, undefined.
     *
     * @param operator the member operator's ECMASymbols id
     * @param argCount the number of arguments
     * @throws EcmascriptRuntimeException carrying the TLException the method throws; the
     *         executeScript that runs this step throws that TLException
     */
    public void pushMemberOperator(int operator, int argCount)
    {
        ECMAIdentifier method = (ECMAIdentifier) m_callStack.pop();
        ECMAObject target = m_callStack.peek(argCount);
        ECMAObject object = null;
        if (target.getType() == ECMAType.IDENTIFIER)
            object = m_pool.resolveExecutableObject(((ECMAIdentifier) target).getUniqueId());
        if (object == null)
            object = resolve(target);
        m_callStack.limit(argCount);
        try
        {
            object.call(method, argumentStack());
        }
        catch (TLException e)
        {
            throw new EcmascriptRuntimeException(e.getCode(), e.getMessage(), e);
        }
        popThrough(target);
        m_callStack.push(Undefined.UNDEFINED);
    }

    /**
     * Sets the running function's return value to the operand on top, or to undefined if there is
     * none.
     */
    public void executeReturn()
    {
        ECMAObject value = m_callStack.peek(0);
        m_returnValue = value != null ? resolve(value) : Undefined.UNDEFINED;
    }

    /**
     * Arrays are not supported: no effect.
     */
    public void pushArrayLiteral(int size)
    {
    }

    /**
     * @see #pushArrayLiteral(int)
     */
    public void pushArrayLiteral(CharArrayReference size)
    {
    }

    /**
     * Calls a function with the arguments on top; the function's identifier lies below them. Both
     * are replaced by the function's return value. The function is looked up in the pool, which
     * may run an included script to find it, and its text is parsed again, running its body.
     * Internal functions that do nothing here, such as alert, give undefined.
     *
     * @param functionId the function's identifier
     * @param argCount the number of arguments
     * @throws TLException if no function of that name takes that many arguments, or if the body fails
     */
    public void executeCall(int functionId, int argCount) throws TLException
    {
        ECMAObject callee = m_callStack.peek(argCount);
        CharArrayReference name = m_pool.resolveIdentifier(functionId);
        ECMAObject result = Undefined.UNDEFINED;
        if (!ECMAFunction.isNoOpInternalFunction(name))
        {
            if (m_callStack.getCurrentCallFrame() == null)
                m_callBack.storeGlobalVariables(m_callStack.getLocalVariables());
            ECMAFunction function = m_pool.resolveFunction(functionId, argCount);
            if (function == null)
                throw ECMAEngineException.executeScript(name.toString());
            ECMAObject callerReturnValue = m_returnValue;
            m_returnValue = Undefined.UNDEFINED;
            m_callStack.limit(argCount);
            parse(ECMALexxerFactory.getInstance().createLexxer(read(function.getLiteral())));
            result = m_returnValue;
            m_returnValue = callerReturnValue;
        }
        popThrough(callee);
        m_callStack.push(result);
    }

    /**
     * Defines a function from its whole text, as the lazy lexer gives it: the name and the number
     * of parameters come from the text's header, up to the closing parenthesis.
     *
     * @throws EcmascriptRuntimeException carrying the lexer's error
     */
    public void storeFunction(CharArrayReference literalValue)
    {
        ECMALexxer lexer = ECMALexxerFactory.getInstance().createLexxer(read(literalValue));
        try
        {
            Symbol token;
            do
                token = lexer.nextToken();
            while (token.sym != ECMASymbols.IDENTIFIER);
            ECMAFunction function = new ECMAFunction(m_pool.storeIdentifier((CharArrayReference) token.value));
            int parameterSize = 0;
            while ((token = lexer.nextToken()).sym != ECMASymbols.RIGHT_PAREN)
            {
                if (token.sym == ECMASymbols.IDENTIFIER)
                    parameterSize++;
            }
            function.setParameterSize(parameterSize);
            function.attach(literalValue);
            m_callBack.storeFunctionDefinition(function);
        }
        catch (TLException e)
        {
            throw new EcmascriptRuntimeException(e.getCode(), e.getMessage(), e);
        }
        catch (IOException e)
        {
            throw new EcmascriptRuntimeException(e.getClass().getName(), e.getMessage(), e);
        }
    }

    /**
     * Opens a call frame for the function whose text is being run.
     */
    public void beginFunction(int functionId)
    {
        m_callStack.pushCallFrame(functionId);
    }

    /**
     * Closes the call frame beginFunction opened.
     */
    public void endFunction(int functionId)
    {
        m_callStack.popCallFrame().reset();
    }

    /**
     * Drops the operands, variables and frames, so the engine can run another script.
     */
    public void reset()
    {
        m_callStack.reset();
        m_isAssigning = false;
        m_returnValue = null;
    }

    private void execute(ECMALexxer lexer) throws TLException
    {
        parse(lexer);
        m_callBack.storeGlobalVariables(m_callStack.getLocalVariables());
    }

    /**
     * Parses, and so runs, the lexer's tokens, then closes the lexer.
     */
    private void parse(ECMALexxer lexer) throws TLException
    {
        try
        {
            new ECMAParser(lexer, this, m_pool).parse();
        }
        catch (Exception e)
        {
            Throwable cause = e instanceof EcmascriptRuntimeException ? e.getCause() : e;
            if (cause instanceof TLException)
                throw (TLException) cause;
            ECMAEngineException error = ECMAEngineException.executeScript(e.getMessage());
            error.initCause(e);
            throw error;
        }
        finally
        {
            try
            {
                lexer.yyclose();
            }
            catch (IOException e)
            {
                // the script has been read; a failed close loses nothing
            }
        }
    }

    private static Reader read(CharArrayReference text)
    {
        return new CharArrayReader(text.getArray(), text.getOffset(), text.getLength());
    }

    /**
     * @return the value of a variable for an identifier, looked up in the running function or the
     *         top level, then among the global variables, or undefined; any other operand itself
     */
    private ECMAObject resolve(ECMAObject operand)
    {
        if (operand.getType() != ECMAType.IDENTIFIER)
            return operand;
        int uniqueId = ((ECMAIdentifier) operand).getUniqueId();
        ECMAObject value = m_callStack.resolveLocalVariable(uniqueId);
        if (value == null)
            value = m_pool.resolveGlobalVariable(uniqueId);
        return value != null ? value : Undefined.UNDEFINED;
    }

    /**
     * ToNumber: strings are parsed, with the empty string 0, booleans are 1 and 0, undefined NaN.
     *
     * @throws ECMAScriptUnsupportedTypeException for any other type
     */
    private static double toNumber(ECMAObject value, int opCode) throws ECMAScriptUnsupportedTypeException
    {
        switch (value.getType())
        {
            case NUMBER:
                return ((ECMANumber) value).getValue();
            case BOOLEAN:
                return value == ECMABoolean.TRUE ? 1 : 0;
            case UNDEFINED:
                return Double.NaN;
            case STRING:
                String text = value.asString().toString().trim();
                try
                {
                    return text.isEmpty() ? 0 : Double.parseDouble(text);
                }
                catch (NumberFormatException e)
                {
                    return Double.NaN;
                }
            default:
                throw ECMAScriptUnsupportedTypeException.operatorUnsupported(value.getType().getTypeName(), opCode);
        }
    }

    /**
     * The arguments of a call made now: the running function's operands, or the top level's.
     */
    private ECMAArgStack argumentStack()
    {
        ECMACallFrame frame = m_callStack.getCurrentCallFrame();
        return frame != null ? (ECMAArgStack) frame : m_callStack;
    }

    /**
     * Pops operands up to and including the given one, which is how a call drops the arguments
     * its callee has not taken, then the callee's own operand.
     */
    private void popThrough(ECMAObject operand)
    {
        while (m_callStack.pop() != operand)
        {
        }
    }
}
