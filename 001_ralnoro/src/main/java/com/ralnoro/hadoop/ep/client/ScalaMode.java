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
	    * Returns true only for values outside 1 to 7, the same test as JobType.isValid.
	    */
	   public static boolean isValid(int i) {
		   if (i < 1 || i > 7)
			   return true;
		   return false;	   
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
