/*
 * Stand-in for the app's web service (www.climate-myths.example) and image host
 * (www.climate-rebuttals.example), which can't be had here. It serves, from its own data in
 * stubs/data, the XML feeds the sync reads, records the reports it is sent and ranks the most used
 * arguments with them, and serves the image files. The JVM reaches it through stubs/hosts.
 */
package webservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class WebServiceStub {

    private static final File DATA = new File(System.getProperty("stub.data", "stubs/data"));
    private static final Pattern ARGUMENT_PATH = Pattern.compile("/arguments/(\\d+)\\.xml");
    private static final Pattern IMAGE_PATH = Pattern.compile("/(images|pics|graphics)/((?:\\w[\\w.-]*/)?\\w[\\w.-]*)");

    private final Properties data = new Properties();
    /** Argument id to the number of reports received for it. */
    private final Map<Long, Integer> reports = new HashMap<Long, Integer>();
    private final HttpServer server;

    public WebServiceStub(int port) throws IOException {
        try (InputStreamReader in = new InputStreamReader(new FileInputStream(new File(DATA, "site.properties")),
                StandardCharsets.UTF_8)) {
            data.load(in);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The number of reports received for an argument. */
    public synchronized int reportsFor(long argumentId) {
        return reports.getOrDefault(argumentId, 0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Matcher argument = ARGUMENT_PATH.matcher(path);
        Matcher image = IMAGE_PATH.matcher(path);
        try {
            if (path.equals("/argument-categories.xml")) {
                StringBuilder xml = new StringBuilder("<argument-categories>");
                for (long id : ids("category")) {
                    appendCategory(xml, get("category", id, "heading"), get("category", id, "arguments").split(","));
                }
                send(exchange, 200, xml.append("</argument-categories>").toString(), "text/xml");
            } else if (path.equals("/arguments.xml")) {
                StringBuilder xml = new StringBuilder("<arguments>");
                for (long id : ids("argument")) {
                    xml.append("<argument><argument-id>").append(id).append("</argument-id><changed-at>")
                            .append(get("argument", id, "changed-at")).append("</changed-at></argument>");
                }
                send(exchange, 200, xml.append("</arguments>").toString(), "text/xml");
            } else if (argument.matches() && ids("argument").contains(Long.parseLong(argument.group(1)))) {
                long id = Long.parseLong(argument.group(1));
                String xml = "<arguments><argument><argument-id>" + id + "</argument-id>"
                        + "<heading>" + get("argument", id, "heading") + "</heading>"
                        + element("skeptics-say", get("argument", id, "skeptics-say"))
                        + element("science-says", get("argument", id, "science-says"))
                        + element("detail", get("argument", id, "detail"))
                        + "<changed-at>" + get("argument", id, "changed-at") + "</changed-at></argument></arguments>";
                send(exchange, 200, xml, "text/xml");
            } else if (path.equals("/most-used.xml")) {
                StringBuilder xml = new StringBuilder("<argument-categories>");
                appendCategory(xml, "Most used", mostUsed().toArray(new String[0]));
                send(exchange, 200, xml.append("</argument-categories>").toString(), "text/xml");
            } else if (path.equals("/reports.php")) {
                Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
                if (query.get("device-id") == null || query.get("date") == null
                        || !ids("argument").contains(Long.parseLong(query.get("argument-id")))) {
                    send(exchange, 400, "Bad report", "text/plain");
                } else {
                    synchronized (this) {
                        reports.merge(Long.parseLong(query.get("argument-id")), 1, Integer::sum);
                    }
                    send(exchange, 200, "OK", "text/plain");
                }
            } else if (path.equals("/feed.xml")) {
                send(exchange, 200, feed(), "application/rss+xml");
            } else if (image.matches() && new File(DATA, path).isFile()) {
                byte[] body = Files.readAllBytes(new File(DATA, path).toPath());
                send(exchange, 200, body, "image/png");
            } else {
                send(exchange, 404, "Not found", "text/plain");
            }
        } catch (RuntimeException e) {
            send(exchange, 400, String.valueOf(e), "text/plain");
        }
    }

    /** Argument ids, most used first: their uses plus the reports received; ties by id. */
    private synchronized List<String> mostUsed() {
        List<Long> ranked = new ArrayList<Long>(ids("argument"));
        ranked.sort((a, b) -> uses(b) != uses(a) ? Long.compare(uses(b), uses(a)) : Long.compare(a, b));
        List<String> top = new ArrayList<String>();
        for (Long id : ranked.subList(0, Math.min(10, ranked.size()))) {
            top.add(String.valueOf(id));
        }
        return top;
    }

    private long uses(long id) {
        return Long.parseLong(get("argument", id, "uses")) + reports.getOrDefault(id, 0);
    }

    private String feed() {
        SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);
        rfc822.setTimeZone(TimeZone.getTimeZone("GMT"));
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel>")
                .append("<title>Climate news</title><link>http://www.climate-rebuttals.example/</link>")
                .append("<description>News from the site</description>");
        for (long id : ids("news")) {
            Date published = Date.from(Instant.parse(get("news", id, "published")));
            xml.append("<item>").append(element("title", get("news", id, "title")))
                    .append(element("description", get("news", id, "description")))
                    .append(element("link", get("news", id, "link")))
                    .append("<pubDate>").append(rfc822.format(published)).append("</pubDate>")
                    .append("<guid>").append(escape(get("news", id, "link"))).append("</guid></item>");
        }
        return xml.append("</channel></rss>").toString();
    }

    private static void appendCategory(StringBuilder xml, String heading, String[] argumentIds) {
        xml.append("<argument-category>").append(element("heading", heading));
        for (String id : argumentIds) {
            xml.append("<argument-id>").append(id.trim()).append("</argument-id>");
        }
        xml.append("</argument-category>");
    }

    /** Ids of the entries of a kind in the data ("argument.3.heading" is argument 3), ascending. */
    private TreeSet<Long> ids(String kind) {
        TreeSet<Long> ids = new TreeSet<Long>();
        for (String key : data.stringPropertyNames()) {
            String[] parts = key.split("\\.");
            if (parts[0].equals(kind)) {
                ids.add(Long.parseLong(parts[1]));
            }
        }
        return ids;
    }

    private String get(String kind, long id, String field) {
        return data.getProperty(kind + "." + id + "." + field);
    }

    /** An element whose content is the value as text; markup in it arrives escaped. */
    private static String element(String name, String value) {
        return "<" + name + ">" + escape(value) + "</" + name + ">";
    }

    private static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<String, String>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    private static void send(HttpExchange exchange, int status, String body, String type) throws IOException {
        send(exchange, status, body.getBytes(StandardCharsets.UTF_8), type);
    }

    private static void send(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Runs the stand-in on its own: java stubs/webservice/WebServiceStub.java [port] */
    public static void main(String[] args) throws IOException {
        new WebServiceStub(args.length > 0 ? Integer.parseInt(args[0]) : 80);
    }
}
