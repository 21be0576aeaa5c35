package com.mividor.cli;

import java.lang.reflect.Type;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

/**
 * Conversion delegates for decoding strings into basic java types
 */
public class ConversionDelegates {
	/**
	 * The conversion delegate interface
	 */
	public interface ConversionDelegate {
		/**
		 * Convert string to the target type
		 * 
		 * @param fieldName the option name, or the field name of a positional
		 * @param s the string to be converted
		 * 
		 * @return {@link Object} of the target type encoded by the string
		 * @throws CliParseException if the conversion fails
		 */
		public Object convert(String fieldName, String s) throws CliParseException;
	}

	/**
	 * Keyed by exact Class; primitive and boxed forms each need their own entry because lookup
	 * compares with equals. BigInteger has a delegate class but no entry here, so BigInteger
	 * fields go through the String-constructor fallback in Parser.
	 */
	private Map<Type, ConversionDelegate> delegateMap = new HashMap<Type, ConversionDelegate>();

	ConversionDelegates() {
		delegateMap.put(int.class, new IntConversionDelegate());
		delegateMap.put(Integer.class, new IntConversionDelegate());
		delegateMap.put(short.class, new ShortConversionDelegate());
		delegateMap.put(Short.class, new ShortConversionDelegate());
		delegateMap.put(long.class, new LongConversionDelegate());
		delegateMap.put(Long.class, new LongConversionDelegate());
		delegateMap.put(float.class, new FloatConversionDelegate());
		delegateMap.put(Float.class, new FloatConversionDelegate());
		delegateMap.put(double.class, new DoubleConversionDelegate());
		delegateMap.put(Double.class, new DoubleConversionDelegate());
		delegateMap.put(boolean.class, new BooleanConversionDelegate());
		delegateMap.put(Boolean.class, new BooleanConversionDelegate());
		delegateMap.put(String.class, new StringConversionDelegate());

		delegateMap.put(InetAddress.class, new InetAddressConversionDelegate());
	}

	/**
	 * Return the supported conversion delegates by target type
	 * 
	 * @return the conversion delegates 
	 */
	public Map<Type, ConversionDelegate> getDelegates() {
		return delegateMap;
	}

	/**
	 * Always throws; callers still return null after it only to satisfy the compiler. Example
	 * message: "bad value x for option -p, expecting integer".
	 */
	private void Throw(String value, String optionName, String expecting) {
		String msg = String.format("bad value %s for option -%s, expecting %s",
				value, optionName, expecting);

		throw new CliParseException(msg);
	}

	/**
	 * Integer ( = int in java) conversion delegate
	 *
	 */
	public class IntConversionDelegate
			implements
			ConversionDelegate {
		public Object convert(String fieldName, String s)
				throws CliParseException {
			try {
				// Accepts an optional sign; values outside the int range fail like non-numeric
				// text.
				return Integer.parseInt(s);
			} catch (NumberFormatException e) {
				Throw(s, fieldName, "integer");
				return null;
			}
		}
	}

	/**
	 * Short conversion delegate
	 *
	 */
	public class ShortConversionDelegate
			implements
			ConversionDelegate {
		public Object convert(String fieldName, String s)
				throws CliParseException {
			try {
				// Values outside -32768..32767 are rejected, not truncated.
				return Short.parseShort(s);
			} catch (NumberFormatException e) {
				Throw(s, fieldName, "short");
				return null;
			}
		}
	}

	/**
	 * 64-bit Long (= long in java) conversion delegate
	 *
	 */
	public class LongConversionDelegate
			implements
			ConversionDelegate {
		public Object convert(String fieldName, String s)
				throws CliParseException {
			try {
				return Long.parseLong(s);
			} catch (NumberFormatException e) {
				Throw(s, fieldName, "long");
				return null;
			}
		}
	}

	/**
	 * Float conversion delegate
	 *
	 */
	public class FloatConversionDelegate
			implements
			ConversionDelegate {
		public Object convert(String fieldName, String s)
				throws CliParseException {
			try {
				// Also accepts forms such as "NaN", "Infinity" and a trailing "f".
				return Float.parseFloat(s);
			} catch (NumberFormatException e) {
				Throw(s, fieldName, "float");
				return null;
			}
		}
	}

	/**
	 * Double conversion delegate
	 *
	 */
	public class DoubleConversionDelegate
			implements
			ConversionDelegate {
		public Object convert(String fieldName, String s)
				throws CliParseException {
			try {
				return Double.parseDouble(s);
			} catch (NumberFormatException e) {
				Throw(s, fieldName, "double");
				return null;
			}
		}
	}

	/**
	 * BigInteger conversion delegate
	 *
	 */
	public class BigIntegerConversionDelegate
			implements
			ConversionDelegate {
		public Object convert(String fieldName, String s)
				throws CliParseException {
			try {
				return new BigInteger(s);
			} catch (NumberFormatException e) {
				Throw(s, fieldName, "big integer");
				return null;
			}
		}
	}

	/**
	 * Boolean conversion delegate
	 *
	 */
	public class BooleanConversionDelegate
			implements
			ConversionDelegate {
		public Object convert(String fieldName, String s)
				throws CliParseException {
			try {
				// Never throws: any text other than a case-insensitive "true" yields false, so
				// this catch never runs.
				return Boolean.parseBoolean(s);
			} catch (NumberFormatException e) {
				Throw(s, fieldName, "boolean");
				return null;
			}
		}
	}

	/**
	 * String conversion delegate
	 *
	 */
	public class StringConversionDelegate
			implements
			ConversionDelegate {
		public Object convert(String fieldName, String s)
				throws CliParseException {
			// Returned unchanged; an empty string stays empty rather than becoming null.
			return s;
		}
	}

	/**
	 * InetAddress conversion delegate
	 *
	 */
	public class InetAddressConversionDelegate
			implements
			ConversionDelegate {
		public Object convert(String fieldName, String s)
				throws CliParseException {
			// An empty value leaves the field null, which is what an unset optional address option
			// amounts to.
			if (s.isEmpty()) {
				return null;
			}
			try {
				// Literal addresses are parsed directly; host names need a resolver lookup, which
				// can block.
				return InetAddress.getByName(s);
			}
			catch (UnknownHostException e) {
				throw new CliParseException(e.toString());
			}
		}
	}
}
