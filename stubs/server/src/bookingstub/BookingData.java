// Stand-in for the operator's booking web service (and its payment gateway page), used by the
// tests and the run command: the contents of its data file (booking-data.xml) and shared helpers.
package bookingstub;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

final class BookingData {

    record Point(int id, String name, int offset) {}

    record City(int id, String name, int order, List<Point> points) {}

    /** minutes counts from midnight of the day the bus leaves its first stop. */
    record Stop(int cityId, int minutes, int km) {}

    record Tracking(String place, String lat, String lon, String speed, String at) {}

    /** perKm is indexed by seat category: 0 seat, 1 sleeper, 2 slumber. */
    record Route(int no, String name, Layout layout, boolean ac, String busTypeName, double[] perKm,
            String amenities, List<Stop> stops, Tracking tracking) {}

    record Seat(int id, String name, String berth, int row, int column, boolean tall, int category,
            boolean ladies) {}

    record Layout(int id, String name, List<Seat> seats) {}

    record Banner(String id, int type, String colour, int width, int height, LocalDate start,
            LocalDate end, String duration) {}

    record Coupon(int id, String code, boolean isDefault, double percent, double cap, double minFare,
            LocalDate from, LocalDate to) {}

    record Rule(int hours, double percent) {}

    static final DateTimeFormatter YMD = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    static final DateTimeFormatter DMY = DateTimeFormatter.ofPattern("dd-MM-yyyy");

    final ZoneOffset zone;
    final double gstPercent;
    final int blockMinutes;
    final int companyId;
    final String companyName;
    final Element version;
    final Element colours;
    final Map<Integer, City> cities = new LinkedHashMap<>();
    final Map<Integer, Point> points = new LinkedHashMap<>();
    final Map<Integer, Layout> layouts = new LinkedHashMap<>();
    final Map<Integer, Route> routes = new LinkedHashMap<>();
    final List<Banner> banners = new ArrayList<>();
    final List<Coupon> coupons = new ArrayList<>();
    final List<Rule> rules = new ArrayList<>();
    final List<Element> users;
    final List<Element> branches;
    final String policy;
    final String aboutUs;
    final String terms;

    BookingData(File file) throws Exception {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file)
                .getDocumentElement();
        zone = ZoneOffset.of(root.getAttribute("zone"));
        gstPercent = Double.parseDouble(root.getAttribute("gstPercent"));
        blockMinutes = Integer.parseInt(root.getAttribute("blockMinutes"));
        Element company = first(root, "company");
        companyId = num(company.getAttribute("id"));
        companyName = company.getAttribute("name");
        version = first(root, "version");
        colours = first(root, "seatColours");
        for (Element c : all(first(root, "cities"), "city")) {
            List<Point> list = new ArrayList<>();
            for (Element p : all(c, "point")) {
                Point point = new Point(num(p.getAttribute("id")), p.getAttribute("name"),
                        num(p.getAttribute("offset")));
                list.add(point);
                points.put(point.id(), point);
            }
            cities.put(num(c.getAttribute("id")), new City(num(c.getAttribute("id")),
                    c.getAttribute("name"), num(c.getAttribute("order")), list));
        }
        for (Element l : all(first(root, "layouts"), "layout")) {
            List<Seat> seats = new ArrayList<>();
            for (Element deck : all(l, "deck")) {
                boolean tall = deck.getAttribute("span").equals("row");
                int row = 0;
                for (String line : deck.getTextContent().trim().split("\\R")) {
                    String[] cells = line.trim().split("\\s+");
                    for (int col = 0; col < cells.length; col++) {
                        String cell = cells[col];
                        if (cell.equals(".")) {
                            continue;
                        }
                        boolean ladies = cell.endsWith("*");
                        seats.add(new Seat(seats.size() + 1, ladies ? cell.substring(0, cell.length() - 1)
                                : cell, deck.getAttribute("berth"), tall ? 2 * row + 1 : row + 1, col + 1,
                                tall, num(deck.getAttribute("category")), ladies));
                    }
                    row++;
                }
            }
            layouts.put(num(l.getAttribute("id")), new Layout(num(l.getAttribute("id")),
                    l.getAttribute("name"), seats));
        }
        for (Element r : all(first(root, "routes"), "route")) {
            List<Stop> stops = new ArrayList<>();
            for (Element s : all(r, "stop")) {
                String[] hm = s.getAttribute("time").split(":");
                stops.add(new Stop(num(s.getAttribute("city")), num(s.getAttribute("day")) * 1440
                        + num(hm[0]) * 60 + num(hm[1]), num(s.getAttribute("km"))));
            }
            Element t = first(r, "tracking");
            routes.put(num(r.getAttribute("no")), new Route(num(r.getAttribute("no")),
                    r.getAttribute("name"), layouts.get(num(r.getAttribute("layout"))),
                    r.getAttribute("ac").equals("1"), r.getAttribute("busTypeName"),
                    new double[]{dbl(r.getAttribute("seatPerKm")), dbl(r.getAttribute("sleeperPerKm")),
                            dbl(r.getAttribute("slumberPerKm"))},
                    r.getAttribute("amenities"), stops, t == null ? null
                    : new Tracking(t.getAttribute("place"), t.getAttribute("lat"), t.getAttribute("lon"),
                            t.getAttribute("speed"), t.getAttribute("at"))));
        }
        for (Element b : all(first(root, "banners"), "banner")) {
            banners.add(new Banner(b.getAttribute("id"), num(b.getAttribute("type")),
                    b.getAttribute("colour"), num(b.getAttribute("width")), num(b.getAttribute("height")),
                    LocalDate.parse(b.getAttribute("start")), LocalDate.parse(b.getAttribute("end")),
                    b.getAttribute("duration")));
        }
        for (Element c : all(first(root, "coupons"), "coupon")) {
            coupons.add(new Coupon(num(c.getAttribute("id")), c.getAttribute("code"),
                    c.getAttribute("default").equals("1"), dbl(c.getAttribute("percent")),
                    dbl(c.getAttribute("cap")), dbl(c.getAttribute("minFare")),
                    LocalDate.parse(c.getAttribute("from")), LocalDate.parse(c.getAttribute("to"))));
        }
        Element cancellation = first(root, "cancellation");
        for (Element r : all(cancellation, "rule")) {
            rules.add(new Rule(num(r.getAttribute("hours")), dbl(r.getAttribute("percent"))));
        }
        rules.sort((a, b) -> b.hours() - a.hours());
        policy = first(cancellation, "policy").getTextContent().trim();
        users = all(first(root, "users"), "user");
        branches = all(first(root, "branches"), "branch");
        aboutUs = first(first(root, "texts"), "aboutUs").getTextContent().trim();
        terms = first(first(root, "texts"), "terms").getTextContent().trim();
    }

    /** The data file: system property booking.data, else stubs/server/booking-data.xml. */
    static BookingData load() throws Exception {
        return new BookingData(new File(System.getProperty("booking.data",
                "stubs/server/booking-data.xml")));
    }

    String cityName(int id) {
        City city = cities.get(id);
        return city == null ? "" : city.name();
    }

    /** A plain picture of the banner's colour and size, as base64 PNG text. */
    static String png(String colour, int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int rgb = Integer.parseInt(colour.substring(1), 16);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    static Element first(Element parent, String tag) {
        List<Element> list = all(parent, tag);
        return list.isEmpty() ? null : list.get(0);
    }

    static List<Element> all(Element parent, String tag) {
        List<Element> list = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element e && e.getTagName().equals(tag)) {
                list.add(e);
            }
        }
        return list;
    }

    /** A request value, trimmed; "" when the request lacks it. */
    static String arg(Map<String, String> params, String name) {
        String value = params.get(name);
        return value == null ? "" : value.trim();
    }

    /** A whole number, or 0 when the text is blank or not a number. */
    static int num(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    static double dbl(String text) {
        try {
            return Double.parseDouble(text.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    static double round2(double value) {
        return Math.round(value * 100) / 100.0;
    }

    /** A number without trailing zeros, such as "10" or "7.5". */
    static String plain(double value) {
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }

    static String money(double value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }

    /** yyyy-MM-dd or dd-MM-yyyy, else null. */
    static LocalDate date(String text) {
        for (DateTimeFormatter f : new DateTimeFormatter[]{YMD, DMY}) {
            try {
                return LocalDate.parse(text == null ? "" : text.trim(), f);
            } catch (Exception e) {
                // try the next pattern
            }
        }
        return null;
    }

    /** Minutes after a midnight as a clock time such as "09:15 PM". */
    static String clock(int minutes) {
        int m = Math.floorMod(minutes, 1440);
        return String.format(Locale.ROOT, "%02d:%02d %s", (m / 60 + 11) % 12 + 1, m % 60,
                m < 720 ? "AM" : "PM");
    }

    /** Comma-separated values, trimmed, blanks left out. */
    static List<String> list(String text) {
        List<String> values = new ArrayList<>();
        for (String v : (text == null ? "" : text).split(",")) {
            if (!v.trim().isEmpty()) {
                values.add(v.trim());
            }
        }
        return values;
    }
}
