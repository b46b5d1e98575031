package com.drabenix.xml.types;

import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.parser.ParserContext;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;

/**
 * An xs:dateTime value: an instant with the time zone offset it is shown in.
 */
public class XSDateTime implements TypedValue {

	private static final int TYPE_ID = 15;

	private OffsetDateTime m_value;

	/**
	 * Reads yyyy-mm-ddThh:mm:ss with optional fraction and time zone, ignoring surrounding white
	 * space; a value without time zone is taken as UTC.
	 */
	public void attach(CharArrayReference lexical) {
		try {
			TemporalAccessor parsed = DateTimeFormatter.ISO_DATE_TIME.parse(lexical.toString().trim());
			ZoneOffset offset = parsed.isSupported(ChronoField.OFFSET_SECONDS) ? ZoneOffset.from(parsed) : ZoneOffset.UTC;
			m_value = OffsetDateTime.of(LocalDateTime.from(parsed), offset);
		} catch (DateTimeException e) {
			m_value = null;
		}
	}

	/**
	 * @param millis the instant, in milliseconds since 1970-01-01T00:00:00Z, shown in UTC
	 */
	public void attach(long millis) {
		attach(millis, 0);
	}

	/**
	 * @param millis the instant, in milliseconds since 1970-01-01T00:00:00Z
	 * @param offset the time zone's offset from UTC in milliseconds, as {@link java.util.TimeZone#getRawOffset()}
	 */
	public void attach(long millis, int offset) {
		m_value = OffsetDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneOffset.ofTotalSeconds(offset / 1000));
	}

	/**
	 * @param other the value to take, empty or not
	 */
	public void copy(XSDateTime other) {
		m_value = other.m_value;
	}

	/**
	 * @return the instant in milliseconds since 1970-01-01T00:00:00Z; 0 when empty
	 */
	public long getDateTime() {
		return m_value == null ? 0L : m_value.toInstant().toEpochMilli();
	}

	/**
	 * @return whether no value is held
	 */
	public boolean isEmpty() {
		return m_value == null;
	}

	/**
	 * {@inheritDoc}
	 */
	public void makeEmpty() {
		m_value = null;
	}

	/**
	 * @return whether a value is held
	 */
	public boolean validate(ParserContext runtime) {
		return m_value != null;
	}

	/**
	 * @return 15
	 */
	public int getTypeId() {
		return TYPE_ID;
	}

	/**
	 * @return the value as yyyy-mm-ddThh:mm:ss with its time zone, or "" when empty
	 */
	public String toString() {
		return m_value == null ? "" : m_value.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
	}
}
