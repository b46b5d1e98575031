package com.drabenix.xquery.dataobjects;

/**
 * Class Include: a site to crawl, written as
 * {@code <Include url="..." ignore-robots="true" ignore-sitemap="false"/>} in the engine's
 * namespace; {@link IncludeDescriptor} maps it for Castor.
 */
public class Include implements java.io.Serializable {


      //--------------------------/
     //- Class/Member Variables -/
    //--------------------------/

    /**
     * Field _url.
     */
    private java.lang.String _url;

    /**
     * Field _ignoreRobots.
     */
    private boolean _ignoreRobots;

    /**
     * Keeps track of whether primitive field _ignoreRobots has been set already.
     */
    private boolean _has_ignoreRobots;

    /**
     * Field _ignoreSitemap.
     */
    private boolean _ignoreSitemap;

    /**
     * Keeps track of whether primitive field _ignoreSitemap has been set already.
     */
    private boolean _has_ignoreSitemap;


      //-----------/
     //- Methods -/
    //-----------/

    /**
     * Returns the value of field 'url'.
     * 
     * @return the value of field 'Url'.
     */
    public java.lang.String getUrl(
    ) {
        return this._url;
    }

    /**
     * Sets the value of field 'url'.
     * 
     * @param url the value of field 'url'.
     */
    public void setUrl(
            final java.lang.String url) {
        this._url = url;
    }

    /**
     * Returns the value of field 'ignoreRobots'.
     * 
     * @return the value of field 'IgnoreRobots'.
     */
    public boolean getIgnoreRobots(
    ) {
        return this._ignoreRobots;
    }

    /**
     * Sets the value of field 'ignoreRobots'.
     * 
     * @param ignoreRobots the value of field 'ignoreRobots'.
     */
    public void setIgnoreRobots(
            final boolean ignoreRobots) {
        this._ignoreRobots = ignoreRobots;
        this._has_ignoreRobots = true;
    }

    /**
     * Method hasIgnoreRobots.
     * 
     * @return true if at least one IgnoreRobots has been added
     */
    public boolean hasIgnoreRobots(
    ) {
        return this._has_ignoreRobots;
    }

    /**
     * Unsets field 'ignoreRobots'.
     */
    public void deleteIgnoreRobots(
    ) {
        this._has_ignoreRobots = false;
    }

    /**
     * Returns the value of field 'ignoreSitemap'.
     * 
     * @return the value of field 'IgnoreSitemap'.
     */
    public boolean getIgnoreSitemap(
    ) {
        return this._ignoreSitemap;
    }

    /**
     * Sets the value of field 'ignoreSitemap'.
     * 
     * @param ignoreSitemap the value of field 'ignoreSitemap'.
     */
    public void setIgnoreSitemap(
            final boolean ignoreSitemap) {
        this._ignoreSitemap = ignoreSitemap;
        this._has_ignoreSitemap = true;
    }

    /**
     * Method hasIgnoreSitemap.
     * 
     * @return true if at least one IgnoreSitemap has been added
     */
    public boolean hasIgnoreSitemap(
    ) {
        return this._has_ignoreSitemap;
    }

    /**
     * Unsets field 'ignoreSitemap'.
     */
    public void deleteIgnoreSitemap(
    ) {
        this._has_ignoreSitemap = false;
    }
}
