// Stand-in for the Baidu map SDK: a plain view that draws its overlays.
package com.baidu.mapapi;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
	private MapController controller = new MapController(this);
	private Projection projection = new Projection(this);
	private List<Overlay> overlays = new ArrayList<Overlay>();

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setBuiltInZoomControls(boolean on) {
	}

	public MapController getController() {
		return controller;
	}

	public Projection getProjection() {
		return projection;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Only the overlays are drawn, on a blank view, whereas the SDK's MapView also draws map
		// tiles beneath them.
		for (Overlay overlay : overlays)
			overlay.draw(canvas, this, false);
	}
}
