/*
 * Writes the entries of a Hadoop Configuration subclass to an XML file on whatever file system the
 * target path resolves to. Both public writers first rename any existing file to a backup whose
 * name carries a random UUID, then create the file with the permission from Constants and write
 * UTF-8 text. writeXml hands serialization to the inherited Configuration.writeXml(Writer), while
 * writeXmlIndented builds a DOM through getXMLDocument and pretty-prints it. Because the
 * constructor passes false, instances start without Hadoop's default resources, so only explicitly
 * added or set properties get written.
 */
package com.ralnoro.access.hadoop.ep.config;

import com.ralnoro.access.hadoop.ep.client.Constants;
import com.ralnoro.hadoop.ep.Version;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Add Extends capability to Configuration.
 */
public abstract class AbstractConfiguration extends Configuration
{
    /**
     * Constructor <br>
     */
    public AbstractConfiguration()
    {
        /*
         * With false indicates not to include the default configuration files except those specifically added.
         */
        super(false);
    }

    /**
     * Write SAS EP Configuration Document to a file in XML format.
     * 
     * @param masterConfig
     *            - The Master Hadoop Configuration Object.
     * @param configFileName
     *            - The .xml output file name.
     * @throws IOException
     *             - If an input or output error occurs.
     */
    public void writeXml(final Configuration masterConfig, final String configFileName) throws IOException
    {
        Writer theOutputWriter = null;
        final Path configPath = new Path(configFileName);
        // The file system is chosen from the path's scheme, so a path with no scheme lands on the
        // default file system of masterConfig.
        final FileSystem fs = configPath.getFileSystem(masterConfig);

        // An existing file is kept rather than overwritten, e.g. conf.xml becomes
        // conf.xml.<uuid>.bak, so repeated writes leave distinct backups.
        if (fs.exists(configPath))
        {
            final UUID theUuid = UUID.randomUUID();
            fs.rename(configPath, new Path(configFileName + "." + theUuid + ".bak"));
        }

        try
        {
            final FSDataOutputStream fsOutputStream = FileSystem.create(fs, configPath, new FsPermission(Constants.FILE_PERMISSION_0755));
            // Closing this writer flushes its buffered characters and also closes the wrapped file
            // stream, which is why only the writer is closed below.
            theOutputWriter = new OutputStreamWriter(fsOutputStream, "UTF-8");
            // --- generate the configurable values
            writeXml(theOutputWriter);
        }
        finally
        {
            // The writer is still null only if creating the file or the writer threw, in which
            // case there is nothing to close here.
            if (theOutputWriter != null)
            {
                theOutputWriter.close();
            }
        }
    }

    /**
     * Write SAS EP Configuration Document to a file in XML format with indentation.
     * 
     * @param masterConfig
     *            - The Master Hadoop Configuration Object.
     * @param configFileName
     *            - The .xml output file name.
     * @throws IOException
     *             - If an input or output error occurs.
     */
    public void writeXmlIndented(final Configuration masterConfig, final String configFileName) throws IOException
    {
        FileSystem fs = null;
        final Path configPath = new Path(configFileName);

        // --- Use the raw local file system for file:// URIs
        if (configFileName.startsWith("file://"))
        {
            fs = FileSystem.getLocal(masterConfig).getRawFileSystem();
        }
        else
        {
            fs = configPath.getFileSystem(masterConfig);
        }

        if (fs.exists(configPath))
        {
            final UUID theUuid = UUID.randomUUID();
            fs.rename(configPath, new Path(configFileName + "." + theUuid + ".bak"));
        }

        final FSDataOutputStream fsOutputStream = FileSystem.create(fs, configPath, new FsPermission(Constants.FILE_PERMISSION_0755));
        final Writer theOutputWriter = new OutputStreamWriter(fsOutputStream, "UTF-8");
        try
        {
            final Document theXMLDocument = getXMLDocument();

            final DOMSource domSource = new DOMSource(theXMLDocument);
            final StreamResult result = new StreamResult(theOutputWriter);
            final TransformerFactory transFactory = TransformerFactory.newInstance();
            final Transformer transformer = transFactory.newTransformer();
            transformer.setOutputProperty("indent", "yes");
            // Setting indent alone adds line breaks; the indent-amount property makes each nesting
            // level two spaces deep.
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            transformer.transform(domSource, result);
        }
        catch (TransformerException te)
        {
            // Wrapping the transformer failure keeps IOException as the only checked exception
            // callers must handle.
            throw new IOException(te);
        }
        finally
        {
            theOutputWriter.close();
        }
    }

    /**
     * Builds an in-memory DOM whose root configuration element holds one property element per
     * entry, preceded by a comment naming the EP version and the time of generation; the caller
     * owns serialization.
     */
    private Document getXMLDocument() throws IOException
    {
        Document theDocument = null;
        try
        {
            // --- Creates the Document Builder factory instance.
            final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            final DocumentBuilder documentBuilder = factory.newDocumentBuilder();
            
            // --- Returns a new document instance.
            theDocument = documentBuilder.newDocument();
        }
        catch (final ParserConfigurationException pe)
        {
            throw new IOException(pe);
        }
         

        // The timestamp shows weekday abbreviation, month/day/year, 12-hour time with AM/PM and a
        // zone abbreviation, in the JVM's default locale and time zone.
        final DateFormat dateFormat = new SimpleDateFormat("E MM/dd/yyyy 'at' hh:mm:ss a zzz");
        final Date date = new Date();
        final String timestamp = dateFormat.format(date);

        // The leading and trailing spaces keep the text apart from the comment delimiters once
        // serialized.
        final Comment comment = theDocument.createComment(" Autogenerated by SAS Embedded Process for Hadoop version "
                + Version.SAS_EP_LOCAL_VERSION_IMPLEMENTATION + " on " + timestamp + " ");

        final Element configurationElement = theDocument.createElement("configuration");
        theDocument.appendChild(configurationElement);
        // The parent here is the Document itself, so the comment becomes a top-level node placed
        // before the root element.
        configurationElement.getParentNode().insertBefore(comment, configurationElement);

        // The inherited iterator walks every property currently held by this configuration.
        final Iterator<Map.Entry<String, String>> it = iterator();

        while (it.hasNext())
        {
            final Map.Entry<String, String> entry = it.next();

            final String name = entry.getKey();
            final String value = entry.getValue();

            // An entry a=1 becomes <property><name>a</name><value>1</value></property>; text nodes
            // let the serializer escape characters such as < and &.
            final Element propertyNode = theDocument.createElement("property");
            configurationElement.appendChild(propertyNode);

            final Element nameNode = theDocument.createElement("name");
            nameNode.appendChild(theDocument.createTextNode(name));
            propertyNode.appendChild(nameNode);

            final Element valueNode = theDocument.createElement("value");
            valueNode.appendChild(theDocument.createTextNode(value));
            propertyNode.appendChild(valueNode);
        }

        return theDocument;
    }

}
