package com.ralnoro.hadoop.ep.client;

/**
 * Integer codes for two modes, with UNKNOWN as the zero value and the fallback.
 */
public enum ScalaMode {
	UNKNOWN   (0),
	SHELL     (1),
	CLASS     (2);
	
	
	   private final int  scalaMode;
	   ScalaMode(int mode) {
		      this.scalaMode  = mode;
	   }
	   public int getMode() {
		      return this.scalaMode;
	   }
	   /**
	    * Returns true only for values that map to a defined mode (SHELL or CLASS).
	    */
	   public static boolean isValid(int i) {
		   return getScalaMode(i) != UNKNOWN;
	   }
	   /**
	    * Only 1 and 2 map to a real mode; 0 and any other value give UNKNOWN.
	    */
	   public static ScalaMode getScalaMode(int value) {
		      switch(value) {
		         case 1: return SHELL;
		         case 2: return CLASS;	
		         default : return UNKNOWN;
		      }
		   }

}
