/*
 * In-memory data of the stub server: the seed read from seed.json (customers with their points per
 * store, stores with QR codes, beacons and products, promotions) plus what requests add to it
 * (sign-ups, tokens, SMS codes, uploaded photos, check-in times).
 */
package server;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Data {

    static final class Customer {
        int id;
        String email;
        String password;
        String mobile;
        String fullName;
        String city;
        String birthdate;
        String gender;
        String photo;
        String facebookToken;
        boolean emailVerified;
        String createdAt;
        Map<Integer, Integer> points = new HashMap<>();
        transient Map<Integer, Long> lastCheckIn = new HashMap<>();
    }

    static final class Beacon {
        String uuid;
        String major;
        String minor;
    }

    static final class Product {
        int id;
        String name;
        String description;
        String image;
        int points;
    }

    static final class Store {
        int id;
        String code;
        String name;
        String type;
        String logo;
        String location;
        String address;
        String phone;
        double latitude;
        double longitude;
        String qrCode;
        List<Beacon> beacons = new ArrayList<>();
        int pointsPerCheckin;
        int checkinLimitMinutes;
        List<Product> products = new ArrayList<>();
    }

    static final class Promotion {
        int id;
        int customerId;
        String title;
        String subtitle;
        String image;
        String url;
        String createdAt;
    }

    /** Who a sign-in token belongs to and through which provider (auth0, sms, facebook). */
    static final class Session {
        final int customerId;
        final String provider;

        Session(int customerId, String provider) {
            this.customerId = customerId;
            this.provider = provider;
        }
    }

    static final class Photo {
        final byte[] bytes;
        final String type;

        Photo(byte[] bytes, String type) {
            this.bytes = bytes;
            this.type = type;
        }
    }

    List<Customer> customers = new ArrayList<>();
    List<Store> stores = new ArrayList<>();
    List<Promotion> promotions = new ArrayList<>();

    transient Map<String, Session> signInTokens = new HashMap<>();
    transient Map<String, Session> idTokens = new HashMap<>();
    transient Map<String, Integer> apiTokens = new HashMap<>();
    transient Map<String, String> smsCodes = new HashMap<>();
    transient Map<String, String> verifyTickets = new HashMap<>();
    transient Map<String, Photo> photos = new HashMap<>();

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Reads the seed from the file named by the system property rewards.seed, else from
     * stubs/server/seed.json under the working directory, else from server/seed.json on the class
     * path. Every call gives a fresh copy.
     */
    static Data load() throws IOException {
        File file = new File(System.getProperty("rewards.seed", "stubs/server/seed.json"));
        InputStream in = file.isFile() ? new FileInputStream(file) : Data.class.getResourceAsStream("seed.json");
        if (in == null) {
            throw new IOException("seed.json not found at " + file.getAbsolutePath() + " nor on the class path");
        }
        Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return gson.fromJson(reader, Data.class);
        }
    }

    /** Drops a +30 or 0030 country prefix and spaces, so "+306912345678" and "6912345678" match. */
    static String normalizeMobile(String mobile) {
        if (mobile == null) {
            return null;
        }
        String m = mobile.replace(" ", "").trim();
        if (m.startsWith("+30")) {
            m = m.substring(3);
        } else if (m.startsWith("0030")) {
            m = m.substring(4);
        }
        return m;
    }

    static String randomToken() {
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    static String randomDigits(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            sb.append(RANDOM.nextInt(10));
        }
        return sb.toString();
    }

    Customer customer(int id) {
        for (Customer c : customers) {
            if (c.id == id) {
                return c;
            }
        }
        return null;
    }

    Customer customerByEmail(String email) {
        for (Customer c : customers) {
            if (c.email != null && email != null && c.email.equalsIgnoreCase(email.trim())) {
                return c;
            }
        }
        return null;
    }

    Customer customerByMobile(String mobile) {
        String m = normalizeMobile(mobile);
        for (Customer c : customers) {
            if (c.mobile != null && c.mobile.equals(m)) {
                return c;
            }
        }
        return null;
    }

    Customer customerByFacebookToken(String token) {
        for (Customer c : customers) {
            if (c.facebookToken != null && c.facebookToken.equals(token)) {
                return c;
            }
        }
        return null;
    }

    Customer addCustomer() {
        Customer c = new Customer();
        for (Customer other : customers) {
            c.id = Math.max(c.id, other.id);
        }
        c.id++;
        customers.add(c);
        return c;
    }

    Store store(int id) {
        for (Store s : stores) {
            if (s.id == id) {
                return s;
            }
        }
        return null;
    }

    Store storeByQrCode(String code) {
        for (Store s : stores) {
            if (s.qrCode.equals(code)) {
                return s;
            }
        }
        return null;
    }
}
