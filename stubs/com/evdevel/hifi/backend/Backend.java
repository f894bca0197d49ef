// Stand-in for the app's backend server, which cannot be had here: a small HTTP server that
// keeps users, messages and what is done with them in memory, with stores, interests and deals
// from backend-data.json.
package com.evdevel.hifi.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Answers the app's requests on 127.0.0.1, routing on the path alone: form-encoded and multipart
 * POSTs, GET app_settings, and GET of the images it stored or ships (images/NAME). Every answer is
 * computed from the stored state and the request; "status" true/false marks success. Users are
 * keyed by digits_id; everything else refers to a user by userid.
 *
 * Run alone: {@code java com.evdevel.hifi.backend.Backend [port]} (or -Dhifi.port=PORT).
 */
public class Backend {

    public static class User {
        public String userid, digitsId, phone, name, username, email, emailVerified = "false", avatar = "";
        public String token, deviceType, status, lat, lng;
        public int version = 1;
        public long lastSeen, updated;
        /** Ids of the users this user blocked, found by the last contact sync, and followed store and interest ids. */
        public final Set<String> blocked = new LinkedHashSet<>(), friends = new LinkedHashSet<>(),
                stores = new LinkedHashSet<>(), interests = new LinkedHashSet<>();
    }

    /** A message: type "private", "public" or "business" (a store's deal). */
    public static class Post {
        public String id, type, senderId, storeId, text, location, lat, lng, condition, repeat, expiry, attachment = "",
                coupon, barcodeImage;
        public long created;
        public boolean deleted;
        public final List<String> recipients = new ArrayList<>();
        /** userid to +1 / -1, and userid to the time of the like. */
        public final Map<String, Integer> votes = new LinkedHashMap<>();
        public final Map<String, Long> likes = new LinkedHashMap<>();
    }

    /** One user's copy of a message (msg_id); received is 0 until the user first fetched it. */
    public static class Delivery {
        public String msgId, postId, userId;
        public long received;
        public boolean reported, deleted, acknowledged;
    }

    public static class Comment {
        public String id, postId, userId, text, postType;
        public long created;
        public boolean deleted;
        public final Set<String> reportedBy = new LinkedHashSet<>();
    }

    private static final int PAGE = 10;
    /** Deals come in small pages, so the few deals of the data file fill more than one. */
    private static final int DEALS_PAGE = 2;
    /** Metres: how far the map, the deals and "others left a message" reach from a point. */
    private static final double NEAR = 5000;
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    private static final Comparator<Post> NEWEST = Comparator.comparingLong((Post p) -> p.created)
            .thenComparingInt(p -> Integer.parseInt(p.id)).reversed();

    private HttpServer server;
    private final Map<String, User> users = new LinkedHashMap<>();
    private final List<Post> posts = new ArrayList<>();
    private final Map<String, Delivery> deliveries = new LinkedHashMap<>();
    private final List<Comment> comments = new ArrayList<>();
    private final Map<String, byte[]> images = new HashMap<>();
    private List<Map<String, Object>> settings, interests, stores;
    private int lastId;

    public static void main(String[] args) throws IOException {
        Backend backend = new Backend();
        backend.start(Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("hifi.port", "8080")));
        System.out.println("Backend stand-in at " + backend.getUrl());
    }

    /** Starts on the port (0 = a free one) with fresh state and returns the bound port. */
    public int start(int port) throws IOException {
        reset();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** After stop(): listens again on the same port, keeping what it stored (the server back online). */
    public void restart() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), server.getAddress().getPort()), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base the app's links are built on, with a trailing slash. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Forgets everything sent so far and reloads the data file. */
    @SuppressWarnings("unchecked")
    public synchronized void reset() {
        users.clear();
        posts.clear();
        deliveries.clear();
        comments.clear();
        images.clear();
        lastId = 0;
        Map<String, Object> data = (Map<String, Object>) Json.read(new String(resource("backend-data.json"), StandardCharsets.UTF_8));
        settings = (List<Map<String, Object>>) data.get("settings");
        interests = (List<Map<String, Object>>) data.get("interests");
        stores = (List<Map<String, Object>>) data.get("stores");
        for (Map<String, Object> store : stores) {
            for (Map<String, Object> deal : (List<Map<String, Object>>) store.get("deals")) {
                Post p = new Post();
                p.id = id();
                p.type = "business";
                p.storeId = (String) store.get("id");
                p.text = (String) deal.get("message");
                p.attachment = (String) deal.get("image");
                p.coupon = (String) deal.get("coupon");
                p.barcodeImage = (String) deal.get("barcode_image");
                if (p.barcodeImage.startsWith("images/")) {
                    images.put(p.barcodeImage.substring(7), resource(p.barcodeImage.substring(7)));
                }
                p.lat = (String) store.get("latitude");
                p.lng = (String) store.get("longitude");
                p.location = (String) store.get("address");
                p.created = System.currentTimeMillis();
                posts.add(p);
            }
        }
    }

    /** Users by digits_id. */
    public synchronized Map<String, User> getUsers() {
        return users;
    }

    /** Messages (deals included), oldest first. */
    public synchronized List<Post> getPosts() {
        return posts;
    }

    public synchronized Collection<Delivery> getDeliveries() {
        return deliveries.values();
    }

    public synchronized List<Comment> getComments() {
        return comments;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        byte[] body = exchange.getRequestBody().readAllBytes();
        String type = "application/json; charset=utf-8";
        int code = 200;
        byte[] answer;
        synchronized (this) {
            answer = path.startsWith("images/") ? images.get(path.substring(7)) : null;
            if (answer != null) {
                type = answer.length > 0 && answer[0] == (byte) 0x89 ? "image/png" : "image/jpeg";
            } else {
                Map<String, Object> json;
                try {
                    json = answer(path, Form.parse(exchange.getRequestHeaders().getFirst("Content-Type"), body));
                    code = json == null ? 404 : 200;
                } catch (RuntimeException e) {
                    json = null;
                    code = 400;
                }
                answer = Json.write(json == null ? fail() : json).getBytes(StandardCharsets.UTF_8);
            }
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
    }

    private Map<String, Object> answer(String path, Form f) {
        User u = users.get(f.get("digits_id"));
        switch (path) {
            case "verify_user/":
                return verifyUser(u, f);
            case "create_user/":
                return createUser(f);
            case "app_settings":
                return ok(settings);
            case "get_user_version/":
                return userVersion(byUserid(f.get("hf_user_id")));
        }
        if (u == null) {
            return fail();
        }
        u.lastSeen = System.currentTimeMillis();
        switch (path) {
            case "update_user_status/":
                u.status = f.get("status");
                return ok(null);
            case "update_user_location/":
                u.lat = f.get("lat");
                u.lng = f.get("lng");
                return ok(null);
            case "contact_sync/":
                return contactSync(u, f);
            case "update_user_profile/":
                return updateProfile(u, f);
            case "list_blocked_users/":
                List<Object> blocked = new ArrayList<>();
                u.blocked.forEach(id -> blocked.add(userData(byUserid(id))));
                return ok(blocked);
            case "block_user/":
            case "unblock_user/":
                return block(u, byUserid(f.get("user_id")), path.equals("block_user/"));
            case "create_hifi/":
                return createPost(u, f);
            case "new_home/":
                return feed(u, f.get("page"));
            case "post/view/":
                return view(u, post(f.get("post_id")));
            case "acknowledge_notification/":
                return acknowledge(u, post(f.get("post_id")));
            case "post/like/":
                return like(u, post(f.get("post_id")), f.get("like_flag"));
            case "vote/up/":
            case "vote/down/":
                return vote(u, post(f.get("postid")), f.get("vote_flag"), path.equals("vote/up/") ? 1 : -1);
            case "report_hifi/":
            case "delete_hifi/":
                return markDelivery(u, f.get("hifi_id"), path.equals("report_hifi/"));
            case "delete_sent_hifi/":
                return deleteSent(u, post(f.get("hifi_id")));
            case "sent_hifi/":
                return sent(u, f.get("page"), "public".equals(f.get("filter")));
            case "comment/list/":
                return commentList(u, post(f.get("post_id")), f.get("page"));
            case "comment/post/":
                return commentPost(u, post(f.get("post_id")), f);
            case "comment/delete/":
            case "comment/report/":
                return commentAction(u, f.get("comment_id"), path.equals("comment/delete/"));
            case "new_activity/":
                return activity(u, f.get("page"));
            case "map/home/":
                return map(u, num(f.get("lat")), num(f.get("lng")));
            case "deal/details/":
                return deals(u, f);
            case "discover/":
                return discover(u, num(f.get("latitude")), num(f.get("longitude")), num(f.get("radius")) * 1000);
            case "store/details/":
                return storeDetails(u, store(f.get("store_id")));
            case "subscribe/store/":
                return follow(u, store(f.get("store_id")), f.get("status"));
            case "interest/list/":
                List<Object> list = new ArrayList<>();
                for (Map<String, Object> i : interests) {
                    list.add(obj("id", i.get("id"), "avatar", i.get("avatar"), "name", i.get("name"),
                            "subscribed", String.valueOf(u.interests.contains(i.get("id"))), "type", i.get("type"),
                            "description", i.get("description")));
                }
                return ok(list);
            case "interest/subscribe/":
                return subscribe(u, f.get("interest_id"), f.get("status"));
            default:
                return null;
        }
    }

    // ---- users

    private Map<String, Object> verifyUser(User u, Form f) {
        if (u == null) {
            return fail();
        }
        u.token = f.get("token");
        u.deviceType = f.get("device_type");
        u.status = "1";
        u.lastSeen = System.currentTimeMillis();
        return ok(userData(u));
    }

    private Map<String, Object> createUser(Form f) {
        String digitsId = f.get("digits_id");
        if (digitsId == null || users.containsKey(digitsId) || usernameTaken(f.text("username"), null)) {
            return fail();
        }
        User u = new User();
        u.userid = id();
        u.digitsId = digitsId;
        u.phone = f.text("phone");
        u.name = f.text("name");
        u.username = f.text("username");
        u.email = f.text("email");
        u.token = f.get("token");
        u.deviceType = f.get("device_type");
        u.status = "1";
        u.lastSeen = u.updated = System.currentTimeMillis();
        users.put(digitsId, u);
        return ok(userData(u));
    }

    private boolean usernameTaken(String username, User self) {
        for (User o : users.values()) {
            if (o != self && !username.isEmpty() && username.equalsIgnoreCase(o.username)) {
                return true;
            }
        }
        return false;
    }

    private Map<String, Object> userVersion(User u) {
        if (u == null) {
            return fail();
        }
        int upVotes = 0, privateCount = 0, publicCount = 0;
        for (Post p : posts) {
            if (!p.deleted && u.userid.equals(p.senderId)) {
                if (p.type.equals("public")) {
                    publicCount++;
                    upVotes += count(p.votes, 1);
                } else {
                    privateCount++;
                }
            }
        }
        Map<String, Object> data = userData(u);
        data.put("public_upvote_count", String.valueOf(upVotes));
        data.put("private_msg_count", String.valueOf(privateCount));
        data.put("public_msg_count", String.valueOf(publicCount));
        data.put("friends_count", String.valueOf(u.friends.size()));
        return ok(data);
    }

    /** Answers the registered users whose phone numbers are among the comma-joined digits sent. */
    private Map<String, Object> contactSync(User u, Form f) {
        u.friends.clear();
        List<Object> found = new ArrayList<>();
        for (String contact : f.text("contact").split(",")) {
            String c = contact.replaceAll("[^0-9]", "");
            for (User o : users.values()) {
                String phone = o.phone.replaceAll("[^0-9]", "");
                if (o != u && !c.isEmpty() && !phone.isEmpty() && (phone.endsWith(c) || c.endsWith(phone)) && u.friends.add(o.userid)) {
                    found.add(obj("version", String.valueOf(o.version), "name", o.name, "userid", o.userid,
                            "phone", o.phone, "avatar", o.avatar, "digits_id", o.digitsId));
                }
            }
        }
        return ok(found);
    }

    /** One of five forms: avatar (photo or remove_avatar), phone (new_digits_id), name, username, email. */
    private Map<String, Object> updateProfile(User u, Form f) {
        if (f.files.containsKey("photo") || "1".equals(f.get("remove_avatar"))) {
            u.avatar = f.files.containsKey("photo") ? image(f.files.get("photo")) : "";
            u.version++;
        } else if (f.get("new_digits_id") != null) {
            User other = users.get(f.get("new_digits_id"));
            if (other != null && other != u) {
                return obj("status", false, "data", userData(u));
            }
            users.remove(u.digitsId);
            u.digitsId = f.get("new_digits_id");
            u.phone = f.text("phone");
            users.put(u.digitsId, u);
        } else if (f.get("name") != null) {
            u.name = f.get("name");
        } else if (f.get("username") != null && !usernameTaken(f.get("username"), u)) {
            u.username = f.get("username");
        } else if (f.get("email") != null) {
            if (!f.get("email").equals(u.email)) {
                u.email = f.get("email");
                u.emailVerified = "false";
            }
        } else {
            return obj("status", false, "data", userData(u));
        }
        if (f.get("token") != null) {
            u.token = f.get("token");
            u.deviceType = f.get("device_type");
        }
        u.updated = System.currentTimeMillis();
        return ok(userData(u));
    }

    private Map<String, Object> block(User u, User other, boolean block) {
        if (other == null || other == u) {
            return fail();
        }
        if (block) {
            u.blocked.add(other.userid);
            return ok(null);
        }
        u.blocked.remove(other.userid);
        return obj("status", true, "message", "User unblocked");
    }

    // ---- messages

    private Map<String, Object> createPost(User u, Form f) {
        Post p = new Post();
        p.condition = f.text("condition");
        p.type = p.condition.equals("2") ? "public" : "private";
        if (p.type.equals("private")) {
            for (String id : f.text("hf_userids").split(",")) {
                if (byUserid(id.trim()) != null && !p.recipients.contains(id.trim())) {
                    p.recipients.add(id.trim());
                }
            }
            if (p.recipients.isEmpty()) {
                return fail();
            }
        }
        p.id = id();
        p.senderId = u.userid;
        p.text = f.text("post");
        p.location = f.text("location");
        p.lat = f.text("lat");
        p.lng = f.text("lng");
        p.repeat = f.get("repeat");
        p.expiry = f.get("expiry");
        if (f.files.containsKey("attachment")) {
            p.attachment = image(f.files.get("attachment"));
        }
        p.created = System.currentTimeMillis();
        posts.add(p);
        for (String id : p.recipients) {
            delivery(p, byUserid(id));
        }
        return ok(obj("post_id", p.id, "attachment", p.attachment));
    }

    /** Private messages to the user, public messages, and deals of the stores the user follows, newest first. */
    private Map<String, Object> feed(User u, String page) {
        List<Post> feed = new ArrayList<>();
        for (Post p : posts) {
            Delivery d = deliveries.get(p.id + "/" + u.userid);
            if (!p.deleted && inFeed(p, u) && (d == null || !d.reported && !d.deleted)) {
                feed.add(p);
            }
        }
        feed.sort(NEWEST);
        List<Object> hifis = new ArrayList<>();
        for (Post p : page(feed, page)) {
            hifis.add(message(u, p, received(u, p)));
        }
        return ok(obj("pages", pages(feed), "hifis", hifis));
    }

    private boolean inFeed(Post p, User u) {
        return p.type.equals("public") || p.recipients.contains(u.userid) || p.type.equals("business") && u.stores.contains(p.storeId);
    }

    private Map<String, Object> view(User u, Post p) {
        if (p == null || !(inFeed(p, u) || p.type.equals("business") || u.userid.equals(p.senderId))) {
            return fail();
        }
        return ok(message(u, p, received(u, p)));
    }

    private Map<String, Object> acknowledge(User u, Post p) {
        if (p == null || !(inFeed(p, u) || p.type.equals("business"))) {
            return fail();
        }
        received(u, p).acknowledged = true;
        return ok(null);
    }

    /** The user's copy of the message, marked received now if the user is not its sender. */
    private Delivery received(User u, Post p) {
        Delivery d = delivery(p, u);
        if (d.received == 0 && !u.userid.equals(p.senderId)) {
            d.received = System.currentTimeMillis();
        }
        return d;
    }

    private Delivery delivery(Post p, User u) {
        return deliveries.computeIfAbsent(p.id + "/" + u.userid, key -> {
            Delivery d = new Delivery();
            d.msgId = id();
            d.postId = p.id;
            d.userId = u.userid;
            return d;
        });
    }

    private Map<String, Object> message(User u, Post p, Delivery d) {
        Object sender = "", interest = "";
        if (p.senderId != null) {
            User s = byUserid(p.senderId);
            sender = obj("avatar", s.avatar, "blocked", String.valueOf(u.blocked.contains(s.userid)), "name", s.name,
                    "version", String.valueOf(s.version), "digits_id", s.digitsId, "userid", s.userid);
        } else {
            Map<String, Object> store = store(p.storeId);
            interest = obj("avatar", store.get("image"), "store_name", store.get("name"),
                    "interest_name", storeInterests(store).get(0).get("name"), "coupon", p.coupon, "barcode_image", p.barcodeImage.isEmpty() ? "" : getUrl() + p.barcodeImage);
        }
        return obj("msg_id", d.msgId, "like_count", String.valueOf(p.likes.size()),
                "comments_count", String.valueOf(comments(p).size()), "vote_count", String.valueOf(sum(p.votes)),
                "vote_status", String.valueOf(p.votes.getOrDefault(u.userid, 0)), "is_reported", String.valueOf(d.reported),
                "received", iso(d.received), "created", iso(p.created), "like", p.likes.containsKey(u.userid) ? "1" : "0",
                "type", p.type,
                "hifi", obj("message", p.text, "lat", p.lat, "attachment", p.attachment, "lng", p.lng, "post_id", p.id,
                        "location", p.location, "sender", sender, "interest", interest));
    }

    private Map<String, Object> like(User u, Post p, String flag) {
        if (p == null) {
            return fail();
        }
        if ("1".equals(flag)) {
            p.likes.putIfAbsent(u.userid, System.currentTimeMillis());
        } else {
            p.likes.remove(u.userid);
        }
        return ok(obj("like", p.likes.containsKey(u.userid) ? "1" : "0", "like_count", String.valueOf(p.likes.size())));
    }

    /** vote_flag "true" casts the vote (1 up, -1 down), "false" withdraws it, none leaves it. */
    private Map<String, Object> vote(User u, Post p, String flag, int direction) {
        if (p == null || !p.type.equals("public")) {
            return fail();
        }
        if ("true".equals(flag)) {
            p.votes.put(u.userid, direction);
        } else if ("false".equals(flag)) {
            p.votes.remove(u.userid, direction);
        }
        return ok(obj("vote_status", String.valueOf(p.votes.getOrDefault(u.userid, 0)), "vote_count", String.valueOf(sum(p.votes))));
    }

    /** Reports or deletes the user's copy of a message, named by its msg_id. */
    private Map<String, Object> markDelivery(User u, String msgId, boolean report) {
        for (Delivery d : deliveries.values()) {
            if (d.msgId.equals(msgId) && d.userId.equals(u.userid)) {
                if (report) {
                    d.reported = true;
                } else {
                    d.deleted = true;
                }
                return ok(null);
            }
        }
        return fail();
    }

    private Map<String, Object> deleteSent(User u, Post p) {
        if (p == null || !u.userid.equals(p.senderId)) {
            return fail();
        }
        p.deleted = true;
        return ok(null);
    }

    /** The user's own messages, newest first, with who received them and when. */
    private Map<String, Object> sent(User u, String page, boolean publicOnly) {
        List<Post> mine = new ArrayList<>();
        for (Post p : posts) {
            if (!p.deleted && u.userid.equals(p.senderId) && (!publicOnly || p.type.equals("public"))) {
                mine.add(p);
            }
        }
        mine.sort(NEWEST);
        List<Object> hifis = new ArrayList<>();
        for (Post p : page(mine, page)) {
            List<Object> receivers = new ArrayList<>();
            List<String> names = new ArrayList<>();
            for (Delivery d : deliveries.values()) {
                User r = byUserid(d.userId);
                if (d.postId.equals(p.id) && (p.recipients.contains(d.userId) || d.received != 0 && r != u)) {
                    receivers.add(obj("name", r.name, "version", String.valueOf(r.version), "avatar", r.avatar, "received", iso(d.received)));
                    names.add(r.name);
                }
            }
            hifis.add(obj("color", "", "public", String.valueOf(p.type.equals("public")), "count", String.valueOf(sum(p.votes)),
                    "state", String.valueOf(p.votes.getOrDefault(u.userid, 0)), "post_id", p.id, "lat", p.lat, "lng", p.lng,
                    "location", p.location, "tag_image", "", "created_at", iso(p.created), "post", p.text,
                    "attachment", p.attachment, "to_users", String.join(", ", names), "map_image", "",
                    "receivers", receivers, "sender", userData(u)));
        }
        return ok(obj("pages", pages(mine), "hifis", hifis));
    }

    // ---- comments

    private List<Comment> comments(Post p) {
        List<Comment> list = new ArrayList<>();
        for (Comment c : comments) {
            if (!c.deleted && c.postId.equals(p.id)) {
                list.add(0, c);
            }
        }
        return list;
    }

    /** Newest first; "owner" tells whether the caller sent the message. */
    private Map<String, Object> commentList(User u, Post p, String page) {
        if (p == null) {
            return fail();
        }
        List<Comment> all = comments(p);
        List<Object> list = new ArrayList<>();
        for (Comment c : page(all, page)) {
            list.add(commentData(c));
        }
        return ok(obj("owner", String.valueOf(u.userid.equals(p.senderId)), "pages", pages(all), "curr_list", obj("comments", list)));
    }

    private Map<String, Object> commentPost(User u, Post p, Form f) {
        if (p == null) {
            return fail();
        }
        Comment c = new Comment();
        c.id = id();
        c.postId = p.id;
        c.userId = u.userid;
        c.text = f.text("comment");
        c.postType = f.get("post_type");
        c.created = System.currentTimeMillis();
        comments.add(c);
        return ok(commentData(c));
    }

    /** Deleting is left to the comment's author or the message's sender. */
    private Map<String, Object> commentAction(User u, String commentId, boolean delete) {
        for (Comment c : comments) {
            if (!c.deleted && c.id.equals(commentId)) {
                if (!delete) {
                    c.reportedBy.add(u.userid);
                    return ok(null);
                }
                Post p = post(c.postId);
                if (u.userid.equals(c.userId) || p != null && u.userid.equals(p.senderId)) {
                    c.deleted = true;
                    return ok(null);
                }
            }
        }
        return fail();
    }

    private Map<String, Object> commentData(Comment c) {
        User a = byUserid(c.userId);
        return obj("id", c.id, "comments_message", c.text, "post_id", c.postId, "created_at", iso(c.created),
                "user", obj("avatar", a.avatar, "last_seen", iso(a.lastSeen), "username", a.username, "userid", a.userid,
                        "id", a.userid, "digitsid", a.digitsId, "updated_at", iso(a.updated), "fullname", a.name,
                        "version", String.valueOf(a.version)));
    }

    // ---- activity

    private record Event(long time, Map<String, Object> json) {
    }

    /** What happened to the user's messages, and public messages others left near the user's last location. */
    private Map<String, Object> activity(User u, String page) {
        List<Event> events = new ArrayList<>();
        for (Post p : posts) {
            if (p.deleted || p.senderId == null) {
                continue;
            }
            if (p.senderId.equals(u.userid)) {
                events.add(event("you left a message", u, p, p.text, "s" + p.id, p.created));
                p.likes.forEach((id, time) -> {
                    if (!id.equals(u.userid)) {
                        events.add(event("liked your message", byUserid(id), p, p.text, "l" + p.id + "_" + id, time));
                    }
                });
                for (Comment c : comments(p)) {
                    if (!c.userId.equals(u.userid)) {
                        events.add(event("commented on your message", byUserid(c.userId), p, c.text, "c" + c.id, c.created));
                    }
                }
                for (String id : p.recipients) {
                    Delivery d = deliveries.get(p.id + "/" + id);
                    if (!id.equals(u.userid) && d.received != 0) {
                        events.add(event("received your message", byUserid(id), p, p.text, "r" + d.msgId, d.received));
                    }
                }
            } else if (p.type.equals("public") && u.lat != null
                    && metres(num(u.lat), num(u.lng), num(p.lat), num(p.lng)) <= NEAR) {
                events.add(event("others left a message", byUserid(p.senderId), p, p.text, "o" + p.id, p.created));
            }
        }
        events.sort(Comparator.comparingLong(Event::time).reversed());
        List<Object> list = new ArrayList<>();
        for (Event e : page(events, page)) {
            list.add(e.json());
        }
        return ok(obj("pages", pages(events), "activity", list));
    }

    private Event event(String type, User who, Post p, String message, String id, long time) {
        return new Event(time, obj("avatar", who.avatar, "longitude", p.lng, "message", message, "msg_id", id,
                "address", p.location, "name", who.name, "type", type, "latitude", p.lat, "post_id", p.id,
                "time", iso(time), "post_type", p.type));
    }

    // ---- map, stores, deals, interests

    /** Public messages and stores near the point, grouped by place (about 100 m) into gr_0, gr_1, ... */
    private Map<String, Object> map(User u, double lat, double lng) {
        Map<String, List<Object>> groups = new LinkedHashMap<>();
        for (Post p : posts) {
            Delivery d = deliveries.get(p.id + "/" + u.userid);
            if (!p.deleted && p.type.equals("public") && (d == null || !d.reported && !d.deleted)
                    && metres(lat, lng, num(p.lat), num(p.lng)) <= NEAR) {
                group(groups, p.lat, p.lng).add(obj("type", "public", "id", p.id, "latitude", p.lat, "longitude", p.lng,
                        "upvotecount", String.valueOf(count(p.votes, 1)), "sender", obj("avatar", byUserid(p.senderId).avatar)));
            }
        }
        for (Map<String, Object> s : stores) {
            if (metres(lat, lng, num(s.get("latitude")), num(s.get("longitude"))) <= NEAR) {
                group(groups, s.get("latitude"), s.get("longitude")).add(obj("type", "business", "id", s.get("id"),
                        "latitude", s.get("latitude"), "longitude", s.get("longitude"), "image", s.get("image"),
                        "name", s.get("name"), "business", obj("sub_category", s.get("business")), "interest", storeInterests(s)));
            }
        }
        Map<String, Object> data = new LinkedHashMap<>();
        for (List<Object> group : groups.values()) {
            data.put("gr_" + data.size(), group);
        }
        return ok(data);
    }

    private static List<Object> group(Map<String, List<Object>> groups, Object lat, Object lng) {
        String key = Math.round(num(lat) * 1000) + "," + Math.round(num(lng) * 1000);
        return groups.computeIfAbsent(key, k -> new ArrayList<>());
    }

    /** Deals of the stores near the point, nearest first, by interest_id or store_id if sent, all of them without a page; status false on an empty page. */
    private Map<String, Object> deals(User u, Form f) {
        double lat = num(f.get("lat")), lng = num(f.get("lng"));
        List<Post> near = new ArrayList<>();
        List<Map<String, Object>> interestList = new ArrayList<>();
        for (Post p : posts) {
            Map<String, Object> s = store(p.storeId);
            if (p.deleted || s == null || metres(lat, lng, num(s.get("latitude")), num(s.get("longitude"))) > NEAR) {
                continue;
            }
            for (Map<String, Object> i : storeInterests(s)) {
                if (!interestList.contains(i)) {
                    interestList.add(i);
                }
            }
            if ((f.get("interest_id") == null || ((List<?>) s.get("interests")).contains(f.get("interest_id")))
                    && (f.get("store_id") == null || f.get("store_id").equals(p.storeId))) {
                near.add(p);
            }
        }
        near.sort(Comparator.comparingDouble(p -> metres(lat, lng, num(p.lat), num(p.lng))));
        List<Object> items = new ArrayList<>();
        for (Post p : f.get("page") == null ? near : page(near, f.get("page"), DEALS_PAGE)) {
            Map<String, Object> s = store(p.storeId);
            items.add(obj("store_id", p.storeId, "id", p.id, "dist", String.valueOf(Math.round(metres(lat, lng, num(p.lat), num(p.lng)))),
                    "message", p.text, "store_name", s.get("name"), "image", p.attachment, "avatar", s.get("image"),
                    "store_address", s.get("address"), "followed", String.valueOf(u.stores.contains(p.storeId)),
                    "latitude", p.lat, "longitude", p.lng));
        }
        return obj("status", !items.isEmpty(), "data", obj("pages", pages(near, DEALS_PAGE), "interest", interestList, "deals", items));
    }

    /** Stores within radius metres of the point, with their interests. */
    private Map<String, Object> discover(User u, double lat, double lng, double radius) {
        List<Object> found = new ArrayList<>();
        List<Map<String, Object>> interestList = new ArrayList<>();
        for (Map<String, Object> s : stores) {
            if (metres(lat, lng, num(s.get("latitude")), num(s.get("longitude"))) <= radius) {
                List<Map<String, Object>> storeInterests = storeInterests(s);
                for (Map<String, Object> i : storeInterests) {
                    if (!interestList.contains(i)) {
                        interestList.add(i);
                    }
                }
                found.add(obj("id", s.get("id"), "business", s.get("business"), "latitude", s.get("latitude"),
                        "brand_interest", storeInterests.get(0).get("name"), "name", s.get("name"), "interest", storeInterests,
                        "image", s.get("image"), "longitude", s.get("longitude"),
                        "followed", String.valueOf(u.stores.contains(s.get("id"))), "version", s.get("version"),
                        "description", s.get("description"), "address", s.get("address")));
            }
        }
        return ok(obj("interest", interestList, "store", found));
    }

    private Map<String, Object> storeDetails(User u, Map<String, Object> s) {
        if (s == null) {
            return fail();
        }
        return ok(obj("version", s.get("version"), "name", s.get("name"), "longitude", s.get("longitude"),
                "description", s.get("description"), "image", s.get("image"), "cover_image", s.get("cover_image"),
                "following_status", String.valueOf(u.stores.contains(s.get("id"))), "address", s.get("address"),
                "id", s.get("id"), "latitude", s.get("latitude"), "following_count", String.valueOf(followers(s))));
    }

    /** status "1" follows, "0" unfollows, anything else leaves the follow as it is. */
    private Map<String, Object> follow(User u, Map<String, Object> s, String status) {
        if (s == null) {
            return fail();
        }
        if ("1".equals(status)) {
            u.stores.add((String) s.get("id"));
        } else if ("0".equals(status)) {
            u.stores.remove(s.get("id"));
        }
        return ok(obj("following_status", String.valueOf(u.stores.contains(s.get("id"))), "following_count", String.valueOf(followers(s))));
    }

    private int followers(Map<String, Object> s) {
        int n = 0;
        for (User o : users.values()) {
            n += o.stores.contains(s.get("id")) ? 1 : 0;
        }
        return n;
    }

    private Map<String, Object> subscribe(User u, String interestId, String status) {
        if (interest(interestId) == null) {
            return fail();
        }
        if ("1".equals(status)) {
            u.interests.add(interestId);
        } else if ("0".equals(status)) {
            u.interests.remove(interestId);
        }
        return ok(obj("subscribed", String.valueOf(u.interests.contains(interestId))));
    }

    /** The store's interests as {id, name}. */
    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> storeInterests(Map<String, Object> s) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (String id : (List<String>) s.get("interests")) {
            list.add(obj("id", id, "name", interest(id).get("name")));
        }
        return list;
    }

    // ---- helpers

    private Map<String, Object> userData(User u) {
        return obj("version", String.valueOf(u.version), "avatar", u.avatar, "userid", u.userid, "digits_id", u.digitsId,
                "name", u.name, "username", u.username, "phone", u.phone, "email", u.email, "email_verified", u.emailVerified);
    }

    private User byUserid(String userid) {
        for (User u : users.values()) {
            if (u.userid.equals(userid)) {
                return u;
            }
        }
        return null;
    }

    private Post post(String id) {
        for (Post p : posts) {
            if (!p.deleted && p.id.equals(id)) {
                return p;
            }
        }
        return null;
    }

    private Map<String, Object> store(String id) {
        return find(stores, id);
    }

    private Map<String, Object> interest(String id) {
        return find(interests, id);
    }

    private static Map<String, Object> find(List<Map<String, Object>> list, String id) {
        for (Map<String, Object> m : list) {
            if (m.get("id").equals(id)) {
                return m;
            }
        }
        return null;
    }

    /** A file shipped beside this class: its data file and the images it serves (named images/NAME there). */
    private static byte[] resource(String name) {
        try (InputStream in = Backend.class.getResourceAsStream(name)) {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Keeps the image and returns the URL it is served back at. */
    private String image(byte[] bytes) {
        String name = id() + (bytes.length > 0 && bytes[0] == (byte) 0x89 ? ".png" : ".jpg");
        images.put(name, bytes);
        return getUrl() + "images/" + name;
    }

    private String id() {
        return String.valueOf(++lastId);
    }

    private static int sum(Map<String, Integer> votes) {
        int n = 0;
        for (int v : votes.values()) {
            n += v;
        }
        return n;
    }

    private static int count(Map<String, Integer> votes, int value) {
        int n = 0;
        for (int v : votes.values()) {
            n += v == value ? 1 : 0;
        }
        return n;
    }

    private static <T> List<T> page(List<T> all, String page) {
        return page(all, page, PAGE);
    }

    private static <T> List<T> page(List<T> all, String page, int size) {
        int from = Math.min(all.size(), (page == null ? 0 : Integer.parseInt(page) - 1) * size);
        return all.subList(from, Math.min(all.size(), from + size));
    }

    private static String pages(List<?> all) {
        return pages(all, PAGE);
    }

    private static String pages(List<?> all, int size) {
        return String.valueOf((all.size() + size - 1) / size);
    }

    private static double num(Object text) {
        return Double.parseDouble((String) text);
    }

    private static double metres(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    private static String iso(long time) {
        return time == 0 ? "" : ISO.format(Instant.ofEpochMilli(time));
    }

    private static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static Map<String, Object> ok(Object data) {
        return data == null ? obj("status", true) : obj("status", true, "data", data);
    }

    private static Map<String, Object> fail() {
        return obj("status", false);
    }
}
