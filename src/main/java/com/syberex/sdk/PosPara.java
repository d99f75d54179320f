/*
 * Holds terminal configuration as process-wide public static defaults plus nested classes that
 * turn a parameter block into a flat byte array and back. PosParams lays out fixed-width byte
 * fields in one fixed order. BC packs its flags into 2 bytes and Func packs its flags into 4
 * bytes, one bit per flag. TPosOperator is a 10-byte record, and TPOS_MAX_OPERATOR of them sit
 * inside the block. CopyBuf decodes the block and GetBuf encodes it, both by walking the same
 * offsets, so any change to a field's width or position must be made in both methods and in
 * GetBuf's size sum.
 */
package com.syberex.sdk;

public class PosPara {

	public PosPara()
    {

    }
	//交易IP地址
	public static String BankIP="203.0.113.10";
	//交易IP端口
	public static int BankPort=55211;
	//终端号
	public static String TermNo = "20131118";
	//商户号
	public static String MerchNo = "100000000000001";
	//TMK 
	public static byte[] tmk = "1111111111111111".getBytes();
	//银行签到密钥方向，单双倍长
	public static int QDKeyType = 212;
	/**
	 * Package-private, unlike the public defaults above, so only classes in com.syberex.sdk can
	 * read or change it.
	 */
	static String pici = "000000";
	/**
	 * Sizes the operator array in PosParams and the number of 10-byte operator records read and
	 * written, so each extra operator lengthens the block by ten bytes.
	 */
	public static final int TPOS_MAX_OPERATOR=10;//最大操作员数量

	
	//***********************************************************
	public static class BC
	{
		/**
		 * After SetData each flag holds 0 or 1; GetBuf shifts flags into place without masking, so
		 * a value above 1 would spill into neighbouring bits.
		 */
		public  byte YingWen;//English print
		public  byte DefaulDeal;//外卡默认处理方式（只能授权，联机授权）
		public  byte XiaoFeiCeXiaoShuaKa;//消费撤销输刷卡（失败冲正）
		public  byte XiaoFeiCeXiaoShuMi;//消费撤销输密码
		public  byte YuShouQuanCeXiaoShuaKa;//预授权撤销（失败冲正/完成撤销）
		public  byte YuShouQuanWanChengCeXiaoShuMi;//TRUE:预授权完成撤销输密码
		public  byte YuShouQuanCeXiaoShuMi;//预授权撤销输密码
		public  byte YuShouQuanWanChengShuMi;//完成输密码
		public  byte JieSuanDaYinMingXi;//结算打印明细
		public  byte gprsNeedUserPass;//gprs dail net need user pass
		public  byte commYuBoHao;//拨号时需要加0
		/**
		 * Unpacks eleven flags from two bytes at pos, lowest bit first: byte 0 bits 0–7 and byte 1
		 * bits 0–2, with the other five bits of byte 1 ignored. Example: buf[pos]=0x05 and
		 * buf[pos+1]=0x04 give JieSuanDaYinMingXi=1, DefaulDeal=1, commYuBoHao=1 and every other
		 * flag 0.
		 */
		void SetData(byte[] buf,int pos,int len)
		{
			JieSuanDaYinMingXi=(byte) ((buf[pos]>>0)&0x01);
			YingWen=(byte) ((buf[pos]>>1)&0x01);
			DefaulDeal=(byte) ((buf[pos]>>2)&0x01);
			XiaoFeiCeXiaoShuaKa=(byte) ((buf[pos]>>3)&0x01);
			XiaoFeiCeXiaoShuMi=(byte) ((buf[pos]>>4)&0x01);
			YuShouQuanCeXiaoShuaKa=(byte) ((buf[pos]>>5)&0x01);
			YuShouQuanWanChengCeXiaoShuMi=(byte) ((buf[pos]>>6)&0x01);
			YuShouQuanCeXiaoShuMi=(byte) ((buf[pos]>>7)&0x01);
			// Reading pos+1 requires buf to hold at least pos+2 bytes, otherwise
			// ArrayIndexOutOfBoundsException is thrown after byte 0's flags are already set.
			YuShouQuanWanChengShuMi=(byte) ((buf[pos+1]>>0)&0x01);
			gprsNeedUserPass=(byte) ((buf[pos+1]>>1)&0x01);
			commYuBoHao=(byte) ((buf[pos+1]>>2)&0x01);
		}
		/**
		 * Builds a new two-byte array with each flag at the same bit SetData reads it from, so
		 * SetData followed by GetBuf reproduces the low eleven bits and leaves the unused bits
		 * zero.
		 */
		byte[] GetBuf()
		{
			int pos=0;
			byte[] res=new byte[2];
			res[pos]|=JieSuanDaYinMingXi;
			res[pos]|=(YingWen<<1);
			res[pos]|=(DefaulDeal<<2);
			res[pos]|=XiaoFeiCeXiaoShuaKa<<3;
			res[pos]|=XiaoFeiCeXiaoShuMi<<4;
			res[pos]|=YuShouQuanCeXiaoShuaKa<<5;
			res[pos]|=YuShouQuanWanChengCeXiaoShuMi<<6;
			// The post-increment stores the eighth flag in byte 0, then moves pos to byte 1 for
			// the last three flags.
			res[pos++]|=YuShouQuanCeXiaoShuMi<<7;
			res[pos]|=YuShouQuanWanChengShuMi;
			res[pos]|=gprsNeedUserPass<<1;
			res[pos]|=commYuBoHao<<2;
			return res;
		}
	}
	
	public static class Func
	{
		public byte pboc;//1:支持PBOC，0不支持
		public byte nfc;
		public byte yue;
		public byte yuShouQuan;
		public byte yuShouQuanCheXiao;
		public byte wanChengQingQiu;
		public byte wanChengCheXiao;
		public byte xiaoFeiCheXiao;
		public byte tuiHuo;
		public byte liXianJieSuan;
		public byte jieSuanTiaoZheng;
		public byte wanChengTongZhi;
		public byte dianZhiXianJinTuoJiXiaoFei;
		public byte fenQiXiaoFei;
		public byte fenQiCheXiao;
		public byte jiFenXiaoFei;
		public byte jiFenXiaoFeiCheXiao;
		public byte pbocJieDaiJiQuanChun;
		public byte yuYueXiaoFei;
		public byte yuYueXiaoFeiCheXiao;
		public byte dingGouXiaoFei;
		public byte dingGouXiaoFeiCheXiao;
		public byte ciTiaoKaChongZhi;
		public byte jieSuanHouQianTui;
		public byte jieshouChaoShiLiKeChongZheng;
		public byte CZFlag;
		public byte SignInPOSP;
		
		/**
		 * Unpacks 27 flags from four bytes at pos, bit 0 first: bytes 0 to 2 carry eight flags
		 * each, and byte 3 carries three in bits 0–2. Example: buf[pos+3]=0x02 sets CZFlag to 1
		 * and jieshouChaoShiLiKeChongZheng and SignInPOSP to 0.
		 */
		void SetData(byte[] buf,int pos,int len)
		{
			pboc=(byte) ((buf[pos]>>0)&0x01);
			nfc=(byte) ((buf[pos]>>1)&0x01);
			yue=(byte) ((buf[pos]>>2)&0x01);
			yuShouQuan=(byte) ((buf[pos]>>3)&0x01);
			yuShouQuanCheXiao=(byte) ((buf[pos]>>4)&0x01);
			wanChengQingQiu=(byte) ((buf[pos]>>5)&0x01);
			wanChengCheXiao=(byte) ((buf[pos]>>6)&0x01);
			xiaoFeiCheXiao=(byte) ((buf[pos]>>7)&0x01);

			tuiHuo=(byte) ((buf[pos+1]>>0)&0x01);
			liXianJieSuan=(byte) ((buf[pos+1]>>1)&0x01);
			jieSuanTiaoZheng=(byte) ((buf[pos+1]>>2)&0x01);
			wanChengTongZhi=(byte) ((buf[pos+1]>>3)&0x01);
			dianZhiXianJinTuoJiXiaoFei=(byte) ((buf[pos+1]>>4)&0x01);
			fenQiXiaoFei=(byte) ((buf[pos+1]>>5)&0x01);
			fenQiCheXiao=(byte) ((buf[pos+1]>>6)&0x01);
			jiFenXiaoFei=(byte) ((buf[pos+1]>>7)&0x01);

			jiFenXiaoFeiCheXiao=(byte) ((buf[pos+2]>>0)&0x01);
			pbocJieDaiJiQuanChun=(byte) ((buf[pos+2]>>1)&0x01);
			yuYueXiaoFei=(byte) ((buf[pos+2]>>2)&0x01);
			yuYueXiaoFeiCheXiao=(byte) ((buf[pos+2]>>3)&0x01);
			dingGouXiaoFei=(byte) ((buf[pos+2]>>4)&0x01);
			dingGouXiaoFeiCheXiao=(byte) ((buf[pos+2]>>5)&0x01);
			ciTiaoKaChongZhi=(byte) ((buf[pos+2]>>6)&0x01);
			jieSuanHouQianTui=(byte) ((buf[pos+2]>>7)&0x01);

			jieshouChaoShiLiKeChongZheng=(byte) ((buf[pos+3]>>0)&0x01);
			CZFlag=(byte) ((buf[pos+3]>>1)&0x01);
			SignInPOSP=(byte) ((buf[pos+3]>>2)&0x01);
		}
		
		/**
		 * Builds a new four-byte array with the same bit positions SetData uses; flags are
		 * expected to be 0 or 1 because larger values are shifted unmasked into neighbouring bits.
		 */
		byte[] GetBuf()
		{
			int pos=0;
			byte[] res=new byte[4];
			res[pos]|=pboc<<0;
			res[pos]|=nfc<<1;
			res[pos]|=yue<<2;
			res[pos]|=yuShouQuan<<3;
			res[pos]|=yuShouQuanCheXiao<<4;
			res[pos]|=wanChengQingQiu<<5;
			res[pos]|=wanChengCheXiao<<6;
			// The post-increment finishes byte 0 and moves on; the same pattern at the end of each
			// following group of eight steps to the next byte.
			res[pos++]|=xiaoFeiCheXiao<<7;
			res[pos]|=tuiHuo<<0;
			res[pos]|=(liXianJieSuan<<1);
			res[pos]|=(jieSuanTiaoZheng<<2);
			res[pos]|=(wanChengTongZhi<<3);
			res[pos]|=(dianZhiXianJinTuoJiXiaoFei<<4);
			res[pos]|=(fenQiXiaoFei<<5);
			res[pos]|=(fenQiCheXiao<<6);
			res[pos++]|=(jiFenXiaoFei<<7);
			res[pos]|=(jiFenXiaoFeiCheXiao<<0);
			res[pos]|=(pbocJieDaiJiQuanChun<<1);
			res[pos]|=(yuYueXiaoFei<<2);
			res[pos]|=(yuYueXiaoFeiCheXiao<<3);
			res[pos]|=(dingGouXiaoFei<<4);
			res[pos]|=(dingGouXiaoFeiCheXiao<<5);
			res[pos]|=(ciTiaoKaChongZhi<<6);
			res[pos++]|=(jieSuanHouQianTui<<7);
			res[pos]|=(jieshouChaoShiLiKeChongZheng<<0);
			res[pos]|=(CZFlag<<1);
			res[pos]|=(SignInPOSP<<2);
			return res;
		}
	}

	/**
	 * Fixed 10-byte operator record: 3 bytes operator number, 5 bytes password, then one role byte
	 * and one use byte, in that order for both GetBuf and SetData.
	 */
	public static class TPosOperator
	{
		public  byte role;//0:管理，1：普通
		public  byte use;//0:未使用，1：已经使用
		/**
		 * GetBuf and SetData use these array lengths as offsets, so an array of another length
		 * would shift role and use and break the fixed 10-byte record PosParams assumes.
		 */
		public  byte[] opno=new byte[3];	//操作员号
		public  byte[] pass=new byte[5];

		byte[] GetBuf()
		{
			int pos=0;
			byte[] res = new byte[10];
			System.arraycopy(opno, 0, res, pos, opno.length);
			pos += opno.length;
			System.arraycopy(pass, 0, res, pos, pass.length);
			pos += pass.length;
			res[pos++] = role;
			res[pos++] = use;
			return res;
		}
		/**
		 * Copies into the existing opno and pass arrays instead of replacing them; buf must hold
		 * at least pos+10 bytes.
		 */
		void SetData(byte[] buf,int pos,int len)
		{
			System.arraycopy(buf, pos, opno, 0, opno.length);
			pos += opno.length;
			System.arraycopy(buf, pos, pass, 0, pass.length);
			pos += pass.length;
			role = buf[pos++];
			use = buf[pos++];
		}
	}
	
	/**
	 * The array lengths below are the field widths that CopyBuf and GetBuf add to their running
	 * offset, so they define the block layout.
	 */
	public static class PosParams{
		public 	byte[] Tag 					= new byte[4];//标记
		public 	byte[] MerchNo			 	= new byte[16];//商户号
		public 	byte[] TermNo 				= new byte[9];//终端号
		public 	byte[] MechName 			= new byte[41];//商户名称
		public 	byte[] curYYMM 				= new byte[15];
		public 	byte[] FlowNo 				= new byte[7];//流水号
		public 	byte[] BatNo 				= new byte[7];//批次号
		public	byte[] MaxTuiHuoJinE		= new byte[13];//退货最大金额
		public	byte[] ManPass 				= new byte[9];//管理员密码
		public	byte[] SafePass 			= new byte[7];//安全密码
		public	byte[] ZhuGuanPass 			= new byte[7];//主管密码
		public	byte[] ShangHangDaiMa 		= new byte[5];//上行代码
		public	byte[] BenDiDiQuMa 			= new byte[5];//本地地区码
		/**
		 * Takes 2 bytes in the block, packed and unpacked bit by bit by BC.
		 */
		public	BC  bc 						= new BC();//BC脚本
		public	byte  mode;  //  0    1   2   3   4  联网方式    GPRS  CDMA？？ TCP UDP
		public	byte[] TPDU 				= new byte[12];//TPDU
		public	byte[] JYTimeOut 			= new byte[2];//超时时间
		public	byte[] JYRedialCnt 			= new byte[2];//重拨次数
		public	byte[] PosPIP1 				= new byte[16];//内网IP地址一
		public	byte[] PosPPort1 			= new byte[6];//内网端口一
		public	byte[] PosPIP2 				= new byte[16];//内网IP地址二
		public	byte[] PosPPort2 			= new byte[6];//内网端口二
		public	byte[] gprsDailNum 			= new byte[21];//拨号号码
		public	byte[] gprsAPN 				= new byte[11];//APN
		public	byte[] gprsUser 			= new byte[17];//GPRS用户名
		public	byte[] gprsPass				= new byte[17];//GPRS密码
		/**
		 * Takes 4 bytes in the block, packed and unpacked bit by bit by Func.
		 */
		public	Func  func 					= new Func();//功能管理
		public	byte  ChongFaCnt ;//冲正发送次数
		public	byte  PrintPage  ;//打印联数
		public	byte[] MaxJiaoYiBiShu 		= new byte[2];//结算前最大上送笔数
		public	byte  KeyIndex ;//当前主索引
		public	byte  ClearJiaoYiFlow ;//清除交易流水
		public	byte  PosState ;//Pos 1：待机状态，3：签到成功状态，4：结算成功状态
		public	byte[] SignInOper 			= new byte[3];//签到操作员号
		/**
		 * Slots start out null; the constructor fills each one, and both CopyBuf and GetBuf
		 * dereference all TPOS_MAX_OPERATOR entries.
		 */
		public	TPosOperator[] oper 		= new TPosOperator[TPOS_MAX_OPERATOR];
		public	byte  dfno ;
		public 	byte pinKeyIndex;
		public 	byte macKeyIndex;
		public 	byte trkKeyindex;
		public 	byte icSrc;
		
		/**
		 * Decodes the block from res beginning at start, advancing pos by each field's width in
		 * the order GetBuf writes them. With ten operators it reads 393 bytes, so res needs at
		 * least start+393 bytes, or an exception is thrown partway with earlier fields already
		 * overwritten.
		 */
		public void CopyBuf(byte[] res,int start,int len)
		{
			int pos=start;
			System.arraycopy(res, pos, Tag, 0, Tag.length);
			pos+=Tag.length;
			System.arraycopy(res, pos, MerchNo, 0, MerchNo.length);
			pos+=MerchNo.length;
			System.arraycopy(res, pos, TermNo, 0, TermNo.length);
			pos+=TermNo.length;
			System.arraycopy(res, pos, MechName, 0, MechName.length);
			pos+=MechName.length;
			System.arraycopy(res, pos, curYYMM, 0, curYYMM.length);
			pos+=curYYMM.length;
			System.arraycopy(res, pos, FlowNo, 0, FlowNo.length);
			pos+=FlowNo.length;
			System.arraycopy(res, pos, BatNo, 0, BatNo.length);
			pos+=BatNo.length;
			System.arraycopy(res, pos, MaxTuiHuoJinE, 0, MaxTuiHuoJinE.length);
			pos+=MaxTuiHuoJinE.length;
			System.arraycopy(res, pos, ManPass, 0, ManPass.length);
			pos+=ManPass.length;
			System.arraycopy(res, pos, SafePass, 0, SafePass.length);
			pos+=SafePass.length;
			System.arraycopy(res, pos, ZhuGuanPass, 0, ZhuGuanPass.length);
			pos+=ZhuGuanPass.length;
			System.arraycopy(res, pos, ShangHangDaiMa, 0, ShangHangDaiMa.length);
			pos+=ShangHangDaiMa.length;
			System.arraycopy(res, pos, BenDiDiQuMa, 0, BenDiDiQuMa.length);
			pos+=BenDiDiQuMa.length;
			
			// BC.SetData indexes from pos itself and does not report how far it read, so the fixed
			// width 2 is added here.
			bc.SetData(res, pos, 2);
			pos+=2;
			
			mode = res[pos++];
			
			System.arraycopy(res, pos, TPDU, 0, TPDU.length);
			pos+=TPDU.length;
			System.arraycopy(res, pos, JYTimeOut, 0, JYTimeOut.length);
			pos+=JYTimeOut.length;
			System.arraycopy(res, pos, JYRedialCnt, 0, JYRedialCnt.length);
			pos+=JYRedialCnt.length;
			System.arraycopy(res, pos, PosPIP1, 0, PosPIP1.length);
			pos+=PosPIP1.length;
			System.arraycopy(res, pos, PosPPort1, 0, PosPPort1.length);
			pos+=PosPPort1.length;
			System.arraycopy(res, pos, PosPIP2, 0, PosPIP2.length);
			pos+=PosPIP2.length;
			System.arraycopy(res, pos, PosPPort2, 0, PosPPort2.length);
			pos+=PosPPort2.length;
			System.arraycopy(res, pos, gprsDailNum, 0, gprsDailNum.length);
			pos+=gprsDailNum.length;
			
			System.arraycopy(res, pos, gprsAPN, 0, gprsAPN.length);
			pos+=gprsAPN.length;
			
			System.arraycopy(res, pos, gprsUser, 0, gprsUser.length);
			pos+=gprsUser.length;
			
			System.arraycopy(res, pos, gprsPass, 0, gprsPass.length);
			pos+=gprsPass.length;
			
			// Func.SetData likewise leaves pos unchanged, so its width of 4 is added here.
			func.SetData(res, pos, 4);
			pos+=4;
			
			ChongFaCnt=res[pos++];

			PrintPage=res[pos++];

			System.arraycopy(res, pos, MaxJiaoYiBiShu, 0, MaxJiaoYiBiShu.length);
			pos+=MaxJiaoYiBiShu.length;
			
			KeyIndex=res[pos++];

			ClearJiaoYiFlow=res[pos++];

			PosState=res[pos++];
			
			System.arraycopy(res, pos, SignInOper, 0, SignInOper.length);
			pos+=SignInOper.length;
			// Each operator decodes its own 10-byte slice, matching TPosOperator's layout.
			for(int i=0;i<TPOS_MAX_OPERATOR;i++)
			{
				oper[i].SetData(res, pos, 10);
				pos+=10;
			}

			dfno=res[pos++];

			pinKeyIndex=res[pos++];

			macKeyIndex=res[pos++];

			trkKeyindex=res[pos++];

			icSrc=res[pos++];
		}
		
		/**
		 * Encodes every field into a new array in exactly the order CopyBuf reads them, each
		 * copied at its array's full length.
		 */
		public byte[] GetBuf()
		{
			int pos=0;
			// The size is the field widths summed in write order, with TPOS_MAX_OPERATOR*10 for
			// the operator records; adding a field means adding its width here, a write below and
			// a read in CopyBuf.
			byte[] res = new byte[4+16+9+41+15+7+7+13+9+7+7+5+5+2+1+12+2+2+16+6+16+6+21+11+17+17+4+1+1+2+1+1+1+3+TPOS_MAX_OPERATOR*10+6];

			System.arraycopy(Tag, 0, res, pos, Tag.length);
			pos+=Tag.length;
			System.arraycopy(MerchNo, 0, res, pos, MerchNo.length);
			pos+=MerchNo.length;
			System.arraycopy(TermNo, 0, res, pos, TermNo.length);
			pos+=TermNo.length;
			System.arraycopy(MechName, 0, res, pos, MechName.length);
			pos+=MechName.length;
			System.arraycopy(curYYMM, 0, res, pos, curYYMM.length);
			pos+=curYYMM.length;
			System.arraycopy(FlowNo, 0, res, pos, FlowNo.length);
			pos+=FlowNo.length;
			System.arraycopy(BatNo, 0, res, pos, BatNo.length);
			pos+=BatNo.length;
			System.arraycopy(MaxTuiHuoJinE, 0, res, pos, MaxTuiHuoJinE.length);
			pos+=MaxTuiHuoJinE.length;
			System.arraycopy(ManPass, 0, res, pos, ManPass.length);
			pos+=ManPass.length;
			System.arraycopy(SafePass, 0, res, pos, SafePass.length);
			pos+=SafePass.length;
			System.arraycopy(ZhuGuanPass, 0, res, pos, ZhuGuanPass.length);
			pos+=ZhuGuanPass.length;

			System.arraycopy(ShangHangDaiMa, 0, res, pos, ShangHangDaiMa.length);
			pos+=ShangHangDaiMa.length;
			System.arraycopy(BenDiDiQuMa, 0, res, pos, BenDiDiQuMa.length);
			pos+=BenDiDiQuMa.length;
			
			// BC.GetBuf returns exactly 2 bytes, so copying 2 takes the whole packed flag pair.
			System.arraycopy(bc.GetBuf(), 0, res, pos, 2);
			pos+=2;
			
			res[pos++] = mode;
			
			System.arraycopy(TPDU, 0, res, pos, TPDU.length);
			pos+=TPDU.length;
			System.arraycopy(JYTimeOut, 0, res, pos, JYTimeOut.length);
			pos+=JYTimeOut.length;
			System.arraycopy(JYRedialCnt, 0, res, pos, JYRedialCnt.length);
			pos+=JYRedialCnt.length;
			System.arraycopy(PosPIP1, 0, res, pos, PosPIP1.length);
			pos+=PosPIP1.length;
			System.arraycopy(PosPPort1, 0, res, pos, PosPPort1.length);
			pos+=PosPPort1.length;
			System.arraycopy(PosPIP2, 0, res, pos, PosPIP2.length);
			pos+=PosPIP2.length;
			System.arraycopy(PosPPort2, 0, res, pos, PosPPort2.length);
			pos+=PosPPort2.length;
			System.arraycopy(gprsDailNum, 0, res, pos, gprsDailNum.length);
			pos+=gprsDailNum.length;
			
			System.arraycopy(gprsAPN, 0, res, pos, gprsAPN.length);
			pos+=gprsAPN.length;
			
			System.arraycopy(gprsUser, 0, res, pos, gprsUser.length);
			pos+=gprsUser.length;
			
			System.arraycopy(gprsPass, 0, res, pos, gprsPass.length);
			pos+=gprsPass.length;
			
			// Func.GetBuf returns exactly 4 bytes, all of which are copied.
			System.arraycopy(func.GetBuf(), 0, res, pos, 4);
			pos+=4;
			
			res[pos++] = ChongFaCnt;

			res[pos++] = PrintPage;

			System.arraycopy(MaxJiaoYiBiShu, 0, res, pos, MaxJiaoYiBiShu.length);
			pos+=MaxJiaoYiBiShu.length;
			
			res[pos++] = KeyIndex;

			res[pos++] = ClearJiaoYiFlow;

			res[pos++] = PosState;
			
			System.arraycopy(SignInOper, 0, res, pos, SignInOper.length);
			pos += SignInOper.length;
			
			for(int i=0;i<TPOS_MAX_OPERATOR;i++)
			{
				// Each operator contributes a freshly built 10-byte record.
				System.arraycopy(oper[i].GetBuf(), 0, res, pos, 10);
				pos+=10;
			}
			
			res[pos++] = dfno;

			res[pos++] = pinKeyIndex;

			res[pos++] = macKeyIndex;

			res[pos++] = trkKeyindex;

			res[pos++] = icSrc;
			
			return res;
		}
		
		/**
		 * Creates every operator object so that CopyBuf can decode into them and GetBuf can encode
		 * them without a NullPointerException.
		 */
		public PosParams()
		{
			for(int i=0;i<TPOS_MAX_OPERATOR;i++)
			{
				oper[i]=new TPosOperator();
			}
		}
	}
	
}
