package net.briralia.vxn3;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class encapsulates a Ping that asks a node for the cost of its
 * services.
 */
public class Ping
        extends RequestSupport {

    /**
     * Constructor of the class
     * 
     * @param vxn
     *            The parent VXN object
     */
    Ping(String did, String mid, String tid, String application,
            String clientRef, VXNIfce vxn) {
        super(did, mid, tid, application, clientRef, vxn);
    }

    /**
     * Adds a Service ID to ask the cost of. The last one added is written
     * first.
     */
    public void addSvcID(String svcID) {
        m_svcIDs.add(0, svcID);
    }

    /**
     * Removes a Service ID; one that is not there is ignored.
     */
    public void removeSvcID(String svcID) {
        m_svcIDs.remove(svcID);
    }

    /**
     * @return The number of Service IDs to ask the cost of
     */
    public int numberOfSvcIDs() {
        return m_svcIDs.size();
    }

    /**
     * @return The cost (TransactionTimeMs) of the service in the response, or
     *         null if the response gave none
     */
    public Integer getSvcCost(String svcID) {
        return (Integer) m_svcCosts.get(svcID);
    }

    private List m_svcIDs = new ArrayList();

    private Map m_svcCosts = new HashMap();

    /**
     * @see net.briralia.vxn3.RequestSupport#createXmlRequestBody(java.lang.StringBuffer)
     */
    void createXmlRequestBody(StringBuffer request) {
        request.append("    <Ping>\n");
        for (int i = 0; i < m_svcIDs.size(); i++) {
            request.append("        <ServiceID>");
            request.append(m_svcIDs.get(i));
            request.append("</ServiceID>\n");
        }
        request.append("    </Ping>\n");
    }

    /**
     * Reads the ServiceCost elements of the PingResponse.
     * 
     * @see net.briralia.vxn3.Request#parseXmlResponse(java.lang.String)
     */
    public void parseXmlResponse(String response)
            throws VXNException {
        m_svcCosts.clear();
        doXmlParsing(response, new XmlHandler() {

            void readElement(String name, String text) {
                if (name.equals("ServiceID")) {
                    m_costSvcID = text.trim();
                } else if (name.equals("TransactionTimeMs")) {
                    m_svcCosts.put(m_costSvcID, Integer.valueOf(text.trim()));
                }
            }

            private String m_costSvcID;
        });
    }
}
