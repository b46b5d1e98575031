package com.drabenix.xml.types;

import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.parser.ParserContext;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;

/**
 * An xs:date value: a day in a time zone.
 */
public class XSDate implements TypedValue {

	private static final int TYPE_ID = 16;

	private LocalDate m_date;
	private ZoneOffset m_offset;

	/**
	 * Reads yyyy-mm-dd with an optional time zone, ignoring surrounding white space; a value
	 * without time zone is taken as UTC.
	 */
	public void attach(CharArrayReference lexical) {
		try {
			TemporalAccessor parsed = DateTimeFormatter.ISO_DATE.parse(lexical.toString().trim());
			m_offset = parsed.isSupported(ChronoField.OFFSET_SECONDS) ? ZoneOffset.from(parsed) : ZoneOffset.UTC;
			m_date = LocalDate.from(parsed);
		} catch (DateTimeException e) {
			m_date = null;
		}
	}

	/**
	 * @return the start of the day in milliseconds since 1970-01-01T00:00:00Z; 0 when empty
	 */
	public long getDate() {
		return m_date == null ? 0L : m_date.atStartOfDay(m_offset).toInstant().toEpochMilli();
	}

	/**
	 * {@inheritDoc}
	 */
	public void makeEmpty() {
		m_date = null;
	}

	/**
	 * @return whether a value is held
	 */
	public boolean validate(ParserContext runtime) {
		return m_date != null;
	}

	/**
	 * @return 16
	 */
	public int getTypeId() {
		return TYPE_ID;
	}

	/**
	 * @return the value as yyyy-mm-dd with its time zone, or "" when empty
	 */
	public String toString() {
		return m_date == null ? "" : m_date + m_offset.getId();
	}
}
