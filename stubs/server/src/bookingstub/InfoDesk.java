// Stand-in for the operator's booking web service (and its payment gateway page), used by the
// tests and the run command: app version, banners, cities, settings, accounts, feedback and texts.
package bookingstub;

import static bookingstub.BookingData.arg;
import static bookingstub.BookingData.date;
import static bookingstub.BookingData.num;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import org.w3c.dom.Element;

final class InfoDesk {

    static final class User {
        int id;
        String firstName, lastName, mobile, email, password;
        boolean verified;
        String code;

        String name() {
            return (firstName + " " + lastName).trim();
        }
    }

    private final BookingData data;
    final Map<Integer, User> users = new LinkedHashMap<>();
    private final List<Map<String, String>> feedback = new ArrayList<>();
    private final List<Map<String, String>> crashReports = new ArrayList<>();
    private final Map<String, String> pictures = new HashMap<>();
    private final Random random = new Random();
    private int nextUserId = 1;

    InfoDesk(BookingData data) {
        this.data = data;
        for (Element e : data.users) {
            User u = new User();
            u.id = num(e.getAttribute("id"));
            u.firstName = e.getAttribute("first");
            u.lastName = e.getAttribute("last");
            u.mobile = e.getAttribute("mobile");
            u.email = e.getAttribute("email");
            u.password = e.getAttribute("password");
            u.verified = true;
            users.put(u.id, u);
            nextUserId = Math.max(nextUserId, u.id + 1);
        }
    }

    User byMobile(String mobile) {
        return users.values().stream().filter(u -> u.mobile.equals(mobile.trim())).findFirst()
                .orElse(null);
    }

    User byEmail(String email) {
        return users.values().stream().filter(u -> u.email.equalsIgnoreCase(email.trim()))
                .findFirst().orElse(null);
    }

    String code(String mobile) {
        User u = byMobile(mobile == null ? "" : mobile);
        return u == null ? null : u.code;
    }

    String versionCheck() {
        Reply r = new Reply().open("ApplicationVersion");
        for (String tag : new String[]{"AppName", "VersionName", "VersionCode", "AppDownloadType",
                "Activity", "WhatsNew", "IsDisplayDisplay", "IsApplicationUploading",
                "UploadingMessage", "IsSurcharge"}) {
            r.el(tag, data.version.getAttribute(tag));
        }
        return r.close("ApplicationVersion").status(1, "Version " + data.version
                .getAttribute("VersionName") + " is the latest").toString();
    }

    /** Banners whose date window holds the Date asked for (today when it is missing). */
    String banners(Map<String, String> p) throws Exception {
        LocalDate day = date(arg(p, "Date"));
        day = day == null ? LocalDate.now(data.zone) : day;
        String offset = data.zone.getId().replace(":", "");
        Reply r = new Reply();
        int count = 0;
        for (BookingData.Banner b : data.banners) {
            if (day.isBefore(b.start()) || day.isAfter(b.end())) {
                continue;
            }
            String picture = pictures.get(b.id());
            if (picture == null) {
                picture = BookingData.png(b.colour(), b.width(), b.height());
                pictures.put(b.id(), picture);
            }
            r.row("SplashScreenList", "id", b.id(), "Type", b.type(), "Details", picture,
                    "StartDate", b.start() + "T00:00:00" + offset,
                    "EndDate", b.end() + "T23:59:59" + offset, "Duration", b.duration());
            count++;
        }
        return r.status(count > 0 ? 1 : 0, count > 0 ? count + " banners"
                : "No banners for " + day.format(BookingData.DMY)).toString();
    }

    String sources() {
        Reply r = new Reply();
        data.cities.values().stream().sorted(Comparator.comparingInt(BookingData.City::order))
                .forEach(c -> r.row("ITSSources", "CM_CityID", c.id(), "CM_CityName", c.name(),
                        "CM_OrderBy", c.order()));
        return r.status(1, data.cities.size() + " cities").toString();
    }

    /** The cities that some route reaches after the source. */
    String destinations(Map<String, String> p) {
        int source = num(arg(p, "SourceID"));
        Map<Integer, BookingData.City> found = new TreeMap<>();
        for (BookingData.Route route : data.routes.values()) {
            boolean passed = false;
            for (BookingData.Stop stop : route.stops()) {
                if (passed) {
                    BookingData.City c = data.cities.get(stop.cityId());
                    found.put(c.order() * 1000 + c.id(), c);
                }
                passed |= stop.cityId() == source;
            }
        }
        Reply r = new Reply();
        for (BookingData.City c : found.values()) {
            r.row("ITSDestinations", "CM_CityID", c.id(), "CM_CityName", c.name(), "CM_OrderBy",
                    c.order());
        }
        return r.status(found.isEmpty() ? 0 : 1, found.isEmpty() ? "No bus runs from "
                + (data.cities.containsKey(source) ? data.cityName(source) : "this city")
                : found.size() + " destinations").toString();
    }

    String seatColours() {
        Element c = data.colours;
        return new Reply().row("IB2C_SeatLayoutColor", "id", c.getAttribute("id"), "Available",
                c.getAttribute("available"), "Booked", c.getAttribute("booked"), "Ladies",
                c.getAttribute("ladies"), "Selected", c.getAttribute("selected"))
                .status(1, "Seat colours").toString();
    }

    String saveToken(Map<String, String> p) {
        if (arg(p, "Token").isEmpty()) {
            return new Reply().status(0, "No token was sent").toString();
        }
        return new Reply().status(1, "Token saved").toString();
    }

    String login(Map<String, String> p) {
        String id = arg(p, "LoginID");
        User u = id.contains("@") ? byEmail(id) : byMobile(id);
        String problem = u == null ? "No account is registered with " + id + "."
                : !u.verified ? "Please verify your mobile number before you log in."
                : !u.password.equals(arg(p, "Password")) ? "The password is not correct." : null;
        if (problem != null) {
            return new Reply().status(0, problem).toString();
        }
        return new Reply().row("LoginDetails", "CustID", u.id, "CustName", u.name(), "CustEmail",
                u.email, "CustMobile", u.mobile).status(1, "Welcome, " + u.firstName + ".")
                .toString();
    }

    /** A new or repeated registration of an unverified number gets a new six-digit code. */
    String register(Map<String, String> p) {
        String mobile = arg(p, "MobileNo");
        String email = arg(p, "EmailID");
        User u = byMobile(mobile);
        User emailOwner = byEmail(email);
        String problem = !BookingDesk.validMobile(mobile) ? "Please enter a valid 10 digit mobile number."
                : u != null && u.verified ? "Mobile number " + mobile + " is already registered. Please log in."
                : !email.contains("@") ? "Please enter a valid email ID."
                : emailOwner != null && emailOwner.verified && emailOwner != u
                ? "Email ID " + email + " is already registered with another mobile number."
                : arg(p, "Password").length() < 6 ? "The password must have at least 6 characters."
                : null;
        if (problem != null) {
            return new Reply().row("ApplicationRegistration", "Status", 0, "StatusMessage", problem,
                    "Verification", 0).toString();
        }
        if (u == null) {
            u = new User();
            u.id = nextUserId++;
            users.put(u.id, u);
        }
        u.firstName = arg(p, "FirstName");
        u.lastName = arg(p, "LastName");
        u.mobile = mobile;
        u.email = email;
        u.password = arg(p, "Password");
        u.code = String.valueOf(100000 + random.nextInt(900000));
        return new Reply().row("ApplicationRegistration", "Status", 1, "StatusMessage",
                "A verification code has been sent to " + mobile + ".", "Verification", 1)
                .toString();
    }

    /** Status 0 is the app's success value here. */
    String verify(Map<String, String> p) {
        User u = byMobile(arg(p, "MobileNo"));
        int status = u == null || !u.verified && !arg(p, "VerificationCode").equals(u.code) ? 1 : 0;
        String message = u == null ? "No registration was found for " + arg(p, "MobileNo") + "."
                : u.verified ? "Your mobile number is already verified. Please log in."
                : status == 1 ? "The verification code is not correct."
                : "Your mobile number is verified. Please log in.";
        if (u != null && status == 0) {
            u.verified = true;
        }
        return new Reply().row("ApplicationVerifyVerificationCode", "Status", status,
                "StatusMessage", message).toString();
    }

    String forgotPassword(Map<String, String> p) {
        String mobile = arg(p, "MobileNo");
        String email = arg(p, "EmailID");
        User u = !mobile.isEmpty() ? byMobile(mobile) : !email.isEmpty() ? byEmail(email) : null;
        if (u != null && !email.isEmpty() && !u.email.equalsIgnoreCase(email)) {
            u = null;
        }
        String message = u == null ? "No account matches the mobile number or email ID given."
                : "Your password has been sent to your registered mobile number ending "
                + u.mobile.substring(u.mobile.length() - 4) + ".";
        return new Reply().row("SendFeedBack", "Status", u == null ? 0 : 1, "StatusMessage", message)
                .toString();
    }

    String feedback(Map<String, String> p) {
        if (arg(p, "Comment").isEmpty()) {
            return new Reply().row("SendFeedBack", "Status", 0, "StatusMessage",
                    "Please write your feedback.").toString();
        }
        feedback.add(p);
        return new Reply().row("SendFeedBack", "Status", 1, "StatusMessage", "Thank you, "
                + arg(p, "Name") + ". Your feedback no. " + feedback.size() + " has been received.")
                .toString();
    }

    String crashReport(Map<String, String> p) {
        crashReports.add(p);
        return new Reply().row("return", "response", "Report " + crashReports.size() + " saved")
                .toString();
    }

    /** The policy text with a table of the refund rules. */
    String policy() {
        StringBuilder html = new StringBuilder(data.policy)
                .append("<table border=\"1\"><tr><th>Time left before departure</th><th>Refund</th></tr>");
        int previous = 0;
        for (BookingData.Rule rule : data.rules) {
            html.append("<tr><td>").append(rule.hours() > 0 ? rule.hours() + " hours or more"
                    : "less than " + previous + " hours").append("</td><td>")
                    .append(BookingData.plain(rule.percent())).append("%</td></tr>");
            previous = rule.hours();
        }
        html.append("</table>");
        return new Reply().row("GetCancellationPolicy", "CancellationPolicy", html)
                .status(1, "Cancellation policy").toString();
    }

    String aboutUs(Map<String, String> p) {
        if (num(arg(p, "CompanyID")) != data.companyId) {
            return new Reply().status(0, "Unknown company").toString();
        }
        return new Reply().row("CompanyAboutus", "Aboutus", data.aboutUs)
                .status(1, data.companyName).toString();
    }

    String terms() {
        if (data.terms.isEmpty()) {
            return new Reply().status(0, "The terms and conditions are not available now.").toString();
        }
        return new Reply().row("TermsAndConditions", "TermsAndConditions", data.terms)
                .status(1, "Terms and conditions").toString();
    }

    /** Head office and branches, only those changed after LastUpdateDate when one is given. */
    String branches(Map<String, String> p) {
        if (num(arg(p, "CompanyID")) != data.companyId) {
            return new Reply().status(0, "Unknown company").toString();
        }
        LocalDate since = date(arg(p, "LastUpdateDate"));
        Reply r = new Reply();
        int count = 0;
        for (Element b : data.branches) {
            LocalDate modified = LocalDate.parse(b.getAttribute("modified"));
            if (since != null && !modified.isAfter(since)) {
                continue;
            }
            r.row("ContactDetailsList", "id", b.getAttribute("id"), "CityName", b.getAttribute("city"),
                    "CityAreaName", b.getAttribute("area"), "Address", b.getAttribute("address"),
                    "StateName", b.getAttribute("state"), "ContactNumber", b.getAttribute("phone"),
                    "EmailID", b.getAttribute("email"), "IsHoOffice", b.getAttribute("head"),
                    "IsActive", 1, "OrderBy", b.getAttribute("order"), "Status", 1,
                    "CreateDate", b.getAttribute("modified"), "ModifyDate", b.getAttribute("modified"));
            count++;
        }
        return r.status(count > 0 ? 1 : 0, count > 0 ? count + " offices"
                : "No changes since " + arg(p, "LastUpdateDate")).toString();
    }
}
