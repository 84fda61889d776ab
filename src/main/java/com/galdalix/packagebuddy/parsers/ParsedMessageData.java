/*
 * Accumulates one parsed message record: a numeric id and an update version, plus four lists
 * (changes, message text, message ids, message targets). Setters append to these lists and getters
 * read them back by index. The numeric setters use Integer.parseInt, so non-numeric input throws
 * NumberFormatException.
 */
package com.galdalix.packagebuddy.parsers;

import java.util.Vector;

/**
 * Container for parsed message data
 *
 */
public class ParsedMessageData
{
	private int id;
	private int updateVersion;
	private Vector<String> changes;
	private Vector<String> msgQueue;
	private Vector<Integer> msgIDs;
	private Vector<Integer> msgTargets;
	
	public ParsedMessageData()
	{
		// The id stays -1 until setId is called.
		id = -1;
		updateVersion = 0;
		changes = new Vector<String>();
		msgQueue = new Vector<String>();
		msgIDs = new Vector<Integer>();
		msgTargets = new Vector<Integer>();
	}

	public void setId(String s)
	{
		id = Integer.parseInt(s);
	}

	public void setUpdateVer(String s)
	{
		updateVersion = Integer.parseInt(s);
	}
	
	public void setChanges(String s)
	{
		changes.addElement(s);
	}
	
	public void setMsg(String s)
	{
		msgQueue.addElement(s);
	}
	
	public void setMsgId(String s) {
		msgIDs.addElement(Integer.parseInt(s));
	}
	
	public void setMsgTarget(String s) {
		msgTargets.addElement(Integer.parseInt(s));
	}
	
	public int getNumChanges()
	{
		return changes.size();
	}
	
	public int getNumMsgs()
	{
		return msgQueue.size();
	}
	
	public int getId()
	{
		return id;
	}
	
	public int getUpdateVer()
	{
		return updateVersion;
	}
	
	public String getChanges(int i)
	{
		if (i >= changes.size()) {
			return "";
		} else {
			return changes.elementAt(i);
		}
	}
	
	public String getMsg(int i)
	{
		if (i >= msgQueue.size()) {
			return "";
		} else {
			return msgQueue.elementAt(i);
		}
	}
	
	/**
	 * Past the end this returns -1, not an empty string. The message lists are filled
	 * independently, so index i of msgQueue, msgIDs and msgTargets refer to the same message only
	 * if each is appended to in step.
	 */
	public int getMsgId(int i) {
		if (i >= msgIDs.size()) {
			return -1;
		} else {
			return msgIDs.elementAt(i).intValue();
		}
	}
	
	public int getMsgTarget(int i) {
		if (i >= msgTargets.size()) {
			return -1;
		} else {
			return msgTargets.elementAt(i).intValue();
		}
	}
}
