/*
 * Declares a stack of ECMAObject values with indexed local-variable slots, offset peeking, a size
 * limit and reset.
 */
package com.obbetec.ecmascript;

import com.obbetec.ecmascript.types.ECMAObject;

public interface ECMAStack {
	void storeLocalVariable(int index, ECMAObject value);
	ECMAObject resolveLocalVariable(int index);
	void push(ECMAObject o);
	ECMAObject pop();
	ECMAObject peek(int offset);
	void limit(int size);
	void reset();
}
