package app.api;

import android.util.JsonReader;

import java.io.IOException;

import app.client.ApiClient;
import app.client.QueryParams;
import app.model.Resource;
import net.jalvovia.HttpRequest;

public class ResourceRequest extends ApiRequest {

	private final long eventId;
	private final ApiClient client;

	public ResourceRequest(long eventId, ApiClient client) {
		super("https://api.service.example/api/events/" + eventId + "/resources");
		this.eventId = eventId;
		this.client = client;
	}

	@Override
	public HttpRequest getRequest() {
		return this;
	}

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
		if (response.isSuccess()) {
			saveResources(response);			
		}
	}
	
	private void saveResources(ResourcesResponse response) {
		ApiClient.Batch batch = client.newBatch();
		batch.where(Resource.contentUri, QueryParams.ofLong("resource_event_id", eventId));
		batch.addAll(response.getItems());
		batch.commit();			
	}
}
