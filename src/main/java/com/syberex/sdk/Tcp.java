/*
 * Sends one ISO8583 request to PosPara.BankIP and PosPara.BankPort and reads one length-prefixed
 * reply. The connect is tried twice. The reply is copied into recvpak only if it exceeds 21 bytes,
 * and only then is true returned. A failed connect or receive posts message 1000 to mHandler when
 * one is set.
 */
package com.syberex.sdk;

import android.os.Handler;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class Tcp {
    public static Handler mHandler;

    /** One reply: its 2-byte length, then all the bytes that it counts, however the segments fall. */
    static byte[] recvPak(DataInputStream is) throws IOException {
        byte[] len = new byte[2];
        is.readFully(len);
        // The header stays at the front: if Util.UnB gives 1 and 44, pak is 302 bytes long and 300
        // more are read. readFully throws EOFException if the stream ends first.
        byte[] pak = Arrays.copyOf(len, 2 + Util.UnB(len[0]) * 256 + Util.UnB(len[1]));
        is.readFully(pak, 2, pak.length - 2);
        return pak;
    }

    public static boolean tcpSendAndRecv(ISO8583 sendpak, ISO8583 recvpak){

        Socket sock=new Socket();
        try {
            // A zero linger time makes close reset the connection at once.
            sock.setSoLinger(true, 0);
            System.out.println(String.format("连接银行后台%s:%d",PosPara.BankIP,PosPara.BankPort));
            InetSocketAddress sip=new InetSocketAddress(PosPara.BankIP, PosPara.BankPort);
            sock.connect(sip, 3000); //3秒连接超时
        } catch (IOException e1) {
            System.out.println("tcp连接失败");
            e1.printStackTrace();
            // Only this second attempt's failure ends the call.
            try {
                InetSocketAddress sip=new InetSocketAddress(PosPara.BankIP, PosPara.BankPort);
                sock.connect(sip, 3000); //3秒连接超时
            } catch (IOException e) {
                if (mHandler!=null)  mHandler.obtainMessage(1000, "连接POSP失败").sendToTarget();
                e.printStackTrace();
                try { sock.close(); } catch (IOException e2) { }
                return false;
            }
        }

        try {
            final DataInputStream is=new DataInputStream(sock.getInputStream());
            final DataOutputStream os=new DataOutputStream(sock.getOutputStream());

            byte[] sbuf = sendpak.GetBuf();
            System.out.println("tcpsend:"+sbuf.length);

            Map<Integer,byte[]> fmap=new HashMap<Integer,byte[]>();
            sendpak.Parse(fmap);

            os.write(sbuf,0, sbuf.length);
            os.flush();

            // Bounds each read in recvPak; a timeout is an IOException, handled below.
            sock.setSoTimeout(9000);
            int sockRecvLen=0;
            byte[] sockRecvBuf=recvPak(is);

            sockRecvLen = sockRecvBuf.length;
            if (sockRecvLen>0){
                System.out.println("tcprecv:"+sockRecvLen);
                // The count includes the two length bytes: a header announcing 20 gives 22 and is
                // copied, while 19 gives 21 and the call returns false.
                if (sockRecvLen>21){//只解析长度超过21字节的报文
                    recvpak.CopyData(sockRecvBuf, 0);
                    sock.close();
                    return true;
                }
            }else{
                System.out.println("接收数据错误");
                sock.close();
            }
            sock.close();

        } catch (IOException e)  {
            if (mHandler!=null) mHandler.obtainMessage(1000,"等待POSP返回数据失败").sendToTarget();
            e.printStackTrace();
            try { sock.close(); } catch (IOException e2) { }
        }
        return false;
    }
}
