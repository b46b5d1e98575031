package com.obbetec.ecmascript;

// basically this is a call stack of function calls
public interface ECMACallStack extends ECMAStack 
{
    public void pushCallFrame(int functionUniqueId);
    public ECMACallFrame popCallFrame();
    public ECMACallFrame getCurrentCallFrame();
    
    /**
     * Called by a frame after its reset, to return it for reuse.
     */
    public void onCallFrameReset(ECMACallFrame frame);
}
