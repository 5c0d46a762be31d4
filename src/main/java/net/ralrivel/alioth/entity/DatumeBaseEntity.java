/*
 * Plain bean for one library entry, written field by field by DatumeBaseDao.save into the columns
 * id, res_id, user_id, name, path and create_time.
 */
package net.ralrivel.alioth.entity;

import java.util.Date;

/**
 * A file of the user's library (资料库); path is relative to Configs.DATABASE_LOCAL_FILES_SAVE_PATH.
 */
public class DatumeBaseEntity {

    /**
     * Primary key of datume_base, so saving two entities with the same id fails.
     */
    private String id;
    private String resId;
    private String userId;
    private String name;
    private String path;
    /**
     * Stored by the dao as epoch milliseconds, or NULL when unset.
     */
    private Date createTime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getResId() {
        return resId;
    }

    public void setResId(String resId) {
        this.resId = resId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }
}
