/*
 * Holds one user's profile: login certificate, name, WeId, gender, contact fields, a face picture
 * and a photo, each filled through setters. setFace and setOurPhoto resize the incoming bitmaps to
 * sizes taken from WeApplication. The clear methods recycle those bitmaps and null the fields, so
 * getters return null after clearing.
 */
package com.elvonia.we.data;

import android.graphics.Bitmap;

public class Me {
	private String certificate;//用户验证字
	private String name;//用户姓名
	private String weId;//用户用户名
	private Bitmap face;//头像
	private Bitmap smallFace;//头像小图
	private char gender;//性别 男 女
	private Bitmap ourPhoto;
	private String email;//电邮
	private String tel;//电话
	private String showLove;
	
	public void setCertificate(String cft){
		certificate = cft;
	}
	public String getCertificate(){
		return certificate;
	}
	
	
	public void setName(String name){
		this.name = name;
	}
	public String getName(){
		return name;
	}
	
	public void setWeId(String weId){
		this.weId = weId;
	}
	public String getWeId(){
		return weId;
	}
	
	/**
	 * Both sizes are cut from the same source bitmap: a square of faceLength and one of half that,
	 * rounded, e.g. 101 gives 51. The source aspect ratio is not kept.
	 */
	public void setFace(Bitmap f, WeApplication data){
		//调整图片大小
		face = Bitmap.createScaledBitmap(f, data.faceLength, data.faceLength, false);
		
		smallFace = Bitmap.createScaledBitmap(f, Math.round(data.faceLength*1f/2), 
				Math.round(data.faceLength*1f/2), false);
	}
	public Bitmap getFace(){
		return face;
	}
	public Bitmap getSmallFace(){
		return smallFace;
	}
	
	public void setGender(char gend){
		gender = gend;
	}
	public char getGender(){
		return gender;
	}
	
	public void setOurPhoto(Bitmap bmp, WeApplication data){
		//裁减图片大小
		Bitmap adjustCut = bmp;
		
		// Center-crops to the target ratio before scaling. For a 400x300 target, a 1000x500 bitmap
		// has ratio 2 against 1.33, so a 667-wide strip starting at x=167 is kept and then scaled
		// to 400x300.
		float rateBmp = bmp.getWidth() *1f/ bmp.getHeight();
		float rateRect = data.ourPhotoWidth *1f/ data.ourPhotoHeight;
		if(rateBmp > rateRect){//裁减左右
			float cutWidth = bmp.getHeight() * rateRect;
			float cutStart = (bmp.getWidth() - cutWidth) / 2;
			adjustCut = Bitmap.createBitmap(bmp, Math.round(cutStart), 0, Math.round(cutWidth),  
					bmp.getHeight());
		}else{//裁减上下
			float cutHeight = bmp.getWidth() * (data.ourPhotoHeight*1f / data.ourPhotoWidth);
			float cutStart = (bmp.getHeight() - cutHeight) / 2;
			adjustCut = Bitmap.createBitmap(bmp, 0, Math.round(cutStart), bmp.getWidth(),  
					Math.round(cutHeight));
		}
		ourPhoto = Bitmap.createScaledBitmap(adjustCut, data.ourPhotoWidth, data.ourPhotoHeight, false);
	}
	public Bitmap getOurPhoto(){
		return ourPhoto;
	}
	
	public void setEmail(String email){
		this.email = email;
	}
	public String getEmail(){
		return email;
	}
	
	public void setTel(String tel){
		this.tel = tel;
	}
	public String getTel(){
		return tel;
	}
	
	public void setShowLove(String showLove){
		this.showLove = showLove;
	}
	public String getShowLove(){
		return showLove;
	}
	
	/**
	 * Only name, WeId and face are required; the other fields may be null.
	 */
	public boolean isOk(){
		return (name != null && weId != null && face != null);
	}
	
	public void clearFace(){
		if(face != null){
			face.recycle();
			face = null;
		
			// smallFace is set together with face in setFace, so it is recycled under the same
			// check.
			smallFace.recycle();
			smallFace = null;
		}
	}
	
	public void clearOurPhoto(){
		if(ourPhoto != null){
			ourPhoto.recycle();
			ourPhoto = null;
		}
	}
	
	public void clearAll(){
		certificate = null;
		name = null;
		weId = null;
		gender = 0;
		
		email = null;
		tel = null;
		showLove = null;
		
		clearFace();
		clearOurPhoto();
	}
}
