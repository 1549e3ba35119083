/*
 * Acts as the JAXB registry for this package. A JAXBContext built on the package name calls these
 * factory methods to create empty Hdmd objects and their nested Encoding, Textqual, Columns,
 * Column and Fieldsep objects while unmarshalling.
 */
package com.ralnoro.hadoop.ep.hdmd.schema;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

	public ObjectFactory() {
	}

	public Hdmd.Encoding createHdmdEncoding() {
		return new Hdmd.Encoding();
	}

	public Hdmd.Textqual createHdmdTextqual() {
		return new Hdmd.Textqual();
	}

	public Hdmd.Columns createHdmdColumns() {
		return new Hdmd.Columns();
	}

	public Hdmd createHdmd() {
		return new Hdmd();
	}

	public Hdmd.Fieldsep createHdmdFieldsep() {
		return new Hdmd.Fieldsep();
	}

	public Hdmd.Columns.Column createHdmdColumnsColumn() {
		return new Hdmd.Columns.Column();
	}

}
