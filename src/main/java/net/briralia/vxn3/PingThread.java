package net.briralia.vxn3;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Vector Network V3 Client TCP Client Library.
 * 
 * This file contains PingThread class. Instance of the class to ping a VSPS and
 * a thread to run the ping.
 */
class PingThread
        extends Thread {

    /**
     * An object that synchronizes between main thread and thread that pings VSPS.
     */
    public static class Notifier {

        /**
         * The ping threads that completed their work.
         */
        public List m_threadList;

        /**
         * if set, all threads should finish work.
         */
        boolean m_allFinished;

        public Notifier() {
            m_threadList = new ArrayList(5);
            m_allFinished = false;
        }
    }

    /** The URL to ping. */
    private String m_url = null;

    /** An object that synchronizes between main thread and thread that pings VSPS. */
    private Notifier m_notifier = null;

    /** the VXN Interface object to use for sending request, etc. */
    private VXNIfce m_vxn = null;

    /** the time for tha ping to complete. */
    private long m_worktime = 0;

    /** JDK logger. */
    private static Logger m_log = Logger
            .getLogger("net.briralia.vxn3");

    /**
     * @return The URL.
     */
    String getUrl() {
        return m_url;
    }

    /**
     * @return The time to run the ping.
     */
    long getWorkTime() {
        return m_worktime;
    }

    /**
     * Constructor of the class.
     * 
     * @param url
     *            the URl of ping VSPS.
     * @param notifier
     *            An object that synchronizes between main thread and this ping thread.
     * @param vxn
     *            The VXN Interface object to use for sending request, etc..
     */

    public PingThread(String url, Notifier notifier, VXNIfce vxn) {
        m_url = url;
        m_notifier = notifier;
        m_vxn = vxn;
    }

    /**
     * Sends the ping twice and times only the second send. The time ends up as elapsed
     * milliseconds plus the service cost, or 0 if any step fails or no cost is returned. The
     * thread joins the notifier's list only if it was not interrupted and m_allFinished is still
     * false.
     */
    public void run() {
        try {
            if (m_log.isLoggable(Level.FINE)) {
                m_log.fine("PingThread.run().");
            }
            RequestSender sender = new RequestSender(m_vxn);
            Ping ping = new Ping(m_vxn.getDid(), m_vxn.getMid(), m_vxn
                    .getTid(), m_vxn.getApplication(), "ping", m_vxn);
            ping.addSvcID(m_vxn.getSvcID());
            ping.setUrl(m_url);

            String requestStr = ping.createXmlRequest();
            String responseStr;

            if (m_log.isLoggable(Level.FINE)) {
                m_log.fine("PingThread.run(). Sending request: " + " URL: [" + m_url
                        + "]" + " request:\n" + requestStr);
            }

            // Initial request whose response is not used; only the second one is timed.
            sender.sendRequest(requestStr, m_url);

            // ready to ping.
            m_worktime = System.currentTimeMillis();
            responseStr = sender.sendRequest(requestStr, m_url);
            // Until here m_worktime held the start timestamp; now it holds the elapsed
            // milliseconds. For example, start 1000 and end 1250 give 250.
            m_worktime = System.currentTimeMillis() - m_worktime;
            if (m_log.isLoggable(Level.FINE)) {
                m_log.fine("PingThread.run()." + " Received response::  URL: [" + m_url
                        + "]" + " rsponse:\n" + responseStr);
            }

            ping.parseXmlResponse(responseStr);

            // get the cost of the service from the response.
            Integer svcCost = ping.getSvcCost(m_vxn.getSvcID());
            if (null == svcCost) {
                if (m_log.isLoggable(Level.FINE)) {
                    m_log.fine("PingThread.run(): Ping to [" + m_url + "] did not"
                            + " return svc. cost for the"
                            + " service ID [" + m_vxn.getSvcID() + "]");
                }
                // Zero marks "no usable result", the same value the catch block sets on failure.
                m_worktime = 0;
            } else {
                // The cost is added straight onto the milliseconds. For example, 250 ms plus a
                // cost of 40 gives 290.
                m_worktime += svcCost.intValue();
                if (m_log.isLoggable(Level.FINE)) {
                    m_log.fine("PingThread.run(): pinged: time: " + m_worktime
                            + ", url: [" + m_url + "]");
                }
            }

            // interrupted() also clears the thread's interrupt flag.
            if (interrupted()) {
                // some one else finished before us.
                // no need to put us in the list of completed threads.
                return;
            }

            // Checking m_allFinished and adding to the list happen under the notifier's lock, so
            // nothing can be added once the flag is set. notify() wakes one thread waiting on the
            // notifier.
            synchronized (m_notifier) {
                if (!m_notifier.m_allFinished) {
                    m_notifier.m_threadList.add(this);
                    m_notifier.notify();
                }
            }
            if (m_log.isLoggable(Level.FINE)) {
                m_log.fine("PingThread.run(): exiting");
            }
        } catch (Throwable t) {
            // Any Throwable, including Errors, leaves a zero time, and the thread never joins the
            // completed list.
            m_worktime = 0;
            if (m_log.isLoggable(Level.FINE)) {
                m_log.fine("PingThread.run(): " + "exception: " + t);
                // Logs the whole cause chain, each throwable followed by its stack frames.
                while (null != t) {
                    StackTraceElement[] elements = t.getStackTrace();
                    for (int i = 0; i < elements.length; i++) {
                        m_log.fine(" --- " + elements[i].toString());
                    }
                    t = t.getCause();
                    if (null != t) {
                        m_log.fine(" *** caused by: " + t);
                    }
                }
            }
        }
    }
}
