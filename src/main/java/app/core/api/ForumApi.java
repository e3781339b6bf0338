/*
 * Wraps a forum server's XML-RPC API for one module. call builds a fresh client for each request,
 * points it at the module's address, adds the module's credentials when a user name is set, and
 * sends the struct back unchanged. action, topics, forums and conversations each go through call,
 * read "result" and "result_text", and turn the answer's arrays of structs into ForumTopic,
 * ForumInfo or Conversation objects. The two static builders make web-page addresses from the
 * module's url, with no server call.
 */
package app.core.api;

import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.core.data.forum.ForumInfo;
import app.core.data.forum.ForumModule;
import app.core.data.forum.ForumTopic;
import core.shared.data.forum.Conversation;
import core.shared.data.forum.ConversationList;

/**
 * The forum site's mobile API: XML-RPC calls to the module's address + "/mobiquo". Every answer is
 * a struct whose "result" says whether the server accepted the call and whose "result_text" says
 * why not. A signed-in module sends its credentials with each call.
 */
public class ForumApi {

    /**
     * data is filled only when success is true and stays null on a refusal, so callers must check
     * success before reading it.
     */
    public static class Result<T> {
        public boolean success;
        public String message;
        public T data;
    }

    /**
     * Answer of a call that only reports acceptance or refusal, such as login, subscribe_topic or
     * new_topic.
     */
    public static class ActionResult {
        public boolean success;
        public String message;
    }

    /**
     * Read at each call, so credentials set on the module after construction, as
     * ForumManager.login does, go with later calls.
     */
    public ForumModule module;

    public ForumApi(ForumModule module) {
        this.module = module;
    }

    /**
     * The topic's page on the forum's web site, with the title as a readable slug.
     */
    public static String buildTopicUrl(ForumModule module, String topicId, String title, String forumId, boolean isAnnouncement) {
        // Example: "Hello, World!" becomes "hello, world!", then "hello-world-" (each run of other
        // characters is one dash), then "hello-world". Non-ASCII letters also turn into dashes. A
        // null title or one of symbols only gives an empty slug.
        String slug = title == null ? "" : title.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
        // Example: topic 42, title "Hello, World!", forum 7, not an announcement gives module.url
        // + "/topics/42-hello-world?forum=7". With an empty slug there is no dash after the id.
        // forumId goes in without encoding.
        return module.url + (isAnnouncement ? "/announcements/" : "/topics/") + topicId
                + (slug.isEmpty() ? "" : "-" + slug) + "?forum=" + forumId;
    }

    public static String buildConversationUrl(ForumModule module, String conversationId) {
        return module.url + "/conversations/" + conversationId;
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> call(String method, Object... params) throws Exception {
        XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
        // The path is appended to module.url as it stands.
        config.setServerURL(new URL(module.url + "/mobiquo"));
        // Sent as HTTP basic authentication; a guest module, whose userName is null, sends none.
        if (module.userName != null) {
            config.setBasicUserName(module.userName);
            config.setBasicPassword(module.password);
        }
        // A new client for every call, so nothing carries over between calls except what is stored
        // on the module.
        XmlRpcClient client = new XmlRpcClient();
        client.setConfig(config);
        // XML-RPC has no null: a missing argument goes as an empty string.
        for (int i = 0; i < params.length; i++) {
            // Writes into the varargs array itself, so an array the caller passes directly comes
            // back with its nulls changed to "".
            if (params[i] == null)
                params[i] = "";
        }
        // The answer must be a struct; any other top-level type throws ClassCastException to the
        // caller.
        return (Map<String, Object>) client.execute(method, params);
    }

    public ActionResult action(String method, Object... params) throws Exception {
        Map<String, Object> answer = call(method, params);
        ActionResult result = new ActionResult();
        // A missing or non-Boolean "result" counts as a refusal.
        result.success = Boolean.TRUE.equals(answer.get("result"));
        result.message = (String) answer.get("result_text");
        return result;
    }

    public Result<List<ForumTopic>> topics(String method, Object... params) throws Exception {
        Map<String, Object> answer = call(method, params);
        Result<List<ForumTopic>> result = new Result<List<ForumTopic>>();
        result.success = Boolean.TRUE.equals(answer.get("result"));
        result.message = (String) answer.get("result_text");
        // On a refusal data stays null and message holds the server's reason, which may itself be
        // null.
        if (result.success) {
            result.data = new ArrayList<ForumTopic>();
            // A successful answer must carry the "topics" array; if it is missing, the loop throws
            // NullPointerException.
            for (Object o : (Object[]) answer.get("topics")) {
                Map<String, Object> t = (Map<String, Object>) o;
                ForumTopic topic = new ForumTopic();
                topic.forumId = (String) t.get("forum_id");
                topic.topicId = (String) t.get("topic_id");
                topic.title = (String) t.get("topic_title");
                topic.authorName = (String) t.get("topic_author_name");
                topic.authorLoginName = (String) t.get("topic_author_login");
                topic.authorUserId = (String) t.get("topic_author_id");
                topic.shortContent = (String) t.get("short_content");
                topic.avatarUrl = (String) t.get("icon_url");
                topic.postTime = (Date) t.get("post_time");
                topic.lastReplyTime = (Date) t.get("last_reply_time");
                // These Integers are unboxed into int fields, so a struct without reply_number,
                // view_number or like_count throws NullPointerException.
                topic.replyCount = (Integer) t.get("reply_number");
                topic.viewCount = (Integer) t.get("view_number");
                topic.likeCount = (Integer) t.get("like_count");
                // Flags that are missing or not Boolean become false.
                topic.isNew = Boolean.TRUE.equals(t.get("new_post"));
                topic.isClosed = Boolean.TRUE.equals(t.get("is_closed"));
                topic.isDeleted = Boolean.TRUE.equals(t.get("is_deleted"));
                topic.isSubscribed = Boolean.TRUE.equals(t.get("is_subscribed"));
                result.data.add(topic);
            }
        }
        return result;
    }

    /**
     * Unlike topics and conversations, this method throws an Exception with the server's
     * result_text on a refusal instead of returning a Result.
     */
    public List<ForumInfo> forums(String method) throws Exception {
        Map<String, Object> answer = call(method);
        if (!Boolean.TRUE.equals(answer.get("result")))
            throw new Exception((String) answer.get("result_text"));
        List<ForumInfo> forums = new ArrayList<ForumInfo>();
        for (Object o : (Object[]) answer.get("forums")) {
            Map<String, Object> f = (Map<String, Object>) o;
            ForumInfo forum = new ForumInfo();
            forum.id = (String) f.get("forum_id");
            forum.parentId = (String) f.get("parent_id");
            forum.name = (String) f.get("forum_name");
            forum.description = (String) f.get("description");
            // The server's "sub_only" flag marks a category that holds only subforums.
            forum.isCategory = Boolean.TRUE.equals(f.get("sub_only"));
            forum.isProtected = Boolean.TRUE.equals(f.get("is_protected"));
            forum.isNew = Boolean.TRUE.equals(f.get("new_post"));
            forums.add(forum);
        }
        return forums;
    }

    @SuppressWarnings("unchecked")
    public Result<ConversationList> conversations(int start, int last) throws Exception {
        // start and last are inclusive item indexes, sent as given; ForumManager.getConversations
        // derives them from page and size.
        Map<String, Object> answer = call("get_conversations", start, last);
        Result<ConversationList> result = new Result<ConversationList>();
        result.success = Boolean.TRUE.equals(answer.get("result"));
        result.message = (String) answer.get("result_text");
        if (result.success) {
            result.data = new ConversationList();
            for (Object o : (Object[]) answer.get("list")) {
                Map<String, Object> c = (Map<String, Object>) o;
                Conversation conversation = new Conversation();
                conversation.id = (String) c.get("conv_id");
                conversation.title = (String) c.get("conv_subject");
                conversation.authorName = (String) c.get("msg_author");
                conversation.date = (Date) c.get("last_conv_time");
                // The participants struct is copied into a new HashMap; a conversation without one
                // throws NullPointerException here.
                conversation.participants = new HashMap<String, Object>((Map<String, Object>) c.get("participants"));
                result.data.conversations.add(conversation);
            }
        }
        return result;
    }
}
