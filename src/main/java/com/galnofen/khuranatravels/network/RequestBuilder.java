/*
 * Turns typed arguments into the XML body of each service operation. Every public method names an
 * operation and lists its child elements, and element pairs those names with the values by
 * position, escaping each value as text. The Insert_Order builders take their names from the
 * shared head and leg arrays, and a round trip adds the leg names again with a Return prefix.
 * Nothing is sent here; each method only returns a string for the caller to pass on.
 */
package com.galnofen.khuranatravels.network;

/**
 * Builds the body of each web-service operation: {@code <Operation><Param>value</Param>...</Operation>}.
 * WebService.callService wraps it in the SOAP envelope.
 */
public class RequestBuilder {

    /**
     * Names sent once per order, ahead of the leg fields; 9 entries, so a one-way order has 9 + 50
     * = 59 values.
     */
    private static final String[] ORDER_HEAD = {"RouteID", "CouponCode", "CouponID", "EmailID",
            "MobileNo", "PassengerName", "TotalPayable", "TotalDiscount", "PhoneNo"};
    /** The per-leg part of Insert_Order; a round trip sends it twice, the second time prefixed "Return". */
    private static final String[] ORDER_LEG = {"RouteCode", "OperatorID", "OperatorName", "BaseFare",
            "BaseFareList", "CategoryID", "CategoryName", "DepartureTime", "Discount", "SeatCodes",
            "PickupID", "PickupName", "PickupTime", "FromCityID", "FromCityName", "SeatString",
            "TripRouteID", "JourneyDate", "BoardingAddress", "Fare", "LegTotalPayable", "SeatNo",
            "DropID", "DropName", "DropTime", "BusType", "RoundUpList", "RouteTimeID", "BusNumber",
            "BusID", "RawTax", "RoundUp", "FareDetails", "TaxInfo", "SeatTypes", "SeatDetails", "GST",
            "ServiceTaxList", "Commission", "CommissionTax", "Product", "ToCityID", "ToCityName",
            "TotalSeats", "SeaterFare", "SleeperSeats", "SleeperFare", "SemiSleeperSeats",
            "SemiSleeperFare", "ExtraSeats"};

    /** Escapes a value for the XML body; an entity that a caller already wrote is kept. */
    static String escape(Object value) {
        // null becomes an empty element. The lookahead leaves an ampersand alone only when it
        // starts one of the five named entities or a decimal character reference, so "A&B" becomes
        // "A&amp;B" while "&lt;" and "&#160;" pass through; a hexadecimal reference such as
        // "&#xA0;" is not matched and gets its ampersand escaped. Quotes are left as they are,
        // which element text allows.
        return String.valueOf(value == null ? "" : value)
                .replaceAll("&(?!(amp|lt|gt|quot|apos|#\\d+);)", "&amp;")
                .replace("<", "&lt;").replace(">", "&gt;");
    }

    /** names and values pair up in order. */
    private static String element(String operation, String[] names, Object... values) {
        // The namespace is declared only on the operation element; as a default namespace it also
        // applies to every child element written below it.
        StringBuilder body = new StringBuilder("<").append(operation)
                .append(" xmlns=\"").append(WebService.NAMESPACE).append("\">");
        // Loops over names, so values must have at least as many entries: one fewer throws
        // ArrayIndexOutOfBoundsException, and extra values are dropped. Numbers are written
        // through String.valueOf, so an int 5 gives 5 and a double fare of 450 gives 450.0.
        for (int i = 0; i < names.length; i++) {
            body.append('<').append(names[i]).append('>').append(escape(values[i]))
                    .append("</").append(names[i]).append('>');
        }
        return body.append("</").append(operation).append('>').toString();
    }

    /**
     * Varargs sugar that lets each call list its element names inline; every call makes a new
     * array.
     */
    private static String[] names(String... names) {
        return names;
    }

    public String buildVersionCheckRequest(int userId) {
        return element("ApplicationVersionCheck", names("UserID"), userId);
    }

    public String buildSplashScreenList(int userId, String date, int screenHeight, int screenWidth) {
        return element("ApplicationSplashScreenList",
                names("UserID", "Date", "ScreenHeight", "ScreenWidth"),
                userId, date, screenHeight, screenWidth);
    }

    public String buildSourcesRequest(int userId) {
        return element("GetSources_B2CV2", names("UserID"), userId);
    }

    public String destinationsRequest(int userId, int sourceCityId) {
        return element("GetDestinationsBasedOnSource", names("UserID", "SourceID"), userId,
                sourceCityId);
    }

    public String extraSettingsRequest(int userId) {
        return element("GetApplicationExtraSettings", names("UserID"), userId);
    }

    public String fcmRequest(int userId, String token) {
        return element("FCMNotification", names("UserID", "Token"), userId, token);
    }

    /** date is dd-MM-yyyy. */
    public String buildAvailableRoutesRequest(int userId, int fromCityId, int toCityId, String date) {
        // Dates here are dd-MM-yyyy, while the block-seat and cancellation-details builders expect
        // yyyy-MM-dd, so callers must reformat between them.
        return element("GetAvailableRoutes_STax",
                names("UserID", "FromID", "ToID", "JourneyDate"), userId, fromCityId, toCityId, date);
    }

    /**
     * journeyTypeCode goes out as a number; routeId is a string here, although several other
     * builders take route ids as ints.
     */
    public String buildSeatArrangementRequest(int journeyTypeCode, String routeId) {
        return element("GetSeatArrangementDetails_STax", names("JourneyType", "RouteID"),
                journeyTypeCode, routeId);
    }

    public String buildFetchDefaultDiscountCoupon(int routeId, String email, String onwardDate,
            String phone, String name, String onwardBusType, String returnDate,
            String returnBusType, int journeyMode) {
        // The return fields are always written, even for a one-way search; values the caller
        // leaves null become empty elements.
        return element("FetchDefaultDiscountCoupon",
                names("RouteID", "EmailID", "OnwardDate", "MobileNo", "PassengerName",
                        "OnwardBusType", "ReturnDate", "ReturnBusType", "JourneyMode"),
                routeId, email, onwardDate, phone, name, onwardBusType, returnDate, returnBusType,
                journeyMode);
    }

    public String buildApplyDiscountCoupon(int routeId, String couponCode, String email,
            int onwardRouteId, int returnRouteId, int tripType, String phone, int onwardPax,
            double onwardFare, String onwardBusType, String returnBusType, String contactPhone,
            int returnPax, double returnFare, String onwardSeatNames, String returnSeatNames,
            String onwardSeatCodes, String returnSeatCodes, double onwardCommission,
            double returnCommission, String onwardCommissionTax, String returnCommissionTax) {
        // All 22 names are always written, return-leg ones included; phone goes out as MobileNo
        // and contactPhone as ContactNo, and the double fares and commissions as text such as
        // 450.0.
        return element("ApplyDiscountCoupon",
                names("RouteID", "CouponCode", "EmailID", "OnwardRouteID", "ReturnRouteID",
                        "TripType", "MobileNo", "OnwardPax", "OnwardFare", "OnwardBusType",
                        "ReturnBusType", "ContactNo", "ReturnPax", "ReturnFare", "OnwardSeatNames",
                        "ReturnSeatNames", "OnwardSeatCodes", "ReturnSeatCodes",
                        "OnwardCommission", "ReturnCommission", "OnwardCommissionTax",
                        "ReturnCommissionTax"),
                routeId, couponCode, email, onwardRouteId, returnRouteId, tripType, phone,
                onwardPax, onwardFare, onwardBusType, returnBusType, contactPhone, returnPax,
                returnFare, onwardSeatNames, returnSeatNames, onwardSeatCodes, returnSeatCodes,
                onwardCommission, returnCommission, onwardCommissionTax, returnCommissionTax);
    }

    /** Blocks the seats of one leg until its order is placed. journeyDate is yyyy-MM-dd. */
    public String buildBlockSeatRequest(int routeId, String journeyDate, String seatNames,
            int pickupId, int dropId, String passengerNames, String passengerAges,
            String passengerGenders, String phone, String email) {
        // Passenger names, ages and genders arrive as single strings and are sent as given; this
        // builder does no joining or splitting.
        return element("BlockSeatV2",
                names("RouteID", "JourneyDate", "SeatNames", "PickupID", "DropID",
                        "PassengerNames", "PassengerAges", "PassengerGenders", "MobileNo",
                        "EmailID"),
                routeId, journeyDate, seatNames, pickupId, dropId, passengerNames, passengerAges,
                passengerGenders, phone, email);
    }

    /** The 59 values of a one-way order, in the order of ORDER_HEAD then ORDER_LEG. */
    public String buildInsertOrder(Object... values) {
        // The empty third array makes concat return just head plus leg, 59 names; values must
        // follow that order exactly, since only position ties a value to its name.
        return element("Insert_Order", concat(ORDER_HEAD, ORDER_LEG, new String[0]), values);
    }

    /** The 59 onward values followed by the 50 per-leg values of the return leg. */
    public String buildInsertOrderReturnTrip(Object... values) {
        // Built on every call: each leg name gets the Return prefix, so RouteCode becomes
        // ReturnRouteCode; the head is not repeated, giving 9 + 50 + 50 = 109 names.
        String[] returnLeg = new String[ORDER_LEG.length];
        for (int i = 0; i < returnLeg.length; i++) {
            returnLeg[i] = "Return" + ORDER_LEG[i];
        }
        return element("Insert_Order", concat(ORDER_HEAD, ORDER_LEG, returnLeg), values);
    }

    private static String[] concat(String[] a, String[] b, String[] c) {
        // Copies the three arrays end to end into a new one; an empty array adds nothing, and a
        // null array throws NullPointerException.
        String[] all = new String[a.length + b.length + c.length];
        System.arraycopy(a, 0, all, 0, a.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        System.arraycopy(c, 0, all, a.length + b.length, c.length);
        return all;
    }

    public String buildLoginRequest(String loginId, String password, String deviceId) {
        // The password travels in the body as escaped text, so characters such as & or < reach the
        // service as written.
        return element("MyBookingLogin", names("LoginID", "Password", "DeviceID"), loginId,
                password, deviceId);
    }

    public String BuildRegister(String firstName, String lastName, String mobileNo, String gender,
            String email, String password, String clientId, String deviceId, String osType,
            String appVersion, String isActive, String isVerified, String source,
            String requestCount) {
        // Every field, flags and counters included, is a string and is sent exactly as the caller
        // formats it.
        return element("ApplicationRegistration",
                names("FirstName", "LastName", "MobileNo", "Gender", "EmailID", "Password",
                        "ClientID", "DeviceID", "OSType", "AppVersion", "IsActive", "IsVerified",
                        "Source", "RequestCount"),
                firstName, lastName, mobileNo, gender, email, password, clientId, deviceId,
                osType, appVersion, isActive, isVerified, source, requestCount);
    }

    public String buildVerifyCodeRequest(String mobileNo, String verificationCode, String deviceId) {
        // The code is a string, so leading zeros are kept.
        return element("ApplicationVerifyVerificationCode",
                names("MobileNo", "VerificationCode", "DeviceID"), mobileNo, verificationCode,
                deviceId);
    }

    public String buildForgetPasswordRequest(String mobileNo, String email) {
        return element("ForgetPassword", names("MobileNo", "EmailID"), mobileNo, email);
    }

    public String buildFeedbackRequest(int userId, String name, String phone, String email,
            String feedbackType, String subject, String comment, String appVersion) {
        return element("Send_Feedback",
                names("UserID", "Name", "MobileNo", "EmailID", "FeedbackType", "Subject",
                        "Comment", "AppVersion"),
                userId, name, phone, email, feedbackType, subject, comment, appVersion);
    }

    public String buildMyBookingsRequest(int userId) {
        return element("GetMyBookings", names("UserID"), userId);
    }

    public String buildBusLocationRequest(int userId, int orderNo, int pnrNo) {
        return element("GetBusLocation", names("UserID", "OrderNo", "PNRNo"), userId, orderNo,
                pnrNo);
    }

    public String buildCancellationPolicyRequest(int userId) {
        return element("GetCancellationPolicy", names("UserID"), userId);
    }

    /** journeyDate is yyyy-MM-dd. */
    public String buildCancellationDetailsRequest(String pnrNo, String email, int fromCityId,
            int toCityId, String journeyDate) {
        return element("CancellationDetails",
                names("PNRNo", "EmailID", "FromCityID", "ToCityID", "JourneyDate"),
                pnrNo, email, fromCityId, toCityId, journeyDate);
    }

    /** Seat lists are comma-separated seat names; an empty list leaves that leg out. */
    public String buildPartialCancellationDetailsRequest(String pnrNo, String seatList,
            String returnPnrNo, String returnSeatList) {
        // Even an empty or null list is written, as an empty element.
        return element("PartialCancellationDetails",
                names("PNRNo", "SeatList", "ReturnPNRNo", "ReturnSeatList"),
                pnrNo, seatList, returnPnrNo, returnSeatList);
    }

    public String buildConfirmCancellationRequest(String orderId, String orderDetailId,
            String pnrNo, String email, String returnOrderDetailId, String returnPnrNo) {
        // Order and detail ids arrive as strings here, unlike the int ids of most other builders,
        // and are copied without parsing.
        return element("ConfirmCancellation",
                names("OrderID", "OrderDetailID", "PNRNo", "EmailID", "ReturnOrderDetailID",
                        "ReturnPNRNo"),
                orderId, orderDetailId, pnrNo, email, returnOrderDetailId, returnPnrNo);
    }

    public String buildPartialConfirmCancellationRequest(String pnrNo, String seatList,
            String returnPnrNo, String returnSeatList, String email) {
        return element("PartialConfirmCancellation",
                names("PNRNo", "SeatList", "ReturnPNRNo", "ReturnSeatList", "EmailID"),
                pnrNo, seatList, returnPnrNo, returnSeatList, email);
    }

    public String buildInsertException(String appName, String versionName, String dntReport,
            String ipAddress, String androidId, String activityName, String userName,
            String stackTrace, String deviceInfo) {
        // Stack traces contain frames such as <init>, which escape writes as &lt;init&gt;, so the
        // body stays well-formed.
        return element("insertException",
                names("AppName", "VersionName", "DNTReport", "IPAddress", "AndroidID",
                        "ActivityName", "UserName", "StackTrace", "DeviceInfo"),
                appName, versionName, dntReport, ipAddress, androidId, activityName, userName,
                stackTrace, deviceInfo);
    }

    public String aboutUsParams(int companyId) {
        return element("GetCompanyAboutus", names("CompanyID"), companyId);
    }

    /** lastUpdate is dd-MM-yyyy, or blank for the whole list. */
    public String contactDetailsParams(int companyId, String lastUpdate) {
        // A blank date becomes an empty LastUpdateDate element.
        return element("ContactDetailsList", names("CompanyID", "LastUpdateDate"), companyId,
                lastUpdate);
    }

    public String termsAndConditionsRequest(int userId) {
        return element("GetTermsAndConditions", names("UserID"), userId);
    }
}
