/*
 * Fetches the resources for one event and replaces that event's stored Resource rows with the
 * parsed items.
 */
package app.api;

import android.util.JsonReader;

import java.io.IOException;

import data.ContentStore;
import data.QueryParams;
import app.model.Resource;
import net.jalvovia.HttpRequest;

public class ResourceRequest extends ApiRequest {

	private final long eventId;
	private final ContentStore client;

	public ResourceRequest(long eventId, ContentStore client) {
		super("https://api.service.example/api/events/" + eventId + "/resources");
		this.eventId = eventId;
		this.client = client;
	}

	@Override
	public HttpRequest getRequest() {
		return this;
	}

	/**
	 * Always true; parseJson checks the ResourcesResponse's own success flag instead.
	 */
	@Override
	public boolean isSuccess() {
		return true;
	}

	@Override
	public String getError() {
		return null;
	}

	@Override
	public void parseJson(JsonReader reader) throws IOException {
		ResourcesResponse response = new ResourcesResponse();
		response.read(reader);
		// Local rows are deleted only when the response parsed successfully, so a failed parse
		// leaves existing resources in place.
		if (response.isSuccess()) {
			saveResources(response);			
		}
	}
	
	private void saveResources(ResourcesResponse response) {
		ContentStore.Batch batch = client.newBatch();
		// Only rows for this event are deleted before the new items are added, in the same batch.
		batch.delete(Resource.contentUri, QueryParams.ofLong("resource_event_id", eventId));
		batch.addAll(response.getItems());
		batch.commit();			
	}
}
