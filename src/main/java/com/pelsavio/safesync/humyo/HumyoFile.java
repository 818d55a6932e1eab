/*
 * Holds one page of a folder listing: the folder's URI, parent, type and name, its child HumyoNode
 * entries in the order addNode received them, and paging numbers, plus the action mask from
 * IAddAction. From the URI and parent it works out whether the folder is home, shared or a
 * teamspace, and getCacheID builds its cache key from those tests. getNodes returns the internal
 * list itself.
 */
package com.pelsavio.safesync.humyo;

import android.util.Log;

import com.pelsavio.safesync.datamanager.DataManager;

import java.util.ArrayList;

public class HumyoFile extends IAddAction {
	private String type = null;
	private int count = 0;
	private String parent = null;
	private String uri = null;

	private ArrayList<HumyoNode> mNodes;

	private String name = null;
	
	private int pages = 0;
	/**
	 * Page numbering starts at 1, while the total page count stays 0 until setPages is called.
	 */
	private int page = 1;
	
	public HumyoFile() {
		mNodes = new ArrayList<HumyoNode>();
	}

	public boolean containTeamSpace() {
		return uri != null && uri.equals(HumyoConstant.SERVER_ROOT_DIR);
	}
	public void setCount(String count) {
		// Integer.valueOf throws NumberFormatException for null or non-numeric text such as "12a".
		this.count = Integer.valueOf(count);
	}

	public int getCount() {
		return count;
	}

	public void setParent(String parent) {
		this.parent = parent;
	}

	public String getParent() {
		return parent;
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

	public void setURI(String uri) {
		this.uri = uri;
	}

	public String getURI() {
		return uri;
	}

	public void addNode(HumyoNode node) {
		mNodes.add(node);
	}

	public ArrayList<HumyoNode> getNodes() {
		return mNodes;
	}

	public void setPages(int pages) {
		this.pages = pages;
	}

	public int getPages() {
		return pages;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public int getPage() {
		return page;
	}

  public boolean isHome() {
    if (parent == null)
      return false;

    // The parent must be the text "null" from HumyoConstant.NULL, and the URI must not start with
    // a shared or teamspace prefix.
    return parent.equals(HumyoConstant.NULL) && !isShare();
	}

	public String getUserURI() {
		String ret = null;
		if (this.isHome()) {
			if (uri.equals(HumyoConstant.SERVER_ROOT_DIR)) {
				// At the root, the user's URI comes from the first child node, so at least one
				// node must have been added; any non-home folder returns null.
				ret = mNodes.get(0).getURI();
			} else {
				ret = uri;
			}
		}
		return ret;
	}

	public boolean selfIsTeamSpace() {
		// uri must be non-null here because equals is called on it; getCacheID reaches this
		// whenever containTeamSpace is false.
		if (uri.equals(HumyoConstant.TEAMSPACE_URI)) {
			Log.d("SafeSync.HumyoApi", "listing teamspace!");
			return true;
		}
		return false;
	}

	public String getCacheID() {
		String ret = null;
		if (this.containTeamSpace()) {
			// For the root URI the key is /api/v1/nobinroot_ followed by getUserURI(), which
			// becomes the text null when the folder is not home.
			ret = HumyoConstant.SERVER_ROOT_DIR + "_" + this.getUserURI();
		} else if (this.selfIsTeamSpace()) {
			// Teamspace keys append the user URI from DataManager, so different users get
			// different keys; with no user URI the plain uri is used.
			ret = DataManager.getUserUri();
			if (ret == null) {
				ret = uri;
			} else {
				ret = uri + "_" + ret;
			}
		} else {
			ret = uri;
		}
		return ret;
	}

  public boolean isShare() {
    if(uri == null) return false;
    
    if ((uri.startsWith(HumyoConstant.SHAREWITHME_URI)) || (uri.startsWith(HumyoConstant.TEAMSPACE_URI)))
      return true;

    return false;
  }
}
