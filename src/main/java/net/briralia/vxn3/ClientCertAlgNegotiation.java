package net.briralia.vxn3;

import java.util.List;

/**
 * This class encapsulates the negotiation of the client certificate
 * algorithms: it offers lists of key and signature algorithms and reads the
 * ones the certificate service picked, with its minimum key length.
 */
public class ClientCertAlgNegotiation
        extends RequestSupport {

    /**
     * Constructor of the class
     * 
     * @param clientRef
     *            The Client Ref of the request
     * @param pubAlgList
     *            The offered public key algorithms (strings)
     * @param sigAlgList
     *            The offered signature algorithms (strings)
     * @param vxn
     *            The parent object, whose identifiers the request carries
     */
    ClientCertAlgNegotiation(String clientRef, List pubAlgList,
            List sigAlgList, VXNIfce vxn) {
        super(vxn.getDid(), vxn.getMid(), vxn.getTid(), vxn.getApplication(),
                clientRef, vxn);
        m_pubAlgList = pubAlgList;
        m_sigAlgList = sigAlgList;
    }

    /**
     * @return The key algorithm the service picked
     */
    public String getReturnedKeyAlgorithm() {
        return m_retKeyAlg;
    }

    /**
     * @return The signature algorithm the service picked
     */
    public String getReturnedSignatureAlgorithm() {
        return m_retSigAlg;
    }

    /**
     * @return The minimum key length of the service
     */
    public int getReturnedMinKeyLength() {
        return m_retMinKeyLen;
    }

    private List m_pubAlgList;
    private List m_sigAlgList;
    private String m_retKeyAlg;
    private String m_retSigAlg;
    private int m_retMinKeyLen;

    /**
     * @see net.briralia.vxn3.RequestSupport#createXmlRequestBody(java.lang.StringBuffer)
     */
    void createXmlRequestBody(StringBuffer request) {
        request.append("    <ClientCertAlgNegotiation>\n");
        for (int i = 0; i < m_pubAlgList.size(); i++) {
            request.append("        <KeyAlgorithm>");
            request.append(m_pubAlgList.get(i));
            request.append("</KeyAlgorithm>\n");
        }
        for (int i = 0; i < m_sigAlgList.size(); i++) {
            request.append("        <SignatureAlgorithm>");
            request.append(m_sigAlgList.get(i));
            request.append("</SignatureAlgorithm>\n");
        }
        request.append("    </ClientCertAlgNegotiation>\n");
    }

    /**
     * @see net.briralia.vxn3.Request#parseXmlResponse(java.lang.String)
     */
    public void parseXmlResponse(String response)
            throws VXNException {
        doXmlParsing(response, new XmlHandler() {

            void readElement(String name, String text) {
                if (name.equals("KeyAlgorithm")) {
                    m_retKeyAlg = text.trim();
                } else if (name.equals("SignatureAlgorithm")) {
                    m_retSigAlg = text.trim();
                } else if (name.equals("MinKeyLength")) {
                    m_retMinKeyLen = Integer.parseInt(text.trim());
                }
            }
        });
    }
}
