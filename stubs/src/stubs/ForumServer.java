package stubs;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcHandler;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.common.XmlRpcHttpRequestConfig;
import org.apache.xmlrpc.server.XmlRpcHandlerMapping;
import org.apache.xmlrpc.webserver.WebServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Stand-in for the forum site's mobile API, which can't be had here: a small XML-RPC server on
 * 127.0.0.1 (org.apache.xmlrpc:xmlrpc-server) that keeps forums, topics, users, subscriptions and
 * conversations in memory, seeded from forum-data.tsv, and computes every answer from them. A
 * signed-in client sends its user name and password as HTTP basic credentials with each call.
 * Run by hand: java -cp ... stubs.ForumServer [port], 8765 by default (res/raw/forum_modules.txt).
 */
public class ForumServer implements XmlRpcHandler, XmlRpcHandlerMapping {

    public static class User {
        String id, login, password, name, avatar;
        Set<String> topics = new HashSet<>(), forums = new HashSet<>(), unread = new HashSet<>();
    }

    public static class Topic {
        String id, forumId, author, flags, title, content;
        int replies, views, likes;
        Date date;
        List<String> repliers = new ArrayList<>();
    }

    public static class Conversation {
        String id, author, subject;
        List<String> participants = new ArrayList<>();
        Date date;
    }

    final Map<String, Boolean> config = new HashMap<>();
    final Map<String, User> users = new LinkedHashMap<>();
    final List<String[]> forums = new ArrayList<>();
    final List<Topic> topics = new ArrayList<>();
    final List<Conversation> conversations = new ArrayList<>();
    final WebServer web;
    int nextId = 1000;

    public ForumServer(int port) throws Exception {
        SimpleDateFormat dates = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        BufferedReader in = new BufferedReader(new InputStreamReader(
                ForumServer.class.getResourceAsStream("/forum-data.tsv"), StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.startsWith("#") || line.isEmpty())
                continue;
            String[] f = line.split("\t");
            switch (f[0]) {
                case "config": config.put(f[1], Boolean.parseBoolean(f[2])); break;
                case "user": {
                    User u = new User();
                    u.id = f[1]; u.login = f[2]; u.password = f[3]; u.name = f[4]; u.avatar = f[5].equals("-") ? "" : f[5];
                    users.put(u.login, u);
                    break;
                }
                case "forum": forums.add(Arrays.copyOfRange(f, 1, 6)); break;
                case "topic": {
                    Topic t = new Topic();
                    t.id = f[1]; t.forumId = f[2]; t.author = f[3]; t.flags = f[4];
                    t.replies = Integer.parseInt(f[5]); t.views = Integer.parseInt(f[6]); t.likes = Integer.parseInt(f[7]);
                    t.date = dates.parse(f[8]);
                    if (!f[9].equals("-"))
                        t.repliers.addAll(Arrays.asList(f[9].split(",")));
                    t.title = f[10]; t.content = f[11];
                    topics.add(t);
                    break;
                }
                case "subscribe": (f[2].equals("topic") ? users.get(f[1]).topics : users.get(f[1]).forums).add(f[3]); break;
                case "unread": users.get(f[1]).unread.add(f[2]); break;
                case "conversation": {
                    Conversation c = new Conversation();
                    c.id = f[1]; c.author = f[2]; c.date = dates.parse(f[4]); c.subject = f[5];
                    c.participants.add(f[2]);
                    c.participants.addAll(Arrays.asList(f[3].split(",")));
                    conversations.add(c);
                    break;
                }
            }
        }
        in.close();
        web = new WebServer(port, InetAddress.getByName("127.0.0.1"));
        web.getXmlRpcServer().setHandlerMapping(this);
        web.start();
    }

    public int getPort() {
        return web.getPort();
    }

    public void stop() {
        web.shutdown();
    }

    public static void main(String[] args) throws Exception {
        ForumServer server = new ForumServer(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("Stub forum server on 127.0.0.1:" + server.getPort());
    }

    @Override
    public XmlRpcHandler getHandler(String name) {
        return this;
    }

    @Override
    public synchronized Object execute(XmlRpcRequest request) throws XmlRpcException {
        XmlRpcHttpRequestConfig auth = (XmlRpcHttpRequestConfig) request.getConfig();
        User me = auth.getBasicUserName() == null ? null : users.get(auth.getBasicUserName());
        if (me != null && !me.password.equals(auth.getBasicPassword()))
            me = null;
        Object[] p = new Object[request.getParameterCount()];
        for (int i = 0; i < p.length; i++)
            p[i] = request.getParameter(i);
        String method = request.getMethodName();

        switch (method) {
            case "get_config":
                return map("result", true, "guest_search", config.get("guest_search"), "unread", config.get("unread"));
            case "login": {
                User u = users.get(p[0]);
                if (u == null || !u.password.equals(p[1]))
                    return refuse("Wrong user name or password");
                return map("result", true, "user_id", u.id);
            }
            case "get_forum":
                return forumList(me, f -> true);
            case "get_topic": {
                String flag = p[3].equals("TOP") ? "S" : p[3].equals("ANN") ? "A" : null;
                return topicList(me, t -> t.forumId.equals(p[0]) && (flag != null ? t.flags.contains(flag)
                        : !t.flags.contains("S") && !t.flags.contains("A")), p[1], p[2]);
            }
            case "get_latest_topic":
                return topicList(me, t -> !t.flags.contains("D"), p[0], p[1]);
            case "search_topic": {
                if (me == null && !config.get("guest_search"))
                    return refuse("Guests may not search this forum");
                String query = ((String) p[0]).toLowerCase();
                return topicList(me, t -> !t.flags.contains("D") && (t.title.toLowerCase().contains(query)
                        || t.content.toLowerCase().contains(query)), p[1], p[2]);
            }
            case "get_participated_topic":
            case "get_user_topic":
            case "get_user_reply_post": {
                // Without a user name or id, the participated list is the signed-in user's.
                Object id = method.equals("get_participated_topic") ? p[3] : p[1];
                boolean nobody = "".equals(p[0]) && "".equals(id);
                User who = nobody ? me : find(p[0], id);
                if (who == null)
                    return refuse(nobody ? "Please sign in" : "No such user");
                boolean started = !method.equals("get_user_reply_post"), replied = !method.equals("get_user_topic");
                Predicate<Topic> filter = t -> started && t.author.equals(who.login) || replied && t.repliers.contains(who.login);
                return method.equals("get_participated_topic") ? topicList(me, filter, p[1], p[2]) : topicList(me, filter, 0, 49);
            }
        }

        if (me == null)
            return refuse("Please sign in");
        final User user = me;
        switch (method) {
            case "get_subscribed_topic":
                return topicList(me, t -> user.topics.contains(t.id), p[0], p[1]);
            case "get_unread_topic":
                return topicList(me, t -> user.unread.contains(t.id), p[0], p[1]);
            case "get_subscribed_forum":
                return forumList(me, f -> user.forums.contains(f[0]));
            case "subscribe_topic":
            case "unsubscribe_topic":
                if (topics.stream().noneMatch(t -> t.id.equals(p[0])))
                    return refuse("No such topic");
                if (method.equals("subscribe_topic"))
                    me.topics.add((String) p[0]);
                else
                    me.topics.remove(p[0]);
                return map("result", true);
            case "new_topic": {
                if (forums.stream().noneMatch(f -> f[0].equals(p[0]) && f[3].equals("0")))
                    return refuse("Topics can't be posted here");
                if (((String) p[1]).trim().isEmpty())
                    return refuse("The subject is empty");
                Topic t = new Topic();
                t.id = String.valueOf(nextId++); t.forumId = (String) p[0]; t.author = me.login; t.flags = "-";
                t.title = (String) p[1]; t.content = (String) p[2]; t.date = new Date();
                topics.add(t);
                return map("result", true, "topic_id", t.id);
            }
            case "get_conversations": {
                List<Object> list = new ArrayList<>();
                for (Conversation c : sorted(conversations, c -> c.participants.contains(user.login), c -> c.date)) {
                    Map<String, Object> people = new HashMap<>();
                    for (String login : c.participants) {
                        User u = users.get(login);
                        people.put(login, map("username", u.name.getBytes(StandardCharsets.UTF_8), "icon_url", avatar(u)));
                    }
                    list.add(map("conv_id", c.id, "conv_subject", c.subject, "msg_author", c.author,
                            "last_conv_time", c.date, "participants", people));
                }
                return map("result", true, "list", page(list, p[0], p[1]));
            }
            case "new_conversation": {
                Conversation c = new Conversation();
                c.id = String.valueOf(nextId++); c.author = me.login; c.subject = (String) p[1]; c.date = new Date();
                c.participants.add(me.login);
                for (Object name : (Object[]) p[0]) {
                    if (!users.containsKey(name))
                        return refuse("Unknown recipient: " + name);
                    c.participants.add((String) name);
                }
                conversations.add(c);
                return map("result", true, "conv_id", c.id);
            }
        }
        throw new XmlRpcException("Unknown method " + method);
    }

    User find(Object name, Object id) {
        for (User u : users.values()) {
            if (u.login.equals(name) || u.id.equals(id))
                return u;
        }
        return null;
    }

    String avatar(User u) {
        return u.avatar.isEmpty() ? "" : "http://127.0.0.1:" + getPort() + u.avatar;
    }

    Map<String, Object> topicList(User me, Predicate<Topic> filter, Object start, Object last) {
        List<Object> list = new ArrayList<>();
        for (Topic t : sorted(topics, filter, t -> t.date)) {
            User author = users.get(t.author);
            list.add(map("forum_id", t.forumId, "topic_id", t.id, "topic_title", t.title,
                    "topic_author_name", author.name, "topic_author_login", author.login, "topic_author_id", author.id,
                    "short_content", t.content, "icon_url", avatar(author), "post_time", t.date, "last_reply_time", t.date,
                    "reply_number", t.replies, "view_number", t.views, "like_count", t.likes,
                    "new_post", me != null && me.unread.contains(t.id), "is_closed", t.flags.contains("C"),
                    "is_deleted", t.flags.contains("D"), "is_subscribed", me != null && me.topics.contains(t.id)));
        }
        return map("result", true, "total_topic_num", list.size(), "topics", page(list, start, last));
    }

    Map<String, Object> forumList(User me, Predicate<String[]> filter) {
        List<Object> list = new ArrayList<>();
        for (String[] f : forums) {
            if (filter.test(f)) {
                boolean unread = me != null && topics.stream().anyMatch(t -> t.forumId.equals(f[0]) && me.unread.contains(t.id));
                list.add(map("forum_id", f[0], "parent_id", f[1], "forum_name", f[2], "sub_only", f[3].equals("1"),
                        "description", f[4], "is_protected", false, "new_post", unread));
            }
        }
        return map("result", true, "forums", list.toArray());
    }

    /** Newest first. */
    static <T> List<T> sorted(List<T> all, Predicate<T> filter, java.util.function.Function<T, Date> date) {
        List<T> list = new ArrayList<>();
        for (T item : all) {
            if (filter.test(item))
                list.add(item);
        }
        list.sort(Comparator.comparing(date).reversed());
        return list;
    }

    /** Items start to last, both counted from 0 and included. */
    static Object[] page(List<Object> list, Object start, Object last) {
        int from = Math.min((Integer) start, list.size()), to = Math.min((Integer) last + 1, list.size());
        return list.subList(from, Math.max(from, to)).toArray();
    }

    static Map<String, Object> refuse(String message) {
        return map("result", false, "result_text", message);
    }

    static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2)
            map.put((String) pairs[i], pairs[i + 1]);
        return map;
    }
}
