// Stand-in for the app's signage server, which can't be had here: serves under /api/v3 what the
// app calls (device queue and status, presentations, slides, media, licence, log) from a data
// folder and from what the app sends. Pairing, which the real server's dashboard does, is
// POST /api/v3/admin/pair. The licence part stands in for a licence server and always refuses.
//
// Data folder: one folder per presentation (<id>/presentation.json with its fields,
// <id>/slides.json with its slides, and their media files), media/ with the HTML slides' images,
// licenses.json with each licence's runtime and device limit.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class SignageServer {

    private static class Device {
        int deviceId;
        String pin;
        int presentationId;
        String token;
        final Map<Integer, Long> slidesFetched = new HashMap<>();
    }

    private final HttpServer http;
    private final File data;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private int nextDeviceId = 1;

    /** Each request as "METHOD /path", in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** Each post to /device/log (its message and, when sent, presentationId), in order. */
    public final List<Map<String, String>> logPosts = new CopyOnWriteArrayList<>();

    public SignageServer(int port, File data) throws IOException {
        this.data = data;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        requests.add(ex.getRequestMethod() + " " + path);
        try {
            synchronized (this) {
                route(ex, path);
            }
        } catch (RuntimeException e) {
            send(ex, 500, e.toString());
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex, String path) throws IOException {
        if (path.startsWith("/media/")) {
            sendFile(ex, new File(data, path.substring(1)), 404);
            return;
        }
        if (!path.startsWith("/api/v3/")) {
            send(ex, 404, "not found");
            return;
        }
        String[] p = path.substring("/api/v3/".length()).split("/");
        boolean post = ex.getRequestMethod().equals("POST");
        String route = p[0] + (p.length > 1 ? "/" + p[1] : "");
        if (p.length == 1 && p[0].equals("hello")) {
            send(ex, 200, "{}");
        } else if (post && route.equals("device/queue")) {
            queue(ex, form(ex));
        } else if (route.equals("device/status")) {
            status(ex);
        } else if (post && route.equals("device/log")) {
            Map<String, String> form = form(ex);
            logPosts.add(form);
            System.out.println("[stand-in] device log" + (form.containsKey("presentationId") ? " (presentation " + form.get("presentationId") + ")" : "") + ": " + form.get("message"));
            send(ex, 200, "{\"success\":true}");
        } else if (post && route.equals("admin/pair")) {
            pair(ex, form(ex));
        } else if (p.length == 4 && route.equals("user/license")) {
            license(ex, p[2]);
        } else if (p[0].equals("presentations") || p[0].equals("presentation")) {
            Device device = deviceByToken(ex.getRequestHeaders().getFirst("DeviceToken"));
            if (p.length == 4 && p[2].equals("slide")) {
                slideMedia(ex, p[1], p[3]);
            } else if (device == null) {
                send(ex, 401, "{\"success\":false}");
            } else if (p.length == 1 && p[0].equals("presentations")) {
                JsonArray list = new JsonArray();
                for (File folder : presentationFolders()) {
                    list.add(readJson(new File(folder, "presentation.json")));
                }
                JsonObject answer = new JsonObject();
                answer.add("data", list);
                send(ex, 200, answer.toString());
            } else if (p.length == 2 && p[0].equals("presentation")) {
                presentation(ex, device, p[1]);
            } else if (p.length == 3 && p[2].equals("slides")) {
                slides(ex, device, p[1]);
            } else {
                send(ex, 404, "not found");
            }
        } else {
            send(ex, 404, "not found");
        }
    }

    private void queue(HttpExchange ex, Map<String, String> form) throws IOException {
        String instanceId = form.get("InstanceID");
        if (instanceId == null || instanceId.isEmpty()) {
            send(ex, 400, "{\"success\":false}");
            return;
        }
        Device device = new Device();
        device.deviceId = nextDeviceId++;
        do {
            device.pin = String.format("%06d", random.nextInt(1000000));
        } while (deviceByPin(device.pin) != null);
        devices.put(instanceId, device);
        System.out.println("[stand-in] device " + device.deviceId + " queued, PIN " + device.pin);
        JsonObject answer = new JsonObject();
        answer.addProperty("success", true);
        answer.addProperty("device_id", device.deviceId);
        answer.addProperty("connection_pin", device.pin);
        send(ex, 200, answer.toString());
    }

    private void status(HttpExchange ex) throws IOException {
        Device device = devices.get(String.valueOf(ex.getRequestHeaders().getFirst("InstanceID")));
        JsonObject answer = new JsonObject();
        if (device != null && device.token != null) {
            answer.addProperty("presentationId", device.presentationId);
            answer.addProperty("deviceToken", device.token);
        }
        send(ex, 200, answer.toString());
    }

    private void pair(HttpExchange ex, Map<String, String> form) throws IOException {
        Device device = deviceByPin(form.get("pin"));
        String presentationId = form.get("presentation_id");
        if (device == null || presentationId == null || !new File(data, presentationId + "/presentation.json").isFile()) {
            send(ex, 404, "{\"success\":false}");
            return;
        }
        device.presentationId = Integer.parseInt(presentationId);
        device.token = UUID.randomUUID().toString().replace("-", "");
        System.out.println("[stand-in] device " + device.deviceId + " paired with presentation " + presentationId);
        send(ex, 200, "{\"success\":true}");
    }

    private void presentation(HttpExchange ex, Device device, String id) throws IOException {
        File folder = new File(data, id);
        if (!new File(folder, "presentation.json").isFile()) {
            send(ex, 404, "{\"success\":false}");
            return;
        }
        JsonObject fields = readJson(new File(folder, "presentation.json")).getAsJsonObject();
        Long fetched = device.slidesFetched.get(Integer.parseInt(id));
        fields.addProperty("is_tainted", fetched != null && newestChange(folder) > fetched ? 1 : 0);
        JsonObject answer = new JsonObject();
        answer.addProperty("success", true);
        answer.add("data", fields);
        send(ex, 200, answer.toString());
    }

    private void slides(HttpExchange ex, Device device, String id) throws IOException {
        File folder = new File(data, id);
        File slidesFile = new File(folder, "slides.json");
        if (!slidesFile.isFile()) {
            send(ex, 404, "{\"success\":false}");
            return;
        }
        device.slidesFetched.put(Integer.parseInt(id), System.currentTimeMillis());
        JsonArray slides = readJson(slidesFile).getAsJsonArray();
        for (JsonElement element : slides) {
            JsonObject slide = element.getAsJsonObject();
            slide.addProperty("presentation_id", Integer.parseInt(id));
            File media = mediaFile(folder, slide);
            if (media != null && media.isFile()) {
                slide.addProperty("content_size", media.length());
                slide.addProperty("checksum", md5(media));
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("data", slides);
        send(ex, 200, answer.toString());
    }

    /** 404 for an unknown slide and for a media file that the folder lacks. */
    private void slideMedia(HttpExchange ex, String id, String slideId) throws IOException {
        File folder = new File(data, id);
        File slidesFile = new File(folder, "slides.json");
        if (slidesFile.isFile()) {
            for (JsonElement element : readJson(slidesFile).getAsJsonArray()) {
                JsonObject slide = element.getAsJsonObject();
                File media = mediaFile(folder, slide);
                if (slide.get("slide_id").getAsString().equals(slideId) && media != null) {
                    sendFile(ex, media, 404);
                    return;
                }
            }
        }
        send(ex, 404, "not found");
    }

    private void license(HttpExchange ex, String licenseId) throws IOException {
        JsonElement licenses = readJson(new File(data, "licenses.json"));
        JsonElement license = licenses.getAsJsonObject().get(licenseId);
        if (license == null) {
            send(ex, 404, "{\"success\":false}");
            return;
        }
        int paired = 0;
        for (Device device : devices.values()) {
            if (device.token != null) paired++;
        }
        JsonObject answer = license.getAsJsonObject().deepCopy();
        answer.addProperty("license_active", 0);
        answer.addProperty("num_devices", paired);
        send(ex, 200, answer.toString());
    }

    private Device deviceByToken(String token) {
        for (Device device : devices.values()) {
            if (device.token != null && device.token.equals(token)) return device;
        }
        return null;
    }

    private Device deviceByPin(String pin) {
        for (Device device : devices.values()) {
            if (device.token == null && device.pin.equals(pin)) return device;
        }
        return null;
    }

    private List<File> presentationFolders() {
        List<File> folders = new ArrayList<>();
        File[] files = data.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File folder : files) {
                if (new File(folder, "presentation.json").isFile()) folders.add(folder);
            }
        }
        return folders;
    }

    private static long newestChange(File folder) {
        long newest = 0;
        for (File file : folder.listFiles()) {
            newest = Math.max(newest, file.lastModified());
        }
        return newest;
    }

    private static File mediaFile(File folder, JsonObject slide) {
        JsonElement name = slide.get("content_name");
        if (name == null || name.isJsonNull() || name.getAsString().contains("..")) return null;
        return new File(folder, name.getAsString());
    }

    private static JsonElement readJson(File file) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    private static String md5(File file) throws IOException {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> form = new HashMap<>();
        try (InputStream in = ex.getRequestBody()) {
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            for (String pair : body.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return form;
    }

    private static void sendFile(HttpExchange ex, File file, int missingStatus) throws IOException {
        if (file.getPath().contains("..") || !file.isFile()) {
            send(ex, missingStatus, "missing file");
            return;
        }
        ex.sendResponseHeaders(200, file.length());
        try (OutputStream out = ex.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", body.startsWith("{") ? "application/json; charset=utf-8" : "text/plain; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
