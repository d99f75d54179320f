/*
 * Static helpers convert bytes to and from uppercase hex, decode bytes as GBK text, turn an ASCII
 * amount into six BCD bytes, read fields of the current date and append timestamped lines to a log
 * file. formatBCD6Money chains BytesToString and HexToBin.
 */
package com.syberex.sdk;

import java.io.FileWriter;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Byte, hex, text and date helpers shared by the SDK.
 */
public class Util {
	private static final Charset GBK = Charset.forName("GBK");

	public static int UnB(byte b) {
		// Masking stops sign extension, so (byte) 0x80 gives 128, not -128.
		return b & 0xFF;
	}

	public static String toHex(byte b) {
		return String.format("%02X", b & 0xFF);
	}

	public static String BinToHex(byte[] buf, int start, int len) {
		StringBuilder sb = new StringBuilder(len * 2);
		for (int i = start; i < start + len; i++)
			sb.append(toHex(buf[i]));
		return sb.toString();
	}

	public static String B2Hex(byte[] buf) {
		return BinToHex(buf, 0, buf.length);
	}

	//奇数长度时最后半个字节忽略
	public static byte[] HexToBin(String hex) {
		byte[] res = new byte[hex.length() / 2];
		for (int i = 0; i < res.length; i++)
			res[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		return res;
	}

	public static String BytesToString(byte[] buf) {
		if (buf == null) return "";
		return BytesToString(buf, 0, buf.length);
	}

	public static String BytesToString(byte[] buf, int start, int len) {
		if (buf == null) return "";
		return new String(buf, start, len, GBK);
	}

	//ASCII金额(分)转为6字节BCD,右对齐,左补0
	public static byte[] formatBCD6Money(byte[] money) {
		// Twelve zeros are prepended and only the last twelve digits are kept, so "1234" becomes
		// "000000001234", giving bytes 00 00 00 00 12 34. A longer amount loses its leading
		// digits.
		String s = "000000000000" + BytesToString(money).trim();
		return HexToBin(s.substring(s.length() - 12));
	}

	public static int GetYear() {
		return Calendar.getInstance().get(Calendar.YEAR) % 100;
	}

	public static int GetMonth() {
		// Calendar months count from 0, hence the +1.
		return Calendar.getInstance().get(Calendar.MONTH) + 1;
	}

	public static int GetIntYYMMDD() {
		return Integer.parseInt(new SimpleDateFormat("yyMMdd").format(new Date()));
	}

	public static void WriteLog2File(String log) {
		try {
			// Every exception is swallowed, so a failed log write never reaches the caller.
			FileWriter fw = new FileWriter("//mnt//sdcard//hxdebug//log.txt", true);
			fw.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS").format(new Date()) + "==>" + log + "\n");
			fw.close();
		} catch (Exception e) {
		}
	}
}
