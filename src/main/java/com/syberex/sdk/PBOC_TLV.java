/*
 * Holds one TLV item as separate tag, length and value byte arrays, joined into a single buffer or
 * printed as hex.
 */
package com.syberex.sdk;

public class PBOC_TLV {
	byte[] tag;
	byte[] len;
	byte[] data;
	int iLen;

	// 获得TLV结构内容
	public byte[] getTLVBuffer() {
		// All three arrays must be non-null.
		byte[] res = new byte[tag.length + len.length + data.length];
		int pos = 0;
		System.arraycopy(tag, 0, res, 0, tag.length);
		pos += tag.length;
		System.arraycopy(len, 0, res, pos, len.length);
		pos += len.length;
		System.arraycopy(data, 0, res, pos, data.length);
		return res;
	}

	public void show() {
		System.out.println(String.format("tag:%s data:%s",
				Util.B2Hex(tag), Util.B2Hex(data)));
	}
}
