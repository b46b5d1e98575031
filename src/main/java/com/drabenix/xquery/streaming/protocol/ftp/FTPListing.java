package com.drabenix.xquery.streaming.protocol.ftp;

import com.drabenix.util.CharString;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayDeque;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The entries of a UNIX <code>ls -l</code> listing, as a LIST command returns it. Lines that are not
 * entries ("total ...") and the entries "." and ".." are skipped; times are read in the local time
 * zone. Entries are read from the stream as they are asked for, or all at once by
 * {@link #readFully()}; {@link #next()} returns null at the end.
 */
public class FTPListing implements FileSystemClient.Listing
{
    /**
     * @param filesOnly true to leave out directories
     */
    public FTPListing(boolean filesOnly)
    {
        m_filesOnly = filesOnly;
    }

    /**
     * @param in the listing's data stream, closed by the end of the listing or by {@link #close()}
     * @return this listing
     */
    public FTPListing parse(InputStream in)
    {
        m_in = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        return this;
    }

    /**
     * Reads the rest of the stream, so the connection can carry other commands while the entries
     * are gone through.
     */
    public void readFully() throws IOException
    {
        for (FTPEntry entry = read(); entry != null; entry = read())
            m_entries.add(entry);
    }

    public boolean hasNext()
    {
        FTPEntry entry = next();
        if (entry == null) return false;
        m_entries.addFirst(entry);
        return true;
    }

    /**
     * @return the next entry, or null at the end
     * @throws UncheckedIOException when the stream cannot be read
     */
    public FTPEntry next()
    {
        if (!m_entries.isEmpty()) return m_entries.removeFirst();
        try {
            return read();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void close()
    {
        if (m_in != null) {
            try {
                m_in.close();
            } catch (IOException e) {
            } finally {
                m_in = null;
            }
        }
    }

    private FTPEntry read() throws IOException
    {
        while (m_in != null) {
            String line = m_in.readLine();
            if (line == null) {
                m_in.close();
                m_in = null;
                break;
            }
            Matcher m = ENTRY.matcher(line);
            if (!m.matches()) continue;
            boolean isDirectory = m.group(1).charAt(0) == 'd';
            String name = m.group(9);
            if (name.equals(".") || name.equals("..") || (m_filesOnly && isDirectory)) continue;
            String linksTo = null;
            int arrow = name.indexOf(" -> ");
            if (m.group(1).charAt(0) == 'l' && arrow > 0) {
                linksTo = name.substring(arrow + 4);
                name = name.substring(0, arrow);
            }
            int permissions = 0;
            for (int i = 0; i < 9; i++)
                if (m.group(2).charAt(i) != '-') permissions |= FTPEntry.USER_READ << i;
            return new FTPEntry(permissions, new CharString(m.group(3)), new CharString(m.group(4)),
                new CharString(name), linksTo == null ? null : new CharString(linksTo), isDirectory,
                (int) Math.min(Long.parseLong(m.group(5)), Integer.MAX_VALUE),
                time(m.group(6), Integer.parseInt(m.group(7)), m.group(8)));
        }
        return null;
    }

    /**
     * A time of day without a year is within the last year.
     */
    private static long time(String month, int day, String timeOrYear)
    {
        int m = MONTHS.indexOf(month) / 3 + 1;
        LocalDateTime time;
        int colon = timeOrYear.indexOf(':');
        if (colon > 0) {
            LocalDateTime now = LocalDateTime.now();
            time = LocalDateTime.of(now.getYear(), m, day,
                Integer.parseInt(timeOrYear.substring(0, colon)),
                Integer.parseInt(timeOrYear.substring(colon + 1)));
            if (time.isAfter(now.plusDays(1))) time = time.minusYears(1);
        } else
            time = LocalDate.of(Integer.parseInt(timeOrYear), m, day).atStartOfDay();
        return time.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    private static final String MONTHS = "JanFebMarAprMayJunJulAugSepOctNovDec";
    private static final Pattern ENTRY = Pattern.compile(
        "([-dlcbps])(\\S{9})\\S*\\s+\\d+\\s+(\\S+)\\s+(\\S+)\\s+(\\d+)\\s+(" +
        "[A-Z][a-z]{2})\\s+(\\d{1,2})\\s+(\\d{1,2}:\\d{2}|\\d{4})\\s(.+)");

    private final boolean m_filesOnly;
    private final ArrayDeque<FTPEntry> m_entries = new ArrayDeque<FTPEntry>();
    private BufferedReader m_in;
}
