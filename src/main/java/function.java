import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public class function {

    /** The file at url is made when missing, emptied when present, then holds bytes. */
    void writefile(String url, byte[] bytes) throws Exception {
        FileConnection fconn = (FileConnection) Connector.open(url);
        try {
            if (!fconn.exists()) {
                fconn.create();
            } else {
                // Emptying first means shorter new bytes leave no tail of the old file.
                fconn.truncate(0);
            }
            OutputStream os = fconn.openOutputStream();
            os.write(bytes);
            os.close();
        } finally {
            fconn.close();
        }
    }
}
