/*
 * Gives each model subclass one Object slot per attribute, using the Attribute array that the
 * subclass registers with buildAttributes, and offers typed getters and setters by index. Every
 * construction is counted through a weak reference, so instance limits can be enforced;
 * garbage-collected models leave the counts lazily. Models are written as XML, with scalars as
 * attributes and nested models as child elements, or as JSON, optionally deflated. The matching
 * readers rebuild them and resolve shared models from ref numbers that follow the order of first
 * writing.
 */
package it.pellelor.models;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonWriter;

/**
 * Base of every model: one value slot per attribute declared with buildAttributes, the count of
 * live instances with its limits, and the XML and JSON formats.
 */
public abstract class AbstractModel {

	/**
	 * Calendar text with milliseconds and a numeric zone offset; parse accepts either this or
	 * plain epoch milliseconds.
	 */
	static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

	/**
	 * Filled by buildAttributes, usually from a subclass's static initializer, and read on every
	 * construction, so a class must build its attributes before its first instance.
	 */
	private static final Map<Class, Attribute[]> attributesByClass = new ConcurrentHashMap<Class, Attribute[]>();

	/**
	 * A value of -1 means no limit, and 0 refuses every new instance, since the checks use >=.
	 */
	private static int globalMaxInstances = -1;
	private static int maxInstancesPerClass = -1;
	/**
	 * The garbage collector enqueues each Instance here once its model is gone, and expunge drains
	 * the queue.
	 */
	private static final ReferenceQueue<AbstractModel> collected = new ReferenceQueue<AbstractModel>();
	/**
	 * Both this set and the per-class counts are changed only inside static synchronized methods
	 * or in expunge, which only those methods call.
	 */
	private static final Set<Instance> instances = new HashSet<Instance>();
	private static final Map<Class, Integer> instancesPerClass = new HashMap<Class, Integer>();

	/**
	 * Weak reference to a live model, queued once the model is garbage collected.
	 */
	private static class Instance extends WeakReference<AbstractModel> {
		/**
		 * The class is kept apart from the referent, which is already cleared when the reference
		 * is polled, so expunge can still lower the right count.
		 */
		final Class type;

		Instance(AbstractModel model) {
			super(model, collected);
			type = model.getClass();
		}
	}

	/**
	 * Flags of one document being written, and the models already written in it.
	 */
	private static class Format {
		boolean writeNulls, writeClassNames, duplicateInstances, briefTags, oldVersion, doublingBackslash;
		/**
		 * An identity map, so two distinct models that are equal by equals are still written
		 * separately.
		 */
		final Map<AbstractModel, Integer> written = new IdentityHashMap<AbstractModel, Integer>();

		Format(boolean writeNulls, boolean writeClassNames, boolean duplicateInstances, boolean briefTags, boolean oldVersion, boolean doublingBackslash) {
			this.writeNulls = writeNulls;
			this.writeClassNames = writeClassNames;
			this.duplicateInstances = duplicateInstances;
			this.briefTags = briefTags;
			this.oldVersion = oldVersion;
			this.doublingBackslash = doublingBackslash;
		}

		/**
		 * Null the first time a model is written (it then gets its 1-based place), else its place.
		 */
		Integer reference(AbstractModel model) {
			if (duplicateInstances) return null;
			Integer place = written.get(model);
			// Places follow the order of first writing: the first three distinct models get 1, 2
			// and 3, and meeting the second again returns 2. The readers append to their read list
			// in the same order.
			if (place == null) written.put(model, written.size() + 1);
			return place;
		}
	}

	private final Object[] values;

	protected AbstractModel() {
		// attributes() throws if the class never built its attributes; register may then throw
		// when a limit is reached.
		values = new Object[attributes().length];
		register(this);
	}

	/**
	 * Records the attributes of c and sets each public static int field of c named after an
	 * attribute in upper snake case to the attribute's index.
	 */
	public static Attribute[] buildAttributes(Class c, Attribute[] a) {
		attributesByClass.put(c, a);
		for (int i = 0; i < a.length; i++) {
			try {
				// Example: attribute maxCount looks for field MAX_COUNT and text looks for TEXT; a
				// digit counts like a lower-case letter, so page2Size gives PAGE2_SIZE. For Note
				// this sets ID to 0 and TEXT to 1.
				Field field = c.getDeclaredField(a[i].name.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toUpperCase());
				// A missing field, caught as NoSuchFieldException, or a field of another shape is
				// skipped, so these index constants are optional.
				if (Modifier.isPublic(field.getModifiers()) && Modifier.isStatic(field.getModifiers()) && field.getType() == int.class) {
					field.setAccessible(true);
					field.setInt(null, i);
				}
			} catch (NoSuchFieldException e) {
			} catch (IllegalAccessException e) {
				throw new UndeclaredThrowableException(e);
			}
		}
		return a;
	}

	Attribute[] attributes() {
		Attribute[] a = attributesByClass.get(getClass());
		if (a == null) throw new IllegalStateException("No attributes built for " + getClass().getName());
		return a;
	}

	// Live instances

	private static synchronized void register(AbstractModel model) {
		Class type = model.getClass();
		// Reading the count first also expunges collected models, so both limits are checked
		// against live instances only.
		int count = getCurrentInstancesPerClass(type);
		if (globalMaxInstances >= 0 && instances.size() >= globalMaxInstances)
			throw new RuntimeException("Global max instances (" + globalMaxInstances + ") reached creating " + type.getName());
		if (maxInstancesPerClass >= 0 && count >= maxInstancesPerClass)
			throw new RuntimeException("Max instances per class (" + maxInstancesPerClass + ") reached creating " + type.getName());
		// Recorded only after both checks pass, so a refused construction leaves the counts
		// unchanged.
		instances.add(new Instance(model));
		instancesPerClass.put(type, count + 1);
	}

	/**
	 * Forgets the models garbage collected since the last call.
	 */
	private static void expunge() {
		for (Reference r; (r = collected.poll()) != null;) {
			// Only references still in the set lower a count, so a count is never lowered twice
			// for one model.
			if (instances.remove(r)) {
				Class type = ((Instance) r).type;
				int count = instancesPerClass.get(type) - 1;
				// Classes with no live instance are dropped, so getCurrentClasses lists only
				// classes that have one.
				if (count == 0) instancesPerClass.remove(type);
				else instancesPerClass.put(type, count);
			}
		}
	}

	public static synchronized int getCurrentGlobalInstances() {
		expunge();
		return instances.size();
	}

	public static synchronized Class[] getCurrentClasses() {
		expunge();
		return instancesPerClass.keySet().toArray(new Class[0]);
	}

	public static synchronized int getCurrentInstancesPerClass(Class type) {
		expunge();
		Integer count = instancesPerClass.get(type);
		return count == null ? 0 : count;
	}

	public static synchronized int getGlobalMaxInstances() {
		return globalMaxInstances;
	}

	public static synchronized void setGlobalMaxInstances(int max) {
		globalMaxInstances = max;
	}

	public static synchronized int getMaxInstancesPerClass() {
		return maxInstancesPerClass;
	}

	public static synchronized void setMaxInstancesPerClass(int max) {
		maxInstancesPerClass = max;
	}

	// Values

	public String getClassName() {
		return getClass().getSimpleName();
	}

	/**
	 * True when the class declares only one attribute, an array of models.
	 */
	public boolean isContainer() {
		return attributes().length == 1 && isModelArray(attributes()[0].type);
	}

	public AbstractModel get(int position) {
		// Reads a position in the first attribute's array, the shape isContainer checks for.
		return getArrayElement(0, position);
	}

	public String getString(int index) {
		return (String) values[index];
	}

	public void setString(int index, String value) {
		values[index] = value;
	}

	public Integer getInt(int index) {
		return (Integer) values[index];
	}

	public void setInt(int index, Integer value) {
		values[index] = value;
	}

	public Boolean getBoolean(int index) {
		return (Boolean) values[index];
	}

	public Calendar getCalendar(int index) {
		return (Calendar) values[index];
	}

	public void setCalendar(int index, Calendar value) {
		values[index] = value;
	}

	public AbstractModel getObject(int index) {
		return (AbstractModel) values[index];
	}

	public void setObject(int index, AbstractModel value) {
		values[index] = value;
	}

	/**
	 * The array has the attribute's own type, e.g. ImplicitClass[].
	 */
	public AbstractModel[] getArray(int index) {
		return (AbstractModel[]) values[index];
	}

	public void setArray(int index, AbstractModel[] value) {
		values[index] = value;
	}

	public int getArrayCount(int index) {
		return getArray(index) == null ? 0 : getArray(index).length;
	}

	public AbstractModel getArrayElement(int index, int position) {
		return getArray(index)[position];
	}

	public void addArrayElement(int index, AbstractModel value) {
		addArrayElement(index, getArrayCount(index), value);
	}

	/**
	 * Each change copies the elements into a list, edits it and builds a new array, so arrays
	 * returned earlier by getArray keep their contents. A position past the end throws
	 * IndexOutOfBoundsException.
	 */
	public void addArrayElement(int index, int position, AbstractModel value) {
		List<AbstractModel> list = elements(index);
		list.add(position, value);
		setElements(index, list);
	}

	public boolean removeArrayElement(int index, AbstractModel value) {
		List<AbstractModel> list = elements(index);
		// Removes the first element equal by equals; the array is rebuilt even when nothing
		// matched.
		boolean removed = list.remove(value);
		setElements(index, list);
		return removed;
	}

	public AbstractModel removeArrayElement(int index, int position) {
		List<AbstractModel> list = elements(index);
		AbstractModel removed = list.remove(position);
		setElements(index, list);
		return removed;
	}

	public void removeArrayAllElements(int index) {
		setElements(index, new ArrayList<AbstractModel>());
	}

	private List<AbstractModel> elements(int index) {
		return getArray(index) == null ? new ArrayList<AbstractModel>() : new ArrayList<AbstractModel>(Arrays.asList(getArray(index)));
	}

	private void setElements(int index, List<AbstractModel> list) {
		// The new array takes the attribute's component type, so getArray returns for example
		// Note[] rather than AbstractModel[]; index must name an array attribute.
		values[index] = list.toArray((AbstractModel[]) Array.newInstance(attributes()[index].type.getComponentType(), list.size()));
	}

	/**
	 * Sets a model attribute to the first of the models read, an array attribute to all of them.
	 */
	private void setModels(int index, List<AbstractModel> models) {
		// For a single-model attribute, extra models are ignored, and an empty list leaves the
		// slot as it was.
		if (attributes()[index].type.isArray()) setElements(index, models);
		else if (!models.isEmpty()) values[index] = models.get(0);
	}

	private static boolean isModelArray(Class type) {
		return type.isArray() && AbstractModel.class.isAssignableFrom(type.getComponentType());
	}

	/**
	 * Index of the attribute named name, or of its brief name: one letter, 'A' + index.
	 */
	private int index(String name) {
		Attribute[] a = attributes();
		for (int i = 0; i < a.length; i++) {
			if (a[i].name.equals(name)) return i;
		}
		// Brief names come from briefTags writing: with three attributes, A, B and C map to 0, 1
		// and 2, and D is rejected. A real attribute name is matched first.
		if (name.length() == 1 && name.charAt(0) >= 'A' && name.charAt(0) < 'A' + a.length) return name.charAt(0) - 'A';
		throw new IllegalArgumentException("Attribute " + name + " not declared by " + getClass().getName());
	}

	private static String format(Object value, boolean oldVersion) {
		// Values that are not calendars use toString, which parse reverses with valueOf.
		if (!(value instanceof Calendar)) return value.toString();
		Date time = ((Calendar) value).getTime();
		return oldVersion ? Long.toString(time.getTime()) : new SimpleDateFormat(DATE_FORMAT).format(time);
	}

	private static Object parse(Class type, String text) throws Exception {
		if (type == String.class) return text;
		if (type == Calendar.class) {
			Calendar calendar = Calendar.getInstance();
			// Text of digits, optionally negative, is read as epoch milliseconds, as oldVersion
			// documents write it; any other text must match DATE_FORMAT.
			calendar.setTime(text.matches("-?\\d+") ? new Date(Long.parseLong(text)) : new SimpleDateFormat(DATE_FORMAT).parse(text));
			return calendar;
		}
		// Other types need a static valueOf(String); for example Integer gives
		// Integer.valueOf("42").
		return type.getMethod("valueOf", String.class).invoke(null, text);
	}

	private static AbstractModel newInstance(String className, Class type) throws Exception {
		// A class named in the document takes precedence over the declared type; either one needs
		// a no-argument constructor, and the new model is counted like any other.
		return (AbstractModel) (className != null ? Class.forName(className) : type).newInstance();
	}

	private static RuntimeException undeclared(Exception e) {
		// Unchecked exceptions pass through unchanged, and checked ones are wrapped.
		return e instanceof RuntimeException ? (RuntimeException) e : new UndeclaredThrowableException(e);
	}

	// Streams

	private static void send(String text, OutputStream out, OutputStream log, boolean compressed) throws IOException {
		byte[] bytes = text.getBytes("UTF-8");
		// The log receives the uncompressed bytes.
		if (log != null) log.write(bytes);
		if (compressed) {
			Deflater deflater = new Deflater();
			try {
				DeflaterOutputStream deflaterOut = new DeflaterOutputStream(out, deflater);
				deflaterOut.write(bytes);
				// finish writes the deflate trailer without closing out. The Deflater was passed
				// in, so the stream does not end it, and the finally block releases it.
				deflaterOut.finish();
			} finally {
				deflater.end();
			}
		} else {
			out.write(bytes);
		}
		out.flush();
	}

	private static byte[] receive(InputStream in, OutputStream log, boolean compressed) throws IOException {
		Inflater inflater = compressed ? new Inflater() : null;
		try {
			if (compressed) in = new InflaterInputStream(in, inflater);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1;) bytes.write(buffer, 0, n);
			// The whole input is buffered in memory, and the log gets the inflated bytes.
			if (log != null) bytes.writeTo(log);
			return bytes.toByteArray();
		} finally {
			if (inflater != null) inflater.end();
		}
	}

	// XML

	public void toXml(OutputStream out, OutputStream log, boolean compressed, boolean writeNulls, boolean writeClassNames, boolean duplicateInstances, boolean briefTags, boolean doublingBackslash) {
		// Produces the same output with oldVersion off.
		toXml(out, log, compressed, writeNulls, writeClassNames, duplicateInstances, briefTags, false, doublingBackslash);
	}

	/**
	 * With oldVersion, calendars are written as epoch milliseconds.
	 */
	public void toXml(OutputStream out, OutputStream log, boolean compressed, boolean writeNulls, boolean writeClassNames, boolean duplicateInstances, boolean briefTags, boolean oldVersion, boolean doublingBackslash) {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		// A new Format for each document, so ref places start again at 1.
		writeXml(xml, new Format(writeNulls, writeClassNames, duplicateInstances, briefTags, oldVersion, doublingBackslash));
		try {
			send(xml.toString(), out, log, compressed);
		} catch (IOException e) {
			throw new UndeclaredThrowableException(e);
		}
	}

	private void writeXml(StringBuilder xml, Format format) {
		xml.append('<').append(getClassName());
		if (format.writeClassNames) xmlAttribute(xml, "class", getClass().getName());
		// When this model was already written, only a reference element is emitted, such as <Note
		// ref="2"/>.
		Integer place = format.reference(this);
		if (place != null) {
			xmlAttribute(xml, "ref", place.toString());
			xml.append("/>");
			return;
		}
		Attribute[] a = attributes();
		// Nested models go into a separate buffer because every scalar attribute must be added to
		// the opening tag before any child element.
		StringBuilder children = new StringBuilder();
		for (int i = 0; i < a.length; i++) {
			// Brief names are single letters counted from A, so the third attribute is written as
			// C.
			String name = format.briefTags ? String.valueOf((char) ('A' + i)) : a[i].name;
			if (values[i] == null) {
				if (format.writeNulls) children.append('<').append(name).append("/>");
			} else if (values[i] instanceof AbstractModel || values[i] instanceof AbstractModel[]) {
				children.append('<').append(name).append('>');
				// A single model is wrapped in a one-element array, so both shapes are written as
				// the named element with one child element per model.
				for (AbstractModel model : values[i] instanceof AbstractModel ? new AbstractModel[] { (AbstractModel) values[i] } : (AbstractModel[]) values[i]) {
					model.writeXml(children, format);
				}
				children.append("</").append(name).append('>');
			} else {
				String text = format(values[i], format.oldVersion);
				// With doublingBackslash, each backslash becomes two before XML escaping.
				xmlAttribute(xml, name, format.doublingBackslash ? text.replace("\\", "\\\\") : text);
			}
		}
		// A model with only scalar values or nulls left out becomes one self-closing element.
		if (children.length() == 0) xml.append("/>");
		else xml.append('>').append(children).append("</").append(getClassName()).append('>');
	}

	private static void xmlAttribute(StringBuilder xml, String name, String text) {
		xml.append(' ').append(name).append("=\"");
		// Newline, carriage return and tab become character references, because an XML parser
		// otherwise turns them into spaces in attribute values.
		xml.append(text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("\n", "&#10;").replace("\r", "&#13;").replace("\t", "&#9;"));
		xml.append('"');
	}

	public static AbstractModel instanceFromXml(InputStream in) {
		return instanceFromXml(in, null, false);
	}

	public static AbstractModel instanceFromXml(InputStream in, OutputStream log, boolean compressed) {
		try {
			byte[] xml = receive(in, log, compressed);
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml)).getDocumentElement();
			// No type is passed for the root, so the root element needs a class attribute.
			return fromXml(root, null, new ArrayList<AbstractModel>());
		} catch (Exception e) {
			throw undeclared(e);
		}
	}

	private static AbstractModel fromXml(Element element, Class type, List<AbstractModel> read) throws Exception {
		// ref is a 1-based place in the models read so far, matching Format.reference.
		if (element.hasAttribute("ref")) return read.get(Integer.parseInt(element.getAttribute("ref")) - 1);
		AbstractModel model = newInstance(element.hasAttribute("class") ? element.getAttribute("class") : null, type);
		// The model is added before its children are read, so the places match the writer's, which
		// numbers a model before writing its children.
		read.add(model);
		NamedNodeMap xmlAttributes = element.getAttributes();
		for (int i = 0; i < xmlAttributes.getLength(); i++) {
			Node attribute = xmlAttributes.item(i);
			// class only names the model's class and is not one of its attributes.
			if (attribute.getNodeName().equals("class")) continue;
			int index = model.index(attribute.getNodeName());
			// index also accepts brief names, so briefTags documents read back the same way.
			model.values[index] = parse(model.attributes()[index].type, attribute.getNodeValue());
		}
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() != Node.ELEMENT_NODE) continue;
			int index = model.index(child.getNodeName());
			Class childType = model.attributes()[index].type;
			List<AbstractModel> models = new ArrayList<AbstractModel>();
			for (Node node = child.getFirstChild(); node != null; node = node.getNextSibling()) {
				// Elements inside an array attribute are built as its component type unless a
				// class attribute names another class.
				if (node.getNodeType() == Node.ELEMENT_NODE) models.add(fromXml((Element) node, childType.isArray() ? childType.getComponentType() : childType, read));
			}
			model.setModels(index, models);
		}
		return model;
	}

	// JSON

	public void toJson(OutputStream out, OutputStream log, boolean compressed, boolean writeNulls, boolean writeClassNames, boolean duplicateInstances, boolean briefTags) {
		StringWriter json = new StringWriter();
		try {
			JsonWriter writer = new JsonWriter(json);
			// JSON output never uses oldVersion or backslash doubling.
			writeJson(writer, new Format(writeNulls, writeClassNames, duplicateInstances, briefTags, false, false), true);
			writer.close();
			send(json.toString(), out, log, compressed);
		} catch (IOException e) {
			throw new UndeclaredThrowableException(e);
		}
	}

	/**
	 * The root object has no class: its type is the one read or written.
	 */
	private void writeJson(JsonWriter writer, Format format, boolean root) throws IOException {
		writer.beginObject();
		// The root object has no class key, because instanceFromJson receives its type as an
		// argument.
		if (format.writeClassNames && !root) writer.name("class").value(getClass().getName());
		Integer place = format.reference(this);
		if (place != null) {
			// ref is written as a string; getAsInt in fromJson parses it back.
			writer.name("ref").value(place.toString());
			writer.endObject();
			return;
		}
		Attribute[] a = attributes();
		for (int i = 0; i < a.length; i++) {
			// Null values are skipped unless writeNulls is set, and then they are written as JSON
			// null, which fromJson ignores.
			if (values[i] == null && !format.writeNulls) continue;
			writer.name(format.briefTags ? String.valueOf((char) ('A' + i)) : a[i].name);
			if (values[i] == null) {
				writer.nullValue();
			} else if (values[i] instanceof AbstractModel) {
				((AbstractModel) values[i]).writeJson(writer, format, false);
			} else if (values[i] instanceof AbstractModel[]) {
				writer.beginArray();
				for (AbstractModel model : (AbstractModel[]) values[i]) model.writeJson(writer, format, false);
				writer.endArray();
			} else {
				// Calendars are always written in DATE_FORMAT here.
				writer.value(format(values[i], false));
			}
		}
		writer.endObject();
	}

	static AbstractModel instanceFromJson(InputStream in, OutputStream log, boolean compressed, Class type) {
		try {
			byte[] json = receive(in, log, compressed);
			// Decoded as UTF-8, the charset that send encodes with.
			return fromJson(JsonParser.parseString(new String(json, "UTF-8")).getAsJsonObject(), type, new ArrayList<AbstractModel>());
		} catch (Exception e) {
			throw undeclared(e);
		}
	}

	private static AbstractModel fromJson(JsonObject object, Class type, List<AbstractModel> read) throws Exception {
		// The same 1-based lookup as fromXml.
		if (object.has("ref")) return read.get(object.get("ref").getAsInt() - 1);
		AbstractModel model = newInstance(object.has("class") ? object.get("class").getAsString() : null, type);
		read.add(model);
		for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
			JsonElement value = entry.getValue();
			if (entry.getKey().equals("class") || value.isJsonNull()) continue;
			int index = model.index(entry.getKey());
			Class valueType = model.attributes()[index].type;
			// Every primitive, whether number, boolean or string, is read back through its text,
			// so parse handles all scalar types the same way.
			if (value.isJsonPrimitive()) {
				model.values[index] = parse(valueType, value.getAsString());
				continue;
			}
			List<AbstractModel> models = new ArrayList<AbstractModel>();
			// A single object is treated as a one-element list, so single and array attributes
			// share the path into setModels.
			for (JsonElement element : value.isJsonArray() ? value.getAsJsonArray() : Collections.singletonList(value)) {
				models.add(fromJson(element.getAsJsonObject(), valueType.isArray() ? valueType.getComponentType() : valueType, read));
			}
			model.setModels(index, models);
		}
		return model;
	}
}
