/*
 * Shows a dialog with an OpenStreetMap layer on which a click moves a single marker and puts the
 * chosen position into the dialog title. The current point lonLat is kept in the map's own
 * projection, and getForDisplay converts a copy to EPSG:4326 degrees for the title and for the OK
 * button, which writes longitude and latitude into the linked text boxes. show reads those boxes,
 * falls back to the default start point if either one is empty, and recentres the map before
 * opening the dialog.
 */
package com.raltarel.q.system.client.branch.widget;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.TextBox;
import com.raltarel.q.common.gwt.language.QLanguage;
import com.raltarel.qp.common.client.dialogbox.DialogBoxClosable;

import org.gwtopenmaps.openlayers.client.Icon;
import org.gwtopenmaps.openlayers.client.LonLat;
import org.gwtopenmaps.openlayers.client.Map;
import org.gwtopenmaps.openlayers.client.MapOptions;
import org.gwtopenmaps.openlayers.client.MapWidget;
import org.gwtopenmaps.openlayers.client.Marker;
import org.gwtopenmaps.openlayers.client.Pixel;
import org.gwtopenmaps.openlayers.client.Projection;
import org.gwtopenmaps.openlayers.client.Size;
import org.gwtopenmaps.openlayers.client.control.ScaleLine;
import org.gwtopenmaps.openlayers.client.event.MapClickListener;
import org.gwtopenmaps.openlayers.client.layer.Markers;
import org.gwtopenmaps.openlayers.client.layer.OSM;

public class MapOverlay implements IMapOverlay {

	private static final double DEFAULT_START_LON = 12.01796;
	private static final double DEFAULT_START_LAT = 57.63716;
	private static final int DEFAULT_ZOOM = 12;
	/**
	 * Longitude and latitude in WGS 84 degrees, used for the inputs and the title, while the map
	 * itself may use another projection.
	 */
	private static final String DEFAULT_PROJECTION_FOR_DISPLAY = "EPSG:4326";
	private final DialogBoxClosable dialog;
	private final QLanguage language;
	private final Map map;
	private final Markers markers;
	/**
	 * Placeholder boxes until linkLatitudeInputs and linkLongitudeInputs replace them; OK writes
	 * into whichever boxes are linked at that moment.
	 */
	private TextBox longitudeInput = new TextBox();
	private TextBox latitudeInput = new TextBox();
	/**
	 * Current marker position, which is in the map projection once show has run.
	 */
	private LonLat lonLat = new LonLat(DEFAULT_START_LON, DEFAULT_START_LAT);

	public MapOverlay(int width, int height, QLanguage language) {
		this.language = language;
		MapOptions defaultMapOptions = new MapOptions();
		defaultMapOptions.setDisplayProjection(new Projection(DEFAULT_PROJECTION_FOR_DISPLAY));
		defaultMapOptions.setNumZoomLevels(16);
		MapWidget mapWidget = new MapWidget(width + "px", height + "px", defaultMapOptions);
		this.dialog = new DialogBoxClosable(language, "Select position", mapWidget);
		OSM osmLayer = OSM.Mapnik("Mapnik");
		osmLayer.setIsBaseLayer(true);
		this.map = mapWidget.getMap();
		map.addLayer(osmLayer);
		map.addControl(new ScaleLine());
		map.setCenter(lonLat, DEFAULT_ZOOM);

		this.markers = new Markers("Markers");
		map.addLayer(markers);
		moveMarker();
		updateTitle();
		initHandlers(dialog, map, markers);
	}

	/**
	 * OK copies the position in degrees into the linked inputs and hides the dialog. A map click
	 * moves the marker and refreshes the title but leaves the inputs alone until OK is pressed.
	 */
	private void initHandlers(final DialogBoxClosable dialog, final Map map, final Markers markers) {
		dialog.addOkButton(language.get("label.ok"), new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				longitudeInput.setValue("" + getForDisplay().lon());
				latitudeInput.setValue("" + getForDisplay().lat());
				dialog.hide();
			}
		});
		map.addMapClickListener(new MapClickListener() {
			@Override
			public void onClick(MapClickEvent mapClickEvent) {
				lonLat = mapClickEvent.getLonLat();
				moveMarker();
				updateTitle();
			}
		});
	}

	private void moveMarker() {
		Size size = new Size(21, 25);
		// Shifts the 21 by 25 icon by -10.5 and -25 pixels so that its bottom centre sits on the
		// point.
		Pixel offset = new Pixel(-(size.getWidth() / 2.0f), -(size.getHeight()));
		Icon icon = new Icon("http://www.openlayers.org/dev/img/marker.png", size, offset);

		Marker marker = new Marker(lonLat, icon);

		// Clearing first keeps at most one marker on the layer.
		markers.clearMarkers();
		markers.addMarker(marker);
	}

	private void updateTitle() {
		String latitudeString = this.language.get("label.latitude") + ": " + getForDisplay().lat();
		String longitudeString = this.language.get("label.longitude") + ": " + getForDisplay().lon();
		dialog.setTitle(latitudeString + ", " + longitudeString);
	}

	@Override
	public void linkLatitudeInputs(TextBox latitudeInput) {
		this.latitudeInput = latitudeInput;
	}

	@Override
	public void linkLongitudeInputs(TextBox longitudeInput) {
		this.longitudeInput = longitudeInput;
	}

	@Override
	public void show() {
		// If either input is empty, the default start point is used. Non-numeric text makes
		// parseDouble throw NumberFormatException.
		if (longitudeInput.getValue().isEmpty() || latitudeInput.getValue().isEmpty()) {
			this.lonLat = new LonLat(DEFAULT_START_LON, DEFAULT_START_LAT);
		} else {
			double lon = Double.parseDouble(longitudeInput.getValue());
			double lat = Double.parseDouble(latitudeInput.getValue());
			this.lonLat = new LonLat(lon, lat);
		}
		// The inputs hold degrees, so the point is converted into the map projection before the
		// map is centred and the marker placed.
		lonLat.transform(DEFAULT_PROJECTION_FOR_DISPLAY, map.getProjection());
		map.setCenter(lonLat, DEFAULT_ZOOM);
		moveMarker();
		updateTitle();
		dialog.center();
	}


	/**
	 * Transforms a copy so that the stored lonLat stays in the map projection.
	 */
	private LonLat getForDisplay() {
		LonLat toDisplay = new LonLat(lonLat.lon(), lonLat.lat());
		toDisplay.transform(map.getProjection(), DEFAULT_PROJECTION_FOR_DISPLAY);
		return toDisplay;
	}

}
