/*
 * Reads the session game's custom fieldsets through a tree of streaming readers built anew on
 * every parseJson call. A root reader holds the "customFieldsets" array, whose element reader
 * fills one CustomFieldset per object, and each fieldset's "customFields" array fills
 * CustomFields. The fields fieldset and field hold the objects being read, so every key handler
 * relies on the matching start listener having run first. When the outer array closes, loaded is
 * set, and only then does saveFieldsets write the collected list to the content store.
 */
package api;

import android.util.JsonReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.api.ApiRequest;
import app.api.SessionStore;
import app.model.CustomField;
import app.model.CustomFieldset;
import net.jalvovia.HttpRequest;
import net.jalvovia.JsonArrayReader;
import net.jalvovia.JsonObjectReader;
import data.ContentStore;
import data.QueryParams;

/**
 * Fetches the custom fieldsets of the session's game with their fields, then replaces that game's
 * stored fieldsets and fields with the response, all in one batch.
 */
public class CustomFieldsRequest extends ApiRequest
{
	private ContentStore client;
	private SessionStore session;
	/**
	 * Filled by the fieldset end listener, one entry per completed fieldset object; saveFieldsets
	 * writes exactly this list.
	 */
	private List<CustomFieldset> fieldsets = new ArrayList<>();
	/**
	 * Set only by the end listener of the "customFieldsets" array.
	 */
	private boolean loaded;
	/**
	 * The fieldset being read: the field start listener attaches new fields to whichever fieldset
	 * is current.
	 */
	private CustomFieldset fieldset;
	private CustomField field;

	public CustomFieldsRequest(ContentStore client, SessionStore session)
	{
		// An absolute URL, unlike SimpleApiRequest subclasses, which pass a path that gets a
		// prefix.
		super("https://api.app.example/api/customFieldsets");
		this.client = client;
		this.session = session;
	}

	@Override
	public HttpRequest getRequest() {
		return this;
	}

	/**
	 * Both deletes come before any insert in the same batch, so fieldsets and fields missing from
	 * the response also disappear locally. They filter on the session's games id, not the gameId
	 * values parsed from the response.
	 */
	private void saveFieldsets()
	{
		String gamesId = Long.toString(session.getGamesId());
		// Each fieldset row goes in before its own fields, and nothing is applied until commit.
		ContentStore.Batch batch = client.beginBatch()
				.delete(CustomFieldset.contentUri, QueryParams.of("custom_fieldset_games_id", gamesId))
				.delete(CustomField.contentUri, QueryParams.of("custom_field_games_id", gamesId));
		for (CustomFieldset set: fieldsets)
		{
			batch.insert(set);
			batch.insertAll(set.getCustomFields());
		}
		batch.commit();
	}

	@Override
	public void parseJson(JsonReader reader) throws IOException
	{
		// A new list and flag per read, so fieldsets loaded by an earlier read are not saved again.
		fieldsets = new ArrayList<>();
		loaded = false;
		JsonObjectReader setReader = new JsonObjectReader();
		setReader.setStartListener(new JsonObjectReader.ObjectStartListener() {
			@Override
			public void onStart(JsonObjectReader objectReader) {
				fieldset = new CustomFieldset();
				// Set at object start so a fieldset without a "contextCode" key still has a value.
				fieldset.contextCode = CustomFieldset.ContextCode.UNKNOWN;
			}
		});
		setReader.putHandler("customFieldsetId", new JsonObjectReader.LongFieldHandler() {
			@Override
			public void onLong(String key, long value) {
				fieldset.id = value;
			}
		});
		setReader.putHandler("gameId", new JsonObjectReader.LongFieldHandler() {
			@Override
			public void onLong(String key, long value) {
				fieldset.gamesId = value;
			}
		});
		setReader.putHandler("name", new JsonObjectReader.StringFieldHandler() {
			@Override
			public void onString(String key, String value) {
				fieldset.name = value;
			}
		});
		setReader.putHandler("contextCode", new JsonObjectReader.StringFieldHandler() {
			@Override
			public void onString(String key, String value) {
				// Only EVENT is matched, ignoring case: "event" or "EVENT" gives EVENT, while any
				// other text, or null, gives UNKNOWN.
				fieldset.contextCode = CustomFieldset.ContextCode.EVENT.name().equalsIgnoreCase(value)
						? CustomFieldset.ContextCode.EVENT : CustomFieldset.ContextCode.UNKNOWN;
			}
		});
		setReader.putHandler("seq", new JsonObjectReader.IntFieldHandler() {
			@Override
			public void onInt(String key, int value) {
				fieldset.seq = value;
			}
		});

		JsonObjectReader fieldReader = new JsonObjectReader();
		fieldReader.setStartListener(new JsonObjectReader.ObjectStartListener() {
			@Override
			public void onStart(JsonObjectReader objectReader) {
				field = new CustomField();
				// The field joins its fieldset when its object starts, before its keys are read,
				// so the later handlers fill an object already in the list.
				fieldset.getCustomFields().add(field);
			}
		});
		fieldReader.putHandler("customFieldId", new JsonObjectReader.LongFieldHandler() {
			@Override
			public void onLong(String key, long value) {
				field.id = value;
			}
		});
		fieldReader.putHandler("name", new JsonObjectReader.StringFieldHandler() {
			@Override
			public void onString(String key, String value) {
				field.name = value;
			}
		});
		fieldReader.putHandler("prompt", new JsonObjectReader.StringFieldHandler() {
			@Override
			public void onString(String key, String value) {
				field.prompt = value;
			}
		});
		fieldReader.putHandler("seq", new JsonObjectReader.IntFieldHandler() {
			@Override
			public void onInt(String key, int value) {
				field.seq = value;
			}
		});
		JsonArrayReader fieldArray = new JsonArrayReader();
		fieldArray.setObjectHandler(fieldReader);
		// Registering the array on setReader runs fieldReader only for "customFields" elements
		// inside a fieldset object.
		setReader.putArray("customFields", fieldArray);

		// A field belongs to the fieldset it is nested in, whatever order the keys came in.
		setReader.setEndListener(new JsonObjectReader.ObjectEndListener() {
			@Override
			public void onEnd(JsonObjectReader objectReader) {
				for (Object item: fieldset.getCustomFields())
				{
					((CustomField) item).customFieldsetId = fieldset.id;
					((CustomField) item).gamesId = fieldset.gamesId;
				}
				fieldsets.add(fieldset);
			}
		});

		JsonArrayReader setArray = new JsonArrayReader();
		setArray.setObjectHandler(setReader);
		setArray.setEndListener(new JsonArrayReader.ArrayEndListener() {
			@Override
			public void onEnd(int count, JsonArrayReader arrayReader) {
				loaded = true;
			}
		});

		JsonObjectReader root = new JsonObjectReader();
		root.putArray("customFieldsets", setArray);
		root.read(reader);

		// Without a "customFieldsets" array the stored rows stay as they are.
		if (loaded)
			saveFieldsets();
	}

	@Override
	public String getError()
	{
		// No error text is read from the response, so this is always null.
		return null;
	}

	@Override
	public boolean isSuccess()
	{
		// Always true: the response is not checked for a status flag.
		return true;
	}
}
