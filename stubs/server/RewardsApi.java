/*
 * The stub server's replacement of the rewards API under /api/v1/: customer check and id-token
 * exchange (auth/), profile, photo upload and password change (customer/), nearby stores, their
 * products, redeeming, QR-code beacons and check-in (stores/), and the customer's promotions.
 * Every call but the auth/ ones needs "Authorization: Bearer TOKEN" with a token that auth/exchange
 * or a password change issued, else 401. Replies wrap their content in {"data": ...}.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import static server.StubServer.obj;

final class RewardsApi {

    private static final String MOBILE_PATTERN = "^69[0-9]{8}$";

    private final StubServer server;
    private final Data data;

    RewardsApi(StubServer server, Data data) {
        this.server = server;
        this.data = data;
    }

    /** Answers a path under /api/v1/, or null when there is no such route. */
    StubServer.Reply handle(StubServer.Req req, String route) {
        String[] part = route.replaceAll("/+$", "").split("/");
        String m = req.method;
        switch (m + " " + route.replaceAll("/+$", "")) {
            case "POST auth/is-old-customer":
                return isOldCustomer(req);
            case "POST auth/exchange":
                return exchange(req);
            case "GET customer/profile":
                return ok(profile(customer(req)));
            case "PUT customer/profile":
                return updateProfile(req, customer(req));
            case "POST customer/upload/profile_photo":
                return uploadPhoto(req, customer(req));
            case "PUT customer/account/password":
                return changePassword(req, customer(req));
            case "GET stores/nearby":
                return nearbyStores(req, customer(req));
            case "POST stores/redeem":
                return redeem(req, customer(req));
            case "POST stores/checkin":
                return checkIn(req, customer(req));
            case "GET promotions":
                return promotions(req, customer(req));
            default:
                break;
        }
        if (m.equals("GET") && part.length == 3 && part[0].equals("stores") && part[2].equals("redeem-products")) {
            customer(req);
            return products(req, part[1]);
        }
        if (m.equals("GET") && part.length == 3 && part[0].equals("stores") && part[1].equals("qr-beacons")) {
            customer(req);
            return qrBeacons(req.segments[req.segments.length - 1]);
        }
        if (m.equals("DELETE") && part.length == 2 && part[0].equals("promotions")) {
            return deletePromotion(customer(req), part[1]);
        }
        return null;
    }

    private static StubServer.Reply ok(Object content) {
        return StubServer.Reply.json(200, obj("data", content));
    }

    private static StubServer.Fail fail(int status, String message) {
        return StubServer.Fail.of(status, message);
    }

    /** The customer whose API token the request carries; 401 for any other token. */
    private Data.Customer customer(StubServer.Req req) {
        String token = req.bearer();
        Integer id = token != null ? data.apiTokens.get(token) : null;
        Data.Customer customer = id != null ? data.customer(id) : null;
        if (customer == null) {
            throw fail(401, "Invalid or expired token");
        }
        return customer;
    }

    private static int number(String text, String what) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            throw fail(404, "No such " + what + ": " + text);
        }
    }

    private StubServer.Reply isOldCustomer(StubServer.Req req) {
        String id = req.param("mobile_or_email");
        if (id == null || id.trim().isEmpty()) {
            throw fail(400, "mobile_or_email is required");
        }
        boolean known = data.customerByEmail(id) != null || data.customerByMobile(id.trim()) != null;
        return ok(obj("is_old_customer", known));
    }

    private StubServer.Reply exchange(StubServer.Req req) {
        String idToken = req.param("idToken");
        Data.Session session = idToken != null ? data.idTokens.get(idToken) : null;
        if (session == null) {
            throw fail(401, "Unknown id token");
        }
        String token = Data.randomToken();
        data.apiTokens.put(token, session.customerId);
        return ok(obj("jwt", token));
    }

    /** The profile as the app's UserProfile reads it. */
    private Map<String, Object> profile(Data.Customer c) {
        return obj("id", c.id, "email", c.email, "mobile", c.mobile, "full_name", c.fullName,
                "city", c.city, "birthdate", c.birthdate, "gender", c.gender,
                "profile_photo", server.url(c.photo),
                "statistics", obj("total_spots", c.points.size()));
    }

    /** Changes the fields the body carries; an empty string clears a field. */
    private StubServer.Reply updateProfile(StubServer.Req req, Data.Customer c) {
        JsonObject body = req.params();
        if (body.has("full_name")) {
            String name = req.param("full_name");
            if (name == null || name.trim().isEmpty()) {
                throw fail(422, "full_name cannot be empty");
            }
            c.fullName = name.trim();
        }
        if (body.has("city")) {
            c.city = emptyToNull(req.param("city"));
        }
        if (body.has("gender")) {
            String gender = emptyToNull(req.param("gender"));
            if (gender != null && !gender.matches("[MFN]")) {
                throw fail(422, "gender must be M, F or N");
            }
            c.gender = gender;
        }
        if (body.has("birthdate")) {
            String birthdate = emptyToNull(req.param("birthdate"));
            if (birthdate != null && !SignIn.isDay(birthdate)) {
                throw fail(422, "birthdate must be yyyy-MM-dd");
            }
            c.birthdate = birthdate;
        }
        if (body.has("mobile")) {
            String mobile = emptyToNull(Data.normalizeMobile(req.param("mobile")));
            if (mobile != null && !mobile.matches(MOBILE_PATTERN)) {
                throw fail(422, "mobile must match " + MOBILE_PATTERN);
            }
            Data.Customer other = mobile != null ? data.customerByMobile(mobile) : null;
            if (other != null && other != c) {
                throw fail(409, "mobile belongs to another customer");
            }
            c.mobile = mobile;
        }
        return ok(profile(c));
    }

    private static String emptyToNull(String text) {
        return text == null || text.trim().isEmpty() ? null : text.trim();
    }

    /** Keeps the multipart part "photo" in memory and answers the URL that serves it. */
    private StubServer.Reply uploadPhoto(StubServer.Req req, Data.Customer c) {
        String type = req.header("Content-Type");
        int at = type != null ? type.indexOf("boundary=") : -1;
        if (at < 0 || !type.startsWith("multipart/")) {
            throw fail(400, "multipart body expected");
        }
        String boundary = type.substring(at + 9).split(";")[0].replace("\"", "").trim();
        byte[] body = req.body;
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length + 2;
            int next = indexOf(body, delimiter, start);
            int headersEnd = indexOf(body, headerEnd, start);
            if (next < 0 || headersEnd < 0 || headersEnd > next) {
                break;
            }
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            if (headers.matches("(?is).*content-disposition:[^\r\n]*;\\s*name=\"photo\".*")) {
                byte[] bytes = java.util.Arrays.copyOfRange(body, headersEnd + 4, next - 2);
                if (bytes.length == 0) {
                    throw fail(400, "photo is empty");
                }
                String filename = headers.replaceAll("(?is).*filename=\"([^\"]*)\".*", "$1");
                String extension = filename.matches(".*\\.[A-Za-z0-9]{1,5}") ? filename.substring(filename.lastIndexOf('.')) : "";
                String partType = headers.replaceAll("(?is).*content-type:\\s*([^\r\n;]+).*", "$1").trim();
                String name = "customer-" + c.id + "-" + Data.randomToken().substring(0, 12) + extension;
                data.photos.put(name, new Data.Photo(bytes, partType.contains("/") ? partType : "application/octet-stream"));
                c.photo = "/photos/" + name;
                return ok(obj("profile_photo", server.url(c.photo)));
            }
            pos = next;
        }
        throw fail(400, "multipart part \"photo\" missing");
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** Checks the old password, sets the new one and replaces every API token of the customer. */
    private StubServer.Reply changePassword(StubServer.Req req, Data.Customer c) {
        String oldPassword = req.param("old_password");
        String password = req.param("password");
        if (c.password == null || !c.password.equals(oldPassword)) {
            throw fail(403, "Wrong current password");
        }
        if (password == null || password.length() < 6) {
            throw fail(422, "The new password needs at least 6 characters");
        }
        if (!password.equals(req.param("verify_password"))) {
            throw fail(422, "The new passwords differ");
        }
        c.password = password;
        data.apiTokens.values().removeIf(id -> id == c.id);
        String token = Data.randomToken();
        data.apiTokens.put(token, c.id);
        return ok(obj("token", token));
    }

    /** A store row as StoresResponse reads it; distance in km only when coordinates were given. */
    private Map<String, Object> storeRow(Data.Store s, Data.Customer c, Double distanceKm) {
        return obj("id", s.id, "store_code", s.code, "store_name", s.name, "store_type", s.type,
                "store_logo", server.url(s.logo), "location", s.location, "address", s.address,
                "contact_number", s.phone, "latitude", s.latitude, "longitude", s.longitude,
                "points", c.points.getOrDefault(s.id, 0),
                "distance", distanceKm != null ? (float) (Math.round(distanceKm * 10) / 10.0) : null);
    }

    /**
     * With latitude and longitude: the stores within radius km, nearest first. Without: every
     * store, by the customer's points ("-points" most first, "points" fewest first) or by id.
     */
    private StubServer.Reply nearbyStores(StubServer.Req req, Data.Customer c) {
        String lat = req.query("latitude");
        String lng = req.query("longitude");
        List<Map<String, Object>> rows = new ArrayList<>();
        if (lat != null || lng != null) {
            if (lat == null || lng == null) {
                throw fail(400, "latitude and longitude go together");
            }
            double latitude = Double.parseDouble(lat);
            double longitude = Double.parseDouble(lng);
            double radius = req.query("radius") != null ? Double.parseDouble(req.query("radius")) : 30;
            Map<Data.Store, Double> distances = new HashMap<>();
            for (Data.Store s : data.stores) {
                double km = kilometres(latitude, longitude, s.latitude, s.longitude);
                if (km <= radius) {
                    distances.put(s, km);
                }
            }
            List<Data.Store> near = new ArrayList<>(distances.keySet());
            near.sort(Comparator.comparingDouble(distances::get));
            for (Data.Store s : StubServer.page(near, req)) {
                rows.add(storeRow(s, c, distances.get(s)));
            }
        } else {
            String sort = req.query("sort");
            List<Data.Store> all = new ArrayList<>(data.stores);
            Comparator<Data.Store> byPoints = Comparator.comparingInt(s -> c.points.getOrDefault(s.id, 0));
            if ("-points".equals(sort)) {
                all.sort(byPoints.reversed().thenComparingInt(s -> s.id));
            } else if ("points".equals(sort)) {
                all.sort(byPoints.thenComparingInt(s -> s.id));
            } else if (sort != null) {
                throw fail(400, "Unknown sort: " + sort);
            } else {
                all.sort(Comparator.comparingInt(s -> s.id));
            }
            for (Data.Store s : StubServer.page(all, req)) {
                rows.add(storeRow(s, c, null));
            }
        }
        return ok(obj("rows", rows));
    }

    /** Great-circle distance in kilometres. */
    private static double kilometres(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371.0 * Math.asin(Math.sqrt(a));
    }

    private StubServer.Reply products(StubServer.Req req, String storeId) {
        Data.Store store = data.store(number(storeId, "store"));
        if (store == null) {
            throw fail(404, "No such store: " + storeId);
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Data.Product p : StubServer.page(store.products, req)) {
            rows.add(obj("id", p.id, "name", p.name, "description", p.description,
                    "image", server.url(p.image), "points", p.points));
        }
        return ok(obj("rows", rows));
    }

    /** Takes the product's cost times the quantity from the customer's points at that store. */
    private StubServer.Reply redeem(StubServer.Req req, Data.Customer c) {
        JsonObject body = req.params();
        int storeId = body.has("store_id") ? body.get("store_id").getAsInt() : 0;
        int productId = body.has("product_id") ? body.get("product_id").getAsInt() : 0;
        int quantity = body.has("quantity") ? body.get("quantity").getAsInt() : 1;
        Data.Store store = data.store(storeId);
        if (store == null) {
            throw fail(404, "No such store: " + storeId);
        }
        Data.Product product = null;
        for (Data.Product p : store.products) {
            if (p.id == productId) {
                product = p;
            }
        }
        if (product == null) {
            throw fail(404, "No such product at this store: " + productId);
        }
        if (quantity < 1) {
            throw fail(422, "quantity must be at least 1");
        }
        int cost = product.points * quantity;
        int points = c.points.getOrDefault(storeId, 0);
        if (points < cost) {
            throw fail(403, "Not enough points: " + points + " of " + cost);
        }
        c.points.put(storeId, points - cost);
        return ok(obj("store_id", storeId, "product_id", productId, "quantity", quantity,
                "points_spent", cost, "points", points - cost));
    }

    private StubServer.Reply qrBeacons(String code) {
        Data.Store store = data.storeByQrCode(code);
        if (store == null) {
            throw fail(404, "Unknown QR code: " + code);
        }
        List<Map<String, Object>> beacons = new ArrayList<>();
        for (Data.Beacon b : store.beacons) {
            beacons.add(obj("key", b.uuid, "major", b.major, "minor", b.minor));
        }
        return ok(obj("Beacons", beacons));
    }

    /**
     * Accepts when a reported beacon is one of the store's (uuid in any case; major and minor
     * compared when reported), at most once per store within its time limit.
     */
    private StubServer.Reply checkIn(StubServer.Req req, Data.Customer c) {
        Data.Store store = data.storeByQrCode(String.valueOf(req.param("qrcode")));
        if (store == null) {
            throw fail(404, "Unknown QR code: " + req.param("qrcode"));
        }
        JsonElement reported = req.params().get("beaconids");
        boolean matched = false;
        if (reported != null && reported.isJsonArray()) {
            for (JsonElement element : (JsonArray) reported) {
                JsonObject beacon = element.getAsJsonObject();
                for (Data.Beacon b : store.beacons) {
                    matched |= b.uuid.equalsIgnoreCase(member(beacon, "uuid"))
                            && sameId(b.major, member(beacon, "major"))
                            && sameId(b.minor, member(beacon, "minor"));
                }
            }
        }
        if (!matched) {
            throw fail(400, "None of the reported beacons belongs to " + store.name);
        }
        long now = System.currentTimeMillis();
        Long last = c.lastCheckIn.get(store.id);
        if (last != null && now - last < store.checkinLimitMinutes * 60_000L) {
            throw fail(403, "Already checked in at " + store.name + " in the last "
                    + store.checkinLimitMinutes + " minutes");
        }
        c.lastCheckIn.put(store.id, now);
        int points = c.points.getOrDefault(store.id, 0) + store.pointsPerCheckin;
        c.points.put(store.id, points);
        return ok(obj("store_id", store.id, "store_name", store.name,
                "points_earned", store.pointsPerCheckin, "points", points));
    }

    private static String member(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null || value.isJsonNull() ? "" : value.getAsString().trim();
    }

    /** Major and minor match as numbers when both are numbers; an unreported one matches any. */
    private static boolean sameId(String expected, String reported) {
        if (reported.isEmpty()) {
            return true;
        }
        try {
            return Integer.parseInt(expected.trim()) == Integer.parseInt(reported);
        } catch (NumberFormatException e) {
            return expected.trim().equalsIgnoreCase(reported);
        }
    }

    /** The customer's promotions, newest first. The fixed has_checkin filter is not used. */
    private StubServer.Reply promotions(StubServer.Req req, Data.Customer c) {
        List<Data.Promotion> mine = new ArrayList<>();
        for (Data.Promotion p : data.promotions) {
            if (p.customerId == c.id) {
                mine.add(p);
            }
        }
        mine.sort(Comparator.comparing((Data.Promotion p) -> p.createdAt).thenComparingInt(p -> p.id).reversed());
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Data.Promotion p : StubServer.page(mine, req)) {
            rows.add(obj("id", p.id, "title", p.title, "subtitle", p.subtitle, "image", server.url(p.image),
                    "url", server.url(p.url), "created_at", p.createdAt));
        }
        return ok(obj("rows", rows));
    }

    private StubServer.Reply deletePromotion(Data.Customer c, String promotionId) {
        int id = number(promotionId, "promotion");
        for (Iterator<Data.Promotion> it = data.promotions.iterator(); it.hasNext(); ) {
            Data.Promotion p = it.next();
            if (p.id == id && p.customerId == c.id) {
                it.remove();
                return StubServer.Reply.empty(204);
            }
        }
        throw fail(404, "No such promotion: " + promotionId);
    }
}
