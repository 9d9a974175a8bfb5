import java.io.DataInputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Reads an archive written by pack.packFiles: the file count; for each file its name's length,
 * its name XORed with the key and its size in four bytes; then all contents, XORed as one block.
 */
public class archive {
    int count;
    String names[];
    private byte contents[][];

    public archive(String url) throws Exception {
        FileConnection fconn = (FileConnection) Connector.open(url);
        byte[] b;
        try {
            DataInputStream is = fconn.openDataInputStream();
            b = new byte[(int) fconn.fileSize()];
            is.readFully(b);
            is.close();
        } finally {
            fconn.close();
        }
        pack packer = new pack();
        // One unsigned byte holds the count, so an archive lists 0 to 255 files; the mask keeps
        // counts above 127 from going negative.
        count = b[0] & 0xFF;
        names = new String[count];
        contents = new byte[count][];
        int p = 1;
        for (int i = 0; i < count; i++) {
            byte[] name = new byte[b[p] & 0xFF];
            System.arraycopy(b, p + 1, name, 0, name.length);
            packer.xorKey(name);
            names[i] = new String(name);
            p += 1 + name.length;
            // The size is four bytes, high byte first: 00 00 01 2C gives 300.
            contents[i] = new byte[(b[p] & 0xFF) << 24 | (b[p + 1] & 0xFF) << 16 | (b[p + 2] & 0xFF) << 8 | b[p + 3] & 0xFF];
            p += 4;
        }
        // All bytes after the last header are file contents. They are decoded in one call because
        // they were written as one block.
        byte[] block = new byte[b.length - p];
        System.arraycopy(b, p, block, 0, block.length);
        packer.xorKey(block);
        p = 0;
        for (int i = 0; i < count; i++) {
            System.arraycopy(block, p, contents[i], 0, contents[i].length);
            p += contents[i].length;
        }
    }

    byte[] content(int i) {
        return contents[i];
    }
}
