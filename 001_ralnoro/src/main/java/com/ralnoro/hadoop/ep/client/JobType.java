/*
 * Maps each job kind to a display name and a fixed numeric code from 0 to 9, and converts codes
 * back into constants. getJobType and isValid read codes differently: code 0 converts to UNKNOWN
 * through getJobType but fails isValid, which accepts only 1 through 9.
 */
package com.ralnoro.hadoop.ep.client;

public enum JobType 
{
   /**
    * UNKNOWN holds code 0, which is also the result getJobType gives for any code it does not
    * list.
    */
   UNKNOWN                ("Job Type not specified",                0),
   SCORINGACCELERATOR     ("Scoring Accelerator",                   1),
   CODEACCELERATOR        ("Code Accelerator",                      2),
   CASINPUT               ("casinput",                              3),
   CASOUTPUT              ("casoutput",                             4),
   HPAINPUT               ("input",                                 5),
   HPAOUTPUT              ("output",                                6),
   LOCAL                  ("Local",                                 7),
   UDTF                   ("UDTF",                                  8),
   DATASTEPACCELERATOR    ("Data Step Accelerator",                 9);
   
   private final String  jobTypeName;
   private final int  jobTypeValue;

   JobType(String jname, int jtype) {
      this.jobTypeName  = jname;
      this.jobTypeValue = jtype;
   }
   public String getName() {
      return this.jobTypeName;
   }
   public int getType() {
      return this.jobTypeValue;
   }
   
   /**
    * Returns false when i is below 1 or above 9 and true for 1 through 9, so with this code
    * isValid(3) is true and isValid(42) is false.
    */
   public static boolean isValid(int i) {
	   if (i < 1 || i > 9)
		   return false;
	   return true;	   
   }

   /**
    * Converts a numeric code into its constant, so getJobType(4) gives CASOUTPUT and
    * getJobType(getType()) returns the constant it started from.
    */
   public static JobType getJobType(int value) {
      switch(value) {
         case 0: return UNKNOWN;
         case 1: return SCORINGACCELERATOR;
         case 2: return CODEACCELERATOR;
         case 3: return CASINPUT;
         case 4: return CASOUTPUT;
         case 5: return HPAINPUT;
         case 6: return HPAOUTPUT;
         case 7: return LOCAL;
         case 8: return UDTF;
         case 9: return DATASTEPACCELERATOR;
         // Codes outside 0 to 9, such as -1 or 10, fall back to UNKNOWN instead of throwing, so
         // callers that need to reject such codes check isValid first.
         default : return UNKNOWN;
      }
   }
}
