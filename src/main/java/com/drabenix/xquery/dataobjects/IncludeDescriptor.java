/*
 * Describes to Castor XML how an Include object maps to and from an Include element in a fixed
 * namespace. The constructor registers three attribute field descriptors: url, which is required
 * and keeps its whitespace, and ignore-robots and ignore-sitemap, which are optional booleans.
 * Each attribute gets an anonymous handler that reads through the Include getters when marshalling
 * and writes through its setters when unmarshalling. Each also gets a FieldValidator that checks
 * its value. The getters at the end report the mapped Java class, the element name, the namespace,
 * and this descriptor itself as the validator.
 */
package com.drabenix.xquery.dataobjects;

/**
 * Class IncludeDescriptor.
 * 
 * 
 * 
 */
public class IncludeDescriptor extends org.exolab.castor.xml.util.XMLClassDescriptorImpl {


      //--------------------------/
     //- Class/Member Variables -/
    //--------------------------/

    private java.lang.String nsPrefix;
    /**
     * An element must carry this namespace to match this descriptor, and marshalled output is
     * written in it.
     */
    private java.lang.String nsURI = "http://www.rainingdata.com/TigerLogic/namespaces/tig";
    private java.lang.String xmlName = "Include";
    private org.exolab.castor.xml.XMLFieldDescriptor identity;


      //----------------/
     //- Constructors -/
    //----------------/

    public IncludeDescriptor() {
        super();
        // Both locals are reused for all three attributes, so each validator must be attached to
        // its desc before desc is reassigned to the next attribute.
        org.exolab.castor.xml.util.XMLFieldDescriptorImpl  desc          = null;
        org.exolab.castor.xml.FieldValidator          fieldValidator= null;
        //-- initialize attribute descriptors

        desc = new org.exolab.castor.xml.util.XMLFieldDescriptorImpl(java.lang.String.class, "_url", "url", org.exolab.castor.xml.NodeType.Attribute);
        desc.setImmutable(true);
        desc.setHandler(new org.exolab.castor.xml.XMLFieldHandler() {
            public java.lang.Object getValue( java.lang.Object object )
                throws IllegalStateException
            {
                // A non-Include object fails this cast with a ClassCastException, which getValue
                // does not catch.
                Include target = (Include) object;
                return target.getUrl();
            }
            public void setValue( java.lang.Object object, java.lang.Object value)
                throws IllegalStateException, IllegalArgumentException
            {
                // Any failure here, including a value of a type other than String, is rethrown as
                // IllegalStateException carrying only the cause's toString text.
                try {
                    Include target = (Include) object;
                    target.setUrl( (java.lang.String) value);
                } catch (java.lang.Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }
            public java.lang.Object newInstance(java.lang.Object parent) {
                // Returning null means the handler never creates an object for this field, since
                // its value is a plain string.
                return null;
            }
        } );
        // Together with setMinOccurs(1) below, this makes validation reject an Include that has no
        // url.
        desc.setRequired(true);
        addFieldDescriptor(desc);

        //-- validation code for: _url
        fieldValidator = new org.exolab.castor.xml.FieldValidator();
        fieldValidator.setMinOccurs(1);
        { //-- validator for _url
            org.exolab.castor.xml.validators.StringValidator sv = new org.exolab.castor.xml.validators.StringValidator();
            // The string validator is told to leave the url's whitespace as it is rather than
            // collapse it.
            sv.setWhiteSpace("preserve");
            fieldValidator.setValidator(sv);
        }
        desc.setValidator(fieldValidator);
        //-- initialize attribute descriptors

        desc = new org.exolab.castor.xml.util.XMLFieldDescriptorImpl(java.lang.Boolean.TYPE, "_ignoreRobots", "ignore-robots", org.exolab.castor.xml.NodeType.Attribute);
        desc.setHandler(new org.exolab.castor.xml.XMLFieldHandler() {
            public java.lang.Object getValue( java.lang.Object object )
                throws IllegalStateException
            {
                Include target = (Include) object;
                // An unset flag yields null, so the ignore-robots attribute is left out on marshal
                // instead of being written as false.
                if(!target.hasIgnoreRobots()) { return null; }
                // This maps the primitive to a Boolean; for example, getIgnoreRobots() true
                // returns Boolean true.
                if(target.getIgnoreRobots() == false) { return new java.lang.Boolean(false); }
                else { return new java.lang.Boolean(true); }
            }
            public void setValue( java.lang.Object object, java.lang.Object value)
                throws IllegalStateException, IllegalArgumentException
            {
                try {
                    Include target = (Include) object;
                    // A null value clears the has-flag through deleteIgnoreRobots, so a later
                    // getValue returns null again.
                    if(value == null) {
                        target.deleteIgnoreRobots();
                    } else {
                        // A value that is not a Boolean fails this cast, and the catch below turns
                        // it into an IllegalStateException.
                        target.setIgnoreRobots( ((java.lang.Boolean) value).booleanValue());
                    }
                } catch (java.lang.Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }
            public java.lang.Object newInstance(java.lang.Object parent) {
                return null;
            }
        } );
        // No setRequired call is made here, so ignore-robots may be absent.
        addFieldDescriptor(desc);

        //-- validation code for: _ignoreRobots
        fieldValidator = new org.exolab.castor.xml.FieldValidator();
        { //-- validator for _ignoreRobots
            org.exolab.castor.xml.validators.BooleanValidator tv = new org.exolab.castor.xml.validators.BooleanValidator();
            fieldValidator.setValidator(tv);
        }
        desc.setValidator(fieldValidator);
        //-- initialize attribute descriptors

        desc = new org.exolab.castor.xml.util.XMLFieldDescriptorImpl(java.lang.Boolean.TYPE, "_ignoreSitemap", "ignore-sitemap", org.exolab.castor.xml.NodeType.Attribute);
        // This handler follows the ignore-robots pattern: null when unset, and delete on a null
        // value.
        desc.setHandler(new org.exolab.castor.xml.XMLFieldHandler() {
            public java.lang.Object getValue( java.lang.Object object )
                throws IllegalStateException
            {
                Include target = (Include) object;
                // An unset ignore-sitemap flag returns null, so the attribute is omitted on
                // output.
                if(!target.hasIgnoreSitemap()) { return null; }
                if(target.getIgnoreSitemap() == false) { return new java.lang.Boolean(false); }
                else { return new java.lang.Boolean(true); }
            }
            public void setValue( java.lang.Object object, java.lang.Object value)
                throws IllegalStateException, IllegalArgumentException
            {
                try {
                    Include target = (Include) object;
                    if(value == null) {
                        // A null value clears the flag rather than storing false.
                        target.deleteIgnoreSitemap();
                    } else {
                        target.setIgnoreSitemap( ((java.lang.Boolean) value).booleanValue());
                    }
                } catch (java.lang.Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }
            public java.lang.Object newInstance(java.lang.Object parent) {
                return null;
            }
        } );
        addFieldDescriptor(desc);

        //-- validation code for: _ignoreSitemap
        fieldValidator = new org.exolab.castor.xml.FieldValidator();
        { //-- validator for _ignoreSitemap
            org.exolab.castor.xml.validators.BooleanValidator tv = new org.exolab.castor.xml.validators.BooleanValidator();
            fieldValidator.setValidator(tv);
        }
        desc.setValidator(fieldValidator);
    } //-- com.drabenix.xquery.dataobjects.IncludeDescriptor()


      //-----------/
     //- Methods -/
    //-----------/

    /**
     * Method getAccessMode.
     * 
     * @return the access mode specified for this class.
     */
    public org.exolab.castor.mapping.AccessMode getAccessMode(
    ) {
        return null;
    } //-- org.exolab.castor.mapping.AccessMode getAccessMode() 

    /**
     * Method getExtends.
     * 
     * @return the extended XMLClassDescriptor, or null
     * if there isn't one.
     */
    public org.exolab.castor.mapping.ClassDescriptor getExtends(
    ) {
        // Null means this descriptor inherits no fields, so the three attributes above are all
        // that Castor maps for Include.
        return null;
    } //-- org.exolab.castor.mapping.ClassDescriptor getExtends() 

    /**
     * Method getIdentity.
     * 
     * @return the identity field, null if this class has no
     * identity.
     */
    public org.exolab.castor.mapping.FieldDescriptor getIdentity(
    ) {
        return identity;
    } //-- org.exolab.castor.mapping.FieldDescriptor getIdentity() 

    /**
     * Method getJavaClass.
     * 
     * @return the Java class represented by this descriptor.
     */
    public java.lang.Class getJavaClass(
    ) {
        return com.drabenix.xquery.dataobjects.Include.class;
    } //-- java.lang.Class getJavaClass() 

    /**
     * Method getNameSpacePrefix.
     * 
     * @return the namespace prefix to use when marshaling as XML.
     */
    public java.lang.String getNameSpacePrefix(
    ) {
        return nsPrefix;
    } //-- java.lang.String getNameSpacePrefix() 

    /**
     * Method getNameSpaceURI.
     * 
     * @return the namespace URI used when marshaling and
     * unmarshaling as XML.
     */
    public java.lang.String getNameSpaceURI(
    ) {
        return nsURI;
    } //-- java.lang.String getNameSpaceURI() 

    /**
     * Method getValidator.
     * 
     * @return a specific validator for the class described by this
     * ClassDescriptor.
     */
    public org.exolab.castor.xml.TypeValidator getValidator(
    ) {
        // The descriptor acts as its own TypeValidator, so validating an Include runs the field
        // validators registered in the constructor.
        return this;
    } //-- org.exolab.castor.xml.TypeValidator getValidator() 

    /**
     * Method getXMLName.
     * 
     * @return the XML Name for the Class being described.
     */
    public java.lang.String getXMLName(
    ) {
        return xmlName;
    } //-- java.lang.String getXMLName() 
    }
