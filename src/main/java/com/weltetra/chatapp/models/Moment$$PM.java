/*
 * Adapts a Moment to the RoboBinding presentation-model interface so that views can bind to it by
 * name. The framework asks for the available property names and event-method descriptors. It then
 * passes one of them to tryToCreateProperty or tryToCreateFunction and gets back an object that
 * reads from or calls into the wrapped Moment. Every property is a String backed by a Moment
 * getter, and every function forwards its arguments to the Moment method of the same name. No
 * data-set properties or property dependencies are declared.
 */
package com.weltetra.chatapp.models;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.robobinding.function.Function;
import org.robobinding.function.MethodDescriptor;
import org.robobinding.presentationmodel.AbstractPresentationModelObject;
import org.robobinding.property.AbstractGetSet;
import org.robobinding.property.DataSetProperty;
import org.robobinding.property.PropertyDescriptor;
import org.robobinding.property.SimpleProperty;

public class Moment$$PM extends AbstractPresentationModelObject {

	/**
	 * The wrapped Moment. Every property getter and function below reads from or calls into this
	 * same instance, so each value reflects its state at the moment of the call.
	 */
	final Moment presentationModel;

	public Moment$$PM(Moment presentationModel) {
		super(presentationModel);
		this.presentationModel = presentationModel;
	}

	@Override
	public Set<String> propertyNames() {
		// Each name here has a matching branch in tryToCreateProperty.
		return Sets.newHashSet("age", "name", "numComments", "numLikes", "username");
	}

	@Override
	public Set<String> dataSetPropertyNames() {
		return Sets.newHashSet();
	}

	@Override
	public Set<MethodDescriptor> eventMethods() {
		// Each descriptor pairs a method name with its parameter types. tryToCreateFunction
		// rebuilds the same descriptors and matches them with equals, so the names and types here
		// must agree with the checks there.
		return Sets.newHashSet(createMethodDescriptor("parseJSON", JSONObject.class),
						createMethodDescriptor("compareTo", Moment.class),
						createMethodDescriptor("createJSON"));
	}

	@Override
	public Map<String, Set<String>> propertyDependencies() {
		return Maps.newHashMap();
	}

	@Override
	public SimpleProperty tryToCreateProperty(final String name) {
		// Each branch builds a String-typed descriptor and a getter that calls the matching Moment
		// getter on every read; only getValue is overridden. For example, numLikes reads
		// getNumLikes, which yields "2 likes" when there are two likes.
		if (name.equals("name")) {
			PropertyDescriptor descriptor = createPropertyDescriptor(String.class, name, true, false);
			AbstractGetSet<?> getSet = new AbstractGetSet<String>(descriptor) {
				@Override
				public String getValue() {
					return presentationModel.getName();
				}
			};
			return new SimpleProperty(this, descriptor, getSet);
		}
		if (name.equals("age")) {
			PropertyDescriptor descriptor = createPropertyDescriptor(String.class, name, true, false);
			AbstractGetSet<?> getSet = new AbstractGetSet<String>(descriptor) {
				@Override
				public String getValue() {
					return presentationModel.getAge();
				}
			};
			return new SimpleProperty(this, descriptor, getSet);
		}
		if (name.equals("numComments")) {
			PropertyDescriptor descriptor = createPropertyDescriptor(String.class, name, true, false);
			AbstractGetSet<?> getSet = new AbstractGetSet<String>(descriptor) {
				@Override
				public String getValue() {
					return presentationModel.getNumComments();
				}
			};
			return new SimpleProperty(this, descriptor, getSet);
		}
		if (name.equals("numLikes")) {
			PropertyDescriptor descriptor = createPropertyDescriptor(String.class, name, true, false);
			AbstractGetSet<?> getSet = new AbstractGetSet<String>(descriptor) {
				@Override
				public String getValue() {
					return presentationModel.getNumLikes();
				}
			};
			return new SimpleProperty(this, descriptor, getSet);
		}
		if (name.equals("username")) {
			PropertyDescriptor descriptor = createPropertyDescriptor(String.class, name, true, false);
			AbstractGetSet<?> getSet = new AbstractGetSet<String>(descriptor) {
				@Override
				public String getValue() {
					return presentationModel.getUsername();
				}
			};
			return new SimpleProperty(this, descriptor, getSet);
		}
		
		// Any name outside the five properties falls through to null.
		return null;
	}

	@Override
	public DataSetProperty tryToCreateDataSetProperty(String name) {
		return null;
	}

	@Override
	public Function tryToCreateFunction(MethodDescriptor methodDescriptor) {
		// parseJSON returns void, so this function returns null after filling the Moment from the
		// first argument. That argument must be a JSONObject, or the cast throws.
		if (methodDescriptor.equals(createMethodDescriptor("parseJSON", JSONObject.class))) {
			return new Function() {
				@Override
				public Object call(Object... params) {
					presentationModel.parseJSON((JSONObject) params[0]);
					return null;
				}
			};
		}
		if (methodDescriptor.equals(createMethodDescriptor("compareTo", Moment.class))) {
			return new Function() {
				@Override
				public Object call(Object... params) {
					// The int result is boxed and returned; the argument must be a Moment.
					return presentationModel.compareTo((Moment) params[0]);
				}
			};
		}
		if (methodDescriptor.equals(createMethodDescriptor("createJSON"))) {
			return new Function() {
				@Override
				public Object call(Object... params) {
					return presentationModel.createJSON();
				}
			};
		}
		
		// Any descriptor other than the three declared in eventMethods yields null.
		return null;
	}

}
