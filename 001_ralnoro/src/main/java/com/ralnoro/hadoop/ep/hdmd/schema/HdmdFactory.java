package com.ralnoro.hadoop.ep.hdmd.schema;

import com.ralnoro.access.hadoop.ep.client.InputParms;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Source;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class HdmdFactory {

	private HdmdFactory () {
	}

	/**
	 * Cache of parsed documents keyed by file name; a file is read once per class loader and
	 * entries are never removed, so later changes to the file are not seen.
	 */
	private static HashMap<String, Hdmd> _HDMD_CACHE = new HashMap<String, Hdmd>();
	/**
	 * Monitor guarding the cache; every read and write of the cache goes through it.
	 */
	private static final byte[] lock = new byte[0];

	/**
	 * Create an instance of {@link com.ralnoro.hadoop.ep.hdmd.schema.Hdmd}
	 */
	public static Hdmd createHdmd() {
		return new Hdmd();
	}

	/**
	 * Create a new instance of the JAX Unmarshaller for Hdmd types
	 */
	private static Unmarshaller getUnmarshaller() throws JAXBException {
		// A new JAXB context is built on every call, which is costly; the class loader is passed
		// so the generated types resolve where this class was loaded.
		JAXBContext jaxbContext =
				JAXBContext.newInstance(Hdmd.class.getPackage().getName(), Hdmd.class.getClassLoader());
		Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
		return unmarshaller;
	}

	/**
	 * Create a new instance of the JAX Marshaller for Hdmd types
	 */
	private static Marshaller getMarshaller() throws JAXBException {
		JAXBContext jaxbContext =
				JAXBContext.newInstance(Hdmd.class.getPackage().getName(), Hdmd.class.getClassLoader());
		Marshaller marshaller = jaxbContext.createMarshaller();
		return marshaller;
	}

	/**
	 * Construct an xml document given a Hdmd instance.
	 * 
	 * @param hdmd
	 *            A Hdmd instance
	 * @return A byte array containing xml
	 * @throws IOException
	 */
	public static byte[] createXml(Hdmd hdmd) throws IOException {

		try {
			Marshaller marshaller = getMarshaller();

			// Indented output makes the produced XML readable by people.
			marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, new Boolean(true));
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// The writer is closed before the bytes are read, so its encoder buffer is written out
			// to the result.
			PrintWriter writer = new PrintWriter(new OutputStreamWriter(bos, StandardCharsets.UTF_8));
			marshaller.marshal(hdmd, writer);
			writer.close();

			byte[] hdmdBytes = bos.toByteArray();
			return hdmdBytes;
		}

		catch (JAXBException e) {
			// Marshalling errors are wrapped so callers handle one IOException type.
			throw new IOException(e);
		}

	}

	/**
	 * Return a singleton instance of a {@link com.ralnoro.hadoop.ep.hdmd.schema.Hdmd} instance. This method will return
	 * the same singleton instance if the same file name is provided as before. If a file name is provided
	 * different from what has been used before the new file will be processed.
	 * 
	 * @param config
	 *            Runtime configuration
	 * @return The singleton Hdmd instance
	 * @throws IOException
	 */
	public static Hdmd getInputHdmdSingleton(Configuration config) throws IOException {

		// A missing setting gives a null file name, and that null is then used as both the cache
		// key and the path.
		String fileName = config.get(InputParms.SAS_EP_INPUT_METADATA.getConfigParm());

		return getHdmdSingleton(config, fileName);
	}

	/**
	 * Return a singleton instance of a {@link com.ralnoro.hadoop.ep.hdmd.schema.Hdmd} instance. This method will return
	 * the same singleton instance if the same file name is provided as before. If a file name is provided
	 * different from what has been used before the new file will be processed.
	 * 
	 * @param config
	 *            Runtime configuration
	 * @param fileName
	 *            A file path/name of an Hdmd xml document
	 * @return The singleton Hdmd instance
	 * @throws IOException
	 */
	public static Hdmd getHdmdSingleton(Configuration config, String fileName) throws IOException {

		// The whole lookup and load runs under the lock, so two threads asking for the same file
		// never parse it twice, at the cost of serialising all loads.
		synchronized (lock) {
			Hdmd hdmd = _HDMD_CACHE.get(fileName);

			if (hdmd == null) {
				// If loading throws, nothing is cached and the next call tries again.
				hdmd = createHdmd(config, fileName);
				_HDMD_CACHE.put(fileName, hdmd);

			}

			return hdmd;
		}
	}

	/**
	 * Return a new instance of a {@link com.ralnoro.hadoop.ep.hdmd.schema.Hdmd} instance. This method creates a
	 * new instance every time.
	 * 
	 * @param config
	 *            Runtime configuration
	 * @param fileName
	 *            A file path/name of an Hdmd xml document
	 * @return A new Hdmd instance
	 * @throws IOException
	 */
	public static Hdmd createHdmd(Configuration config, String fileName) throws IOException {

		Hdmd hdmd = null;

		FSDataInputStream is = null;

		try {

			// This will fail if DFS is unavailable...
			Path path = new Path(fileName);
			// The file system is chosen from the path scheme and configuration, so local, HDFS and
			// other URIs all work.
			FileSystem fs = path.getFileSystem(config);
			is = fs.open(path);

			hdmd = HdmdFactory.createHdmd(is);

		} catch (JAXBException e) {
			// The message is copied so callers see the JAXB reason without unwrapping the cause.
			throw new IOException(e.getMessage(), e);
		} finally {
			// The stream is closed on both success and failure paths.
			if (is != null)
				is.close();
		}

		return hdmd;
	}

	/**
	 * Unlike the Configuration overload, this reads only from the local file system.
	 */
	public static com.ralnoro.hadoop.ep.hdmd.schema.Hdmd createHdmd(String fileName) throws JAXBException {
		Unmarshaller unmarshaller = getUnmarshaller();
		File input = new File(fileName);
		return (Hdmd) unmarshaller.unmarshal(input);
	}

	public static com.ralnoro.hadoop.ep.hdmd.schema.Hdmd createHdmd(File file) throws JAXBException {
		Unmarshaller unmarshaller = getUnmarshaller();
		return (Hdmd) unmarshaller.unmarshal(file);
	}

	public static com.ralnoro.hadoop.ep.hdmd.schema.Hdmd createHdmd(InputSource source) throws JAXBException {
		Unmarshaller unmarshaller = getUnmarshaller();
		return (Hdmd) unmarshaller.unmarshal(source);
	}

	public static com.ralnoro.hadoop.ep.hdmd.schema.Hdmd createHdmd(InputStream source) throws JAXBException {
		Unmarshaller unmarshaller = getUnmarshaller();
		return (Hdmd) unmarshaller.unmarshal(source);
	}

	public static com.ralnoro.hadoop.ep.hdmd.schema.Hdmd createHdmd(Node node) throws JAXBException {
		Unmarshaller unmarshaller = getUnmarshaller();
		return (Hdmd) unmarshaller.unmarshal(node);
	}

	public static com.ralnoro.hadoop.ep.hdmd.schema.Hdmd createHdmd(Reader reader) throws JAXBException {
		Unmarshaller unmarshaller = getUnmarshaller();
		return (Hdmd) unmarshaller.unmarshal(reader);
	}

	public static com.ralnoro.hadoop.ep.hdmd.schema.Hdmd createHdmd(Source source) throws JAXBException {
		Unmarshaller unmarshaller = getUnmarshaller();
		return (Hdmd) unmarshaller.unmarshal(source);
	}

	public static com.ralnoro.hadoop.ep.hdmd.schema.Hdmd createHdmd(URL url) throws JAXBException {
		Unmarshaller unmarshaller = getUnmarshaller();
		return (Hdmd) unmarshaller.unmarshal(url);
	}

	public static com.ralnoro.hadoop.ep.hdmd.schema.Hdmd createHdmd(XMLStreamReader stream) throws JAXBException {
		Unmarshaller unmarshaller = getUnmarshaller();
		return (Hdmd) unmarshaller.unmarshal(stream);
	}

}
