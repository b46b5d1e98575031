/*
 * Supplies a callee's arguments: getLimit gives how many may be taken, and popArgument hands them
 * out top first.
 */
package com.obbetec.ecmascript;

import com.obbetec.ecmascript.types.ECMAObject;

public interface ECMAArgStack {
    int getLimit();
    ECMAObject popArgument();
}
