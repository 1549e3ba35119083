/*
 * Decodes one fixed-size variable descriptor record, starting at an MDFReader's current position,
 * into int and byte fields exposed by getters. The constructor consumes the record in strict
 * order, so the reader must sit at a record start, and the next record begins right after it.
 */
package com.ralnoro.hadoop.ep.sv.mdf;

import java.io.IOException;

public final class NameStr {
	private int m_nvar0;

	private int m_nlng;

	private int m_npos2;

	private int m_npos;

	private int m_nlng2;

	private int m_nipos;

	private int m_nilng;

	private int m_user_lng;

	private int m_cei;

	private byte m_ntype;

	public final static int NTYPE_VARCHAR = 6;

	public final static int NTYPE_CHAR = 2;

	public final static int NTYPE_DOUBLE = 1;

	@Override
	public String toString() {
		return "NameStr [m_nvar0=" + m_nvar0 + ", m_nlng=" + m_nlng + ", m_npos2="
				+ m_npos2 + ", m_npos=" + m_npos + ", m_nlng2=" + m_nlng2
				+ ", m_nipos=" + m_nipos + ", m_nilng=" + m_nilng
				+ ", m_user_lng=" + m_user_lng + ", m_cei=" + m_cei
				+ ", m_ntype=" + m_ntype + "]";
	}

	public int getNvar0() {
		return m_nvar0;
	}

	public int getNlng() {
		return m_nlng;
	}

	public int getNpos2() {
		return m_npos2;
	}

	public int getNpos() {
		return m_npos;
	}

	public int getNlng2() {
		return m_nlng2;
	}

	public int getNipos() {
		return m_nipos;
	}

	public int getNilng() {
		return m_nilng;
	}

	public int getCei() {
		return m_cei;
	}

	public byte getNtype() {
		return m_ntype;
	}

	/**
	 * Consumes 144 bytes: nine 4-byte ints (36), skips of 24, 20 and 24 bytes, the type byte at
	 * offset 104, then 39 more skipped bytes. The ints decode with the reader's current byte
	 * order.
	 */
	public NameStr(MDFReader reader) throws IOException {

		m_nvar0 = reader.readInt();
		m_npos = reader.readInt();
		m_nlng = reader.readInt();
		m_npos2 = reader.readInt();
		m_nlng2 = reader.readInt();
		m_nipos = reader.readInt();
		m_nilng = reader.readInt();
		m_user_lng = reader.readInt();
		m_cei = reader.readInt();
		reader.skip(4);
		reader.skip(4);
		reader.skip(4);
		reader.skip(4);
		reader.skip(4);
		reader.skip(4);
		reader.skip(2);
		reader.skip(2);
		reader.skip(2);
		reader.skip(2);
		reader.skip(2);
		reader.skip(2);
		reader.skip(2);
		reader.skip(2);
		reader.skip(2);
		reader.skip(2);
		reader.skip(24);
		m_ntype = reader.readByte();
		reader.skip(1);
		reader.skip(1);
		reader.skip(37);
	}

	/**
	 * Returns the same byte as getNtype.
	 */
	public byte getNType() {
		return m_ntype;
	}

}
