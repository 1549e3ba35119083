/*
 * Builds the user's input format object by reflection from a class name, by default the one
 * recorded in the job's metadata file. The overloads chain down to one that loads the class
 * through this class's loader, checks it against a required supertype, and instantiates it with
 * its no-argument constructor. For JobConfigurable classes it then calls configure with the job.
 * Failures become MapperException or IOException, carrying a localized message from the job's
 * resource bundle.
 */
package com.ralnoro.access.hadoop.ep.custom;

import com.ralnoro.access.hadoop.ep.client.MapperException;
import com.ralnoro.access.hadoop.ep.metadata.MetadataInfo;
import com.ralnoro.access.hadoop.ep.utils.MapperUtil;

import java.io.IOException;
import java.text.MessageFormat;

import org.apache.hadoop.mapred.InputFormat;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.JobConfigurable;
import org.apache.log4j.Logger;

public class CustomFileUtils 
{
    private static Logger logger = Logger.getLogger(CustomFileUtils.class);
    /**
     * Classes are resolved through the loader that loaded this utility, not the thread context
     * loader, so the user class must be visible to it.
     */
    private static final ClassLoader classLoader = CustomFileUtils.class.getClassLoader();

    
    public static Object createUserInputFormat(JobConf jobConf) throws IOException
    {
    
       // The metadata file is read on every call. A missing class name falls through to the
       // IOException branch of the three-argument overload.
       MetadataInfo metadataInfo = MapperUtil.getMetadataFromFile(jobConf);
       String userInputFormatClassName = metadataInfo.getUserInputFormat();
       return createUserInputFormat(jobConf, userInputFormatClassName);
    }
  
    public static Object createUserInputFormat(JobConf jobConf, String className) throws IOException
    {
        // Requires the class to implement the old-API InputFormat interface.
        return createUserInputFormat(jobConf, className, InputFormat.class);
    }
    
    
    public static Object createUserInputFormat(JobConf jobConf, String className, Class<?> superClass) throws IOException
    {
       Class<?> clazz = null;
       Object classInstance = null; 
  
       logger.info("Creating user input format class instance " + className);
       // A null or empty name fails at once with an IOException, not a MapperException.
       if( className != null && (!className.isEmpty()))
       {
           try
           {
               clazz = classLoader.loadClass(className);
  
               // Validate class type
               if (!superClass.isAssignableFrom(clazz))
               {
                  // Raised when the loaded class does not extend or implement superClass, before
                  // any instance is made.
                  String msgDetail = MessageFormat.format(MapperUtil.getResourceBundle(jobConf).getString("reflection.class.interface.error.fmt.txt"), className);
                  throw new MapperException(msgDetail);
               }
  
               // Create instance of user input format
               classInstance = clazz.newInstance();
               if (classInstance == null) 
               {
                   String msgDetail = MessageFormat.format(MapperUtil.getResourceBundle(jobConf).getString("reflection.class.create.instance.error.fmt.txt"), className);
                   throw new MapperException(msgDetail);
               }
  
               // Implements JobConfigurable class
               if (classInstance instanceof JobConfigurable) 
               {
                  ((JobConfigurable)classInstance).configure(jobConf);
               }
               // The instance is returned already configured, so callers can ask it for splits or
               // readers directly.
               return classInstance;                
            }
            catch (ClassNotFoundException e)
            {
                String msgDetail = MessageFormat.format(MapperUtil.getResourceBundle(jobConf).getString("reflection.class.not.exist.error.fmt.txt"), className);
                throw new MapperException(msgDetail, e);
            }
            catch (NoClassDefFoundError e)
            {
                // NoClassDefFoundError is an Error and is caught as well, so a class whose own
                // dependencies fail to load reports the same not-found message as a missing class.
                String msgDetail = MessageFormat.format(MapperUtil.getResourceBundle(jobConf).getString("reflection.class.not.exist.error.fmt.txt"), className);
                throw new MapperException(msgDetail, e);
            }
            catch (InstantiationException e)
            {
                // Both instantiation failures share the create-instance message, for example an
                // abstract class, no no-argument constructor, or one that is not accessible.
                String msgDetail = MessageFormat.format(MapperUtil.getResourceBundle(jobConf).getString("reflection.class.create.instance.error.fmt.txt"), className);
                throw new MapperException(msgDetail, e);
            }
            catch (IllegalAccessException e)
            {
                String msgDetail = MessageFormat.format(MapperUtil.getResourceBundle(jobConf).getString("reflection.class.create.instance.error.fmt.txt"), className);
                throw new MapperException(msgDetail, e);
            }
       }
       else
       {
           String msgDetail = MessageFormat.format(MapperUtil.getResourceBundle(jobConf).getString("reflection.user.input.format.create.error.fmt.txt"), className);
           throw new IOException(msgDetail);
       }
    }	
}
