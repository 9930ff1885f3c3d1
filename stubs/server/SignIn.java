/*
 * Plain stand-in for the sign-in service, serving the root paths that the app's sign-in SDK
 * (non-OIDC mode) and its OAuthApi call: password and SMS-code logins (POST /oauth/ro), Facebook
 * token login (POST /oauth/access_token), SMS code start (POST /passwordless/start), sign-up
 * (POST /dbconnections/signup), password reset (POST /dbconnections/change_password), user info
 * (GET /userinfo) and the e-mail verification link it prints (GET /verify?ticket=...). SMS codes,
 * reset requests and verification links are printed on System.out instead of being sent.
 */
package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import static server.StubServer.obj;

final class SignIn {

    private static final String DATABASE = "Username-Password-Authentication";
    private static final String MOBILE_PATTERN = "^69[0-9]{8}$";

    private final StubServer server;
    private final Data data;
    private final byte[] signingKey = Data.randomToken().getBytes(StandardCharsets.US_ASCII);

    SignIn(StubServer server, Data data) {
        this.server = server;
        this.data = data;
    }

    /** Answers a sign-in path, or null when the path is not one of them. */
    StubServer.Reply handle(StubServer.Req req) {
        String route = req.method + " " + req.path.replaceAll("/+$", "");
        switch (route) {
            case "POST /oauth/ro":
                return resourceOwnerLogin(req);
            case "POST /oauth/access_token":
                return accessTokenLogin(req);
            case "POST /passwordless/start":
                return passwordlessStart(req);
            case "POST /dbconnections/signup":
                return signUp(req);
            case "POST /dbconnections/change_password":
                return resetPassword(req);
            case "GET /userinfo":
                return userInfo(req);
            case "GET /verify":
                return verify(req);
            default:
                return null;
        }
    }

    private static StubServer.Fail authError(int status, String error, String description) {
        return new StubServer.Fail(StubServer.Reply.json(status, obj("error", error, "error_description", description)));
    }

    private static StubServer.Fail dbError(String code, String description) {
        return new StubServer.Fail(StubServer.Reply.json(400,
                obj("name", "BadRequestError", "code", code, "description", description, "statusCode", 400)));
    }

    /**
     * Password grant, both the SDK's login() and loginWithPhoneNumber() and the app's own
     * OAuthApi: connection "sms" takes the mobile as username and the SMS code as password.
     */
    private StubServer.Reply resourceOwnerLogin(StubServer.Req req) {
        String connection = req.param("connection");
        String username = req.param("username");
        String password = req.param("password");
        if (!"password".equals(req.param("grant_type"))) {
            throw authError(400, "unsupported_grant_type", "Only the password grant is supported.");
        }
        if ("sms".equals(connection)) {
            String mobile = Data.normalizeMobile(username);
            String code = data.smsCodes.get(mobile);
            if (code == null || !code.equals(password)) {
                throw authError(401, "invalid_user_password", "Wrong phone number or verification code.");
            }
            data.smsCodes.remove(mobile);
            Data.Customer customer = data.customerByMobile(mobile);
            if (customer == null) {
                customer = data.addCustomer();
                customer.mobile = mobile;
                customer.createdAt = auth0Date(new Date());
            }
            return issue(customer, "sms", req.param("client_id"));
        }
        if (!DATABASE.equals(connection)) {
            throw authError(400, "invalid_request", "Unknown connection: " + connection);
        }
        Data.Customer customer = data.customerByEmail(username);
        if (customer == null || customer.password == null || !customer.password.equals(password)) {
            throw authError(401, "invalid_user_password", "Wrong email or password.");
        }
        if (!customer.emailVerified) {
            throw authError(401, "unauthorized", "Please verify your email before logging in.");
        }
        return issue(customer, "auth0", req.param("client_id"));
    }

    private StubServer.Reply accessTokenLogin(StubServer.Req req) {
        if (!"facebook".equals(req.param("connection"))) {
            throw authError(400, "invalid_request", "Unknown connection: " + req.param("connection"));
        }
        Data.Customer customer = data.customerByFacebookToken(req.param("access_token"));
        if (customer == null) {
            throw authError(401, "access_denied", "Invalid access token.");
        }
        return issue(customer, "facebook", req.param("client_id"));
    }

    /** Issues an access token (for /userinfo) and an id token (for the API's exchange). */
    private StubServer.Reply issue(Data.Customer customer, String provider, String clientId) {
        Data.Session session = new Data.Session(customer.id, provider);
        String accessToken = Data.randomToken();
        String idToken = idToken(customer, provider, clientId);
        data.signInTokens.put(accessToken, session);
        data.idTokens.put(idToken, session);
        return StubServer.Reply.json(200, obj("access_token", accessToken, "id_token", idToken,
                "token_type", "bearer", "expires_in", 86400, "scope", "openid"));
    }

    /** A JWT signed with HMAC-SHA256 under a key of this server run. */
    private String idToken(Data.Customer customer, String provider, String clientId) {
        long now = System.currentTimeMillis() / 1000;
        Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        String header = base64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));
        String payload = base64.encodeToString(StubServer.GSON.toJson(obj(
                "iss", server.getBaseUrl() + "/", "sub", provider + "|" + customer.id, "aud", clientId,
                "email", customer.email, "iat", now, "exp", now + 86400,
                "jti", Data.randomToken())).getBytes(StandardCharsets.UTF_8));
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(signingKey, "HmacSHA256"));
            byte[] signature = mac.doFinal((header + "." + payload).getBytes(StandardCharsets.US_ASCII));
            return header + "." + payload + "." + base64.encodeToString(signature);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private StubServer.Reply passwordlessStart(StubServer.Req req) {
        String phone = req.param("phone_number");
        String mobile = Data.normalizeMobile(phone);
        if (!"sms".equals(req.param("connection")) || mobile == null || !mobile.matches(MOBILE_PATTERN)) {
            throw authError(400, "bad.phone_number", "Invalid phone number: " + phone);
        }
        String code = Data.randomDigits(6);
        data.smsCodes.put(mobile, code);
        System.out.println("SMS code for " + mobile + ": " + code);
        return StubServer.Reply.json(200, obj("_id", Data.randomToken(), "phone_number", phone));
    }

    private StubServer.Reply signUp(StubServer.Req req) {
        String email = req.param("email");
        String password = req.param("password");
        if (!DATABASE.equals(req.param("connection"))) {
            throw dbError("invalid_connection", "Unknown connection: " + req.param("connection"));
        }
        if (email == null || !email.matches("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")) {
            throw dbError("invalid_signup", "Invalid sign up");
        }
        if (password == null || password.length() < 6) {
            throw dbError("invalid_password", "Password is too weak");
        }
        if (data.customerByEmail(email) != null) {
            throw dbError("user_exists", "The user already exists.");
        }
        Data.Customer customer = data.addCustomer();
        customer.email = email.trim();
        customer.password = password;
        customer.createdAt = auth0Date(new Date());
        JsonElement metadata = req.params().get("user_metadata");
        if (metadata != null && metadata.isJsonObject()) {
            JsonObject m = metadata.getAsJsonObject();
            customer.fullName = text(m, "full_name");
            customer.city = text(m, "city");
            customer.birthdate = isDay(text(m, "birthday")) ? text(m, "birthday") : null;
            customer.gender = text(m, "gender");
        }
        String ticket = Data.randomToken();
        data.verifyTickets.put(ticket, customer.email);
        System.out.println("Verification link for " + customer.email + ": " + server.getBaseUrl() + "/verify?ticket=" + ticket);
        return StubServer.Reply.json(200, obj("_id", Integer.toHexString(customer.id), "email", customer.email,
                "email_verified", false));
    }

    private static String text(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null || value.isJsonNull() || value.getAsString().isEmpty() ? null : value.getAsString();
    }

    /** Whether the text is a real day written as yyyy-MM-dd. */
    static boolean isDay(String text) {
        if (text == null || !text.matches("\\d{4}-\\d{2}-\\d{2}")) {
            return false;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setLenient(false);
        try {
            format.parse(text);
            return true;
        } catch (ParseException e) {
            return false;
        }
    }

    private StubServer.Reply resetPassword(StubServer.Req req) {
        String email = req.param("email");
        Data.Customer customer = data.customerByEmail(email);
        System.out.println("Password reset requested for " + email + " (connection " + req.param("connection")
                + "): " + (customer != null ? "an e-mail would be sent" : "no such user") + ", nothing sent.");
        return new StubServer.Reply(200, "text/plain; charset=utf-8",
                "We've just sent you an email to reset your password.".getBytes(StandardCharsets.UTF_8));
    }

    private StubServer.Reply userInfo(StubServer.Req req) {
        String token = req.bearer();
        Data.Session session = token != null ? data.signInTokens.get(token) : null;
        Data.Customer customer = session != null ? data.customer(session.customerId) : null;
        if (customer == null) {
            throw authError(401, "unauthorized", "Invalid or missing access token.");
        }
        String connection = session.provider.equals("auth0") ? DATABASE : session.provider;
        List<Object> identities = new ArrayList<>();
        identities.add(obj("user_id", String.valueOf(customer.id), "provider", session.provider,
                "connection", connection, "isSocial", session.provider.equals("facebook")));
        Map<String, Object> metadata = obj("full_name", customer.fullName, "city", customer.city,
                "birthday", customer.birthdate, "gender", customer.gender);
        String name = customer.fullName != null ? customer.fullName
                : customer.email != null ? customer.email : customer.mobile;
        return StubServer.Reply.json(200, obj(
                "user_id", session.provider + "|" + customer.id,
                "name", name,
                "nickname", name,
                "picture", server.url(customer.photo),
                "email", customer.email,
                "email_verified", customer.emailVerified,
                "phone_number", session.provider.equals("sms") ? "+30" + customer.mobile : null,
                "created_at", customer.createdAt,
                "identities", identities,
                "user_metadata", metadata));
    }

    private StubServer.Reply verify(StubServer.Req req) {
        String email = data.verifyTickets.remove(String.valueOf(req.query("ticket")));
        Data.Customer customer = data.customerByEmail(email);
        if (customer == null) {
            throw StubServer.Fail.of(404, "Unknown or used verification ticket");
        }
        customer.emailVerified = true;
        return new StubServer.Reply(200, "text/plain; charset=utf-8",
                ("E-mail " + customer.email + " verified.").getBytes(StandardCharsets.UTF_8));
    }

    /** The sign-in service's date format, in UTC. */
    private static String auth0Date(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }
}
