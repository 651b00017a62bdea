/*
 * Image chat message that carries a bitmap, its file name and a longitude/latitude pair. The short
 * constructor builds a new unread message and leaves id and taId at 0. The long one rebuilds a
 * message from every stored field.
 */
package com.elvonia.we.data;

import android.graphics.Bitmap;

public class WeImageMessage extends WeMessage
{
	public Bitmap msg;
	public String fileName;
	public double longitude,latitude;
	public WeImageMessage(Bitmap msg,String fileName,double longitude, double latitude,int who,long time)
	{
		super();
		this.type = MESSAGE_TYPE_IMAGE;
		this.msg = msg;
		this.fileName=fileName;
		this.who = who;
		this.time = time;
		this.longitude = longitude;
		this.latitude = latitude;
		this.unRead = true;
	}
	/**
	 * Unlike the short constructor, this one takes unRead and isReceived from the caller;
	 * sentError stays false.
	 */
	public WeImageMessage(Bitmap msg,String fileName,long id,long taId,int who,long time,double longitude, double latitude, boolean unRead, boolean isReceived  )
	{
		super();
		this.type = MESSAGE_TYPE_IMAGE;
		this.msg = msg;
		this.fileName=fileName;
		this.who = who;
		this.id = id;
		this.taId = taId;
		this.time = time;
		this.longitude = longitude;
		this.latitude = latitude;
		this.unRead = unRead;
		this.isReceived = isReceived;
	}
}
