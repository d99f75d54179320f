/* Stand-in for the POS card reader (a device that can't be had here): the reader's answers to the SDK's commands, shared by both links. Test scope. */
package standin.reader;

import java.io.ByteArrayOutputStream;

public class ReaderStandIn {
    /** Where the reader's replies go: the link frames them with the command's sequence. */
    public interface Link {
        void reply(byte[] payload, int seq);
    }

    public String hardwareNo = "HW0001";
    public String serialNo = "SN20261216";

    /** A command body [00][cmd][params...] arrived with sequence seq; answers go to link. */
    public synchronized void receive(byte[] body, int seq, Link link) {
        int cmd = body[1] & 0xFF;
        switch (cmd) {
            case 0x0E:
                link.reply(payload(cmd, 0, 0x08, hardwareNo.getBytes(), 0x26, serialNo.getBytes()), seq);
                break;
            default:
                link.reply(payload(cmd, 0), seq);
        }
    }

    /** [00][cmd][result][n]{type len value}; fields given as type, value pairs. */
    public static byte[] payload(int cmd, int result, Object... fields) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        out.write(cmd);
        out.write(result);
        out.write(fields.length / 2);
        for (int i = 0; i < fields.length; i += 2) {
            int type = (Integer) fields[i];
            byte[] v = (byte[]) fields[i + 1];
            out.write(type);
            if (type == 0x1B)
                out.write(v.length >> 8);
            out.write(v.length & 0xFF);
            out.write(v, 0, v.length);
        }
        return out.toByteArray();
    }
}
