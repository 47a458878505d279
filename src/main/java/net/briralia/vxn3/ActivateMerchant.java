package net.briralia.vxn3;

/**
 * This class encapsulates an Activate Merchant request to the self
 * registration server: it activates the DID of its ReqClientID.
 */
public class ActivateMerchant
        extends RequestSupport {

    /**
     * Constructor of the class
     * 
     * @param vxn
     *            The parent VXN object
     */
    ActivateMerchant(String did, String mid, String tid, String application,
            String clientRef, VXNIfce vxn) {
        super(did, mid, tid, application, clientRef, vxn);
    }

    /**
     * @see net.briralia.vxn3.RequestSupport#createXmlRequestBody(java.lang.StringBuffer)
     */
    void createXmlRequestBody(StringBuffer request) {
        request.append("    <ActivateMerchant>\n");
        request.append("        <ServiceID>");
        request.append(getVXN().getSvcID());
        request.append("</ServiceID>\n");
        request.append("    </ActivateMerchant>\n");
    }
}
