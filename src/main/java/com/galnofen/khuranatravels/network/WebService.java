package com.galnofen.khuranatravels.network;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Client of the booking web service. Each operation is a SOAP 1.1 POST whose body is the
 * operation element that RequestBuilder builds. The address is the system property
 * "webservice.url".
 */
public class WebService {

    public static final String DEFAULT_URL = "http://127.0.0.1:8642/Service.asmx";
    static final String NAMESPACE = "http://tempuri.org/";

    public static String serviceUrl() {
        return System.getProperty("webservice.url", DEFAULT_URL);
    }

    /**
     * Sends one operation and returns the response text, or "" on any failure (never null).
     */
    public String callService(String operation, String body) {
        HttpURLConnection connection = null;
        try {
            String envelope = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                    + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                    + "<soap:Body>" + body + "</soap:Body></soap:Envelope>";
            byte[] data = envelope.getBytes(StandardCharsets.UTF_8);
            connection = (HttpURLConnection) new URL(serviceUrl()).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            connection.setRequestProperty("SOAPAction", NAMESPACE + operation);
            connection.setFixedLengthStreamingMode(data.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(data);
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "";
            }
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] chunk = new byte[8192];
                int n;
                while ((n = in.read(chunk)) > 0) {
                    buffer.write(chunk, 0, n);
                }
            }
            return buffer.toString("UTF-8");
        } catch (Exception e) {
            return "";
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Parses a response without namespaces, so elements are found by their bare names. Text
     * that does not parse gives an empty Document, never null.
     */
    public Document parseXml(String xml) {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            DocumentBuilder builder = factory.newDocumentBuilder();
            builder.setErrorHandler(new DefaultHandler());
            return builder.parse(new InputSource(new StringReader(xml)));
        } catch (Exception e) {
            try {
                return factory.newDocumentBuilder().newDocument();
            } catch (Exception impossible) {
                throw new IllegalStateException(impossible);
            }
        }
    }
}
