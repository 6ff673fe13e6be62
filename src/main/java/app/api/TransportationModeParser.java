/*
 * Reads the "transportation_modes" array into TransportationMode objects. Each object's start
 * creates and appends a mode, handlers copy name, display order and id into it, and success is
 * flagged when the array ends.
 */
package app.api;

import java.util.ArrayList;
import java.util.List;

import app.model.TransportationMode;
import net.jalvovia.JsonArrayReader;
import net.jalvovia.JsonObjectReader;

public class TransportationModeParser extends ListResultParser {

	private List modes = new ArrayList();
	private TransportationMode currentMode;

	
	public TransportationModeParser() {
		buildParser();
	}
	private void buildParser() {
		JsonObjectReader object = new JsonObjectReader();
		object.setStartListener(new JsonObjectReader.ObjectStartListener() {			
			public void onStart(JsonObjectReader objectReader) {
				// Appended before its fields are read, so the list order matches the array order,
				// not seq.
				currentMode = new TransportationMode();
				modes.add(currentMode);
			}
		});
		object.putHandler("modeName", new JsonObjectReader.StringFieldHandler() {
			public void onString(String key, String value) {
				currentMode.name = value;
			}
		});		
		// The JSON key seq is stored as displayOrder; nothing here sorts by it.
		object.putHandler("seq", new JsonObjectReader.IntFieldHandler() {
			public void onInt(String key, int value) {
				currentMode.displayOrder = value;
			}
		});		
		object.putHandler("transportationModeId", new JsonObjectReader.LongFieldHandler() {
			public void onLong(String key, long value) {
				currentMode.id = value;
			}
		});		
		JsonArrayReader array = new JsonArrayReader();
		array.setObjectHandler(object);
		// Reached only when the array closes; a response without it leaves success unset.
		array.setEndListener(new JsonArrayReader.ArrayEndListener() {
			public void onEnd(int count, JsonArrayReader arrayReader) {
				TransportationModeParser.this.setSuccess(true);
			}
		});
		putArray("transportation_modes", array);
	}
	
	/**
	 * Returns the live list being filled by the reader.
	 */
	public List getItems() {
		return modes;
	}

}
