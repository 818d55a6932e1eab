/*
 * Keeps a bit mask of the allowed actions, shared by HumyoFile and HumyoNode. addAction ORs in one
 * HumyoConstant.ACTION_ bit at a time, setmPossibleActions replaces the whole mask, and each can
 * method tests a single bit.
 */
package com.pelsavio.safesync.humyo;

public abstract class IAddAction {
	private int mPossibleActions = 0;
		
	public int getmPossibleActions() {
		return mPossibleActions;
	}

	public void setmPossibleActions(int mPossibleActions) {
		this.mPossibleActions = mPossibleActions;
	}
	
	public void addAction(int newAction) {
		// OR keeps earlier bits and adding the same bit twice changes nothing, e.g.
		// ACTION_DOWNLOAD (2) and then ACTION_ERASE (524288) give 524290, for which canDownload
		// and canErase are true and canReName is false.
		this.mPossibleActions = this.mPossibleActions | newAction; 
	}

	public boolean canDownload() {
		return (mPossibleActions & HumyoConstant.ACTION_DOWNLOAD) == HumyoConstant.ACTION_DOWNLOAD;
	}
	
	public boolean canErase() {
		return (mPossibleActions & HumyoConstant.ACTION_ERASE) == HumyoConstant.ACTION_ERASE;
	}
	
	public boolean canGetShareLink() {
		return (mPossibleActions & HumyoConstant.ACTION_LINK) == HumyoConstant.ACTION_LINK;
	}
	
	public boolean canListDir() {
		return (mPossibleActions & HumyoConstant.ACTION_LISTDIR) == HumyoConstant.ACTION_LISTDIR;
	}
	
	public boolean canNewFolder() {
		return (mPossibleActions & HumyoConstant.ACTION_NEWFOLDER) == HumyoConstant.ACTION_NEWFOLDER;
	}
	
	public boolean canReName() {
		return (mPossibleActions & HumyoConstant.ACTION_RENAME) == HumyoConstant.ACTION_RENAME;
	}
	
	public boolean canNewFile() {
		return (mPossibleActions & HumyoConstant.ACTION_NEWFILE) == HumyoConstant.ACTION_NEWFILE;
	}
	
}
