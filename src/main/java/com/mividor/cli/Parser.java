/*
 * Parses a String[] of command-line arguments into a new instance of an options class by
 * reflecting over that class's own declared fields that carry Option or PositionalOption. parse
 * creates the instance and stores it in result, and assign writes every converted value into it,
 * so assign works only after parse has set it, and each parse call replaces it. Defaults and
 * required checks run first over the raw arguments. A single pass then assigns named options,
 * boolean flags and positionals in order. Conversion uses exact-type delegates from
 * ConversionDelegates, falling back to a public constructor taking one String.
 */
package com.mividor.cli;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Type;
import java.util.Map;

/**
 * @brief Command line parser
 * @tparam T Options type
 */
public class Parser<T> {
	/**
	 * Target object of the current parse, written by assign; parse sets it before anything else
	 * runs.
	 */
	private T result;
	ConversionDelegates delegates = new ConversionDelegates();

	class FieldAndOption {
		public Field field;
		public Option option;

		FieldAndOption(Field f, Option o) {
			field = f;
			option = o;
		}
	}

	private FieldAndOption findFieldAndOption(Class<T> clazz,
			String arg) throws IllegalArgumentException, IllegalAccessException {
		for (Field field : clazz.getDeclaredFields()) {
			if (field.isAnnotationPresent(Option.class)) {
				Option option = field.getAnnotation(Option.class);
				// substring(1) drops the leading dash, so "-p" matches name "p"; only fields
				// declared on clazz itself are searched, not inherited ones, and null means the
				// name is unknown.
				if (option.name().equals(arg.substring(1))) {
					return new FieldAndOption(field, option);
				}
			}
		}
		return null;
	}

	private Field findNthField(Class<T> clazz, int position) {

		for (Field field : clazz.getDeclaredFields()) {
			if (field.isAnnotationPresent(PositionalOption.class)) {
				PositionalOption po = field
						.getAnnotation(PositionalOption.class);
				// Returns the first field whose position equals the count of non-option arguments
				// seen so far; null makes parse drop that argument.
				if (po.position() == position) {
					return field;
				}
			}
		}
		return null;
	}

	private boolean assign(Field field, String value)
			throws IllegalArgumentException, IllegalAccessException {
		boolean old = field.isAccessible();
		field.setAccessible(true);
		// Errors name the option as typed; a positional field has none and is named by its field.
		Option option = field.getAnnotation(Option.class);
		String name = option == null ? field.getName() : option.name();

		try {
			for (Map.Entry<Type, ConversionDelegates.ConversionDelegate> entry : delegates
					.getDelegates().entrySet()) {
				// Types must match exactly, so int and Integer each need their own entry; a match
				// returns true, and a bad value throws from the delegate instead.
				if (entry.getKey().equals(field.getType())) {
					field.set(result,
							entry.getValue().convert(name, value));
					return true;
				}
			}

			// fall back to a constructor taking a single String
			for (Constructor<?> constructor : field.getType()
					.getConstructors()) {
				Type[] types = constructor.getParameterTypes();
				// Reached for types with no delegate, such as BigInteger: "255" becomes new
				// BigInteger("255"); failures inside the constructor come back wrapped in
				// CliParseException.
				if (types.length == 1 && types[0] == String.class) {
					try {
						field.set(result, constructor.newInstance(value));
						return true;
					} catch (InstantiationException e) {
						throw new CliParseException(e);
					} catch (InvocationTargetException e) {
						throw new CliParseException(e);
					}
				}
			}
			throw new CliParseException(String.format(
					"no conversion for type %s", field.getType().getName()));
		} finally {
			// Restores the earlier accessibility even when conversion throws.
			field.setAccessible(old);
		}
	}

	private boolean findOption(String[] args, String name) {
		for (String arg : args) {
			// Empty arguments are skipped; any argument equal to a dash plus the name counts as
			// present.
			if (!arg.isEmpty() && arg.charAt(0) == '-') {
				if (name.equals(arg.substring(1))) {
					return true;
				}
			}
		}
		return false;
	}

	private boolean assignDefaultsAndValidate(Class<T> clazz, String[] args)
			throws IllegalArgumentException, IllegalAccessException {

		for (Field field : clazz.getDeclaredFields()) {
			if (field.isAnnotationPresent(Option.class)) {
				Option option = field.getAnnotation(Option.class);
				// A missing required option makes parse return null rather than throw.
				if (option.required()) {
					if (!findOption(args, option.name())) {
						return false;
					}
				} else if (!findOption(args, option.name())
						&& !option.defaultValue().isEmpty()) {
					if (!assign(field, option.defaultValue())) {
						return false;
					}
				}
			}
		}
		return true;
	}

	public void usage(Class<T> clazz) {
		System.out.printf("Options: %n%n");
		for (Field field : clazz.getDeclaredFields()) {
			if (field.isAnnotationPresent(Option.class)) {
				Option option = field.getAnnotation(Option.class);
				if (option.required()) {
					// Names are padded to 8 and descriptions to 24 characters; longer values push
					// the later columns right.
					System.out.printf(
							"    -%-8s        %-24s    [required]%n",
							option.name(), option.desc());
				} else {
					System.out.printf(
							"    -%-8s        %-24s    [default: %s]%n",
							option.name(), option.desc(),
							option.defaultValue());
				}
			}
		}
	}

	/**
	 * \brief parse ARGS command line arguments into a CLASS typed object
	 *
	 * @param args ARGS command line argument array
	 * @param clazz Options type class to parse arguments to
	 * @return the parsed options or null if parsing failed
	 */
	public T parse(String[] args, Class<T> clazz) {
		try {
			// Needs an accessible no-argument constructor; failures arrive as
			// InstantiationException or IllegalAccessException and are rethrown wrapped.
			result = clazz.newInstance();

			if (!assignDefaultsAndValidate(clazz, args)) {
				return null;
			}

			// current holds an option whose name has been read and whose value is still awaited;
			// nth counts non-option arguments.
			FieldAndOption current = null;
			int nth = 0;
			for (String arg : args) {
				// An empty argument is treated as a value, not as a name; so is a negative number
				// given to an option that awaits its value.
				boolean nameArg = !arg.isEmpty() && arg.charAt(0) == '-'
						&& !(current != null && arg.length() > 1 && Character.isDigit(arg.charAt(1)));
				if (nameArg) {
					if (current == null) {
						current = findFieldAndOption(clazz, arg);
						if (current == null) {
							throw new CliParseException(String
									.format("unknown arg %s", arg));
						}

						// Booleans are flags that take no value: "-v false" sets verbose to true
						// and hands "false" to position 0.
						if (current.field.getType() == boolean.class
								|| current.field.getType() == Boolean.class) {
							assign(current.field, "true");
							current = null;
						}
					} else {
						// A second option name while a value is pending is an error, as in "-p
						// -v".
						String msg = String.format(
								"need value for option -%s",
								current.option.name());
						throw new CliParseException(msg);
					}
				} else {
					if (current == null) {
						// nth advances even when no field has that position, so positions always
						// follow argument order.
						Field positional = findNthField(clazz, nth++);
						if (positional != null) {
							assign(positional, arg);
						}
					} else {
						assign(current.field, arg);
						current = null;
					}
				}
			}

			// A trailing option with no value, such as arguments ending in "-p", is an error.
			if (current != null) {
				String msg = String.format("need value for option -%s",
						current.option.name());
				throw new CliParseException(msg);
			}
		} catch (IllegalArgumentException e) {
			throw new CliParseException(e);
		} catch (IllegalAccessException e) {
			throw new CliParseException(e);
		} catch (InstantiationException e) {
			throw new CliParseException(e);
		}
		return result;
	}
}
