package net.briralia.vxn3;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

class test {
    
    static void testErrorReturnCode() throws VXNException {
        System.err.println("testErrorReturnCode().");
        VXN vxn = VXN.getInstance((List) null, "did", "mid", "tid", "svcid", "application");
        SimpleTransaction stn = vxn.newSimpleTransaction("clientRef");
        //a response carrying a non-zero return code
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                   + "<!DOCTYPE Response SYSTEM \"dwxmlapi3.dtd\">\n"
                   + "<Response Version=\"3\">\n"
                   + " <RespClientID>\n"
                   + "  <DID>did</DID>\n"
                   + "  <ClientRef>clientRef</ClientRef>\n"
                   + " </RespClientID>\n"
                   + " <Status StatusCode=\"OK\"></Status>\n"
                   + " <TransactionResponse>\n"
                   + "  <ReturnCode>001</ReturnCode>\n"
                   + "  <Payload></Payload>\n"
                   + " </TransactionResponse>\n"
                   + "</Response>\n";
        boolean exc = false;
        try {
            stn.parseXmlResponse(xml);
        } catch (VXNReturnCodeException ex) {
            exc = true;
        }
        if (!exc) throw new Error("Error in detecting bad return code!");
        if (!stn.getReturnCode().equals("001")) throw new Error("wrong return code from the response!");
    }
    
    
    static void testPing() throws VXNException {
        System.err.println("testPing().");
        VXN vxn = VXN.getInstance((List) null, "did", "mid", "tid", "svcid", "application");
        Ping ping = vxn.newPing("clientRef");
        String app = "application/" + vxn.getDwApiVersion() + "/" + "Java" + System.getProperty("java.version");
        
        //add svc id's to ping
        ping.addSvcID("SvcID1");
        ping.addSvcID("SvcID2");
        if (ping.numberOfSvcIDs() != 2) throw new Error("Wrong number of SvcID's in Ping!");
        ping.removeSvcID("SvcID2");
        if (ping.numberOfSvcIDs() != 1) throw new Error("Wrong number of SvcID's in Ping!");
        ping.removeSvcID("SvcID2");
        if (ping.numberOfSvcIDs() != 1) throw new Error("Wrong number of SvcID's in Ping!");
        ping.removeSvcID("SvcID1");
        if (ping.numberOfSvcIDs() != 0) throw new Error("Wrong number of SvcID's in Ping!");
        
        //create the request to test
        ping.addSvcID("SvcID1");
        ping.addSvcID("SvcID2");
        String xmlCreated = ping.createXmlRequest();
        String xmlExpected;
        //create the expected XML
        xmlExpected = 
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + 
                "<Request Version=\"3\" ClientTimeout=\"60\">\n" +
                "    <ReqClientID>\n" +
                "        <DID>did</DID>\n" +
                "        <App>" + app + "</App>\n" +
                "        <Auth>mid|tid</Auth>\n" +
                "        <ClientRef>clientRef</ClientRef>\n" +
                "    </ReqClientID>\n" +
                "    <Ping>\n" +
                "        <ServiceID>SvcID2</ServiceID>\n" +
                "        <ServiceID>SvcID1</ServiceID>\n" +
                "    </Ping>\n" +
                "</Request>\n";
        if (!xmlCreated.equals(xmlExpected)) {
            System.err.println("testPing(): generated XML:\n" + xmlCreated);
            throw new Error("Error in Ping XML creation!");
        }
         
        //parse a response of the request
        final String resp = 
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<Response Version=\"3\">\n"
                + " <RespClientID>\n"
                + "  <DID>did</DID>\n"
                + "  <ClientRef>clientRef</ClientRef>\n"
                + " </RespClientID>\n"
                + " <Status StatusCode=\"OK\"></Status>\n"
                + " <PingResponse>\n"
                + "  <ServiceCost>\n"
                + "   <ServiceID>SvcID1</ServiceID>\n"
                + "   <TransactionTimeMs>1000</TransactionTimeMs>\n"
                + "  </ServiceCost>\n"
                + "  <ServiceCost>\n"
                + "   <ServiceID>SvcID2</ServiceID>\n"
                + "   <TransactionTimeMs>2000</TransactionTimeMs>\n"
                + "  </ServiceCost>\n"
                + " </PingResponse>\n"
                + "</Response>\n";
        ping.parseXmlResponse(resp);
        
        //check the result
        if (ping.getSvcCost("SvcID1").intValue() != 1000) throw new Error("wrong svc.cost value from the response!");
        if (ping.getSvcCost("SvcID2").intValue() != 2000) throw new Error("wrong svc.cost value from the response!");
    }
    

    static void testSimpleTransaction() throws VXNException {
        System.err.println("testSimpleTransaction().");
        VXN vxn = VXN.getInstance((List) null, "did", "mid", "tid", "svcid", "application");
        String app = "application/" + vxn.getDwApiVersion() + "/" + "Java" + System.getProperty("java.version");
        SimpleTransaction stn = vxn.newSimpleTransaction("clientRef");
        
        //set the payload
        char[] payload = "Payload1\u0001".toCharArray();
        stn.setPayload(payload);
        if (!Arrays.equals(stn.getPayload(), payload)) throw new Error("Setting payload failed!");
        stn.setSvcID("SvcID1");
        if (!stn.getSvcID().equals("SvcID1")) throw new Error("Setting service ID failed!");
        
        //generate the XML request
        String xmlCreated = stn.createXmlRequest();
        //create the expected XML
        String xmlExpected = 
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + 
                "<Request Version=\"3\" ClientTimeout=\"60\">\n" +
                "    <ReqClientID>\n" +
                "        <DID>did</DID>\n" +
                "        <App>" + app + "</App>\n" +
                "        <Auth>mid|tid</Auth>\n" +
                "        <ClientRef>clientRef</ClientRef>\n" +
                "    </ReqClientID>\n" +
                "    <Transaction>\n" +
                "        <ServiceID>SvcID1</ServiceID>\n" +
                "        <Payload>Payload1|01</Payload>\n" +
                "    </Transaction>\n" +
                "</Request>\n";
        if (!xmlCreated.equals(xmlExpected)) {
            System.err.println("testSimpleTransaction(): generated XML:\n" + xmlCreated);
            throw new Error("Error in simple transaction XML creation!");
        }
        
        //parse a response of the request
        final String resp = 
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<Response Version=\"3\">\n"
                + " <RespClientID>\n"
                + "  <DID>did</DID>\n"
                + "  <ClientRef>clientRef</ClientRef>\n"
                + " </RespClientID>\n"
                + " <Status StatusCode=\"OK\"></Status>\n"
                + " <TransactionResponse>\n"
                + "  <ReturnCode>000</ReturnCode>\n"
                + "  <Payload>Payload1|01</Payload>\n"
                + " </TransactionResponse>\n"
                + "</Response>\n";
        stn.parseXmlResponse(resp);
        
        //check the result
        if (!stn.getReturnCode().equals("000")) throw new Error("wrong return code from the response!");
        if (!Arrays.equals(stn.getPayload(), payload)) throw new Error("wrong payload from the response!");
    }
        

    static void testSessionTransactions() throws VXNException {
        System.err.println("testSessionTransactions().");
        SessionTransaction stn;
        VXN vxn = VXN.getInstance((List) null, "did", "mid", "tid", "svcid", "application");
        String app = "application/" + vxn.getDwApiVersion() + "/" + "Java" + System.getProperty("java.version");
        
        //---test initiate session---
        
        //create the request to test
        InitiateSession init = vxn.newInitiateSession("clientRef");
        //set the payload
        char[] payload = "Payload1\u0001".toCharArray();
        init.setPayload(payload);
        if (!Arrays.equals(init.getPayload(), payload)) throw new Error("Setting payload failed!");
        init.setSvcID("SvcID1");
        if (!init.getSvcID().equals("SvcID1")) throw new Error("Setting service ID failed!");
        
        //generate the XML request
        String xmlCreated = init.createXmlRequest();
        //create the expected XML
        String xmlExpected = 
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + 
                "<Request Version=\"3\" ClientTimeout=\"60\">\n" +
                "    <ReqClientID>\n" +
                "        <DID>did</DID>\n" +
                "        <App>" + app + "</App>\n" +
                "        <Auth>mid|tid</Auth>\n" +
                "        <ClientRef>clientRef</ClientRef>\n" +
                "    </ReqClientID>\n" +
                "    <InitiateSession>\n" +
                "        <ServiceID>SvcID1</ServiceID>\n" +
                "        <Payload>Payload1|01</Payload>\n" +
                "    </InitiateSession>\n" +
                "</Request>\n";
        if (!xmlCreated.equals(xmlExpected)) {
            System.err.println("testSessionTransactions(): generated XML:\n" + xmlCreated);
            throw new Error("Error in init session XML creation!");
        }
         
        //parse a response of the request
        final String initResp = 
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<Response Version=\"3\" ClientTimeout=\"60\">\n"
                + " <RespClientID>\n"
                + "  <DID>did</DID>\n"
                + "  <ClientRef>clientRef</ClientRef>\n"
                + " </RespClientID>\n"
                + " <Status StatusCode=\"OK\"></Status>\n"
                + " <InitiateSessionResponse>\n"
                + "  <SessionContext>1|2|3|4</SessionContext>\n"
                + "  <ReturnCode>000</ReturnCode>\n"
                + "  <Payload>Payload1|01</Payload>\n"
                + " </InitiateSessionResponse>\n"
                + "</Response>\n";
        init.parseXmlResponse(initResp);
        
        //check the result
        init.setUrl("some URL");
        SessionContext sc = init.getSessionContext();
        if (!sc.getSessionID().equals("1|2|3|4")) throw new Error("wrong session context from the response!");
        if (!init.getReturnCode().equals("000")) throw new Error("wrong return code from the response!");
        if (!Arrays.equals(init.getPayload(), payload)) throw new Error("wrong payload from the response!");
        
        //---test session transaction---
        
        stn = vxn.newSessionTransaction("clientRef", sc);
        if (!stn.getSessionContext().equals(sc)) throw new Error("Setting session context failed!");
        //set the payload
        stn.setPayload(payload);
        if (!Arrays.equals(stn.getPayload(), payload)) throw new Error("Setting payload failed!");
        
        //generate the XML request
        xmlCreated = stn.createXmlRequest();
        //create the expected XML
        xmlExpected = 
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + 
                "<Request Version=\"3\" ClientTimeout=\"60\">\n" +
                "    <ReqClientID>\n" +
                "        <DID>did</DID>\n" +
                "        <App>" + app + "</App>\n" +
                "        <Auth>mid|tid</Auth>\n" +
                "        <ClientRef>clientRef</ClientRef>\n" +
                "    </ReqClientID>\n" +
                "    <SessionTransaction>\n" +
                "        <SessionContext>" + sc.getSessionID() + "</SessionContext>\n" +
                "        <Payload>Payload1|01</Payload>\n" +
                "    </SessionTransaction>\n" +
                "</Request>\n";
        if (!xmlCreated.equals(xmlExpected)) {
            System.err.println("testSessionTransactions(): generated XML:\n" + xmlCreated);
            throw new Error("Error in init session XML creation!");
        }
        
        //parse a response of the request
        final String stResp = 
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<Response Version=\"3\" ClientTimeout=\"60\">\n"
                + " <RespClientID>\n"
                + "  <DID>did</DID>\n"
                + "  <ClientRef>clientRef</ClientRef>\n"
                + " </RespClientID>\n"
                + " <Status StatusCode=\"OK\"></Status>\n"
                + " <SessionTransactionResponse>\n"
                + "  <ReturnCode>000</ReturnCode>\n"
                + "  <Payload>Payload1|01</Payload>\n"
                + " </SessionTransactionResponse>\n"
                + "</Response>\n";
        stn.parseXmlResponse(stResp);
        
        //check the result
        if (!stn.getReturnCode().equals("000")) throw new Error("wrong return code from the response!");
        if (!Arrays.equals(stn.getPayload(), payload)) throw new Error("wrong payload from the response!");
        
        //----next we test one way, two way and fake sessions transactions----
        
        stn = vxn.newSessionTransaction("clientRef", sc, SessionTransaction.FLAG_ONE_WAY);
        //set the payload
        stn.setPayload(payload);
        //generate the XML request
        xmlCreated = stn.createXmlRequest();
        //create the expected XML
        xmlExpected = 
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + 
                "<Request Version=\"3\" ClientTimeout=\"60\">\n" +
                "    <ReqClientID>\n" +
                "        <DID>did</DID>\n" +
                "        <App>" + app + "</App>\n" +
                "        <Auth>mid|tid</Auth>\n" +
                "        <ClientRef>clientRef</ClientRef>\n" +
                "    </ReqClientID>\n" +
                "    <SessionTransaction Flag=\"OneWay\">\n" +
                "        <SessionContext>" + sc.getSessionID() + "</SessionContext>\n" +
                "        <Payload>Payload1|01</Payload>\n" +
                "    </SessionTransaction>\n" +
                "</Request>\n";
        if (!xmlCreated.equals(xmlExpected)) {
            System.err.println("testSessionTransactions(): generated XML:\n" + xmlCreated);
            throw new Error("Error in init session XML creation!");
        }
        
        stn = vxn.newSessionTransaction("clientRef", sc, SessionTransaction.FLAG_TWO_WAY);
        //set the payload
        stn.setPayload(payload);
        //generate the XML request
        xmlCreated = stn.createXmlRequest();
        //create the expected XML
        xmlExpected = 
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + 
                "<Request Version=\"3\" ClientTimeout=\"60\">\n" +
                "    <ReqClientID>\n" +
                "        <DID>did</DID>\n" +
                "        <App>" + app + "</App>\n" +
                "        <Auth>mid|tid</Auth>\n" +
                "        <ClientRef>clientRef</ClientRef>\n" +
                "    </ReqClientID>\n" +
                "    <SessionTransaction Flag=\"TwoWay\">\n" +
                "        <SessionContext>" + sc.getSessionID() + "</SessionContext>\n" +
                "        <Payload>Payload1|01</Payload>\n" +
                "    </SessionTransaction>\n" +
                "</Request>\n";
        if (!xmlCreated.equals(xmlExpected)) {
            System.err.println("testSessionTransactions(): generated XML:\n" + xmlCreated);
            throw new Error("Error in init session XML creation!");
        }
        
        stn = vxn.newSessionTransaction("clientRef", sc, SessionTransaction.FLAG_FAKE);
        //set the payload
        stn.setPayload(payload);
        //generate the XML request
        xmlCreated = stn.createXmlRequest();
        //create the expected XML
        xmlExpected = 
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + 
                "<Request Version=\"3\" ClientTimeout=\"60\">\n" +
                "    <ReqClientID>\n" +
                "        <DID>did</DID>\n" +
                "        <App>" + app + "</App>\n" +
                "        <Auth>mid|tid</Auth>\n" +
                "        <ClientRef>clientRef</ClientRef>\n" +
                "    </ReqClientID>\n" +
                "    <SessionTransaction Flag=\"Fake\">\n" +
                "        <SessionContext>" + sc.getSessionID() + "</SessionContext>\n" +
                "        <Payload>Payload1|01</Payload>\n" +
                "    </SessionTransaction>\n" +
                "</Request>\n";
        if (!xmlCreated.equals(xmlExpected)) {
            System.err.println("testSessionTransactions(): generated XML:\n" + xmlCreated);
            throw new Error("Error in init session XML creation!");
        }
        
        //---test terminate session---
        
        //create the request to test
        TerminateSession term = vxn.newTerminateSession("clientRef", sc);
        if (!term.getSessionContext().getSessionID().equals(sc.getSessionID())) throw new Error("Setting session context failed!");
        //set the payload
        term.setPayload(payload);
        if (!Arrays.equals(term.getPayload(), payload)) throw new Error("Setting payload failed!");
        
        //generate the XML request
        xmlCreated = term.createXmlRequest();
        //create the expected XML
        xmlExpected = 
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + 
                "<Request Version=\"3\" ClientTimeout=\"60\">\n" +
                "    <ReqClientID>\n" +
                "        <DID>did</DID>\n" +
                "        <App>" + app + "</App>\n" +
                "        <Auth>mid|tid</Auth>\n" +
                "        <ClientRef>clientRef</ClientRef>\n" +
                "    </ReqClientID>\n" +
                "    <TerminateSession>\n" +
                "        <SessionContext>" + sc.getSessionID() + "</SessionContext>\n" +
                "        <Payload>Payload1|01</Payload>\n" +
                "    </TerminateSession>\n" +
                "</Request>\n";
        if (!xmlCreated.equals(xmlExpected)) {
            System.err.println("testSessionTransactions(): generated XML:\n" + xmlCreated);
            throw new Error("Error in init session XML creation!");
        }
        
        //parse a response of the request
        final String termResp = 
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<Response Version=\"3\" ClientTimeout=\"60\">\n"
                + " <RespClientID>\n"
                + "  <DID>did</DID>\n"
                + "  <ClientRef>clientRef</ClientRef>\n"
                + " </RespClientID>\n"
                + " <Status StatusCode=\"OK\"></Status>\n"
                + " <TerminateSessionResponse>\n"
                + "  <ReturnCode>000</ReturnCode>\n"
                + "  <Payload>Payload1|01</Payload>\n"
                + " </TerminateSessionResponse>\n"
                + "</Response>\n";
        term.parseXmlResponse(termResp);
        
        //check the result
        if (!term.getReturnCode().equals("000")) throw new Error("wrong return code from the response!");
        if (!Arrays.equals(term.getPayload(), payload)) throw new Error("wrong payload from the response!");
        
    }
    
    
    /**
     * Test the VXN API classes.
     */
    public static void main(String[] args) throws ParserConfigurationException, SAXException, IOException, VXNException {
        System.err.println("Starting test.");
        try {
            testErrorReturnCode();
            testPing();
            testSimpleTransaction();
            testSessionTransactions();
        } catch (Throwable e) {
            Throwable cause = e;
            cause.printStackTrace();
            while (cause != null && cause instanceof VXNException) {
                cause = ((VXNException)cause).getCause();
                if (cause != null) {
                    System.out.println("Cause:");
                    cause.printStackTrace();
                }
            }
            System.exit(1);
        }
        System.exit(0);
    }
    
}
