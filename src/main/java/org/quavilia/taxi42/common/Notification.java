/*
 * Mutable holder for a message sent from one party to another, tagged with a channel type and
 * subtype, creation and processing times and an int ttl. Whether it counts as processed depends on
 * processDate alone.
 */
package org.quavilia.taxi42.common;

import java.util.Date;

public class Notification {
    private int id;
    private String from;
    private String to;
    private String message;
    private Date creationDate;
    private Date processDate;
    private TYPE type;
    private SUBTYPE subType;
    private int ttl;

    /**
     * Kept private, so outside code can build instances only through the full constructor.
     */
    private Notification() {

    }

    /**
     * Dates are stored as given, not copied, so a caller that later mutates its Date changes this
     * object too.
     */
    public Notification(int id, String from, String to, String message, Date creationDate, Date processDate, TYPE type, SUBTYPE subType, int ttl) {
        this.id = id;
        this.from = from;
        this.to = to;
        this.message = message;
        this.creationDate = creationDate;
        this.processDate = processDate;
        this.type = type;
        this.subType = subType;
        this.ttl = ttl;
    }

    public TYPE getType() {
        return type;
    }

    public SUBTYPE getSubType() {
        return subType;
    }

    public int getId() {
        return id;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public String getMessage() {
        return message;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public Date getProcessDate() {
        return processDate;
    }

    public int getTtl() {
        return ttl;
    }

    /**
     * Passing null to setProcessDate makes the notification count as unprocessed again.
     */
    public boolean isProcessed() {
        return processDate != null;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public void setProcessDate(Date processDate) {
        this.processDate = processDate;
    }

    public void setType(TYPE type) {
        this.type = type;
    }

    public void setSubType(SUBTYPE subType) {
        this.subType = subType;
    }

    public void setTtl(int ttl) {
        this.ttl = ttl;
    }

    /**
     * Each notification carries one TYPE and one SUBTYPE; nothing here restricts which pairs are
     * combined.
     */
    public static enum TYPE {
        SMS, PUSH, DRIVER
    }

    public static enum SUBTYPE {
        DEF, REL, ANNOUNCEMENT, SOUND
    }

}
