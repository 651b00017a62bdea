/*
 * Shows a map with a pin for the user and one for the other person, centres it on one of them and
 * labels the distance between them. onCreate restores both last known positions from
 * SharedPreferences, builds the overlay and centres the map. While the screen is visible, the
 * location listener writes the user's coordinates into the shared fields on WeService.service,
 * refreshes the pins and label, saves the position, and sends it over the XMPP chat when the other
 * person's presence is chat or away. onClick switches which person the map follows. A position
 * whose longitude and latitude are both 0 is treated everywhere as not yet known.
 */
package com.elvonia.we.activity;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.LocationListener;
import com.baidu.mapapi.MKLocationManager;
import com.baidu.mapapi.MapActivity;
import com.baidu.mapapi.MapController;
import com.baidu.mapapi.MapView;
import com.umeng.analytics.MobclickAgent;
import com.elvonia.we.R;
import com.elvonia.we.data.WeApplication;
import com.elvonia.we.data.WeMessage;
import com.elvonia.we.otherview.PositionOverlayAll;
import com.elvonia.we.otherview.WeService;
import com.elvonia.we.util.DistanceCalculater;
import com.elvonia.we.xmpputil.XmppTool;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;

/**
 * 地图类
 */
public class MapViewActivity extends MapActivity implements View.OnClickListener {

	private WeApplication app;

	/**
	 * Static so other classes can tell whether the map is in front; true only between onResume and
	 * onPause.
	 */
	public static boolean isShowMap;

	// 百度地图UI 控制器
	private MapView mapView;
	private MapController mapController;
	// 百度地图层
	private PositionOverlayAll overlayAll;
	// 百度地图Location
	private MKLocationManager locationManager;
	// 百度地图LocationListener
	private LocationListener locationListener;
	private SharedPreferences sp;

	private ImageView ivMapBack;// 返回按钮
	private ImageView ivMapSwitch;// 头像切换按钮
	private TextView tvDistance;
	// 百度地图自己位置Point
	private GeoPoint pointMe;
	// 百度地图对方位置Point
	private GeoPoint pointTa;

	/**
	 * True when the map follows the other person; restored per user from the "isshowta" preference
	 * and persisted each time onClick toggles it.
	 */
	public boolean isShowTaFace;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mapview);

		ivMapBack = (ImageView) findViewById(R.id.map_back);
		ivMapSwitch = (ImageView) findViewById(R.id.map_switch);
		ivMapBack.setOnClickListener(this);
		ivMapSwitch.setOnClickListener(this);
		tvDistance = (TextView) findViewById(R.id.map_distance);

		app = (WeApplication) getApplication();
		app.activitys.add(this);
		sp = getSharedPreferences(app.sharedPreferName, MODE_PRIVATE);
		mapView = (MapView) findViewById(R.id.mapviewall);

		// 初始化百度地图Location
		app.mBMapMan.start();
		locationManager = app.mBMapMan.getLocationManager();
		locationManager.enableProvider(0);
		locationManager.setNotifyInternal(10, 10);
		locationListener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				if (location != null) {
					// 取得当前位置的经纬度
					WeService.service.longitudeme = location.getLongitude();
					WeService.service.latitudeme = location.getLatitude();

					getDistance(WeService.service.longitudeme, WeService.service.latitudeme, WeService.service.longitudeta,
							WeService.service.latitudeta);

					// GeoPoint takes degrees times 1E6 as an int, truncated by the cast, so
					// 116.404 becomes 116404000; both points are updated in place rather than
					// replaced.
					pointTa.setLongitudeE6((int) (WeService.service.longitudeta * 1E6));
					pointTa.setLatitudeE6((int) (WeService.service.latitudeta * 1E6));

					pointMe.setLongitudeE6((int) (WeService.service.longitudeme * 1E6));
					pointMe.setLatitudeE6((int) (WeService.service.latitudeme * 1E6));

					if (isShowTaFace) {
						// 动画移动到对方坐标
						mapController.animateTo(pointTa);
					} else {
						// 动画移动到我们自己的坐标
						mapController.animateTo(pointMe);
					}
					// 更新地图
					mapView.invalidate();
					// 本地更新自己地位置
					SharedPreferences.Editor editor = sp.edit();
					// SharedPreferences has no double type, so the raw bits are stored as a long,
					// which round-trips exactly through longBitsToDouble in onCreate; keys are
					// prefixed with the user's id so each account keeps its own values.
					editor.putLong(app.me.getWeId() + "longitudeme", Double.doubleToLongBits(WeService.service.longitudeme));
					editor.putLong(app.me.getWeId() + "latitudeme", Double.doubleToLongBits(WeService.service.latitudeme));
					editor.commit();

					// The position is sent only while the other person's presence is chat or away;
					// otherwise it is just saved locally.
					if (WeService.service.taOnlineState == Presence.Mode.chat || WeService.service.taOnlineState == Presence.Mode.away) {

						// The chat is created on first use and only when an XMPP connection
						// exists, addressed as id@DOMAIN/RESOURCE.
						if (WeService.service.chat == null && XmppTool.con != null) {
							WeService.service.chat = WeService.service.cm.createChat(app.ta.getWeId() + "@" + XmppTool.DOMAIN + "/"
									+ XmppTool.RESOURCE, null);
						}

						// 把自己的位置发给对方
						if (WeService.service.chat != null) {
							// The receiver reads "x" as longitude and "y" as latitude.
							Message m = new Message();
							m.setProperty("type", WeMessage.MESSAGE_TYPE_SYSTEM_REQUESTPOSITION);
							m.setProperty("x", WeService.service.longitudeme);
							m.setProperty("y", WeService.service.latitudeme);
							System.out.println(WeService.service.chat);
							try {
								WeService.service.chat.sendMessage(m);
							} catch (Exception e) {

							}
						}

					}

				} else {
					Toast.makeText(MapViewActivity.this, "MapViewActivity无法获取地理信息", Toast.LENGTH_SHORT).show();
				}
			}
		};
		super.initMapActivity(app.mBMapMan);

		mapView.setBuiltInZoomControls(true);// 设置放大缩小

		// 获得MapController对象以控制Mapview地图啦
		mapController = mapView.getController();

		getDistance(WeService.service.longitudeme, WeService.service.latitudeme, WeService.service.longitudeta,
				WeService.service.latitudeta);

		// 取得保存的自己位置的经纬度
		WeService.service.longitudeme = Double.longBitsToDouble(sp.getLong(app.me.getWeId() + "longitudeme", 0));
		// A missing key yields 0L, whose bits decode to 0.0, so an account with nothing saved
		// starts with the not-yet-known position.
		WeService.service.latitudeme = Double.longBitsToDouble(sp.getLong(app.me.getWeId() + "latitudeme", 0));

		// 百度MapView的public GeoPoint(int latitudeE6, int longitudeE6)中的两个参数是
		// 纬度*1E6 经度*1E6
		pointMe = new GeoPoint((int) (WeService.service.latitudeme * 1E6), (int) (WeService.service.longitudeme * 1E6));// 前一个是纬度后一个是精度，刚好相反

		// 取得保存的对方位置的经纬度
		WeService.service.longitudeta = Double.longBitsToDouble(sp.getLong(app.me.getWeId() + "longitudeta", 0));
		WeService.service.latitudeta = Double.longBitsToDouble(sp.getLong(app.me.getWeId() + "latitudeta", 0));

		pointTa = new GeoPoint((int) (WeService.service.latitudeta * 1E6), (int) (WeService.service.longitudeta * 1E6));// 前一个是纬度后一个是精度，刚好相反

		// 图钉
		Bitmap faceMe = null;
		Bitmap faceTa = null;
		// A user of gender '男' gets positionm for their own pin and positionf for the other
		// person; every other value swaps the two.
		if (app.me.getGender() == '男') {
			faceMe = BitmapFactory.decodeResource(getResources(), R.drawable.positionm);
			faceTa = BitmapFactory.decodeResource(getResources(), R.drawable.positionf);
		} else {
			faceMe = BitmapFactory.decodeResource(getResources(), R.drawable.positionf);
			faceTa = BitmapFactory.decodeResource(getResources(), R.drawable.positionm);
		}

		// Following the other person is only allowed once a saved position for them exists, so 0,0
		// forces the map back onto the user.
		isShowTaFace = sp.getBoolean(app.me.getWeId() + "isshowta", false);
		// 当定位都为0时，应该自动设为自己的脸
		if ((WeService.service.longitudeta == 0) && (WeService.service.latitudeta == 0)) {
			isShowTaFace = false;
		}
		// 百度地图层
		overlayAll = new PositionOverlayAll(pointMe, faceMe, app.me.getSmallFace(), pointTa, faceTa, app.ta.getSmallFace(), sp, this,
				Math.round(4 * app.dm.density / 1.5f));

		// 百度地图重要，不加载都不出来
		mapView.getOverlays().add(overlayAll);

		mapController.setZoom(15);
		if (isShowTaFace)
			mapController.setCenter(pointTa);
		else
			mapController.setCenter(pointMe);

	}

	/**
	 * MapActivity requires this override; false means no route is being displayed.
	 */
	@Override
	protected boolean isRouteDisplayed() {
		// 此处必须增加一个覆写的方法...
		return false;
	}

	/**
	 * Location updates stop here and restart in onResume, so the listener only fires while the map
	 * is visible.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		WeService.isFront = false;
		isShowMap = false;
		MobclickAgent.onPause(this);
		locationManager.removeUpdates(locationListener);
	}

	@Override
	protected void onResume() {
		super.onResume();
		WeService.isFront = true;
		WeService.service.showLockScreen();
		isShowMap = true;
		MobclickAgent.onResume(this);
		locationManager.requestLocationUpdates(locationListener);
	}

	/**
	 * Undoes onCreate's setup: the provider enabled there is disabled and the map manager started
	 * there is stopped.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		app.activitys.remove(this);

		locationManager.disableProvider(0);
		app.mBMapMan.stop();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * A switch is refused while the target's position is unknown: following the other person with
	 * no own position shows "本机位置获取中...", and following the user with no position for the other
	 * shows a message that depends on their presence. Otherwise the flag flips, is saved, and the
	 * map recentres.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.map_back:
			this.finish();
			break;
		case R.id.map_switch:

			if (isShowTaFace && (WeService.service.longitudeme == 0.0) && (WeService.service.latitudeme == 0.0)) {
				Toast.makeText(this, "本机位置获取中...", Toast.LENGTH_SHORT).show();
				break;
			} else if (!isShowTaFace && (WeService.service.longitudeta == 0.0) && (WeService.service.latitudeta == 0.0)) {
				if (WeService.service.taOnlineState == Presence.Mode.chat || WeService.service.taOnlineState == Presence.Mode.away) {
					Toast.makeText(this, "对方位置获取中...", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(this, "对方离线，暂无法获取位置", Toast.LENGTH_SHORT).show();
				}
				break;
			}

			isShowTaFace = isShowTaFace ? false : true;

			SharedPreferences.Editor editor = sp.edit();
			editor.putBoolean(app.me.getWeId() + "isshowta", isShowTaFace);
			editor.commit();
			if (isShowTaFace)
				mapController.setCenter(pointTa);
			else
				mapController.setCenter(pointMe);
			break;
		}
	}

	/**
	 * Chooses the distance label; the user's missing position is checked before the other's. With
	 * both known and the other online, a distance of 150.4 m rounds to 150, which is under 200, so
	 * it shows "我们，在一起。", while 1234.6 m shows "我们相距1235m". An offline other person with a known
	 * position gets the history-position text.
	 */
	public void getDistance(double longitudeme, double latitudeme, double longitudeta, double latitudeta) {
		if ((longitudeme == 0) && (latitudeme == 0)) {
			tvDistance.setText("本机位置获取中...");
		} else if ((longitudeta == 0) && (latitudeta == 0)) {
			if (WeService.service.taOnlineState == Presence.Mode.chat || WeService.service.taOnlineState == Presence.Mode.away) {
				tvDistance.setText("对方位置获取中...");
			} else {
				tvDistance.setText("对方离线，暂无法获取位置");
			}

		} else {
			if (WeService.service.taOnlineState == Presence.Mode.chat || WeService.service.taOnlineState == Presence.Mode.away) {
				int distance = (int) Math.round(DistanceCalculater.getLongDistance(longitudeme, latitudeme, longitudeta, latitudeta));
				if (distance < 200) {
					tvDistance.setText("我们，在一起。");
				} else {
					tvDistance.setText("我们相距" + distance + "m");
				}
			} else {
				tvDistance.setText("对方离线，其位置为历史位置");
			}
		}

	}

}
