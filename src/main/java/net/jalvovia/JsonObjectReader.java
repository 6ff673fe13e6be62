/*
 * Reads one JSON object from an android JsonReader by dispatching each field to a FieldHandler
 * registered under its exact name. Fields with no handler or a null value are skipped. Typed
 * handlers turn a field into a boolean, int, long, double or string callback. The nested handlers
 * pass the field to another JsonObjectReader or a JsonArrayReader, so a tree of readers mirrors
 * the expected document. Handlers must be registered before read is called, and each must consume
 * exactly one value so the stream stays aligned. Optional start and end listeners fire inside the
 * object's braces.
 */
package net.jalvovia;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class JsonObjectReader
{
	// -------------------------------------------------------------------------
	// Fields.
	// -------------------------------------------------------------------------

	private Map handlers;
	private ObjectStartListener startListener;
	private ObjectEndListener endListener;

	// -------------------------------------------------------------------------
	// Constructor.
	// -------------------------------------------------------------------------

	public JsonObjectReader()
	{
		// Maps field name to FieldHandler; lookup is by exact, case-sensitive name.
		handlers = new HashMap();
	}

	// -------------------------------------------------------------------------
	// Listeners.
	// -------------------------------------------------------------------------

	private void notifyEnd()
	{
		if (endListener != null) endListener.onEnd(this);
	}

	private void notifyStart()
	{
		if (startListener != null) startListener.onStart(this);
	}

	// -------------------------------------------------------------------------
	// Handler manipulation (nesting).
	// -------------------------------------------------------------------------

	public void putArray(String name, JsonArrayReader handler)
	{
		putHandler(name, new NestedArrayHandler(handler));
	}

	public void putHandler(String name, FieldHandler handler)
	{
		// Registering the same name twice keeps only the last handler.
		handlers.put(name, handler);
	}

	public void putObject(String name, JsonObjectReader handler)
	{
		putHandler(name, new NestedObjectHandler(handler));
	}

	// -------------------------------------------------------------------------
	// Reader.
	// -------------------------------------------------------------------------

	public void read(JsonReader reader)
	throws IOException
	{
		// A null in place of the object is consumed and treated as absent, so neither listener
		// fires.
		if (reader.peek() == JsonToken.NULL) {
			reader.skipValue();
			return;
		}

		reader.beginObject();
		// Start fires after the opening brace is consumed, so a listener sees the reader already
		// inside the object.
		notifyStart();

		while (reader.hasNext()) {

			String name = reader.nextName();
			FieldHandler handler = (FieldHandler) handlers.get(name);

			// Null field values never reach a handler, so typed handlers need not deal with null;
			// for example {"n": null} with an IntFieldHandler on n calls nothing.
			if ((handler != null) && (reader.peek() != JsonToken.NULL)) {
				handler.handle(name, reader);
			}
			else {
				// Unknown fields are skipped whole, nested content included, which leaves the
				// reader at the next name.
				reader.skipValue();
			}
		}

		// End fires after the last field but before the closing brace is consumed.
		notifyEnd();
		reader.endObject();
	}

	public void setEndListener(ObjectEndListener listener)
	{
		this.endListener = listener;
	}

	public void setStartListener(ObjectStartListener listener)
	{
		this.startListener = listener;
	}

	// -------------------------------------------------------------------------
	// Helper classes.
	// -------------------------------------------------------------------------

	public static abstract class BooleanFieldHandler extends FieldHandler
	{
		public abstract void onBoolean(String name, boolean value);

		@Override
		public void handle(String name, JsonReader reader)
		throws IOException
		{
			// A value that is not a JSON boolean makes nextBoolean throw.
			onBoolean(name, reader.nextBoolean());
		}
	}

	public static abstract class DoubleFieldHandler extends FieldHandler
	{
		public abstract void onDouble(String name, double value);

		@Override
		public void handle(String name, JsonReader reader)
		throws IOException
		{
			onDouble(name, reader.nextDouble());
		}
	}

	public static abstract class FieldHandler
	{
		public abstract void handle(String name, JsonReader reader)
		throws IOException;
	}

	public static abstract class IntFieldHandler extends FieldHandler
	{
		public abstract void onInt(String name, int i);

		@Override
		public void handle(String name, JsonReader reader)
		throws IOException
		{
			// Fails when the value cannot be read as an int, for example 1.5.
			onInt(name, reader.nextInt());
		}
	}

	public static abstract class LongFieldHandler extends FieldHandler
	{
		public abstract void onLong(String name, long i);

		@Override
		public void handle(String name, JsonReader reader)
		throws IOException
		{
			onLong(name, reader.nextLong());
		}
	}

	public static class NestedArrayHandler extends FieldHandler
	{
		private JsonArrayReader array;

		public NestedArrayHandler(JsonArrayReader handler)
		{
			array = handler;
		}

		@Override
		public void handle(String name, JsonReader reader)
		throws IOException
		{
			// Delegates to the shared array reader; the same instance serves every occurrence of
			// this field.
			array.readArray(reader);
		}
	}

	public static class NestedObjectHandler extends FieldHandler
	{
		private JsonObjectReader object;

		public NestedObjectHandler(JsonObjectReader handler)
		{
			object = handler;
		}

		@Override
		public void handle(String name, JsonReader reader)
		throws IOException
		{
			// Delegates to the shared object reader, whose own null check is reached only for
			// non-null values here.
			object.read(reader);
		}
	}

	public interface ObjectEndListener
	{
		void onEnd(JsonObjectReader handler);
	}

	public interface ObjectStartListener
	{
		void onStart(JsonObjectReader handler);
	}

	public static abstract class StringFieldHandler extends FieldHandler
	{
		public abstract void onString(String name, String str);

		@Override
		public void handle(String name, JsonReader reader)
		throws IOException
		{
			onString(name, reader.nextString());
		}
	}
}
