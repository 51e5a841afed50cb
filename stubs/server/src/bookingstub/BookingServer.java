// Stand-in for the operator's booking web service (and its payment gateway page), used by the
// tests and the run command. It answers the app's SOAP 1.1 operations at /Service.asmx from the
// data file (booking-data.xml) and what it keeps in memory, and serves the payment, ticket and
// tracking pages. Only a test's own markPaid call makes a payment succeed.
package bookingstub;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class BookingServer {

    private static final String XML = "text/xml; charset=utf-8";
    private static final String HTML = "text/html; charset=utf-8";

    private final HttpServer http;
    private final InfoDesk info;
    private final BookingDesk desk;
    private final Map<String, List<Map<String, String>>> received = new HashMap<>();

    private BookingServer(int port) throws Exception {
        BookingData data = BookingData.load();
        info = new InfoDesk(data);
        desk = new BookingDesk(data, info);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
        desk.base = "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** Starts the stand-in on 127.0.0.1; port 0 takes any free port. */
    public static BookingServer start(int port) {
        try {
            return new BookingServer(port);
        } catch (Exception e) {
            throw new IllegalStateException("The booking stand-in could not start", e);
        }
    }

    /** The service address, for the system property webservice.url. */
    public String url() {
        return desk.base + "/Service.asmx";
    }

    public void stop() {
        http.stop(0);
    }

    /** Test hook: the payment page will report this order paid. */
    public synchronized void markPaid(String orderNo) {
        desk.paid.add(BookingData.num(orderNo));
    }

    /** Test hook (the SMS gateway stand-in): the code last generated for the number, or null. */
    public synchronized String verificationCode(String mobile) {
        return info.code(mobile);
    }

    /** Test hook: the parameters of each request of the operation received so far, in order. */
    public synchronized List<Map<String, String>> requests(String operation) {
        List<Map<String, String>> copy = new ArrayList<>();
        received.getOrDefault(operation, List.of()).forEach(p -> copy.add(new LinkedHashMap<>(p)));
        return copy;
    }

    public static void main(String[] args) {
        BookingServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8642);
        System.out.println(server.url());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            byte[] body = exchange.getRequestBody().readAllBytes();
            synchronized (this) {
                switch (path) {
                    case "/pay" -> {
                        String next = desk.pay(BookingData.num(query.getOrDefault("OrderNo", "")));
                        if (next == null) {
                            send(exchange, 404, HTML, page("Payment", "<h2>Unknown order</h2>"));
                        } else {
                            exchange.getResponseHeaders().set("Location", desk.base + next);
                            exchange.sendResponseHeaders(302, -1);
                        }
                    }
                    case "/PaymentResponse" -> send(exchange, 200, HTML,
                            desk.paymentPage(BookingData.num(query.getOrDefault("OrderNo", ""))));
                    case "/ticket" -> send(exchange, 200, HTML,
                            desk.ticketPage(BookingData.num(query.getOrDefault("PNRNo", ""))));
                    case "/track" -> send(exchange, 200, HTML,
                            desk.trackPage(BookingData.num(query.getOrDefault("PNRNo", ""))));
                    default -> soap(exchange, body);
                }
            }
        } catch (Exception e) {
            send(exchange, 500, XML, fault(String.valueOf(e)));
        } finally {
            exchange.close();
        }
    }

    /** The first element in soap:Body names the operation; its children are the parameters. */
    private void soap(HttpExchange exchange, byte[] body) throws Exception {
        String operation = null;
        Map<String, String> params = new LinkedHashMap<>();
        try {
            Element envelope = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(body)).getDocumentElement();
            Element call = firstElement(firstElement(envelope, "Body"), null);
            operation = localName(call);
            for (Node n = call.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element e) {
                    params.put(localName(e), e.getTextContent());
                }
            }
        } catch (Exception e) {
            send(exchange, 500, XML, fault("No SOAP operation in the request"));
            return;
        }
        received.computeIfAbsent(operation, k -> new ArrayList<>()).add(params);
        String result = answer(operation, params);
        if (result == null) {
            send(exchange, 500, XML, fault("Unknown operation " + operation));
            return;
        }
        send(exchange, 200, XML, "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><"
                + operation + "Response xmlns=\"http://tempuri.org/\"><" + operation + "Result>" + result
                + "</" + operation + "Result></" + operation + "Response></soap:Body></soap:Envelope>");
    }

    private String answer(String operation, Map<String, String> p) throws Exception {
        return switch (operation) {
            case "ApplicationVersionCheck" -> info.versionCheck();
            case "ApplicationSplashScreenList" -> info.banners(p);
            case "GetSources_B2CV2" -> info.sources();
            case "GetDestinationsBasedOnSource" -> info.destinations(p);
            case "GetApplicationExtraSettings" -> info.seatColours();
            case "FCMNotification" -> info.saveToken(p);
            case "MyBookingLogin" -> info.login(p);
            case "ApplicationRegistration" -> info.register(p);
            case "ApplicationVerifyVerificationCode" -> info.verify(p);
            case "ForgetPassword" -> info.forgotPassword(p);
            case "Send_Feedback" -> info.feedback(p);
            case "insertException" -> info.crashReport(p);
            case "GetCancellationPolicy" -> info.policy();
            case "GetCompanyAboutus" -> info.aboutUs(p);
            case "GetTermsAndConditions" -> info.terms();
            case "ContactDetailsList" -> info.branches(p);
            case "GetAvailableRoutes_STax" -> desk.routes(p);
            case "GetSeatArrangementDetails_STax" -> desk.seats(p);
            case "BlockSeatV2" -> desk.block(p);
            case "FetchDefaultDiscountCoupon" -> desk.defaultCoupon(p);
            case "ApplyDiscountCoupon" -> desk.applyCoupon(p);
            case "Insert_Order" -> desk.order(p);
            case "GetMyBookings" -> desk.myBookings(p);
            case "GetBusLocation" -> desk.busLocation(p);
            case "CancellationDetails" -> desk.cancellationDetails(p);
            case "PartialCancellationDetails" -> desk.partialDetails(p);
            case "ConfirmCancellation" -> desk.confirmCancel(p);
            case "PartialConfirmCancellation" -> desk.partialConfirm(p);
            default -> null;
        };
    }

    /** The first child element whose local name is name (any element when name is null). */
    private static Element firstElement(Element parent, String name) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element e && (name == null || localName(e).equals(name))) {
                return e;
            }
        }
        throw new IllegalArgumentException("no element " + name);
    }

    private static String localName(Element e) {
        String tag = e.getTagName();
        return tag.substring(tag.indexOf(':') + 1);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            values.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    private static String fault(String reason) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\""
                + "http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><soap:Fault><faultcode>"
                + "soap:Client</faultcode><faultstring>" + Reply.escape(reason)
                + "</faultstring></soap:Fault></soap:Body></soap:Envelope>";
    }

    static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + Reply.escape(title)
                + "</title></head><body>" + body + "</body></html>";
    }

    private static void send(HttpExchange exchange, int code, String type, String text)
            throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
