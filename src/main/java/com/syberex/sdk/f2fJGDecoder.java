/*
 * Stores interval lengths (JG) with their sample positions (JGRPos), then decoder turns them into
 * bits for an f2fData. Intervals near gate count as bit 0 and those near gate/2 as bit 1, so one
 * bit spans five bit-0 or ten bit-1 intervals. decoder first hunts for a sync run, then sums
 * intervals bit by bit, shifting its read position when a bit boundary drifts. It stops once
 * f2fData's static parseFlag leaves PARSE_GOING. SetGate and SetStartPos must come before addJG,
 * because SetGate empties the buffer and startPos decides whether the first three samples are
 * zeroed.
 */
package com.syberex.sdk;

public class f2fJGDecoder {
	private static boolean debug = false;
	/**
	 * Capacity of both arrays; addJG returns false once jgcnt reaches it.
	 */
	private final static int MAX_JG = 80000;
	private int JG[];
	public int JGRPos[];
	private int jgcnt;
	private int startPos;
	/**
	 * Expected length of a bit-0 interval; bit-1 intervals are judged against gate/2.
	 */
	private int gate;

	public final static int START_FROM_0X80 = 1;
	public final static int START_FROM_LEN = 2;

	// 设置查询起始点
	public void SetStartPos(int posFrom) {
		startPos = posFrom;
	}

	public void SetGate(int ga) {
		gate = ga;
		// Changing the gate discards every interval already stored.
		jgcnt = 0;
	}

	public boolean addJG(int jg, int jgrpos) {
		// The first three intervals are stored as 0, which every classifier below rejects, so
		// decoder treats them as unknown.
		if (startPos == START_FROM_0X80){
			if (jgcnt<3) //丢弃前三个样本点
			{
				JG[jgcnt++] = 0;
				return true;
			}
		}
	
		if (jgcnt >= MAX_JG) {
			return false;
		} else {
			JG[jgcnt] = jg;
			JGRPos[jgcnt]=jgrpos;
			jgcnt++;
			return true;
		}
	}

	private boolean isAccurateBit1(int jg) {
		// bit0 单周期抽样点数=441/640*16=11.025;//bit0 一个周期抽样点数
		int gate1 = gate / 2;

		if (jg > gate1 * 0.8 && jg < gate1 * 1.2) {
			return true;
		} else
			return false;
	}

	private boolean isBit1(int jg) {
		// bit0 单周期抽样点数=441/640*16=11.025;//bit0 一个周期抽样点数
		int gate1 = gate / 2;

		// With gate 20 this accepts 7..14 while isBit0 accepts 17..29, so 15 and 16 match neither
		// and count as unknown in decoder.
		if (jg > gate1 * 0.6 && jg < gate1 * 1.5) {
			return true;
		} else
			return false;
	}

	private boolean isAccurateBit0(int jg) {
		if (jg > gate * 0.9 && jg < gate * 1.2) {
			return true;
		} else
			return false;
	}

	private boolean isBit0(int jg) {
		if (jg > gate * 0.8 && jg < gate * 1.5) {
			return true;
		} else
			return false;
	}

	private boolean isYCJg(int jg) {
		// A long gap of more than 1.8 gates. decoder accepts it before a bit-0 interval as one of
		// its sync patterns.
		if (jg > gate * 1.8) {
			return true;
		} else
			return false;
	}

	private int getBitSampleCnt() {
		// Scales five bit-0 intervals by the ratio of the exact to the truncated 640/441 product:
		// DevSendBit0Cnt 16 gives 23.22/23, about 1.0096, and a result of 80.
		float floatRatio = fskPara.DevSendBit0Cnt * 640.0F / 441;
		int intRatio = fskPara.DevSendBit0Cnt * 640 / 441;
		float ratioCorrection = floatRatio / intRatio;
		return (int) (fskPara.DevSendBit0Cnt * 5 * ratioCorrection);
	}

	/**
	 * Reused across calls and reset by fdata.init() at the start of each decode.
	 */
	f2fData fdata = new f2fData();

	public boolean decoder() {
		int b0cnt = 0, b1cnt = 0, ukcnt = 0;
		int BITSAMPLECNT = 0;
		// 设备端调整以适应采样率
		BITSAMPLECNT = getBitSampleCnt() * 100;

		boolean startJudgeBit = false;
		int sumjg;
		int firstBit0JG = 0;
		int firstBit1JG = 0;
		int contbit1cnt = 0;
		int contbit0cnt = 0;

		int state = 0;
		sumjg = 0;
		fdata.init();

		// i is a static field shared by all instances. It starts at 1 because state 0 reads
		// JG[i-1].
		i = 1;

		while (i < jgcnt - 1) {

			switch (state) {
			case 0:
				// A bit-1 then bit-0 pair leads to state 10, which counts bit 0s. A long gap then
				// bit-0 leads to state 5, which counts bit 1s.
				if (isBit0(JG[i])&&isBit1(JG[i-1])) {
					state = 10;
					contbit0cnt = 1;
				} else if (isYCJg(JG[i-1])&&isBit0(JG[i])) {
					state = 5;
					contbit1cnt = 0;
				}
				
				i++;
				break;

			case 5:
				if (isBit1(JG[i])) {
					contbit1cnt++;
				} else {
					contbit1cnt = 0;
				}

				// Ten bit-1 intervals in a row form one full 1 bit, and decoding starts from the
				// length bytes.
				if (contbit1cnt == 10) {
					state = 20;
					startPos = START_FROM_LEN;
				}
				
					i++;
				break;

			case 10:
				if (isBit0(JG[i])) {
					contbit0cnt++;
				} else {
					state = 0;
					contbit0cnt = 0;
				}

				// The bit-0 interval found in state 0 counts as the first, so four more complete
				// one 0 bit.
				if (contbit0cnt == 5) {
					startPos = START_FROM_0X80;
					state = 20;
				}

				i++;
				break;

			case 20:
				// This choice decides whether addbit skips its first eight bits.
				fdata.startFrom = startPos;

				boolean adjustStrartPos = false;
				startJudgeBit = false;

				if (debug)
					System.out.println("     " + JG[i] + ":"+ JGRPos[i]);
				if (debug && JGRPos[i] == 110258)
					System.out.println("stop");

				if (isBit1(JG[i])) {
					b1cnt++;
					firstBit1JG = JG[i];
				} else if (isBit0(JG[i])) {
					b0cnt++;
					firstBit0JG = JG[i];
				} else {
					ukcnt++;
				}

				sumjg += JG[i];

				// A clean window decides at once: five bit 0s or ten bit 1s with nothing else.
				if (b0cnt == 5 && b1cnt == 0) {
					fdata.addbit(0);
					b0cnt = 0;
					b1cnt = 0;
					ukcnt = 0;
					sumjg = 0;
				} else if (b0cnt == 0 && b1cnt == 10) {
					fdata.addbit(1);
					b0cnt = 0;
					b1cnt = 0;
					ukcnt = 0;
					sumjg = 0;
				} else if (Math.abs(sumjg - BITSAMPLECNT) < 100) {
					startJudgeBit = true;
				} else if (sumjg - 100 > BITSAMPLECNT ) {
					startJudgeBit = true;
				}

				if (startJudgeBit) {
					if (ukcnt > 0) {
						if (b0cnt > b1cnt)// (b0cnt=3&&b1cnt=2/3||b0cnt==5,b1cnt==9)
						{
							fdata.addbit(0);
						} else if (b0cnt == b1cnt) {
							// 比较首个bit0/bit1间隔与标准值的偏差，取偏差小者
								int fa1=Math.abs(100-firstBit0JG / fskPara.DevSendBit0Cnt );
								// On a tie, each first interval is scaled to a nominal 100, and
								// the one nearer to 100 picks the bit.
								int fa2 =Math.abs(100-firstBit1JG/ (fskPara.DevSendBit0Cnt/2));
							
							if (fa1<fa2)
							{
								fdata.addbit(0);
							} else {
								fdata.addbit(1);
							}
						} else {
							fdata.addbit(1);
						}
					} else {
						// Without unknowns, a 1 is followed by realignment. If the current
						// interval looks like bit 0, i steps back over that run and ends on its
						// first interval. Otherwise, if the window began with bit-0 intervals, i
						// advances once for each accurate bit-1 interval among the next (10 -
						// b1cnt) + 1.
						if (b1cnt > b0cnt)// (b0cnt=0&&b1cnt=10)/(b0cnt=1,b1cnt=8/9||b0cnt=2,b1cnt=6/7)
						{
							fdata.addbit(1);

							int k = 0;
							while (true) {
								if (isBit0(JG[i])) {
									i--;
									adjustStrartPos = true;
								} else {
									if (adjustStrartPos) {
										i++;
										System.out.println("    下一个bit起点调整为 "+ JG[i] + ":"+ JGRPos[i]);
										break;
									}

									int kstart = i - b0cnt - b1cnt + 1;
									int kend = kstart + b0cnt;

									int l0cnt = 0;

									for (k = kstart; k > 0 && k < kend; k++) {
										if (!isBit0(JG[k])) {
											break;
										} else {
											System.out.println("-->"+ JG[k] + ":" + JGRPos[k]);
											l0cnt++;
										}
									}

									if (l0cnt > 0) {
										kstart = i + 1;
										kend = kstart + (10 - b1cnt) + 1;

										for (k = kstart; k < kend; k++) {
											System.out.println("=="+ JG[k] + ":" + JGRPos[k]);
											if (isAccurateBit1(JG[k])) {
												i++;
												adjustStrartPos = true;
											}
										}

										if (adjustStrartPos) {
											System.out.println("    下一个bit起点调整为 "+ JG[i] + ":"+ JGRPos[i]);
										}
									}
									break;
								}
							}
						} else {
							if (b1cnt < b0cnt)
							{
								// The same realignment for a 0, with the interval kinds swapped
								// and a five-interval bit. If the sum already exceeds one bit by
								// more than 350, the search stops.
								fdata.addbit(0);

								int k = 0;
								while (true) {
									if (isAccurateBit1(JG[i])) {
										i--;
										adjustStrartPos = true;
									} else {
										if (adjustStrartPos) {
											i++;
											if (debug)
												System.out.println("    下一个bit起点调整为 "+ JG[i] + ":"+ JGRPos[i]);
											break;
										}

										if (sumjg - 350 > BITSAMPLECNT) // 5个bit才连续收到一个bit为1
										{
											if (debug)
												System.out.println("    下一个bit起点调整为 "+ JG[i] + ":"+ JGRPos[i]);
											adjustStrartPos = true;
											break;
										}
										int kstart = i - b0cnt	- b1cnt + 1;
										int kend = kstart + b0cnt;

										int l1cnt = 0;
										for (k = kstart; k > 0 && k < kend; k++) {
											if (!isAccurateBit1(JG[k])) {
												break;
											} else {
												System.out.println("-->"+ JG[k] + ":" + JGRPos[k]);
												l1cnt++;
											}
										}

										if (l1cnt > 0) {
											kstart = i + 1;
											kend = kstart + (5 - b0cnt);

											for (k = kstart; k < kend; k++) {
												System.out.println("=="+ JG[k] + ":" + JGRPos[k]);
												if (isAccurateBit0(JG[k])) {
													i++;
													adjustStrartPos = true;
												}
											}

											if (adjustStrartPos) {
												System.out.println("    下一个bit起点调整为 "+ JG[i] + ":"+ JGRPos[i]);
											}
										}
										break;
									}
								}
							} else {
								// Equal counts without unknowns default to 0.
								if (debug)
									System.out.println(" 猜测bit为0");
								fdata.addbit(0);
							}
						}
					}

					b0cnt = 0;
					b1cnt = 0;
					// With unknowns, the surplus beyond one bit carries into the next window;
					// otherwise the sum starts fresh.
					if (ukcnt > 0) {
						sumjg -= BITSAMPLECNT;
					} else {
						sumjg = 0;
					}
					ukcnt = 0;

				}

				// When realignment has already placed i, it is not advanced again.
				if (!adjustStrartPos) {
					i++;
				}

				break;
			}

			// fdata.init() sets parseFlag to PARSE_GOING, so the sync states never end the loop.
			// Any error code ends decoding with false.
			if (f2fData.parseFlag == f2fData.PARSE_OK)
				return true;
			else if (f2fData.parseFlag == f2fData.PARSE_GOING) {

			} else {
				return false;
			}

		}
		// Running out of intervals before a frame completes returns false.
		return false;
	}

	f2fJGDecoder() {
		jgcnt = 0;
		// Both arrays are allocated at full capacity up front, 640000 bytes together.
		JG = new int[MAX_JG];
		JGRPos = new int[MAX_JG];
	}

	public void init() {
		// Only empties the interval buffer; gate and startPos keep their values.
		jgcnt=0;
	}
	
	public static int i;
}
