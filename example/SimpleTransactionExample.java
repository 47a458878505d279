/*
 * Sends one transaction through a VXN built from a single discovery URL, then prints the return
 * code and the response payload; the service ID defaults to "echo" and the payload to a greeting.
 */
import java.util.Arrays;

import net.briralia.vxn3.SimpleTransaction;
import net.briralia.vxn3.VXN;

/**
 * Runs one simple transaction: java -cp target/classes example/SimpleTransactionExample.java
 * discoveryURL [serviceID [payload]]
 */
public class SimpleTransactionExample
{
    public static void main(String[] args)
        throws Exception
    {
        // The discovery URL is required: with no arguments, this index throws
        // ArrayIndexOutOfBoundsException.
        String sdUrl = args[0];
        String svcID = args.length > 1 ? args[1] : "echo";
        String payload = args.length > 2 ? args[2] : "Hello, VXN";

        VXN vxn = VXN.getInstance(Arrays.asList(new String[] { sdUrl }), "did", "mid", "tid", svcID, "example");
        SimpleTransaction transaction = vxn.newSimpleTransaction("example-1");
        transaction.setPayload(payload.toCharArray());
        transaction.executeXmlRequest();

        System.out.println("return code: " + transaction.getReturnCode());
        // The payload comes back as a char array, so new String turns it into readable text
        // instead of an array reference.
        System.out.println("payload: " + new String(transaction.getPayload()));
    }
}
