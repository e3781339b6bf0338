/*
 * Each call looks up the ForumModule by id through ModuleManager and builds a new ForumApi for it.
 * State lives on the module: configuration, the forum tree, session, credentials and a cache of
 * subscribed forums. Call login before initSession, so that the forum tree is fetched with the
 * user's credentials. Call loadSubscribedForums before getSubscribedForums, which only reads the
 * cache.
 */
package app.core.manager;

import java.util.HashMap;
import java.util.List;

import app.core.api.ForumApi;
import app.core.data.forum.ForumInfo;
import app.core.data.forum.ForumModule;
import app.core.data.forum.ForumTopic;
import core.shared.data.forum.ConversationList;

/**
 * The forum screens' way to the forum servers. Page n of size s asks for items n*s to n*s+s-1. The
 * calls that return a bare list throw on a refusal; the others carry it in success and message.
 */
public class ForumManager {
    /**
     * Holds the modules; every lookup goes through it.
     */
    public ModuleManager moduleManager;

    public ForumManager(ModuleManager moduleManager) {
        this.moduleManager = moduleManager;
    }

    /**
     * Returns null for an unknown id, and any api call on that id then throws NullPointerException
     * when it reads module.url.
     */
    public ForumModule getModule(long moduleId) {
        return moduleManager.getModule(moduleId);
    }

    public ForumApi api(long moduleId) {
        return new ForumApi(getModule(moduleId));
    }

    /**
     * A linear scan of the tree that initSession loaded. It returns null when no forum matches,
     * including before initSession, while forums is still empty.
     */
    public ForumInfo getForum(long moduleId, String forumId) {
        for (ForumInfo forum : getModule(moduleId).forums) {
            if (forum.id.equals(forumId))
                return forum;
        }
        return null;
    }

    public void loadConfiguration(long moduleId) throws Exception {
        // Stores the whole get_config struct, including result and result_text; ForumModule reads
        // "unread" and "guest_search" from it.
        getModule(moduleId).configuration = api(moduleId).call("get_config");
    }

    /**
     * Whether the active module has credentials that its server accepted.
     */
    public boolean isLoggedIn() {
        // Checks only the credentials, not the session, unlike ForumModule.isSignedIn.
        return moduleManager.getActiveModule().userName != null;
    }

    /**
     * Signs in to the active module. Without a user name the user stays a guest and nothing is
     * asked of the server.
     */
    public ForumApi.ActionResult login(String userName, String password) throws Exception {
        ForumModule module = moduleManager.getActiveModule();
        // A null user name returns a new ActionResult, which has success false and message null.
        if (userName == null)
            return new ForumApi.ActionResult();
        ForumApi.ActionResult result = new ForumApi(module).action("login", userName, password);
        // Credentials are stored only on acceptance; a refused login keeps any earlier ones.
        if (result.success) {
            module.userName = userName;
            module.password = password;
        }
        return result;
    }

    /**
     * Starts the module's session for the user signed in, or for a guest: the forum tree is
     * fetched as that user sees it.
     */
    public void initSession(long moduleId) throws Exception {
        ForumModule module = getModule(moduleId);
        // forums throws on a refusal before session is set, so the module then stays without a
        // session and isSignedIn stays false.
        module.forums = api(moduleId).forums("get_forum");
        module.session = new HashMap<String, Object>();
        // For a guest the stored user name is null.
        module.session.put("user_name", module.userName);
    }

    public List<ForumTopic> getTopics(long moduleId, String forumId, int page, int pageSize, String mode) throws Exception {
        // The range is inclusive: page 2 with size 20 asks for items 40 to 59. mode goes last, and
        // a null mode is sent as "".
        return list(api(moduleId).topics("get_topic", forumId, page * pageSize, page * pageSize + pageSize - 1, mode));
    }

    public List<ForumTopic> getSubscribedTopics(long moduleId, int page, int pageSize) throws Exception {
        return list(api(moduleId).topics("get_subscribed_topic", page * pageSize, page * pageSize + pageSize - 1));
    }

    public void loadSubscribedForums(long moduleId) throws Exception {
        ForumModule module = getModule(moduleId);
        // Fetched only when nothing is cached; resetSubscriptions forces a new fetch.
        if (module.subscribedForums == null)
            module.subscribedForums = api(moduleId).forums("get_subscribed_forum");
    }

    /**
     * null until loadSubscribedForums succeeds and after resetSubscriptions.
     */
    public List<ForumInfo> getSubscribedForums(long moduleId) {
        return getModule(moduleId).subscribedForums;
    }

    public void resetSubscriptions(long moduleId) {
        getModule(moduleId).subscribedForums = null;
    }

    public List<ForumTopic> getParticipatedTopics(long moduleId, int page, int pageSize, String userName, String userId) throws Exception {
        // The server expects the user name first, then the range, then the user id.
        return list(api(moduleId).topics("get_participated_topic", userName, page * pageSize, page * pageSize + pageSize - 1, userId));
    }

    public List<ForumTopic> getUnreadTopics(long moduleId, int page, int pageSize) throws Exception {
        return list(api(moduleId).topics("get_unread_topic", page * pageSize, page * pageSize + pageSize - 1));
    }

    public List<ForumTopic> getLatestTopics(long moduleId, int page, int pageSize) throws Exception {
        return list(api(moduleId).topics("get_latest_topic", page * pageSize, page * pageSize + pageSize - 1));
    }

    /**
     * Not paged, and a refusal comes back in the Result instead of being thrown.
     */
    public ForumApi.Result<List<ForumTopic>> getTopicsStartedBy(long moduleId, String userName, String userId) throws Exception {
        return api(moduleId).topics("get_user_topic", userName, userId);
    }

    public ForumApi.Result<List<ForumTopic>> getTopicsRepliedBy(long moduleId, String userName, String userId) throws Exception {
        return api(moduleId).topics("get_user_reply_post", userName, userId);
    }

    public List<ForumTopic> searchTopics(long moduleId, int page, int pageSize, String query) throws Exception {
        return list(api(moduleId).topics("search_topic", query, page * pageSize, page * pageSize + pageSize - 1));
    }

    public ForumApi.ActionResult subscribeTopic(long moduleId, String topicId) throws Exception {
        return api(moduleId).action("subscribe_topic", topicId);
    }

    public ForumApi.ActionResult unsubscribeTopic(long moduleId, String topicId) throws Exception {
        return api(moduleId).action("unsubscribe_topic", topicId);
    }

    public ForumApi.Result<ConversationList> getConversations(long moduleId, int page, int pageSize) throws Exception {
        return api(moduleId).conversations(page * pageSize, page * pageSize + pageSize - 1);
    }

    public ForumApi.ActionResult newTopic(long moduleId, String forumId, String subject, String body) throws Exception {
        return api(moduleId).action("new_topic", forumId, subject, body);
    }

    public ForumApi.ActionResult newConversation(long moduleId, String[] recipients, String subject, String body) throws Exception {
        // The recipients go as one XML-RPC array argument.
        return api(moduleId).action("new_conversation", recipients, subject, body);
    }

    /**
     * Turns a refusal into an Exception carrying the server's message, so the list methods return
     * only data.
     */
    public List<ForumTopic> list(ForumApi.Result<List<ForumTopic>> result) throws Exception {
        if (!result.success)
            throw new Exception(result.message);
        return result.data;
    }
}
