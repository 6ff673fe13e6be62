/*
 * Walks one JSON array from an android JsonReader, passing each element with its zero-based index
 * to an ElementHandler, or skipping it when none is set. Optional start and end listeners bracket
 * the walk, and the end listener receives the element count. Together with JsonObjectReader it
 * forms a tree of readers that mirrors the expected JSON shape. Each handler must consume exactly
 * one value so the stream stays aligned.
 */
package net.jalvovia;

import android.util.JsonReader;

import java.io.IOException;

public class JsonArrayReader
{
	private ElementHandler elementHandler;
	private ArrayStartListener startListener;
	private ArrayEndListener endListener;

	private void notifyEnd(int count)
	{
		if (endListener != null) endListener.onEnd(count, this);
	}

	private void notifyStart()
	{
		if (startListener != null) startListener.onStart(this);
	}

	// -------------------------------------------------------------------------
	// Nesting.
	// -------------------------------------------------------------------------

	public void setElementHandler(ElementHandler handler)
	{
		this.elementHandler = handler;
	}

	public void setObjectHandler(JsonObjectReader objectHandler)
	{
		this.elementHandler = new ObjectElementHandler(objectHandler);
	}

	// -------------------------------------------------------------------------
	// Reader.
	// -------------------------------------------------------------------------

	public void readArray(JsonReader reader) throws IOException
	{
		// Start
		notifyStart();

		// The start listener has already fired before the opening bracket is consumed; a JSON null
		// here fails in beginArray, since no null check is made.
		reader.beginArray();

		int i;
		// i is declared outside the loop so its final value is the element count: three elements
		// leave it at 3, an empty array at 0.
		for (i=0; reader.hasNext(); i++) {

			// Handler
			if (elementHandler != null) {
				elementHandler.handle(i, reader);
			}
			else {
				// Skipping is needed even without a handler, otherwise hasNext would keep seeing
				// the same element.
				reader.skipValue();
			}

		}

		// End
		notifyEnd(i);

		// The end listener runs before the closing bracket is consumed.
		reader.endArray();
	}

	public void setEndListener(ArrayEndListener listener)
	{
		this.endListener = listener;
	}

	public void setStartListener(ArrayStartListener listener)
	{
		this.startListener = listener;
	}

	// -------------------------------------------------------------------------
	// Helper classes.
	// -------------------------------------------------------------------------

	public static abstract class ElementHandler
	{
		public abstract void handle(int index, JsonReader reader) throws IOException;
	}

	public interface ArrayEndListener
	{
		void onEnd(int count, JsonArrayReader handler);
	}

	public static class ObjectElementHandler extends ElementHandler
	{
		private JsonObjectReader objectHandler;

		public ObjectElementHandler(JsonObjectReader handler)
		{
			objectHandler = handler;
		}

		@Override
		public void handle(int index, JsonReader reader)
		throws IOException
		{
			// The index is dropped, and the same object reader, with its listeners, is reused for
			// every element.
			objectHandler.read(reader);
		}
	}

	public static abstract class ScalarElementHandler extends ElementHandler
	{
		public abstract void onString(int index, String str);

		@Override
		public void handle(int index, JsonReader reader)
		throws IOException
		{
			// Each element must be readable as a string by JsonReader; an object or array element
			// makes nextString throw.
			onString(index, reader.nextString());
		}
	}

	public interface ArrayStartListener
	{
		void onStart(JsonArrayReader handler);
	}
}
