/*
 * Stores and reads a per-account SQLite database with three tables: chat messages, favourited
 * copies of messages, and reminders. The constructor only chooses the file path. open() must run
 * before any other method, because every method uses the db field it sets, and close() clears that
 * field again. Writers turn message subclasses into ContentValues according to their type code.
 * Readers walk cursors by fixed column index and rebuild WeTextMessage, WeImageMessage or
 * WeSoundMessage objects, loading and downscaling image files from disk as they go. Reminder row
 * ids also serve as PendingIntent request codes when their alarms are cancelled.
 */
package com.elvonia.we.data;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.elvonia.we.otherview.RemindAlarmReceiver;
import com.elvonia.we.otherview.WeService;

import java.io.File;
import java.util.ArrayList;

public class WeDatabaseAdapter {
	/**
	 * Absolute file path handed to SQLiteOpenHelper, set once in the constructor.
	 */
	private String dbName;
	private final String messageTableName = "message";
	private final String favoriteMessageTableName = "favoritemessage";
	private final String remindTableName = "remind";
	/**
	 * Any change to this number makes onUpgrade drop and rebuild all three tables, which deletes
	 * every stored row.
	 */
	private final int dbVersion = 18;
	private Context context;

	/**
	 * Null until open() succeeds and again after close(); the query and update methods use it
	 * without a null check.
	 */
	private SQLiteDatabase db = null;
	private DBOpenHelper dbOpenHelper = null;
	/**
	 * Supplies app.me.getWeId() for file paths and bmpMessageLength, the longest side allowed for
	 * decoded images.
	 */
	private WeApplication app;

	public WeDatabaseAdapter(Context context, WeApplication app) {
		this.context = context;
		this.app = app;
		// Each id from app.me.getWeId() gets its own folder and database file; image file names
		// stored in rows are resolved against the same folder.
		File parent = new File(Environment.getExternalStorageDirectory(), "/we/"
					+ app.me.getWeId());
		File file;
		// exists() is tested first because mkdirs() returns false for a folder that is already
		// there, so mkdirs() only decides the case where the folder is missing.
		if (parent.exists() || parent.mkdirs()) {
			file = new File(parent.getPath() + "/welove_1_1.db");
		} else {
			// 文件创建失败使用内置存储空间
			file = new File(context.getFilesDir().getPath() + "/we/"
					+ app.me.getWeId() + "/welove_1_1.db");
			// The internal fallback folder is created here because SQLite does not create missing
			// parent folders when it opens a file.
			if (!file.getParentFile().exists())
				file.getParentFile().mkdirs();
		}
		this.dbName = file.getAbsolutePath();
	}

	// ===打开数据库===
	public void open() throws SQLiteException {
		// A new helper is built on every call; the first open of a new file runs onCreate, and a
		// stored version different from dbVersion runs onUpgrade.
		dbOpenHelper = new DBOpenHelper(context, dbName, null, dbVersion);
		try {
			// If the writable open throws, the read-only fallback is returned, and on that handle
			// only the query methods can work.
			db = dbOpenHelper.getWritableDatabase();
		} catch (SQLiteException ex) {
			// 如果以可写的方式打开失败，则以只读的方式再次尝试
			db = dbOpenHelper.getReadableDatabase();
		}

	}

	// ===关闭数据库===
	public void close() {
		// Clearing the field lets close() be called twice in a row; open() must be called again
		// before any further use.
		if (db != null) {
			db.close();
			db = null;
		}
	}

	// ===添加新消息===
	public void addMessage(WeMessage message) {
		// who, type and tm are common to every message; type-specific columns are filled below,
		// and columns not set stay null.
		ContentValues newValues = new ContentValues();
		newValues.put("who", message.who);
		newValues.put("type", message.type);
		newValues.put("tm", message.time);

		// Each case casts to the subclass that matches the type code, so a message whose class
		// does not match its type throws ClassCastException; unknown type codes add no content
		// columns.
		switch (message.type) {
		case WeMessage.MESSAGE_TYPE_TEXT:
			newValues.put("msg", ((WeTextMessage) message).msg);
			break;
		case WeMessage.MESSAGE_TYPE_IMAGE:
			newValues.put("filename", ((WeImageMessage) message).fileName);
			newValues.put("longitude", ((WeImageMessage) message).longitude);
			newValues.put("latitude", ((WeImageMessage) message).latitude);
			break;
		case WeMessage.MESSAGE_TYPE_SOUND:
			newValues.put("filename", ((WeSoundMessage) message).fileName);
			newValues.put("timelength", ((WeSoundMessage) message).timeLength);
			break;
		}

		// Flags are stored as the text "true" or "false"; readers turn them back with
		// Boolean.parseBoolean, which yields true only for "true" in any letter case.
		newValues.put("isunread", String.valueOf(message.unRead));
		newValues.put("isreceived", String.valueOf(message.isReceived));
		// taid is written only when who is 1, and other rows keep the column default 0. The insert
		// below writes the new row id back into message.id, or -1 if the insert fails.
		if (message.who == 1)
			newValues.put("taid", message.taId);
		
		// 将新记录插入到数据库中
		message.id = db.insert(messageTableName, null, newValues);
	}

	// ===添加收藏消息===
	public void addFavoriteMessage(WeMessage message, long serverid) {
		// Copies the message columns into the favourites table, keeping its local id in msgid and
		// the given serverid. isFavorited and getFavoriteServerId look rows up by msgid, while
		// deleteFavoriteMessageById uses serverid. Unlike addMessage, no flags or taid are stored,
		// and the insert result is discarded.
		ContentValues newValues = new ContentValues();

		newValues.put("who", message.who);
		newValues.put("type", message.type);
		newValues.put("tm", message.time);
		newValues.put("msgid", message.id);
		newValues.put("serverid", serverid);

		switch (message.type) {
		case WeMessage.MESSAGE_TYPE_TEXT:
			newValues.put("msg", ((WeTextMessage) message).msg);
			break;
		case WeMessage.MESSAGE_TYPE_IMAGE:
			newValues.put("filename", ((WeImageMessage) message).fileName);
			newValues.put("longitude", ((WeImageMessage) message).longitude);
			newValues.put("latitude", ((WeImageMessage) message).latitude);
			break;
		case WeMessage.MESSAGE_TYPE_SOUND:
			newValues.put("filename", ((WeSoundMessage) message).fileName);
			newValues.put("timelength", ((WeSoundMessage) message).timeLength);
			break;
		}

		// 将新记录插入到数据库中
		db.insert(favoriteMessageTableName, null, newValues);
	}

	// ===添加新提醒===
	public long addRemind(int type, String title, String content, long time,
			boolean isAlerm, int repeatType, int aheadDay) {
		// Returns the new row id, or -1 on failure; that id is the request code the
		// alarm-cancelling methods below use when they rebuild PendingIntents.
		ContentValues newValues = new ContentValues();
		newValues.put("type", type);
		newValues.put("title", title);
		newValues.put("content", content);
		newValues.put("tm", time);
		newValues.put("isalerm", String.valueOf(isAlerm));
		newValues.put("repeattype", repeatType);
		newValues.put("aheadday", aheadDay);
		// 将新记录插入到数据库中
		return db.insert(remindTableName, null, newValues);
	}

	// ===设置提醒===
	public void setRemind(long id, int type, String title, String content,
			long time, boolean isAlerm, int repeatType, int aheadDay) {
		// Rewrites every column of the row with the given id; an id that has no row updates
		// nothing.
		ContentValues newValues = new ContentValues();
		newValues.put("type", type);
		newValues.put("title", title);
		newValues.put("content", content);
		newValues.put("tm", time);
		newValues.put("isalerm", String.valueOf(isAlerm));
		newValues.put("repeattype", repeatType);
		newValues.put("aheadday", aheadDay);
		db.update(remindTableName, newValues, "id=" + id, null);
	}

	// ===设置读取状态===
	public void setRead(long id) {
		ContentValues newValues = new ContentValues();
		newValues.put("isreceived", String.valueOf(true));
		newValues.put("isunread", String.valueOf(false));
		db.update(messageTableName, newValues, "id=" + id, null);
	}

	/**
	 * A null where clause marks every row of the message table received and read.
	 */
	public void setAllRead() {
		ContentValues newValues = new ContentValues();
		newValues.put("isreceived", String.valueOf(true));
		newValues.put("isunread", String.valueOf(false));
		db.update(messageTableName, newValues, null, null);
	}

	// ===设置接收状态===
	public void setReceived(long id) {
		// Only isreceived changes here, and isunread keeps its stored value.
		ContentValues newValues = new ContentValues();
		newValues.put("isreceived", String.valueOf(true));
		db.update(messageTableName, newValues, "id=" + id, null);
	}

	// ===使提醒过期===
	public void setPastRemind(long id, int type) {
		ContentValues newValues = new ContentValues();
		// Only the type column changes. getReminds splits its lists on type 1, and
		// cancelAllRemindAlarms only looks at types below 100, so the new type decides where the
		// row appears.
		newValues.put("type", type);
		db.update(remindTableName, newValues, "id=" + id, null);
	}

	// ===获取消息列表===
	public ArrayList<WeMessage> getMessages(int number, long fromId) {
		// Returns up to number messages with an id below fromId, or the newest ones when fromId is
		// -1, for paging backwards through history.
		ArrayList<WeMessage> messages = new ArrayList<WeMessage>();
		Cursor results;
		if (fromId != -1) {
			// Sort order and limit are appended to the orderBy argument, for example "id desc
			// limit 0,20" when number is 20.
			results = db.query(messageTableName, null, "id" + "<" + fromId,
					null, null, null, "id" + " desc limit 0," + number);
		} else {
			results = db.query(messageTableName, null, null, null, null, null,
					"id" + " desc limit 0," + number);
		}

		int count = results.getCount();
		if (count == 0) {
			results.close();
			return messages;
		}
		if (results.moveToLast()) {
			if (count >= number)
				count = number;
			// The limit already keeps count at or below number. Starting from the last row, moving
			// back count-1 lands on position 0: with 20 rows, position 19 minus 19 gives 0. Rows
			// are therefore read from the highest id down, and the list comes out newest first.
			results.move(-(count - 1));
			Bitmap bitMsg = null;
			for (int i = 0; i < count; i++) {
				WeMessage msg = null;
				// Columns are read by index in create-table order: 0 id, 1 who, 2 type, 3 tm, 4
				// msg, 5 filename, 6 longitude, 7 latitude, 8 timelength, 9 isunread, 10
				// isreceived, 11 taid.
				int msgType = results.getInt(2);
				switch (msgType) {
				case WeMessage.MESSAGE_TYPE_TEXT:
					msg = new WeTextMessage(results.getString(4),
							results.getInt(1), results.getLong(0),
							results.getLong(11), results.getLong(3),
							Boolean.parseBoolean(results.getString(9)),
							Boolean.parseBoolean(results.getString(10)));
					break;
				case WeMessage.MESSAGE_TYPE_IMAGE:
					try {

						// The image is looked for first under the external folder, then under the
						// internal files folder. If neither file exists, break leaves the switch
						// with msg still null, so the row is skipped but the cursor still
						// advances.
						File file = new File(Environment
								.getExternalStorageDirectory(), "/we/"
								+ app.me.getWeId() + "/"
								+ results.getString(5));
						if (!file.exists()) {
							file = new File(context.getFilesDir().getPath()
									+ "/we/" + app.me.getWeId() + "/"
									+ results.getString(5));
							if (!file.exists())
								break;
						}
						BitmapFactory.Options opt = new BitmapFactory.Options();
						// A bounds-only decode fills outWidth and outHeight without allocating
						// pixels, so the sample size can be chosen before the real decode.
						opt.inJustDecodeBounds = true;
						Bitmap bmp = BitmapFactory.decodeFile(
								file.getAbsolutePath(), opt);
						int picWidth = opt.outWidth;
						int picHeight = opt.outHeight;
						opt.inSampleSize = 1;
						// The longer side is divided by bmpMessageLength with integer division:
						// for a 1000x3000 image and a limit of 400, 3000/400 is 7, so the decoder
						// is asked to shrink each side by about that factor.
						if (picWidth < picHeight) {
							if (picHeight > app.bmpMessageLength)
								opt.inSampleSize = Math.round(picHeight
										/ app.bmpMessageLength);
						} else {
							if (picWidth > app.bmpMessageLength)
								opt.inSampleSize = Math.round(picWidth
										/ app.bmpMessageLength);
						}
						opt.inJustDecodeBounds = false;
						bmp = BitmapFactory.decodeFile(file.getAbsolutePath(),
								opt);
						bitMsg = bmp;
						// A side still over the limit after sampling is scaled so the longer side
						// equals bmpMessageLength and the aspect ratio is kept: a 600x900 bitmap
						// with limit 400 becomes 267x400, since 600*400/900 is 266.7 rounded.
						if (bmp.getWidth() > app.bmpMessageLength
								|| bmp.getHeight() > app.bmpMessageLength) {

							if (bmp.getWidth() < bmp.getHeight()) {
								bmp = Bitmap
										.createScaledBitmap(
												bmp,
												Math
														.round((float) bmp
																.getWidth()
																* (float) app.bmpMessageLength
																/ (float) bmp
																		.getHeight()),
												app.bmpMessageLength, false);
							} else {
								bmp = Bitmap
										.createScaledBitmap(
												bmp,
												app.bmpMessageLength,
												Math
														.round((float) bmp
																.getHeight()
																* (float) app.bmpMessageLength
																/ (float) bmp
																		.getWidth()),
												false);
							}
						}
						bitMsg = bmp;
					} catch (Exception ex) {
					}
					// The image message is built only when bitMsg is non-null; exceptions from
					// decoding are swallowed by the empty catch above.
					if (bitMsg != null) {
						msg = new WeImageMessage(bitMsg, results.getString(5),
								results.getLong(0), results.getLong(11),
								results.getInt(1), results.getLong(3), results
										.getDouble(6), results.getDouble(7),
								Boolean.parseBoolean(results.getString(9)),
								Boolean.parseBoolean(results.getString(10)));
					}
					break;
				case WeMessage.MESSAGE_TYPE_SOUND:
					// Sound rows carry only the file name and timelength; the audio file itself is
					// not checked here.
					msg = new WeSoundMessage(results.getString(5), results
							.getInt(8), results.getInt(1), results.getLong(0),
							results.getLong(11),results.getLong(3),
							Boolean.parseBoolean(results.getString(9)),
							Boolean.parseBoolean(results.getString(10)));
					break;
				}
				if (msg != null)
					messages.add(msg);
				// The loop counts rows instead of testing moveToNext, so the cursor must be
				// advanced explicitly on every pass, skipped rows included.
				results.moveToNext();
			}
		}
		results.close();
		return messages;
	}

	// ===获取收藏消息列表===
	public ArrayList<WeMessage> getFavoriteMessages() {
		// Returns every favourite with the newest tm first, using the same file lookup and image
		// downscaling as getMessages.
		ArrayList<WeMessage> messages = new ArrayList<WeMessage>();
		Cursor results = db.query(favoriteMessageTableName, null, null, null,
				null, null, "tm" + " desc");
		int count = results.getCount();
		if (count == 0) {
			results.close();
			return messages;
		}
		if (results.moveToFirst()) {
			Bitmap bitMsg = null;
			do {
				WeMessage msg = null;
				int msgType = results.getInt(2);
				switch (msgType) {
				case WeMessage.MESSAGE_TYPE_TEXT:
					// Favourite rows rebuild messages with the original local id from msgid
					// (column 9), taid 0, and fixed flags: not unread, received.
					msg = new WeTextMessage(results.getString(4), results
							.getInt(1), results.getLong(9), 0,
							results.getLong(3), false, true);
					break;
				case WeMessage.MESSAGE_TYPE_IMAGE:
					try {
						File file = new File(Environment
								.getExternalStorageDirectory(), "/we/"
								+ app.me.getWeId() + "/"
								+ results.getString(5));
						if (!file.exists()) {
							file = new File(context.getFilesDir().getPath()
									+ "/we/" + app.me.getWeId() + "/"
									+ results.getString(5));
							// Inside the do-while, continue jumps to the moveToNext() test, so a
							// row whose image file is missing is skipped without ending the loop.
							if (!file.exists())
								continue;
						}
						BitmapFactory.Options opt = new BitmapFactory.Options();
						opt.inJustDecodeBounds = true;

						Bitmap bmp = BitmapFactory.decodeFile(
								file.getAbsolutePath(), opt);
						int picWidth = opt.outWidth;
						int picHeight = opt.outHeight;
						opt.inSampleSize = 1;
						if (picWidth < picHeight) {
							if (picHeight > app.bmpMessageLength)
								opt.inSampleSize = Math.round(picHeight
										/ app.bmpMessageLength);
						} else {
							if (picWidth > app.bmpMessageLength)
								opt.inSampleSize = Math.round(picWidth
										/ app.bmpMessageLength);
						}
						opt.inJustDecodeBounds = false;
						bmp = BitmapFactory.decodeFile(file.getAbsolutePath(),
								opt);
						bitMsg = bmp;
						if (bmp.getWidth() > app.bmpMessageLength
								|| bmp.getHeight() > app.bmpMessageLength) {

							if (bmp.getWidth() < bmp.getHeight()) {
								bmp = Bitmap
										.createScaledBitmap(
												bmp,
												Math
														.round((float) bmp
																.getWidth()
																* (float) app.bmpMessageLength
																/ (float) bmp
																		.getHeight()),
												app.bmpMessageLength, false);
							} else {
								bmp = Bitmap
										.createScaledBitmap(
												bmp,
												app.bmpMessageLength,
												Math
														.round((float) bmp
																.getHeight()
																* (float) app.bmpMessageLength
																/ (float) bmp
																		.getWidth()),
												false);
							}
						}
						bitMsg = bmp;
					} catch (Exception ex) {
					}
					if (bitMsg != null) {
						msg = new WeImageMessage(bitMsg, results.getString(5),
								results.getLong(9), 0, results.getInt(1),
								results.getLong(3), results.getDouble(6),
								results.getDouble(7), false, true);
					}
					break;
				case WeMessage.MESSAGE_TYPE_SOUND:
					msg = new WeSoundMessage(results.getString(5), results
							.getInt(8), results.getInt(1), results.getLong(9),
							0, results.getLong(3), false, true);
					break;
				}
				if (msg != null)
					messages.add(msg);
			} while (results.moveToNext());
		}
		results.close();
		return messages;
	}

	// ===获取收藏文本消息列表===
	public ArrayList<WeMessage> getFavoriteTextMessages() {
		ArrayList<WeMessage> messages = new ArrayList<WeMessage>();
		// Every row matching type 0 is built as a WeTextMessage, so no switch on the type is
		// needed.
		Cursor results = db.query(favoriteMessageTableName, null, "type" + "="
				+ 0, null, null, null, "tm" + " desc");
		int count = results.getCount();
		if (count == 0) {
			results.close();
			return messages;
		}
		if (results.moveToFirst()) {
			do {
				WeMessage msg = new WeTextMessage(results.getString(4), results
						.getInt(1), results.getLong(9), 0, results.getLong(3),
						false, true);
				if (msg != null)
					messages.add(msg);
			} while (results.moveToNext());
		}
		results.close();
		return messages;
	}

	// ===获取收藏图片消息列表===
	public ArrayList<WeMessage> getFavoriteImageMessages() {
		ArrayList<WeMessage> messages = new ArrayList<WeMessage>();
		// Every row matching type 1 is decoded as an image, with the same two-folder lookup,
		// two-step decode and downscale as getMessages; rows whose file is missing are skipped
		// through continue.
		Cursor results = db.query(favoriteMessageTableName, null, "type" + "="
				+ 1, null, null, null, "tm" + " desc");
		int count = results.getCount();
		if (count == 0) {
			results.close();
			return messages;
		}
		if (results.moveToFirst()) {
			Bitmap bitMsg = null;
			do {
				WeMessage msg = null;
				try {
					File file = new File(Environment
							.getExternalStorageDirectory(), "/we/"
							+ app.me.getWeId() + "/" + results.getString(5));
					if (!file.exists()) {
						file = new File(context.getFilesDir().getPath()
								+ "/we/" + app.me.getWeId() + "/"
								+ results.getString(5));
						if (!file.exists())
							continue;
					}
					BitmapFactory.Options opt = new BitmapFactory.Options();
					opt.inJustDecodeBounds = true;

					Bitmap bmp = BitmapFactory.decodeFile(file
							.getAbsolutePath(), opt);
					int picWidth = opt.outWidth;
					int picHeight = opt.outHeight;
					opt.inSampleSize = 1;
					if (picWidth < picHeight) {
						if (picHeight > app.bmpMessageLength)
							opt.inSampleSize = Math.round(picHeight
									/ app.bmpMessageLength);
					} else {
						if (picWidth > app.bmpMessageLength)
							opt.inSampleSize = Math.round(picWidth
									/ app.bmpMessageLength);
					}
					opt.inJustDecodeBounds = false;
					bmp = BitmapFactory.decodeFile(file.getAbsolutePath(), opt);
					bitMsg = bmp;
					if (bmp.getWidth() > app.bmpMessageLength
							|| bmp.getHeight() > app.bmpMessageLength) {
						if (bmp.getWidth() < bmp.getHeight()) {
							bmp = Bitmap.createScaledBitmap(bmp, Math
									.round((float) bmp.getWidth()
											* (float) app.bmpMessageLength
											/ (float) bmp.getHeight()),
									app.bmpMessageLength, false);
						} else {
							bmp = Bitmap.createScaledBitmap(bmp,
									app.bmpMessageLength, Math
											.round((float) bmp.getHeight()
													* (float) app.bmpMessageLength
													/ (float) bmp.getWidth()),
									false);
						}
					}
					bitMsg = bmp;
				} catch (Exception ex) {
				}
				if (bitMsg != null) {
					msg = new WeImageMessage(bitMsg, results.getString(5),
							results.getLong(9), 0, results.getInt(1), results
									.getLong(3), results.getDouble(6), results
									.getDouble(7), false, true);
				}
				if (msg != null)
					messages.add(msg);
			} while (results.moveToNext());
		}
		results.close();
		return messages;
	}

	// ===获取收藏语音消息列表===
	public ArrayList<WeMessage> getFavoriteSoundMessages() {
		ArrayList<WeMessage> messages = new ArrayList<WeMessage>();
		// Every row matching type 2 is built as a WeSoundMessage from its filename and timelength.
		Cursor results = db.query(favoriteMessageTableName, null, "type" + "="
				+ 2, null, null, null, "tm" + " desc");
		int count = results.getCount();
		if (count == 0) {
			results.close();
			return messages;
		}
		if (results.moveToFirst()) {
			do {
				WeMessage msg = new WeSoundMessage(results.getString(5),
						results.getInt(8), results.getInt(1),
						results.getLong(9), 0, results.getLong(3), false, true);
				if (msg != null)
					messages.add(msg);
			} while (results.moveToNext());
		}
		results.close();
		return messages;
	}

	// ===获取收藏serverid===
	public long getFavoriteServerId(long msgid) {
		// Returns 0 when no favourite has the given msgid; if several rows match, the serverid of
		// the first row is returned.
		long result = 0;
		Cursor results = db.query(favoriteMessageTableName,
				new String[] { "serverid" }, "msgid" + "=" + msgid, null, null,
				null, null);
		int count = results.getCount();
		if (count != 0 && results.moveToFirst()) {
			result = results.getLong(0);
		}
		results.close();
		return result;
	}

	// ===判断收藏是否为空===
	public boolean favoriteMessageEmpty() {
		boolean result = false;
		// The "limit 0,1" is carried in the orderBy string, so at most one id is fetched just to
		// test whether the table is empty.
		Cursor results = db.query(favoriteMessageTableName,
				new String[] { "id" }, null, null, null, null, "id"
						+ " limit 0,1;");
		int count = results.getCount();
		results.close();
		if (count == 0)
			result = true;
		return result;
	}

	// ===获取提醒列表===
	public ArrayList<WeRemind> getReminds(int listType) {
		ArrayList<WeRemind> reminds = new ArrayList<WeRemind>();
		Cursor results;
		// A listType of 1 returns every reminder whose type is not 1, ordered by type, then newest
		// tm, then newest id. Any other value returns the type-1 rows, including those seeded by
		// onCreate, in id order.
		if (listType == 1)
			results = db.query(remindTableName, null, "type" + "<>" + 1, null,
					null, null, "type" + " asc," + "tm" + " desc,id desc");
		else
			results = db.query(remindTableName, null, "type" + "=" + 1, null,
					null, null, "id");
		while (results.moveToNext()) {
			// Reminder columns by index: 0 id, 1 type, 2 title, 3 content, 4 tm, 5 isalerm stored
			// as text, 6 repeattype, 7 aheadday.
			WeRemind remind = new WeRemind(results.getLong(0),
					results.getInt(1), results.getString(2),
					results.getString(3), results.getLong(4), Boolean
							.parseBoolean(results.getString(5)), results
							.getInt(6), results.getInt(7));
			if (remind != null)
				reminds.add(remind);
		}
		results.close();
		return reminds;
	}

	// ===获取某一提醒===
	public WeRemind getRemind(long id) {
		// Stays null when no row has the given id.
		WeRemind remind = null;

		Cursor results = db.query(remindTableName, null, "id" + "=" + id, null,
				null, null, null);
		if (results.moveToFirst()) {
			remind = new WeRemind(results.getLong(0), results.getInt(1),
					results.getString(2), results.getString(3), results
							.getLong(4), Boolean.parseBoolean(results
							.getString(5)), results.getInt(6), results.getInt(7));
		}
		results.close();
		return remind;
	}

	// ===关闭所有提醒闹钟===
	public void cancelAllRemindAlarms(AlarmManager alarmManager, Context context) {
		// Only rows with a type below 100 have their alarm cancelled; the seeded type-112 row, and
		// any other type of 100 or more, is left alone.
		Cursor results = db.query(remindTableName, null, "type" + "<"
				+ 100, null, null, null, null);
		while (results.moveToNext()) {
			// A PendingIntent is matched by its intent and request code, so the same receiver
			// intent plus the row id cast to int yields the pending intent that
			// AlarmManager.cancel removes.
			Intent intent = new Intent(context, RemindAlarmReceiver.class);
			PendingIntent sender = PendingIntent.getBroadcast(context, Integer
					.valueOf((int) results.getLong(0)), intent, 0);
			// 取消闹钟
			alarmManager.cancel(sender);
		}
		results.close();
	}

	// ===获取相识天数===
	public int getLoveDays() {
		int result = 0;
		// Looks up the seeded type-1 reminder whose title matches this literal; its tm holds a
		// millisecond timestamp.
		Cursor results = db.query(remindTableName, new String[] { "tm" },
				"type" + "=" + 1 + " and " + "title" + "=" + "'第一次相遇'",
				null, null, null, null);

		// A tm of 0 is the seeded unset value and gives 0 days. Otherwise, elapsed milliseconds
		// are divided down to whole days, rounding toward zero: a date 10 days and 5 hours ago
		// gives 10.
		if (results.moveToFirst())
			if (results.getInt(0) != 0)
				result = (int) ((System.currentTimeMillis() - results.getLong(0)) / 1000 / 60 / 60 / 24);
		results.close();
		return result;
	}

	// ===删除所有消息===
	public void clear() {
		// Removes every message row; favourites live in their own table and are not affected.
		db.delete(messageTableName, null, null);
	}

	// ===删除收藏消息===
	public void clearFavorite() {
		db.delete(favoriteMessageTableName, null, null);
	}

	// ===清空提醒===
	public void clearRemind() {
		db.delete(remindTableName, null, null);
	}

	// ===根据Id删除消息===
	public void deleteMessageById(long id) {
		db.delete(messageTableName, "id" + "=" + id, null);
	}

	// ===根据serverId删除收藏消息===
	public void deleteFavoriteMessageById(long id) {
		// Matches on serverid, not on the local id, even though the parameter is named id.
		db.delete(favoriteMessageTableName, "serverid" + "=" + id, null);
	}

	// ===根据Id删除提醒===
	public void deleteRemindById(long id) {
		db.delete(remindTableName, "id" + "=" + id, null);
	}

	// ===根据title、content删除提醒===
	public void deleteRemindByTitleContent(String title, String content,
			Context context) {
		// Only the first row matching both title and content is removed. An id of 0 means not
		// found, because SQLite assigns integer primary keys from 1 unless an id is given
		// explicitly.
		long id = 0;
		Cursor results = db.query(remindTableName, new String[] { "id" },
				"title=? and content=?",
				new String[] { String.valueOf(title), String.valueOf(content) },
				null, null, null);
		if (results.moveToFirst())
			id = results.getLong(0);
		results.close();
		if (id != 0) {
			db.delete(remindTableName, "id" + "=" + id, null);
			Intent intent = new Intent(context, RemindAlarmReceiver.class);
			PendingIntent sender = PendingIntent.getBroadcast(context, Integer
					.valueOf((int) id), intent, 0);
			// Cancels through the static WeService.service alarmManager, not through a parameter,
			// so that service must be set when this runs.
			WeService.service.alarmManager.cancel(sender);
		}
	}

	// ===检测某一消息是否存在===
	public boolean isExist(long id) {
		// Fetches all columns just to count the matching rows; returns true when a message with
		// this id exists.
		Cursor results = db.query(messageTableName, null, "id" + "=" + id,
				null, null, null, null);
		int count = results.getCount();
		results.close();
		if (count == 0)
			return false;
		return true;
	}

	// ===检测某一消息是否已经被收藏===
	public boolean isFavorited(long messageId) {
		// True when any favourite row holds this message id in msgid.
		Cursor results = db.query(favoriteMessageTableName, null, "msgid"
				+ "=" + messageId, null, null, null, null);
		int count = results.getCount();
		results.close();
		if (count == 0)
			return false;
		return true;
	}

	/**
	 * Creates the three tables and seeds reminders on the first open of a file; any version change
	 * drops all tables and rebuilds them.
	 */
	private class DBOpenHelper extends SQLiteOpenHelper {

		public DBOpenHelper(Context context, String name,
				SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		// 创建数据库信息，建表语句
		private String createSql = "create table message(id integer primary key,who integer not null,type integer not null," +
				"tm integer not null,msg text null,filename text null,longitude real null,latitude real null,timelength integer null," +
				"isunread text null,isreceived text not null default 1,taid integer null default 0);";
		private String createFavoriteSql = "create table favoritemessage(id integer primary key,who integer not null," +
				"type integer not null,tm integer not null,msg text null,filename text null,longitude real null,latitude real null,timelength integer null," +
				"msgid integer not null,serverid integer not null);";
		private String createRemindSql = "create table remind(id integer primary key,type integer not null," +
				"title text not null,content text null,tm integer not null,isalerm text not null,repeattype integer not null,aheadday integer not null);";
		

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(createSql);
			db.execSQL(createFavoriteSql);
			db.execSQL(createRemindSql);
			
			//添加默认提醒
			db.execSQL("insert into " + remindTableName + "(type,title,tm,isalerm,repeattype,aheadday) " +
					 		"values(1,'女生的生日',0,'false',0,0)");
			db.execSQL("insert into " + remindTableName + "(type,title,tm,isalerm,repeattype,aheadday) " +
					 		"values(1,'男生的生日',0,'false',0,0)");
			db.execSQL("insert into " + remindTableName + "(type,title,tm,isalerm,repeattype,aheadday) " +
			 		"values(1,'第一次相遇',0,'false',0,0)");
			db.execSQL("insert into " + remindTableName + "(type,title,tm,isalerm,repeattype,aheadday) " +
			 		"values(1,'第一次牵手',0,'false',0,0)");
			db.execSQL("insert into " + remindTableName + "(type,title,tm,isalerm,repeattype,aheadday) " +
			 		"values(1,'第一次拥吻',0,'false',0,0)");
			db.execSQL("insert into " + remindTableName + "(type,title,tm,isalerm,repeattype,aheadday) " +
			 		"values(1,'第一次远足',0,'false',0,0)");
			db.execSQL("insert into " + remindTableName + "(type,title,tm,isalerm,repeattype,aheadday) " +
			 		"values(1,'第一份礼物',0,'false',0,0)");
			
			db.execSQL("insert into " + remindTableName + "(type,title,tm,isalerm,repeattype,aheadday) " +
			 		"values(112,'Ta交代明天要办的事情',0,'false',0,0)");
		}
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// 丢弃旧表 
			db.execSQL("DROP TABLE IF EXISTS " + messageTableName);
			db.execSQL("DROP TABLE IF EXISTS " + favoriteMessageTableName);
			db.execSQL("DROP TABLE IF EXISTS " + remindTableName);
			// 重建新表
			onCreate(db);
		}
	};

}
