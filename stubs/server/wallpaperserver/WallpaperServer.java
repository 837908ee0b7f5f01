/*
 * Stand-in for the remote wallpaper server, used by the app's tests and its start command.
 * A small HTTP server (com.sun.net.httpserver) that computes every answer from a catalogue file
 * (stubs/server/catalogue.tsv) and the request: the JSON API under /script/casual/2.0/, the view and
 * download counters, and solid-colour PNG images under /casual/, /category_img/ and /misc/.
 * The app reaches it through the JVM proxy setting, so requests arrive in absolute form
 * ("GET http://wallpapers.example/... HTTP/1.1"); it answers the app's two hosts.
 */
package wallpaperserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public final class WallpaperServer {
    private static final String API = "/script/casual/2.0/";
    /** The hosts the app names; a request for any other host fails as it would on the network. */
    private static final List<String> HOSTS = Arrays.asList("wallpapers.example", "assets.example");
    private static final int PAGE = 30;
    private static final String JSON = "application/json; charset=utf-8";
    private static final Map<Integer, WallpaperServer> RUNNING = new HashMap<>();

    /** One catalogue row; views and downloads change, guarded by the server's lock. */
    private static final class Wallpaper {
        int id, downloads, views, width, height;
        String name, category, imageUrl, thumbnailUrl, size;
        boolean featured;
    }

    /** An answer: status, content type and the whole body. */
    private static final class Reply {
        final int code;
        final String type;
        final byte[] body;

        Reply(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }
    }

    /** Thrown for a malformed request; answered with HTTP 400. */
    private static final class BadRequest extends RuntimeException {
        private static final long serialVersionUID = 1L;

        BadRequest(String message) { super(message); }
    }

    private final List<Wallpaper> catalogue;
    private final Object lock = new Object();

    private WallpaperServer(List<Wallpaper> catalogue) {
        this.catalogue = catalogue;
    }

    /** Starts the server on 127.0.0.1:port, or returns the instance already running on that port. */
    public static WallpaperServer start(int port) throws IOException {
        return start(port, Paths.get("stubs/server/catalogue.tsv"));
    }

    private static synchronized WallpaperServer start(int port, Path cataloguePath) throws IOException {
        WallpaperServer running = RUNNING.get(port);
        if (running != null) return running;
        System.setProperty("java.awt.headless", "true");
        WallpaperServer server = new WallpaperServer(load(cataloguePath));
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", server::handle);
        http.setExecutor(Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "wallpaper-server-" + port);
            t.setDaemon(true);
            return t;
        }));
        http.start();
        RUNNING.put(port, server);
        return server;
    }

    /** Arguments: [port (default 18089)] [catalogue path (default stubs/server/catalogue.tsv)]. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18089;
        Path path = Paths.get(args.length > 1 ? args[1] : "stubs/server/catalogue.tsv");
        start(port, path);
        System.out.println("Wallpaper server listening on http://127.0.0.1:" + port + "/ (catalogue " + path + ")");
    }

    private static List<Wallpaper> load(Path path) throws IOException {
        List<String> lines = Files.readAllLines(path, StandardCharsets.UTF_8);
        List<String> header = Arrays.asList(lines.get(0).split("\t"));
        List<Wallpaper> list = new ArrayList<>();
        Set<Integer> ids = new HashSet<>();
        for (String line : lines.subList(1, lines.size())) {
            if (line.trim().isEmpty()) continue;
            String[] cells = line.split("\t");
            if (cells.length != header.size()) throw new IOException("Bad catalogue line: " + line);
            Map<String, String> row = new HashMap<>();
            for (int i = 0; i < cells.length; i++) row.put(header.get(i), cells[i].trim());
            Wallpaper w = new Wallpaper();
            w.id = Integer.parseInt(row.get("id"));
            w.name = row.get("name");
            w.category = row.get("category");
            w.imageUrl = row.get("image_url");
            w.thumbnailUrl = row.get("thumbnail_url");
            w.size = row.get("size");
            w.downloads = Integer.parseInt(row.get("downloads"));
            w.views = Integer.parseInt(row.get("views"));
            w.featured = Boolean.parseBoolean(row.get("featured"));
            w.width = Integer.parseInt(row.get("width"));
            w.height = Integer.parseInt(row.get("height"));
            if (!ids.add(w.id)) throw new IOException("Duplicate id in catalogue: " + w.id);
            list.add(w);
        }
        return list;
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        String host = ex.getRequestHeaders().getFirst("Host");
        try {
            if (!HOSTS.contains(host)) reply = text(502, "no such host: " + host);
            else reply = answer(ex.getRequestMethod(), ex.getRequestURI().getPath(), ex.getRequestURI().getRawQuery());
        } catch (BadRequest | IllegalArgumentException e) {
            reply = text(400, "bad request: " + e.getMessage());
        }
        try {
            ex.getResponseHeaders().set("Content-Type", reply.type);
            ex.sendResponseHeaders(reply.code, reply.body.length); // every body is non-empty
            ex.getResponseBody().write(reply.body);
        } finally {
            ex.close();
        }
    }

    private Reply answer(String method, String path, String rawQuery) throws IOException {
        if (!"GET".equals(method)) return text(405, "method not allowed");
        if (path.startsWith(API)) {
            synchronized (lock) {
                return api(path.substring(API.length()), query(rawQuery));
            }
        }
        if (path.startsWith("/casual/")) {
            int[] size = imageSize(path.substring("/casual/".length()));
            return size == null ? text(404, "no such image") : new Reply(200, "image/png", png(path, size[0], size[1]));
        }
        if (path.startsWith("/category_img/") || path.startsWith("/misc/"))
            return new Reply(200, "image/png", png(path, 64, 64));
        return text(404, "not found");
    }

    /** Answers one API script; called under the lock, since the counters change. */
    private Reply api(String script, Map<String, String> q) {
        Predicate<Wallpaper> family = w -> !"NoBabe".equals(q.get("type")) || !"Babe".equals(w.category);
        Comparator<Wallpaper> newest = Comparator.comparingInt((Wallpaper w) -> w.id).reversed();
        switch (script) {
            case "fetchrecentwallpapers.php":
                return page(select(family, newest), q);
            case "fetchpopularwallpapers.php":
                return page(select(family, popular(q.getOrDefault("filter", "views"))), q);
            case "fetchcategorieswallpapers.php": {
                String what = q.getOrDefault("what", "Recent");
                if (!what.equals("Recent") && !what.equals("Popular")) throw new BadRequest("what=" + what);
                String category = q.getOrDefault("type", "");
                return page(select(w -> w.category.equalsIgnoreCase(category),
                        what.equals("Recent") ? newest : popular("views")), q);
            }
            case "fetchfeaturedwallpapers.php":
                return page(select(family.and(w -> w.featured), newest), q);
            case "fetchrandomwallpapers.php": {
                List<Wallpaper> all = select(family, newest);
                Collections.shuffle(all);
                return json(all.subList(0, Math.min(PAGE, all.size())));
            }
            case "fetchsearchedwallpapers.php": {
                List<String> words = new ArrayList<>();
                for (String word : q.getOrDefault("words", "").toLowerCase(Locale.ROOT).split("\\s+"))
                    if (!word.isEmpty()) words.add(word);
                return json(select(family.and(w -> words.stream().anyMatch(word ->
                        w.name.toLowerCase(Locale.ROOT).contains(word)
                                || w.category.toLowerCase(Locale.ROOT).contains(word))), newest));
            }
            case "fetchcategories.php": {
                JsonArray array = new JsonArray();
                catalogue.stream().filter(family).map(w -> w.category).distinct().forEach(name -> {
                    JsonObject o = new JsonObject();
                    o.addProperty("name", name);
                    o.addProperty("url", name.toLowerCase(Locale.ROOT) + ".jpg");
                    array.add(o);
                });
                return new Reply(200, JSON, bytes(array.toString()));
            }
            case "totalwallpapers.php": {
                String category = q.getOrDefault("category", "");
                return text(200, String.valueOf(catalogue.stream().filter(w -> w.category.equalsIgnoreCase(category)).count()));
            }
            case "incrementdata.php":
                return increment(Integer.parseInt(q.getOrDefault("id", "")), q.getOrDefault("what", ""));
            default:
                return text(404, "not found");
        }
    }

    private static Comparator<Wallpaper> popular(String filter) {
        Comparator<Wallpaper> byCount;
        if (filter.equals("views")) byCount = Comparator.comparingInt(w -> w.views);
        else if (filter.equals("downloads")) byCount = Comparator.comparingInt(w -> w.downloads);
        else throw new BadRequest("filter=" + filter);
        return byCount.thenComparingInt(w -> w.id).reversed();
    }

    private List<Wallpaper> select(Predicate<Wallpaper> keep, Comparator<Wallpaper> order) {
        return catalogue.stream().filter(keep).sorted(order).collect(Collectors.toList());
    }

    /** The page of 30 starting at the offset parameter; a page at or past the end is a 404. */
    private static Reply page(List<Wallpaper> all, Map<String, String> q) {
        int offset = Integer.parseInt(q.getOrDefault("offset", "0"));
        if (offset < 0) throw new BadRequest("offset=" + offset);
        if (offset >= all.size()) return text(404, "no more wallpapers");
        return json(all.subList(offset, Math.min(offset + PAGE, all.size())));
    }

    private Reply increment(int id, String what) {
        if (!what.equals("views") && !what.equals("download")) throw new BadRequest("what=" + what);
        for (Wallpaper w : catalogue) {
            if (w.id != id) continue;
            int now = what.equals("views") ? ++w.views : ++w.downloads;
            return text(200, what + " of " + id + " is now " + now);
        }
        return text(404, "no wallpaper " + id);
    }

    private static Reply json(List<Wallpaper> list) {
        JsonArray array = new JsonArray();
        for (Wallpaper w : list) {
            JsonObject o = new JsonObject();
            o.addProperty("id", w.id);
            o.addProperty("name", w.name);
            o.addProperty("category", w.category);
            o.addProperty("image_url", w.imageUrl);
            o.addProperty("thumbnail_url", w.thumbnailUrl);
            o.addProperty("size", w.size);
            o.addProperty("downloads", w.downloads);
            o.addProperty("views", w.views);
            array.add(o);
        }
        return new Reply(200, JSON, bytes(array.toString()));
    }

    /** Width and height for a catalogue image or thumbnail path (relative to /casual/), else null. */
    private int[] imageSize(String relative) {
        for (Wallpaper w : catalogue) {
            if (w.imageUrl.equals(relative)) return new int[]{w.width, w.height};
            if (w.thumbnailUrl.equals(relative)) return new int[]{Math.max(1, w.width / 3), Math.max(1, w.height / 3)};
        }
        return null;
    }

    /** A PNG of one colour, taken from the path's hash. */
    private static byte[] png(String path, int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int rgb = new Color(path.hashCode() & 0xFFFFFF).getRGB();
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) image.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static Map<String, String> query(String raw) throws UnsupportedEncodingException {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            q.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return q;
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static Reply text(int code, String text) {
        return new Reply(code, "text/plain; charset=utf-8", bytes(text));
    }
}
