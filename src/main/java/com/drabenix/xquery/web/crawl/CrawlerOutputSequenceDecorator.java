package com.drabenix.xquery.web.crawl;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.DelegatingOutputSequence;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xml.io.PropertyDefinition;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.io.InputSequenceProperties;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * A consumer that decorates the identify method with a property accessor that injects values from the crawler
 */
public class CrawlerOutputSequenceDecorator extends DelegatingOutputSequence {
    private CharArrayReference m_groupId;
    
    private CharArrayReference m_annotation;

    /**
     * Constructs an {@link CrawlerOutputSequenceDecorator}
     * 
     * @param delegate
     *            the delegate {@link OutputSequence}
     */
    public CrawlerOutputSequenceDecorator(OutputSequence delegate) {
        super(delegate);
    }

    @Override
    public void identify(CharArrayReference location, PropertyAccessor properties) throws TLException {
        // Every identify and storeDocument call is wrapped so crawler values take the place of the
        // delegate's annotation and group id.
        super.identify(location, new DelegatingPropertyAccessor(properties));
    }

    @Override
    public void storeDocument(CharArrayReference location, PropertyAccessor properties) throws TLException {
        super.storeDocument(location, new DelegatingPropertyAccessor(properties));
    }

    public void setGroupId(CharArrayReference groupId) {
        m_groupId = groupId;
    }

    public CharArrayReference getGroupId() {
        return m_groupId;
    }

    public void setAnnotation(CharArrayReference annotation) {
        m_annotation = annotation;
    }

    public CharArrayReference getAnnotation() {
        return m_annotation;
    }

    /**
     * Injects properties from the crawler into the normal set of properties for {@link OutputSequence InputSequences}
     */
    public class DelegatingPropertyAccessor implements PropertyAccessor {
        private PropertyAccessor m_accessor;

        /**
         * Constructs a {@link CrawlerOutputSequenceDecorator.DelegatingPropertyAccessor}
         * 
         * @param accessor
         *            the delegate {@link PropertyAccessor}
         */
        public DelegatingPropertyAccessor(PropertyAccessor accessor) {
            m_accessor = accessor;
        }

        @Override
        public void getProperty(TypedValue value, QName propertyName) throws TLException {
            // The value is emptied first so that nothing from an earlier call remains if nothing
            // sets it. Annotation and group id come only from the decorator, never from the
            // wrapped accessor. If the decorator's value is null, the value stays empty.
            value.makeEmpty();
            if (propertyName == InputSequenceProperties.ANNOTATION) {
                if (getAnnotation() != null) {
                    value.attach(getAnnotation());
                }
            } else if (propertyName == InputSequenceProperties.GROUPID) {
                if (getGroupId() != null) {
                    value.attach(getGroupId());
                }
            } else {
                m_accessor.getProperty(value, propertyName);
            }
        }

        @Override
        public Iterator<PropertyDefinition> getProperties() {
            // A HashSet drops duplicate definitions when the delegate also lists GROUPID and
            // equality matches.
            Set<PropertyDefinition> properties = new HashSet<PropertyDefinition>();
            properties.add(new PropertyDefinition(InputSequenceProperties.GROUPID, 48));
            Iterator<PropertyDefinition> directProperties = m_accessor.getProperties();
            while (directProperties.hasNext()) {
                properties.add(directProperties.next());
            }
            return properties.iterator();
        }
    }
}
