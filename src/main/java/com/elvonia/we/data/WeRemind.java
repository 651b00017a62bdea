package com.elvonia.we.data;

public class WeRemind
{
	public long id;
	public int type;
	public String title;
	public String content;
	public long time;
	public boolean isAlerm;//是否担任铃声提醒
	public int repeatType;
	//备忘重复类型
	//0是不重复当年该月
	//1是每年重复当年该月
	//2是每月重复
	//3是每天重复
	public int aheadDay;
	//0是当天
	//1是提前一天
	//2是提前两天
	//3是提前三天
	//4是提前四天
	//5是提前五天
	//6是提前六天
	//7是提前七天
	public WeRemind(long id, int type, String title,String content,long time,boolean isAleam, int repeat,int aheadDay)
	{
		// Every value is stored as given. repeatType and aheadDay are not checked against the
		// ranges listed above.
		this.id = id;
		this.type = type;
		this.title = title;
		this.content = content;
		this.time = time;
		this.isAlerm = isAleam;
		this.repeatType = repeat;
		this.aheadDay = aheadDay;
	}
}
