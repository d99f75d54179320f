/*
 * Builds and parses 8583-style messages. Each message is a two-byte big-endian length, an
 * eleven-byte header taken from a shared static hex string, a two-byte message type, an eight-byte
 * bitmap and a packed field area. To send, callers set msgType, then for each field set its bitmap
 * bit and append its bytes in ascending field order, then call GetBuf. To receive, CopyData loads
 * a buffer into the same fields, and Parse walks the bitmap, using getFieldLen to cut each set
 * field out of data into a map.
 */
package com.syberex.sdk;

import java.util.Map;

public class ISO8583 {

	/**
	 * Filled by GetBuf and CopyData; the value counts every byte after these two.
	 */
	byte PakLen[]=new byte[2];
	// 包头//////////////////
	 byte id;
	 byte desAddr[]=new byte[2];
	 byte srcAddr[]=new byte[2];
	byte appType;
	 byte SoftVer1;
	  byte termStatusAndProcRequire;
	  byte SoftVer2[]=new byte[3];
	//////////////////////
	 byte msgType[]=new byte[2];
	 /**
	  * Bit 7 of byte 0 is field 1 and bit 0 of byte 7 is field 64; a new instance starts all zero.
	  */
	 byte bitMap[]=new byte[8];
	 /**
	  * Builders write into a 512-byte array with no bounds check, so appending past 512 bytes
	  * throws ArrayIndexOutOfBoundsException; after CopyData it is exactly the received field
	  * area.
	  */
	 byte data[];
	int dataPos;
	
	/**
	 * Static, so setHead changes the header of every instance constructed afterwards, not of
	 * existing ones.
	 */
	private static String sendtpdu="6000000004603100311203";
	public static boolean setHead(String head)
	{
		// Only the length is checked: 22 hex characters give the 11 header bytes the constructor
		// reads; the content is not checked for hex.
		if(head.length()!=22)
			return false;
		sendtpdu=head;
		return true;
	}
	
	public ISO8583()
	{
		dataPos=0;
		
		byte bhead[]=Util.HexToBin(sendtpdu);
		
		id=bhead[0];
		desAddr[0]=bhead[1];
		desAddr[1]=bhead[2];
		srcAddr[0]=bhead[3];
		srcAddr[1]=bhead[4];
		appType=bhead[5];
		SoftVer1=bhead[6];
		termStatusAndProcRequire=bhead[7];
		System.arraycopy(bhead, 8, SoftVer2, 0, 3);
		
		data=new byte[512];
	}
	
	public byte[] GetBuf()
	{
		// 23 is 2 length bytes, 11 header bytes, 2 type bytes and 8 bitmap bytes; with dataPos 10,
		// buf is 33 bytes and PakLen becomes 0x00 0x1F (31).
		byte buf[]=new byte[23+dataPos];
		
		int pos=0;
		PakLen[0]=(byte) ((buf.length-2)/256);
		PakLen[1]=(byte) ((buf.length-2)%256);
		System.arraycopy(PakLen, 0, buf, pos, 2);pos+=2;
		buf[pos++]=id;
		System.arraycopy(desAddr, 0, buf, pos, 2);pos+=2;
		System.arraycopy(srcAddr, 0, buf, pos, 2);pos+=2;
		buf[pos++]=appType;
		buf[pos++]=SoftVer1;
		buf[pos++]=termStatusAndProcRequire;
		System.arraycopy(SoftVer2, 0, buf, pos, 3);pos+=3;
		
		System.arraycopy(msgType, 0, buf, pos, 2);pos+=2;
		System.arraycopy(bitMap, 0, buf, pos, 8);pos+=8;
		System.arraycopy(data, 0, buf, pos, dataPos);pos+=dataPos;
		
		return buf;
	}
	
	public void CopyData(byte[] buf,int start)
	{
		int pos=start;
		int paklen;
		System.arraycopy(buf, pos, PakLen, 0, 2);
		// buf must hold at least 23 bytes from start, or the copies below throw; 21 is the header,
		// type and bitmap without any fields.
		paklen=Util.UnB(buf[pos])*256+Util.UnB(buf[pos+1]);
		if(paklen<21)
		{
			HXPos.logcat("8583接收数据格式有误");
			// On this early return only PakLen has changed; the other fields keep their previous
			// values.
			return;
		}
		
		pos+=2;
		id=buf[pos++];
		System.arraycopy(buf, pos, desAddr, 0, 2);pos+=2;
		System.arraycopy(buf, pos, srcAddr, 0, 2);pos+=2;
		appType=buf[pos++];		
		SoftVer1=buf[pos++];
		termStatusAndProcRequire=buf[pos++];
		System.arraycopy(buf, pos, SoftVer2, 0, 3);pos+=3;
		
		System.arraycopy(buf, pos, msgType, 0, 2);pos+=2;
		
		System.arraycopy(buf, pos, bitMap, 0, 8);pos+=8;
		
		// For example, paklen 31 leaves 10 field bytes.
		dataPos=paklen-21;
		data=new byte[dataPos];
		if(pos+dataPos>buf.length)
		{
			HXPos.logcat("8583接收数据格式有误");
			// The header, type and bitmap are already overwritten here; only the field area is
			// emptied.
			dataPos=0;
			data=new byte[0];
			return;
		}
		System.arraycopy(buf, pos, data, 0, dataPos);
	}
	
	public void AddBCDData(byte[] data)
	{
		// Packs two characters per byte, high nibble first, with A-F or a-f giving 10-15 and other
		// characters giving their low nibble, so '0'-'9' give 0-9. "123" appends 0x12 0x30: an odd
		// count pads the last low nibble with 0.
		int datalen=data.length;
		byte ch;
		
		for(int i=0;i<datalen;i++)
		{
			if((data[i]>='A')&&(data[i]<='F'))
			{
				ch=(byte) ((data[i]-'A')+10);
			}
			else if((data[i]>='a')&&(data[i]<='f'))
			{
				ch=(byte) ((data[i]-'a')+10);
			}
			else 
				ch=data[i];
			
			if((i&1)==0)
				this.data[dataPos+(i>>1)]=(byte) ((ch&0x0f)<<4);
			else
				this.data[dataPos+(i>>1)]|=(ch&0x0f);
		}
		
		if((datalen&1)==0)
			dataPos+=(datalen>>1);
		else
			dataPos+=(datalen>>1)+1;
	}
	
	// bcd个字节域段长度 1 or 2
	public void AddBCDLen(int len,int bcdBytes)
	{
		// With one byte, len must be 0-99, so 37 gives 0x37. With two bytes, the first holds
		// len/100 as a plain value, so 123 gives 0x01 0x23. Any other bcdBytes writes nothing.
		if(bcdBytes==1)
		{
			data[dataPos]=(byte) (((len/10)<<4)|(len%10));
			dataPos++;
		}
		else if(bcdBytes==2)
		{
			data[dataPos]=(byte) (len/100);
			dataPos++;
			len-=data[dataPos-1]*100;
			data[dataPos]=(byte) (((len/10)<<4)|(len%10));
			dataPos++;
		}
	}
	
	public void AddBin(byte[] bin)
	{
		System.arraycopy(bin, 0, data, dataPos, bin.length);
		dataPos+=bin.length;
	}
	
	public void AddBitMap(int no)
	{
		// Field numbers run from 1 to 64: 1 sets mask 0x80 in byte 0 and 64 sets 0x01 in byte 7.
		// Zero or values above 64 throw.
		no--;
		bitMap[no>>3]|=0x80>>(no&7);
	}
	
	public void AddGDBin(int fieldNo,byte[] data)
	{
		// No length prefix is added here; for a variable-length field, AddBCDLen must run first so
		// the prefix comes before the value.
		AddBitMap(fieldNo);
		AddBin(data);
	}
	
	public void AddGDBcd(int fieldNo,String bcd)
	{
		AddBitMap(fieldNo);
		AddBCDData(bcd.getBytes());
	}
	
	
	int BeiShu[]={100000,10000,1000,100,10,1};
	int  bcd2Int(byte[] buf, int startpos, int bcdlen)
	{
		int sum=0;
		int n;
		int numcnt=bcdlen*2;
		
		for(int i=0;i<numcnt;i++)
		{
			if((i&1)==0)
				n=Util.UnB((byte)((buf[startpos+i/2]>>4)&0x0f));
			else
				n=Util.UnB((byte)((buf[startpos+i/2])&0x0f));
			// Weights are taken from the end of BeiShu so the last digit weighs 1, which limits
			// bcdlen to 3. For example, 0x01 0x23 with bcdlen 2 yields 123.
			sum+=n*BeiShu[6-numcnt+i];
		}
		return sum;
	}
	
	// bcd码有几个字符就需要几个bcd字节,向上取整
	int BcdMemoryBytes(int p)
	{
		return (p&1)==0?p/2:p/2+1;
	}
	
	int getFieldLen(int fieldNo,byte[] dataBuf,int startPos)
	{
		int rlen;
		int len;
		
		switch (fieldNo) {
		case 2: // 主账号 llvar
		case 32: // 受理方标识码
		case 35: // 第二磁道数据		ZDY
			if((startPos+1)>dataBuf.length)
			{
				return 0;
			}
			// The one-byte prefix counts digits: 0x19 means 19 digits, which is 10 bytes, so 11 is
			// returned.
			len=bcd2Int(dataBuf, startPos, 1);
			len=BcdMemoryBytes(len);
			if((startPos+len+1)>dataBuf.length)
			{
				return 0;
			}
			return len+1;
		case 3: // 交易处理码
			rlen=3;
			if((startPos+rlen)>dataBuf.length)
			{
				return 0;
			}
			return rlen;
		case 11:
		case 12:
			rlen=3;
			if((startPos+rlen)>dataBuf.length)
			{
				return 0;
			}
			return rlen;
		case 4: // 交易金额
			rlen=6;
			if((startPos+rlen)>dataBuf.length)
			{
				return 0;
			}
			return rlen;
		case 13:
		case 14:
			rlen=2;
			if((startPos+rlen)>dataBuf.length)
			{
				return 0;
			}
			return rlen;
		case 15:
		case 22: // 服务点输入方式码 zdy
			rlen=2;
			if((startPos+rlen)>dataBuf.length)
			{
				return 0;
			}
			return rlen;
		case 23: // 卡片序列号
			rlen=2;
			if((startPos+rlen)>dataBuf.length)
			{
				return 0;
			}
			return rlen;
		case 25: // 服务点条件码
			rlen=1;
			if((startPos+rlen)>dataBuf.length)
			{
				return 0;
			}
			return rlen;
		case 26:
			rlen=1;
			if((startPos+rlen)>dataBuf.length)
			{
				return 0;
			}
			return rlen;
		case 37: //zdy
			rlen=12;
			if((startPos+rlen)>dataBuf.length)
			{
				return 0;
			}
			return rlen;
		case 38:  //zdy
			rlen=6;
			if((startPos+rlen)>dataBuf.length)
			{
				return 0;
			}
			return rlen;
		case 39: // 相应码
			rlen=2;
			if((startPos+rlen)>dataBuf.length)
			{
				return 0;
			}
			return rlen;
		case 41: // 终端号
			rlen=8;
			if((startPos+rlen)>dataBuf.length)
			{
				return 0;
			}
			return rlen;
		case 42: // zdy
			rlen=15;
			if((startPos+rlen)>dataBuf.length)
			{
				return 0;
			}
			return rlen;
		case 44: // zdy 
			if((startPos+1)>dataBuf.length)
			{
				return 0;
			}
			// Unlike fields 2, 32 and 35, this prefix counts bytes, not digits.
			len=bcd2Int(dataBuf, startPos, 1);
			if((startPos+len+1)>dataBuf.length)
			{
				return 0;
			}
			return len+1;
		// 两字节bcd长度,长度为bcd字符个数
		case 36:
		case 48:
		case 60:
		case 61:
			if((startPos+2)>dataBuf.length)
			{
				return 0;
			}
			// For example, 0x01 0x23 means 123 digits, which is 62 bytes, so 64 is returned.
			len=bcd2Int(dataBuf, startPos, 2);
			len=BcdMemoryBytes(len);
			if((startPos+len+2)>dataBuf.length)
			{
				return 0;
			}
			return len+2;
		case 49: // 货币代码
			rlen=3;
			if((startPos+rlen)>dataBuf.length)
			{
				return 0;
			}
			return rlen;
		case 52:
			rlen=8;
			if((startPos+rlen)>dataBuf.length)
			{
				return 0;
			}
			return rlen;
		case 53:
			rlen=8;
			if((startPos+rlen)>dataBuf.length)
			{
				return 0;
			}
			return rlen;
		// 两字节bcd长度,长度为字节数
		case 54:
		case 55:
		case 58:
		case 62:
		case 63:
			if((startPos+2)>dataBuf.length)
			{
				return 0;
			}
			len=bcd2Int(dataBuf, startPos, 2);
			if((startPos+len+2)>dataBuf.length)
			{
				return 0;
			}
			return len+2;
		case 64: // MAC
			rlen=8;
			if((startPos+rlen)>dataBuf.length)
			{
				return 0;
			}
			return rlen;
		}
		
		HXPos.logcat("未识别的域");
		return 0;
	}
	
	boolean Parse(Map<Integer,byte[]> fieldMap)
	{
		// The map is cleared first, so after a failure it holds the fields parsed before the
		// failing one.
		fieldMap.clear();
		ISO8583 pak=this;
		if(pak.id!=0x60||pak.appType!=0x60)
		{
			return false;
		}

		byte[] fdata;
		// Field parsing starts at offset 0 of data, so this is meant to follow CopyData.
		int pos=0;
		for(int i=0;i<64;i++)
		{
			// This test reads the same bit layout that AddBitMap writes.
			if(((pak.bitMap[i>>3]>>(7-(i&7)))&1)==1)
			{
				int flen=getFieldLen(i+1, pak.data, pos);
				if(flen==0)
				{
					HXPos.logcat("解析错误");
					return false;
				}
				Integer fieldNum=new Integer(i+1);
				fdata=new byte[flen];
				System.arraycopy(pak.data, pos, fdata, 0, flen);
				fieldMap.put(fieldNum, fdata);
				pos+=flen;
				
				// For these fields the log also shows the bytes as text, next to the hex.
				if(fieldNum==39||fieldNum==41||fieldNum==42||fieldNum==54)
				{
					HXPos.logcat(String.format("%02d %s %s",fieldNum,Util.BinToHex(fdata, 0, flen),Util.BytesToString(fdata)));
				}
				else
				{
					HXPos.logcat(String.format("%02d %s",fieldNum,Util.BinToHex(fdata, 0, flen)));
				}
			}
		}
		
		return true;
	}
	
	public static String formatField54(byte[] f54)
	{
		String mstr="      余额\n";
		// A value shorter than 22 bytes yields only the heading. An account type not listed below
		// adds no label, but the amount is still appended.
		if(f54.length>=22)
		{
			if(f54[2]==0x31&&f54[3]==0x30)//“10”表示存蓄账户；
				mstr+="储蓄账户:";
			else if(f54[2]==0x32&&f54[3]==0x30)//“20”表示支票账户；
				mstr+="支票账户:";
			else if(f54[2]==0x33&&f54[3]==0x30)//“30”表示信用卡账户；
				mstr+="信用卡账户:";
			else if(f54[2]==0x39&&f54[3]==0x30)//“90”表示积分账户；
				mstr+="积分账户:";
			
			byte m[]=new byte[12];
			System.arraycopy(f54, 10, m, 0, 12);
			// Bytes 10-21 hold the amount in cents as 12 ASCII digits. "000000012345" gives
			// 123.45, negative when byte 9, the sign, is 'D'. Non-digits throw NumberFormatException.
			double fm=Double.parseDouble(Util.BytesToString(m));
			mstr+=String.format("\n%.2f元",(f54[9]=='D'?-fm:fm)/100);
		}
		return mstr;
	}
}
