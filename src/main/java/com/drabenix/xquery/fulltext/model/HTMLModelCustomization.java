package com.drabenix.xquery.fulltext.model;

import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.web.Relationship;

/** Base class for factories of customized XHTML full-text models.
 */
public abstract class HTMLModelCustomization extends FullTextModelFactory
{
    /** Returns true if the supplied generator name matches the model.
     *
     * @param name supplied name
     * @return true if the supplied name matches the model.
     */
    public abstract boolean matchesGenerator(CharArrayReference name);

    /**
     * {@inheritDoc}
     */
    public boolean matchesLink(Relationship relationship, CharArrayReference rel)
    {
        // Customizations never match a link relation unless a subclass overrides this. Selection
        // goes through matchesGenerator.
        return false;
    }
}
