/*
 * Turns a value into the Java object that matches a java.sql.Types code. coerceObject checks the
 * runtime class of the value and hands it to one private coerce method for that class. Each of
 * those switches on the type code and returns a new object, the same object, or null when the
 * pairing is not handled. The methods are static and share no state.
 */
package com.ralnoro.access.hadoop.ep.metadata;

import com.ralnoro.hadoop.ep.datatype.Date;
import com.ralnoro.hadoop.ep.datatype.Time;
import com.ralnoro.hadoop.ep.datatype.Timestamp;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Types;

/**
 * A class containing static methods for ColumnMetadata processing
 */
public class ColumnMetadataInfoHelper {

	// Cannot instantiate this class
	private ColumnMetadataInfoHelper() {
		
	}
	
	/**
	 * Coerce the SAS object value to the appropriate output object.
	 */
	public static Object coerceObject(Object theObject, int type) {	
		// The checks run in this order and the first match wins. A null value matches no
		// instanceof test and reaches the getClass call below, which throws NullPointerException.
		if (theObject instanceof Boolean) {
			return coerceBoolean((Boolean) theObject, type);
		}
		if (theObject instanceof Date) {
            return coerceDate((Date) theObject, type);
        }
		if (theObject instanceof Number) {
            return coerceNumber((Number) theObject, type);
        }
		if (theObject instanceof String) {
			return coerceString((String) theObject, type);
        }
		if (theObject instanceof Time) {
			return coerceTime((Time) theObject, type);
		}
		if (theObject instanceof Timestamp) {
			return coerceTimestamp((Timestamp) theObject, type);
		}
		// Only a byte[] qualifies here. Any other array, or any class not tested above, returns
		// null.
		if (theObject.getClass().isArray() && theObject.getClass().getComponentType() == byte.class) {
			return coerceByteArray((byte[]) theObject, type);
		}
		return null;
	}
	
	// Coerce a Boolean object to one of numerous possible Objects
	 private static Object coerceBoolean(Boolean booleanValue, int type) {
		  Object returnObject = null;
		  // Maps true to 1 and false to 0, so each numeric target holds 1 or 0 in its own type;
		  // for example, true with Types.SMALLINT gives Short 1.
		  int bnum = (booleanValue ? 1 : 0);
		  switch (type) {
				// These types actually come in through Objects and the met meta may be incorrect for them
				case Types.CHAR:
				case Types.VARCHAR:
				case Types.LONGVARCHAR: {
					// Character targets get the text "true" or "false", not "1" or "0".
					returnObject = booleanValue.toString();
					break;
				}
				case Types.DECIMAL:
				case Types.NUMERIC: {
					returnObject = new BigDecimal(bnum);
					break;
				}		
				case Types.INTEGER: {
					returnObject = new Integer(bnum);
					break;
				}		
				case Types.BIGINT:      // -5
					returnObject = new Long(bnum);
					break;			    		    	
				case Types.BIT:			// -7
				case Types.TINYINT: 	{ // -6	
			    	if (booleanValue) {returnObject = new Byte((byte)1);}
			    	else returnObject = new Byte((byte)0); 			    	
			    	break;				    	
		        }
				case Types.SMALLINT: {
					returnObject = new Short((short) bnum);
					break;
				}
				case Types.REAL:				
				case Types.FLOAT: {
					returnObject = new Float(bnum);
					break;
				}
				case Types.DOUBLE: {
					returnObject = new Double(bnum);
					break;
				}
				case Types.BOOLEAN: {	// 16
					returnObject = booleanValue;
					break;
				}
		}
		// A type code with no case, such as DATE or BINARY, leaves returnObject null.
		return returnObject;
	}
	
	/**
	 * Coerce a String object to one of numerous possible Objects
	 */
	private static Object coerceString(String stringValue, int type) {
	  Object returnObject = null;
	  switch (type) {
			// These types actually come in through Objects and the met meta may be incorrect for them
			case Types.CHAR:
			case Types.VARCHAR:
			case Types.LONGVARCHAR: {
				returnObject = stringValue;
				break;
			}
			case Types.DECIMAL:
			case Types.NUMERIC: {
				// Numeric cases parse the text and throw NumberFormatException when it is not
				// valid for that type. For example, "1.5" with INTEGER fails, while "1.5" with
				// DECIMAL gives 1.5.
				returnObject = new BigDecimal(stringValue);
				break;
			}		
			case Types.INTEGER: {
				returnObject = new Integer(stringValue);
				break;
			}		
			case Types.BIGINT:      // -5
				returnObject = new Long(stringValue); //force a Long for big-int values
				break;
			case Types.BINARY				:	//        -2
		    case Types.VARBINARY		:	//        -3
		    case Types.LONGVARBINARY:	//         -4
	    		// getBytes here encodes the text with the platform default charset.
	    		returnObject = stringValue.getBytes();
	    		break;
		    	
		    case Types.BIT:		// -7
		    case Types.TINYINT: { // -6	
		    	// Parses decimal text, so any value outside -128 to 127, such as "200", throws
		    	// NumberFormatException.
		    	Byte b = new Byte(stringValue);
		    	returnObject = b;
		    	break;
		    	
		    }
			
			case Types.SMALLINT: {
				returnObject = new Short(stringValue);
				break;
			}
			case Types.REAL:				
			case Types.FLOAT: {
				returnObject = new Float(stringValue);
				break;
			}
			case Types.DOUBLE: {
				returnObject = new Double(stringValue);
				break;
			}
			case Types.BOOLEAN: {	// 16
				// Only "1" or "true" in any letter case gives true. Anything else, including "yes"
				// or "0", gives false.
				if ("1".equals(stringValue) || "true".equalsIgnoreCase(stringValue)) {
					returnObject = new Boolean(true);
				} 
				else {
					returnObject = new Boolean(false);
				}
				break;
			}
			case Types.DATE:
				returnObject = Date.valueOf(stringValue);
				break;
			case Types.TIME:
				returnObject = Time.valueOf(stringValue);
				break;
			case Types.TIMESTAMP:
				returnObject = Timestamp.valueOf(stringValue);
				break;
		}
		return returnObject;
	}
	
	 /**
	 * Coerce a Number object to one of numerous possible Objects
	 */
	private static Object coerceNumber(Number numberValue, int type) {
	  Object returnObject = null;
	  switch (type) {
			// These types actually come in through Objects and the met meta may be incorrect for them
			case Types.CHAR:
			case Types.VARCHAR:
			case Types.LONGVARCHAR: {
				if (numberValue instanceof BigDecimal) {
					// toPlainString avoids exponent notation, so BigDecimal 1E+3 becomes "1000"
					// rather than "1E+3".
					returnObject = ((BigDecimal) numberValue).toPlainString();
				} else if (numberValue instanceof BigInteger) {
					returnObject = ((BigInteger) numberValue).toString();
				} else {
					returnObject = numberValue.toString();
				}
				break;
			}
			case Types.DECIMAL:
			case Types.NUMERIC: {
				if (numberValue instanceof BigDecimal) {
					returnObject = numberValue;
				} else {
					// Building from the decimal text keeps the printed digits. Double 0.1 gives
					// BigDecimal 0.1, not the long binary expansion that new BigDecimal(0.1) would
					// give.
					returnObject = new BigDecimal(numberValue.toString());
				}
				break;
			}		
			
		    case Types.BIT:		// -7
		    case Types.TINYINT: { // -6	
		    	// byteValue narrows to the low eight bits, so Integer 300 becomes Byte 44, which
		    	// is 300 minus 256.
		    	returnObject = new Byte(numberValue.byteValue());
		    	break;	
		    }	
		    	
			case Types.BINARY				:	//        -2
		    case Types.VARBINARY:		//         -3
		    case Types.LONGVARBINARY:	//         -4
	    		// The result is the bytes of the decimal text in the default charset; for example,
	    		// 42 becomes the two bytes of "42".
	    		returnObject = numberValue.toString().getBytes();
	    		break;
			    	
			case Types.BIGINT:      // -5
				returnObject = new Long(numberValue.longValue());
				break;
				
			case Types.INTEGER: {
					returnObject = new Integer(numberValue.intValue());
					break;
			}		
		    
			case Types.SMALLINT: {
				returnObject = new Short(numberValue.shortValue());
				break;
			}
			case Types.REAL:				
			case Types.FLOAT: {
				returnObject = new Float(numberValue.floatValue());
				break;
			}
			case Types.DOUBLE: {
				returnObject = new Double(numberValue.doubleValue());
				break;
			}
			case Types.BOOLEAN: {	// 16
				// intValue truncates first, so 0.5 becomes 0 and gives false. Long 4294967296 also
				// narrows to 0 and gives false.
				int i = numberValue.intValue();
				if (i == 0) {
					returnObject = Boolean.FALSE;
				} else {
					returnObject = Boolean.TRUE;
				}
				break;
			}		
			
		}
		return returnObject;
	}
	
	/**
	 * Binary targets and LONGVARCHAR get the very same array, not a copy. Every other type gets
	 * null.
	 */
	private static Object coerceByteArray(byte[] byteArrayValue, int type) {
		switch (type) {
	    		
			case Types.BINARY				:	//        -2
		    case Types.VARBINARY		:	//         -3
		    case Types.LONGVARBINARY:	//         -4
			case Types.LONGVARCHAR			://-1
				return byteArrayValue;
		}
		return null;
	}
	
	private static Object coerceDate(Date dateValue, int type) {
	  Object returnObject = null;
	  // This value is passed unchanged to the Timestamp constructor when the target is TIMESTAMP.
	  long time = dateValue.getTime();
	  switch (type) {
			case Types.BINARY				:	//        -2
		    case Types.VARBINARY		:	//         -3
		    case Types.LONGVARBINARY:	//         -4
	    		returnObject = dateValue.toString().getBytes();
	    		break;
			// These types actually come in through Objects and the met meta may be incorrect for them
			case Types.CHAR:
			case Types.VARCHAR:
			case Types.LONGVARCHAR: {
				returnObject = dateValue.toString();
				break;
			}
				
			case Types.DATE		 	:	//       91
				// DATE returns the input instance itself, not a new object.
				return dateValue;
				
			case Types.TIMESTAMP:  //93
				return new Timestamp(time);
		}
		return returnObject;
	}

	private static Object coerceTime(Time timeValue, int type) {
	  Object returnObject = null;
	  switch (type) {
	  		
			case Types.BINARY				:	//        -2
		    case Types.VARBINARY		:	//         -3
		    case Types.LONGVARBINARY:	//         -4
	    		returnObject = timeValue.toString().getBytes();
	    		break;
			// These types actually come in through Objects and the met meta may be incorrect for them
			case Types.CHAR:
			case Types.VARCHAR:
			case Types.LONGVARCHAR: {
				returnObject = timeValue.toString();
				break;
			}
				
			case Types.TIME		 	:	//       92
				// TIME returns the input instance itself. DATE and TIMESTAMP have no case here, so
				// they give null.
				return timeValue;
		}
		return returnObject;
	}
	
	private static Object coerceTimestamp(Timestamp timeStampValue, int type) {
	  Object returnObject = null;
	  // This value feeds the Date or Time constructor for DATE or TIME targets.
	  long value = timeStampValue.getTime();
	  switch (type) {
			case Types.BINARY				:	//        -2
		    case Types.VARBINARY		:	//         -3
		    case Types.LONGVARBINARY:	//         -4
	    		returnObject = timeStampValue.toString().getBytes();
	    		break;
			// These types actually come in through Objects and the met meta may be incorrect for them
			case Types.CHAR:			//        1
			case Types.VARCHAR:			//        12
			case Types.LONGVARCHAR: {	//        -1
				returnObject = timeStampValue.toString();
				break;
			}
			
			case Types.DATE		 	:	//       91
				return new Date(value);				
				
			case Types.TIME		 	:	//       92
				return new Time(value);	
				
			case Types.TIMESTAMP	:  //       	93				
				// TIMESTAMP returns the input instance unchanged.
				return timeStampValue;
		}
		return returnObject;
	}
}
