/*
 * Shared base for chat messages. It holds the type code, sender, ids, time and delivery flags,
 * which each subclass constructor fills in. Messages sort by id.
 */
package com.elvonia.we.data;

//消息抽象类
public abstract class WeMessage implements Comparable<WeMessage>
{
	/**
	 * Codes 0 to 2 are content messages. The remaining codes tag system notices, such as the
	 * low-battery notice sent as a "type" property.
	 */
	public static final int MESSAGE_TYPE_TEXT = 0;// 消息类型为文字
	public static final int MESSAGE_TYPE_IMAGE = 1;// 消息类型为图片
	public static final int MESSAGE_TYPE_SOUND = 2;// 消息类型为声音
	public static final int MESSAGE_TYPE_INPUTING = 3;// 消息类型为正在输入
	public static final int MESSAGE_TYPE_INPUTEND = 4;// 消息类型为结束输入
	public static final int MESSAGE_TYPE_SYSTEM_LOWBATTERY = 5;// 消息类型为电池电量过低
	public static final int MESSAGE_TYPE_SYSTEM_NAMESHOWLOVECHANGED = 6;// 消息类型为名字、爱情状态改变
	public static final int MESSAGE_TYPE_SYSTEM_RECEIVE = 7;// 消息类型为已接收消息提醒
	public static final int MESSAGE_TYPE_SYSTEM_READ= 8;// 消息类型为已阅读消息提醒
	public static final int MESSAGE_TYPE_SYSTEM_FACECHANGED = 9;// 消息类型为头像改变
	public static final int MESSAGE_TYPE_SYSTEM_OURPHOTOCHANGED = 10;//消息类型为情侣相册改变
	public static final int MESSAGE_TYPE_SYSTEM_REQUESTPOSITION = 11;//消息类型为请求位置
	public static final int MESSAGE_TYPE_SYSTEM_RESPONSEPOSITION = 12;//消息类型为回复位置
	public static final int MESSAGE_TYPE_SYSTEM_REMIND = 13;// 消息类型为备忘提醒
	public int who;// 谁说的
	public int type;// 消息的类型
	public long id;// 消息标识符
	public long taId;// 消息标识符
	public long time;//时间
	public boolean unRead;// 是否阅读消息了
	public boolean sentError;// 是否消息发送失败了
	public boolean isReceived;// 是否消息发送成功了
	
	@Override
	public int compareTo(WeMessage msg)
	{
		// Only id is compared, so two messages with equal ids compare as 0 even when their times
		// differ. Long.compare avoids the overflow that subtracting two longs could hit.
		return Long.compare(id, msg.id);
	}
}
