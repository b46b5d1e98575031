/*
 * Interns script identifier names as integer ids starting at 1. A name-to-identifier map serves
 * lookup by name, and an array indexed by id minus one serves lookup by id. Storing a name that is
 * already known returns its existing id. The constructor stores write and writeln first, so they
 * get ids 1 and 2, which match ECMAConstants.WRITE_ID and WRITE_LN_ID and let reset() restore
 * them.
 */
package com.obbetec.ecmascript;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.ChunkArray;
import com.obbetec.ecmascript.types.ECMAIdentifier;

import java.util.HashMap;
import java.util.Map;

public class ECMAGlobalIdentifierStoreImpl implements ECMAGlobalIdentifierStore
{
    /**
     * Last id handed out; nothing decrements it, so ids are never reused.
     */
    protected int m_uniqueId = 0;
    protected Map<CharArrayReference, ECMAIdentifier> m_globalIdentifierList;
    protected ChunkArray<ECMAIdentifier> m_identifiers;
    
    public ECMAGlobalIdentifierStoreImpl()
    {
        m_globalIdentifierList = new HashMap<CharArrayReference, ECMAIdentifier>();
        m_identifiers          = new ChunkArray<ECMAIdentifier>(ECMAIdentifier.class);
    
        storeIdentifier(ECMAConstants.WRITE);
        storeIdentifier(ECMAConstants.WRITE_LN);
    }
    
    public int storeIdentifier(CharArrayReference ident)
    {
        // resolveIdentifier gives -1 for an unknown name, so any value up to 0 means the name is
        // new.
        int res = resolveIdentifier(ident);
        if (res <= 0)
        {
            res = ++m_uniqueId;
            ECMAIdentifier identObj = new ECMAIdentifier(m_uniqueId);
            identObj.setLiteralValue(ident);
            m_globalIdentifierList.put(ident, identObj);
            m_identifiers.add(identObj);
        }
        else
        {
            // On a hit the passed reference is released, and the reference stored first stays in
            // the map.
            ident.release();
        }
        return res;
    }
    
    /**
     * this will return back the global identifier bound to the parameter, or null if it does
     * not exist
     */
    public CharArrayReference resolveIdentifier(int uniqueId)
    {
        CharArrayReference res = null;
        if (uniqueId >= 0 && uniqueId <= m_uniqueId)
        {
            // Id n sits at slot n - 1; a deleted id leaves a null slot, which gives null here.
            ECMAIdentifier identObj = m_identifiers.get(uniqueId - 1);
            if (null != identObj)
            {
                res = identObj.getLiteralValue();
            }
        }
        return res;
    }
    
    public int resolveIdentifier(CharArrayReference ident)
    {
        int res = -1;
        ECMAIdentifier obj = m_globalIdentifierList.get(ident);
        if (null != obj)
        {
            res = obj.getUniqueId();
        }
        return res;
    }
    
    public void deleteIdentifier(int uniqueId)
    {
        if (uniqueId >= 0 && uniqueId < m_uniqueId)
        {
            ECMAIdentifier obj = m_identifiers.get(uniqueId - 1);
            if (null != obj)
            {
                m_globalIdentifierList.remove(obj.getLiteralValue());
                // The slot is nulled, not removed, so later ids keep their slot positions.
                m_identifiers.set(uniqueId - 1, null);
            }
        }
    }
    
    /**
     * Only the name lookup is cleared, but for write and writeln, which keep their ids. The id
     * counter keeps counting, so names stored afterwards get fresh ids.
     */
    public void reset()
    {
        // Because the id array is left intact, resolveIdentifier(int) still maps ids issued before
        // the reset to their names.
        m_globalIdentifierList.clear();
        m_globalIdentifierList.put(ECMAConstants.WRITE, m_identifiers.get(ECMAConstants.WRITE_ID - 1));
        m_globalIdentifierList.put(ECMAConstants.WRITE_LN, m_identifiers.get(ECMAConstants.WRITE_LN_ID - 1));
    }
}
