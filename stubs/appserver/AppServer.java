// Stand-in for the app server (app_server_android.php): HTTP on 127.0.0.1 answering the messenger's rtype
// requests, the Ably history folded from the Ably stand-in's channel, uploads kept in a temp folder.
package appserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.ably.lib.realtime.AblyRealtime;
import io.ably.lib.types.ClientOptions;
import io.ably.lib.types.Message;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class AppServer {
    // One multipart part (split off at the boundary): name, optional filename, content.
    private static final Pattern PART = Pattern.compile(
            "\\bname=\"([^\"]*)\"(?:; filename=\"([^\"]*)\")?.*?\r\n\r\n(.*)\r\n", Pattern.DOTALL);
    private final List<Map<String, String>> notifications = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private AblyRealtime ably;
    private File mediaDir;

    public static AppServer start() {
        AppServer app = new AppServer();
        try {
            app.ably = new AblyRealtime(new ClientOptions());
            app.mediaDir = Files.createTempDirectory("appserver-media").toFile();
            app.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        app.server.createContext("/app_server_android.php", app::api);
        app.server.createContext("/media/", app::media);
        app.server.start();
        return app;
    }

    public String url() {
        return base() + "/app_server_android.php";
    }

    public List<Map<String, String>> notifications() {
        return new ArrayList<>(notifications);
    }

    public void stop() {
        server.stop(0);
        ably.close();
    }

    private String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void api(HttpExchange exchange) throws IOException {
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        // Latin-1 maps bytes to chars one to one, so an uploaded file's bytes survive as a string.
        Scanner in = new Scanner(exchange.getRequestBody(), "ISO-8859-1").useDelimiter("\\A");
        String body = in.hasNext() ? in.next() : "";
        Map<String, String> form = new LinkedHashMap<>();
        String fileName = "";
        if (type.startsWith("multipart/form-data")) {
            String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
            for (String part : body.split(Pattern.quote(boundary))) {
                Matcher m = PART.matcher(part);
                if (m.find()) {
                    form.put(m.group(1), m.group(2) != null ? m.group(3) : new String(m.group(3).getBytes(ISO_8859_1), UTF_8));
                    fileName = m.group(2) != null ? m.group(2) : fileName;
                }
            }
        } else {
            for (String pair : body.split("&")) {
                String[] kv = pair.split("=", 2);
                form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv.length > 1 ? kv[1] : "", "UTF-8"));
            }
        }

        JsonObject answer = new JsonObject();
        String rtype = String.valueOf(form.get("rtype"));
        String upload = form.get("ptd_im_upload_file");
        if (rtype.equals("messengerAblyLoadMessageHistory")) {
            answer.add("messages", history(form.get("channel_id")));
        } else if (rtype.equals("uploadAblyMessengerMedia") && upload != null) {
            String name = UUID.randomUUID() + (fileName.contains(".") ? fileName.substring(fileName.lastIndexOf('.')) : "");
            Files.write(new File(mediaDir, name).toPath(), upload.getBytes(ISO_8859_1));
            answer.addProperty("media_url", base() + "/media/" + name);
        } else if (rtype.equals("messengerSendAppNotification")) {
            notifications.add(form);
            answer.addProperty("result", "ok");
        } else {
            answer.addProperty("error", "bad request");
        }
        send(exchange, answer.has("error") ? 400 : 200, "application/json", answer.toString().getBytes(UTF_8));
    }

    // The channel's inserts in order, each with its later "update" fields and "add_seen" ids applied.
    private JsonArray history(String channelId) {
        Map<String, JsonObject> inserts = new LinkedHashMap<>();
        Message[] items;
        try {
            items = ably.channels.get(channelId).history(null).items();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        for (Message message : items) {
            try {
                JsonObject data = new JsonParser().parse(String.valueOf(message.data)).getAsJsonObject();
                String action = data.get("action").getAsString();
                JsonObject insert = inserts.get(data.get("key").getAsString());
                if (action.equals("insert")) {
                    inserts.put(data.get("key").getAsString(), data);
                } else if (action.equals("update")) {
                    for (Map.Entry<String, JsonElement> field : data.entrySet()) {
                        if (!field.getKey().equals("action") && !field.getKey().equals("key")) {
                            insert.add(field.getKey(), field.getValue());
                        }
                    }
                } else if (action.equals("add_seen") && !insert.getAsJsonArray("seenBy").contains(data.get("seenBy"))) {
                    insert.getAsJsonArray("seenBy").add(data.get("seenBy"));
                }
            } catch (RuntimeException e) {
                // Not a messenger message, or a change to an unknown key: skipped.
            }
        }
        JsonArray messages = new JsonArray();
        for (JsonObject insert : inserts.values()) {
            messages.add(insert.toString());
        }
        return messages;
    }

    private void media(HttpExchange exchange) throws IOException {
        File file = new File(mediaDir, exchange.getRequestURI().getPath().substring(7));
        if (!mediaDir.equals(file.getParentFile()) || !file.isFile()) {
            send(exchange, 404, "text/plain", "not found".getBytes(UTF_8));
            return;
        }
        String type = URLConnection.guessContentTypeFromName(file.getName());
        send(exchange, 200, type != null ? type : "application/octet-stream", Files.readAllBytes(file.toPath()));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
