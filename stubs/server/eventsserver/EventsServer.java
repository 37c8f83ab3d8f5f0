/*
 * Stand-in for the app's events web server: a small working replacement, JDK only (no Android, no
 * org.json). Its state is a JSON file {"events":[...],"threads":[...]} that is read at each request
 * and written back after a change, so editing the file changes the server. Events and threads share
 * one growing "modified" stamp sequence; an item without a stamp gets one. It does not check the
 * Basic auth the app sends.
 *
 *   GET  /events?from=&to=[&since=][&initial=1]  events modified after since, oldest first
 *   POST /events/upload    {"delete":[ids],"starred":[ids],"unstarred":[ids],"threads":[...]}
 *   POST /events/setRead   {"id":[ids]}
 *   GET  /threads[?since=]
 *
 * Run: java stubs/server/eventsserver/EventsServer.java <port> <state.json>
 */
package eventsserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EventsServer {
    private final Path file;
    private long stamp;

    private EventsServer(Path file) {
        this.file = file;
    }

    /** Starts the server on a loopback port (0 picks a free one). */
    public static HttpServer start(int port, Path file) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        EventsServer stub = new EventsServer(file);
        server.createContext("/", stub::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("events server stub on http://127.0.0.1:" + server.getAddress().getPort() + " serving " + args[1]);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, Object> state = Files.exists(file)
                ? map(new Parser(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)).value())
                : new LinkedHashMap<>();
        List<Map<String, Object>> events = list(state, "events");
        List<Map<String, Object>> threads = list(state, "threads");
        List<Map<String, Object>> all = new ArrayList<>(events);
        all.addAll(threads);
        // The sequence only grows, also when the file loses the newest stamp.
        stamp = Math.max(stamp, newest(all));
        boolean changed = false;
        for (Map<String, Object> item : all) {
            if (!item.containsKey("modified")) {
                item.put("modified", ++stamp);
                changed = true;
            }
        }
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        long since = query.containsKey("since") ? Long.parseLong(query.get("since")) : -1;
        String path = exchange.getRequestURI().getPath();
        Map<String, Object> answer = new LinkedHashMap<>();
        int code = 200;
        if (path.equals("/events") || path.equals("/threads")) {
            boolean initial = "1".equals(query.get("initial"));
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map<String, Object> item : path.equals("/events") ? events : threads) {
                if (num(item.get("modified")) > since && !(initial && num(item.get("deleted")) > 0)) {
                    list.add(item);
                }
            }
            list.sort(Comparator.comparingLong(item -> num(item.get("modified"))));
            if (path.equals("/threads")) {
                answer.put("threads", list);
            } else {
                long eventsDate = newest(events);
                long threadsDate = newest(threads);
                exchange.getResponseHeaders().set("Last-Modified", String.valueOf(eventsDate));
                exchange.getResponseHeaders().set("X-Threads-Last-Modified", String.valueOf(threadsDate));
                if (since >= 0 && eventsDate <= since && threadsDate <= since) {
                    code = 304;
                }
                int to = Math.min(list.size(), Integer.parseInt(query.getOrDefault("to", String.valueOf(list.size()))));
                int from = Math.min(to, Integer.parseInt(query.getOrDefault("from", "0")));
                answer.put("results", List.of(String.valueOf(list.size()), String.valueOf(eventsDate)));
                answer.put("events", list.subList(from, to));
            }
        } else if (path.equals("/events/upload") || path.equals("/events/setRead")) {
            Map<String, Object> request = map(new Parser(new String(exchange.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8)).value());
            if (path.equals("/events/setRead")) {
                set(events, request.get("id"), "state", 2);
            } else {
                set(events, request.get("delete"), "deleted", 1);
                set(events, request.get("starred"), "starred", 1);
                set(events, request.get("unstarred"), "starred", 0);
                for (Object o : (List<?>) request.getOrDefault("threads", List.of())) {
                    Map<String, Object> change = map(o);
                    for (Map<String, Object> thread : threads) {
                        if (String.valueOf(thread.get("number")).equals(change.get("number"))
                                && num(thread.get("type")) == num(change.get("type"))) {
                            thread.put("archived", num(change.get("operation")) == 1 ? 1 : 0);
                            thread.put("modified", ++stamp);
                        }
                    }
                }
            }
            changed = true;
        } else {
            code = 404;
        }
        if (changed) {
            state.put("events", events);
            state.put("threads", threads);
            Files.write(file, write(state).getBytes(StandardCharsets.UTF_8));
        }
        byte[] body = write(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, code == 304 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (code != 304) {
                out.write(body);
            }
        }
    }

    /** Sets a field of the events whose id is in ids, each with a new stamp. */
    private void set(List<Map<String, Object>> events, Object ids, String field, int value) {
        for (Object id : ids == null ? List.of() : (List<?>) ids) {
            for (Map<String, Object> event : events) {
                if (num(event.get("id")) == num(id)) {
                    event.put(field, value);
                    event.put("modified", ++stamp);
                }
            }
        }
    }

    private static long newest(List<Map<String, Object>> items) {
        long newest = 0;
        for (Map<String, Object> item : items) {
            newest = Math.max(newest, num(item.get("modified")));
        }
        return newest;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private static long num(Object value) {
        return value instanceof Number ? ((Number) value).longValue() : 0;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object value) {
        return (Map<String, Object>) value;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> list(Map<String, Object> state, String name) {
        Object list = state.get(name);
        return list == null ? new ArrayList<>() : (List<Map<String, Object>>) list;
    }

    /** JSON text of a value; the items of top-level lists go one to a line, so the file can be edited. */
    private static String write(Object value) {
        if (value instanceof Map) {
            StringBuilder b = new StringBuilder("{");
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                b.append(b.length() > 1 ? "," : "").append(write(entry.getKey())).append(':');
                if (entry.getValue() instanceof List) {
                    List<String> items = new ArrayList<>();
                    for (Object item : (List<?>) entry.getValue()) {
                        items.add(write(item));
                    }
                    b.append(items.isEmpty() ? "[]" : "[\n" + String.join(",\n", items) + "\n]");
                } else {
                    b.append(write(entry.getValue()));
                }
            }
            return b.append('}').toString();
        }
        if (value instanceof String) {
            StringBuilder b = new StringBuilder("\"");
            for (char c : ((String) value).toCharArray()) {
                b.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : c);
            }
            return b.append('"').toString();
        }
        return String.valueOf(value);
    }

    /** Reads JSON text into maps, lists, strings, numbers, booleans and null. */
    private static class Parser {
        private final String s;
        private int i;

        Parser(String s) {
            this.s = s;
        }

        Object value() {
            skip();
            char c = s.charAt(i);
            if (c == '{' || c == '[') {
                Map<String, Object> map = new LinkedHashMap<>();
                List<Object> list = new ArrayList<>();
                i++;
                skip();
                if (s.charAt(i) == (c == '{' ? '}' : ']')) {
                    i++;
                } else {
                    do {
                        if (c == '{') {
                            skip();
                            String key = string();
                            skip();
                            i++; // ':'
                            map.put(key, value());
                        } else {
                            list.add(value());
                        }
                        skip();
                    } while (s.charAt(i++) == ',');
                }
                return c == '{' ? map : list;
            }
            if (c == '"') {
                return string();
            }
            int start = i;
            while (i < s.length() && ",:}] \t\r\n".indexOf(s.charAt(i)) < 0) {
                i++;
            }
            String word = s.substring(start, i);
            switch (word) {
                case "true":
                    return true;
                case "false":
                    return false;
                case "null":
                    return null;
                default:
                    return word.matches("-?\\d+") ? (Object) Long.parseLong(word) : (Object) Double.parseDouble(word);
            }
        }

        private String string() {
            StringBuilder b = new StringBuilder();
            i++;
            for (char c; (c = s.charAt(i++)) != '"'; ) {
                if (c == '\\') {
                    c = s.charAt(i++);
                    if (c == 'u') {
                        c = (char) Integer.parseInt(s.substring(i, i + 4), 16);
                        i += 4;
                    } else if ("bfnrt".indexOf(c) >= 0) {
                        c = "\b\f\n\r\t".charAt("bfnrt".indexOf(c));
                    }
                }
                b.append(c);
            }
            return b.toString();
        }

        private void skip() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
        }
    }
}
