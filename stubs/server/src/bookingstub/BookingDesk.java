// Stand-in for the operator's booking web service (and its payment gateway page), used by the
// tests and the run command: routes, seats, fares, coupons, blocks, orders, payment, tickets,
// tracking and cancellation.
package bookingstub;

import static bookingstub.BookingData.arg;
import static bookingstub.BookingData.list;
import static bookingstub.BookingData.money;
import static bookingstub.BookingData.num;
import static bookingstub.BookingData.round2;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.ToDoubleFunction;
import java.util.stream.Collectors;

final class BookingDesk {

    /** One day's run of a route; its id is route number * 1000000 + yyMMdd of the first stop's day. */
    record Trip(BookingData.Route route, LocalDate origin) {
        int id() {
            return route.no() * 1000000 + origin.getYear() % 100 * 10000 + origin.getMonthValue() * 100
                    + origin.getDayOfMonth();
        }
    }

    /** The part of a trip between two stops (indexes into the route's stops). */
    record Segment(Trip trip, int from, int to) {
        BookingData.Stop start() {
            return trip.route().stops().get(from);
        }

        BookingData.Stop end() {
            return trip.route().stops().get(to);
        }

        LocalDateTime departs() {
            return trip.origin().atStartOfDay().plusMinutes(start().minutes());
        }

        LocalDate day() {
            return departs().toLocalDate();
        }
    }

    record Deal(BookingData.Coupon coupon, String message) {}

    record Part(Ticket ticket, List<Pax> seats) {}

    static final class Block {
        int id, trip, pickup, drop, order;
        List<String> seats = new ArrayList<>(), names, genders, ages;
        String mobile;
        long expiry;
        boolean released;
    }

    /** One passenger's seat and what it costs after any discount. */
    static final class Pax {
        String seat, name = "", gender = "M", age = "";
        double base, tax, discount, roundUp, fare;
    }

    static final class Order {
        int no, userId;
        String status = "Pending", name, mobile, email;
        List<Leg> legs = new ArrayList<>();
    }

    static final class Leg {
        Order order;
        int detailId, pickup, drop;
        Segment segment;
        Block block;
        List<Pax> pax;
        List<Ticket> tickets = new ArrayList<>();
    }

    static final class Ticket {
        int pnr;
        Leg leg;
        List<Pax> pax;
        boolean booked = true;
        double refund, refundPercent;
    }

    private final BookingData data;
    private final InfoDesk info;
    String base = "";
    final Set<Integer> paid = new HashSet<>();
    private final Map<Integer, int[]> lastSearch = new HashMap<>();
    private final List<Block> blocks = new ArrayList<>();
    private final Map<Integer, Order> orders = new LinkedHashMap<>();
    private final Map<Integer, Ticket> tickets = new LinkedHashMap<>();
    private int nextBlock = 9001, nextOrder = 810001, nextDetail = 1, nextPnr = 5200001;

    BookingDesk(BookingData data, InfoDesk info) {
        this.data = data;
        this.info = info;
    }

    // ---- trips, segments and fares ----

    Trip trip(String id) {
        int n = num(id);
        BookingData.Route route = data.routes.get(n / 1000000);
        try {
            return route == null ? null : new Trip(route, LocalDate.of(2000 + n % 1000000 / 10000,
                    n % 10000 / 100, n % 100));
        } catch (Exception e) {
            return null;
        }
    }

    private static int stopOf(BookingData.Route route, int cityId) {
        for (int i = 0; i < route.stops().size(); i++) {
            if (route.stops().get(i).cityId() == cityId) {
                return i;
            }
        }
        return -1;
    }

    /** The given cities, else the cities of the last search that listed the trip, else the whole route. */
    Segment segment(Trip trip, int fromCity, int toCity) {
        int[] search = lastSearch.getOrDefault(trip.id(), new int[]{0, 0});
        for (int[] cities : new int[][]{{fromCity, toCity}, search}) {
            int i = stopOf(trip.route(), cities[0]);
            int j = stopOf(trip.route(), cities[1]);
            if (i >= 0 && j > i) {
                return new Segment(trip, i, j);
            }
        }
        return new Segment(trip, 0, trip.route().stops().size() - 1);
    }

    /** Rupees, tax included, rounded to 5; 0 when the route sells no such class. */
    int rate(Segment s, int category) {
        double km = s.end().km() - s.start().km();
        return (int) Math.round(km * s.trip().route().perKm()[category] / 5) * 5;
    }

    double baseOf(int rate) {
        return round2(rate / (1 + data.gstPercent / 100));
    }

    boolean sells(BookingData.Route route, int category) {
        return route.layout().seats().stream().anyMatch(x -> x.category() == category);
    }

    static BookingData.Seat seat(BookingData.Layout layout, String name) {
        return layout.seats().stream().filter(x -> x.name().equalsIgnoreCase(name)).findFirst()
                .orElse(null);
    }

    String pointText(Segment s, boolean boarding) {
        BookingData.Stop stop = boarding ? s.start() : s.end();
        int lowest = Integer.MAX_VALUE;
        for (int c = 0; c < 3; c++) {
            if (sells(s.trip().route(), c) && rate(s, c) > 0) {
                lowest = Math.min(lowest, rate(s, c));
            }
        }
        StringBuilder text = new StringBuilder();
        for (BookingData.Point p : data.cities.get(stop.cityId()).points()) {
            text.append(text.length() > 0 ? "#" : "").append(p.id()).append('|').append(p.name())
                    .append('|').append(boarding ? BookingData.clock(stop.minutes() + p.offset()) : lowest);
        }
        return text.toString();
    }

    /** Seats held by live blocks or booked tickets on the trip, with the passenger's gender. */
    Map<String, String> taken(int trip) {
        Map<String, String> seats = new HashMap<>();
        long now = System.currentTimeMillis();
        for (Block b : blocks) {
            if (b.trip == trip && !b.released && now < b.expiry) {
                for (int i = 0; i < b.seats.size(); i++) {
                    seats.put(b.seats.get(i), gender(b.genders, i));
                }
            }
        }
        for (Ticket t : tickets.values()) {
            if (t.booked && t.leg.segment.trip().id() == trip) {
                t.pax.forEach(x -> seats.put(x.seat, x.gender));
            }
        }
        return seats;
    }

    static String gender(List<String> genders, int i) {
        return i < genders.size() && genders.get(i).toUpperCase().startsWith("F") ? "F" : "M";
    }

    static String at(List<String> values, int i) {
        return i < values.size() ? values.get(i) : "";
    }

    /** Seat names from entries such as "A1,M,500,25,525#A2,..." (also '|' or '*' between entries). */
    static List<String> entries(String text) {
        List<String> seats = new ArrayList<>();
        for (String entry : text.split("[#|*]")) {
            String seat = entry.split(",")[0].trim();
            if (!seat.isEmpty()) {
                seats.add(seat);
            }
        }
        return seats;
    }

    /** Each seat's fare on the segment before any discount; null when a seat is unknown. */
    List<Pax> price(Segment s, List<String> seats) {
        List<Pax> pax = new ArrayList<>();
        for (String name : seats) {
            BookingData.Seat seat = seat(s.trip().route().layout(), name);
            if (seat == null) {
                return null;
            }
            Pax x = new Pax();
            int rate = rate(s, seat.category());
            x.seat = seat.name();
            x.base = baseOf(rate);
            x.tax = round2(rate - x.base);
            x.fare = rate;
            pax.add(x);
        }
        return pax;
    }

    /** Takes the coupon off the base fares of all legs and works out each seat's tax and fare. */
    Deal discount(String code, LocalDate day, List<List<Pax>> legs) {
        List<Pax> all = legs.stream().flatMap(List::stream).toList();
        double total = round2(all.stream().mapToDouble(x -> x.base).sum());
        BookingData.Coupon c = data.coupons.stream().filter(k -> k.code().equalsIgnoreCase(code.trim()))
                .findFirst().orElse(null);
        String message = "";
        if (!code.isBlank() && c == null) {
            message = "Coupon code " + code + " is not valid.";
        } else if (c != null && (day.isBefore(c.from()) || day.isAfter(c.to()))) {
            message = "Coupon " + c.code() + " is valid for journeys from " + c.from().format(
                    BookingData.DMY) + " to " + c.to().format(BookingData.DMY) + ".";
            c = null;
        } else if (c != null && total < c.minFare()) {
            message = "Coupon " + c.code() + " needs a fare of at least Rs " + money(c.minFare()) + ".";
            c = null;
        }
        double off = c == null || total <= 0 ? 0 : Math.min(c.cap(), round2(total * c.percent() / 100));
        if (c != null) {
            message = "Coupon " + c.code() + " applied: you save Rs " + money(off) + ".";
        }
        double given = 0;
        for (int i = 0; i < all.size(); i++) {
            Pax x = all.get(i);
            x.discount = i == all.size() - 1 ? round2(off - given) : round2(off * x.base / total);
            given += x.discount;
            double base = round2(x.base - x.discount);
            x.tax = x.discount == 0 ? x.tax : round2(base * data.gstPercent / 100);
            x.base = base;
            double sum = round2(base + x.tax);
            x.roundUp = round2(Math.ceil(sum - 0.005) - sum);
            x.fare = round2(sum + x.roundUp);
        }
        return new Deal(c, message);
    }

    static double sum(List<Pax> pax, ToDoubleFunction<Pax> value) {
        return round2(pax.stream().mapToDouble(value).sum());
    }

    static String join(List<Pax> pax, ToDoubleFunction<Pax> value) {
        return pax.stream().map(x -> money(value.applyAsDouble(x))).collect(Collectors.joining(","));
    }

    static String seatList(List<Pax> pax) {
        return pax.stream().map(x -> x.seat).collect(Collectors.joining(","));
    }

    static boolean validMobile(String mobile) {
        return mobile.matches("[6-9]\\d{9}");
    }

    // ---- search, seats, blocks, fares and orders ----

    /** Every route that passes the from-city and later the to-city on that day. */
    String routes(Map<String, String> p) {
        int from = num(arg(p, "FromID"));
        int to = num(arg(p, "ToID"));
        LocalDate day = BookingData.date(arg(p, "JourneyDate"));
        Reply r = new Reply();
        int count = 0;
        for (BookingData.Route route : day == null ? List.<BookingData.Route>of() : data.routes.values()) {
            int i = stopOf(route, from);
            int j = stopOf(route, to);
            if (i < 0 || j <= i) {
                continue;
            }
            Trip trip = new Trip(route, day.minusDays(route.stops().get(i).minutes() / 1440));
            Segment s = new Segment(trip, i, j);
            lastSearch.put(trip.id(), new int[]{from, to});
            r.open("AllRouteBusLists");
            r.el("CompanyID", data.companyId).el("CompanyName", data.companyName)
                    .el("FromCityId", from).el("FromCityName", data.cityName(from)).el("ToCityId", to)
                    .el("ToCityName", data.cityName(to)).el("RouteID", trip.id())
                    .el("RouteTimeID", route.no()).el("RouteName", route.name())
                    .el("RTPD_CityList", route.stops().stream().map(x -> data.cityName(x.cityId()))
                            .collect(Collectors.joining(" - ")))
                    .el("RouteTime", BookingData.clock(route.stops().get(0).minutes()))
                    .el("CityTime", BookingData.clock(s.start().minutes()))
                    .el("ArrivalTime", BookingData.clock(s.end().minutes()))
                    .el("BusType", route.ac() ? 1 : 2).el("BusTypeName", route.busTypeName())
                    .el("BookingDate", day.format(BookingData.DMY))
                    .el("ArrangementID", route.layout().id()).el("ArrangementName", route.layout().name());
            String[] classes = {"Seat", "Sleeper", "Slumber"};
            String[] shortNames = {"Seat", "Slp", "Slmb"};
            for (String ac : new String[]{"Ac", "NonAc"}) {
                boolean sold = route.ac() == ac.equals("Ac");
                for (int c = 0; c < 3; c++) {
                    int rate = sold && sells(route, c) ? rate(s, c) : 0;
                    r.el(ac + classes[c] + "Rate", rate)
                            .el(ac + shortNames[c] + "ServiceTax", round2(rate - baseOf(rate)))
                            .el("Base" + ac + shortNames[c], baseOf(rate));
                }
            }
            int seats = route.layout().seats().size();
            r.el("BoardingPoints", pointText(s, true)).el("DroppingPoints", pointText(s, false))
                    .el("EmptySeats", seats - taken(trip.id()).size())
                    .el("ReferenceNumber", String.valueOf(trip.id()))
                    .el("RouteAmenities", route.amenities())
                    .el("ServiceTax", money(data.gstPercent)).el("ServiceTaxRoundUp", "0")
                    .el("IsIncludeTax", 1)
                    .el("BusSeatType", sells(route, 0) ? sells(route, 1) ? 3 : 1 : 2)
                    .el("IsSameDay", s.start().minutes() / 1440 == s.end().minutes() / 1440 ? 1 : 0)
                    .close("AllRouteBusLists");
            count++;
        }
        return r.status(count > 0 ? 1 : 0, count > 0 ? count + " buses found"
                : "No bus runs from " + data.cityName(from) + " to " + data.cityName(to)
                + " on " + arg(p, "JourneyDate") + ".").toString();
    }

    /** The trip's layout; fares are those of the segment last searched for it. */
    String seats(Map<String, String> p) {
        Trip trip = trip(arg(p, "RouteID"));
        if (trip == null) {
            return new Reply().status(0, "This bus is not available.").toString();
        }
        Segment s = segment(trip, 0, 0);
        Map<String, String> taken = taken(trip.id());
        Reply r = new Reply();
        for (BookingData.Seat seat : trip.route().layout().seats()) {
            int rate = rate(s, seat.category());
            boolean free = !taken.containsKey(seat.name());
            boolean ladies = free ? seat.ladies() : "F".equals(taken.get(seat.name()));
            r.row("ITSSeatDetails", "UpLowBerth", seat.berth(), "SeatID", seat.id(), "SeatNo",
                    seat.name(), "IsLadiesSeat", ladies ? "Y" : "N", "SeatType",
                    seat.category() == 0 ? 1 : 2, "SeatCategory", seat.category(), "SeatRate", rate,
                    "Row", seat.row(), "Column", seat.column(), "RowSpan", seat.tall() ? 1 : 0,
                    "ColumnSpan", 0, "BlockType", 0, "Available", free ? "Y" : "N", "IsLowPrice", 0,
                    "ServiceTax", round2(rate - baseOf(rate)), "TotalFare", (double) rate, "BaseFare",
                    baseOf(rate), "StrMsg", !free ? "Booked" : seat.ladies() ? "Ladies seat" : "");
        }
        return r.status(1, (trip.route().layout().seats().size() - taken.size()) + " seats free")
                .toString();
    }

    /** Holds the seats when all are free; a new block from the same mobile replaces its earlier ones. */
    String block(Map<String, String> p) {
        Trip trip = trip(arg(p, "RouteID"));
        List<String> asked = list(arg(p, "SeatNames"));
        String mobile = arg(p, "MobileNo");
        String problem = trip == null ? "This bus is not available." : asked.isEmpty()
                ? "No seats were selected." : null;
        List<String> seats = new ArrayList<>();
        if (problem == null) {
            for (Block b : blocks) {
                if (b.trip == trip.id() && !mobile.isEmpty() && b.mobile.equals(mobile)) {
                    b.released = true;
                }
            }
            Map<String, String> taken = taken(trip.id());
            List<String> unknown = new ArrayList<>();
            List<String> gone = new ArrayList<>();
            for (String name : asked) {
                BookingData.Seat seat = seat(trip.route().layout(), name);
                (seat == null ? unknown : taken.containsKey(seat.name()) ? gone : seats)
                        .add(seat == null ? name : seat.name());
            }
            problem = !unknown.isEmpty() ? "Seat " + String.join(", ", unknown)
                    + " does not exist on this bus." : !gone.isEmpty() ? "Seat " + String.join(", ", gone)
                    + " is already booked. Please choose another seat." : null;
        }
        if (problem != null) {
            return new Reply().row("ITSBlockSeatV2", "BlockID", 0, "Status", 0, "Message", problem)
                    .toString();
        }
        Block b = new Block();
        b.id = nextBlock++;
        b.trip = trip.id();
        b.seats = seats;
        b.names = list(arg(p, "PassengerNames"));
        b.ages = list(arg(p, "PassengerAges"));
        b.genders = list(arg(p, "PassengerGenders"));
        b.mobile = mobile;
        b.pickup = num(arg(p, "PickupID"));
        b.drop = num(arg(p, "DropID"));
        b.expiry = System.currentTimeMillis() + data.blockMinutes * 60000L;
        blocks.add(b);
        return new Reply().row("ITSBlockSeatV2", "BlockID", b.id, "Status", 1, "Message", "Seat "
                + String.join(", ", seats) + " held for you for " + data.blockMinutes + " minutes.")
                .toString();
    }

    /** The default coupon whose window holds the onward date. */
    String defaultCoupon(Map<String, String> p) {
        LocalDate day = BookingData.date(arg(p, "OnwardDate"));
        LocalDate on = day == null ? LocalDate.now(data.zone) : day;
        BookingData.Coupon c = data.coupons.stream().filter(k -> k.isDefault() && !on.isBefore(k.from())
                && !on.isAfter(k.to())).findFirst().orElse(null);
        Reply r = new Reply().row("DefaultDiscountCoupon", "CouponId", c == null ? 0 : c.id(),
                "CouponCode", c == null ? "" : c.code(), "DiscountPercent", c == null ? 0 : c.percent(),
                "MaxDiscount", c == null ? 0 : c.cap(), "MinimumFare", c == null ? 0 : c.minFare(),
                "CouponMsg", c == null ? "" : BookingData.plain(c.percent()) + "% off up to Rs " + money(c.cap()));
        return r.status(c == null ? 0 : 1, c == null ? "No offer today" : "Offer " + c.code())
                .toString();
    }

    /** The fare of each leg after the coupon; a bad mobile number or unknown seats give zero amounts. */
    String applyCoupon(Map<String, String> p) {
        String[][] keys = {{"OnwardRouteID", "OnwardSeatCodes", "OnwardSeatNames"},
                {"ReturnRouteID", "ReturnSeatCodes", "ReturnSeatNames"}};
        String problem = validMobile(arg(p, "MobileNo")) ? null
                : "Please enter a valid 10 digit mobile number.";
        List<List<Pax>> legs = new ArrayList<>();
        LocalDate day = null;
        for (int i = 0; i < (num(arg(p, "TripType")) == 2 ? 2 : 1); i++) {
            Trip trip = trip(arg(p, keys[i][0]));
            trip = trip == null && i == 0 ? trip(arg(p, "RouteID")) : trip;
            String codes = arg(p, keys[i][1]);
            List<Pax> pax = trip == null ? null : price(segment(trip, 0, 0),
                    codes.isEmpty() ? list(arg(p, keys[i][2])) : entries(codes));
            if (pax == null || pax.isEmpty()) {
                problem = problem != null ? problem : "Your seats were not found. Please select them again.";
            } else if (day == null) {
                day = segment(trip, 0, 0).day();
            }
            legs.add(pax == null ? List.of() : pax);
        }
        if (problem != null) {
            legs.replaceAll(l -> List.of());
        }
        Deal deal = problem != null ? new Deal(null, problem) : discount(arg(p, "CouponCode"), day, legs);
        Reply r = new Reply();
        for (int i = 0; i < legs.size(); i++) {
            List<Pax> pax = legs.get(i);
            r.row("DefaultDiscountCoupon", "JourneyType", i + 1, "CouponId",
                    deal.coupon() == null ? 0 : deal.coupon().id(), "CouponCode",
                    deal.coupon() == null ? "" : deal.coupon().code(), "TotalBaseFare",
                    sum(pax, x -> x.base), "TotalStaxWithOutRoundUp", sum(pax, x -> x.tax), "TotalStax",
                    sum(pax, x -> x.tax + x.roundUp), "Totalpayableamount", sum(pax, x -> x.fare),
                    "TotalDiscount", sum(pax, x -> x.discount), "STaxRoundUpAmount",
                    sum(pax, x -> x.roundUp), "BaseFareList", join(pax, x -> x.base), "ServiceTaxList",
                    join(pax, x -> x.tax), "RoundUpList", join(pax, x -> x.roundUp), "CouponMsg",
                    deal.message(), "SeatStringPara", seatList(pax), "DiscountStatus",
                    deal.coupon() == null ? 0 : 1);
        }
        return r.status(problem == null ? 1 : 0, problem == null ? "Fare details" : problem).toString();
    }

    /** The order's legs must match live blocks of the same seats; the fare is worked out again here. */
    String order(Map<String, String> p) {
        String problem = validMobile(arg(p, "MobileNo")) ? null
                : "Please enter a valid 10 digit mobile number.";
        List<Leg> legs = new ArrayList<>();
        for (String prefix : new String[]{"", "Return"}) {
            if (prefix.equals("Return") && num(arg(p, "ReturnTripRouteID")) == 0) {
                continue;
            }
            Trip trip = trip(arg(p, prefix + "TripRouteID"));
            String seatString = arg(p, prefix + "SeatString");
            String details = arg(p, prefix + "SeatDetails");
            List<String> seats = !seatString.isEmpty() ? list(seatString)
                    : entries(!details.isEmpty() ? details : arg(p, prefix + "SeatCodes"));
            Block block = trip == null ? null : heldBlock(trip.id(), seats);
            if (block == null) {
                problem = problem != null ? problem : "Seat " + String.join(", ", seats)
                        + " is no longer held for you. Please select your seats again.";
                continue;
            }
            Leg leg = new Leg();
            leg.block = block;
            leg.segment = segment(trip, num(arg(p, prefix + "FromCityID")), num(arg(p, prefix + "ToCityID")));
            leg.pickup = block.pickup != 0 ? block.pickup : num(arg(p, prefix + "PickupID"));
            leg.drop = block.drop != 0 ? block.drop : num(arg(p, prefix + "DropID"));
            leg.pax = price(leg.segment, block.seats);
            legs.add(leg);
        }
        if (problem != null || legs.isEmpty()) {
            return new Reply().row("Insert_Order", "OrderNo", 0, "PGURL", "", "Status", 0,
                    "StatusMessage", problem != null ? problem : "The order has no seats.").toString();
        }
        discount(arg(p, "CouponCode"), legs.get(0).segment.day(), legs.stream().map(l -> l.pax).toList());
        Order o = new Order();
        o.no = nextOrder++;
        o.name = arg(p, "PassengerName");
        o.mobile = arg(p, "MobileNo");
        o.email = arg(p, "EmailID");
        InfoDesk.User user = info.byMobile(o.mobile) != null ? info.byMobile(o.mobile) : info.byEmail(o.email);
        o.userId = user == null ? 0 : user.id;
        for (Leg leg : legs) {
            leg.order = o;
            leg.detailId = nextDetail++;
            leg.block.order = o.no;
            leg.block.expiry = System.currentTimeMillis() + data.blockMinutes * 60000L;
            for (int i = 0; i < leg.pax.size(); i++) {
                Pax x = leg.pax.get(i);
                x.name = at(leg.block.names, i).isEmpty() ? o.name : at(leg.block.names, i);
                x.gender = gender(leg.block.genders, i);
                x.age = at(leg.block.ages, i);
            }
            o.legs.add(leg);
        }
        orders.put(o.no, o);
        double total = round2(legs.stream().mapToDouble(l -> sum(l.pax, x -> x.fare)).sum());
        return new Reply().row("Insert_Order", "OrderNo", o.no, "PGURL", base + "/pay?OrderNo=" + o.no,
                "TotalPayable", total, "Status", 1, "StatusMessage", "Order " + o.no
                + " placed. Pay Rs " + money(total) + " to confirm your seats.").toString();
    }

    private Block heldBlock(int trip, List<String> seats) {
        Set<String> wanted = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        wanted.addAll(seats);
        long now = System.currentTimeMillis();
        for (int i = blocks.size() - 1; i >= 0; i--) {
            Block b = blocks.get(i);
            Set<String> held = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
            held.addAll(b.seats);
            if (b.trip == trip && b.order == 0 && !b.released && now < b.expiry && held.equals(wanted)) {
                return b;
            }
        }
        return null;
    }

    // ---- the payment gateway page and the ticket ----

    /** Settles a pending order (paid only when a test marked it) and gives the response page's path. */
    String pay(int orderNo) {
        Order o = orders.get(orderNo);
        if (o == null) {
            return null;
        }
        if (o.status.equals("Pending")) {
            long now = System.currentTimeMillis();
            boolean held = o.legs.stream().allMatch(l -> !l.block.released && now < l.block.expiry);
            o.status = paid.contains(orderNo) && held ? "Paid" : "Failed";
            for (Leg leg : o.legs) {
                leg.block.released = true;
                if (o.status.equals("Paid")) {
                    issue(leg, new ArrayList<>(leg.pax));
                }
            }
        }
        if (!o.status.equals("Paid")) {
            return "/PaymentResponse?OrderNo=" + orderNo + "&Status=Failure";
        }
        int pnr = o.legs.get(0).tickets.get(0).pnr;
        return "/PaymentResponse?OrderNo=" + orderNo + "&Status=Success&PNRNo=" + pnr
                + (o.legs.size() > 1 ? "&ReturnPNRNo=" + o.legs.get(1).tickets.get(0).pnr : "")
                + "&TicketURL=" + URLEncoder.encode(ticketUrl(pnr), StandardCharsets.UTF_8);
    }

    /** A new booked ticket for the passengers of the leg. */
    private Ticket issue(Leg leg, List<Pax> pax) {
        Ticket t = new Ticket();
        t.pnr = nextPnr++;
        t.leg = leg;
        t.pax = pax;
        leg.tickets.add(t);
        tickets.put(t.pnr, t);
        return t;
    }

    String ticketUrl(int pnr) {
        return base + "/ticket?PNRNo=" + pnr;
    }

    String paymentPage(int orderNo) {
        Order o = orders.get(orderNo);
        if (o == null) {
            return BookingServer.page("Payment", "<h2>Unknown order " + orderNo + "</h2>");
        }
        if (!o.status.equals("Paid")) {
            return BookingServer.page("Payment failed", "<h2>Payment failed</h2><p>Order " + o.no
                    + " was not paid" + (o.status.equals("Pending") ? " yet" : "; its seats are released")
                    + ".</p>");
        }
        StringBuilder html = new StringBuilder("<h2>Payment successful</h2><p>Order " + o.no
                + " is confirmed.</p>");
        for (Leg leg : o.legs) {
            int pnr = leg.tickets.get(0).pnr;
            html.append("<p>").append(esc(subRoute(leg))).append(": PNR ").append(pnr)
                    .append(" <a href=\"").append(ticketUrl(pnr)).append("\">View ticket</a></p>");
        }
        return BookingServer.page("Payment successful", html.toString());
    }

    String ticketPage(int pnr) {
        Ticket t = tickets.get(pnr);
        if (t == null) {
            return BookingServer.page("Ticket", "<h2>No ticket with PNR " + pnr + "</h2>");
        }
        Leg leg = t.leg;
        Segment s = leg.segment;
        BookingData.Point pickup = data.points.get(leg.pickup);
        BookingData.Point drop = data.points.get(leg.drop);
        StringBuilder rows = new StringBuilder();
        for (Pax x : t.pax) {
            rows.append("<tr><td>").append(esc(x.seat)).append("</td><td>").append(esc(x.name))
                    .append("</td><td>").append(x.gender).append("</td><td>").append(esc(x.age))
                    .append("</td><td>").append(money(x.fare)).append("</td></tr>");
        }
        return BookingServer.page("Ticket " + pnr, "<h2>" + esc(data.companyName) + " e-ticket</h2>"
                + "<table><tr><th>PNR</th><td>" + pnr + "</td></tr>"
                + "<tr><th>Status</th><td>" + (t.booked ? "Booked" : "Cancelled") + "</td></tr>"
                + "<tr><th>Order</th><td>" + leg.order.no + "</td></tr>"
                + "<tr><th>Route</th><td>" + esc(subRoute(leg)) + " (" + esc(s.trip().route().name()) + ", "
                + esc(s.trip().route().busTypeName()) + ")</td></tr>"
                + "<tr><th>Journey date</th><td>" + s.day().format(BookingData.DMY) + "</td></tr>"
                + "<tr><th>Departure</th><td>" + BookingData.clock(s.start().minutes()) + "</td></tr>"
                + "<tr><th>Boarding point</th><td>" + (pickup == null ? "" : esc(pickup.name()) + " at "
                + BookingData.clock(s.start().minutes() + pickup.offset())) + "</td></tr>"
                + "<tr><th>Dropping point</th><td>" + (drop == null ? "" : esc(drop.name())) + "</td></tr>"
                + "<tr><th>Seats</th><td>" + esc(seatList(t.pax)) + "</td></tr>"
                + "<tr><th>Contact</th><td>" + esc(leg.order.name) + ", " + esc(leg.order.mobile)
                + "</td></tr></table><h3>Passengers</h3><table><tr><th>Seat</th><th>Name</th>"
                + "<th>Gender</th><th>Age</th><th>Fare</th></tr>" + rows + "</table><p>Total fare: Rs "
                + money(sum(t.pax, x -> x.fare)) + (t.booked ? "" : "; refunded Rs " + money(t.refund))
                + "</p>");
    }

    String subRoute(Leg leg) {
        return data.cityName(leg.segment.start().cityId()) + " To " + data.cityName(leg.segment.end().cityId());
    }

    static String esc(String text) {
        return Reply.escape(text == null ? "" : text);
    }

    // ---- my bookings and tracking ----

    String myBookings(Map<String, String> p) {
        InfoDesk.User u = info.users.get(num(arg(p, "UserID")));
        if (u == null) {
            return new Reply().status(0, "Please log in to see your bookings.").toString();
        }
        Reply r = new Reply();
        int count = 0;
        for (Order o : orders.values()) {
            if (!o.status.equals("Paid") || o.userId != u.id && !o.mobile.equals(u.mobile)
                    && !o.email.equalsIgnoreCase(u.email)) {
                continue;
            }
            for (Leg leg : o.legs) {
                for (Ticket t : leg.tickets) {
                    double percent = t.booked ? Math.max(0, refundPercent(leg.segment)) : t.refundPercent;
                    double amount = sum(t.pax, x -> x.fare);
                    r.row("MyBookings", "OrderNo", o.no, "PNRNo", t.pnr, "CustName", o.name, "CustMobile",
                            o.mobile, "EmailID", o.email, "JourneyDate", leg.segment.day().toString(),
                            "JourneyTime", BookingData.clock(leg.segment.start().minutes()), "SubRoute",
                            subRoute(leg), "RouteName", leg.segment.trip().route().name(), "SeatList",
                            seatList(t.pax), "SeatNames", seatList(t.pax), "Status",
                            t.booked ? "Booked" : "Cancelled", "PickupName", data.points.containsKey(leg.pickup)
                            ? data.points.get(leg.pickup).name() : "", "FromCityId",
                            leg.segment.start().cityId(), "ToCityId", leg.segment.end().cityId(),
                            "OrderDetailID", leg.detailId, "M_OrderID", o.no, "OrderAmount", amount,
                            "RefundAmount", t.booked ? round2(amount * percent / 100) : t.refund,
                            "RefundPer", percent, "PNRAmount", amount, "TotalPax", t.pax.size());
                    count++;
                }
            }
        }
        return r.status(count > 0 ? 1 : 0, count > 0 ? count + " bookings" : "You have no bookings yet.")
                .toString();
    }

    String busLocation(Map<String, String> p) {
        Ticket t = tickets.get(num(arg(p, "PNRNo")));
        int orderNo = num(arg(p, "OrderNo"));
        BookingData.Tracking track = t == null ? null : t.leg.segment.trip().route().tracking();
        String problem = t == null || orderNo != 0 && orderNo != t.leg.order.no
                ? "No booking was found for PNR " + arg(p, "PNRNo") + "."
                : !t.booked ? "PNR " + t.pnr + " is cancelled."
                : track == null ? "Live tracking is not available for this bus." : null;
        return new Reply().row("BusLocation", "URL", problem == null ? base + "/track?PNRNo=" + t.pnr : "",
                "STATUS", problem == null ? 1 : 0, "Message", problem != null ? problem
                        : "Last reported near " + track.place() + " at " + track.at() + ".").toString();
    }

    String trackPage(int pnr) {
        Ticket t = tickets.get(pnr);
        BookingData.Tracking track = t == null ? null : t.leg.segment.trip().route().tracking();
        if (track == null) {
            return BookingServer.page("Track my bus", "<h2>No tracking data for PNR " + pnr + "</h2>");
        }
        return BookingServer.page("Track my bus", "<h2>" + esc(t.leg.segment.trip().route().name())
                + "</h2><p>PNR " + pnr + ", " + esc(subRoute(t.leg)) + ", "
                + t.leg.segment.day().format(BookingData.DMY) + "</p><p>Last position: " + esc(track.place())
                + " (" + track.lat() + ", " + track.lon() + ") at " + track.at() + ", " + track.speed()
                + " km/h</p>");
    }

    // ---- cancellation ----

    /** Refund percent by hours left before the segment departs; -1 once the bus has left. */
    double refundPercent(Segment s) {
        double hours = Duration.between(LocalDateTime.now(data.zone), s.departs()).toMinutes() / 60.0;
        if (hours < 0) {
            return -1;
        }
        return data.rules.stream().filter(r -> hours >= r.hours()).findFirst()
                .map(BookingData.Rule::percent).orElse(0.0);
    }

    private String check(Ticket t, String email) {
        if (t == null) {
            return "No booking was found for this PNR number.";
        }
        if (!email.isEmpty() && !email.equalsIgnoreCase(t.leg.order.email)) {
            return "The email ID does not match the booking of PNR " + t.pnr + ".";
        }
        if (!t.booked) {
            return "PNR " + t.pnr + " is already cancelled.";
        }
        return refundPercent(t.leg.segment) < 0 ? "The bus of PNR " + t.pnr
                + " has already left; it can no longer be cancelled." : null;
    }

    /** Cancels the ticket with the refund its policy gives now. */
    private void cancel(Ticket t) {
        t.refundPercent = refundPercent(t.leg.segment);
        t.refund = round2(sum(t.pax, x -> x.fare) * t.refundPercent / 100);
        t.booked = false;
    }

    private static Ticket current(Leg leg) {
        return leg.tickets.stream().filter(t -> t.booked).findFirst().orElse(null);
    }

    /** One element per leg of the PNR's order that can still be cancelled. */
    String cancellationDetails(Map<String, String> p) {
        Ticket t = tickets.get(num(arg(p, "PNRNo")));
        String problem = check(t, arg(p, "EmailID"));
        if (problem != null) {
            return new Reply().status(0, problem).toString();
        }
        Reply r = new Reply();
        Order o = t.leg.order;
        for (Leg leg : o.legs) {
            Ticket now = current(leg);
            double percent = refundPercent(leg.segment);
            if (now == null || percent < 0) {
                continue;
            }
            double amount = sum(now.pax, x -> x.fare);
            r.row("CancellationDetails", "FromCityId", leg.segment.start().cityId(), "ToCityId",
                    leg.segment.end().cityId(), "SubRoute", subRoute(leg), "PNRNo", now.pnr,
                    "OrderDetailID", leg.detailId, "M_OrderID", o.no, "OrderID", o.no, "OrderAmount",
                    amount, "RefundAmount", round2(amount * percent / 100), "SeatNames",
                    seatList(now.pax), "RefundPer", percent, "JourneyDate", leg.segment.day().toString(),
                    "CustName", o.name, "CustMobile", o.mobile, "EmailID", o.email, "CustID", o.userId,
                    "SeatList", seatList(now.pax), "PNRAmount", amount, "TotalPax", now.pax.size());
        }
        return r.status(1, "Booking found for PNR " + t.pnr + ".").toString();
    }

    /** The seats asked for on each PNR, or a problem. */
    private String parts(Map<String, String> p, List<Part> parts) {
        for (String[] keys : new String[][]{{"PNRNo", "SeatList"}, {"ReturnPNRNo", "ReturnSeatList"}}) {
            List<String> seats = list(arg(p, keys[1]));
            if (seats.isEmpty()) {
                continue;
            }
            Ticket t = tickets.get(num(arg(p, keys[0])));
            String problem = check(t, arg(p, "EmailID"));
            if (problem != null) {
                return problem;
            }
            List<Pax> chosen = new ArrayList<>();
            for (String seat : seats) {
                Pax x = t.pax.stream().filter(q -> q.seat.equalsIgnoreCase(seat)).findFirst().orElse(null);
                if (x == null) {
                    return "Seat " + seat + " is not on PNR " + t.pnr + ".";
                }
                if (!chosen.contains(x)) {
                    chosen.add(x);
                }
            }
            parts.add(new Part(t, chosen));
        }
        return parts.isEmpty() ? "Please choose the seats to cancel." : null;
    }

    String partialDetails(Map<String, String> p) {
        List<Part> parts = new ArrayList<>();
        String problem = parts(p, parts);
        if (problem != null) {
            return new Reply().status(0, problem).toString();
        }
        Reply r = new Reply();
        double total = 0;
        for (Part part : parts) {
            Ticket t = part.ticket();
            double percent = refundPercent(t.leg.segment);
            double amount = sum(part.seats(), x -> x.fare);
            double refund = round2(amount * percent / 100);
            total += refund;
            r.row("CancellationDetails", "Cancel_SeatList", seatList(part.seats()), "SeatNames",
                    seatList(part.seats()), "PNRNo", t.pnr, "M_OrderID", t.leg.order.no, "OrderID",
                    t.leg.order.no, "OrderDetailID", t.leg.detailId, "CustID", t.leg.order.userId,
                    "OrderAmount", amount, "RefundAmount", refund, "RefundPer", percent);
        }
        return r.status(1, "Refund of Rs " + money(total) + " for the seats chosen.").toString();
    }

    /** Cancels the whole ticket of the PNR (and of the return PNR when given). */
    String confirmCancel(Map<String, String> p) {
        List<Ticket> chosen = new ArrayList<>();
        String problem = null;
        for (String key : new String[]{"PNRNo", "ReturnPNRNo"}) {
            if (key.equals("ReturnPNRNo") && num(arg(p, key)) == 0) {
                continue;
            }
            Ticket t = tickets.get(num(arg(p, key)));
            String orderId = arg(p, "OrderID");
            String wrong = check(t, arg(p, "EmailID"));
            if (wrong == null && !orderId.isEmpty() && num(orderId) != t.leg.order.no) {
                wrong = "PNR " + t.pnr + " is not part of order " + orderId + ".";
            }
            problem = problem != null ? problem : wrong;
            chosen.add(t);
        }
        if (problem != null) {
            return new Reply().status(0, problem).toString();
        }
        Reply r = new Reply();
        double total = 0;
        for (Ticket t : chosen) {
            cancel(t);
            total += t.refund;
        }
        String pnrs = chosen.stream().map(t -> String.valueOf(t.pnr)).collect(Collectors.joining(", "));
        for (Ticket t : chosen) {
            r.row("CancellationDetails", "PNRNo", t.pnr, "RefundAmount", t.refund, "RefundPer",
                    t.refundPercent, "RefundStatusMsg", "Rs " + money(round2(total))
                            + " will be refunded to your original payment mode within 7 working days.",
                    "StatusMsg", "PNR " + pnrs + " cancelled.");
        }
        return r.open("StatusMessage").el("Status", 1).el("StatusMessage", "Ticket cancelled.")
                .el("RefundStatus", "Refund initiated").close("StatusMessage").toString();
    }

    /**
     * Cancels the seats asked for; the seats left on a PNR move to a new PNR. When only the return
     * leg can't be cancelled, the onward seats still are and the answer's status is 2.
     */
    String partialConfirm(Map<String, String> p) {
        List<Part> parts = new ArrayList<>();
        String problem = parts(p, parts);
        if (problem != null && parts.isEmpty()) {
            return new Reply().status(0, problem).toString();
        }
        Reply r = new Reply();
        String ticket = "";
        for (Part part : parts) {
            Ticket t = part.ticket();
            List<Pax> rest = new ArrayList<>(t.pax);
            rest.removeAll(part.seats());
            int newPnr = 0;
            if (!rest.isEmpty()) {
                newPnr = issue(t.leg, rest).pnr;
                ticket = ticket.isEmpty() ? ticketUrl(newPnr) : ticket;
            }
            t.pax = part.seats();
            cancel(t);
            r.row("ConfirmCancellation", "Status", 1, "PNRNo", t.pnr, "NewPNRNO", newPnr, "RefundAmount",
                    t.refund, "RefundPer", t.refundPercent, "Message", "Seat " + seatList(t.pax)
                            + " cancelled from PNR " + t.pnr + ".");
        }
        if (problem != null) {
            r.row("ConfirmCancellation", "Status", 2, "PNRNo", num(arg(p, "ReturnPNRNo")), "NewPNRNO", 0,
                    "RefundAmount", 0.0, "RefundPer", 0.0, "Message", problem);
        }
        if (!ticket.isEmpty()) {
            r.open("TicketPrint").el("TicketPrint", ticket).close("TicketPrint");
        }
        return r.status(problem == null ? 1 : 2, problem == null ? "The seats chosen are cancelled."
                : "Only the onward seats chosen are cancelled. " + problem).toString();
    }
}
