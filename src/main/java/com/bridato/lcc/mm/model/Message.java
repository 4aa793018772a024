package com.bridato.lcc.mm.model;

import java.util.Vector;

/**
 * One message or call of the phone: an SMS, an MMS with its attachments, or a call-log entry.
 * type is the SMS type, the MMS box or the call type; address holds the other party (the
 * recipients of a sent MMS are separated by ';').
 */
public class Message {

	private String address;
	private String subject;
	private String body;
	private int type;
	private long date;
	private long dateSent;
	private long threadId;
	private long duration;
	private final Vector<Attachment> attachments = new Vector<Attachment>();

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}

	public long getDateSent() {
		return dateSent;
	}

	public void setDateSent(long dateSent) {
		this.dateSent = dateSent;
	}

	public long getThreadId() {
		return threadId;
	}

	public void setThreadId(long threadId) {
		this.threadId = threadId;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public Vector<Attachment> getAttachments() {
		return attachments;
	}

	@Override
	public String toString() {
		return "Message{address=" + address + ", type=" + type + ", date=" + date
				+ ", attachments=" + attachments.size() + "}";
	}
}
