/*
 * Holds one person's profile: name, id, match code, contact details, and a face image stored at
 * two sizes. isOk reports whether name, id and face are all present. clearAll resets every field
 * and frees the face bitmaps.
 */
package com.elvonia.we.data;

import android.graphics.Bitmap;

public class Ta {
	
	private String name;
	private String weId;
	private int matchCode;
	private Bitmap face;
	private Bitmap smallFace;
	
	private char gender;
	private String tel;
	private String email;
	private String certificate;
	private String showLove;
	
	public void setName(String n) {
		name = n;
	}
	
	public String getName() {
		return name;
	}
	
	public void setWeId(String wi) {
		weId = wi;
	}
	
	public String getWeId() {
		return weId;
	}
	
	/**
	 * Scales the source into a faceLength square and a half-size square, rounded. With faceLength
	 * 75, that gives 75 and 38 pixels. The source bitmap is not recycled here.
	 */
	public void setFace(Bitmap f, WeApplication app) {
		face = Bitmap.createScaledBitmap(f, app.faceLength, app.faceLength, false);
		smallFace = Bitmap.createScaledBitmap(f, 
				Math.round(app.faceLength / 2.0f), Math.round(app.faceLength / 2.0f), false);
	}
	
	public Bitmap getFace() {
		return face;
	}
	
	public Bitmap getSmallFace() {
		return smallFace;
	}
	
	public void setMatchCode(int m) {
		matchCode = m;
	}
	
	public int getMatchCode() {
		return matchCode;
	}
	
	public void setGender(char g) {
		gender = g;
	}
	
	public char getGender() {
		return gender;
	}
	
	public void setTel(String t) {
		tel = t;
	}
	
	public String getTel() {
		return tel;
	}
	
	public void setEmail(String e) {
		email = e;
	}
	
	public String getEmail() {
		return email;
	}
	
	public void setCertificate(String c) {
		certificate = c;
	}
	
	public String getCertificate() {
		return certificate;
	}
	
	public void setShowLove(String s) {
		showLove = s;
	}
	
	public String getShowLove() {
		return showLove;
	}
	
	public boolean isOk() {
		return name != null && weId != null && face != null;
	}
	
	/**
	 * face and smallFace are only set together, so testing face covers both. After this call both
	 * getters return null.
	 */
	public void clearFace() {
		if(face != null) {
			face.recycle();
			face = null;
			smallFace.recycle();
			smallFace = null;
		}
	}
	
	public void clearAll() {
		name = null;
		weId = null;
		
		matchCode = 0;
		// Resets gender to the char with code 0.
		gender = 0;
		tel = null;
		email = null;
		certificate = null;
		showLove = null;
		clearFace();
	}
}
