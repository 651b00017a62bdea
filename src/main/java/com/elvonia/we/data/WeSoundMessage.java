/*
 * Sound chat message that stores an audio file name and a time length instead of content. The
 * short constructor marks a new message unread. The long one restores the ids and the read and
 * received flags from its arguments.
 */
package com.elvonia.we.data;

public class WeSoundMessage extends WeMessage
{
	public String fileName;
	public int timeLength;
	public WeSoundMessage(String fileName,int timeLength,int who,long time)
	{
		super();
		this.type = MESSAGE_TYPE_SOUND;
		this.fileName=fileName;
		this.timeLength = timeLength;
		this.who = who;
		this.time = time;
		this.unRead = true;
	}
	
	public WeSoundMessage(String fileName,int timeLength,int who,long id,long taId,long time,boolean unRead,boolean isReceived)
	{
		super();
		this.type = MESSAGE_TYPE_SOUND;
		this.fileName=fileName;
		this.timeLength = timeLength;
		this.who = who;
		this.id = id;
		this.taId = taId;
		this.time = time;
		this.unRead = unRead;
		this.isReceived = isReceived;
	}
}
