/*
 * Text chat message that holds its string in msg. The three-argument constructor makes a new
 * unread message with both ids at 0; the longer one restores every stored field.
 */
package com.elvonia.we.data;

//文字消息类
public class WeTextMessage extends WeMessage
{
	public String msg;
	public WeTextMessage(String msg,int who,long time)
	{
		super();
		this.type = MESSAGE_TYPE_TEXT;
		this.who = who;
		this.msg = msg;
		this.time = time;
		this.unRead = true;
	}
	public WeTextMessage(String msg,int who,long id,long taId,long time, boolean unRead, boolean isReceived)
	{
		super();
		this.type = MESSAGE_TYPE_TEXT;
		this.who = who;
		this.msg = msg;
		this.id = id;
		this.taId = taId;
		this.time = time;
		this.unRead = unRead;
		this.isReceived = isReceived;
	}
}
