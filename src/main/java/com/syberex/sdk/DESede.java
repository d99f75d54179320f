/*
 * Cryptographic helpers for the device protocol: SHA-1 over a slice, single DES and two-key triple
 * DES in ECB mode without padding, and MAC and PIN-block builders on top of them. Each cipher
 * helper catches its own exceptions, prints the trace and returns null, so callers must check for
 * null. The MAC helpers first zero-pad the input to a multiple of 8 and XOR the 8-byte blocks
 * together. DesPin instead XORs a formatted PIN block with 12 digits of the card number. In each
 * builder the key length chooses single or triple DES.
 */
package com.syberex.sdk;

import java.math.BigInteger;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class DESede {
    /**
     * Hashes buf[pos..pos+len) and returns the 20-byte digest, or null if SHA-1 cannot be
     * obtained. A slice that runs past the array throws from arraycopy, before the try.
     */
    public static byte[] SHA1(byte[] buf, int pos, int len) {
        byte[] da = new byte[len];
        System.arraycopy(buf, pos, da, 0, len);
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-1");

            return md.digest(da);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Raises miwen to the third power modulo pzs with plain BigInteger arithmetic and prints the
     * result in hex. It touches no other state.
     */
    public static void testrsa() {
        BigInteger pzs = new BigInteger(
                "B0627DEE87864F9C18C13B9A1F025448BF13C58380C91F4CEBA9F9BCB214FF8414E9B59D6ABA10F941C7331768F47B2127907D857FA39AAF8CE02045DD01619D689EE731C551159BE7EB2D51A372FF56B556E5CB2FDE36E23073A44CA215D6C26CA68847B388E39520E0026E62294B557D6470440CA0AEFC9438C923AEC9B2098D6D3A1AF5E8B1DE36F4B53040109D89B77CAFAF70C26C601ABDF59EEC0FDC8A99089140CD2E817E335175B03B7AA33D",
                16);
        BigInteger res = new BigInteger("3", 10);
        BigInteger miwen = new BigInteger(
                "65012046010DF6718050311B695E48E07380FCBBFBE0E6922F37C8E2BB5A02B3C76707D786E1BE47E6BDF4DD9AF032BA0426519E88A10C6AD4240F513A47077E07B4F1BCD51DD6BB57E63692C989A7B195EACA662D0E8729596E623A0CE82C4A1AC54122A7C008604929E3527DCD9AA6192AB80B667B6E503824C222BEA8939AF192D05042E22777746638CD513EB382E72FE8124D52ECABD92FE153E989CE8C3D3862520DD013C19D4A796FCCE5FE48",
                16);
        BigInteger ba = miwen.pow(3);
        BigInteger bb = ba.mod(pzs);
        System.out.println(bb.toString(16));

    }

    public static byte[] encrypt3(byte[] input8, byte[] key16) {
        byte[] input = input8;
        byte[] keyBytes = new byte[24];
        // The 16-byte key K is stretched to 24 bytes as K[0..15] followed by K[0..7], which is the
        // K1-K2-K1 form of triple DES. key16 must hold at least 16 bytes.
        System.arraycopy(key16, 0, keyBytes, 0, 16);
        System.arraycopy(key16, 0, keyBytes, 16, 8);

        SecretKeySpec key = new SecretKeySpec(keyBytes, "DESede");
        try {
            Cipher cipher = Cipher.getInstance("DESede/ECB/NOPADDING");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            // With NoPadding the output size equals the input length. Input that is not a multiple
            // of 8 makes the cipher throw, which ends in a null return.
            byte[] cipherText = new byte[cipher.getOutputSize(input.length)];
            int ctLength = cipher.update(input, 0, input.length, cipherText, 0);
            ctLength += cipher.doFinal(cipherText, ctLength);
            return cipherText;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static byte[] decrypt3(byte[] s, byte[] key16) {
        try {
            byte[] input = s;
            byte[] keyBytes = new byte[24];
            System.arraycopy(key16, 0, keyBytes, 0, 16);
            System.arraycopy(key16, 0, keyBytes, 16, 8);

            SecretKeySpec key = new SecretKeySpec(keyBytes, "DESede");

            Cipher cipher = Cipher.getInstance("DESede/ECB/NOPADDING");
            cipher.init(Cipher.DECRYPT_MODE, key);
            byte[] cipherText = new byte[cipher.getOutputSize(input.length)];
            int ctLength = cipher.update(input, 0, input.length, cipherText, 0);
            ctLength += cipher.doFinal(cipherText, ctLength);
            return cipherText;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static byte[] encrypt(byte[] input8, byte[] key8) {
        byte[] input = input8;
        byte[] keyBytes = new byte[8];
        // Only the first 8 bytes of key8 are used, so a longer key is truncated.
        System.arraycopy(key8, 0, keyBytes, 0, 8);

        SecretKeySpec key = new SecretKeySpec(keyBytes, "DES");
        try {
            Cipher cipher = Cipher.getInstance("DES/ECB/NOPADDING");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] cipherText = new byte[cipher.getOutputSize(input.length)];
            int ctLength = cipher.update(input, 0, input.length, cipherText, 0);
            ctLength += cipher.doFinal(cipherText, ctLength);
            return cipherText;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

    public static byte[] decrypt(byte[] data, byte[] key8) {
        byte[] input = data;
        byte[] keyBytes = new byte[8];
        System.arraycopy(key8, 0, keyBytes, 0, 8);

        SecretKeySpec key = new SecretKeySpec(keyBytes, "DES");
        try {
            Cipher cipher = Cipher.getInstance("DES/ECB/NOPADDING");
            cipher.init(Cipher.DECRYPT_MODE, key);
            byte[] cipherText = new byte[cipher.getOutputSize(input.length)];
            int ctLength = cipher.update(input, 0, input.length, cipherText, 0);
            ctLength += cipher.doFinal(cipherText, ctLength);
            return cipherText;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static byte[] calVocCRC(byte[] buf, int startpos, int len) {
        int i, j;
        byte[] mac = new byte[8];
        int block;
        // The block count rounds up: len 10 gives 2 blocks, and bytes 10 to 15 of b stay zero, so
        // they leave the XOR unchanged.
        if (len % 8 == 0)
            block = len / 8;
        else
            block = len / 8 + 1;
        byte[] b = new byte[8 * block];
        System.arraycopy(buf, startpos, b, 0, len);
        for (i = 0; i < block; i++)//异或到8个字节为CRC
        {
            for (j = 0; j < 8; j++) {
                mac[j] = (byte) (mac[j] ^ b[i * 8 + j]);
            }
        }
        try {

            // The folded 8 bytes are DES-encrypted with HXPos.gVocDataMacKey.
            return DESede.encrypt(mac, HXPos.gVocDataMacKey);

        } catch (Exception e1) {
            return null;
        }
    }

    /**
     * Returns only the zero-padded XOR fold, with no encryption; an empty buffer gives eight zero
     * bytes.
     */
    public static byte[] MacBufPad8(byte[] buf1, int startpos, int buflen) {
        int i, j;
        byte[] x = new byte[8];
        int bsize = 0;
        if (buflen % 8 != 0) {
            bsize = buflen / 8 + 1;
        } else {
            bsize = buflen / 8;
        }
        byte[] buf = new byte[8 * (bsize)];
        System.arraycopy(buf1, startpos, buf, 0, buflen);
        for (i = 0; i < bsize; i++)//异或到8个字节
        {
            for (j = 0; j < 8; j++) {
                x[j] = (byte) (buf[i * 8 + j] ^ x[j]);
            }
        }
        return x;
    }

    public static byte[] CalPosMac(byte[] buf1, int startpos, int buflen, byte[] mackey) {
        int i, j, pos = 0;
        byte[] x = new byte[8];
        byte[] tmp = new byte[8];
        int bsize = 0;
        if (buflen % 8 != 0) {
            bsize = buflen / 8 + 1;
        } else {
            bsize = buflen / 8;
        }
        byte[] buf = new byte[8 * (bsize)];
        System.arraycopy(buf1, startpos, buf, 0, buflen);
        for (i = 0; i < bsize; i++)//异或到8个字节
        {
            for (j = 0; j < 8; j++) {
                x[j] = (byte) (buf[i * 8 + j] ^ x[j]);
            }
        }
        System.out.println("xor82=" + Util.B2Hex(x));
        // hh is the 16-character hex text of the fold. The MAC works on its ASCII bytes, first the
        // first 8 characters and then the last 8.
        String hh = Util.BinToHex(x, 0, 8);// "hh" is ascii hex data
        byte[] f8 = new byte[8];
        System.arraycopy(hh.getBytes(), 0, f8, 0, 8);
        // An 8-byte key selects single DES. Any other length goes to encrypt3, which reads 16 key
        // bytes.
        if (mackey.length == 8) {
            f8 = encrypt(f8, mackey);
        } else {
            f8 = encrypt3(f8, mackey);//3des mac
        }
        System.out.println("前8字节加密=" + Util.B2Hex(f8));
        byte[] t8 = new byte[8];
        System.arraycopy(hh.getBytes(), 8, t8, 0, 8);
        byte[] t81 = new byte[8];
        // The encrypted first half is XOR-ed with the ASCII second half and then encrypted again,
        // chaining the two halves.
        for (j = 0; j < 8; j++) {
            t81[j] = (byte) (f8[j] ^ t8[j]);
        }
        System.out.println("与后8字节异或=" + Util.B2Hex(t81));
        if (mackey.length == 8) {
            t81 = encrypt(t81, mackey);
        } else {
            t81 = encrypt3(t81, mackey);//3des mac
        }
        System.out.println(" 再加密=" + Util.B2Hex(t81));
        hh = Util.B2Hex(t81);
        System.out.println("再转十六进制=" + hh);
        byte[] res = new byte[8];
        // The result is the first 8 hex characters of the final cipher block as ASCII bytes, not
        // raw cipher bytes.
        System.arraycopy(hh.getBytes(), 0, res, 0, 8);
        return res;
    }

    public static byte[] DesPin(String pin, byte bcdcardno[], byte[] pinkey) {
        // The PIN block text is a two-digit length, then the PIN digits, then 'F' fill up to 16
        // hex digits, so PIN "123456" gives "06123456FFFFFFFF".
        String spin = String.format("%02d%s", pin.length(), pin);
        int slen = spin.length();
        for (int i = 0; i < 16 - slen; i++) {
            spin = spin + "F";
        }
        byte[] bpin = Util.HexToBin(spin);

        String scard = Util.B2Hex(bcdcardno);
        boolean begin = false;
        int cnt = 0;
        String pan = "";
        // Scanning from the end, trailing 'F' fill is skipped, the first real digit is left out,
        // and the 12 digits before it are kept. For "62220212345678901F" the kept digits are
        // "021234567890".
        for (int i = scard.length() - 1; i >= 0; i--) {
            byte c = scard.getBytes()[i];
            if (c != 'F' && !begin) {
                begin = true;
            } else if (begin) {
                cnt++;
                if (cnt >= 1) {
                    pan = String.format("%c%s", c, pan);
                    if (cnt == 12) break;
                }
            }
        }
        // Four zero digits pad pan to 16 hex digits, which is 8 bytes. The card number needs at
        // least 13 digits for bPan to reach 8 bytes.
        pan = "0000" + pan;
        byte[] bPan = Util.HexToBin(pan);
        byte[] res = new byte[8];
        for (int i = 0; i < 8; i++) {
            res[i] = (byte) (bPan[i] ^ bpin[i]);
        }
        // A 16-byte PIN key uses triple DES; any other length uses single DES on the first 8 key
        // bytes.
        if (pinkey.length == 16) {
            return encrypt3(res, pinkey);
        }
        return encrypt(res, pinkey);
    }
}
