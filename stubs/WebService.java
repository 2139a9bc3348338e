// Stand-in for the portal's web service (NM_androidws3.asmx) and for the SMS gateway, which can't
// be reached from here. Run from the project root: java stubs/WebService.java [latestVersion]
// It listens on 127.0.0.1 at the port of the app's ws_url setting (src/main/res/values/strings.xml),
// keeps its users in memory, seeded from stubs/users.tsv, and answers each method the app calls
// as {"Result":[{...}]}. latestVersion defaults to the versionName in src/main/AndroidManifest.xml.
// The pop secret is hidden in the app, so pop is not checked.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebService {
    static class User {
        String type, loginId, password, mobile, email, mpin = "", name;
        List<String> lastPasswords = new ArrayList<>();
    }

    static final List<User> users = new ArrayList<>();
    static final SecureRandom random = new SecureRandom();
    static String latestVersion;
    static String base;

    public static void main(String[] args) throws IOException {
        URI wsUrl = URI.create(find("src/main/res/values/strings.xml", "name=\"ws_url\"[^>]*>([^<]+)<"));
        latestVersion = args.length > 0 ? args[0] : find("src/main/AndroidManifest.xml", "android:versionName=\"([^\"]+)\"");
        base = "http://127.0.0.1:" + wsUrl.getPort();
        for (String line : Files.readAllLines(Paths.get("stubs/users.tsv"))) {
            String[] f = line.split("\t", -1);
            if (line.startsWith("#") || f.length < 6) continue;
            User u = new User();
            u.type = f[0]; u.loginId = f[1]; u.password = f[2]; u.mobile = f[3]; u.email = f[4]; u.name = f[5];
            u.lastPasswords.add(u.password);
            users.add(u);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", wsUrl.getPort()), 0);
        server.createContext(wsUrl.getPath(), WebService::method);
        server.createContext("/SMSGateway/send", WebService::sms);
        server.createContext("/portal/", WebService::portal);
        server.start();
        System.out.println("web service on " + wsUrl + ", latest app version " + latestVersion + ", " + users.size() + " users");
    }

    static String find(String file, String regex) throws IOException {
        Matcher m = Pattern.compile(regex).matcher(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
        if (!m.find()) throw new IllegalStateException(regex + " not in " + file);
        return m.group(1);
    }

    static Map<String, String> form(String body) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            fields.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return fields;
    }

    static User user(String type, String loginId) {
        for (User u : users) {
            if (u.type.equals(type) && u.loginId.equalsIgnoreCase(loginId)) return u;
        }
        return null;
    }

    static String result(String key, String value) {
        return "{\"Result\":[{\"" + key + "\":\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}]}";
    }

    static String login(User u) {
        return "{\"Result\":[{\"LoginURL\":\"" + base + "/portal/" + u.loginId + "\",\"Mpin\":\"" + u.mpin + "\"}]}";
    }

    static synchronized String answer(String method, Map<String, String> f) {
        switch (method) {
            case "NM_versionChk":
                return latestVersion.equals(f.get("version")) ? result("SUCC", latestVersion) : result("ERR", "new version " + latestVersion);
            case "NM_Ent_Chk_Login": {
                User u = user(f.get("Type"), f.get("Ent_userId"));
                if (u == null) return result("ERR", "LOGIN FAIL");
                if (!u.password.equals(f.get("Ent_Pass"))) return result("ERR", "PASS FAIL");
                return login(u);
            }
            case "NM_Ent_Chk_otp_Login": {
                User u = user(f.get("Type"), f.get("Ent_userId"));
                return u == null ? result("ERR", "LOGIN FAIL") : login(u);
            }
            case "NM_checkForgotPass": {
                User u = user(f.get("Type"), f.get("userID"));
                if ("CHK".equals(f.get("flag"))) {
                    return u == null ? result("ERR", "We are unable to identify you...") : result("SUCC", u.mobile);
                }
                if (u == null) return result("ERR", "ID INVALID");
                String pass = f.get("New_User_Password");
                if (pass == null || pass.isEmpty() || !pass.equals(f.get("Re_Password"))) return result("ERR", "Bad User Name/Password/Transaction !");
                if (u.lastPasswords.contains(pass)) return result("ERR", "last 3 pass");
                u.password = pass;
                u.lastPasswords.add(0, pass);
                if (u.lastPasswords.size() > 3) u.lastPasswords.remove(3);
                return result("SUCC", u.loginId);
            }
            case "NM_saveMpin": {
                User u = user(f.get("Type"), f.get("userId"));
                if (u == null) return result("ERR", "Mpin not Updated");
                String mpin = f.get("mpin") == null ? "" : f.get("mpin");
                if (!mpin.isEmpty() && !mpin.matches("\\d{4}")) return result("ERR", "4 digit Mpin");
                u.mpin = mpin;
                return result("SUCC", u.loginId);
            }
            case "NM_Ent_Registration": {
                String email = f.get("ent_email"), mobile = f.get("ent_mob");
                if (email == null || !email.matches("[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)+")) return result("ERR", "EMAIL INVALID");
                for (User u : users) {
                    if (u.email.equalsIgnoreCase(email)) return result("ERR", "EMAIL ALREADY");
                    if (!u.mobile.isEmpty() && u.mobile.equals(mobile)) return result("ERR", "MOB ALREADY");
                }
                User u = new User();
                u.type = "ENT";
                u.loginId = "ENT" + (1000 + users.size());
                u.password = newPassword();
                u.lastPasswords.add(u.password);
                u.mobile = mobile == null ? "" : mobile;
                u.email = email;
                u.name = f.get("entFname") + " " + f.get("entLname") + ", " + f.get("EnterpriceName");
                users.add(u);
                System.out.println("MAIL to " + email + ": login id " + u.loginId + ", password " + u.password);
                return result("SUCC", u.loginId);
            }
            default:
                return null;
        }
    }

    // 10 characters with a digit, a small and a capital letter and one of @#$%, as the app's password rule asks
    static String newPassword() {
        String letters = "abcdefghijkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 5; i++) sb.append(letters.charAt(random.nextInt(letters.length())));
        sb.append(letters.charAt(random.nextInt(24))).append(letters.charAt(24 + random.nextInt(24)));
        sb.append(random.nextInt(10)).append("@#$%".charAt(random.nextInt(4))).append(random.nextInt(10));
        return sb.toString();
    }

    static void method(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String method = path.substring(path.lastIndexOf('/') + 1);
        Map<String, String> fields = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String reply = answer(method, fields);
        System.out.println(method + " " + fields.keySet() + " -> " + (reply == null ? "404" : reply.replaceAll("\"Mpin\":\"\\d+\"", "\"Mpin\":\"****\"")));
        send(ex, reply == null ? 404 : 200, reply == null ? "no such method" : reply, "application/json");
    }

    /**
     * Here the message is only printed to this program's console with its mobile number and always
     * answered with 200 "sent", whereas a real SMS gateway delivers the text to the phone.
     */
    static void sms(HttpExchange ex) throws IOException {
        Map<String, String> q = form(ex.getRequestURI().getRawQuery() == null ? "" : ex.getRequestURI().getRawQuery());
        System.out.println("SMS to " + q.get("mobile") + ":\n" + q.get("message"));
        send(ex, 200, "sent", "text/plain");
    }

    static void portal(HttpExchange ex) throws IOException {
        String loginId = ex.getRequestURI().getPath().substring("/portal/".length());
        User u = null;
        synchronized (WebService.class) {
            for (User c : users) if (c.loginId.equals(loginId)) u = c;
        }
        if (u == null) {
            send(ex, 404, "<html><body>Unknown user</body></html>", "text/html");
        } else {
            send(ex, 200, "<html><body><h1>Welcome, " + u.name + "</h1><p>" + u.type + " dashboard of " + u.loginId + "</p></body></html>", "text/html");
        }
    }

    static void send(HttpExchange ex, int status, String body, String type) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
