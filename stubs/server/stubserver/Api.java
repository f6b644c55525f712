package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubserver.StubServer.Fail;
import stubserver.StubServer.Reply;
import stubserver.StubServer.Request;

/**
 * The stand-in API's endpoints and state (see StubServer): accounts with passwords, tokens with an
 * expiry, profiles, user-course rows, wallets computed from the Point rows, and section zips built
 * from the media files the section names. Seeded from stubs/data (accounts.json, course*.json,
 * media/ served under /data/); everything stored later lives in memory until stop.
 */
final class Api {
    static final String MEDIA_HOST = "https://i.media-host.example";
    private static final long TOKEN_LIFE = 30L * 24 * 3600 * 1000;
    private static final Pattern MEDIA_REF = Pattern.compile("/data/[^\"'\\\\\\s<>)]+");
    private static final String[] ROW_TYPES = {"Point", "Progress", "Certificate", "Favourite"};

    private final File media;
    private final Map<Integer, JsonObject> courses = new TreeMap<>();
    private final List<JsonObject> accounts = new ArrayList<>();
    private final Map<String, Integer> providerLogins = new HashMap<>();
    private final Map<String, long[]> tokens = new HashMap<>(); // token -> {user id, expiry ms}
    private final List<int[]> rows = new ArrayList<>(); // {user, course, type index, key, value}
    private final Map<String, byte[]> uploads = new HashMap<>();
    private final Map<Integer, Object[]> zips = new HashMap<>(); // section -> {signature, bytes, date}

    Api(String dir) throws IOException {
        File data = new File(dir);
        media = new File(data, "media").getCanonicalFile();
        for (JsonElement a : read(new File(data, "accounts.json")).getAsJsonArray()) accounts.add(a.getAsJsonObject());
        File[] files = data.listFiles((d, name) -> name.matches("course\\d+\\.json"));
        for (File f : files) {
            JsonObject course = read(f).getAsJsonObject();
            int id = course.get("Id").getAsInt();
            for (JsonElement s : course.getAsJsonArray("Sections")) {
                s.getAsJsonObject().addProperty("CourseId", id);
                for (JsonElement l : s.getAsJsonObject().getAsJsonArray("Lectures")) {
                    l.getAsJsonObject().addProperty("CourseId", id);
                    l.getAsJsonObject().addProperty("Key", s.getAsJsonObject().get("Id").getAsString());
                    for (JsonElement i : l.getAsJsonObject().getAsJsonArray("Items")) {
                        i.getAsJsonObject().addProperty("CourseId", id);
                        i.getAsJsonObject().addProperty("Key", l.getAsJsonObject().get("Id").getAsInt());
                    }
                }
            }
            for (JsonElement v : course.getAsJsonArray("Videos")) v.getAsJsonObject().addProperty("CourseId", id);
            courses.put(id, course);
        }
    }

    synchronized Reply answer(Request r) throws IOException {
        switch (r.path.toLowerCase(Locale.ROOT)) {
            case "/v1/account/login":
                return Reply.json(session(login(need(r, "POST"))));
            case "/v1/account/oauth/login":
                return Reply.json(session(oauth(need(r, "POST"))));
            case "/v1/account/register":
                return Reply.json(session(register(need(r, "POST"))));
            case "/v1/account/profile":
                return Reply.json("POST".equals(r.method) ? updateProfile(user(r), r) : profile(user(need(r, "GET"))));
            case "/account/postavatar":
                return Reply.json(avatar(need(r, "POST")));
            case "/v1/courses/sections":
                return Reply.json(sections(need(r, "GET")));
            case "/v1/courses/usercourses":
                return Reply.json(userCourses(user(need(r, "GET")), course(r.get("courseId")), r.get("type")));
            case "/v1/courses/usercourse":
                return Reply.json(saveRow(user(need(r, "POST")), r));
            case "/v1/courses/wallets":
                return Reply.json(wallets(need(r, "GET")));
            case "/hoc/offline/getofflinemedia":
                return new Reply(200, "application/zip", (byte[]) zip(need(r, "POST"))[1], true);
            case "/hoc/offline/getofflinemediainfo":
                return Reply.json(obj("Status", 1, "Message", "OK", "Date", "/Date(" + zip(need(r, "POST"))[2] + ")/"));
            case "/hoc/course/certificate":
                return certificate(need(r, "GET"));
            default:
                if (r.path.startsWith("/data/")) return media(need(r, "GET").path);
                throw new Fail(404, "NotFound", "Không tìm thấy " + r.path);
        }
    }

    // --- accounts, tokens and profiles

    private JsonObject login(Request r) {
        JsonObject acc = find("UserName", r.get("UserName") == null ? "" : r.get("UserName").trim());
        if (acc == null || !acc.has("Password") || !acc.get("Password").getAsString().equals(r.get("Password"))) {
            throw new Fail(400, "InvalidLogin", "Tên đăng nhập hoặc mật khẩu không đúng.");
        }
        return acc;
    }

    /** A provider token stands for one provider account: its first use creates a local account. */
    private JsonObject oauth(Request r) {
        String provider = r.get("ProviderName"), token = r.get("AccessToken");
        if (!"Google".equals(provider) && !"Facebook".equals(provider)) {
            throw new Fail(400, "InvalidProvider", "Không hỗ trợ đăng nhập qua " + provider + ".");
        }
        if (token == null || token.isEmpty()) throw new Fail(400, "InvalidProviderToken", "Đăng nhập " + provider + " không thành công.");
        Integer id = providerLogins.get(provider + ":" + token);
        if (id != null) return account(id);
        JsonObject acc = newAccount(provider.toLowerCase(Locale.ROOT) + (accounts.size() + 1));
        providerLogins.put(provider + ":" + token, acc.get("Id").getAsInt());
        return acc;
    }

    private JsonObject register(Request r) {
        String name = r.get("UserName") == null ? "" : r.get("UserName").trim(), password = r.get("Password");
        if (name.isEmpty()) throw new Fail(400, "InvalidUserName", "Vui lòng nhập tên đăng nhập.");
        if (find("UserName", name) != null) throw new Fail(400, "UserNameTaken", "Tên đăng nhập đã được sử dụng.");
        if (password == null || password.length() < 6) throw new Fail(400, "WeakPassword", "Mật khẩu cần ít nhất 6 ký tự.");
        JsonObject acc = newAccount(name);
        acc.addProperty("Password", password);
        for (String field : new String[]{"Name", "Email", "Mobile"}) {
            if (r.get(field) != null) acc.addProperty(field, r.get(field).trim());
        }
        return acc;
    }

    private JsonObject newAccount(String userName) {
        int id = 0;
        for (JsonObject a : accounts) id = Math.max(id, a.get("Id").getAsInt());
        JsonObject acc = obj("Id", id + 1, "UserName", userName, "Name", "", "Email", "", "EmailVerified", false,
                "Mobile", "", "MobileVerified", false, "Location", "", "Gender", -1, "Birthday", "", "Avatar", "");
        accounts.add(acc);
        return acc;
    }

    private JsonObject session(JsonObject acc) {
        String token = UUID.randomUUID().toString().replace("-", "");
        long expires = now() + TOKEN_LIFE;
        tokens.put(token, new long[]{acc.get("Id").getAsInt(), expires});
        return obj("Title", "Bearer", "Message", token, "UserId", acc.get("Id").getAsInt(),
                "Expires", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date(expires)));
    }

    /** The account of the request's token ("token" or "tokenId"), or null when it has none valid. */
    private JsonObject userOrNull(Request r) {
        String token = r.get("token") != null ? r.get("token") : r.get("tokenId");
        long[] s = token == null ? null : tokens.get(token);
        return s == null || s[1] < now() ? null : account((int) s[0]);
    }

    private JsonObject user(Request r) {
        JsonObject acc = userOrNull(r);
        if (acc != null) return acc;
        String token = r.get("token") != null ? r.get("token") : r.get("tokenId");
        if (token != null && tokens.containsKey(token)) {
            throw new Fail(401, "TokenExpired", "Phiên đăng nhập đã hết hạn, vui lòng đăng nhập lại.");
        }
        throw new Fail(401, "InvalidToken", "Vui lòng đăng nhập để tiếp tục.");
    }

    private JsonObject profile(JsonObject acc) {
        JsonObject p = acc.deepCopy();
        p.remove("Password");
        p.addProperty("Avatar", avatarUrl(acc));
        p.addProperty("CourseId", courses.keySet().iterator().next());
        return p;
    }

    private JsonObject updateProfile(JsonObject acc, Request r) {
        JsonObject in;
        try {
            in = new JsonParser().parse(new String(r.body, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new Fail(400, "InvalidBody", "Dữ liệu gửi lên không hợp lệ.");
        }
        for (String field : new String[]{"Name", "Location"}) {
            if (in.has(field)) acc.addProperty(field, in.get(field).getAsString().trim());
        }
        for (String field : new String[]{"Email", "Mobile"}) {
            String value = in.has(field) ? in.get(field).getAsString().trim() : null;
            if (value != null && !value.equals(str(acc, field))) {
                acc.addProperty(field, value);
                acc.addProperty(field + "Verified", false); // a changed address is not verified
            }
        }
        if (in.has("Gender")) {
            int gender = num(in.get("Gender").getAsString(), "Gender");
            if (gender < -1 || gender > 1) throw new Fail(400, "InvalidGender", "Giới tính không hợp lệ.");
            acc.addProperty("Gender", gender);
        }
        if (in.has("Birthday")) {
            String[] ymd = in.get("Birthday").getAsString().split("T")[0].split("-");
            if (ymd.length != 3) throw new Fail(400, "InvalidBirthday", "Ngày sinh không hợp lệ.");
            acc.addProperty("Birthday", String.format(Locale.US, "%04d-%02d-%02dT00:00:00",
                    num(ymd[0], "Birthday"), num(ymd[1], "Birthday"), num(ymd[2], "Birthday")));
        }
        return profile(acc);
    }

    /** Answers {"Status","Message","Url"}; a refused upload is Status 0 with its message. */
    private JsonObject avatar(Request r) {
        JsonObject acc = userOrNull(r);
        if (acc == null) return obj("Status", 0, "Message", "Phiên đăng nhập đã hết hạn, vui lòng đăng nhập lại.");
        byte[] image;
        try {
            image = Base64.getMimeDecoder().decode(r.get("base64") == null ? "" : r.get("base64"));
        } catch (IllegalArgumentException e) {
            image = new byte[0];
        }
        boolean png = image.length > 8 && image[0] == (byte) 0x89 && image[1] == 'P' && image[2] == 'N' && image[3] == 'G';
        boolean jpeg = image.length > 3 && image[0] == (byte) 0xFF && image[1] == (byte) 0xD8;
        if (!png && !jpeg) return obj("Status", 0, "Message", "Ảnh không hợp lệ.");
        String path = "/data/avatars/u" + acc.get("Id").getAsInt() + "-" + (uploads.size() + 1) + (png ? ".png" : ".jpg");
        uploads.put(path, image);
        acc.addProperty("Avatar", path);
        return obj("Status", 1, "Message", "Đã cập nhật ảnh đại diện.", "Url", path);
    }

    // --- course content and the user's rows

    private JsonArray sections(Request r) {
        JsonObject course = course(r.get("courseId"));
        if ("Video".equalsIgnoreCase(r.get("type"))) return (JsonArray) wire(course.getAsJsonArray("Videos"));
        JsonObject acc = userOrNull(r);
        JsonArray out = new JsonArray();
        for (JsonElement s : course.getAsJsonArray("Sections")) {
            JsonObject section = (JsonObject) wire(s);
            JsonArray lectures = section.getAsJsonArray("Lectures");
            int done = 0;
            for (JsonElement l : lectures) {
                if (acc != null && value(acc, course, "Point", l.getAsJsonObject().get("Id").getAsInt()) > 0) done++;
            }
            section.addProperty("TotalCount", lectures.size());
            section.addProperty("DoneCount", done);
            out.add(section);
        }
        return out;
    }

    private JsonObject userCourses(JsonObject acc, JsonObject course, String type) {
        int user = acc.get("Id").getAsInt(), id = course.get("Id").getAsInt();
        JsonArray list = new JsonArray();
        for (int[] row : rows) {
            if (row[0] == user && row[1] == id && (type == null || type.isEmpty() || ROW_TYPES[row[2]].equalsIgnoreCase(type))) {
                list.add(obj("Type", ROW_TYPES[row[2]], "Key", row[3], "Value", row[4]));
            }
        }
        return obj("User", obj("Id", user, "UserName", str(acc, "UserName"), "CourseId", id),
                "Wallets", walletsOf(acc, course), "UserCourses", list,
                "Course", obj("Id", id, "Name", str(course, "Name"), "Enabled", true));
    }

    /** Stores one row, replacing the user's earlier row of the same course, type and key. */
    private JsonObject saveRow(JsonObject acc, Request r) {
        int course = course(r.get("courseId")).get("Id").getAsInt(), type = -1;
        for (int i = 0; i < ROW_TYPES.length; i++) if (ROW_TYPES[i].equalsIgnoreCase(r.get("type"))) type = i;
        if (type < 0) throw new Fail(400, "InvalidType", "Loại dữ liệu không hợp lệ: " + r.get("type"));
        int[] row = {acc.get("Id").getAsInt(), course, type, num(r.get("key"), "key"), num(r.get("value"), "value")};
        rows.removeIf(o -> o[0] == row[0] && o[1] == row[1] && o[2] == row[2] && o[3] == row[3]);
        rows.add(row);
        return obj("Type", ROW_TYPES[type], "Key", row[3], "Value", row[4], "CourseId", course, "UserId", row[0]);
    }

    private int value(JsonObject acc, JsonObject course, String type, int key) {
        for (int[] row : rows) {
            if (row[0] == acc.get("Id").getAsInt() && row[1] == course.get("Id").getAsInt() && ROW_TYPES[row[2]].equals(type) && row[3] == key) return row[4];
        }
        return 0;
    }

    /** The score board (courseId, type, sort: the top 10) or one user's wallets (userId, courseType). */
    private JsonArray wallets(Request r) {
        JsonArray out = new JsonArray();
        if (r.get("userId") != null) {
            JsonObject acc = account(num(r.get("userId"), "userId"));
            String kind = r.get("courseType");
            for (JsonObject course : courses.values()) {
                if (acc != null && (kind == null || kind.equalsIgnoreCase(str(course, "CourseType")))) out.addAll(walletsOf(acc, course));
            }
            return out;
        }
        JsonObject course = course(r.get("courseId"));
        String type = r.get("type"), sort = r.get("sort");
        List<JsonObject> all = new ArrayList<>();
        for (JsonObject acc : accounts) {
            for (JsonElement w : walletsOf(acc, course)) {
                if (type == null || type.isEmpty() || type.equalsIgnoreCase(str(w.getAsJsonObject(), "Type"))) all.add(w.getAsJsonObject());
            }
        }
        if (sort != null && !sort.isEmpty()) {
            if (!all.isEmpty() && !(all.get(0).get(sort) instanceof JsonPrimitive)) throw new Fail(400, "InvalidSort", "Không sắp xếp được theo " + sort + ".");
            all.sort((a, b) -> Double.compare(b.get(sort).getAsDouble(), a.get(sort).getAsDouble()));
        }
        for (int i = 0; i < all.size() && i < 10; i++) out.add(all.get(i));
        return out;
    }

    /** A Point wallet holding the sum of the user's Point rows, and one Certificate wallet per row. */
    private JsonArray walletsOf(JsonObject acc, JsonObject course) {
        int user = acc.get("Id").getAsInt(), id = course.get("Id").getAsInt(), balance = 0;
        boolean earned = false;
        JsonArray certificates = new JsonArray();
        for (int[] row : rows) {
            if (row[0] != user || row[1] != id) continue;
            if (ROW_TYPES[row[2]].equals("Point")) {
                balance += row[4];
                earned = true;
            } else if (ROW_TYPES[row[2]].equals("Certificate")) {
                JsonObject section = sectionOf(course, row[3]);
                if (section != null) certificates.add(wallet(acc, id, "Certificate", 0, section.get("Id").getAsInt(), "Chứng nhận: " + str(section, "Name"), row[4]));
            }
        }
        JsonArray out = new JsonArray();
        if (earned) out.add(wallet(acc, id, "Point", balance, balance, str(course, "Name"), 0));
        out.addAll(certificates);
        return out;
    }

    private JsonObject wallet(JsonObject acc, int course, String type, int balance, int value, String name, int item) {
        String display = str(acc, "Name").isEmpty() ? str(acc, "UserName") : str(acc, "Name");
        return obj("Id", course, "UserId", acc.get("Id").getAsInt(), "CourseId", course, "Type", type, "Balance", balance,
                "Value", value, "Name", name, "ItemId", item, "Status", 1, "UserName", display, "Avatar", avatarUrl(acc));
    }

    private Reply certificate(Request r) {
        JsonObject acc = account(num(r.get("userId"), "userId"));
        int sectionId = num(r.get("sectionId"), "sectionId");
        for (JsonObject course : courses.values()) {
            for (int[] row : rows) {
                JsonObject section = sectionOf(course, row[3]);
                if (acc != null && row[0] == acc.get("Id").getAsInt() && row[1] == course.get("Id").getAsInt()
                        && ROW_TYPES[row[2]].equals("Certificate") && section != null && section.get("Id").getAsInt() == sectionId) {
                    String name = str(acc, "Name").isEmpty() ? str(acc, "UserName") : str(acc, "Name");
                    String html = "<html><head><meta charset=\"utf-8\"><title>Chứng nhận</title></head><body><h1>Chứng nhận</h1><p>"
                            + esc(name) + " đã hoàn thành " + esc(str(section, "Name")) + " - " + esc(str(course, "Name")) + ".</p></body></html>";
                    return new Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8), true);
                }
            }
        }
        throw new Fail(404, "CertificateNotFound", "Không tìm thấy chứng nhận.");
    }

    // --- offline zips and media

    /** {signature, zip bytes, build time}: rebuilt when the section's media files change. */
    private Object[] zip(Request r) throws IOException {
        JsonObject course = course(r.get("courseId"));
        int sectionId = num(r.get("sectionId"), "sectionId");
        JsonObject section = null;
        for (JsonElement s : course.getAsJsonArray("Sections")) {
            if (s.getAsJsonObject().get("Id").getAsInt() == sectionId) section = s.getAsJsonObject();
        }
        if (section == null) throw new Fail(404, "SectionNotFound", "Không tìm thấy chương " + sectionId + ".");
        TreeSet<String> refs = new TreeSet<>();
        for (Matcher m = MEDIA_REF.matcher(section.toString()); m.find(); ) {
            if (file(m.group()) != null) refs.add(m.group());
        }
        StringBuilder signature = new StringBuilder();
        for (String ref : refs) signature.append(ref).append('@').append(file(ref).lastModified()).append(';');
        Object[] built = zips.get(sectionId);
        if (built == null || !built[0].equals(signature.toString())) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream out = new ZipOutputStream(bytes)) {
                for (String ref : refs) {
                    out.putNextEntry(new ZipEntry(ref.substring(1)));
                    out.write(Files.readAllBytes(file(ref).toPath()));
                    out.closeEntry();
                }
            }
            built = new Object[]{signature.toString(), bytes.toByteArray(), now()};
            zips.put(sectionId, built);
        }
        return built;
    }

    private Reply media(String path) throws IOException {
        byte[] bytes = uploads.get(path);
        File f = file(path);
        if (bytes == null && f == null) throw new Fail(404, "NotFound", "Không tìm thấy " + path);
        String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        String type = ext.equals("png") ? "image/png" : ext.equals("jpg") ? "image/jpeg" : ext.equals("wav") ? "audio/wav"
                : ext.equals("mp4") ? "video/mp4" : "application/octet-stream";
        return new Reply(200, type, bytes != null ? bytes : Files.readAllBytes(f.toPath()), false);
    }

    /** The media file a "/data/..." path names, or null when there is none inside media/. */
    private File file(String path) throws IOException {
        File f = new File(media, path.substring("/data/".length())).getCanonicalFile();
        return f.isFile() && f.getPath().startsWith(media.getPath() + File.separator) ? f : null;
    }

    // --- helpers

    private static Request need(Request r, String method) {
        if (!method.equals(r.method)) throw new Fail(405, "MethodNotAllowed", r.method + " không được hỗ trợ tại " + r.path);
        return r;
    }

    private JsonObject course(String id) {
        JsonObject course = courses.get(num(id, "courseId"));
        if (course == null) throw new Fail(404, "CourseNotFound", "Không tìm thấy khóa học " + id + ".");
        return course;
    }

    private static JsonObject sectionOf(JsonObject course, int lectureId) {
        for (JsonElement s : course.getAsJsonArray("Sections")) {
            for (JsonElement l : s.getAsJsonObject().getAsJsonArray("Lectures")) {
                if (l.getAsJsonObject().get("Id").getAsInt() == lectureId) return s.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonObject account(int id) {
        for (JsonObject a : accounts) if (a.get("Id").getAsInt() == id) return a;
        return null;
    }

    private JsonObject find(String field, String value) {
        for (JsonObject a : accounts) if (str(a, field).equalsIgnoreCase(value)) return a;
        return null;
    }

    private static String avatarUrl(JsonObject acc) {
        String path = str(acc, "Avatar");
        return path.startsWith("/") ? MEDIA_HOST + path : path;
    }

    /** A copy in the app's wire form: object fields of a record travel as JSON text. */
    private static JsonElement wire(JsonElement e) {
        if (e.isJsonArray()) {
            JsonArray a = new JsonArray();
            for (JsonElement x : e.getAsJsonArray()) a.add(wire(x));
            return a;
        }
        if (!e.isJsonObject()) return e;
        JsonObject o = new JsonObject();
        for (Map.Entry<String, JsonElement> f : e.getAsJsonObject().entrySet()) {
            o.add(f.getKey(), f.getValue().isJsonObject() ? new JsonPrimitive(f.getValue().toString()) : wire(f.getValue()));
        }
        return o;
    }

    private static int num(String value, String name) {
        try {
            return Integer.parseInt(value.trim());
        } catch (RuntimeException e) {
            throw new Fail(400, "InvalidParameter", "Tham số không hợp lệ: " + name + ".");
        }
    }

    private static String str(JsonObject o, String field) {
        return o.has(field) && !o.get(field).isJsonNull() ? o.get(field).getAsString() : "";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** Real time, also inside Robolectric's sandbox, which fakes System.currentTimeMillis(). */
    private static long now() {
        return Instant.now().toEpochMilli();
    }

    static JsonObject obj(Object... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            Object v = pairs[i + 1];
            String k = (String) pairs[i];
            if (v instanceof JsonElement) o.add(k, (JsonElement) v);
            else if (v instanceof Number) o.addProperty(k, (Number) v);
            else if (v instanceof Boolean) o.addProperty(k, (Boolean) v);
            else if (v == null) o.add(k, JsonNull.INSTANCE);
            else o.addProperty(k, v.toString());
        }
        return o;
    }

    private static JsonElement read(File f) throws IOException {
        try (InputStreamReader in = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8)) {
            return new JsonParser().parse(in);
        }
    }
}
