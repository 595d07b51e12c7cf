/*
 * Persisted chat message, stored by Realm because it extends RealmObject. It links the sending
 * user, the sound it carries and its conversation, and keeps a date, a read flag, a type string, a
 * file path and download flag, and a delivery status.
 */
package com.pririnor.slangger.entities;

import io.realm.RealmObject;

import java.util.Date;

public class Message extends RealmObject {

    /**
     * These values go into status. The int is stored as it is, so changing these numbers changes
     * the meaning of messages already saved.
     */
    public final static int STATUS_SENDING = 0;
    public final static int STATUS_SENT = 1;
    public final static int STATUS_ERROR = 2;

    private User user;
    private Sound sound;
    private Conversation conversation;
    private Date date;
    private boolean read;
    /**
     * Two identifiers are kept side by side, a String id and an int localId. This class fills in
     * neither of them and does not check either for uniqueness.
     */
    private String id;
    private int localId;

    private String type;
    /**
     * Nothing here limits status to the three constants above, and a new object starts at 0, which
     * is STATUS_SENDING.
     */
    private int status;

    private String path;
    /**
     * The default is false until setDownload is called.
     */
    private boolean download;

    public void setLocalId(int pLocalId) {
        localId = pLocalId;
    }
    public int getLocalId() {
        return localId;
    }

    public void setId(String pId) {
        id = pId;
    }
    public String getId() { return id; }

    public void setUser(User pUser) {
        user = pUser;
    }

    public void setSound(Sound pSound) {
        sound = pSound;
    }

    public void setConversation(Conversation pConversation) {
        conversation = pConversation;
    }

    public void setDate(Date pDate) {
        date = pDate;
    }

    public User getUser() { return user; }

    public Sound getSound() { return sound; }

    public Conversation getConversation() { return conversation; }

    public Date getDate() { return date; }

    public void setRead(boolean pRead) {
        read = pRead;
    }
    public boolean getRead() { return read; }

    public void setType(String pType) {
        type = pType;
    }
    public String getType() { return type; }

    public void setPath(String pPath) {
        path = pPath;
    }
    public String getPath() { return path; }

    public void setDownload(boolean pDownload) { download = pDownload; }
    public boolean getDownload() { return download; }

    public void setStatus(int pStatus) {
        status = pStatus;
    }
    public int getStatus() { return status; }
}
