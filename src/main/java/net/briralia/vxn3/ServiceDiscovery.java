package net.briralia.vxn3;

import java.util.ArrayList;
import java.util.List;

/**
 * This class reads the answer of a service discovery server: the URLs of the
 * nodes that serve a service. The request itself is a GET of the discovery
 * URL with the Service ID appended.
 */
public class ServiceDiscovery
        extends RequestSupport {

    /**
     * Constructor of the class
     * 
     * @param vxn
     *            The parent VXN object
     */
    ServiceDiscovery(String did, String mid, String tid, String application,
            String clientRef, VXNIfce vxn) {
        super(did, mid, tid, application, clientRef, vxn);
    }

    /**
     * @return The URLs (strings) of the response
     */
    public List getUrlList() {
        return m_urlList;
    }

    private List m_urlList = new ArrayList();

    /**
     * Writes no body: discovery is sent as a GET.
     */
    void createXmlRequestBody(StringBuffer request) {
    }

    /**
     * Reads the ServiceProviderURL elements of the response.
     * 
     * @see net.briralia.vxn3.Request#parseXmlResponse(java.lang.String)
     */
    public void parseXmlResponse(String response)
            throws VXNException {
        m_urlList = new ArrayList();
        doXmlParsing(response, new XmlHandler() {

            void readElement(String name, String text) {
                if (name.equals("ServiceProviderURL")) {
                    m_urlList.add(text.trim());
                }
            }
        });
    }
}
