/*
 * A forum or category as ForumApi.forums reads it from a server struct.
 */
package app.core.data.forum;

public class ForumInfo {
    public String id;
    public String name;
    public String description;
    public boolean isNew;
    public boolean isProtected;
    public boolean isCategory;
    /** "-1" at the top level. */
    public String parentId;
}
