/*
 * A topic as ForumApi.topics fills it. isTop, isAnnouncement, isApproved and the can flags are
 * never set there, so they stay false for topics loaded that way.
 */
package app.core.data.forum;

import java.util.Date;

public class ForumTopic {
    public String forumId;
    public String topicId;
    public String title;
    public boolean isNew;
    public boolean isTop;
    public boolean isAnnouncement;
    public boolean isClosed;
    public boolean isDeleted;
    public boolean isSubscribed;
    public boolean isApproved;
    public boolean canClose;
    public boolean canDelete;
    public boolean canStick;
    public boolean canMove;
    public boolean canApprove;
    public boolean canRename;
    public int replyCount;
    public int viewCount;
    public int likeCount;
    public String authorName;
    public String authorLoginName;
    public String authorUserId;
    public Date lastReplyTime;
    public Date postTime;
    public String shortContent;
    public String avatarUrl;
}
