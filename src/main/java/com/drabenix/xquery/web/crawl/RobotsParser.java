/*
 * Reads robots.txt text one line at a time, cuts off anything from '#' onward, and matches each
 * line's field name without regard to case. Sitemap lines are always reported. Allow, Disallow,
 * Crawl-Delay, Request-rate and Visit-time are reported only while the latest User-agent line
 * names "*" or the one bot name it checks. Request-rate and Visit-time values are turned into
 * millisecond numbers by two helper methods before they reach the listener; malformed ones are
 * logged as warnings and dropped. Each callback gets the 1-based line number, and the
 * sub-references made for a line are released before the next line is read.
 */
package com.drabenix.xquery.web.crawl;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharacterClasses;
import com.drabenix.util.SimpleIntParser;
import com.drabenix.util.Strings;
import com.drabenix.util.io.text.LineReader;
import com.drabenix.util.log.Log;
import com.drabenix.xquery.QueryRuntime;

import java.io.IOException;
import java.io.Reader;

/**
 * Parses robots.txt content and reports the entries to a listener.
 */
public class RobotsParser
{
    /**
     * Receives the entries found in robots.txt.
     */
    public static interface Listener
    {
        /**
         * @param link
         * @param url
         * @param line
         */
        void sitemap( CrawlerLink link, CharArrayReference url, int line );


        /**
         * @param info
         * @param path
         * @param line
         */
        void allow(
            HostCrawlInfo info,
            CharArrayReference path,
            int line );


        /**
         * @param info
         * @param path
         * @param line
         */
        void disallow(
            HostCrawlInfo info,
            CharArrayReference path,
            int line );


        /**
         * @param seconds
         * @param line
         */
        void delay(
            int seconds,
            int line );


        /**
         * @param documents
         * @param period
         * @param startTime
         * @param endTime
         * @param line
         */
        void requestRate(
            int documents,
            long period,
            long startTime,
            long endTime,
            int line );


        /**
         * @param start
         * @param duration
         * @param line
         */
        void visitTime(
            long start,
            long duration,
            int line );
    }

    /**
     * Every entry that is accepted goes to this listener; the log comes from the runtime's system
     * log and is used for warnings and debug output.
     */
    private final Listener m_listener;
    private final Log m_log;


    /**
     * @param runtime
     * @param listener
     */
    RobotsParser(
        QueryRuntime runtime,
        Listener listener )
    {
        m_listener = listener;
        m_log = runtime.getSystemLog();
    }


    /**
     * @param link
     * @param in
     * @param info
     * @throws IOException
     */
    public void parse(
        CrawlerLink link,
        Reader in,
        HostCrawlInfo info )
        throws IOException
    {
        // Starts true, so rules that come before any User-agent line apply; each User-agent line
        // then replaces the value.
        boolean isAppliedTo = true;
        LineReader lineIn = new LineReader( in );
        CharArrayReference line;
        // Counted for every line read, empty ones included, so the numbers passed on match the
        // lines of the file.
        int linenumber = 0;

        while( (line = lineIn.readLine()) != null )
        {
            CharArrayReference field;
            CharArrayReference value;

            // Reset on each pass so the release calls at the bottom never act on a reference left
            // from an earlier line.
            field = value = CharArrayReference.NULL_REFERENCE;
            linenumber++;

            if( line.length() > 0 )
            {
                // Check for a comment character.  If found, strip the comment out
                final int commentIndex;

                // The shortened line is also kept in field so it is released at the end of the
                // pass.
                if( (commentIndex = line.indexOf('#')) >= 0 )
                    line = field = line.getSubSequence(0, commentIndex);

                // Sitemap is reported whatever the User-agent state is.
                if( Strings.startsWithIgnoreCase(line, "Sitemap:") )
                    m_listener.sitemap(link, value = trim(line, "Sitemap:".length()), linenumber);
                else if( Strings.startsWithIgnoreCase(line, "User-agent:") )
                {
                    // Do we apply the following to us?
                    value = trim(line, "User-Agent:".length());
                    // Only the last of several User-agent lines in a row counts: "*" followed by
                    // another agent name turns the rules below it off.
                    isAppliedTo = value.equals("*") || Strings.toLowerCase(value).equals("yolinkbot");
                }
                else if( Strings.startsWithIgnoreCase(line, "Disallow:") )
                {
                    // The trimmed path can be empty, as for "Disallow:" with nothing after it.
                    if( isAppliedTo )
                        m_listener.disallow(info, value = trim(line, "Disallow:".length()), linenumber);
                }
                else if( Strings.startsWithIgnoreCase(line, "Allow:") )
                {
                    if( isAppliedTo )
                        m_listener.allow(info, value = trim(line, "Allow:".length()), linenumber);
                }
                else if( Strings.startsWithIgnoreCase(line, "Crawl-Delay:") )
                {
                    // The trimmed value is parsed as a whole number of seconds.
                    if( isAppliedTo )
                        m_listener.delay(
                            SimpleIntParser.parseInt(value = trim(line, "Crawl-Delay:".length())),
                            linenumber );
                }
                else if( Strings.startsWithIgnoreCase(line, "Request-rate:") )
                {
                    // The helper gets the whole line and the offset just past the field name, and
                    // reports to the listener itself.
                    if( isAppliedTo )
                        parseRequestRate(line, "Request-rate:".length(), linenumber);
                }
                else if( Strings.startsWithIgnoreCase(line, "Visit-time:") )
                {
                    if( isAppliedTo )
                        parseVisitTime(line, "Visit-time:".length(), linenumber);
                }
                else if( !Strings.startsWithIgnoreCase(line, "Comment:") &&
                         !Strings.startsWithIgnoreCase(line, "Robot-version:") )
                {
                    // Comment and Robot-version lines are dropped without a message; the level
                    // check avoids building the message when debug output is off.
                    if( m_log.isLoggingEnabledForDebug() )
                        m_log.debug("Unknown entry in robots.txt: " + line);
                }
            }

            // Both field and value are released, whichever branch set them.
            field.release();
            value.release();
        }
    }


    /**
     * Returns the part of the line after start, without surrounding whitespace.
     *
     * @param line
     * @param start
     */
    private static CharArrayReference trim(
        CharArrayReference line,
        int start )
    {
        // Trailing whitespace is cut first, then leading whitespace up to end, so an all-blank
        // value gives an empty sub-sequence at end. E.g. "Disallow: /a " with start 9: end goes
        // from 13 to 12, start from 9 to 10, giving "/a".
        int end;

        for(end = line.length(); end > start; end--)
            if( !CharacterClasses.isWhitespace(line.charAt(end - 1)) )
                break;

        for(; start < end; start++)
            if( !CharacterClasses.isWhitespace(line.charAt(start)) )
                break;

        return line.getSubSequence(start, end);
    }


    /**
     *
     * @param line
     * @param from
     * @param linenumber
     */
    private void parseRequestRate(
        CharArrayReference line,
        int from,
        int linenumber )
    {
        // Parses "docs/period[unit]" with an optional "HHMM-HHMM" window after it; arg counts the
        // fields done (0 docs, 1 period, 2 start time, 3 end time) and start is the index of the
        // pending number, or -1.
        final int len;
        int docs = -1;
        long period = -1;
        long startTime = 0;
        // Used when no window is given: from 0 to RateLimit.MIDNIGHT.
        long endTime = RateLimit.MIDNIGHT;
        int arg = 0;
        int start = -1;
        boolean sawSlash = false;
        boolean sawDash = false;
        long multiplier = 1;

        len = line.length();
        // Runs one step past the end so the sentinel 0 below ends the last number like a delimiter
        // would.
        for(int i = from; i <= len; i++)
        {
            final char ch = (i < len) ? line.charAt(i) : 0;

            switch( ch )
            {
            // A '/' falls through into the dash check and then the delimiter code, so it ends the
            // docs number; a second '/' or a '/' after a '-' is rejected.
            case '/':

                if( sawSlash )
                {
                    if( m_log.isLoggingEnabledForWarning() )
                        m_log.warn("Skipped " + line);

                    // Bad format
                    return;
                }

                sawSlash = (ch == '/');
                // fall through

            case '-':

                if( sawDash )
                {
                    if( m_log.isLoggingEnabledForWarning() )
                        m_log.warn("Skipped " + line);

                    // Bad format
                    return;
                }

                // Only reached while sawDash is false, so it is set only by an actual '-'.
                sawDash = (ch == '-');
                // fall through

            case '\t':
            case ' ':
            case 0:

                // Each delimiter resets the unit multiplier, which the letters below build up.
                multiplier = 1;

                if( start >= 0 )
                {
                    switch( arg )
                    {
                    case 0:
                        docs = SimpleIntParser.parseInt(line, start, i - start);
                        start = -1;
                        break;

                    case 1:

                        // The period must come after a '/'; e.g. "1 5" is rejected here.
                        if( !sawSlash )
                        {
                            if( m_log.isLoggingEnabledForWarning() )
                                m_log.warn("Skipped " + line);

                            // Bad format
                            return;
                        }

                        // Without a unit letter the number counts seconds, as with 's'.
                        period = SimpleIntParser.parseInt(line, start, i - start) * 1000L;
                        start = -1;
                        break;

                    case 2:
                    case 3:

                        // The end time must come after a dash.
                        if( (arg == 3) && !sawDash )
                        {
                            if( m_log.isLoggingEnabledForWarning() )
                                m_log.warn("Skipped " + line);

                            // Bad format
                            return;
                        }

                        // Each time must be exactly four digits, HHMM; e.g. "600" is rejected.
                        if( (i - start) != 4 )
                        {
                            if( m_log.isLoggingEnabledForWarning() )
                                m_log.warn("Skipped " + line);

                            return;
                        }
                        else
                        {
                            final int hours = SimpleIntParser.parseInt(line, start, 2);
                            final int minutes = SimpleIntParser.parseInt(line, start + 2, 2);

                            if( (hours > 23) || (minutes > 59) )
                            {
                                if( m_log.isLoggingEnabledForWarning() )
                                    m_log.warn("Skipped " + line);

                                return;
                            }
                            else
                            {
                                // E.g. 0845 gives (8*60+45)*60*1000 = 31,500,000 ms.
                                final long timeOfDay = ((hours * 60L) + minutes) * 60 * 1000;

                                if( arg == 2 )
                                {
                                    startTime = timeOfDay;

                                    // The end time's digits are measured from just past the dash,
                                    // since start is already set when they are read.
                                    if( sawDash )
                                        start = i+1;
                                }
                                else
                                {
                                    endTime = timeOfDay;
                                    start = -1;
                                }
                            }
                        }
                        break;

                    default:

                        if( m_log.isLoggingEnabledForWarning() )
                            m_log.warn("Skipped " + line);

                        // Bad format
                        return;
                    }

                    // Moves to the next field only after a pending number has been used.
                    arg++;
                }
                break;

            case '0':
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9':
                // Only the first digit of a run sets start.
                if( start < 0 )
                    start = i;
                break;

            // The letters fall through, so 'h' gives 60*60*1000 = 3,600,000, 'm' gives 60,000 and
            // 's' gives 1000. E.g. "1/5m" gives docs 1 and period 300,000.
            case 'h':
            case 'H':
                multiplier *= 60;
            case 'm':
            case 'M':
                multiplier *= 60;
            case 's':
            case 'S':
                multiplier *= 1000;

                // A unit letter is valid only directly after the period number; it finishes the
                // period at once, so the next delimiter finds start at -1.
                if( (arg == 1) && (start >= 0) )
                {
                    period = (SimpleIntParser.parseInt(line, start, i - start) * multiplier);
                    start = -1;
                    arg++;
                }
                else
                {
                    if( m_log.isLoggingEnabledForWarning() )
                        m_log.warn("Skipped " + line);

                    // Bad format
                    return;
                }
                break;

            default:

                if( m_log.isLoggingEnabledForWarning() )
                    m_log.warn("Skipped " + line);

                // Bad format
                return;
            }
        }

        // arg is 2 for a rate alone and 4 for a rate with a window; a start time with no end time
        // leaves it at 3 and is skipped.
        if( (arg != 2) && (arg != 4) )
        {
            if( m_log.isLoggingEnabledForWarning() )
                m_log.warn("Skipped " + line);
        }
        else
            m_listener.requestRate(docs, period, startTime, endTime, linenumber);
    }


    /**
     *
     * @param line
     * @param from
     * @param linenumber
     */
    private void parseVisitTime(
        CharArrayReference line,
        int from,
        int linenumber )
    {
        // Accepts "HHMM-HHMM", split at the first '-', with blanks allowed around each time. Start
        // and duration are reported in milliseconds, for each part of the window within one day.
        final int len;
        final int pos;
        int end1;
        int start2;
        int end2;

        len = line.length();
        // The search starts at from because the field name "Visit-time:" itself holds a '-'.
        pos = line.indexOf('-', from);

        if( pos < 0 )
        {
            if( m_log.isLoggingEnabledForWarning() )
                m_log.warn("Skipped " + line);
        }
        else
        {
            int start1 = from;
            long start;
            long duration;

            end1 = pos;
            start2 = pos+1;
            end2 = len;

            // Trim whitespace on both sides

            for(;
                start1 < end1 && CharacterClasses.isWhitespace(line.charAt(start1));
                start1++ ) ;

            for(;
                start1 < end1 && CharacterClasses.isWhitespace(line.charAt(end1 - 1));
                end1-- ) ;

            for(;
                start2 < end2 && CharacterClasses.isWhitespace(line.charAt(start2));
                start2++ ) ;

            for(;
                start2 < end2 && CharacterClasses.isWhitespace(line.charAt(end2 - 1));
                end2-- ) ;

            // Both trimmed parts must be exactly four decimal digits before they are parsed, e.g.
            // " 2200 - 0600 " trims to "2200" and "0600".
            if( (((end1 - start1) != 4) || ((end2 - start2) != 4)) ||
                ((!CharacterClasses.isDecimalDigit(line.charAt(start1)) ||
                  !CharacterClasses.isDecimalDigit(line.charAt(start1 + 1)) ||
                  !CharacterClasses.isDecimalDigit(line.charAt(start1 + 2)) ||
                  !CharacterClasses.isDecimalDigit(line.charAt(start1 + 3)))) ||
                (!CharacterClasses.isDecimalDigit(line.charAt(start2)) ||
                 !CharacterClasses.isDecimalDigit(line.charAt(start2 + 1)) ||
                 !CharacterClasses.isDecimalDigit(line.charAt(start2 + 2)) ||
                 !CharacterClasses.isDecimalDigit(line.charAt(start2 + 3))) )
            {
                if( m_log.isLoggingEnabledForWarning() )
                    m_log.warn("Skipped " + line);

                return;
            }

            // Parse the start and end time of day

            final int hour1 = SimpleIntParser.parseInt(line, start1, 2);
            final int minutes1 = SimpleIntParser.parseInt(line, start1 + 2, 2);
            final int hour2 = SimpleIntParser.parseInt(line, start2, 2);
            final int minutes2 = SimpleIntParser.parseInt(line, start2 + 2, 2);

            if( (hour1 >= 24) || (hour2 >= 24) || (minutes1 >= 60) ||
                (minutes2 >= 60) )
            {
                if( m_log.isLoggingEnabledForWarning() )
                    m_log.warn("Skipped " + line);

                return;
            }

            // Times become minutes since midnight; e.g. 0900 gives 540.
            final long minutesOfDay1 = (hour1 * 60) + minutes1;
            final long minutesOfDay2 = (hour2 * 60) + minutes2;

            // E.g. 0900-1700 gives 540 and 1020, reported as start 32,400,000 ms and duration
            // 28,800,000 ms.
            if( minutesOfDay1 < minutesOfDay2 )
            {
                start = minutesOfDay1;
                duration = minutesOfDay2 - minutesOfDay1;
            }
            else
            {
                // A window past midnight is reported as two: from midnight to the end time, then
                // from the start time to midnight. Equal times so give the full day.
                m_listener.visitTime(0, minutesOfDay2 * 60 * 1000, linenumber);
                // E.g. 2200-0600 gives (0, 21,600,000) first, then start 79,200,000 and duration
                // 7,200,000.
                start = minutesOfDay1;
                duration = (24 * 60) - minutesOfDay1;
            }

            // Minutes become milliseconds by multiplying by 60,000.
            m_listener.visitTime(start * 60 * 1000, duration * 60 * 1000, linenumber);
        }
    }
}
