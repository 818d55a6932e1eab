/*
 * Describes one entry in a folder listing: display strings, type, name, URIs for the item, its
 * formats and its sharing, whether it is a container or shared, plus the action mask inherited
 * from IAddAction. Values arrive through setters as plain strings, and only getNameForShow,
 * setContainer and isImage interpret them.
 */
package com.pelsavio.safesync.humyo;

public class HumyoNode extends IAddAction {
	private String displayModified = null;
	private String displaySize = null;
	private String type = null;
	private String name = null;
	private String thumb = null;
	private String uri = null;
	private String formatsURI = null;
	private String sharingURI = null;
	private boolean container = false;
	private String sharingPublicId = null;
  private boolean isShared = false;

	public void setDisplayModified(String displayModified) {
		this.displayModified = displayModified;
	}

	public String getDisplayModified() {
		return displayModified;
	}

	public void setDisplaySize(String displaySize) {
		this.displaySize = displaySize;
	}

	public String getDisplaySize() {
		return displaySize;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getNameForShow() {
		// Decodes HTML entities for display, e.g. a &amp; b shows as a & b, while getName keeps
		// returning the raw form.
		return HumyoUri.htmlUnescape(name);
	}

	public void setThumb(String thumb) {
		this.thumb = thumb;
	}

	public String getThumb() {
		return thumb;
	}

	public void setURI(String uri) {
		this.uri = uri;
	}

	public String getURI() {
		return uri;
	}

  public void setIsShared(boolean isShared) {
    this.isShared = isShared;
  }
  
  public boolean isShared() {
    return this.isShared;
  }

	public void setFormatsURI(String formatsURI) {
		this.formatsURI = formatsURI;
	}

	public String getFormatsURI() {
		return formatsURI;
	}

	public void setSharingURI(String sharingURI) {
		this.sharingURI = sharingURI;
	}

	public String getSharingURI() {
		return sharingURI;
	}

	public String getSharingPublicId() {
		return sharingPublicId;
	}

	public void setShareingPublicId(String sharingLink) {
		// Stores into sharingPublicId whatever the parameter name suggests, so getSharingPublicId
		// returns the value passed here.
		this.sharingPublicId = sharingLink;
	}

	public void setContainer(String container) {
		// Only the exact text "1" makes the node a container; any other value gives false, and a
		// null argument throws NullPointerException.
		this.container = container.equals("1") ? true : false;
	}

	public boolean isContainer() {
		return container;
	}

	public boolean isImage() {
		// A null type gives false; otherwise the type matches IMAGE ignoring case, so "Image" also
		// counts.
		return (type == null) ? false : type
				.equalsIgnoreCase(HumyoConstant.IMAGE);
	}
}
