/*
 * Reads and writes an XML dump of service provider URLs paired with transaction times. load() runs
 * a SAX parse with XmlHandler, which gathers element text and records DumpTime, each
 * ServiceProviderURL and each TransactionTimeMs. load() then pairs URLs with times by position
 * into XmlExecutor.UrlListElem objects and keeps the dump time in seconds. save() writes the same
 * element names, turning milliseconds into seconds, so a saved file can be loaded again.
 */
package net.briralia.vxn3;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class UrlListLoader
{
    /**
     * Collects character data per element and takes values only at end tags, so text split over
     * several characters() calls is joined first.
     */
    static class XmlHandler extends DefaultHandler
    {
        public void startElement(String uri, String localName, String qName, Attributes attributes)
        {
            // Parsers that are not namespace aware, as the factory in load() is by default, may
            // give an empty localName, so qName is the fallback.
            m_currentElem = localName.length() == 0 ? qName : localName;
            m_accumChars.setLength(0);
        }

        public void endElement(String uri, String localName, String qName)
        {
            String currentElem = localName.length() == 0 ? qName : localName;

            if (currentElem.equals("DumpTime"))
            {
                try
                {
                    // A missing or non-numeric DumpTime leaves the timestamp at 0.
                    m_fileTimestampSec = Long.parseLong(m_accumChars.toString().trim());
                }
                catch (Throwable t)
                {
                    m_fileTimestampSec = 0;
                }
            }
            else if (currentElem.equals("ServiceProviderURL"))
            {
                // URLs are kept in document order, and that position is what load() uses to pair
                // them with the times list.
                m_urlStrings.add(m_accumChars.toString().trim());
            }
            else if (currentElem.equals("TransactionTimeMs"))
            {
                Long longVal;
                try
                {
                    longVal = Long.valueOf(m_accumChars.toString().trim());
                }
                catch (Throwable t)
                {
                    // An unreadable time becomes Long.MAX_VALUE, so its URL is still listed and
                    // keeps its place in the pairing, with the largest possible time.
                    longVal = new Long(Long.MAX_VALUE);
                }

                m_timesMs.add(longVal);
            }

            // Clearing after every end tag keeps text that follows a child element out of its
            // parent's value.
            m_accumChars.setLength(0);
        }

        public void characters(char[] ch, int start, int length)
        {
            m_accumChars.append(ch, start, length);
        }

        public long getFileTimestampSec()
        {
            return m_fileTimestampSec;
        }

        public List getUrlStrings()
        {
            return m_urlStrings;
        }

        public List getTimesMs()
        {
            return m_timesMs;
        }


        private String m_currentElem = "";
        private StringBuffer m_accumChars = new StringBuffer();
        private long m_fileTimestampSec = 0;
        private ArrayList m_urlStrings = new ArrayList(6);
        private ArrayList m_timesMs = new ArrayList(6);
    }


    /**
     * Parses the file, then appends one element per URL/time pair to the instance list and returns
     * that list, so each call adds to the same list. Any failure, such as a missing file or bad
     * XML, is wrapped in VXNException and leaves the timestamp unchanged.
     */
    public List load(String fileName)
        throws VXNException
    {
        try
        {
            File file = new File(fileName);
            SAXParserFactory parserFactory = SAXParserFactory.newInstance();
            // the dump file needs no external entities
            parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            SAXParser parser = parserFactory.newSAXParser();
            XmlHandler handler = new XmlHandler();
            parser.parse(file, handler);

            List urlStrings = handler.getUrlStrings();
            List timesMs = handler.getTimesMs();
            Iterator urlIter = urlStrings.iterator();
            Iterator timeIter = timesMs.iterator();

            // Extra URLs or extra times are dropped: three URLs with two times give two elements.
            while (urlIter.hasNext() && timeIter.hasNext())
            {
                String url = (String) urlIter.next();
                long pingTime = ((Long) timeIter.next()).longValue();
                XmlExecutor.UrlListElem urlElem = new XmlExecutor.UrlListElem(url, pingTime);
                m_urlList.add(urlElem);
            }

            m_fileTimestampSec = handler.getFileTimestampSec();
        }
        catch (Throwable t)
        {
            throw new VXNException("Error when loading list of service URLs", t);
        }

        return m_urlList;
    }

    /**
     * Writes the list as a dump file that load() can read, replacing any existing file. The same
     * serviceID goes into every entry, and load() ignores ServiceID and MaxTransactionsInPackage.
     * Each element must be an XmlExecutor.UrlListElem, or the cast fails and the error comes back
     * wrapped in VXNException.
     */
    public static void save(String fileName, long timeStampMs, String serviceID, List urlList)
        throws VXNException
    {
        try
        {
            File file = new File(fileName);

            if (m_log.isLoggable(Level.FINE))
            {
                m_log.fine("UrlListLoader.save(): saving into file [" + file.getAbsolutePath() + "], "
                    + " size of list: [" + urlList.size() + "], ");
            }

            FileWriter fileWriter = new FileWriter(file);
            fileWriter.write("<VXNAPIDump>\n");
            // Integer division truncates: a timeStampMs of 1999 is written as 1, which load()
            // reads back as seconds.
            fileWriter.write("    <DumpTime>" + (timeStampMs / 1000) + "</DumpTime>\n");
            fileWriter.write("    <VxnServiceProviders>\n");

            Iterator iter = urlList.iterator();
            while (iter.hasNext())
            {
                XmlExecutor.UrlListElem urlElem = (XmlExecutor.UrlListElem) iter.next();
                fileWriter.write("        <ServiceProvider>\n");
                fileWriter.write("            <ServiceID>" + escape(serviceID) + "</ServiceID>\n");
                fileWriter.write("            <ServiceProviderURL>" + escape(urlElem.getUrl()) +
                    "</ServiceProviderURL>\n");
                fileWriter.write("            <MaxTransactionsInPackage>38</MaxTransactionsInPackage>\n");
                fileWriter.write("            <TransactionTimeMs>" + urlElem.getPingTime() +
                    "</TransactionTimeMs>\n");
                fileWriter.write("        </ServiceProvider>\n");
            }

            fileWriter.write("    </VxnServiceProviders>\n");
            fileWriter.write("</VXNAPIDump>\n");

            fileWriter.close();

            if (m_log.isLoggable(Level.FINE))
            {
                m_log.fine("UrlListLoader.save(): file closed: [" + fileName + "]");
            }
        }
        catch (Throwable t)
        {
            throw new VXNException("Error when saving list of service URLs", t);
        }
    }

    /**
     * @return the text with '&', '<' and '>' written as XML entities, which load() reads back
     */
    static String escape(String text)
    {
        // '&' is replaced first; if it came later, it would also turn the '&' of each new '&lt;'
        // and '&gt;' into '&amp;'. Example: "a<b&c" becomes "a&lt;b&amp;c".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Seconds from the DumpTime of the last successful load(), or 0 before one or when DumpTime
     * was absent or unreadable.
     */
    public long getFileTimestampSec()
    {
        return m_fileTimestampSec;
    }

    public List getUrlList()
    {
        return m_urlList;
    }


    private long  m_fileTimestampSec = 0;
    private List m_urlList = new ArrayList(6);
    private static Logger m_log = Logger.getLogger("net.briralia.vxn3");

}
