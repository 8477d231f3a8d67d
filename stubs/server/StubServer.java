/*
 * Stand-in server for the outside servers the app talks to, which can't be had here:
 * - the YouTube Data API v3 (https://www.googleapis.com/youtube/v3/: search, videos, playlists,
 *   playlistItems, commentThreads),
 * - the channel's web services (/admin/cgi-bin/webservices/*.php on test.media-portal.example,
 *   test.mediaportal.example, test.tvchannel.example and test.uploads.example; any host is accepted),
 * - the Firebase Instance ID info service (https://iid.googleapis.com/iid/info/TOKEN),
 * - the image hosts that the data's thumbnail and picture URLs point at (solid-colour PNGs made here).
 * Every answer is computed from the request over the made-up channel in channel-data.txt and the
 * state kept here (users and their tokens in memory; uploads, error reports and an upload log as files
 * under the state directory). JDK only, Java 8 syntax. Run from the project root:
 *   java stubs/server/StubServer.java [httpPort] [httpsPort] [keystore.p12] [dataFile] [stateDir]
 * defaults: 80 443 target/stub-server/server.p12 stubs/server/channel-data.txt target/stub-server
 * (keystore: PKCS12, password changeit). Prints "StubServer ready" once both ports listen.
 * Host names reach it through stubs/hosts (-Djdk.net.hosts.file=stubs/hosts).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {

    static final String IMAGES = "http://test.media-portal.example/images/";
    static final String WS = "/admin/cgi-bin/webservices/";
    static final Pattern FCM_TOKEN = Pattern.compile("[A-Za-z0-9_-]{22}:APA91b[A-Za-z0-9_-]+");
    static final Pattern PAGE_TOKEN = Pattern.compile("CA([0-9a-z]+)QA");

    static class Video { String id, date, live, title, desc; long views, likes, dislikes, favs; boolean commentsOn; }
    static class Playlist { String id, date, title, desc; List<String> videoIds; }
    static class Comment { String videoId, date, author, text; int likes; }
    static class Event { String cat, id, date, videoId, title, excerpt, content; }
    static class Part { String name, filename; byte[] data; }
    /** One search result: a video, a playlist or the channel, with the keys it is ordered by. */
    static class Hit { String kind, id, date, title, desc, live, thumb; long views; double rating; int score; }

    static String channelId, channelDate, channelTitle, channelDesc;
    static final Map<String, Video> videos = new LinkedHashMap<>();
    static final Map<String, Playlist> playlists = new LinkedHashMap<>();
    static final List<Comment> comments = new ArrayList<>();
    static final List<Event> events = new ArrayList<>();
    static final Map<String, Map<String, Object>> users = new LinkedHashMap<>();
    static final List<String> errorReports = new ArrayList<>();
    static File stateDir;
    static int lastUserId;

    public static void main(String[] args) throws Exception {
        int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        int httpsPort = args.length > 1 ? Integer.parseInt(args[1]) : 443;
        String keystore = args.length > 2 ? args[2] : "target/stub-server/server.p12";
        load(args.length > 3 ? args[3] : "stubs/server/channel-data.txt");
        stateDir = new File(args.length > 4 ? args[4] : "target/stub-server");
        InetAddress local = InetAddress.getByAddress(new byte[]{127, 0, 0, 1});

        HttpServer http = HttpServer.create(new InetSocketAddress(local, httpPort), 50);
        http.createContext("/", StubServer::handle);
        http.setExecutor(Executors.newCachedThreadPool());

        char[] password = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(local, httpsPort), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", StubServer::handle);
        https.setExecutor(Executors.newCachedThreadPool());

        http.start();
        https.start();
        System.out.println("StubServer ready");
        System.out.flush();
    }

    static void load(String file) throws IOException {
        for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            String type = line.substring(0, line.indexOf('|'));
            int n = type.equals("channel") ? 5 : type.equals("video") ? 11 : type.equals("event") || type.equals("user") ? 8 : 6;
            String[] f = line.split("\\|", n);
            if (type.equals("channel")) {
                channelId = f[1]; channelDate = f[2]; channelTitle = f[3]; channelDesc = f[4];
            } else if (type.equals("video")) {
                Video v = new Video();
                v.id = f[1]; v.date = f[2]; v.views = Long.parseLong(f[3]); v.likes = Long.parseLong(f[4]);
                v.dislikes = Long.parseLong(f[5]); v.favs = Long.parseLong(f[6]); v.live = f[7];
                v.commentsOn = f[8].equals("on"); v.title = f[9]; v.desc = f[10];
                videos.put(v.id, v);
            } else if (type.equals("playlist")) {
                Playlist p = new Playlist();
                p.id = f[1]; p.date = f[2]; p.videoIds = Arrays.asList(f[3].split(",")); p.title = f[4]; p.desc = f[5];
                playlists.put(p.id, p);
            } else if (type.equals("comment")) {
                Comment c = new Comment();
                c.videoId = f[1]; c.date = f[2]; c.likes = Integer.parseInt(f[3]); c.author = f[4]; c.text = f[5];
                comments.add(c);
            } else if (type.equals("event")) {
                Event e = new Event();
                e.cat = f[1]; e.id = f[2]; e.date = f[3]; e.videoId = f[4]; e.title = f[5]; e.excerpt = f[6]; e.content = f[7];
                events.add(e);
            } else if (type.equals("user")) {
                users.put(f[1], m("user_id", f[1], "email_id", f[2], "name", f[3], "gender", f[4], "access_id", f[5],
                        "fcm_id", f[6], "profile_pic_name", f[7]));
                lastUserId = Math.max(lastUserId, Integer.parseInt(f[1]));
            }
        }
    }

    // ---------------------------------------------------------------- dispatch

    static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = readAll(ex.getRequestBody());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            Map<String, String> p = new LinkedHashMap<>();
            form(ex.getRequestURI().getRawQuery(), p);
            if (type != null && type.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
                form(new String(body, StandardCharsets.UTF_8), p);
            }
            List<Part> files = new ArrayList<>();
            if (type != null && type.toLowerCase().startsWith("multipart/")) {
                for (Part part : multipart(type, body)) {
                    if (part.filename != null) files.add(part);
                    else if (!p.containsKey(part.name)) p.put(part.name, new String(part.data, StandardCharsets.UTF_8));
                }
            }
            if (path.startsWith("/youtube/v3/")) {
                youtube(ex, path.substring(12), p);
            } else if (path.startsWith(WS)) {
                synchronized (users) {
                    webService(ex, path.substring(WS.length()), p, files);
                }
            } else if (path.startsWith("/iid/info/")) {
                instanceIdInfo(ex, path.substring(10));
            } else if (path.startsWith("/media/")) {
                uploadedFile(ex, path);
            } else if (path.startsWith("/images/") || path.endsWith(".png") || path.endsWith(".jpg")) {
                // Any path under /images/, or ending in .png or .jpg, gets a generated
                // solid-colour PNG and never a 404. Its colour comes from the name and its size
                // from a -default, -medium or -high suffix. Even for .jpg names the content type
                // is image/png, whereas a real image host serves the stored file or a 404 when
                // there is none.
                String name = path.substring(path.lastIndexOf('/') + 1).replaceAll("\\.(png|jpe?g)$", "");
                send(ex, 200, "image/png", png(name));
            } else {
                send(ex, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    // ---------------------------------------------------------------- YouTube Data API v3

    static void youtube(HttpExchange ex, String api, Map<String, String> p) throws IOException {
        // Any non-blank key is accepted here. The real YouTube Data API checks the key against a
        // Google Cloud project and rejects unknown or restricted keys.
        if (!defined(p.get("key"))) {
            apiError(ex, 403, "The request is missing a valid API key.", "global", "forbidden", null);
            return;
        }
        if (!Arrays.asList("search", "videos", "playlists", "playlistItems", "commentThreads").contains(api)) {
            apiError(ex, 404, "Not Found", "global", "notFound", null);
            return;
        }
        if (!defined(p.get("part"))) {
            apiError(ex, 400, "Required parameter: part", "global", "required", "part");
            return;
        }
        List<String> parts = Arrays.asList(p.get("part").replace(" ", "").split(","));
        boolean comment = api.equals("commentThreads");
        int max = comment ? 20 : 5, offset = 0;
        if (p.containsKey("maxResults")) {
            try {
                max = Integer.parseInt(p.get("maxResults"));
            } catch (NumberFormatException e) {
                max = -1;
            }
            if (max < (comment ? 1 : 0) || max > (comment ? 100 : 50)) {
                apiError(ex, 400, "Invalid value '" + p.get("maxResults") + "'. Values must be within the range: ["
                        + (comment ? "1, 100" : "0, 50") + "]", "youtube.parameter", "invalidParameter", "maxResults");
                return;
            }
        }
        if (defined(p.get("pageToken"))) {
            Matcher t = PAGE_TOKEN.matcher(p.get("pageToken"));
            if (!t.matches()) {
                apiError(ex, 400, "The request specifies an invalid page token.", "youtube.parameter", "invalidPageToken", "pageToken");
                return;
            }
            // Page tokens here are "CA" followed by the item offset in base 36 and then "QA". For
            // example, "CAaQA" gives offset 10, since a = 10. The real API's tokens are opaque,
            // and only tokens it returned are valid. Here any token of this shape is accepted, and
            // one that points past the end just yields an empty page.
            offset = Integer.parseInt(t.group(1), 36);
        }
        if (api.equals("search")) search(ex, p, parts, offset, max);
        else if (api.equals("videos")) videoList(ex, p, parts);
        else if (api.equals("playlists")) playlistList(ex, p, parts, offset, max);
        else if (api.equals("playlistItems")) playlistItems(ex, p, parts, offset, max);
        else commentThreads(ex, p, offset, max);
    }

    static void search(HttpExchange ex, Map<String, String> p, List<String> parts, int offset, int max) throws IOException {
        String order = p.containsKey("order") ? p.get("order") : "relevance";
        if (!Arrays.asList("date", "rating", "relevance", "title", "viewCount", "videoCount").contains(order)) {
            apiError(ex, 400, "Invalid value for parameter order", "youtube.parameter", "invalidParameter", "order");
            return;
        }
        String event = p.get("eventType");
        List<String> types = Arrays.asList((defined(p.get("type")) ? p.get("type") : "video,channel,playlist").split(","));
        String[] terms = defined(p.get("q")) ? p.get("q").toLowerCase().trim().split("\\s+") : new String[0];
        List<Hit> hits = new ArrayList<>();
        // Only the one channel loaded from the data file exists here. A search naming any other
        // channelId finds nothing, and a search without channelId covers only this channel rather
        // than all of YouTube as the real API does.
        if (!defined(p.get("channelId")) || p.get("channelId").equals(channelId)) {
            for (Video v : videos.values()) {
                if (types.contains("video") && (event == null || event.equals(v.live))) {
                    hits.add(hit("video", v.id, v.date, v.title, v.desc, v.live, v.id, v.views,
                            v.likes + v.dislikes == 0 ? 0 : (double) v.likes / (v.likes + v.dislikes)));
                }
            }
            for (Playlist pl : playlists.values()) {
                if (types.contains("playlist") && event == null) {
                    hits.add(hit("playlist", pl.id, pl.date, pl.title, pl.desc, "none", pl.videoIds.get(0), 0, 0));
                }
            }
            if (types.contains("channel") && event == null) {
                hits.add(hit("channel", channelId, channelDate, channelTitle, channelDesc, "none", channelId, 0, 0));
            }
        }
        // Relevance here is a count of term matches: 2 for each term found in the title and 1 for
        // each term in the description. A hit must match every term to stay. For example, q "garba
        // night" against a title holding both words and a description holding neither scores 2 + 2
        // = 4. The real API ranks by its own relevance model instead.
        for (Hit h : new ArrayList<>(hits)) {
            for (String term : terms) {
                int s = (h.title.toLowerCase().contains(term) ? 2 : 0) + (h.desc.toLowerCase().contains(term) ? 1 : 0);
                if (s == 0) hits.remove(h);
                h.score += s;
            }
        }
        // The real API uses order=videoCount to sort channels by how many videos they have
        // uploaded. Here it matches none of the named cases, so it falls through to the relevance
        // comparator.
        Comparator<Hit> c;
        if (order.equals("date")) c = (a, b) -> b.date.compareTo(a.date);
        else if (order.equals("viewCount")) c = (a, b) -> Long.compare(b.views, a.views);
        else if (order.equals("rating")) c = (a, b) -> a.rating != b.rating ? Double.compare(b.rating, a.rating) : Long.compare(b.views, a.views);
        else if (order.equals("title")) c = (a, b) -> a.title.compareToIgnoreCase(b.title);
        else c = (a, b) -> Integer.compare(b.score, a.score);
        Collections.sort(hits, c);
        List<Object> items = new ArrayList<>();
        for (Hit h : hits) {
            String idKey = h.kind.equals("video") ? "videoId" : h.kind.equals("playlist") ? "playlistId" : "channelId";
            items.add(m("kind", "youtube#searchResult", "id", m("kind", "youtube#" + h.kind, idKey, h.id),
                    "snippet", !parts.contains("snippet") ? null : m("publishedAt", h.date, "channelId", channelId,
                            "title", h.title, "description", h.desc, "thumbnails", thumbnails(h.thumb),
                            "channelTitle", channelTitle, "liveBroadcastContent", h.live, "publishTime", h.date)));
        }
        sendJson(ex, 200, page("youtube#searchListResponse", items, offset, max, true));
    }

    static Hit hit(String kind, String id, String date, String title, String desc, String live, String thumb, long views, double rating) {
        Hit h = new Hit();
        h.kind = kind; h.id = id; h.date = date; h.title = title; h.desc = desc; h.live = live; h.thumb = thumb;
        h.views = views; h.rating = rating;
        return h;
    }

    static void videoList(HttpExchange ex, Map<String, String> p, List<String> parts) throws IOException {
        if (!defined(p.get("id"))) {
            apiError(ex, 400, "No filter selected. Expected one of: myRating, id, chart", "youtube.parameter",
                    "missingRequiredParameter", null);
            return;
        }
        List<Object> items = new ArrayList<>();
        for (String id : p.get("id").split(",")) {
            Video v = videos.get(id.trim());
            if (v == null) continue;
            int count = 0;
            for (Comment c : comments) if (c.videoId.equals(v.id)) count++;
            // Every video reports categoryId 25 here, whatever its content, while the real API
            // returns each video's own category. commentCount counts only the comments in the data
            // file.
            items.add(m("kind", "youtube#video", "id", v.id,
                    "snippet", !parts.contains("snippet") ? null : m("publishedAt", v.date, "channelId", channelId,
                            "title", v.title, "description", v.desc, "thumbnails", thumbnails(v.id),
                            "channelTitle", channelTitle, "categoryId", "25", "liveBroadcastContent", v.live,
                            "localized", m("title", v.title, "description", v.desc)),
                    "statistics", !parts.contains("statistics") ? null : m("viewCount", "" + v.views,
                            "likeCount", "" + v.likes, "dislikeCount", "" + v.dislikes, "favoriteCount", "" + v.favs,
                            "commentCount", v.commentsOn ? "" + count : null)));
        }
        sendJson(ex, 200, page("youtube#videoListResponse", items, 0, items.size(), false));
    }

    static void playlistList(HttpExchange ex, Map<String, String> p, List<String> parts, int offset, int max) throws IOException {
        if (!defined(p.get("channelId")) && !defined(p.get("id"))) {
            apiError(ex, 400, "No filter selected. Expected one of: channelId, id, mine", "youtube.parameter",
                    "missingRequiredParameter", null);
            return;
        }
        List<String> ids = defined(p.get("id")) ? Arrays.asList(p.get("id").split(",")) : null;
        List<Object> items = new ArrayList<>();
        for (Playlist pl : playlists.values()) {
            if (ids != null ? !ids.contains(pl.id) : !p.get("channelId").equals(channelId)) continue;
            items.add(m("kind", "youtube#playlist", "id", pl.id,
                    "snippet", !parts.contains("snippet") ? null : m("publishedAt", pl.date, "channelId", channelId,
                            "title", pl.title, "description", pl.desc, "thumbnails", thumbnails(pl.videoIds.get(0)),
                            "channelTitle", channelTitle, "localized", m("title", pl.title, "description", pl.desc)),
                    "contentDetails", !parts.contains("contentDetails") ? null : m("itemCount", pl.videoIds.size())));
        }
        sendJson(ex, 200, page("youtube#playlistListResponse", items, offset, max, true));
    }

    static void playlistItems(HttpExchange ex, Map<String, String> p, List<String> parts, int offset, int max) throws IOException {
        // Only the playlistId filter is served. The id filter named in the error text is never
        // read here, although the real API can list playlist items by their ids.
        Playlist pl = playlists.get(p.get("playlistId"));
        if (pl == null) {
            if (!defined(p.get("playlistId"))) {
                apiError(ex, 400, "No filter selected. Expected one of: playlistId, id", "youtube.parameter",
                        "missingRequiredParameter", null);
            } else {
                apiError(ex, 404, "The playlist identified with the request's <code>playlistId</code> parameter cannot be found.",
                        "youtube.playlistItem", "playlistNotFound", "playlistId");
            }
            return;
        }
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < pl.videoIds.size(); i++) {
            Video v = videos.get(pl.videoIds.get(i));
            String added = v.date.compareTo(pl.date) > 0 ? v.date : pl.date;
            items.add(m("kind", "youtube#playlistItem",
                    "id", Base64.getUrlEncoder().withoutPadding().encodeToString((pl.id + "." + v.id).getBytes(StandardCharsets.UTF_8)),
                    "snippet", !parts.contains("snippet") ? null : m("publishedAt", added, "channelId", channelId,
                            "title", v.title, "description", v.desc, "thumbnails", thumbnails(v.id),
                            "channelTitle", channelTitle, "playlistId", pl.id, "position", i,
                            "resourceId", m("kind", "youtube#video", "videoId", v.id),
                            "videoOwnerChannelTitle", channelTitle, "videoOwnerChannelId", channelId),
                    "contentDetails", !parts.contains("contentDetails") ? null : m("videoId", v.id, "videoPublishedAt", v.date)));
        }
        sendJson(ex, 200, page("youtube#playlistItemListResponse", items, offset, max, true));
    }

    static void commentThreads(HttpExchange ex, Map<String, String> p, int offset, int max) throws IOException {
        String where = "<code><a href=\"/youtube/v3/docs/commentThreads/list#videoId\">videoId</a></code>";
        Video v = videos.get(p.get("videoId"));
        // Only the videoId filter works here. The other filters named in this message are accepted
        // by the real API, but here they all fall into this error.
        if (!defined(p.get("videoId"))) {
            apiError(ex, 400, "No filter selected. Expected one of: allThreadsRelatedToChannelId, channelId, id, videoId",
                    "youtube.parameter", "missingRequiredParameter", null);
            return;
        } else if (v == null) {
            apiError(ex, 404, "The video identified by the " + where + " parameter could not be found.",
                    "youtube.commentThread", "videoNotFound", "videoId");
            return;
        } else if (!v.commentsOn) {
            apiError(ex, 403, "The video identified by the " + where + " parameter has disabled comments.",
                    "youtube.commentThread", "commentsDisabled", "videoId");
            return;
        }
        List<Comment> list = new ArrayList<>();
        for (Comment c : comments) if (c.videoId.equals(v.id)) list.add(c);
        // "relevance" here simply sorts by like count, and any other order, including the default,
        // sorts newest first. The real API's relevance order follows its own ranking.
        if ("relevance".equals(p.get("order"))) Collections.sort(list, (a, b) -> b.likes - a.likes);
        else Collections.sort(list, (a, b) -> b.date.compareTo(a.date));
        boolean plain = "plainText".equals(p.get("textFormat"));
        List<Object> items = new ArrayList<>();
        for (Comment c : list) {
            String id = "Ugz" + digest(c.videoId + c.date), author = "UC" + digest(c.author);
            String html = c.text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
            // Threads here never carry replies: totalReplyCount is always 0, and canReply,
            // canRate, isPublic and viewerRating are fixed. The real API reports these per thread
            // and per viewer.
            items.add(m("kind", "youtube#commentThread", "id", id, "snippet", m("channelId", channelId, "videoId", v.id,
                    "topLevelComment", m("kind", "youtube#comment", "id", id, "snippet", m("channelId", channelId,
                            "videoId", v.id, "textDisplay", plain ? c.text : html, "textOriginal", c.text,
                            "authorDisplayName", c.author,
                            "authorProfileImageUrl", IMAGES + "author-" + c.author.toLowerCase().replace(' ', '-') + ".png",
                            "authorChannelUrl", "http://www.youtube.com/channel/" + author,
                            "authorChannelId", m("value", author), "canRate", true, "viewerRating", "none",
                            "likeCount", c.likes, "publishedAt", c.date, "updatedAt", c.date)),
                    "canReply", true, "totalReplyCount", 0, "isPublic", true)));
        }
        sendJson(ex, 200, page("youtube#commentThreadListResponse", items, offset, max, false));
    }

    /** A list response holding items[offset, offset + max) with the page tokens around it. */
    static Map<String, Object> page(String kind, List<Object> all, int offset, int max, boolean withPrev) {
        List<Object> items = new ArrayList<>(all.subList(Math.min(offset, all.size()), Math.min(offset + max, all.size())));
        String etag = Base64.getUrlEncoder().withoutPadding().encodeToString(
                Integer.toHexString(json(items).hashCode()).getBytes(StandardCharsets.UTF_8));
        return m("kind", kind, "etag", etag,
                "nextPageToken", max > 0 && offset + max < all.size() ? "CA" + Integer.toString(offset + max, 36) + "QA" : null,
                "prevPageToken", withPrev && offset > 0 ? "CA" + Integer.toString(Math.max(0, offset - max), 36) + "QA" : null,
                "regionCode", kind.equals("youtube#searchListResponse") ? "IN" : null,
                "pageInfo", m("totalResults", all.size(), "resultsPerPage", max),
                "items", items);
    }

    /** 22 URL-safe characters made from the text, for ids that look like the API's. */
    static String digest(String text) {
        try {
            return Base64.getUrlEncoder().withoutPadding().encodeToString(
                    MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static Map<String, Object> thumbnails(String name) {
        return m("default", m("url", IMAGES + name + "-default.png", "width", 120, "height", 90),
                "medium", m("url", IMAGES + name + "-medium.png", "width", 320, "height", 180),
                "high", m("url", IMAGES + name + "-high.png", "width", 480, "height", 360));
    }

    static void apiError(HttpExchange ex, int code, String message, String domain, String reason, String location) throws IOException {
        Map<String, Object> error = m("message", message, "domain", domain, "reason", reason,
                "location", location, "locationType", location == null ? null : "parameter");
        String status = code == 400 ? "INVALID_ARGUMENT" : code == 403 ? "PERMISSION_DENIED" : "NOT_FOUND";
        sendJson(ex, code, m("error", m("code", code, "message", message, "errors", Collections.singletonList(error), "status", status)));
    }

    // ---------------------------------------------------------------- Instance ID info

    static void instanceIdInfo(HttpExchange ex, String token) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        // Any Authorization header of the form "key=" followed by at least one character passes,
        // and the token is judged only by its shape: 22 URL-safe characters, ":APA91b", then more.
        // The real Instance ID service checks that the server key belongs to the token's project
        // and looks the token up, so a well-formed but unknown token passes only here.
        if (auth == null || !auth.startsWith("key=") || auth.length() == 4) {
            sendJson(ex, 401, m("error", "MissingAuthorization"));
        } else if (!FCM_TOKEN.matcher(token).matches()) {
            sendJson(ex, 400, m("error", "InvalidToken"));
        } else {
            // Every accepted token gets the same fixed application, sender, platform and
            // connection type, with today's date as connectDate. The real service reports what it
            // holds for that particular token.
            sendJson(ex, 200, m("application", "in.quamenia.app", "authorizedEntity", "100000000001", "scope", "*",
                    "platform", "ANDROID", "connectionType", "WIFI", "connectDate", new SimpleDateFormat("yyyy-MM-dd").format(new Date())));
        }
    }

    // ---------------------------------------------------------------- web services

    static void webService(HttpExchange ex, String name, Map<String, String> p, List<Part> files) throws IOException {
        String email = p.get("email_id"), userId = p.get("user_id"), fcmId = p.get("fcm_id");
        Map<String, Object> user = defined(userId) ? users.get(userId) : null;
        if (name.equals("getUserDetails.php")) {
            Map<String, Object> known = byField("email_id", email);
            if (!defined(email)) {
                sendJson(ex, 200, m("status", 0, "message", "email_id is required"));
            } else if (known == null) {
                sendJson(ex, 200, m("status", 2, "message", "User not registered"));
            } else {
                if (defined(fcmId)) known.put("fcm_id", fcmId);
                sendJson(ex, 200, m("status", 1, "message", "User found", "user", known));
            }
        } else if (name.equals("addUser.php")) {
            String gender = p.get("gender");
            if (!defined(email) || !defined(p.get("name"))) {
                sendJson(ex, 200, m("status", 0, "message", "email_id and name are required"));
            } else if (!"male".equalsIgnoreCase(gender) && !"female".equalsIgnoreCase(gender)) {
                sendJson(ex, 200, m("status", 0, "message", "Please select gender"));
            } else {
                Map<String, Object> u = byField("email_id", email);
                if (u == null) u = user != null && !defined((String) user.get("email_id")) ? user : newUser();
                u.put("email_id", email);
                u.put("name", p.get("name"));
                u.put("gender", gender);
                u.put("access_id", defined(p.get("access_id")) ? p.get("access_id") : "");
                if (defined(fcmId)) u.put("fcm_id", fcmId);
                sendJson(ex, 200, m("status", 1, "message", "User added", "user_id", u.get("user_id")));
            }
        } else if (name.equals("uploadProfilePic.php")) {
            byte[] image = null;
            try {
                image = Base64.getMimeDecoder().decode(p.containsKey("image") ? p.get("image") : "");
            } catch (IllegalArgumentException e) {
                // stays null: not Base64
            }
            if (user == null) {
                sendJson(ex, 200, m("status", 0, "message", "Unknown user"));
            } else if (image == null || image.length == 0) {
                sendJson(ex, 200, m("status", 0, "message", "No image received"));
            } else {
                String file = safe(defined(p.get("filename")) ? p.get("filename") : userId + ".jpg");
                save("media/users/" + userId + "/profile_pic/" + file, image);
                user.put("profile_pic_name", file);
                sendJson(ex, 200, m("status", 1, "message", "Profile picture saved", "profile_pic_name", file));
            }
        } else if (name.equals("updateFirebaseId.php")) {
            if (!defined(fcmId)) {
                sendJson(ex, 200, m("status", 0, "message", "fcm_id is required"));
            } else if (defined(userId) && user == null) {
                sendJson(ex, 200, m("status", 0, "message", "Unknown user"));
            } else {
                Map<String, Object> u = user != null ? user : newUser();
                u.put("fcm_id", fcmId);
                sendJson(ex, 200, m("status", 1, "message", "Firebase id updated", "user_id", u.get("user_id")));
            }
        } else if (name.equals("uploadUserVideos.php") || name.equals("uploadUserImages.php")) {
            boolean video = name.equals("uploadUserVideos.php");
            Part main = null, thumb = null;
            for (Part f : files) {
                if (f.name.equals(video ? "file" : "image")) main = f;
                else if (video && f.name.equals("image")) thumb = f;
            }
            if (user == null) {
                sendJson(ex, 400, m("status", 0, "message", "Unknown user"));
            } else if (main == null || main.data.length == 0) {
                sendJson(ex, 400, m("status", 0, "message", video ? "No video received" : "No image received"));
            } else {
                String dir = "media/users/" + userId + (video ? "/videos/" : "/images/");
                save(dir + safe(main.filename), main.data);
                if (thumb != null) save(dir + "thumbs/" + safe(thumb.filename), thumb.data);
                append("uploads.log", stamp() + "\t" + userId + "\t" + dir + safe(main.filename) + "\t"
                        + String.valueOf(p.get("description")).replaceAll("\\s+", " ") + "\n");
                sendJson(ex, 200, m("status", 1, "message", (video ? "Video" : "Image") + " uploaded successfully",
                        "file", dir + safe(main.filename)));
            }
        } else if (name.equals("logErrors.php")) {
            String report = p.get("error");
            if (ex.getRequestMethod().equals("GET")) {
                sendJson(ex, 200, m("status", 1, "count", errorReports.size(), "errors", new ArrayList<Object>(errorReports)));
            } else if (!defined(report)) {
                sendJson(ex, 400, m("status", 0, "message", "No error report received"));
            } else {
                errorReports.add(report);
                append("errors.log", "----- " + stamp() + " -----\n" + report + "\n");
                sendJson(ex, 200, m("status", 1, "message", "Error logged"));
            }
        } else if (name.equals("getEnvExcellanceAwardsPosts.php")) {
            sendJson(ex, 200, posts("award", p));
        } else if (name.equals("getKhelUtsavPosts.php")) {
            sendJson(ex, 200, posts("khelutsav", p));
        } else if (name.equals("getGarbaQueenPosts.php")) {
            sendJson(ex, 200, posts("garba", p));
        } else if (name.equals("getEvents.php")) {
            sendJson(ex, 200, posts(null, p));
        } else {
            send(ex, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The posts of one category (all when null), newest first, sliced by limit (default 10) and offset. */
    static List<Object> posts(String cat, Map<String, String> p) {
        List<Event> list = new ArrayList<>();
        for (Event e : events) if (cat == null || e.cat.equals(cat)) list.add(e);
        Collections.sort(list, (a, b) -> b.date.compareTo(a.date));
        int limit = number(p.get("limit"), 10), offset = number(p.get("offset"), 0);
        List<Object> out = new ArrayList<>();
        for (Event e : list.subList(Math.min(offset, list.size()), Math.min(offset + limit, list.size()))) {
            String gmt = e.date;
            try {
                SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                f.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
                Date d = f.parse(e.date);
                f.setTimeZone(TimeZone.getTimeZone("GMT"));
                gmt = f.format(d);
            } catch (java.text.ParseException ignored) {
                // keeps the local date
            }
            out.add(m("ID", e.id, "post_date", e.date, "post_date_gmt", gmt, "post_content", e.content,
                    "post_title", e.title, "post_excerpt", e.excerpt,
                    "post_name", e.title.toLowerCase().replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", ""),
                    "guid", "http://test.media-portal.example/?p=" + e.id,
                    "featured_image", IMAGES + "event-" + e.id + "-medium.png", "youtube_video_id", e.videoId));
        }
        return out;
    }

    static Map<String, Object> byField(String key, String value) {
        for (Map<String, Object> u : users.values()) if (defined(value) && value.equals(u.get(key))) return u;
        return null;
    }

    static Map<String, Object> newUser() {
        String id = String.valueOf(++lastUserId);
        Map<String, Object> u = m("user_id", id, "email_id", "", "name", "", "gender", "", "access_id", "",
                "fcm_id", "", "profile_pic_name", "");
        users.put(id, u);
        return u;
    }

    static void uploadedFile(HttpExchange ex, String path) throws IOException {
        File uploads = new File(stateDir, "uploads").getCanonicalFile();
        File f = new File(uploads, path.substring(1)).getCanonicalFile();
        String[] seg = path.split("/");
        if (f.getPath().startsWith(uploads.getPath() + File.separator) && f.isFile()) {
            String n = f.getName().toLowerCase();
            send(ex, 200, n.endsWith(".png") ? "image/png" : n.endsWith(".jpg") || n.endsWith(".jpeg") ? "image/jpeg"
                    : n.endsWith(".mp4") ? "video/mp4" : "application/octet-stream", Files.readAllBytes(f.toPath()));
            return;
        }
        synchronized (users) {
            // /media/users/ID/profile_pic/NAME of a user whose picture was never uploaded here: a drawn one
            Map<String, Object> u = seg.length == 6 && seg[4].equals("profile_pic") ? users.get(seg[3]) : null;
            if (u != null && seg[5].equals(u.get("profile_pic_name"))) {
                send(ex, 200, "image/png", png("user-" + seg[3]));
                return;
            }
        }
        send(ex, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
    }

    static void save(String relative, byte[] data) throws IOException {
        File f = new File(new File(stateDir, "uploads"), relative);
        f.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
    }

    static void append(String file, String text) throws IOException {
        stateDir.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(stateDir, file), true)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    static String safe(String name) {
        String s = name.substring(name.replace('\\', '/').lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return s.isEmpty() || s.startsWith(".") ? "upload" + s : s;
    }

    static String stamp() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    // ---------------------------------------------------------------- images

    /** A solid-colour RGB PNG whose colour follows the name; "-default/-medium/-high" set the size. */
    static byte[] png(String name) throws IOException {
        int w = 96, h = 96;
        if (name.endsWith("-default")) { w = 120; h = 90; }
        if (name.endsWith("-medium")) { w = 320; h = 180; }
        if (name.endsWith("-high")) { w = 480; h = 360; }
        String base = name.replaceAll("-(default|medium|high)$", "");
        int[] palette = {0xC62828, 0xAD1457, 0x6A1B9A, 0x283593, 0x1565C0, 0x00838F, 0x2E7D32, 0x9E9D24, 0xEF6C00, 0x4E342E};
        int rgb = palette[(base.hashCode() & 0x7fffffff) % palette.length];
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
            byte[] row = new byte[1 + 3 * w];
            for (int x = 0; x < w; x++) {
                row[1 + 3 * x] = (byte) (rgb >> 16);
                row[2 + 3 * x] = (byte) (rgb >> 8);
                row[3 + 3 * x] = (byte) rgb;
            }
            for (int y = 0; y < h; y++) z.write(row);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", new byte[]{0, 0, (byte) (w >> 8), (byte) w, 0, 0, (byte) (h >> 8), (byte) h, 8, 2, 0, 0, 0});
        chunk(out, "IDAT", raw.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        int32(out, data.length);
        out.write(t);
        out.write(data);
        int32(out, crc.getValue());
    }

    static void int32(ByteArrayOutputStream out, long v) {
        out.write((int) (v >> 24));
        out.write((int) (v >> 16));
        out.write((int) (v >> 8));
        out.write((int) v);
    }

    // ---------------------------------------------------------------- HTTP helpers

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[65536];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    static void form(String s, Map<String, String> p) throws IOException {
        if (s == null) return;
        for (String kv : s.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8");
            if (!p.containsKey(k)) p.put(k, i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
    }

    static List<Part> multipart(String type, byte[] b) {
        List<Part> parts = new ArrayList<>();
        Matcher bm = Pattern.compile("(?i)boundary=\"?([^\";]+)\"?").matcher(type);
        if (!bm.find()) return parts;
        byte[] delim = ("\r\n--" + bm.group(1).trim()).getBytes(StandardCharsets.ISO_8859_1);
        byte[] data = new byte[b.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(b, 0, data, 2, b.length);
        int pos = indexOf(data, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 >= data.length || (data[start] == '-' && data[start + 1] == '-')) break;
            start = indexOf(data, "\r\n".getBytes(StandardCharsets.ISO_8859_1), start) + 2;
            int next = indexOf(data, delim, start);
            int headEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (start < 2 || next < 0 || headEnd < 0 || headEnd > next) break;
            Part part = new Part();
            for (String line : new String(data, start, headEnd - start, StandardCharsets.UTF_8).split("\r\n")) {
                if (line.toLowerCase().startsWith("content-disposition")) {
                    part.name = attribute(line, "name");
                    part.filename = attribute(line, "filename");
                }
            }
            part.data = Arrays.copyOfRange(data, headEnd + 4, next);
            if (part.name != null) parts.add(part);
            pos = next;
        }
        return parts;
    }

    static String attribute(String line, String key) {
        Matcher m = Pattern.compile("(?i)[;\\s]" + key + "=\"([^\"]*)\"").matcher(line);
        return m.find() ? m.group(1) : null;
    }

    static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) if (data[i + j] != what[j]) continue outer;
            return i;
        }
        return -1;
    }

    static void sendJson(HttpExchange ex, int code, Object o) throws IOException {
        send(ex, code, "application/json; charset=UTF-8", json(o).getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int code, String type, byte[] b) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }

    // ---------------------------------------------------------------- JSON

    /** An ordered map from key, value pairs; a null value leaves its key out. */
    static Map<String, Object> m(Object... kv) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) if (kv[i + 1] != null) map.put((String) kv[i], kv[i + 1]);
        return map;
    }

    static String json(Object o) {
        StringBuilder sb = new StringBuilder();
        json(o, sb);
        return sb.toString();
    }

    static void json(Object o, StringBuilder sb) {
        if (o instanceof Map) {
            sb.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                sb.append(sep);
                json(String.valueOf(e.getKey()), sb);
                sb.append(':');
                json(e.getValue(), sb);
                sep = ",";
            }
            sb.append('}');
        } else if (o instanceof List) {
            sb.append('[');
            String sep = "";
            for (Object e : (List<?>) o) {
                sb.append(sep);
                json(e, sb);
                sep = ",";
            }
            sb.append(']');
        } else if (o == null || o instanceof Number || o instanceof Boolean) {
            sb.append(o);
        } else {
            sb.append('"');
            for (char c : o.toString().toCharArray()) {
                if (c == '"' || c == '\\') sb.append('\\').append(c);
                else if (c == '\n') sb.append("\\n");
                else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                else sb.append(c);
            }
            sb.append('"');
        }
    }

    static boolean defined(String s) {
        return s != null && !s.trim().isEmpty();
    }

    static int number(String s, int fallback) {
        try {
            return defined(s) ? Math.max(0, Integer.parseInt(s.trim())) : fallback;
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
