package com.bridato.lcc.mm.model;

/**
 * A binary part of a message (an MMS picture, sound, ...): the file that holds it, its MIME type
 * and its name.
 */
public class Attachment {

	private String location;
	private String contentType;
	private String name;

	public Attachment(String location, String contentType, String name) {
		this.location = location;
		this.contentType = contentType;
		this.name = name;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getContentType() {
		return contentType;
	}

	public String getName() {
		return name;
	}
}
